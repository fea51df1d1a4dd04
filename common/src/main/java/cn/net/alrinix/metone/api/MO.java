/*
 * Plain holder for one upstream message, with all five values kept as strings and no checks or
 * conversion. The tests read its mobile number, content and add serial after a getMOEx fetch.
 */
package cn.net.alrinix.metone.api;

/**
 * 上行短信
 */
public class MO {
	private String mobileNumber;
	private String addSerial;
	private String addSerialRev;
	private String smsContent;
	/**
	 * Kept as text, so its format is whatever the setter was given.
	 */
	private String sentTime;

	public String getMobileNumber() {
		return mobileNumber;
	}

	public void setMobileNumber(String mobileNumber) {
		this.mobileNumber = mobileNumber;
	}

	public String getAddSerial() {
		return addSerial;
	}

	public void setAddSerial(String addSerial) {
		this.addSerial = addSerial;
	}

	public String getAddSerialRev() {
		return addSerialRev;
	}

	public void setAddSerialRev(String addSerialRev) {
		this.addSerialRev = addSerialRev;
	}

	public String getSmsContent() {
		return smsContent;
	}

	public void setSmsContent(String smsContent) {
		this.smsContent = smsContent;
	}

	public String getSentTime() {
		return sentTime;
	}

	public void setSentTime(String sentTime) {
		this.sentTime = sentTime;
	}
}
