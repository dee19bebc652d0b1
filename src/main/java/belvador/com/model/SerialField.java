/*
 * Holds one numbered value tagged with a type code and converts it between three forms: live Java
 * objects, a parenthesised text line and a JDOM element. Atomic values (numbers, strings, dates,
 * booleans) are handled here, while ARRAY, HASH and OBJECT values delegate to SerialArray,
 * SerialHash and SerialObj, whose own text or element forms are embedded inside the field's. Both
 * parsing constructors first call setData, which resets the type to -1 and fills in atomic types,
 * then test the composite type names, and treat a type still at -1 as unknown. toString and
 * getElement are the writers for those two constructors.
 */
package belvador.com.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;

import org.jdom.Element;

import belvador.com.model.path.SerialPathException;

/**
 * 
 * a serializable field, which can be atomic or a composite of other fields.
 * 
 */

public class SerialField {

	/**
	 * Type codes stored in fieldType; getType picks one from a value's exact class, while the text
	 * and XML forms carry the matching upper-case names instead of these numbers.
	 */
	public static final byte SERIAL_TYPE_CHAR = 0;
	public static final byte SERIAL_TYPE_SHORT = 1;
	public static final byte SERIAL_TYPE_INT = 2;
	public static final byte SERIAL_TYPE_LONG = 3;
	public static final byte SERIAL_TYPE_DOUBLE = 4;
	public static final byte SERIAL_TYPE_STRING = 5;
	public static final byte SERIAL_TYPE_BUFFER = 6;
	public static final byte SERIAL_TYPE_DATE = 7;
	public static final byte SERIAL_TYPE_BOOLEAN = 8;
	public static final byte SERIAL_TYPE_ARRAY = 10;
	public static final byte SERIAL_TYPE_OBJECT = 11;
	public static final byte SERIAL_TYPE_HASH = 12;

	private int fieldId;
	/**
	 * One of the SERIAL_TYPE codes, or -1 while parsing; it decides which cast toString,
	 * getElement and setValue apply to value.
	 */
	private byte fieldType;
	private Object value;

	/**
	 * The value's class must match fldType, since a mismatch only shows up as a ClassCastException
	 * when the field is written out.
	 */
	public SerialField(int id, Object obj, byte fldType) {
		fieldId = id;
		fieldType = fldType;
		value = obj;
	}

	/**
	 * Reads the id and type attributes of a field element; atomic values come from the element
	 * text, composites from its Array, Hash or object child.
	 */
	@SuppressWarnings("unchecked")
	public SerialField(Element sub) throws SerialObjException {
		fieldId = Integer.parseInt(sub.getAttributeValue("id"));
		String type = sub.getAttributeValue("type");
		String val = sub.getText();

		// Must run before the composite checks because it resets fieldType to -1; a name matched
		// neither there nor below keeps -1 and raises SerialObjException.
		setData(type, val);

		if (type.equals("ARRAY")) {
			fieldType = SERIAL_TYPE_ARRAY;
			value = new SerialArray(sub.getChild("Array"));
		}

		if (type.equals("HASH")) {
			fieldType = SERIAL_TYPE_HASH;
			value = new SerialHash(sub.getChild("Hash"));
		}

		if (type.equals("OBJECT")) {
			fieldType = SERIAL_TYPE_OBJECT;
			value = new SerialObj(sub.getChild("object"));
		}

		if (fieldType == -1)
			throw new SerialObjException("Error : wrong field type " + type);

	}

	/**
	 * The copy refers to the same value object, so a composite changed through one field is seen
	 * through the other.
	 */
	@Override
	public SerialField clone() {
		SerialField sf = new SerialField(this.fieldId, this.value,
		        this.fieldType);
		return sf;
	}

	/**
	 * CHAR is stored as a Byte and DATE text is read as epoch milliseconds; BOOLEAN gives false
	 * for any text other than "true" in any letter case.
	 */
	private void setData(String type, String val) throws SerialObjException {
		fieldType = -1;
		if (type.equals("CHAR")) {
			fieldType = SERIAL_TYPE_CHAR;
			value = Byte.parseByte(val);
		}

		if (type.equals("SHORT")) {
			fieldType = SERIAL_TYPE_SHORT;
			value = Short.parseShort(val);
		}

		if (type.equals("INT")) {
			fieldType = SERIAL_TYPE_INT;
			value = Integer.parseInt(val);
		}

		if (type.equals("LONG")) {
			fieldType = SERIAL_TYPE_LONG;
			value = Long.parseLong(val);
		}

		if (type.equals("DOUBLE")) {
			fieldType = SERIAL_TYPE_DOUBLE;
			value = Double.parseDouble(val);
		}

		if (type.equals("STRING")) {
			fieldType = SERIAL_TYPE_STRING;
			value = val;
		}

		if (type.equals("DATE")) {
			fieldType = SERIAL_TYPE_DATE;
			value = new Date(Long.parseLong(val));
		}

		if (type.equals("BOOLEAN")) {
			fieldType = SERIAL_TYPE_BOOLEAN;
			value = Boolean.parseBoolean(val);
		}
	}

