/*
 * Converts objects of classes marked with BelvadorObject into SerialObj trees and back, and moves
 * those trees to and from XML text, the brace text form, and files. getSerialObject walks the
 * annotated fields of the class, then of each annotated superclass, and numbers them by position.
 * getDataObject repeats the same walk to create or fill an instance. Both sides must therefore see
 * the same classes, with the same annotated fields in the same declared order. Failures are
 * reported as SerialObjException.
 */
package belvador.com.model;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Hashtable;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

public final class SerialMaker
{
	

	/**
	 * Public entry point: null gives null. Otherwise serialization starts at the runtime class, so
	 * a subclass instance is encoded as its own class, with superclass data held in the father
	 * record.
	 */
	public static SerialObj getSerialObject(Object obj)
			throws SerialObjException
	{

		if (obj == null)
			return null;

		Class<?> classe = obj.getClass();
		return getSerialObject(obj, classe);
	}

	/**
	 * Builds the SerialObj for the part of obj declared in classe, and fails if classe lacks
	 * BelvadorObject.
	 */
	private static SerialObj getSerialObject(Object obj, Class<?> classe)
			throws SerialObjException
	{

		
		BelvadorObject annObj = classe.getAnnotation(BelvadorObject.class);
		if (annObj == null)
			throw new SerialObjException("Object of class " + classe.getName()
					+ " is not serializable");
				
		
		// Only a concrete superclass other than Object can carry father data.
		Class<?> fatherClass = null;
		Class<?> superClass = classe.getSuperclass();
		if (superClass != classe && superClass != Object.class
				&& superClass.isInterface() == false
				&& superClass.isPrimitive() == false)
		{
			fatherClass = superClass;
		}
		
		SerialObj father = null;
		if (fatherClass != null)
		{
			try
			{
				// A superclass without the annotation throws here and the exception is swallowed,
				// so the father chain stops at the first unannotated ancestor even if higher
				// ancestors are annotated.
				father = getSerialObject(obj, fatherClass);
			}
			catch (SerialObjException e)
			{
				// do nothing
			}
		}
		
		// Stays -1 unless the objectReference method returns a Long.
		long refId = -1L;
		
		String partitionning = annObj.objectReference();
		if(partitionning != null && partitionning.equals("") == false)
		{
			try
			{
				// getDeclaredMethod looks only in classe itself, so the named method must be
				// declared there and take no arguments; any lookup or call failure is printed and
				// the id stays -1.
				Method partMethod = classe.getDeclaredMethod(partitionning);
				partMethod.setAccessible(true);
				
				Object ret = partMethod.invoke(obj);
				if(ret instanceof Long)
				{
					refId = (Long)ret;
				}
				
			}
			catch (SecurityException e)
			{
				e.printStackTrace();
			}
			catch (NoSuchMethodException e)
			{
				e.printStackTrace();
			}
			catch (IllegalArgumentException e)
			{
				e.printStackTrace();
			}
			catch (IllegalAccessException e)
			{
				e.printStackTrace();
			}
			catch (InvocationTargetException e)
			{
				e.printStackTrace();
			}
		}
			
		
		SerialObj serial = new SerialObj(classe.getName(), father, refId);
		
		// Position of the field among annotated fields only; getDataObject counts the same way to
		// match values back.
		int pos = 0;

		for(Field fld : classe.getDeclaredFields())
		{
			
			BelvadorField tfld = fld.getAnnotation(BelvadorField.class);
			
			if(tfld != null)
			{
			
				fld.setAccessible(true);
				
				try
				{
					// Null values are not stored but still use up a position, so positions can
					// have gaps: with annotated fields a=null and b=5, only field 1 is added.
					Object sub = fld.get(obj);
					if (sub != null)
					{
						Object subObj;
						byte fldType = SerialField.getType(sub);
						switch (fldType)
						{
						case SerialField.SERIAL_TYPE_ARRAY: // ArrayList
							subObj = new SerialArray((ArrayList<?>) sub);
							break;
							
						case SerialField.SERIAL_TYPE_OBJECT: // nested serializable object
							try
							{
								// A value already in serial form is kept as it is; a nested object
								// whose class is not annotated is dropped instead of failing the
								// whole object.
								subObj = sub instanceof SerialObj ? sub : SerialMaker.getSerialObject(sub);
							}
							catch (SerialObjException e)
							{
								subObj = null;
							}
							
							break;
						case SerialField.SERIAL_TYPE_HASH: // Hashtable
							subObj = new SerialHash((Hashtable<?, ?>)sub);
							break;
							
						default:
							subObj = sub;
							break;
						}
						
						if (subObj != null)
						{
							SerialField sf = new SerialField(pos, subObj, fldType);
							serial.addField(sf);
						}
					}
				}
				catch (IllegalArgumentException e)
				{
					e.printStackTrace();
				}
				catch (IllegalAccessException e)
				{
					e.printStackTrace();
				}
				
				// Counted even when the value was null or could not be read, which keeps the
				// numbering stable.
				pos++;
				
			}
		}
		
		

		return serial;
		
	}


