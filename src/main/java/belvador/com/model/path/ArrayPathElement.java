package belvador.com.model.path;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;

import belvador.com.model.SerialArray;
import belvador.com.model.SerialField;
import belvador.com.model.SerialObj;

/**
 * Element for a list field, written "field[index]", where index is a number or "*" for every
 * element. The next element of the chain is applied to each selected list entry.
 */
public class ArrayPathElement extends SerialPathElement {

	/**
	 * Numeric form, e.g. "3[*]" gives fieldId 3 and dataIndex "*". A prefix that is not a number
	 * throws NumberFormatException.
	 */
	public ArrayPathElement(String path) throws SerialPathException{
		fieldType = PATH_FIELD_TYPE_ARRAY;
		int start = path.indexOf("[");
		int end = path.indexOf("]");
		if(end==-1){
			throw new SerialPathException("Array field ID malformed " + path);
		}
		else{
			String fieldIdText = path.substring(0, start);
			this.fieldId = Integer.parseInt(fieldIdText);
			this.dataIndex = path.substring(start+1, end);
		}
	}
	
	public ArrayPathElement(String path,Class<?> type) throws SerialPathException{
		Field field;
		try {
			int start = path.indexOf("[");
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
			fieldType = PATH_FIELD_TYPE_ARRAY;
			
			if(field.getType()==ArrayList.class){
				int start = path.indexOf("[");
				int end = path.indexOf("]");
				
				if(end==-1){
					throw new SerialPathException("Array field ID malformed " + path);
				}
				else{
					dataIndex = path.substring(start+1, end);

					// element type of the list is the class of the next path element
					ParameterizedType genericType =
						    (ParameterizedType) field.getGenericType();
					 // The field must be declared with a concrete class argument, e.g.
					 // ArrayList<Foo>. A raw or wildcard declaration makes these casts throw
					 // ClassCastException.
					 subClass = (Class<?>) genericType.getActualTypeArguments()[0];
					
					return;
				}
			}
			else{
				throw new SerialPathException("Array field type diffrent from path description " + path + " " + field.getType().toString());
			}
		}
	}

	@Override
	public ArrayList<Object> retrieve(SerialObj data) {
		ArrayList<Object> result = new ArrayList<Object>();
		SerialField serialField = data.getField(fieldId);
		if(serialField!=null){	
			SerialArray arr =(SerialArray) serialField.getValue();
			if(arr!=null){
				if(dataIndex.equals("*")){
					for(SerialObj obj : arr.getSubs()){
						if(this.isTerminal()){
							result.add(obj);
						}
						else{
							result.addAll(subField.retrieve(obj));
						}
					}
					return result;
				}
				else{
					// Any index other than "*" must parse as an integer, or NumberFormatException
					// is thrown.
					SerialObj obj = arr.get(Integer.parseInt(dataIndex));
					if(this.isTerminal()){
						result.add(obj);
						return result;
					}
					else{
						result.addAll(subField.retrieve(obj));
						return result;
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
		// A whole array element cannot be replaced by update; only deeper paths are written. With
		// "*", an empty array returns without the exception.
		SerialField serialField = data.getField(fieldId);
		if(serialField!=null){	
			SerialArray arr =(SerialArray) serialField.getValue();
			if(arr!=null){
				if(dataIndex.equals("*")){
					for(SerialObj obj : arr.getSubs()){
						if(this.isTerminal()){
							throw new SerialPathException("Cannot update a full element of an array");
						}
						else{
							subField.update(obj,value);
						}
					}
					return;
				}
				else{
					// An index with no element leaves the data unchanged.
					SerialObj obj = arr.get(Integer.parseInt(dataIndex));
					if(obj!=null){
						if(this.isTerminal()){
							throw new SerialPathException("Cannot update a full element of an array");
						}
						else{
							subField.update(obj,value);
							return;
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
			SerialArray arr =(SerialArray) serialField.getValue();
			if(arr!=null){
				if(dataIndex.equals("*")){ // add it the defined array
					if(!this.isTerminal()){
						for(SerialObj obj : arr.getSubs()){
							subField.create(obj,value);
						}
						return;
					}
					else{ //add a new object in the array
						// The "*" terminal case appends only when slot 0 is filled and the value's
						// class is exactly SerialObj. With slot 0 empty, the value is stored there
						// instead.
						SerialObj obj = arr.get(0);
						if(obj!=null){
							if(this.isTerminal()){
								if(value.getClass()==SerialObj.class){
									arr.addObject((SerialObj)value);
								}
							}
							else{
								subField.create(obj,value);
								return;
							}
						}
						else{ //strange think to do that!!!
							arr.setObj((SerialObj)value,0);
						}
					}
				}
				else{
					// For a numeric index, a terminal create fills an empty slot and rejects a
					// filled one. A deeper path requires the element to exist already.
					SerialObj obj = arr.get(Integer.parseInt(dataIndex));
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
						arr.setObj((SerialObj)value,Integer.parseInt(dataIndex));
					}
					else{
						throw new SerialPathException("Array element not defined " + dataIndex);
					}
				}
			}
		}
		else{ //the field is not define : set a new one
			// Only a terminal path creates a missing array field. The value must be a SerialObj;
			// "*" places it at index 0.
			if(this.isTerminal()){
				SerialArray arr = new SerialArray();
				SerialField newField = new SerialField(this.fieldId, arr, SerialField.SERIAL_TYPE_ARRAY);
				data.addField(newField);
				if(dataIndex.equals("*")){ 
					arr.setObj((SerialObj)value,0);
				}
				else{
					arr.setObj((SerialObj)value,Integer.parseInt(dataIndex));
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
			SerialArray arr =(SerialArray) serialField.getValue();
			if(arr!=null){
				if(dataIndex.equals("*")){ // apply to every element of the array
					if(!this.isTerminal()){
						for(SerialObj obj : arr.getSubs()){
							subField.delete(obj);
						}
						return;
					}
					else{ //remove all the objects
						// A terminal "*" removes the whole array field from data, not only its
						// elements.
						data.removeField(fieldId);
					}
				}
				else{
					SerialObj obj = arr.get(Integer.parseInt(dataIndex));
					if(obj!=null){
						if(this.isTerminal()){
							arr.removeObj(Integer.parseInt(dataIndex));
						} 
						else{
							subField.delete(obj);
						}
					}
				}
			}
		}
	}
}
