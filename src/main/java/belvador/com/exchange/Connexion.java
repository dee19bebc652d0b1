package belvador.com.exchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.net.Socket;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.logging.Logger;

import belvador.com.model.BufferParser;
import belvador.com.model.ByteParser;
import belvador.com.model.SerialField;
import belvador.com.model.SerialMaker;
import belvador.com.model.SerialObj;
import belvador.com.model.SerialObjException;

/**
 * Socket connexion exchanging {@link DistributedOrder} objects.<br>
 * Each message is sent as a 4 byte size followed by the type byte and the serialized order.
 */
public class Connexion implements Serializable {

	/**
	 * Fixed id for Java serialization; change it only when the serialized form must stop matching.
	 */
	private static final long serialVersionUID = 1045599481877149393L;
	protected Socket soc;
	protected Logger log;
	protected boolean opened;
	
	/**
	 * Shared by answer() and write(): both move message bytes in chunks of at most this many.
	 */
	private final int TRANSFERT_BLOCK_SIZE=256;
	
	/**
	 * Get a synchron connexion. The error is returned if no way to initialize the connexion.
	 * @param port The port where the repository is referenced 
	 * @param host The machine where the repository is
	 * @param l A logger for this connexion
	 * @throws NetworkException All exceptions raising a pourblem are converted into this exception type and raised.
	 * @return the connexion object
	 */
	public static Connexion getSession(int port, String host, Logger l) throws NetworkException {
		return new Connexion(port, host, l);
	}
	
	/**
	 * Build a connexion session
	 * @param port The port to deal with
	 * @param host The host where the connexion is defined
	 * @param logger The logger to write result
	 * @throws NetworkException All exceptions raising a pourblem are converted into this exception type and raised.
	 */
	public Connexion(int port, String host, Logger logger) throws NetworkException {
		try {
			// The logger is only kept when the socket opens, since a failure throws before
			// assignment.
			soc = new Socket(host, port);
			opened = true;
			log = logger;
		} catch (IOException e) {
			if(logger!=null)
				logger.severe(e.getLocalizedMessage());
			throw new NetworkException(e);
		}
	}
	
	/**
	 * Build a connexion session on an existing socket
	 * @param socket The socket to deal with
	 * @param logger The logger to write result
	 * @throws NetworkException All exceptions raising a pourblem are converted into this exception type and raised.
	 */
	public Connexion(Socket socket, Logger logger) throws NetworkException{
		// The socket is taken as given, with no check that it is still connected.
		soc = socket;
		opened = true;
		log = logger;
	}
	
	/**
	 * Close connexion using a <i>disconnect</i> .
	 */
	public void closeConnexion(){
		try {
			// The disconnect order goes out without waiting for a reply; the socket itself is only
			// closed here when that write fails.
			DistributedOrder end=new DistributedOrder(DistributedOrder.EOF_CONNECT, "disconnecting");
			write(end);
		} catch (NetworkException e) {
			e.printStackTrace();
			close();
		}
	}
	
