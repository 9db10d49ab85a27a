/*
 * Stand-in for the platform's UploadListener: files were uploaded to an attachment panel.
 */
package kd.bos.form.control.events;

public interface UploadListener {
    default void upload(UploadEvent evt) {
    }

    default void afterUpload(UploadEvent evt) {
    }
}
