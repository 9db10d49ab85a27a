/*
 * Stand-in for the platform's UploadEvent: the files a user uploaded to an attachment panel, each a
 * map with the "url" it can be fetched from and its "name".
 */
package kd.bos.form.control.events;

import java.util.EventObject;

public class UploadEvent extends EventObject {
    private final Object[] urls;

    public UploadEvent(Object source, Object[] urls) {
        super(source);
        this.urls = urls;
    }

    public Object[] getUrls() {
        return urls;
    }
}
