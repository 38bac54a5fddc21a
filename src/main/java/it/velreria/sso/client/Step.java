package it.velreria.sso.client;

/**
 * Values match the int codes in AuthStatus. getValue is printed next to the name in debug logs.
 */
public enum Step {
		
	NO_STEP(0),
	GET_AUTH_CODE(11),
	ACQUIRE_TOKEN(12),
	GET_TOKEN_INFO(13),
	INVALIDATE_TOKEN(14),

	// jump the operation if is logged
	JUMP_OPERATION(98),

	// richiesta di redirect verso l'authorization server
	REDIRECT(99);	
	
	private int value;
	
	private Step(int value) {
		this.value = value;
	}
	
	public int getValue() {
		return value;
	}
}