	/**
	 * The type code is inferred from the value's class via getType, so val must not be null.
	 */
	public SerialField(int id, Object val) {
		fieldId = id;
		fieldType = getType(val);
		value = val;
	}

	/**
	 * From binary or transported data to object.
	 * 
	 * @param str Binary or transported data.
	 * @throws SerialObjException
	 */
	public SerialField(String str) throws SerialObjException {
		// Expects "(id;TYPE;value)", skipping anything before the first '('. Tracing "(7;INT;42)":
		// the first ';' is at 2, so id is "7"; the next is at 6, so type is "INT"; value runs from
		// 7 to just before the closing ')', giving "42".
		int start = str.indexOf("(");
		if (start == -1)
			throw new SerialObjException("Malformed serial obj, start error");

		String pure = str.substring(start);
		int b = 0;
		int e = pure.indexOf(";", b + 1);

		fieldId = Integer.parseInt(pure.substring(b + 1, e));

		b = e;
		e = pure.indexOf(";", b + 1);
		String type = pure.substring(b + 1, e);
		// Only the first two semicolons are split on, so a composite value keeps its inner
		// separators and is passed whole to SerialArray, SerialHash or SerialObj.
		String val = pure.substring(e + 1, pure.length() - 1);

		setData(type, val);

		if (type.equals("ARRAY")) {
			fieldType = SERIAL_TYPE_ARRAY;
			value = new SerialArray(val);
		}

		if (type.equals("HASH")) {
			fieldType = SERIAL_TYPE_HASH;
			value = new SerialHash(val);
		}

		if (type.equals("OBJECT")) {
			fieldType = SERIAL_TYPE_OBJECT;
			value = new SerialObj(val);
		}

		if (fieldType == -1)
			throw new SerialObjException("Error : wrong field type");
	}

	public int getFieldId() {
		return fieldId;
	}

	public byte getFieldType() {
		return fieldType;
	}

	public Object getValue() {
		return value;
	}

	/**
	 * Returns byte which codifies type.
	 * 
	 * @param sub Object.
	 * @return Byte with codification.
	 */
	static public byte getType(Object sub) {
		// Compares exact classes, so subclasses of ArrayList, Hashtable or Date, and any unlisted
		// class, fall through to OBJECT; a Byte maps to CHAR.
		if (sub.getClass() == Byte.class)
			return SERIAL_TYPE_CHAR;

		if (sub.getClass() == Short.class)
			return SERIAL_TYPE_SHORT;

		if (sub.getClass() == Integer.class)
			return SERIAL_TYPE_INT;

		if (sub.getClass() == Long.class)
			return SERIAL_TYPE_LONG;

		if (sub.getClass() == Double.class)
			return SERIAL_TYPE_DOUBLE;

		if (sub.getClass() == String.class)
			return SERIAL_TYPE_STRING;

		if (sub.getClass() == Boolean.class)
			return SERIAL_TYPE_BOOLEAN;

		if (sub.getClass() == Date.class)
			return SERIAL_TYPE_DATE;

		if (sub.getClass() == ArrayList.class)
			return SERIAL_TYPE_ARRAY;

		if (sub.getClass() == Hashtable.class)
			return SERIAL_TYPE_HASH;

		return SERIAL_TYPE_OBJECT;
	}

