// Stand-in for the host platform: builds the file items the file service uploads.
package kd.bos.svc.util;

import java.io.InputStream;

import kd.bos.fileservice.FileItem;
import kd.bos.service.attachment.FileSource;

public class FileServerUtil {
    public static FileItem createFileItem(String fileName, String path, InputStream in, FileSource source) {
        return new FileItem(fileName, path, in);
    }
}
