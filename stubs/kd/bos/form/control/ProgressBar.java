/*
 * Stand-in for the platform's ProgressBar: once started, each tick tells its listeners.
 */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;

public class ProgressBar extends Control {
    private final List<ProgresssListener> listeners = new ArrayList<>();
    private boolean started;

    public void addProgressListener(ProgresssListener listener) {
        listeners.add(listener);
    }

    public void start() {
        started = true;
    }

    /** Stand-in internals: the client's timer ticks. */
    public void tick() {
        if (started) {
            for (ProgresssListener listener : new ArrayList<>(listeners)) {
                listener.onProgress(new ProgressEvent(this));
            }
        }
    }
}
