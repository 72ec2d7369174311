/*
 * Holds three boolean flags and one account-type string as plain mutable state with no logic. The
 * booleans start false and the string starts null until a setter runs.
 */
package com.zalrotec.meetup.entity;

public class ApplicationInfo {

	private boolean hasApplicationCode;
	private boolean isMultiInstanceApplication;

	/**
	 * Stored exactly as passed, with no check against any fixed set of values.
	 */
	private String createAccountType;
	private boolean enableMyProgram;

	public boolean isHasApplicationCode() {
		return hasApplicationCode;
	}
	public void setHasApplicationCode(boolean hasApplicationCode) {
		this.hasApplicationCode = hasApplicationCode;
	}
	public boolean isMultiInstanceApplication() {
		return isMultiInstanceApplication;
	}
	public void setMultiInstanceApplication(boolean isMultiInstanceApplication) {
		this.isMultiInstanceApplication = isMultiInstanceApplication;
	}

	public String getCreateAccountType(){
		return createAccountType;
	}
	public void setCreateAccountType(String value){
		createAccountType = value;
	}
	public boolean isEnableMyProgram() {
		return enableMyProgram;
	}
	public void setEnableMyProgram(boolean value) {
		enableMyProgram = value;
	}



}
