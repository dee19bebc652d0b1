/*
 * Connection that replies to incoming orders and keeps per-connection bookkeeping. readOrder and
 * writeOrder work in pairs: readOrder stamps the start time and counts the action, and writeOrder
 * folds the elapsed time into a running average before it sends the reply. It also keeps a list of
 * transaction identifiers with no duplicates.
 */
package belvador.com.exchange;

import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.logging.Logger;

/**
 * Connexion which keeps track of its opened transactions and of the average action time.
 */
public class InternalConnexion extends Connexion{

	private static final long serialVersionUID = 7936173257524949814L;
	
	private ArrayList<String> transactions; 
	private long nbActions;
	private long start;
	private long end;
	private long avgActionTime;
	
	public InternalConnexion(int port, String host, Logger log) throws NetworkException {
		super(port, host, log);
		transactions = new ArrayList<String>();
		nbActions=0;
		avgActionTime=0;
	}
	
	public InternalConnexion(Socket soc, Logger log) throws NetworkException {
		super(soc, log);
		transactions = new ArrayList<String>();
	}

	/**
	 * The action is counted only after answer returns; if answer throws, neither start nor
	 * nbActions changes.
	 */
	public DistributedOrder readOrder() throws NetworkException{
		DistributedOrder ord = answer();
		start = System.currentTimeMillis();
		nbActions++;
		return ord;
	}
	
	public boolean available() throws NetworkException{
		if(!opened)return false;
		try{
			if(soc.getInputStream().available()!=-1)
				return true;
			else return false;
		}catch (IOException e) {
			e.printStackTrace();
			throw new NetworkException(e);
		}
	}
	
	public void writeOrder(DistributedOrder order) throws NetworkException{
		// Orders named manager.shutDown get no reply and are left out of the timing average.
		if(order.getOrder().equals("manager.shutDown")) return;
		log.fine(new StringBuilder().append("Reply to order :").append(order.toString()).toString());
		end=System.currentTimeMillis();
		// start stays 0 until readOrder has run, so a reply written before any read skips the
		// average. The running mean uses integer arithmetic: with avgActionTime 100, nbActions 3
		// and delta 40, full is 200 and the new average is 240/3 = 80 ms.
		if(start!=0){
			long delta = end-start;
			long full=avgActionTime*(nbActions-1);
			avgActionTime=(full+delta)/nbActions;
		}
		super.write(order);
	}
	
	/**
	 * Duplicate identifiers are ignored, so the list holds each transaction once.
	 */
	public void openTransaction(String trans){
		if(!transactions.contains(trans))
			transactions.add(trans);
	}
	
	public void closeTransaction(String trans) {
		if(transactions.contains(trans))
			transactions.remove(trans);
	}
	
	public ArrayList<String> getTrans(){
		return transactions;
	}
	
	public long getNbActions(){
		return nbActions;
	}
	
	public long getAverageActionTime(){
		return avgActionTime;
	}
}
