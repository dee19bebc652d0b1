package belvador.com.exchange.test;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.logging.Logger;

import belvador.com.exchange.Connexion;
import belvador.com.exchange.DistributedOrder;
import belvador.com.exchange.InternalConnexion;
import belvador.com.exchange.NetworkException;
import belvador.com.model.SerialMaker;
import belvador.com.model.SerialObjException;
import belvador.com.model.test.Customer;

/**
 * Short example of an order exchange on the loopback address: the server side sends
 * every order back executed with its object, the client side sends the demo customer.
 */
public class OrderEcho {

	/**
	 * Server side : answer each order read with its own object, until the client disconnects.
	 * @param server The server socket to accept the client on
	 * @param log A logger for the connexion
	 */
	private static void echo(ServerSocket server, Logger log) {
		// accept blocks until the client side connects; the socket is closed when the loop ends or
		// fails.
		try (Socket soc = server.accept()) {
			InternalConnexion con = new InternalConnexion(soc, log);
			DistributedOrder order = con.readOrder();
			// The loop stops on a null read or on the EOF_CONNECT order, and that closing order is
			// never answered.
			while (order != null && !order.getOrder().equals(DistributedOrder.EOF_CONNECT)) {
				order.setResultData(order.getObject(), false);
				con.writeOrder(order);
				order = con.readOrder();
			}
		} catch (IOException | NetworkException e) {
			// Errors are only printed, so the thread still ends and main's join returns.
			e.printStackTrace();
		}
	}

	public static void main(String[] args) throws IOException, InterruptedException, NetworkException, SerialObjException {
		Logger log = Logger.getLogger(OrderEcho.class.getName());
		// Port 0 lets the system pick a free port, read back with getLocalPort below.
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
		// The socket is bound before the echo thread starts, so the client can connect even before
		// accept runs.
		try (ServerSocket server = new ServerSocket(port, 1, InetAddress.getLoopbackAddress())) {
			// The server answers on its own thread because the execute call below blocks until the
			// reply comes back.
			Thread side = new Thread(() -> echo(server, log));
			side.start();

			Connexion con = Connexion.getSession(server.getLocalPort(), "localhost", log);
			DistributedOrder reply = con.execute(new DistributedOrder("echo", "1", SerialMaker.getSerialObject(Customer.getDefault())));
			System.out.println(reply);
			System.out.println(SerialMaker.getDataObject(reply.getObject(), null));
			con.closeConnexion();
			// Waits until the echo loop has read the end of the connexion.
			side.join();
		}
	}
}
