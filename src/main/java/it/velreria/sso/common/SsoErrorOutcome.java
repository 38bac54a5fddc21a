/*
 * Lists the outcomes an SSO operation can report, each with a fixed English message, and uses the
 * constant's name as its return code. Success states and failures share one type, so a single
 * last-status field, as in Authorization or AuthStatus, can hold either. SsoException puts
 * getMessage at the start of its own message.
 */
package it.velreria.sso.common;

/**
 * Outcome of an SSO operation: the states of the authentication and the errors that end it. The
 * return code is the constant's name.
 */
public enum SsoErrorOutcome {

	// states
	OK_ACQUIRED_TOKEN("Access token acquired"),
	/**
	 * OK_LOGGED and NOT_LOGGED are states, not errors; a new Authorization starts as NOT_LOGGED.
	 */
	OK_LOGGED("User logged in"),
	NOT_LOGGED("User not logged in"),

	// configuration
	FIELD_MANDATORY("Mandatory configuration property missing"),
	FIELD_EMPTY("Mandatory configuration property empty"),

	// request values
	USERNAME_REQUIRED("Username required"),
	PASSWORD_REQUIRED("Password required"),
	NEW_PASSWORD_REQUIRED("New password required"),
	ORGANIZATION_REQUIRED("Organization required"),
	ACCESS_TOKEN_REQUIRED("Access token required"),
	AUTHCODE_PRESENT("Authorization code already present"),
	AUTHCODE_REQUIRED("Authorization code required"),
	CODE_IS_NULL("Authorization code is null"),
	SCOPE_IS_NULL("Scope is null"),

	// steps
	STEP_IS_NULL("Step is null"),
	STEP_NOT_VALID("Step not valid"),
	NOSTATE_STEP_NOT_VALID("No step is not a valid step"),

	// server answers
	WRONG_CREDENTIAL("Wrong credentials"),
	GET_TOKEN_INFO_ERROR("Token info request refused"),
	GET_USER_INFO_ERROR("User info request refused"),
	LOGOUT_ERROR("Logout refused"),
	CHANGE_PASSWORD_ERROR("Change password refused"),
	ERROR("SSO server error"),

	// failures
	REMOTE_CALL_ERROR("Remote call to the SSO server failed"),
	SEND_REDIRECT_ERROR("Redirect failed"),
	SEND_REDIRECT_ERROR_PAGE("Redirect to the error page failed"),
	UNHANDLED_EXCEPTION("Unhandled exception");

	private String message;

	private SsoErrorOutcome(String message) {
		this.message = message;
	}

	/**
	 * Returns name(), so renaming a constant changes the code callers see: WRONG_CREDENTIAL gives
	 * "WRONG_CREDENTIAL".
	 */
	public String getReturnCode() {
		return name();
	}

	public String getMessage() {
		return message;
	}
}