	/**
	 * Rebuilds an object from obj. When ret is null, a new instance is created through the public
	 * no-argument constructor; otherwise ret is filled in place and must be an instance of the
	 * stored class.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static Object getDataObject(SerialObj obj, Object ret)
			throws SerialObjException
	{
		
		if (obj == null)
		{
			return null;
		}
		
		String clName = obj.getClassName(); 

		Class<?>  classe;
		try
		{
			// Loads the class without running its static initialisers.
			classe = Class.forName(clName, false, SerialMaker.class.getClassLoader());
		}
		catch (ClassNotFoundException e1)
		{
			throw new SerialObjException("Class " + clName + " is not known :", e1);
		}
		
		if (classe == null)
		{
			throw new SerialObjException("Class " + clName + " is not known");
		}

		if (classe.getAnnotation(BelvadorObject.class) == null)
		{
			throw new SerialObjException("Object of class " + clName
					+ " is not serializable");
		}

		
		Constructor cons;
		try
		{
			// getConstructor only finds a public constructor, and one is required even when ret is
			// supplied.
			cons = classe.getConstructor();
		}
		catch (SecurityException e1)
		{
			e1.printStackTrace();
			throw new SerialObjException("Class " + clName
					+ " default constructor is not found", e1);
		}
		catch (NoSuchMethodException e1)
		{
			e1.printStackTrace();
			throw new SerialObjException("Class " + clName
					+ " default constructor is not found", e1);
		}
		if (cons == null)
		{
			throw new SerialObjException("Class " + clName
					+ " default constructor is not found");
		}


		
		Object dataObj;
		if (ret == null)
		{
			try
			{
				dataObj = cons.newInstance();
			}
			catch (IllegalArgumentException e)
			{
				e.printStackTrace();
				throw new SerialObjException("Class " + clName
						+ " default constructor is not well used ", e);
			}
			catch (InstantiationException e)
			{
				e.printStackTrace();
				throw new SerialObjException("Class " + clName
						+ " default constructor error ", e);
			}
			catch (IllegalAccessException e)
			{
				e.printStackTrace();
				throw new SerialObjException("Class " + clName
						+ " default constructor access error ", e);
			}
			catch (InvocationTargetException e)
			{
				e.printStackTrace();
				throw new SerialObjException("Class " + clName
						+ " default constructor invocation ", e);
			}
		}
		else
		{
			dataObj = classe.cast(ret);
		}
		

		int pos = 0;

		for(Field fld : classe.getDeclaredFields())
		{
			BelvadorField tfld = fld.getAnnotation(BelvadorField.class);
			if (tfld != null)
			{
				fld.setAccessible(true);
				
				
				// Values are matched by position, not by name, so reordering, adding or removing
				// annotated fields breaks data written earlier.
				SerialField value = obj.getField(pos);
				if (value != null)
				{
					Object fieldValue = null;
					byte type = value.getFieldType();
					switch (type)
					{
					case SerialField.SERIAL_TYPE_ARRAY: // ArrayList
						SerialArray arr = (SerialArray) value.getValue();
						if (arr != null)
						{
							fieldValue = arr.getArray();
						}
						break;
					case SerialField.SERIAL_TYPE_OBJECT: // nested serializable object
						// Fields declared as SerialObj receive the serial form unchanged; other
						// fields get an object rebuilt recursively.
						fieldValue = fld.getType() == SerialObj.class ? value.getValue() : SerialMaker.getDataObject(
								(SerialObj) value.getValue(), null);
						break;
					case SerialField.SERIAL_TYPE_HASH: // Hashtable
						SerialHash hash = (SerialHash)value.getValue();
						fieldValue = hash.getHashtable();
						break;
						
					default:
						fieldValue = value.getValue();
						break;
					}
					// Fields with no stored value, or with a value that decodes to null, keep
					// whatever the instance already holds.
					if (fieldValue != null)
					{
						try
						{
							fld.set(dataObj, fieldValue);
						}
						catch (IllegalArgumentException e)
						{
							e.printStackTrace();
							throw new SerialObjException("Class "
									+ classe.getName()
									+ " field management error ", e);
						}
						catch (IllegalAccessException e)
						{
							e.printStackTrace();
							throw new SerialObjException("Class "
									+ classe.getName()
									+ " field management error ", e);
						}
					}
				}
				
				pos++;
			}
		}

		// Superclass fields live in the father record. The same instance is passed back in as ret,
		// so the recursion fills inherited fields without creating another object. Example: for B
		// extends A, a new B gets B's fields here, then A's fields through the call with the
		// father record.
		if (obj.getFather() != null)
		{
			SerialObj father = obj.getFather();
			
			String fName = father.getClassName();

			Class<?>  fClasse;
			try
			{
				fClasse = Class.forName(fName, false, SerialMaker.class.getClassLoader());
			}
			catch (ClassNotFoundException e1)
			{
				throw new SerialObjException("Class " + fName + " is not known :", e1);
			}
			if (fClasse == null)
			{
				throw new SerialObjException("Class " + fName + " is not known");
			}

			// cast throws ClassCastException if the stored father class is not a supertype of the
			// object's class.
			Object so = fClasse.cast(dataObj);
			SerialMaker.getDataObject(father, so);
		}
				
		return dataObj;
	}
	
	/**
	 * Pretty-printed XML of obj; null gives an empty string rather than an exception.
	 */
	public static String getString(SerialObj obj)
	{
		
		if (obj == null)
			return "";
		
		Element elem = obj.toElement();
		XMLOutputter sortie = new XMLOutputter(Format.getPrettyFormat());
		return sortie.outputString(new Document(elem));
		
	}

