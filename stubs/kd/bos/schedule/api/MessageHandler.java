/*
 * Stand-in for the platform's schedule MessageHandler: a task's message channel, unused here.
 */
package kd.bos.schedule.api;

public interface MessageHandler {
}
