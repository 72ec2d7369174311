/*
 * Holds the outcome of creating an account: a success flag, an optional error code, and the
 * username and password of the new account.
 */
package com.zalrotec.meetup.entity;

/**
 * Result of the create-account calls. errorCode stays null unless the server sends one.
 */
public class CreatedUserResponse {

	/**
	 * Defaults to false, so a response that was never filled in reads as a failure.
	 */
	private boolean success;
	private String errorCode;
	private String username;
	private String password;

	public boolean isSuccess() {
		return success;
	}
	public void setSuccess(boolean success) {
		this.success = success;
	}
	public String getErrorCode() {
		return errorCode;
	}
	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}
	public String getUsername() {
		return username;
	}
	public void setUsername(String username) {
		this.username = username;
	}
	public String getPassword() {
		return password;
	}
	public void setPassword(String password) {
		this.password = password;
	}
}
