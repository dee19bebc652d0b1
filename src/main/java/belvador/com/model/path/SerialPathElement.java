/*
 * Models one segment of a dot-separated path into a SerialObj tree and walks the tree recursively.
 * The getElement factory picks the kind from the segment text: brackets mean an array element,
 * braces a hash element, the words class and id their special segments, and anything else a plain
 * data field. That field is given either as a numeric id or, when a type is supplied, as a
 * declared field name turned into its position among annotated fields. Segments are chained
 * through subField by setNext, and a segment without a successor is terminal. retrieve, update,
 * create and delete act on the field at the terminal segment and otherwise descend into the
 * SerialObj that the field holds.
 */
package belvador.com.model.path;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Hashtable;

import belvador.com.model.SerialField;
import belvador.com.model.SerialObj;
import belvador.com.model.BelvadorField;

public class SerialPathElement {
	/**
	 * Type codes that getPathString uses to choose the printed form of a segment.
	 */
	public static final byte PATH_FIELD_TYPE_DATA 				= 0;
	public static final byte PATH_FIELD_TYPE_ARRAY 				= 1;
	public static final byte PATH_FIELD_TYPE_HASH 				= 2;
	public static final byte PATH_FIELD_TYPE_CLASS 				= 10;
	public static final byte PATH_FIELD_TYPE_ID 				= 11;
	
	protected int fieldId;
	protected byte fieldType;
	protected String dataIndex;
	public SerialPathElement subField;
	public Class<?> subClass;
	
	public static SerialPathElement getElement(String path) throws SerialPathException{
		// The bracket test runs first, so a segment containing both "[" and "{" becomes an array
		// element.
		if(path.contains("[")){
			return new ArrayPathElement(path);
		}
		else if(path.contains("{")){
			return new HashPathElement(path);
		}
		else if(path.equals("class")){
			return new ClassPathElement();
		}
		else if(path.equals("id")){
			return new IDPathElement();
		}
		else{
			return new SerialPathElement(path);
		}
	}
	
	/**
	 * Same dispatch as the untyped factory, except that field names are resolved against type; a
	 * class or id segment gets no subClass, so a typed segment after it is resolved against null.
	 */
	public static SerialPathElement getElement(String path,Class<?> type) throws SerialPathException{
		if(path.contains("[")){
			return new ArrayPathElement(path,type);
		}
		else if(path.contains("{")){
			return new HashPathElement(path,type);
		}
		else if(path.equals("class")){
			return new ClassPathElement();
		}
		else if(path.equals("id")){
			return new IDPathElement();
		}
		else{
			return new SerialPathElement(path,type);
		}
	}
	
	public SerialPathElement(){ }
	
	

	// position of the field among the @BelvadorField annotated fields of the class
	public static int getFieldPos(Field field,Class<?> type) throws SerialPathException{
		// Counts only annotated fields, in getDeclaredFields order; with fields a (annotated), b
		// (plain) and c (annotated), c gets position 1.
		int position=0;

		for(Field f : type.getDeclaredFields()){
			BelvadorField tfld = f.getAnnotation(BelvadorField.class); 
			if(tfld!=null ) {
				if(f.equals(field)){
					return position;
				}
				else{
					position++;
				}
			}
		}
		// Reached when the field is declared but not annotated, so it has no serialized position.
		throw new SerialPathException("Field not serialized : " + field.getName());

	}
	
	public SerialPathElement(String path,Class<?> type) throws SerialPathException{
		if(path==null){
			throw new SerialPathException("Empty path");
		}
		dataIndex = null;
		fieldType = PATH_FIELD_TYPE_DATA;
		
		Field field;
		try {
			 field = type.getDeclaredField(path);
		} catch (SecurityException e) {
			throw new SerialPathException("Field security error : " + path + " " + type.toString());
		} catch (NoSuchFieldException e) {
			throw new SerialPathException("Field not defined in object  : " + path + " " + type.toString());
		}
		if(field==null){
			throw new SerialPathException("Field not defined in object : " + path);
		}
		else{
			fieldId = getFieldPos(field, type);
			// List and hash fields must be written with [ ] or { } in the path, so a bare name for
			// one of them is rejected.
			if(field.getType()==ArrayList.class || field.getType()==Hashtable.class){
				throw new SerialPathException("Data field type diffrent from path description " + path);
			}
			
			// Lets the next segment resolve its field name against this field's type.
			subClass = field.getType();
		}
	}
	
