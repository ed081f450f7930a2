// Stand-in for the host platform: the extension that decodes an uploaded import file before it is read; the
// stand-in stores files as they are, so decoding hands the stream back unchanged.
package kd.bos.service.attachment.extend.importdata;

import java.io.InputStream;

public class FileImportExtensionFactory {
    private static final FileImportExtension EXTENSION = new FileImportExtension();

    public static FileImportExtension getFileImportExtension() {
        return EXTENSION;
    }

    public static class FileImportExtension {
        public InputStream decode(String url, InputStream in) {
            return in;
        }
    }
}
