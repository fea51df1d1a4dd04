/*
 * Plain holder for one delivery status report; setters store values unchecked and getters hand
 * them back. The tests match on mobile and service code add, and compare seqID with the id that
 * sendSMSEx2 returns.
 */
package cn.net.alrinix.metone.api;

/**
 * 状态报告
 */
public class StatusReport {
	/**
	 * A long, like the Long that sendSMSEx2 returns, so a batch id compares without narrowing.
	 */
	private long seqID;
	private String mobile;
	/**
	 * Both dates stay as text; nothing here parses them.
	 */
	private String submitDate;
	private String receiveDate;
	private String errorCode;
	private String memo;
	private String serviceCodeAdd;
	private int reportStatus;

	public long getSeqID() {
		return seqID;
	}

	public void setSeqID(long seqID) {
		this.seqID = seqID;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getSubmitDate() {
		return submitDate;
	}

	public void setSubmitDate(String submitDate) {
		this.submitDate = submitDate;
	}

	public String getReceiveDate() {
		return receiveDate;
	}

	public void setReceiveDate(String receiveDate) {
		this.receiveDate = receiveDate;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}

	public String getMemo() {
		return memo;
	}

	public void setMemo(String memo) {
		this.memo = memo;
	}

	public String getServiceCodeAdd() {
		return serviceCodeAdd;
	}

	public void setServiceCodeAdd(String serviceCodeAdd) {
		this.serviceCodeAdd = serviceCodeAdd;
	}

	public int getReportStatus() {
		return reportStatus;
	}

	public void setReportStatus(int reportStatus) {
		this.reportStatus = reportStatus;
	}
}
