/*
 * Base class for the customer's sub-records, Adresse, EmailAdresse and Phone. It stores the owning
 * customer's id as text in the annotated customer field.
 */
package belvador.com.model.test;

import belvador.com.model.BelvadorField;
import belvador.com.model.BelvadorObject;

@BelvadorObject
public class CustomerData {

	@BelvadorField
	private String customer; // id client
	private boolean isUpdated;
	
	public CustomerData(long id)
	{
		 // For example, an id of 1234 is stored as the string "1234".
		 this.customer = Long.toString(id);
		 isUpdated = false;
	}
	
	public CustomerData()
	{
		isUpdated = false;
	}
	
	public boolean getUpdated()
	{
		return isUpdated;
	}
}
