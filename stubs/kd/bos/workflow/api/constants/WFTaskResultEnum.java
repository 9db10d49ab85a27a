/*
 * Stand-in for the platform's WFTaskResultEnum: the kinds of task result.
 */
package kd.bos.workflow.api.constants;

public enum WFTaskResultEnum {
    auditType
}
