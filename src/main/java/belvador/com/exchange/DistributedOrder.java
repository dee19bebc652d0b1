package belvador.com.exchange;

import belvador.com.model.SerialObj;
import belvador.com.model.BelvadorField;
import belvador.com.model.BelvadorObject;

/**
 * This class permits the client/server exchange.<br>
 * It is the order <i>ord</i> method and <i>obj</i> object to deal with (both can be <b>null</b>).<br>
 * Results are sent back in <i>obj</i> object.
 * 
 */
@BelvadorObject(objectReference = "getTransId")
public class DistributedOrder{
	
	/**
	 * Status 0 only occurs in an order built by the empty constructor and not yet filled in.
	 */
	final public static int STATUS_FILLED=1;
	final public static int STATUS_EXECUTED=2;
	final public static int STATUS_ERROR=3;
	
	final public static int TRANSACTION_FLAG_NO_TRANS=0;
	final public static int TRANSACTION_FLAG_TRANS=1;
	
	/**
	 * Order name ending a session; Connexion.execute() sends it without waiting for an answer.
	 */
	final public static String EOF_CONNECT="endOfFile";
	
	@BelvadorField
	public String transId;
	
	@BelvadorField
	public String order;
	
	@BelvadorField
	public int status;
	
	@BelvadorField
	public String error;
	
	@BelvadorField
	public int isTransOpened;
	
	@BelvadorField
	public SerialObj object;
	
	@BelvadorField
	public int execFlag;
	
	/**
	 * Empty constructor used when rebuilding an order from its serialized form
	 */
	public DistributedOrder(){
		
	}
	
	/**
	 * Build a filled order carrying an object.
	 * @param ord
	 * @param trans
	 * @param ref
	 */
	public DistributedOrder(String ord, String trans, SerialObj ref){
		transId=trans;
		order=ord;
		object=ref;
		status=STATUS_FILLED;
		execFlag=TRANSACTION_FLAG_NO_TRANS;
	}
	
	/**
	 * Build a filled order without object.
	 * @param ord
	 * @param trans
	 */
	public DistributedOrder(String ord, String trans){
		// Leaves object null, and execFlag at its default 0, the same value as
		// TRANSACTION_FLAG_NO_TRANS.
		transId=trans;
		order=ord;
		status=STATUS_FILLED;
	}
	
	/**
	 * Copy the order without its results
	 * @param ord
	 */
	public DistributedOrder(DistributedOrder ord){
		// The object reference is shared with the source; error, isTransOpened and execFlag go
		// back to their defaults.
		transId=ord.transId;
		order=ord.order;
		object=ord.getObject();
		status=STATUS_FILLED;
	}
	
	/**
	 * Returns the order linked
	 * @return order
	 */
	public String getOrder() {
		return order;
	}
	
	/**
	 * Return the object linked
	 * @return object
	 */
	public SerialObj getObject() {
		return object;
	}
	
	public String getTransId(){
		return transId;
	}
	
	/**
	 * Set the result as successfully.
	 * set <u>status = EXECUTED</u>
	 */
	public void succes(boolean trans){
		status=STATUS_EXECUTED;
		// Stored as 1 or 0 because isTransactional() and toString() test only those two values.
		if(trans)
			isTransOpened=1;
		else isTransOpened=0;
	}
	
	/**
	 * Set the result as failed. The error is supposed to be set before
	 * set <u>status = ERROR</u>
	 */
	public void failure(){
		status=STATUS_ERROR;
	}
	
	public void setError(Exception e){
		status=STATUS_ERROR;
		error=e.getLocalizedMessage();
	}
	
	/**
	 * Unlike setError(Exception), this leaves the status alone; call failure() as well to mark the
	 * order as failed.
	 */
	public void setError(String message){
		error=message;
	}
	
	public int getStatus(){
		return status;
	}
	
	public String getError(){
		return error;
	}
	
	public String toString(){
		StringBuilder sb=new StringBuilder();
		sb.append("Order ");
		switch(status){
		case STATUS_FILLED: sb.append("FILLED "); break;
		case STATUS_EXECUTED: sb.append("EXECUTED "); break;
		case STATUS_ERROR: sb.append("ERROR "); break;
		}
		// A value other than 0 or 1 prints nothing for this part.
		switch(isTransOpened){
		case 0: sb.append("No trans "); break;
		case 1: sb.append("Trans opened "); break;
		}
		sb.append(execFlag); sb.append(" ");
		sb.append(transId); sb.append(" ");
		if(error!=null){
			sb.append(error); sb.append(" ");
		}
		sb.append(order); sb.append("\n");
		if(object!=null)
			sb.append(object.toString());
		else sb.append("Null object");
		return sb.toString();
	}

	public void setResultData(SerialObj obj,boolean trans) throws NetworkException {
		// Status becomes EXECUTED before the result object replaces the one sent.
		succes(trans);
		object=obj;
	}

	public boolean isSuccess() {
		if(status==STATUS_EXECUTED)
			return true;
		else return false;
	}

	public boolean isTransactional() {
		if(isTransOpened==1)
			return true;
		else return false;
	}
	
	public void setExecFlag(int flag){
		execFlag=flag;
	}
	
	public int getExecFlag(){
		return execFlag;
	}
}
