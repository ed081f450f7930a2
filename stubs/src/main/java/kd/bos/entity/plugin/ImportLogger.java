// Stand-in for the host platform: the row log of a running import (held by import sheet handlers).
package kd.bos.entity.plugin;

public class ImportLogger {
}
