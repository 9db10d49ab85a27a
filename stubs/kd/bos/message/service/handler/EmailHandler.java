/*
 * Stand-in for the platform's mail service: a mail is written as a file to the outbox folder (the
 * setting "kd.mail.outbox", default target/outbox); it fails when a receiver is not an address.
 */
package kd.bos.message.service.handler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import host.Out;
import host.Store;
import kd.bos.message.api.EmailInfo;

public class EmailHandler {

    public static Map<String, Object> sendEmail(EmailInfo info) {
        Map<String, Object> result = new HashMap<>();
        if (info.getReceiver() == null || info.getReceiver().isEmpty()
                || info.getReceiver().stream().anyMatch(r -> r == null || !r.matches("[^@\\s]+@[^@\\s]+"))) {
            result.put("code", "1");
            result.put("description", "收件人地址无效: " + info.getReceiver());
            Out.line("mail failed to " + info.getReceiver());
            return result;
        }
        try {
            Path outbox = Paths.get(System.getProperty("kd.mail.outbox", "target/outbox"));
            Files.createDirectories(outbox);
            Path file = outbox.resolve("mail-" + Store.nextId() + ".eml");
            String mail = "To: " + String.join(", ", info.getReceiver()) + "\nSubject: " + info.getTitle()
                    + "\nContent-Type: " + info.getContentMimeType() + "\n\n" + info.getContent() + "\n";
            Files.write(file, mail.getBytes(StandardCharsets.UTF_8));
            result.put("code", "0");
            result.put("description", file.toString());
        } catch (IOException e) {
            result.put("code", "1");
            result.put("description", e.getMessage());
        }
        Out.line("mail to " + info.getReceiver() + " \"" + info.getTitle() + "\": " + info.getContent());
        return result;
    }
}
