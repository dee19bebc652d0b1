/*
 * Demo entry point that builds a sample customer and takes it through every serializer feature in
 * turn. It converts the customer to a SerialObj and back, then to a byte array and back. Next it
 * reads values by path, and finally creates, updates and deletes a contact inside the same
 * SerialObj. Every later step works on the SerialObj "so" built at the start, so the order of the
 * steps matters.
 */
package belvador.com.model.test;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;

import belvador.com.model.BufferParser;
import belvador.com.model.ByteParser;
import belvador.com.model.SerialMaker;
import belvador.com.model.SerialObj;
import belvador.com.model.SerialObjException;
import belvador.com.model.BelvadorField;
import belvador.com.model.BelvadorObject;
import belvador.com.model.path.SerialFieldPath;
import belvador.com.model.path.SerialPathException;

/**
 * The objectReference names the getUniqueId method, which supplies the customer number as this
 * object's reference.
 */
@BelvadorObject(objectReference="getUniqueId")
public class Customer {
	
	@BelvadorField
	private String nom;
	@BelvadorField
	private String prenom;
	@BelvadorField
	private long numeroClient;
	@BelvadorField
	private Date naissance;
	@BelvadorField
	private short taille;
	@BelvadorField
	private ArrayList<Adresse> contacts;
	@BelvadorField
	private Hashtable<String, Phone> telephones = new Hashtable<String, Phone>();
	@BelvadorField
	private EmailAdresse mail;
	@BelvadorField
	private double solde;
	@BelvadorField
	private boolean estHomme;
	
	public long getUniqueId()
	{
		return this.numeroClient;
	}
	
	public Customer()
	{
		contacts = new ArrayList<Adresse>();
	}
	
	
	
	@Override
	public String toString()
	{
			 StringBuilder sb = new StringBuilder();
			 sb.append("Client - ");
			 sb.append(numeroClient);
			 sb.append(" - ");
			 sb.append(prenom);
			 sb.append(" ");
			 sb.append(nom);
			 sb.append("\nNaissance : ");
			 // naissance and mail may be null, so each one is appended only when set. This keeps
			 // the dump from failing on a customer with those fields unset.
			 if (naissance != null) sb.append(naissance.toString());
			 sb.append("\nTaille : ");
			 sb.append(taille);
			 if (estHomme) sb.append("\nHomme");
			 else sb.append("\nFemme");
			 sb.append("\nSolde : ");
			 sb.append(solde);
			 for (Adresse adr : contacts)
			 {
				 sb.append("\nContact : ");
				 sb.append(adr.toString());
			 }
			 sb.append("\n");
			 // Hashtable key order is not fixed, so the phone lines may print in any order.
			 for (String k : telephones.keySet())
			 {
				 sb.append(k);
				 sb.append(" ");
				 sb.append(telephones.get(k).toString());
				 sb.append("\n");
			 }
			 sb.append("\nEmail : ");
			 if (mail != null) sb.append(mail.toString());
			 return sb.toString();	
	}
	
	public static Customer getDefault()
	{
		Customer ts = new Customer();
		ts.numeroClient = 123876874;
		ts.nom = "Dupont";
		ts.prenom = "Jean";
		ts.naissance = new Date(106873200000l);
		ts.taille = 177;
		// The arguments are id, street number, street, city and zip. Each address stores its id as
		// the text "1234" or "1235".
		ts.contacts.add(new Adresse(1234, 10, "Rue des Acacias", "Exempleville", 78800));
		ts.contacts.add(new Adresse(1235, 144, "Avenue des Pins", "Plageville", 40150));
		ts.telephones.put("Mobile",new Phone("0600000001"));
		ts.telephones.put("Maison",new Phone("0100000002"));
		ts.solde = 124.56;
		ts.estHomme = true;
		ts.mail = new EmailAdresse("jean.dupont@mail.example");
		return ts;
	}
	
	public static void main(String[] args) {
		
		Customer ts = Customer.getDefault();
		System.out.println(ts.toString());
		System.out.println("Serialisation\n");
		try {
			// The result "so" is reused by every path operation below, which read and change it in
			// place.
			SerialObj so = SerialMaker.getSerialObject(ts);
			System.out.println(SerialMaker.getString(so));
			System.out.println("Deserialisation\n");
			Customer ts2 = (Customer)SerialMaker.getDataObject(so, null);
			System.out.println(ts2.toString());
			
			System.out.println("Transformation en tableaux de bytes\n");
			
			System.out.println("Version complexe\n");
			// This is a round trip through raw bytes. The SerialObj becomes an array, is wrapped
			// in a ByteBuffer, and is parsed back before it is turned into a Customer again.
			byte [] data2 = BufferParser.getBuffer(so);
			System.out.println("tableaux de bytes construit " + data2.length + "\n");
			ByteParser.printBytes(data2);
			ByteBuffer buff2 = ByteBuffer.wrap(data2);
			SerialObj obj3 = BufferParser.getSerial(buff2);
			ts2 = (Customer) SerialMaker.getDataObject(obj3, null);
			System.out.println("Résultat\n");
			System.out.println(ts2.toString());	
			
			// In a path, a dot selects a field, [n] selects a list index, and {key} selects a map
			// entry. For example, contacts[1].rue is the street of the second address.
			SerialFieldPath sfp = new SerialFieldPath("mail.adresse",Customer.class);
			Object obj = sfp.getValue(so);
			System.out.println(sfp.getPathString() + " = " + obj.toString());
			
			sfp = new SerialFieldPath("contacts[1].rue",Customer.class);
			obj = sfp.getValue(so);
			System.out.println(sfp.getPathString() + " = " + obj.toString());
			
			sfp = new SerialFieldPath("telephones{Mobile}.number",Customer.class);
			obj = sfp.getValue(so);
			System.out.println(sfp.getPathString() + " = " + obj.toString());		
			
			// numeric path, no class given
			sfp = new SerialFieldPath("5[1].1");
			obj = sfp.getValue(so);
			System.out.println(sfp.getPathString() + " = " + obj.toString());		
			
			// contacts holds indices 0 and 1. Creating at contacts[2] therefore targets a third
			// slot and puts the serialized new address there.
			Adresse lib = new Adresse(1234, 18, "Pl des Lilas", "Villeneuve", 78800);
			SerialObj ad = SerialMaker.getSerialObject(lib);
			sfp = new SerialFieldPath("contacts[2]",Customer.class);
			sfp.createPath(so, ad);
			System.out.println(sfp.getPathString() + " Create = " + so.toString());
			
			String rue = "Place des Lilas";
			sfp = new SerialFieldPath("contacts[2].rue",Customer.class);
			// This update only works because the create step above has already placed an entry at
			// index 2.
			sfp.updatePath(so, rue);
			System.out.println(sfp.getPathString() + " Update = " + so.toString());	
			
			sfp = new SerialFieldPath("contacts[2]",Customer.class);
			// The delete removes the entry that was added and then updated above.
			sfp.deletePath(so);
			System.out.println(sfp.getPathString() + " Delete = " + so.toString());
		
			
		} catch (SerialObjException e) {
			e.printStackTrace();
		} catch (SerialPathException e) {
				e.printStackTrace();
		}
	}
}
