// Stand-in for the host platform: hands out the attachment file service (a local folder, see FileService).
package kd.bos.fileservice;

public class FileServiceFactory {
    private static FileService attachment;

    public static synchronized FileService getAttachmentFileService() {
        if (attachment == null) {
            attachment = new FileService(FileService.defaultRoot());
        }
        return attachment;
    }
}
