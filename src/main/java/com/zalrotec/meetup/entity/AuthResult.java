/*
 * Groups five independent values, three booleans plus a session identifier string and an error
 * string, behind get/set pairs that read or write only their own field. Nothing links them, so a
 * true validity flag can sit alongside a non-null error. Booleans default to false and strings to
 * null.
 */
package com.zalrotec.meetup.entity;

public class AuthResult {
	private boolean _authIsMissingInstanceId;
	public boolean getAuthIsMissingInstanceId() {
		return _authIsMissingInstanceId;
	}
	public void setAuthIsMissingInstanceId(boolean _authIsMissingInstanceId) {
		this._authIsMissingInstanceId = _authIsMissingInstanceId;
	}

	private String _sessionIdentifier;
	public String getSessionIdentifier() {
		return _sessionIdentifier;
	}
	public void setSessionIdentifier(String value) {
		_sessionIdentifier = value;
	}

	private boolean _isValid;
	public boolean getIsValid() {
		return _isValid;
	}
	public void setIsValid(boolean value) {
		_isValid = value;
	}

	private String _error;
	public String getError() {
		return _error;
	}
	public void setError(String value) {
		_error = value;
	}

	private boolean _isApplicationAdmin;
	public boolean getIsApplicationAdmin(){
		return _isApplicationAdmin;
	}
	public void setIsApplicationAdmin(boolean isAppAdmin){
		_isApplicationAdmin = isAppAdmin;
	}

}
