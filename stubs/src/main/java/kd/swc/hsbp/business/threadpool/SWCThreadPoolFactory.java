// Stand-in for the neighbouring module kd.swc.hsbp: the salary cloud's shared thread pools for import and export work.
package kd.swc.hsbp.business.threadpool;

import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;

public class SWCThreadPoolFactory {
    private static final ThreadPool IMPORT = ThreadPools.newFixedThreadPool("swc-common-import", 4);
    private static final ThreadPool EXPORT = ThreadPools.newFixedThreadPool("swc-common-export", 4);

    public static ThreadPool getCommonImportThreadpool() {
        return IMPORT;
    }

    public static ThreadPool getCommonExportThreadpool() {
        return EXPORT;
    }
}
