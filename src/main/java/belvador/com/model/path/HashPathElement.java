package belvador.com.model.path;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;

import belvador.com.model.SerialField;
import belvador.com.model.SerialHash;
import belvador.com.model.SerialObj;

/**
 * Element for a hashtable field, written "field{key}", where key is a key text or "*" for every
 * entry.
 */
public class HashPathElement extends SerialPathElement {

	/**
	 * Numeric form, e.g. "4{name}" gives fieldId 4 and dataIndex "name". The key is kept as text.
	 */
	public HashPathElement(String path) throws SerialPathException{
		fieldType = PATH_FIELD_TYPE_HASH;
		int start = path.indexOf("{");
		int end = path.indexOf("}");
		if(end==-1){
			throw new SerialPathException("Hash field ID malformed " + path);
		}
		else{
			String fieldIdText = path.substring(0, start);
			this.fieldId = Integer.parseInt(fieldIdText);
			this.dataIndex = path.substring(start+1, end);
		}
	}
	
	/**
	 * Named form. The declared field must be a Hashtable, and its value type becomes the class for
	 * the next segment.
	 */
	public HashPathElement(String path,Class<?> type) throws SerialPathException{
		Field field;
		try {
			int start = path.indexOf("{");
			String fieldName = path.substring(0, start);
			field = type.getDeclaredField(fieldName);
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
			fieldType = PATH_FIELD_TYPE_HASH;
			
			if(field.getType()==Hashtable.class){
				int start = path.indexOf("{");
				int end = path.indexOf("}");
				
				if(end==-1){
					throw new SerialPathException("Hashtable ID malformed " + path);
				}
				else{
					dataIndex = path.substring(start+1, end);

					// value type of the hashtable is the class of the next path element
					ParameterizedType genericType =
						    (ParameterizedType) field.getGenericType();
					
					 // Type argument 1 is the value type. A raw or wildcard declaration makes
					 // these casts throw ClassCastException.
					 subClass = (Class<?>) genericType.getActualTypeArguments()[1];
					
					return;
				}
			}
			else{
				throw new SerialPathException("Hashtable field type diffrent from path description " + path + " " + field.getType().toString());
			}
		}
	}

	@Override
	public ArrayList<Object> retrieve(SerialObj data) {
		ArrayList<Object> result = new ArrayList<Object>();
		SerialField serialField = data.getField(fieldId);
		if(serialField!=null){	
			SerialHash hash =(SerialHash) serialField.getValue();
			if(hash!=null){
				if(dataIndex.equals("*")){
					for( Map.Entry<Object,SerialObj> obj : hash.getSubs()){
						if(this.isTerminal()){
							result.add(obj.getValue());
						}
						else{
							result.addAll(subField.retrieve(obj.getValue()));
						}
					}
					return result;
				}
				else{
					// Keys are matched by their toString() text, so a key 5 matches "{5}". Every
					// matching entry contributes to the result.
					for( Map.Entry<Object,SerialObj> obj : hash.getSubs()){
						if(obj.getKey().toString().equals(dataIndex)){
							
							if(this.isTerminal()){
								result.add(obj.getValue());
							}
							else{
								result.addAll(subField.retrieve(obj.getValue()));
							}
						}
					}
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
		// A whole entry cannot be replaced by update. With "*", an empty hashtable returns without
		// the exception; an unmatched key changes nothing.
		SerialField serialField = data.getField(fieldId);
		if(serialField!=null){	
			SerialHash hash =(SerialHash) serialField.getValue();
			if(hash!=null){
				if(dataIndex.equals("*")){
					for( Map.Entry<Object,SerialObj> obj : hash.getSubs()){
						if(this.isTerminal()){
							throw new SerialPathException("Cannot update a full element of an hashtable");
						}
						else{
							subField.update(obj.getValue(), value);
						}
					}
					return;
				}
				else{
					for( Map.Entry<Object,SerialObj> obj : hash.getSubs()){
						if(obj.getKey().toString().equals(dataIndex)){
							if(this.isTerminal()){
								throw new SerialPathException("Cannot update a full element of an hashtable");
							}
							else{
								subField.update(obj.getValue(), value);
							}
						}
					}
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
		SerialField serialField = data.getField(fieldId);
		if(serialField!=null){	
			SerialHash hash =(SerialHash) serialField.getValue();
			if(hash!=null){
				// A terminal "*" cannot add an entry because no key is given.
				if(dataIndex.equals("*")){ // add it the defined array
					if(!this.isTerminal()){
						for(Map.Entry<Object,SerialObj> obj : hash.getSubs()){
							subField.create(obj.getValue(),value);
						}
						return;
					}
					else{ //It is not possible to add a new object in a hashtable
						throw new SerialPathException("Cannot affect this data");
					}
				}
				else{
					// A terminal create with an existing key throws. A deeper path requires the
					// entry to exist.
					SerialObj obj = hash.getSub(dataIndex);
					if(obj!=null){
						if(this.isTerminal()){
							throw new SerialPathException("Duplicate array field");
						}
						else{
							subField.create(obj,value);
							return;
						}
					}
					else if(this.isTerminal()){
						hash.addObject(dataIndex,(SerialObj)value);
					}
					else{
						throw new SerialPathException("Hashtable element not defined " + dataIndex);
					}
				}
			}
		}
		else{ //the field is not define : set a new one
			if(this.isTerminal()){
				// The key added below is the dataIndex text.
				SerialHash hash = new SerialHash(SerialField.SERIAL_TYPE_STRING);
				SerialField newField = new SerialField(this.fieldId, hash, SerialField.SERIAL_TYPE_HASH);
				// "*" is rejected before addField, so a failed create leaves data without the new
				// field.
				if(dataIndex.equals("*")){ 
					throw new SerialPathException("Cannot affect this data");
				}
				else{
					data.addField(newField);
					hash.addObject(dataIndex,(SerialObj)value);
				}
			}
		}
	}
	
	//! delete a field value pointed by path 
	/*!
	\param data : root object of the data to update
	\return none
	*/
	public void delete(SerialObj data) throws SerialPathException  {
		SerialField serialField = data.getField(fieldId);
		if(serialField!=null){	
			SerialHash hash =(SerialHash) serialField.getValue();
			if(hash!=null){
				if(dataIndex.equals("*")){ // apply to every element of the hashtable
					if(!this.isTerminal()){
						for(Map.Entry<Object,SerialObj> obj : hash.getSubs()){
							subField.delete(obj.getValue());
						}
						return;
					}
					else{ //remove all the objects
						// A terminal "*" removes the whole hashtable field.
						data.removeField(fieldId);
					}
				}
				else{
					// A deeper path visits every entry whose key text matches; a terminal path
					// removes the entry by key.
					if(!this.isTerminal()){
						for(Map.Entry<Object,SerialObj> obj : hash.getSubs()){
							if(obj.getKey().toString().equals(dataIndex)){
								subField.delete(obj.getValue());
							}
						}
						return;
					}
					hash.removeObj(dataIndex);
				}
			}
		}
	}
}
