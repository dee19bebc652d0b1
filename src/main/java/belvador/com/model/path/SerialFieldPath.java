package belvador.com.model.path;

import java.util.ArrayList;

import belvador.com.model.SerialObj;
import belvador.com.model.BelvadorField;
import belvador.com.model.BelvadorObject;

/**
 * Dotted path, e.g. "2[*].5" or "items[0].name", parsed into a chain of elements. path keeps the
 * text given; digitPath keeps the numeric rendering.
 */
@BelvadorObject
public class SerialFieldPath {

	@BelvadorField
	private String path;
	@BelvadorField
	private String digitPath;
	private SerialPathElement rootElement;
	
	/**
	 * Numeric form. Each segment is parsed on its own, with no class to check it against.
	 */
	public SerialFieldPath(String pathText) throws SerialPathException{
		this.path = pathText;
		String [] segments = pathText.split("\\.");
		SerialPathElement lastElem = null;
		for(String segment : segments){
			SerialPathElement elem = SerialPathElement.getElement(segment);
			if(lastElem==null){
				rootElement = elem;
			}
			else{
				lastElem.setNext(elem);
			}
			lastElem = elem;
		}
		this.digitPath = getPathString();
	}
	/**
	 * Named form. Each segment is resolved in the class reached by the previous one, so in
	 * "items[0].name", "name" is looked up in the list's element type.
	 */
	public SerialFieldPath(String pathText,Class<?> type) throws SerialPathException{
		this.path = pathText;
		String [] segments = pathText.split("\\.");
		SerialPathElement lastElem = null;
		for(String segment : segments){
			SerialPathElement elem = null;
			if(lastElem==null){
				elem = SerialPathElement.getElement(segment,type);
				rootElement = elem;
			}
			else{
				elem = SerialPathElement.getElement(segment, lastElem.getSubClass());
				lastElem.setNext(elem);
			}
			lastElem = elem;
		}
		// E.g. "items[0].name" becomes "1[0].3" when items is the second annotated field and name
		// the fourth.
		this.digitPath = getPathString();
	}
	
	//! retrieve the value pointed by path
	/*!
	\param data : root object of the data to read
	\return the list of the Object data read (can be string object or serializable object)
	*/
	public ArrayList<Object> getValue(SerialObj data){
		// Returns null, not an empty list, for null data.
		if(data==null) return null;
		
		return rootElement.retrieve(data);
	}
	
	//! update value pointed by path (the field should be already defined)
	/*!
	\param data : root object of the data to update
	\param value : field value to set
	\return none
	*/
	public void updatePath(SerialObj data,Object value) throws SerialPathException{
		// A null data or value makes this a silent no-op.
		if(data==null) return; 
		if(value==null) return;
		
		rootElement.update(data,value);
	}
	
	//! create a field value pointed by path (the field should not be already defined)
	/*!
	\param data : root object of the data to update
	\param value : field value to create
	\return none
	*/
	public void createPath(SerialObj data,Object value) throws SerialPathException{
		if(data==null) return; 
		if(value==null) return;
		
		rootElement.create(data,value);
	}
	
	//! delete a field value pointed by path 
	/*!
	\param data : root object of the data to update
	\return none
	*/
	public void deletePath(SerialObj data) throws SerialPathException{
		if(data==null) return; 
		
		rootElement.delete(data);
	}
	
	//! generate the string associated to the parsed path
	public String getPathString(){
		return rootElement.getPathString();
	}
}
