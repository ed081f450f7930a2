// Stand-in for the host platform: the path under which an exported or generated file is stored.
package kd.bos.util;

public class FileNameUtils {
    public static String getExportFileName(String tenantId, String accountId, String appId, String folder, String fileName) {
        return "/" + tenantId + "/" + accountId + "/" + appId + "/" + folder + "/" + fileName;
    }
}