	/**
	 * From object to binary or transport data.
	 */
	@Override
	public String toString() {
		// Writes the format the String constructor parses; an INT field with id 7 and value 42
		// gives "(7;INT;42)", and dates are written as epoch milliseconds so they read back
		// exactly.
		StringBuilder sb = new StringBuilder();
		sb.append("(");
		sb.append(fieldId);
		sb.append(";");
		switch (fieldType) {
		case SERIAL_TYPE_CHAR:
			sb.append("CHAR;");
			sb.append(Byte.toString((Byte) value));
			break;

		case SERIAL_TYPE_SHORT:
			sb.append("SHORT;");
			sb.append(Short.toString((Short) value));
			break;

		case SERIAL_TYPE_INT:
			sb.append("INT;");
			sb.append(Integer.toString((Integer) value));
			break;

		case SERIAL_TYPE_LONG:
			sb.append("LONG;");
			sb.append(Long.toString((Long) value));
			break;

		case SERIAL_TYPE_DOUBLE:
			sb.append("DOUBLE;");
			sb.append(Double.toString((Double) value));
			break;

		case SERIAL_TYPE_STRING:
			sb.append("STRING;");
			sb.append((String) value);
			break;

		case SERIAL_TYPE_DATE:
			sb.append("DATE;");
			sb.append(Long.toString(((Date) value).getTime()));
			break;

		case SERIAL_TYPE_BOOLEAN:
			sb.append("BOOLEAN;");
			sb.append(Boolean.toString(((Boolean) value)));
			break;

		case SERIAL_TYPE_ARRAY:
			sb.append("ARRAY;");
			sb.append(((SerialArray) value).toString());
			break;

		case SERIAL_TYPE_OBJECT:
			sb.append("OBJECT;");
			sb.append(((SerialObj) value).toString());
			break;

		case SERIAL_TYPE_HASH:
			sb.append("HASH;");
			sb.append(((SerialHash) value).toString());
			break;
		}
		sb.append(")");
		return sb.toString();
	}

	/**
	 * From object to xml data.
	 * 
	 * @return An xml elemnent.
	 */
	public Element getElement() {
		// Atomic values become the element text and composites are nested as child elements, under
		// a field element carrying id and type attributes.
		Element ret = new Element("field");
		ret.setAttribute("id", Long.toString(fieldId));

		switch (fieldType) {
		case SERIAL_TYPE_CHAR:
			ret.setAttribute("type", "CHAR");
			ret.setText(Byte.toString((Byte) value));
			break;

		case SERIAL_TYPE_SHORT:
			ret.setAttribute("type", "SHORT");
			ret.setText(Short.toString((Short) value));
			break;

		case SERIAL_TYPE_INT:
			ret.setAttribute("type", "INT");
			ret.setText(Integer.toString((Integer) value));
			break;

		case SERIAL_TYPE_LONG:
			ret.setAttribute("type", "LONG");
			ret.setText(Long.toString((Long) value));
			break;

		case SERIAL_TYPE_DOUBLE:
			ret.setAttribute("type", "DOUBLE");
			ret.setText(Double.toString((Double) value));
			break;

		case SERIAL_TYPE_STRING:
			ret.setAttribute("type", "STRING");
			ret.setText((String) value);
			break;

		case SERIAL_TYPE_DATE:
			ret.setAttribute("type", "DATE");
			ret.setText(Long.toString(((Date) value).getTime()));
			break;

		case SERIAL_TYPE_BOOLEAN:
			ret.setAttribute("type", "BOOLEAN");
			ret.setText(Boolean.toString((Boolean) value));
			break;

		case SERIAL_TYPE_ARRAY:
			ret.setAttribute("type", "ARRAY");
			ret.addContent(((SerialArray) value).getElement());
			break;

		case SERIAL_TYPE_OBJECT:
			ret.setAttribute("type", "OBJECT");
			ret.addContent(((SerialObj) value).toElement());
			break;

		case SERIAL_TYPE_HASH:
			ret.setAttribute("type", "HASH");
			ret.addContent(((SerialHash) value).getElement());
			break;
		}
		return ret;
	}

	public boolean setValue(Object val) throws SerialPathException {
		// Turns any object into text and reparses it as the field's existing type, which stays
		// unchanged; on an INT field 12L becomes "12" and then 12, while 3.5 fails with
		// NumberFormatException. Composite fields refuse with SerialPathException.
		Class<?> cl = val.getClass();
		String str = null;

		if (cl.equals(String.class))
			str = (String) val;
		else
			str = val.toString();

		switch (fieldType) {
		case SERIAL_TYPE_CHAR:
			value = Byte.parseByte(str);
			break;

		case SERIAL_TYPE_SHORT:
			value = Short.parseShort(str);
			break;

		case SERIAL_TYPE_INT:
			value = Integer.parseInt(str);
			break;

		case SERIAL_TYPE_LONG:
			value = Long.parseLong(str);
			break;

		case SERIAL_TYPE_DOUBLE:
			value = Double.parseDouble(str);
			break;

		case SERIAL_TYPE_STRING:
			value = str;
			break;

		case SERIAL_TYPE_DATE:
			value = new Date(Long.parseLong(str));
			break;

		case SERIAL_TYPE_BOOLEAN:
			value = Boolean.parseBoolean(str);
			break;

		case SERIAL_TYPE_ARRAY:
			throw new SerialPathException("Array cannot be set as String");

		case SERIAL_TYPE_OBJECT:
			throw new SerialPathException("Object cannot be set as String");

		case SERIAL_TYPE_HASH:
			throw new SerialPathException("Hash cannot be set as String");
		}

		return false;
	}

}
