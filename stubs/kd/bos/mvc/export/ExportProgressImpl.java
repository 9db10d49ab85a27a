/*
 * Stand-in for the platform's ExportProgressImpl: the progress of the export task with this id, shown
 * to the user as printed lines.
 */
package kd.bos.mvc.export;

import host.Out;

public class ExportProgressImpl implements ExportProgress {
    private final String taskId;

    public ExportProgressImpl(String taskId) {
        this.taskId = taskId;
    }

    @Override
    public void feedbackProgress(int percent) {
        Out.line("export #" + taskId + " " + percent + "%");
    }

    @Override
    public void feedbackFileUrl(String url) {
        Out.line("export #" + taskId + " file " + url);
    }

    @Override
    public void complete() {
        Out.line("export #" + taskId + " complete");
    }

    @Override
    public void fail(String message) {
        Out.line("export #" + taskId + " failed: " + message);
    }
}
