package fr.belmerix.gind.commons.utils.jaxb;

/**
 * Stand-in for the commons utilities module of the larger program: the checked exception of the
 * schema tools.
 */
public class SOAException extends Exception {

	private static final long serialVersionUID = 1L;

	public SOAException(String message) {
		super(message);
	}

	public SOAException(Throwable cause) {
		super(cause);
	}
}
