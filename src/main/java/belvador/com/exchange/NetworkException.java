/*
 * Checked exception that Connexion raises in place of its I/O and serialization failures, with the
 * usual four constructors.
 */
package belvador.com.exchange;

public class NetworkException extends Exception{

	private static final long serialVersionUID = -3746868578963954818L;
	
	public NetworkException(){}
	
	public NetworkException(String message){ super(message); }
	
	public NetworkException(Throwable cause){ super(cause); }
	
	public NetworkException(String message, Throwable cause){ super(message, cause); }
}
