/*
 * Holds the shared state of one batch import: header rows, a bounded queue of row maps from column
 * index to cell text, row counters, begin and end flags, timestamps, a progress handler and the
 * error-log location, all through plain getters and setters. The two progress percentages are
 * computed from the counters on every call, so they are only as current as the counters and the
 * dealEnd flag that callers set.
 */
package kd.swc.hpdi.formplugin.web.bizdata;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

import kd.swc.hsbp.formplugin.imports.ProgressHandler;

/**
 * 定义批量导入记录配置信息
 *
 */
public class BizDataBillEntryImpConfig implements Serializable {

    /**
     * 存放任务进度的KEY值
     */
	public static final String KEY_TASK_PROGRESS = "TaskProgress_{0}";

    /**
     * 批量导入数据队列的大小
     */
    public static final int BATCH_IMPORT_SIZE = 10000;

    /**
     * 按批次保存数据
     */
    public static final int BATCH_SAVE_SIZE = 1000;
    
    /**
     * 停止解析队列的大小
     */
    public static final int STOP_RESOLVE_SIZE = BATCH_IMPORT_SIZE - BATCH_SAVE_SIZE;

	private static final long serialVersionUID = -5794864523728826422L;
	private java.lang.Integer fixHeadHeight = 3;// 数据开始行，解析格式用
	/**
	 * One map per header row, from column index to cell text; the initial capacity of 10 does not
	 * limit the list.
	 */
	private java.util.List<java.util.Map<java.lang.Integer, java.lang.String>> dataHead = new java.util.ArrayList<java.util.Map<java.lang.Integer, java.lang.String>>(10);// 数据头，用于存放表头
	/**
	 * Capacity BATCH_IMPORT_SIZE (10000): once full, put blocks and offer fails until rows are
	 * taken; STOP_RESOLVE_SIZE (9000) lies one save batch of 1000 below that.
	 */
	private LinkedBlockingQueue<Map<Integer, String>> dataQueues = new LinkedBlockingQueue<>(BATCH_IMPORT_SIZE);
	private java.lang.String taskId;// 任务ID
	private java.util.Map<java.lang.String, java.lang.Object> param;// 界面临时参数
	private java.util.Date startTime;// 开始时间
	private java.util.Date endTime;// 结束时间
	/**
	 * getProgress reads totalRows and dealRows; getErrFileProgress reads resolveRows and
	 * dealRowsErrFile.
	 */
	private int totalRows = 0;// 导入数据总条数
	private int resolveRows = 0;// 解析数据总条数
	private int waitDealRows = 0;// 待处理导入数据总条数
	private int dealRows = 0;// 已处理导入数据总条数
	private int failRows = 0;// 总失败条数
	private boolean resolveBegin = false;// 是否开始解析
	private boolean resolveEnd = false;// 是否解析完毕
	private int dealRowsErrFile = 0;// 错误文件已处理条数
	private boolean dealEnd = false;// 是否处理完毕
	private ProgressHandler handler = new ProgressHandler(0, null);// 进度条信息
	private java.lang.String errorLogFileUrl;// 错误日志文件路径
	private java.lang.String message;// 前台回传信息
	private short lastCellNum = 0;// 最后一列的列号

	/**
	 * Only the parameter map is taken; taskId, times and the error-log location stay null until
	 * set, while counters and flags start at zero or false.
	 */
	public BizDataBillEntryImpConfig(Map<String, Object> param){
		super();
		this.param = param;
	}

	public String getTaskId() {
		return taskId;
	}

	public void setTaskId(String taskId) {
		this.taskId = taskId;
	}

	public java.util.List<java.util.Map<java.lang.Integer, java.lang.String>> getDataHead() {
		return dataHead;
	}

	public void setDataHead(java.util.List<java.util.Map<java.lang.Integer, java.lang.String>> dataHead) {
		this.dataHead = dataHead;
	}

	/**
	 * Returns the field itself, so every caller shares one queue.
	 */
	public LinkedBlockingQueue<Map<Integer, String>> getDataQueues() {
		return dataQueues;
	}

	public void setDataQueues(LinkedBlockingQueue<Map<Integer, String>> dataQueues) {
		this.dataQueues = dataQueues;
	}

