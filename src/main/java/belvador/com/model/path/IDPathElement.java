package belvador.com.model.path;

import java.util.ArrayList;

import belvador.com.model.SerialObj;

/**
 * Element for the pseudo-field "id", read-only. retrieve yields the unique id only when this is
 * the last segment; otherwise it returns an empty list.
 */
public class IDPathElement extends SerialPathElement {

	public IDPathElement() throws SerialPathException{
		fieldType = PATH_FIELD_TYPE_ID;
		dataIndex = "id";
	}


	@Override
	public ArrayList<Object> retrieve(SerialObj data) {
		ArrayList<Object> result = new ArrayList<Object>();
		if(this.isTerminal()){
			result.add(data.getUniqueId());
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
		// The id cannot be written through a path.
		throw new SerialPathException("This function is not upported");
		
	}

	//! create a field value pointed by path (the field should not be already defined)
	/*!
	\param data : root object of the data to update
	\param value : field value to create
	\return none
	*/
	public void create(SerialObj data,Object value) throws SerialPathException {
		throw new SerialPathException("This function is not upported");
	}
	
	//! delete a field value pointed by path 
	/*!
	\param data : root object of the data to update
	\return none
	*/
	public void delete(SerialObj data) throws SerialPathException {
		throw new SerialPathException("This function is not upported");
	}

}
