// Stand-in for the host platform: the context of a running import (held by import sheet handlers).
package kd.bos.form.plugin.impt;

public class ImportContext {
}
