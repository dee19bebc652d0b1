/*
 * Checks that annotated objects survive every conversion SerialMaker and BufferParser offer:
 * object to SerialObj and back, through an XML string and an XML file, through the byte buffer,
 * and through the SerialObj's own text form. Most tests build a SerialObj, pass it through one or
 * more forms, rebuild the object with getDataObject and compare it with the start. Other tests
 * check what is refused (text with no object, an unannotated class, an unknown class name, a
 * String among Phone values) and how table keys of several types, an empty string, an empty list
 * and a byte field come back.
 */
package belvador.com.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import belvador.com.exchange.DistributedOrder;
import belvador.com.model.test.Customer;
import belvador.com.model.test.Phone;

public class SerialMakerTest {

	/**
	 * Annotated holder for the field kinds tested below: a byte, a string, a list, and tables
	 * keyed by Integer, Phone, Date and Boolean. The collections start empty rather than null, so
	 * an untouched one is serialized as an empty list or table.
	 */
	@BelvadorObject
	public static class Sample {
		@BelvadorField
		public byte code;
		@BelvadorField
		public String nom;
		@BelvadorField
		public ArrayList<Phone> liste = new ArrayList<Phone>();
		@BelvadorField
		public Hashtable<Integer, Phone> parNumero = new Hashtable<Integer, Phone>();
		@BelvadorField
		public Hashtable<Phone, Phone> parObjet = new Hashtable<Phone, Phone>();
		@BelvadorField
		public Hashtable<Date, Phone> parDate = new Hashtable<Date, Phone>();
		@BelvadorField
		public Hashtable<Boolean, Phone> parBooleen = new Hashtable<Boolean, Phone>();
	}

	/**
	 * JUnit gives each test a fresh directory and deletes it afterwards; it holds the file used in
	 * the XML file round trip.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Turns an object into its XML text in two steps, so two objects can be compared by their
	 * serialized fields.
	 */
	private static String xml(Object obj) throws SerialObjException {
		return SerialMaker.getString(SerialMaker.getSerialObject(obj));
	}

	/**
	 * Binary round trip: getBuffer writes the SerialObj to bytes, and wrapping them in a
	 * ByteBuffer lets getSerial read them back from position zero.
	 */
	private static SerialObj binary(SerialObj so) throws SerialObjException {
		return BufferParser.getSerial(ByteBuffer.wrap(BufferParser.getBuffer(so)));
	}

	// the rebuilt customer has the same values, its father fields (in the xml) included;
	// isValide of an address is no Belvador field and comes back false
	private static void assertSameCustomer(Customer expected, SerialObj so) throws SerialObjException {
		Customer back = (Customer) SerialMaker.getDataObject(so, null);
		assertEquals(expected.toString().replace(" true\n", " false\n"), back.toString());
		assertEquals(xml(expected), xml(back));
	}

	@Test
	public void objectComesBackFromItsSerialObject() throws SerialObjException {
		Customer cust = Customer.getDefault();
		assertSameCustomer(cust, SerialMaker.getSerialObject(cust));
	}

	@Test
	public void objectComesBackThroughXml() throws Exception {
		Customer cust = Customer.getDefault();
		SerialObj so = SerialMaker.getSerialObject(cust);
		// String form: getString writes the XML text and fromString parses it back into a
		// SerialObj.
		assertSameCustomer(cust, SerialMaker.fromString(SerialMaker.getString(so)));

		// The same SerialObj, written to a file in the temporary folder and read back, must still
		// rebuild the same customer.
		String file = new File(folder.getRoot(), "customer.xml").getPath();
		SerialMaker.writeToFile(so, file);
		assertSameCustomer(cust, SerialMaker.readFromFile(file));
	}

	@Test
	public void objectComesBackThroughBinaryForm() throws SerialObjException {
		Customer cust = Customer.getDefault();
		assertSameCustomer(cust, binary(SerialMaker.getSerialObject(cust)));
	}

	@Test
	public void objectComesBackThroughTextForm() throws SerialObjException {
		// Runs with the filled demo customer and with one from the no-argument constructor, whose
		// fields keep their initial values.
		for (Customer cust : new Customer[] { Customer.getDefault(), new Customer() })
			assertSameCustomer(cust, SerialMaker.fromString(SerialMaker.getSerialObject(cust).toString()));
	}

	// the reference method of the annotation answers null: the object has no reference
	@Test
	public void nullReferenceGivesNoReference() throws SerialObjException {
		// -1 is the unique id a SerialObj carries when it has no reference.
		assertEquals(-1L, SerialMaker.getSerialObject(new DistributedOrder("echo", null)).getUniqueId());
	}

	@Test(expected = SerialObjException.class)
	public void textWithoutObjectIsRefused() throws SerialObjException {
		// The text holds a single field and no enclosing object, so fromString must throw.
		SerialMaker.fromString("(1;STRING;Dupont)");
	}

