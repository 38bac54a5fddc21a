package it.velreria.sso.common;

/**
 * Failure of an SSO operation; the message is the outcome's, followed by the detail when given.
 * It extends Throwable, not Exception, because the operations throw it from inside try blocks whose
 * catch (Exception) reports any other failure as REMOTE_CALL_ERROR or UNHANDLED_EXCEPTION: it has
 * to pass through those with its own outcome.
 */
public class SsoException extends Throwable {

	private SsoErrorOutcome outcome;

	public SsoException(SsoErrorOutcome outcome) {
		this(outcome, null, null);
	}

	public SsoException(SsoErrorOutcome outcome, String detail) {
		this(outcome, detail, null);
	}

	public SsoException(SsoErrorOutcome outcome, Throwable cause) {
		this(outcome, null, cause);
	}

	public SsoException(SsoErrorOutcome outcome, String detail, Throwable cause) {
		super(outcome.getMessage() + (detail != null ? ": " + detail : ""), cause);
		this.outcome = outcome;
	}

	public SsoErrorOutcome getOutcome() {
		return outcome;
	}
}
