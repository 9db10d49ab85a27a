/*
 * Stand-in for the platform's TaskInfo: the state of a dispatched task.
 */
package kd.bos.schedule.api;

public class TaskInfo {
    private volatile boolean taskEnd;

    public boolean isTaskEnd() {
        return taskEnd;
    }

    public void setTaskEnd(boolean taskEnd) {
        this.taskEnd = taskEnd;
    }
}
