/*
 * Stand-in for the platform's FileServiceFactory: hands out the attachment file service.
 */
package kd.bos.fileservice;

public class FileServiceFactory {
    private static final FileService ATTACHMENT = new FileService();

    public static FileService getAttachmentFileService() {
        return ATTACHMENT;
    }
}
