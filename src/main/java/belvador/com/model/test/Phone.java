/*
 * Phone number record for the serializer tests. toString returns only the number, or null when the
 * no-arg constructor built it.
 */
package belvador.com.model.test;

import belvador.com.model.BelvadorField;
import belvador.com.model.BelvadorObject;

@BelvadorObject
public class Phone extends CustomerData {

	@BelvadorField
	private String number;
	
	public Phone()
	{
		
	}
	
	public Phone(String number)
	{
		this.number = number;
	}
	
	@Override
	public String toString()
	{
		return number;
	}
}
