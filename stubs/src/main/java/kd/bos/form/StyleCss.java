// Stand-in for the host platform: the size a form is shown in.
package kd.bos.form;

public class StyleCss implements java.io.Serializable {
    private String width;
    private String height;

    public void setWidth(String width) {
        this.width = width;
    }

    public void setHeight(String height) {
        this.height = height;
    }
}
