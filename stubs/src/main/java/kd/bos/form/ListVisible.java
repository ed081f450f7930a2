// Stand-in for the host platform: where a list column shows (a bit mask); NOT hides it.
package kd.bos.form;

public enum ListVisible {
    NOT(0), DEFAULT(15);

    private final int visible;

    ListVisible(int visible) {
        this.visible = visible;
    }

    public int getVisible() {
        return visible;
    }
}
