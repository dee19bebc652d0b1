/*
 * Converts SerialObj trees to and from a length-prefixed binary layout held in ByteBuffers. Each
 * object is written as its total size (counting the size field itself), a unique id, the class
 * name with its length, the parent object nested recursively, then its fields as type byte,
 * position, value length and value. The getSize overloads compute the exact byte counts that
 * getBuffer uses to size its buffer and to fill in every length prefix, so the size and write
 * routines must change together. getSerial and its helpers read the same layout back.
 */
package belvador.com.model;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Date;
import java.util.Map;

public class BufferParser {
	
	/**
	 * Negative lengths, or lengths past the remaining bytes, raise BufferUnderflowException before
	 * anything is allocated, so a bad length never reads past the data; Connexion.answer turns
	 * this exception into a null reply.
	 */
	private static byte[] allocate(int size, ByteBuffer source){
		if(size<0 || size>source.remaining())
			throw new BufferUnderflowException();
		return new byte[size];
	}
	
	public static SerialObj getSerial(ByteBuffer orig) throws SerialObjException {
		int taille = orig.getInt();
		// A size of 0 encodes a null object, such as an absent parent.
		if(taille==0)return null;
		// taille counts its own 4 bytes, so the body is taille-4 bytes, and wrapping it in its own
		// buffer limits the field loop to this object. Example: class Foo with no parent and one
		// int field gives 4+8+4+3+4+13 = 36, so 32 body bytes are read.
		byte[] data=allocate(taille-4, orig);
		orig.get(data);
		ByteBuffer buffer=ByteBuffer.wrap(data);
		long uniqueId=buffer.getLong();
		int szCl=buffer.getInt();
		byte[] strData=allocate(szCl, buffer);
		buffer.get(strData);
		String classe=new String(strData);
		SerialObj father=getSerial(buffer);
		SerialObj ret= new SerialObj(classe, father,uniqueId);
		// Fields run to the end of the body, each behind a 9-byte header of type, position and
		// value length.
		while(buffer.hasRemaining()){
			byte type = buffer.get();
			int pos = buffer.getInt();
			int sze = buffer.getInt();
			Object val = getField(type, sze, buffer);
			ret.addField(new SerialField(pos, val, type));
		}
		return ret;
	}
	
	private static Object getField(byte type, int sze, ByteBuffer buffer) throws SerialObjException{
		Object val=null;
		// Fixed-width types ignore sze; strings, arrays and hashes use it as their byte count, and
		// an object value carries its own size prefix.
		switch(type){
		case SerialField.SERIAL_TYPE_CHAR: val = buffer.get(); break;
		case SerialField.SERIAL_TYPE_SHORT: val = buffer.getShort(); break;
		case SerialField.SERIAL_TYPE_INT: val = buffer.getInt(); break;
		case SerialField.SERIAL_TYPE_LONG: val = buffer.getLong(); break;
		case SerialField.SERIAL_TYPE_DOUBLE: val = buffer.getDouble(); break;
		case SerialField.SERIAL_TYPE_STRING:
			if(sze!=0){
				byte[] arr=allocate(sze, buffer);
				buffer.get(arr);
				val=new String(arr);
			} else val = "";
			break;
		case SerialField.SERIAL_TYPE_DATE:
			long tme=buffer.getLong();
			val=new Date(tme);
			break;
		case SerialField.SERIAL_TYPE_BOOLEAN:
			byte b=buffer.get();
			// Only byte 1 reads as true; any other value reads as false.
			if(b==1) val=true;
			else val=false;
			break;
		case SerialField.SERIAL_TYPE_ARRAY:
			if(sze!=0){
				byte[] arr=allocate(sze, buffer);
				buffer.get(arr);
				ByteBuffer bb=ByteBuffer.wrap(arr);
				val=getArray(bb);
			} else val = new SerialArray();
			break;
		case SerialField.SERIAL_TYPE_OBJECT:
			// sze is only tested for zero here, and getSerial reads the object's own size prefix,
			// so a null object written as the 4-byte value 0 still decodes to null.
			if(sze!=0){
				val=getSerial(buffer);
			} else val = null;
			break;
		case SerialField.SERIAL_TYPE_HASH:
			if(sze!=0){
				byte[] arr=allocate(sze, buffer);
				buffer.get(arr);
				ByteBuffer bb=ByteBuffer.wrap(arr);
				val=getHash(bb);
			} else val = null;
			break;
		}
		return val;
	}

	/**
	 * Each element is an int length followed by that many bytes, and those bytes start with the
	 * element's own size prefix, so the length appears twice.
	 */
	private static SerialArray getArray(ByteBuffer buffer) throws SerialObjException {
		if(buffer.limit()==0)
			return null;
		SerialArray ret=new SerialArray();
		while(buffer.hasRemaining()){
			int size=buffer.getInt();
			byte[] arr= allocate(size, buffer);
			buffer.get(arr);
			ByteBuffer bb=ByteBuffer.wrap(arr);
			SerialObj obj=getSerial(bb);
			ret.addObject(obj);
		}
		return ret;
	}
	
