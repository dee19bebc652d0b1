/*
 * Checked error for serialization failures; the two-argument form appends the cause's message when
 * the cause has one.
 */
package belvador.com.model;

public class SerialObjException extends Exception
{

	private static final long serialVersionUID = 4830070852263124915L;

	public SerialObjException(String string)
	{
		super(string);
	}
    
	public SerialObjException(String string, Exception e)
	{
		super(e.getLocalizedMessage() == null ? string : string.concat(e.getLocalizedMessage()));
	}
    
}