	/**
	 *Internal close method
	 */
	private void close() {
		try {
		if(soc!=null)
			soc.close();
		soc=null;
		} catch(IOException e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Just to close connexion if needed
	 */
	public void closeStatus(){
		log.fine("Force the connexion to close");
		// Only clears the flag: the socket stays open, but isClosed() reports true from now on.
		opened=false;
	}
	
	public boolean isClosed(){
		// A null socket means close() already ran; once opened is false it never becomes true
		// again.
		if(soc==null || soc.isClosed()){
			if(log!=null)log.warning("Socket is yet closed");
			opened=false;
		}
		return !opened;
	}
	
	/**
	 * Execute an order and wait for the reply from server
	 * @param ord The order to send
	 * @return The order received from server
	 * @throws NetworkException
	 */
	public DistributedOrder execute(DistributedOrder ord) throws NetworkException {
		write(ord);
		// An end-of-file order gets no reply, so the socket is closed right away and null is
		// returned.
		if(!ord.getOrder().equals(DistributedOrder.EOF_CONNECT)){
			DistributedOrder rep = answer();
			return rep;
		}
		else{
			close();
			return null;
		}
	}
	
	/**
	 * Wait for a message from socket <i>soc</i> to read.
	 * @return The message recieved
	 * @throws NetworkException
	 */
	protected DistributedOrder answer() throws NetworkException {
		try{
			byte[] sizeData=new byte[4];
			soc.getInputStream().read(sizeData);
			ByteBuffer sizeBuff=ByteBuffer.wrap(sizeData);
			int size=sizeBuff.getInt();
			// Capacity is clamped to 0..256; a negative size skips the loop and leaves an empty
			// payload. Example: size 1000 starts at 256 and grows.
			ByteArrayOutputStream received=new ByteArrayOutputStream(Math.min(Math.max(size, 0), TRANSFERT_BLOCK_SIZE));
			byte[] block=new byte[TRANSFERT_BLOCK_SIZE];
			int keep=size;
			int nb;
			while(keep>0){
				// Never asks for more than keep bytes, so bytes of the next message stay in the
				// stream.
				nb=soc.getInputStream().read(block, 0, Math.min(keep, TRANSFERT_BLOCK_SIZE));
				// At end of stream the loop stops and the payload is shorter than announced.
				if(nb<0) break;
				received.write(block, 0, nb);
				keep-=nb;
			}
			byte[] arr=received.toByteArray();
			ByteParser.printBytes(arr);
			ByteBuffer buff=ByteBuffer.wrap(arr);
			// First payload byte is the type written by write(); any type other than object falls
			// through to return null.
			int type = buff.get();
			if(type == SerialField.SERIAL_TYPE_OBJECT){	
				SerialObj obj = BufferParser.getSerial(buff);
				if(obj!=null){
					DistributedOrder ord;
					ord = (DistributedOrder)SerialMaker.getDataObject(obj, new DistributedOrder());
					return ord;
				}else
					throw new NetworkException("Null sendable recieved");
			}
		}catch(IOException e){
			throw new NetworkException(e);
		}catch(NetworkException e){
			if(log!=null)log.severe(e.getLocalizedMessage());
			throw e;
		} catch (BufferUnderflowException e){
				// A payload shorter than its declared fields, including an empty one, yields null
				// rather than an exception.
				return null;
		} catch (SerialObjException e) {
			if(log!=null)log.severe(e.getLocalizedMessage());
			throw new NetworkException(e);
		}
		return null;
	}
	
	/**
	 * Write data on socket.
	 * @param ord The order to send
	 * @throws NetworkException
	 */
	protected void write(DistributedOrder ord) throws NetworkException{
		try{
			SerialObj obj = SerialMaker.getSerialObject(ord);
			byte[] buffer=BufferParser.getBuffer(obj);
			// Header is 5 bytes: an int size counting the type byte plus the body, then the type.
			// Example: a 120 byte body sends 121, so 125 bytes in all.
			ByteBuffer sizeBuff=ByteBuffer.allocate(5);
			sizeBuff.putInt(buffer.length+1);
			sizeBuff.put(SerialField.SERIAL_TYPE_OBJECT);
			soc.getOutputStream().write(sizeBuff.array());
			int keep=buffer.length;
			int position=0;
			while(keep>0){
				int nb=Math.min(keep,TRANSFERT_BLOCK_SIZE);
				soc.getOutputStream().write(buffer,position,nb);
				position+=nb;
				keep-=nb;
				// Flushed after every block, so each chunk leaves as soon as it is written.
				soc.getOutputStream().flush();
			}
		}catch(IOException e){
			if(log!=null)log.severe(e.getLocalizedMessage());
			throw new NetworkException(e);
		} catch (SerialObjException e) {
			if(log!=null)log.severe(e.getLocalizedMessage());
			throw new NetworkException(e);
		}
	}
}
