/*
 * Holds one serialized object as a class name, a numeric id, an optional father record for
 * superclass data, and a list of positioned SerialField values. It can be built from field values,
 * from a JDOM element, or from a brace text form, and written back as an element or as that text.
 * Both the element and text forms nest the father in the same shape, so each parser recurses into
 * it.
 */
package belvador.com.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

public class SerialObj
{

	private String className;

	/**
	 * -1 when no object reference id was found.
	 */
	private long uniqueId;
	
	private SerialObj father;

	
	private  ArrayList<SerialField> fields;
		
	public SerialObj(String name, SerialObj fath, long id)
	{
		className = name;
		father = fath;
		uniqueId = id;
		fields = new ArrayList<SerialField>();
	}

	public SerialObj(Element elem)
			throws SerialObjException
	{
		if (elem == null)
			throw new SerialObjException(
					"Serial obj construction error : null element");

		className = elem.getAttributeValue("class");
		// Both attributes are required; a missing or non-numeric id makes parseLong throw.
		uniqueId = Long.parseLong(elem.getAttributeValue("id"));
		
		Element f = elem.getChild("father");
		if (f != null)
		{
			father = new SerialObj(f);
		}
		
		fields = new ArrayList<SerialField>();

		List<?> subs = elem.getChildren();
		if (subs != null)
		{
			for(Object s : elem.getChildren("field"))
			{
				Element sub = (Element)s;
				fields.add(new SerialField(sub));
			}
		}

	}

	@Override
	public SerialObj clone()
	{
		SerialObj sobj = new SerialObj(className, father == null ? null : father.clone(), uniqueId);
		
		for(SerialField fld : fields)
			sobj.addField(fld.clone());
		
		return sobj;
	}
	
	/**
	 * Splits strg at each sep found outside start/end nesting. Example with '(' ')' ';':
	 * "(1;A);(2;B)" gives "(1;A)" and "(2;B)", because the inner ';' sits at level 1. The result
	 * always has at least one entry; an empty string gives one empty entry.
	 */
	public ArrayList<String> getBlocs(String strg, char start, char end,
			char sep)
	{
		ArrayList<String> blocs = new ArrayList<String>();

		int level = 0;
		int last = 0;
		for (int pos = 0; pos < strg.length(); pos++)
		{
			char ch = strg.charAt(pos);
			if (ch == start)
				level++;
			if (ch == end)
				level--;
			if (ch == sep && level == 0)
			{
				String fld = strg.substring(last, pos);
				blocs.add(fld);
				last = pos + 1;
			}
		}
		String fld = strg.substring(last);
		blocs.add(fld);
		return blocs;
	}
	
	/**
	 * Parses the form written by toString, {"class";id;father;(fields)}, where father is either
	 * empty or a nested object of the same form.
	 */
	public SerialObj(String data)
			throws SerialObjException
	{
		
		String str = data.replaceAll("\n", "");
		
		
		fields = new ArrayList<SerialField>();
		// find class name
		int start = str.indexOf("{");
		if (start == -1)
			throw new SerialObjException("Malformed serial obj, start error "
					+ str);

		String pure = str.substring(start);
		int b = pure.indexOf("\"");
		int e = pure.indexOf("\"", b + 1);
		className = pure.substring(b + 1, e);
		
		b = pure.indexOf(";", e);
		e = pure.indexOf(";", b + 1);		
		uniqueId = Long.parseLong(pure.substring(b + 1, e));

		// A second ';' right after the id means the father slot is empty.
		if (pure.charAt(e + 1) != ';')
		{
			
			String pater;
			pater = pure.substring(e + 1);
			int pos = 0;
			// Only the first top-level block of the rest is the father's text; its length moves e
			// onto the ';' that ends the father slot.
			for(String fld : getBlocs(pater, '{', '}', ';').subList(0, 1))
			{
				father = new SerialObj(fld);
				pos += fld.length();
				
			}
			
			e = e + 1 + pos;
			
		}

		// Fields lie between the next '(' and the last ')'; for example, ((1;STRING;x);(2;INT;00))
		// yields two field blocks.
		b = pure.indexOf("(", e);
		e = pure.lastIndexOf(")");
		String strg = pure.substring(b + 1, e);
		if (strg.length() == 0)
			return;

		for(String fld : getBlocs(strg, '(', ')', ';'))
		{
			SerialField sf = new SerialField(fld);
			addField(sf);
		}
	}

	public String getClassName()
	{
		return className;
	}
	
	public long getUniqueId()
	{
		return uniqueId;
	}
	
	public SerialObj getFather()
	{
		return father;
	}

	public Collection<SerialField> getFields()
	{
		return fields;
	}

	public void addField(SerialField sf)
	{
		fields.add(sf);
	}
	
	/**
	 * Looks up by stored position, not by list index, and returns null when that position was
	 * never added.
	 */
	public SerialField getField(int pos)
	{
		Iterator<SerialField> iterator = fields.iterator();
		while (iterator.hasNext())
		{
			SerialField sf = iterator.next();
			if(sf.getFieldId() == pos)
				return sf;
		}
		return null;
	}
	
	/**
	 * The father is nested as an element named father, which the Element constructor reads back.
	 */
	public Element toElement()
	{
		
		Element root = new Element("object");
		root.setAttribute("class", className);
		root.setAttribute("id", Long.toString(uniqueId));

		
		if(father != null)
		{
			Element head = father.toElement();
			head.setName("father");
			root.addContent(head);
		}
		
		for(SerialField sf : fields)
		{
			Element elem = sf.getElement();
			root.addContent(elem);
		}
		
		return root;
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("{\"");
		sb.append(className);
		sb.append("\";");
		sb.append(uniqueId);
		sb.append(";");
		
		if(father != null)
			sb.append(father.toString());
		
		sb.append(";");
		
		sb.append("(\n");
		for(SerialField sf : fields)
		{
			// The separator goes before every field except the first.
			if(sf != fields.get(0))
				sb.append(";");
			sb.append(sf.toString());
			sb.append("\n");
		}
		sb.append(")}");
		
		return sb.toString();
	}

	/**
	 * Removes the last field with that position, if there is one.
	 */
	public void removeField(int pos)
	{
		SerialField tr = null;
		for(SerialField sf : fields)
		{
			if(sf.getFieldId() == pos)
				tr = sf;
		}
		
		if(tr != null)
			fields.remove(tr);
			
	}
	


	/**
	 * Demo: parses a text sample, prints it, reparses the printed output, then prints an XML file
	 * named by the first argument.
	 */
	public static void main(String[] args)
	{


		try
		{
			String str;
			SerialObj o;

			o = new SerialObj("{\"belvador.server.config.ServerCommunicationConfig\";-1;;((1;STRING;a completer);(2;INT;00);(3;STRING;127.0.0.1))}");
			str = o.toString();
			System.out.println(str);

			o = new SerialObj(str);

			SerialObj obj = SerialMaker.readFromFile(args[0]);
			str = obj.toString();
			System.out.println(str);
		}
		catch (SerialObjException e)
		{
			e.printStackTrace();
		}

	}

}
