/*
 * Stand-in for the platform's JobInfo: what a task dispatch carries.
 */
package kd.bos.schedule.api;

import java.util.Map;

public class JobInfo {
    private long runByUserId;
    private String appId;
    private String number;
    private JobType jobType;
    private Map<String, Object> params;
    private String taskClassname;
    private boolean runConcurrently;

    public long getRunByUserId() {
        return runByUserId;
    }

    public void setRunByUserId(long runByUserId) {
        this.runByUserId = runByUserId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setJobType(JobType jobType) {
        this.jobType = jobType;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }

    public String getTaskClassname() {
        return taskClassname;
    }

    public void setTaskClassname(String taskClassname) {
        this.taskClassname = taskClassname;
    }

    public void setRunConcurrently(boolean runConcurrently) {
        this.runConcurrently = runConcurrently;
    }
}