	/**
	 * Text starting with '<' is parsed as XML; anything else is read as the brace text form by the
	 * SerialObj string constructor. Null gives null.
	 */
	public static SerialObj fromString(String data)
			throws SerialObjException
	{
		if (data == null)
			return null;

		if (data.startsWith("<"))
		{
			
			// Adds a UTF-8 XML declaration when the text lacks one.
			if (data.startsWith("<?xml") == false)
				data = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + data;
			
			SAXBuilder sxb = new SAXBuilder();
			// no external entities or DTDs
			sxb.setFeature("http://xml.org/sax/features/external-general-entities", false);
			sxb.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			sxb.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			
			try
			{
				Document nodeDocument = sxb.build(new StringReader(data));
				Element elem = nodeDocument.getRootElement();
				return new SerialObj(elem);
			}
			catch (JDOMException e)
			{
				e.printStackTrace();
				// Parser errors lose their type and keep only their message.
				throw new SerialObjException(e.getLocalizedMessage());
				
			}
			catch (IOException e)
			{
				e.printStackTrace();
				throw new SerialObjException(e.getLocalizedMessage());
				
			}			
		}
		else
		{
			String oneLine = data.replace("\n", "");
			return new SerialObj(oneLine);
		}
		
	}
	
	/**
	 * Reads an XML file in the form writeToFile produces, with the same entity and DTD settings as
	 * fromString; read and parse errors become SerialObjException.
	 */
	public static SerialObj readFromFile(String fle)
			throws SerialObjException
	{
		
		
		try
		{
			SAXBuilder sxb = new SAXBuilder();
			// no external entities or DTDs
			sxb.setFeature("http://xml.org/sax/features/external-general-entities", false);
			sxb.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			sxb.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			Document nodeDocument = sxb.build(new File(fle));
			return new SerialObj(nodeDocument.getRootElement());
		}
		catch (IOException e)
		{
			e.printStackTrace();
			throw new SerialObjException(e.getLocalizedMessage());
		}
		catch (JDOMException e)
		{
			e.printStackTrace();
			throw new SerialObjException(e.getLocalizedMessage());
		}
		
	}

	/**
	 * Writes obj as pretty XML, creating or overwriting fle; the stream is closed even on failure.
	 * obj must not be null.
	 */
	public static void writeToFile(SerialObj obj, String fle)
			throws SerialObjException
	{
		
		try
		{
			Document doc = new Document(obj.toElement());
			XMLOutputter sortie = new XMLOutputter(Format.getPrettyFormat());
			try (FileOutputStream out = new FileOutputStream(new File(fle)))
			{
				sortie.output(doc, out);
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
			throw new SerialObjException(e.getLocalizedMessage());
		}
		
	}

	


}
