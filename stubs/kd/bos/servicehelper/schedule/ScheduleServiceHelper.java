/*
 * Stand-in for the platform's ScheduleServiceHelper: a dispatched job runs in-process at once, as
 * its user, with its params and a new task id, which is returned. It keeps whether each task has ended.
 */
package kd.bos.servicehelper.schedule;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import host.Out;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.AbstractTask;

public class ScheduleServiceHelper {
    private static final Map<String, TaskInfo> TASKS = new ConcurrentHashMap<>();

    public static String dispatch(JobInfo jobInfo) {
        // Unlike the platform scheduler, which runs a dispatched job asynchronously, this runs it
        // on the caller's thread before returning. So queryTask already shows the task as ended
        // once dispatch returns, and jobType, appId and runConcurrently have no effect.
        String taskId = String.valueOf(DB.genLongId("t_sch_task"));
        Out.line("task dispatched " + jobInfo.getNumber() + " #" + taskId);
        String user = RequestContext.get().getUserId();
        if (jobInfo.getRunByUserId() != 0) {
            RequestContext.get().setUserId(String.valueOf(jobInfo.getRunByUserId()));
        }
        try {
            run(jobInfo.getTaskClassname(), jobInfo.getParams(), taskId);
        } finally {
            RequestContext.get().setUserId(user);
        }
        return taskId;
    }

    public static TaskInfo queryTask(String taskId) {
        return TASKS.get(taskId);
    }

    /** Stand-in internals: runs a task class with its params and task id, as the scheduler does. */
    public static void run(String taskClassname, Map<String, Object> params, String taskId) {
        TaskInfo info = new TaskInfo();
        TASKS.put(taskId, info);
        try {
            AbstractTask task = (AbstractTask) Class.forName(taskClassname).getDeclaredConstructor().newInstance();
            task.setTaskId(taskId);
            task.execute(RequestContext.get(), params == null ? new HashMap<>() : params);
            Out.line("task " + taskId + " finished");
        } catch (ReflectiveOperationException | RuntimeException e) {
            Out.line("task " + taskId + " failed: " + e.getMessage());
        } finally {
            info.setTaskEnd(true);
        }
    }
}
