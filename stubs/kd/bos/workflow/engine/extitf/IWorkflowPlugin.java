/*
 * Stand-in for the platform's IWorkflowPlugin: notified when its workflow node runs.
 */
package kd.bos.workflow.engine.extitf;

import kd.bos.workflow.api.AgentExecution;

public interface IWorkflowPlugin {
    void notify(AgentExecution execution);
}
