/*
 * Ordered list of SerialObj elements. It can be built from a Java list (each element converted by
 * SerialMaker), from a JDOM element, or from its own bracketed text form, and it can be turned
 * back into Java objects, text or XML. getSubs returns the backing list itself, so changes made
 * through it change the array.
 */
package belvador.com.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jdom.Element;

public class SerialArray {
	
	private ArrayList<SerialObj> array;
	
	public SerialArray(ArrayList<?> sub) throws SerialObjException{
		array = new ArrayList<SerialObj>(sub.size());
		for(Object obj:sub){
			SerialObj so=SerialMaker.getSerialObject(obj);
			array.add(so);
		}
	}
	
	/**
	 * The size attribute only sets the initial capacity; each child element becomes one SerialObj.
	 */
	public SerialArray(Element child) throws SerialObjException {
		int size=Integer.parseInt(child.getAttributeValue("size"));
		array=new ArrayList<SerialObj>(size);
		List<?> subs=child.getChildren();
		if(subs!=null)
			for(Object obj:subs){
				array.add(new SerialObj((Element)obj));
			}
	}
	
	public SerialArray(){
		array=new ArrayList<SerialObj>();
	}

	/**
	 * Parses the text that toString produces. Newlines are removed, the first and last characters
	 * (the brackets) are dropped, and the rest is split on semicolons at brace depth 0. Example:
	 * [a;b{c;d}] yields a and b{c;d}, since the inner semicolon is at depth 1.
	 */
	public SerialArray(String strg) throws SerialObjException {
		array=new ArrayList<SerialObj>();
		strg=strg.replaceAll("\n", "");
		strg=strg.substring(1, strg.length()-1);
		int level=0;
		int last=0;
		int position=0;
		for(int pos=0;pos<strg.length();pos++){
			char ch = strg.charAt(pos);
			if(ch=='{')level++;
			if(ch=='}')level--;
			if(ch==';' && level==0){
				String fld=strg.substring(last,pos);
				last=pos+1;
				SerialObj sf=new SerialObj(fld);
				setObj(sf, position);
				position++;
			}
		}
		// An empty body such as [] yields no elements; otherwise the text after the last top-level
		// semicolon becomes the final element.
		if(strg.length()==0) return;
		String fld=strg.substring(last);
		SerialObj sf=new SerialObj(fld);
		setObj(sf, position);
		position++;
	}

	public SerialObj get(int pos){
		// Positions at or past the end return null instead of throwing.
		if(pos>=array.size()) return null;
		return array.get(pos);
	}

	public ArrayList<Object> getArray() throws SerialObjException {
		ArrayList<Object> al=new ArrayList<Object>();
		for(SerialObj elem:array){
			// Elements that convert to null are dropped, so the result can be shorter than the
			// array.
			Object data = SerialMaker.getDataObject(elem, null);
			if(data!=null) al.add(data);
		}
		return al;
	}
	
	public String toString(){
		StringBuilder sb= new StringBuilder();
		sb.append("[\n");
		for(SerialObj sub:array){
			// Right after the opening bracket and newline the length is exactly 2, so separators
			// go only before the second and later elements.
			if(sb.length()>2)
				sb.append(";\n");
			sb.append(sub.toString());
		}
		sb.append("]");
		return sb.toString();
	}

	public Element getElement() {
		Element elem = new Element("Array");
		elem.setAttribute("size", Integer.toString(array.size()));
		for(SerialObj sub:array)
			elem.addContent(sub.toElement());
		return elem;
	}

	public void addObject(SerialObj obj) {
		array.add(obj);
	}

	public Collection<SerialObj> getSubs() {
		return array;
	}
	
	/**
	 * Inserts at pos and shifts later elements right.
	 */
	public void setObj(SerialObj obj, int pos){
		array.add(pos,obj);
	}
	
	public void removeObj(int pos){
		array.remove(pos);
	}
}
