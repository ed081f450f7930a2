package kd.swc.hpdi.common.vo;

import java.io.Serializable;

/**
 * Progress of an export of the business-data records (horizontal list), kept in the app cache
 * for the progress form: percentage done, rows in total and done, status, and the file url once
 * written.
 */
public class BizDataRecordExportProgressInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private Double progress;

    private int total;

    private int complete;

    private int status;

    private String url;

    public void setProgress(Double progress) {
        this.progress = progress;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public void setComplete(int complete) {
        this.complete = complete;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
