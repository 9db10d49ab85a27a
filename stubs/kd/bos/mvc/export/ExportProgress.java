/*
 * Stand-in for the platform's ExportProgress: what an export task reports to the user who started it.
 */
package kd.bos.mvc.export;

public interface ExportProgress {

    void feedbackProgress(int percent);

    void feedbackFileUrl(String url);

    void complete();

    void fail(String message);
}
