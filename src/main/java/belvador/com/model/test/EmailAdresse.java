/*
 * Email address record for the serializer tests. Its string form is just the address, which is
 * null when the no-arg constructor built it.
 */
package belvador.com.model.test;

import belvador.com.model.BelvadorField;
import belvador.com.model.BelvadorObject;

@BelvadorObject
public class EmailAdresse extends CustomerData {
	
	@BelvadorField
	private String adresse;
	
	public EmailAdresse()
	{
		
	}
	
	public EmailAdresse(String adresse)
	{
		this.adresse = adresse;
	}
	
	@Override
	public String toString()
	{
		return adresse;
	}
}
