/*
 * Stand-in for the platform's AgentExecution: the bill a workflow node runs for, and its result.
 */
package kd.bos.workflow.api;

import kd.bos.workflow.api.constants.WFTaskResultEnum;

public interface AgentExecution {
    String getBusinessKey();

    Object getCurrentTaskResult(WFTaskResultEnum type);
}