	public java.util.Map<java.lang.String, java.lang.Object> getParam() {
		return param;
	}

	public void setParam(java.util.Map<java.lang.String, java.lang.Object> param) {
		this.param = param;
	}
	
	public int getTotalRows() {
		return totalRows;
	}

	public void setTotalRows(int totalRows) {
		this.totalRows = totalRows;
	}

	public int getDealRows() {
		return dealRows;
	}

	public void setDealRows(int dealRows) {
		this.dealRows = dealRows;
	}

	public int getFailRows() {
		return failRows;
	}

	public void setFailRows(int failRows) {
		this.failRows = failRows;
	}

	public ProgressHandler getHandler() {
		return handler;
	}

	public void setHandler(ProgressHandler handler) {
		this.handler = handler;
	}

	public boolean isResolveBegin() {
		return resolveBegin;
	}

	public void setResolveBegin(boolean resolveBegin) {
		this.resolveBegin = resolveBegin;
	}

	public boolean isResolveEnd() {
		return resolveEnd;
	}

	public void setResolveEnd(boolean resolveEnd) {
		this.resolveEnd = resolveEnd;
	}

	public java.lang.Integer getFixHeadHeight() {
		return fixHeadHeight;
	}

	public void setFixHeadHeight(java.lang.Integer fixHeadHeight) {
		this.fixHeadHeight = fixHeadHeight;
	}
	
	public java.lang.String getErrorLogFileUrl() {
		return errorLogFileUrl;
	}

	public void setErrorLogFileUrl(java.lang.String errorLogFileUrl) {
		this.errorLogFileUrl = errorLogFileUrl;
	}

	public java.util.Date getStartTime() {
		return startTime;
	}

	public void setStartTime(java.util.Date startTime) {
		this.startTime = startTime;
	}

	public java.util.Date getEndTime() {
		return endTime;
	}

	public void setEndTime(java.util.Date endTime) {
		this.endTime = endTime;
	}

	public int getResolveRows() {
		return resolveRows;
	}

	public void setResolveRows(int resolveRows) {
		this.resolveRows = resolveRows;
	}

	public boolean isDealEnd() {
		return dealEnd;
	}

	public void setDealEnd(boolean dealEnd) {
		this.dealEnd = dealEnd;
	}

	public int getWaitDealRows() {
		return waitDealRows;
	}

	public void setWaitDealRows(int waitDealRows) {
		this.waitDealRows = waitDealRows;
	}

	public int getDealRowsErrFile() {
		return dealRowsErrFile;
	}

	public void setDealRowsErrFile(int dealRowsErrFile) {
		this.dealRowsErrFile = dealRowsErrFile;
	}

	public short getLastCellNum() {
		return lastCellNum;
	}

	public void setLastCellNum(short lastCellNum) {
		this.lastCellNum = lastCellNum;
	}

	/**
	 * Floored percentage of handled rows: dealEnd gives 100, a zero total gives 0 instead of
	 * dividing by zero, otherwise e.g. 333 of 1000 gives 33.
	 */
	public int getProgress() {
		if (isDealEnd()) {
			return 100;
		}
		if (getTotalRows() == 0) {
			return 0;
		}

		int progress = 100 * getDealRows() / getTotalRows();
		// Holds the value at 99 until dealEnd is set, e.g. 1000 of 1000 rows without the flag
		// reports 99, as does any dealRows above totalRows.
		if (progress >= 100 && !isDealEnd()) {
			progress = 99;
		}
		return progress;
	}

	/**
	 * Same scheme over the error-file counters, e.g. 300 of 600 resolved rows gives 50; there is
	 * no 99 hold here, so a full count returns 100 even before dealEnd is set.
	 */
	public int getErrFileProgress() {
		if (isDealEnd()) {
			return 100;
		}
		if (getResolveRows() == 0) {
			return 0;
		}

		int progress = 100 * getDealRowsErrFile() / getResolveRows();
		return progress;
	}

	public java.lang.String getMessage() {
		return message;
	}

	public void setMessage(java.lang.String message) {
		this.message = message;
	}
}
