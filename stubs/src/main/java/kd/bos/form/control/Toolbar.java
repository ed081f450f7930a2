// Stand-in for the host platform: a toolbar whose items fire item clicks.
package kd.bos.form.control;

public class Toolbar extends Control {
}
