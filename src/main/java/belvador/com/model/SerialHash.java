/*
 * Wraps a Hashtable whose values are SerialObj and whose keys are atomic Java values or SerialObj,
 * with one keyType code from SerialField deciding how every key is parsed and written.
 * Constructors build it from a plain Hashtable, a JDOM Hash element or the bracketed text form,
 * and getHashtable, getElement and toString convert back. getKey and getKeyText are the paired
 * reader and writer for atomic key text, so dates round-trip as epoch milliseconds.
 */
package belvador.com.model;

import java.util.Collection;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jdom.Element;

/**
 * Serializable hastable : atomic fields can be used as key. To use composite
 * fields you should use SerialObj objects as keys.
 * 
 * 
 */

public class SerialHash {

	/**
	 * Applies to all keys; an instance built from an empty table keeps the default 0, which is the
	 * CHAR code.
	 */
	private byte keyType;
	private Hashtable<Object, SerialObj> hash;

	/**
	 * One sampled key sets keyType for the whole table; values, and keys when that type is OBJECT,
	 * go through SerialMaker.getSerialObject.
	 */
	public SerialHash(Hashtable<?, ?> hashObj) throws SerialObjException {
		hash = new Hashtable<Object, SerialObj>();
		Object o = null;

		if (hashObj.keys().hasMoreElements())
			o = hashObj.keys().nextElement();

		if (o == null)
			return;

		keyType = SerialField.getType(o);

		for (Map.Entry<?, ?> entry : hashObj.entrySet()) {
			Object key = entry.getKey();
			SerialObj value = SerialMaker.getSerialObject(entry.getValue());

			if (keyType == SerialField.SERIAL_TYPE_OBJECT) {
				key = SerialMaker.getSerialObject(key);
			}
			hash.put(key, value);
		}
	}

	// text of an atomic key, as getKey reads it back
	private String getKeyText(Object key) {
		return keyType == SerialField.SERIAL_TYPE_DATE ? Long.toString(((Date) key).getTime()) : key.toString();
	}

	@SuppressWarnings("deprecation")
	public Object getKey(String str) throws SerialObjException {
		Object key = null;

		if (keyType == SerialField.SERIAL_TYPE_OBJECT)
			key = new SerialObj(str);

		if (keyType == SerialField.SERIAL_TYPE_CHAR)
			key = Byte.parseByte(str);

		if (keyType == SerialField.SERIAL_TYPE_SHORT)
			key = Short.parseShort(str);

		if (keyType == SerialField.SERIAL_TYPE_INT)
			key = Integer.parseInt(str);

		if (keyType == SerialField.SERIAL_TYPE_LONG)
			key = Long.parseLong(str);

		if (keyType == SerialField.SERIAL_TYPE_DOUBLE)
			key = Double.parseDouble(str);

		if (keyType == SerialField.SERIAL_TYPE_STRING)
			key = str;

		if (keyType == SerialField.SERIAL_TYPE_DATE)
			key = new Date(Long.parseLong(str));

		if (keyType == SerialField.SERIAL_TYPE_BOOLEAN)
			key = Boolean.parseBoolean(str);

		return key;
	}

	@SuppressWarnings("unchecked")
	public SerialHash(Element child) throws SerialObjException {
		// The size attribute only presizes the table.
		int size = Integer.parseInt(child.getAttributeValue("size"));

		keyType = Byte.parseByte(child.getAttributeValue("keyType"));

		hash = new Hashtable<Object, SerialObj>(size);

		List<Element> subs = child.getChildren("Entry");

		if (subs == null)
			return;

		for (Element sub : subs) {
			SerialObj val = new SerialObj(sub.getChild("Value"));

			if (keyType == SerialField.SERIAL_TYPE_OBJECT) {
				SerialObj key = new SerialObj(sub.getChild("Key"));
				hash.put(key, val);
				continue;
			}

			// atomic keys are stored in the "key" attribute
			Object key = getKey(sub.getAttributeValue("key", sub.getText()));

			// For ARRAY or HASH key types getKey gave null, so the key is rebuilt from the nested
			// child element.
			if (keyType == SerialField.SERIAL_TYPE_ARRAY)
				key = new SerialArray(sub.getChild("Array"));

			if (keyType == SerialField.SERIAL_TYPE_HASH)
				key = new SerialHash(sub.getChild("Hash"));

			if (keyType == SerialField.SERIAL_TYPE_OBJECT)
				key = new SerialObj(sub.getChild("Object"));

			hash.put(key, val);
		}
	}

	public SerialHash(byte t) {
		keyType = t;
		hash = new Hashtable<Object, SerialObj>();
	}

