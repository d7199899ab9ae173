package fr.belmerix.gind.commons.utils.lang;

/**
 * Stand-in for the commons utilities module of the larger program: an unchecked wrapper of a
 * checked cause.
 */
public class UncheckedException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public UncheckedException(Throwable cause) {
		super(cause);
	}
}
