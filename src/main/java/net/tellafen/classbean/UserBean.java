/*
 * Plain mutable record: userId, globalUserId and mobile have setters, but only the first two can
 * be read back here, and id has no accessor in this class.
 */
package net.tellafen.classbean;

/**
 * The logged-in user, kept by FinalDb. userId holds the login token that is sent as x-token,
 * globalUserId the user's id.
 */
public class UserBean {
	private int id;
	private String userId;
	private String globalUserId;
	private String mobile;

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getGlobalUserId() {
		return globalUserId;
	}

	public void setGlobalUserId(String globalUserId) {
		this.globalUserId = globalUserId;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}
}