	private static SerialHash getHash(ByteBuffer buffer) throws SerialObjException {
		if(buffer.limit()==0)
			return null;
		// The first byte fixes the key type for every entry; each key is followed by its value
		// object.
		byte type = buffer.get();
		SerialHash ret=new SerialHash(type);
		while(buffer.hasRemaining()){
			Object key;
			if(type==SerialField.SERIAL_TYPE_OBJECT){
				key = getSerial(buffer);
			}else{
				// Only string keys carry a length prefix; the other key types have fixed width.
				int size=type==SerialField.SERIAL_TYPE_STRING ? buffer.getInt() : 0;
				key=getField(type,size,buffer);
			}
			SerialObj val=getSerial(buffer);
			ret.addObject(key, val);
		}
		return ret;
	}
	
	/**
	 * Byte size of an object including its own 4-byte size prefix; a null object takes just those
	 * 4 bytes.
	 */
	public static int getSize(SerialObj source){
		int size= 4; 	//Size of the object at the begining (4)
		if(source==null) return size;

		size+=8;		//Unique Id
		size+=4;		//Class name size (4)
		// Counts the characters of the class name, which matches the bytes getBuffer writes when
		// each character encodes as one byte.
		size+=source.getClassName().length();//Class name size
		size+=getSize(source.getFather());	//Length of father
		for(SerialField sf:source.getFields())	{
			size += getSize(sf);
		}
		return size;
	}
	
	/**
	 * The 9-byte header plus the value bytes; getBuffer subtracts 9 to get the length it stores in
	 * the header.
	 */
	private static int getSize(SerialField sf) {
		int size=0;
		size ++;	//field type
		size += 4;	//field pos
		size += 4;	//field size
		switch(sf.getFieldType()){
		case SerialField.SERIAL_TYPE_CHAR: size++; break;
		case SerialField.SERIAL_TYPE_SHORT: size+=2; break;
		case SerialField.SERIAL_TYPE_INT: size+=4; break;
		case SerialField.SERIAL_TYPE_LONG: size+=8; break;
		case SerialField.SERIAL_TYPE_DOUBLE: size+=8; break;
		case SerialField.SERIAL_TYPE_STRING: size+=((String)sf.getValue()).getBytes().length; break;
		case SerialField.SERIAL_TYPE_DATE: size+=8; break;
		case SerialField.SERIAL_TYPE_BOOLEAN: size++; break;
		case SerialField.SERIAL_TYPE_ARRAY: size+=getSize((SerialArray)sf.getValue()); break;
		case SerialField.SERIAL_TYPE_OBJECT: size+=getSize((SerialObj)sf.getValue()); break;
		case SerialField.SERIAL_TYPE_HASH: size+=getSize((SerialHash)sf.getValue()); break;
		}
		return size;
	}

	/**
	 * Each element costs a 4-byte length plus its full object size, matching the doubled prefix
	 * that getBuffer writes.
	 */
	private static int getSize(SerialArray serialArray) {
		int size=0;
		for(SerialObj obj:serialArray.getSubs()){
			size+=4;
			size+=getSize(obj);
		}
		return size;
	}
	
	/**
	 * One type byte, then for each entry the key bytes (strings add a 4-byte length) and the full
	 * size of the value object.
	 */
	private static int getSize(SerialHash hash) {
		int size=0;
		size ++;	//field type
		for(Map.Entry<Object, SerialObj> ntry: hash.getSubs()){
			if(hash.getType()==SerialField.SERIAL_TYPE_OBJECT){
				size+=getSize((SerialObj)ntry.getKey());
				size+=getSize(ntry.getValue());
			}else{
				switch(hash.getType()){
				case SerialField.SERIAL_TYPE_CHAR: size++; break;
				case SerialField.SERIAL_TYPE_SHORT: size+=2; break;
				case SerialField.SERIAL_TYPE_INT: size+=4; break;
				case SerialField.SERIAL_TYPE_LONG: size+=8; break;
				case SerialField.SERIAL_TYPE_DOUBLE: size+=8; break;
				case SerialField.SERIAL_TYPE_STRING: size+=4+((String)ntry.getKey()).getBytes().length; break;
				case SerialField.SERIAL_TYPE_DATE: size+=8; break;
				case SerialField.SERIAL_TYPE_BOOLEAN: size++; break;
				}
				size+=getSize(ntry.getValue());
			}
		}
		return size;
	}
	
