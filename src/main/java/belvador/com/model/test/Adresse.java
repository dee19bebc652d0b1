/*
 * Postal address used as test data for the serializer. It holds a street, a number, a city and a
 * zip code on top of the customer id inherited from CustomerData. The isValide flag carries no
 * field annotation and only records which constructor built the object.
 */
package belvador.com.model.test;

import belvador.com.model.BelvadorField;
import belvador.com.model.BelvadorObject;

@BelvadorObject
public class Adresse extends CustomerData {
	
	@BelvadorField
	private String rue;
	@BelvadorField
	private long numero;
	@BelvadorField
	private String ville;
	/**
	 * This is true only after the full constructor runs. The no-arg constructor leaves it false.
	 */
	boolean isValide;
	@BelvadorField
	private int zip;
	
	public Adresse()
	{
		isValide = false;
	}
	
	public Adresse(long id, int num, String rue, String ville, int zip) {
		super(id);
		this.rue = rue;
		this.numero = num;
		this.ville = ville;
		this.zip = zip;
		this.isValide = true;
	}
	@Override
	public String toString()
	{
			 StringBuilder sb = new StringBuilder();
			 sb.append(numero);
			 sb.append(" ");
			 sb.append(rue);
			 sb.append(" ");
			 sb.append(zip);
			 sb.append(" ");
			 sb.append(ville);
			 sb.append(" ");
			 sb.append(isValide);
			 return sb.toString();	
	}	
}
