/*
 * Plain data holder for a mail notification status: string fields describing the latest email and
 * the unread count, plus a notify-state enum. The constructor makes every field non-null, with
 * counts set to "0" and the time set to a fixed early timestamp. Only getters are public, so
 * values are set by code in this package or by subclasses through the protected fields.
 */
package com.renlavik.edu;

/**
 * 邮件通知对象状态
 */
public class EmailNotifyStatus {
	public static enum EmialNotifyStatusType {
		UNREAD, READ, REQUIRED_NOTIFY, UNREQUIRED_NOTIFY
	};

	protected String result;// 通知状态
	protected String errcode;
	protected String errmsg;
	/**
	 * Stored as a decimal string, not an int, so callers must parse it before comparing or doing
	 * arithmetic.
	 */
	protected String unReadNum;// 所有未读邮件数量
	protected String latesttime;// 最新邮件的时间
	protected String title;// 最新邮件的题目
	protected String mailUrl;// 最新邮件的URL
	protected String sender;
	protected String attachmentNum;// 最新邮件的附加件个数
	protected String attachmentList;
	protected String attachment;
	protected EmialNotifyStatusType notifyStatusType = EmialNotifyStatusType.UNREQUIRED_NOTIFY;// 通知状态

	// 构造函数
	public EmailNotifyStatus() {
		// The notify state is also set by the field initializer; the constructor repeats the same
		// default.
		super();
		result = "";
		errcode = "";
		errmsg = "";
		unReadNum = "0";
		latesttime = "1970-01-01 00:00:00";
		title = "";
		mailUrl = "";
		sender = "";
		attachmentNum = "0";
		attachmentList = "";
		attachment = "";
		notifyStatusType = EmialNotifyStatusType.UNREQUIRED_NOTIFY;
	}

	/** get result */
	public String getResult() {
		return this.result;
	}

	public String getErrcode() {
		return this.errcode;
	}

	public String getErrmsg() {
		return this.errmsg;
	}

	public String getUnReadNum() {
		return this.unReadNum;
	}

	public String getLatesttime() {
		return this.latesttime;
	}

	public String getTitle() {
		return this.title;
	}

	public String getMailUrl() {
		return this.mailUrl;
	}

	public String getSender() {
		return this.sender;
	}

	public String getAttachmentNum() {
		return this.attachmentNum;
	}

	public String getAttachmentList() {
		return this.attachmentList;
	}

	public String getAttachment() {
		return this.attachment;
	}

	public EmialNotifyStatusType getNotifyStatusType() {
		return this.notifyStatusType;
	}
}
