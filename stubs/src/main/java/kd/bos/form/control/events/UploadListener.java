// Stand-in for the host platform: listens to uploads of a control.
package kd.bos.form.control.events;

public interface UploadListener {
    void upload(UploadEvent evt);
}
