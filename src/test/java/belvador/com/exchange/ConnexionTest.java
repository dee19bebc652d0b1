package belvador.com.exchange;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.logging.Logger;

import org.junit.Test;

import belvador.com.model.SerialMaker;
import belvador.com.model.SerialObj;
import belvador.com.model.test.Customer;

public class ConnexionTest {

	private static final Logger LOG = Logger.getLogger(ConnexionTest.class.getName());

	private ServerSocket server;
	/**
	 * Set by the server thread and read by the test only after join.
	 */
	private InternalConnexion side;

	// server side: echoes each order with its object, refuses the "refuse" order
	private Thread serve() throws Exception {
		server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		Thread thread = new Thread(() -> {
			try (Socket soc = server.accept()) {
				side = new InternalConnexion(soc, LOG);
				DistributedOrder order = side.readOrder();
				// The closing order is not answered, which is why its execute returns null.
				while (order != null && !order.getOrder().equals(DistributedOrder.EOF_CONNECT)) {
					// This order is answered with an error instead of a result.
					if (order.getOrder().equals("refuse"))
						order.setError("refused");
					else
						order.setResultData(order.getObject(), false);
					side.writeOrder(order);
					order = side.readOrder();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		thread.start();
		return thread;
	}

	@Test
	public void orderComesBackExecutedWithItsObject() throws Exception {
		Thread thread = serve();
		Connexion con = Connexion.getSession(server.getLocalPort(), "localhost", LOG);
		SerialObj cust = SerialMaker.getSerialObject(Customer.getDefault());

		DistributedOrder reply = con.execute(new DistributedOrder("echo", "1", cust));
		assertTrue(reply.isSuccess());
		assertEquals(SerialMaker.getString(cust), SerialMaker.getString(reply.getObject()));

		reply = con.execute(new DistributedOrder("refuse", "2"));
		assertFalse(reply.isSuccess());
		assertEquals("refused", reply.getError());

		// The closing order gets no reply and closes the client connexion.
		assertNull(con.execute(new DistributedOrder(DistributedOrder.EOF_CONNECT, "3")));
		assertTrue(con.isClosed());
		// Bounded wait so a stuck server thread cannot hang the test.
		thread.join(5000);
		server.close();
		// One action for each of the three orders, the closing one included.
		assertEquals(3, side.getNbActions());
	}

	@Test(expected = NetworkException.class)
	public void sessionWithoutServerIsRefused() throws Exception {
		// Binding then closing gives a port with nothing listening.
		ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		free.close();
		Connexion.getSession(free.getLocalPort(), "localhost", null);
	}
}