	public SerialPathElement(String path) throws SerialPathException{
		if(path==null){
			throw new SerialPathException("Empty path");
		}
		
		fieldType = PATH_FIELD_TYPE_DATA;
		// The untyped form reads the segment as the field id itself, e.g. "3"; non-numeric text
		// throws NumberFormatException.
		this.fieldId = Integer.parseInt(path);
	}
	
	public String getPathString(){
		StringBuilder sb = new StringBuilder();
		
		// Class and id print their keyword, the others their numeric id, so a path given by names
		// renders as digits such as "2[*].0".
		if(this.fieldType==PATH_FIELD_TYPE_CLASS || this.fieldType==PATH_FIELD_TYPE_ID)
			sb.append(dataIndex);
		else
			sb.append(fieldId);
		if(this.fieldType==PATH_FIELD_TYPE_ARRAY){
			sb.append("[");
			sb.append(dataIndex);
			sb.append("]");
		}
		if(this.fieldType==PATH_FIELD_TYPE_HASH){
			sb.append("{");
			sb.append(dataIndex);
			sb.append("}");
		}
		
		if(subField!=null){
			sb.append(".");
			sb.append(subField.getPathString());
		}
		
		return sb.toString();
	}
	
	public void setNext(SerialPathElement elem){
		this.subField = elem;
	}
	
	public Class<?> getSubClass(){
		return this.subClass;
	}
	
	public boolean isTerminal(){
		if(this.subField==null){
			return true;
		}
		return false;
	}

	public ArrayList<Object> retrieve(SerialObj data) {
		ArrayList<Object> result = new ArrayList<Object>();
		if(this.isTerminal()){
			SerialField serialField = data.getField(fieldId);
			if(serialField!=null){
				result.add(serialField.getValue());
			}
		}
		else{
			SerialField serialField = data.getField(fieldId);
			if(serialField!=null){
				// An intermediate data field must hold a SerialObj, otherwise this cast fails.
				SerialObj obj = (SerialObj)serialField.getValue();
				if(obj!=null){
					result.addAll(subField.retrieve(obj));
				}
			}
		}
		return result;
	}

	//! update value pointed by path (the field should be already defined)
	/*!
	\param data : root object of the data to update
	\param value : field value to set
	\return none
	*/
	public void update(SerialObj data,Object value) throws SerialPathException {
		if(isTerminal()){
			SerialField serialField = data.getField(fieldId);
			if(serialField!=null){
				serialField.setValue(value);
			}
		}
		else{
			SerialField serialField = data.getField(fieldId);
			if(serialField!=null){
				SerialObj obj = (SerialObj)serialField.getValue();
				if(obj!=null){
					subField.update(obj,value);
				}
			}
		}
	}

	//! create a field value pointed by path (the field should not be already defined)
	/*!
	\param data : root object of the data to update
	\param value : field value to create
	\return none
	*/
	public void create(SerialObj data,Object value) throws SerialPathException {
		if(isTerminal()){
			SerialField serialField = data.getField(fieldId);
			// Only a missing field is added, wrapping value with this fieldId; an existing one
			// throws below instead.
			if(serialField==null){ //the field is not define : set a new one
				data.addField(new SerialField(fieldId, value));
			}
			if(serialField!=null){
				throw new SerialPathException("Duplicate field");
			}
		}
		else{
			SerialField serialField = data.getField(fieldId);
			if(serialField!=null){
				SerialObj obj = (SerialObj)serialField.getValue();
				if(obj!=null){
					subField.create(obj,value);
				}
			}
		}
	}

	//! delete a field value pointed by path 
	/*!
	\param data : root object of the data to update
	\return none
	*/
	public void delete(SerialObj data) throws SerialPathException {
		if(isTerminal()){
			SerialField serialField = data.getField(fieldId);
			if(serialField!=null){
				// A terminal delete drops the whole field, not just its value.
				data.removeField(fieldId) ;
			}
		}
		else{
			SerialField serialField = data.getField(fieldId);
			if(serialField!=null){
				SerialObj obj = (SerialObj)serialField.getValue();
				if(obj!=null){
					subField.delete(obj);
				}
			}
		}
	}

}
