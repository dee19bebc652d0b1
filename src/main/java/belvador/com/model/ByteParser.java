package belvador.com.model;

public class ByteParser {

	/**
	 * Print a byte array on the standard output, in hexadecimal, 16 bytes a line.
	 * 
	 * @param data The bytes to print.
	 */
	public static void printBytes(byte[] data){
		StringBuilder sb = new StringBuilder();
		for(int pos=0;pos<data.length;pos++){
			// A negative byte prints unsigned, as -1 gives FF.
			sb.append(String.format("%02X", data[pos]));
			// Newline after every 16th byte, a space otherwise; an empty array prints an empty
			// line.
			sb.append(pos % 16 == 15 ? "\n" : " ");
		}
		System.out.println(sb.toString());
	}
}
