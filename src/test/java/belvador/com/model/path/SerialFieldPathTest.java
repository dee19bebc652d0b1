/*
 * Checks SerialFieldPath, which addresses values inside a serialized Customer by field names, list
 * indexes in brackets and table keys in braces, or by the matching numeric path. Given the class,
 * a named path turns into field numbers: contacts[1].rue becomes 5[1].0. The tests read values,
 * then create, update and delete list elements and table entries, and rebuild the object through
 * its text form to see each change. They also check that a create below an absent element changes
 * nothing and that an unknown field name throws at construction.
 */
package belvador.com.model.path;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;

import org.junit.Test;

import belvador.com.model.SerialMaker;
import belvador.com.model.SerialObj;
import belvador.com.model.test.Adresse;
import belvador.com.model.test.Customer;
import belvador.com.model.test.Phone;

public class SerialFieldPathTest {

	/**
	 * Builds a fresh demo SerialObj each call, because several tests change it in place.
	 */
	private static SerialObj customer() throws Exception {
		return SerialMaker.getSerialObject(Customer.getDefault());
	}

	/**
	 * Rebuilds the object through the text form and prints it, so a path change is checked on the
	 * object it yields.
	 */
	private static String rebuilt(SerialObj so) throws Exception {
		return SerialMaker.getDataObject(SerialMaker.fromString(so.toString()), null).toString();
	}

	@Test
	public void readsByNamedAndNumericPath() throws Exception {
		SerialObj so = customer();
		SerialFieldPath named = new SerialFieldPath("contacts[1].rue", Customer.class);
		assertEquals("5[1].0", named.getPathString());
		// getValue answers a list of the values the path reaches, here a single one.
		assertEquals(Arrays.asList("Avenue des Pins"), named.getValue(so));
		// Numeric path used without a class: field 1 of the second contact.
		assertEquals(Arrays.asList(144L), new SerialFieldPath("5[1].1").getValue(so));
		assertEquals(Arrays.asList("0600000001"), new SerialFieldPath("telephones{Mobile}.number", Customer.class).getValue(so));
	}

	@Test
	public void createsUpdatesAndDeletesAnArrayElement() throws Exception {
		SerialObj so = customer();
		// Index 2 is one past the demo's two contacts, so the create adds a third.
		new SerialFieldPath("contacts[2]", Customer.class).createPath(so, SerialMaker.getSerialObject(new Adresse(1, 18, "Pl des Lilas", "Villeneuve", 78800)));
		new SerialFieldPath("contacts[2].rue", Customer.class).updatePath(so, "Place des Lilas");
		assertTrue(rebuilt(so).contains("Contact : 18 Place des Lilas 78800 Villeneuve"));

		new SerialFieldPath("contacts[2]", Customer.class).deletePath(so);
		// Deleting the third contact brings back the demo's text, with isValide printed false
		// since it is not serialized.
		assertEquals(Customer.getDefault().toString().replace(" true\n", " false\n"), rebuilt(so));
	}

	@Test
	public void createsUpdatesAndDeletesAHashtableEntry() throws Exception {
		SerialObj so = customer();
		new SerialFieldPath("telephones{Bureau}", Customer.class).createPath(so, SerialMaker.getSerialObject(new Phone("0100000003")));
		new SerialFieldPath("telephones{Bureau}.number", Customer.class).updatePath(so, "0100000004");
		assertTrue(rebuilt(so).contains("Bureau 0100000004"));

		new SerialFieldPath("telephones{Bureau}", Customer.class).deletePath(so);
		// A deleted entry reads back as an empty list, not as an error.
		assertTrue(new SerialFieldPath("6{Bureau}").getValue(so).isEmpty());
	}

	@Test
	public void createsAnAbsentListAndTable() throws Exception {
		SerialObj so = SerialMaker.getSerialObject(new Customer());
		// Removing fields 5 and 6 leaves neither list nor table, so the creates below must make
		// them first.
		so.removeField(5);
		so.removeField(6);
		new SerialFieldPath("contacts[0]", Customer.class).createPath(so, SerialMaker.getSerialObject(new Adresse(1, 18, "Pl des Lilas", "Villeneuve", 78800)));
		new SerialFieldPath("telephones{Mobile}", Customer.class).createPath(so, SerialMaker.getSerialObject(new Phone("0600000001")));

		String back = rebuilt(so);
		assertTrue(back.contains("Contact : 18 Pl des Lilas 78800 Villeneuve"));
		assertTrue(back.contains("Mobile 0600000001"));
	}

	// a create below a list element or a table entry that is not there creates nothing
	@Test
	public void createBelowAnAbsentElementIsRefused() throws Exception {
		SerialObj so = customer();
		String before = so.toString();
		// Each path goes through an element that does not exist, key Bureau or index 2; a plain
		// string and a SerialObj value must both be refused.
		for (String path : new String[] { "telephones{Bureau}.number", "contacts[2].rue" })
			for (Object value : new Object[] { "0100000003", SerialMaker.getSerialObject(new Phone("0100000003")) })
				try {
					new SerialFieldPath(path, Customer.class).createPath(so, value);
					fail(path);
				} catch (SerialPathException e) {
				}
		// Unchanged text shows that a refused create wrote nothing along the way.
		assertEquals(before, so.toString());
	}

	@Test
	public void digitPathOfIdAndClassReadsBack() throws Exception {
		SerialObj so = customer();
		SerialFieldPath cls = new SerialFieldPath("mail.class", Customer.class);
		// The class step keeps its name in the numeric path; only field names become numbers.
		assertEquals("7.class", cls.getPathString());
		assertEquals(Arrays.asList("belvador.com.model.test.EmailAdresse"), new SerialFieldPath(cls.getPathString()).getValue(so));

		SerialFieldPath id = new SerialFieldPath("id", Customer.class);
		assertEquals(Arrays.asList(123876874L), new SerialFieldPath(id.getPathString()).getValue(so));
	}

	@Test(expected = SerialPathException.class)
	public void unknownFieldIsRefused() throws Exception {
		// pays is no field of the contact class, so the constructor throws before any object is
		// read.
		new SerialFieldPath("contacts[0].pays", Customer.class);
	}
}
