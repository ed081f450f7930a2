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

    public Double getProgress() {
        return progress;
    }

    public void setProgress(Double progress) {
        this.progress = progress;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public int getComplete() {
        return complete;
    }

    public void setComplete(int complete) {
        this.complete = complete;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
