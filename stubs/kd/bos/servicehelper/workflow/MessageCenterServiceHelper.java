/*
 * Stand-in for the platform's message centre: records each message and says who got it.
 */
package kd.bos.servicehelper.workflow;

import host.Out;
import kd.bos.db.DB;
import kd.bos.workflow.engine.msg.info.MessageInfo;

public class MessageCenterServiceHelper {
    public static Long sendMessage(MessageInfo message) {
        // Unlike the platform, nothing is stored or delivered; the message is only printed.
        Out.line("message to users " + message.getUserIds() + " \"" + message.getTitle() + "\": " + message.getContent());
        return DB.genLongId("t_wf_message");
    }
}