	/**
	 * Writes source in the layout that getSerial reads; sze must equal getSize(source) because it
	 * is stored as the object's size prefix.
	 */
	private static void getBuffer(SerialObj source, int sze, ByteBuffer buff){
		int tfi;
		if(source==null){
			buff.putInt(0);
			return;
		}
		buff.putInt(sze);
		buff.putLong(source.getUniqueId());
		byte[] classeName = source.getClassName().getBytes();
		buff.putInt(classeName.length);
		buff.put(classeName);
		// An absent parent is written as a bare size of 0, which getSerial reads back as null.
		if(source.getFather()==null)
			buff.putInt(0);
		else{
			int tf=getSize(source.getFather());
			BufferParser.getBuffer(source.getFather(),tf,buff);
		}
		for(SerialField sf:source.getFields())	{
			buff.put(sf.getFieldType());
			buff.putInt(sf.getFieldId());
			// The value length for the header. For an object field it includes the nested object's
			// 4-byte prefix, and the same number is passed on as that object's size.
			int fieldSize = getSize(sf)-9;
			buff.putInt(fieldSize);
			byte[] data;
			switch(sf.getFieldType()){
				case SerialField.SERIAL_TYPE_CHAR: buff.put((Byte)sf.getValue()); break;
				case SerialField.SERIAL_TYPE_SHORT: buff.putShort((Short) sf.getValue()); break;
				case SerialField.SERIAL_TYPE_INT: buff.putInt((Integer) sf.getValue()); break;
				case SerialField.SERIAL_TYPE_LONG: 
					buff.putLong((Long) sf.getValue()); break;
				case SerialField.SERIAL_TYPE_DOUBLE: buff.putDouble((Double) sf.getValue()); break;
				case SerialField.SERIAL_TYPE_STRING: data =((String)sf.getValue()).getBytes(); 
					buff.put(data); break;
				case SerialField.SERIAL_TYPE_DATE: buff.putLong(((Date) sf.getValue()).getTime()); break;
				case SerialField.SERIAL_TYPE_BOOLEAN: 
					if(((Boolean)sf.getValue()).booleanValue()){
						buff.put((byte)1);
					}else{
						buff.put((byte)0);
					}
					break;
				case SerialField.SERIAL_TYPE_ARRAY: 
					SerialArray arr=(SerialArray)sf.getValue();
					// Each element gets an outer length here and then its own size prefix again
					// from the recursive call.
					for(SerialObj obj:arr.getSubs()){
						tfi=BufferParser.getSize(obj);
						buff.putInt(tfi);
						BufferParser.getBuffer(obj,tfi,buff);
					}
					break;
				case SerialField.SERIAL_TYPE_OBJECT: 
					BufferParser.getBuffer((SerialObj)sf.getValue(),fieldSize,buff); break;
				case SerialField.SERIAL_TYPE_HASH: 
					SerialHash hash = (SerialHash)sf.getValue();
					buff.put(hash.getType());
					// Keys go before their values in the iteration order of getSubs, and getHash
					// reads them back in that order.
					for(Map.Entry<Object, SerialObj> ntry: hash.getSubs()){
						if(hash.getType()==SerialField.SERIAL_TYPE_OBJECT){
							tfi=BufferParser.getSize((SerialObj)ntry.getKey());
							BufferParser.getBuffer((SerialObj)ntry.getKey(),tfi,buff);
							tfi=BufferParser.getSize(ntry.getValue());
							BufferParser.getBuffer(ntry.getValue(),tfi,buff);
						}else{
							switch(hash.getType()){
							case SerialField.SERIAL_TYPE_CHAR: buff.put(((Byte)ntry.getKey()).byteValue()); break;
							case SerialField.SERIAL_TYPE_SHORT: buff.putShort(((Short)ntry.getKey()).shortValue()); break;
							case SerialField.SERIAL_TYPE_INT: buff.putInt(((Integer)ntry.getKey()).intValue()); break;
							case SerialField.SERIAL_TYPE_LONG: buff.putLong(((Long)ntry.getKey()).longValue()); break;
							case SerialField.SERIAL_TYPE_DOUBLE: buff.putDouble(((Double)ntry.getKey()).doubleValue()); break;
							case SerialField.SERIAL_TYPE_STRING: data=((String)ntry.getKey()).getBytes(); buff.putInt(data.length);
								buff.put(data); break;
							case SerialField.SERIAL_TYPE_DATE: buff.putLong(((Date)ntry.getKey()).getTime()); break;
							case SerialField.SERIAL_TYPE_BOOLEAN: if(((Boolean)ntry.getKey()).booleanValue())buff.put((byte)1); else buff.put((byte)0); break;
							}
							tfi=BufferParser.getSize(ntry.getValue());
							BufferParser.getBuffer(ntry.getValue(),tfi,buff);
						}
					}
					break;
			}
		}
	}
	
	/**
	 * The buffer is allocated at exactly getSize bytes and returned whole, so the size and write
	 * routines must agree byte for byte. A null obj yields the 4 bytes of the value 0.
	 */
	public static byte[] getBuffer(SerialObj obj){
		int size=BufferParser.getSize(obj);
		ByteBuffer buff=ByteBuffer.allocate(size);
		BufferParser.getBuffer(obj,size, buff);
		return buff.array();
	}
}
