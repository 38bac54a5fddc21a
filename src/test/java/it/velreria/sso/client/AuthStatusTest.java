package it.velreria.sso.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import it.velreria.sso.common.SsoErrorOutcome;
import it.velreria.sso.common.SsoException;

import org.junit.Test;

public class AuthStatusTest {

	@Test
	public void nextStepFollowsStatus() {
		AuthStatus status = new AuthStatus();
		assertEquals(Step.GET_AUTH_CODE, status.autoNextStep());
		status.setCode("code");
		assertEquals(Step.ACQUIRE_TOKEN, status.autoNextStep());
		status.setToken(new AccessToken("token", 0L));
		assertEquals(Step.GET_TOKEN_INFO, status.autoNextStep());
		status.setLogged(true);
		assertEquals(Step.JUMP_OPERATION, status.autoNextStep());
	}

	@Test
	public void validateNextStepRefusals() {
		AuthStatus status = new AuthStatus();
		refused(status, Step.NO_STEP, SsoErrorOutcome.NOSTATE_STEP_NOT_VALID);
		refused(status, Step.ACQUIRE_TOKEN, SsoErrorOutcome.AUTHCODE_REQUIRED);
		refused(status, Step.GET_TOKEN_INFO, SsoErrorOutcome.ACCESS_TOKEN_REQUIRED);
		status.setCode("code");
		refused(status, Step.GET_AUTH_CODE, SsoErrorOutcome.AUTHCODE_PRESENT);
	}

	private static void refused(AuthStatus status, Step step, SsoErrorOutcome outcome) {
		SsoException e = assertThrows(SsoException.class, () -> status.validateNextStep(null, step));
		assertEquals(outcome, e.getOutcome());
		assertEquals(outcome, status.getLastSsoStatus());
		assertEquals(step, status.getStep());
	}
}
