package com.zalrotec.meetup.entity;

/**
 * Credentials of an account the server generated. Legacy: nothing reads them.
 */
public class OLD_AutoCreatedUser {

	private String username;
	private String password;

	public void setUsername(String username) {
		this.username = username;
	}
	public void setPassword(String password) {
		this.password = password;
	}
}
