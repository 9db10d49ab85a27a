/*
 * Stand-in for the platform's AttachmentPanel: files a user uploads to it are handed to the upload
 * listeners (upload, then afterUpload).
 */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;

public class AttachmentPanel extends Control {
    private final List<UploadListener> listeners = new ArrayList<>();

    public void addUploadListener(UploadListener listener) {
        listeners.add(listener);
    }

    /** Stand-in internals: the user uploads files, each a map with "url" and "name". */
    public void upload(Object[] urls) {
        UploadEvent event = new UploadEvent(this, urls);
        for (UploadListener listener : new ArrayList<>(listeners)) {
            listener.upload(event);
            listener.afterUpload(event);
        }
    }
}
