// Stand-in for the host platform: a vector (icon) control; plug-ins listen to its clicks.
package kd.bos.form.control;

public class Vector extends Control {
}
