/*
 * Signals a path that cannot be parsed, resolved or applied.
 */
package belvador.com.model.path;

public class SerialPathException extends Exception {

	private static final long serialVersionUID = 1L;

	public SerialPathException(String message) {
		super(message);
	}
	
}