	@Test(expected = SerialObjException.class)
	public void classWithoutAnnotationIsRefused() throws SerialObjException {
		// StringBuilder carries no BelvadorObject annotation.
		SerialMaker.getSerialObject(new StringBuilder("Dupont"));
	}

	@Test(expected = SerialObjException.class)
	public void unknownClassIsRefused() throws SerialObjException {
		// The class name matches no class, so rebuilding must fail with SerialObjException.
		SerialMaker.getDataObject(new SerialObj("belvador.com.model.test.Inconnu", null, 1), null);
	}

	@Test
	public void integerDateBooleanAndObjectKeysComeBack() throws SerialObjException {
		Sample sample = new Sample();
		sample.parNumero.put(12, new Phone("0600000001"));
		sample.parNumero.put(7, new Phone("0100000002"));
		sample.parObjet.put(new Phone("0300000003"), new Phone("0400000004"));
		sample.parDate.put(new Date(106873200123L), new Phone("0500000005"));
		sample.parBooleen.put(true, new Phone("0700000007"));
		SerialObj so = SerialMaker.getSerialObject(sample);

		// Each of the three forms (bytes, XML, SerialObj text) must rebuild every key type.
		for (SerialObj back : new SerialObj[] { binary(so), SerialMaker.fromString(SerialMaker.getString(so)),
				SerialMaker.fromString(so.toString()) }) {
			Sample rebuilt = (Sample) SerialMaker.getDataObject(back, null);
			assertEquals("0600000001", rebuilt.parNumero.get(12).toString());
			assertEquals("0100000002", rebuilt.parNumero.get(7).toString());
			// parObjet has one entry, so the first key is the only one; the lookup uses that
			// rebuilt key, so the test does not depend on how Phone defines equals.
			Phone key = rebuilt.parObjet.keys().nextElement();
			assertEquals("0300000003", key.toString());
			assertEquals("0400000004", rebuilt.parObjet.get(key).toString());
			// A new Date with the same value, 106873200123 ms, finds the entry, so the Date key
			// keeps its milliseconds (the trailing 123).
			assertEquals("0500000005", rebuilt.parDate.get(new Date(106873200123L)).toString());
			assertEquals("0700000007", rebuilt.parBooleen.get(true).toString());
		}
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Test(expected = SerialObjException.class)
	public void tableValueThatIsNotSerializableIsRefused() throws SerialObjException {
		Sample sample = new Sample();
		((Hashtable) sample.parNumero).put(12, "0600000001");
		SerialMaker.getSerialObject(sample);
	}

	// a list or a table reads back from its own text form, not only inside a whole object
	@Test
	public void listAndTableComeBackFromTheirOwnText() throws SerialObjException {
		SerialObj empty = SerialMaker.getSerialObject(new Customer());
		// Field 5 of a new Customer is its contact list; its text parsed alone by SerialField must
		// still give a SerialArray with no elements.
		assertTrue(((SerialArray) new SerialField(empty.getField(5).toString()).getValue()).getSubs().isEmpty());

		// Field 6 is the phone table, keyed by label; both demo entries must be found after it is
		// parsed alone.
		SerialHash phones = (SerialHash) new SerialField(SerialMaker.getSerialObject(Customer.getDefault()).getField(6).toString()).getValue();
		assertNotNull(phones.getSub("Mobile"));
		assertNotNull(phones.getSub("Maison"));
	}

	@Test
	public void emptyStringAndListComeBackFromBinaryForm() throws SerialObjException {
		Sample sample = new Sample();
		sample.nom = "";
		SerialObj back = binary(SerialMaker.getSerialObject(sample));

		// Printing both text forms of a SerialObj read from bytes must not throw with an empty
		// string and an empty list inside; their results are not checked.
		back.toString();
		SerialMaker.getString(back);
		// A second binary round trip, from the SerialObj already read from bytes, so what was read
		// can be written again.
		Sample rebuilt = (Sample) SerialMaker.getDataObject(binary(back), null);
		assertEquals("", rebuilt.nom);
		assertTrue(rebuilt.liste.isEmpty());
	}

	@Test
	public void byteFieldComesBackInEveryForm() throws SerialObjException {
		Sample sample = new Sample();
		sample.code = -7;
		SerialObj so = SerialMaker.getSerialObject(sample);
		// A byte field is stored with the char serial type; -7 must come back negative in every
		// form.
		assertEquals(SerialField.SERIAL_TYPE_CHAR, so.getField(0).getFieldType());

		for (SerialObj back : new SerialObj[] { binary(so), SerialMaker.fromString(SerialMaker.getString(so)),
				SerialMaker.fromString(so.toString()) })
			assertEquals(-7, ((Sample) SerialMaker.getDataObject(back, null)).code);
	}
}