	public SerialHash(String data) throws SerialObjException {
		// Parses "[type%k@v;k@v]" with line breaks after the semicolons: newlines are removed, the
		// outer brackets dropped, and the number before '%' becomes keyType.
		data = data.replaceAll("\n", "");
		data = data.substring(1, data.length() - 1);
		hash = new Hashtable<Object, SerialObj>();
		int indx = data.indexOf("%");
		String type = data.substring(0, indx);
		keyType = Byte.parseByte(type);
		String strg = data.substring(indx + 1);

		// entries are split on ';' only outside nested '{' ... '}' blocks
		int level = 0;
		int last = 0;
		for (int pos = 0; pos < strg.length(); pos++) {
			char ch = strg.charAt(pos);

			if (ch == '{')
				level++;

			if (ch == '}')
				level--;

			// Each entry is cut at its first '@', so key text cannot hold '@' while values may.
			// With strg "3@a;4@b", the ';' at 3 yields "3@a" here and leaves last at 4.
			if (ch == ';' && level == 0) {
				String fld = strg.substring(last, pos);
				last = pos + 1;

				int index = fld.indexOf("@");

				if (index == -1)
					throw new SerialObjException("Separator not identified");

				String k = fld.substring(0, index);
				String v = fld.substring(index + 1);

				SerialObj sf = new SerialObj(v);
				addObject(getKey(k), sf);
			}
		}

		// An empty body means no entries; otherwise the text after the last top-level ';' is the
		// final entry, which the loop never emits.
		if (strg.length() == 0)
			return;

		String fld = strg.substring(last);

		int index = fld.indexOf("@");

		if (index == -1)
			throw new SerialObjException("Separator not identified");

		String k = fld.substring(0, index);
		String v = fld.substring(index + 1);

		SerialObj sf = new SerialObj(v);
		addObject(getKey(k), sf);

	}

	/**
	 * Entries whose value converts to null are left out of the result.
	 */
	public Hashtable<Object, Object> getHashtable() throws SerialObjException {
		Hashtable<Object, Object> ret = new Hashtable<Object, Object>();
		for (Map.Entry<Object, SerialObj> elem : hash.entrySet()) {
			Object keyObj = elem.getKey();

			if (keyType == SerialField.SERIAL_TYPE_OBJECT)
				keyObj = SerialMaker.getDataObject((SerialObj) elem
				        .getKey(), null);

			Object data = SerialMaker.getDataObject(elem.getValue(), null);
			if (data != null)
				ret.put(keyObj, data);
		}
		return ret;

	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("[");
		sb.append(keyType);
		sb.append("%");
		for (Map.Entry<Object, SerialObj> entry : hash.entrySet()) {
			// The separator goes before every entry but the first, detected by the buffer still
			// ending in '%'.
			if (sb.charAt(sb.length() - 1) != '%')
				sb.append(";\n");
			sb.append(getKeyText(entry.getKey()));
			sb.append("@");
			sb.append(entry.getValue().toString());
		}
		sb.append("]");
		return sb.toString();
	}

	public Element getElement() {
		Element elem = new Element("Hash");
		elem.setAttribute("size", Integer.toString(hash.size()));
		elem.setAttribute("keyType", Integer.toString(keyType));

		for (Map.Entry<Object, SerialObj> entry : hash.entrySet()) {

			Element ntry = new Element("Entry");

			// Object keys become a Key child element; atomic keys go in the key attribute that the
			// Element constructor reads.
			if (keyType == SerialField.SERIAL_TYPE_OBJECT) {
				Element sub = ((SerialObj) entry.getKey()).toElement();
				sub.setName("Key");
				ntry.addContent(sub);
			} else
				ntry.setAttribute("key", getKeyText(entry.getKey()));

			Element sub = entry.getValue().toElement();
			sub.setName("Value");
			ntry.addContent(sub);
			elem.addContent(ntry);
		}
		return elem;
	}

	public void addObject(Object key, SerialObj val) {
		hash.put(key, val);
	}

	/**
	 * Returns the table's live entry set, so changes through it alter this hash.
	 */
	public Set<Map.Entry<Object, SerialObj>> getSubs() {
		return hash.entrySet();
	}

	public byte getType() {
		return keyType;
	}

	public SerialObj getSub(Object key) {
		return hash.get(key);
	}

	public Collection<SerialObj> getValues() {
		return hash.values();
	}

	public void removeObj(String key) {
		// Removes every key whose toString equals the text, so Integer 5 matches "5"; Date keys
		// print in Date.toString form, not the millisecond text of getKeyText.
		hash.keySet().removeIf(k -> k.toString().equals(key));
	}

}
