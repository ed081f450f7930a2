// Stand-in for the host platform: full URLs of attachments; the stand-in serves them from the file service's
// folder, so the full URL is the attachment's path.
package kd.bos.url;

public class UrlService {
    public static String getAttachmentFullUrl(String url) {
        return url;
    }
}
