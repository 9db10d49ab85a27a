/*
 * Stand-in for the platform's ProgresssListener (sic): a started progress bar ticked.
 */
package kd.bos.form.control.events;

public interface ProgresssListener {
    default void onProgress(ProgressEvent evt) {
    }
}
