/*
 * Runs a background loop that keeps one text connection open and sends queued requests one at a
 * time, accepting a reply only if it carries the sequence number of the last send. start stores a
 * default and an alternate host and launches the thread. Every 100 ms the loop connects if needed,
 * lets the subclass queue work through processOutgoing, sends the next request, and then polls for
 * replies and timeouts. Callers may use enqueue from any thread; the queue and current request are
 * guarded by this object's monitor. A loop error, a disconnect or a 20 second wait closes the
 * connection, and closing cancels every current and queued request through onRequestCancelled.
 */
package app.net.tcp;

import android.text.TextUtils;

import app.net.IntPacket;
import app.net.PacketListener;
import app.net.TextConnection;
import app.util.AppUtils;

import java.io.UnsupportedEncodingException;
import java.security.cert.Certificate;
import java.util.ArrayList;

public abstract class TcpClient implements Runnable, PacketListener<IntPacket> {

	/**
	 * Replaced on each connect attempt and set to null whenever the connection is reset; the loop
	 * treats null as not connected.
	 */
	private TextConnection connection;
	private Thread thread;

	/**
	 * The pair in use; empty strings mean none is chosen yet, so tryConnect picks one through
	 * selectHost.
	 */
	String host = "";
	String port = "";
	
	String defaultHost = "";
	String defaultPort = "";	
	
	String altHost = "";
	String altPort = "";

	/**
	 * Read only in onPacket; when true, an unmatched or malformed packet closes the connection,
	 * which cancels all requests.
	 */
	boolean reconnectOnError = false;

	// ------------------------------------------------------------------------	
	// implemented by descendant    
	// ------------------------------------------------------------------------
	protected abstract void processOutgoing();
	/**
	 * Called from onPacket with the request that a reply packet answered and the packet's text.
	 */
	protected abstract void onResponse(Request request, String response);
	/**
	 * Called once for each current and pending request that clearRequests drops, while this
	 * object's lock is held.
	 */
	protected abstract void onRequestCancelled(Request request);

	protected void onStart() { };
	protected void onStop() { };

	// ------------------------------------------------------------------------                
	private boolean stopped = false;
	/**
	 * The one request already sent and awaiting a reply; while it is set, sendNext sends nothing
	 * else.
	 */
	private Request currentRequest = null;
	private ArrayList<Request> pendingRequests = new ArrayList<Request>();
	/**
	 * Incremented before each send and sent along with the key, so a reply counts as the answer
	 * only if it carries the latest value.
	 */
	private int requestSequence = 0;
	private Certificate certificate = null;

	// ------------------------------------------------------------------------
	private void ensureConnected() throws Exception {
		// Reconnects when there is no connection or it reports being disconnected; tryConnect
		// throws on failure, and the loop catches it.
		if (connection == null || !connection.isConnected()) {
			tryConnect();
		}
	}

	// ------------------------------------------------------------------------
	private void checkRequestTimeout() {		
		// check incoming messages
		if (connection != null) {
			// Lets the connection deliver incoming packets, which arrive through onPacket.
			connection.readAvailable();
		}

		if (currentRequest != null) {
			long diff = System.currentTimeMillis() - currentRequest.timestamp;
			// The age is measured from the request's creation, not from its send. For example, a
			// request created at t and sent at t+15s is dropped at t+20s, only 5 s after it was
			// sent. Closing cancels it and the rest of the queue.
			if (diff > 1000 * 20) {
				closeConnection();				
			}
		}
	}

	// ------------------------------------------------------------------------
	private void resetConnection() {
		connection = null;
		// Dropping the connection cancels every request, because replies to them can no longer
		// arrive.
		clearRequests();
	}

	// ------------------------------------------------------------------------
	private void sendNext() throws UnsupportedEncodingException {
		Request request = null;

		// The next request is chosen under the lock so it stays consistent with enqueue and
		// clearRequests; the send itself happens outside the lock.
		synchronized (this) {
			if (currentRequest != null)
				return;

			if (pendingRequests.size() == 0)
				return;

			// Takes the head of the queue, which is the oldest request unless one was enqueued
			// with putToFront.
			currentRequest = pendingRequests.remove(0);
			request = currentRequest;
		}
		// Sequence numbers start at 1 with the first send and are not reset on reconnect or
		// restart.
		connection.sendTextMessage(request.key, ++requestSequence);		
	}

	// ------------------------------------------------------------------------        
	@Override
	public void onConnectionChanged(boolean connected) {
		// Only a disconnect needs work; a connect notice changes nothing here.
		if (!connected) {
			resetConnection();
		}
	}

	// ------------------------------------------------------------------------
	public void clearRequests() {
		// Each request is reported as cancelled before it leaves. If a callback throws, the
		// finally block still empties the queue, so the remaining requests are dropped without a
		// callback.
		try {
			synchronized (this) {
				if (currentRequest != null)
					onRequestCancelled(currentRequest);

				while (pendingRequests.size() > 0) {
					onRequestCancelled(pendingRequests.remove(0));
				}
			}
		} catch (Exception e) {
			AppUtils.logDebug("Clear requests error.");				
		} finally {
			currentRequest = null;
			pendingRequests.clear();
		}
	}

	// ------------------------------------------------------------------------
	public void enqueue(Request newRequest, boolean putToFront) {
		synchronized (this) {
			// A request matching one already pending is dropped silently. The current, already
			// sent request is not checked, so its key can be queued again while it waits.
			for (Request r : pendingRequests) {
				if (r.matches(newRequest))
					return;
			}

			// putToFront makes this request the next one that sendNext picks.
			if (putToFront) {
				pendingRequests.add(0, newRequest);
			} else {
				pendingRequests.add(newRequest);
			}
		}
	}

	// ------------------------------------------------------------------------
	@Override
	public void onPacket(IntPacket packet) {
		try {
			// only packets of type 6 are handled
			if (packet.type != 6) {
				throw new Exception("Unknown packet type " + packet.type);
			}

			// A packet that arrives while nothing is outstanding is ignored without an error.
			if (currentRequest == null)
				return;

			int requestId = packet.getValue();
			// Only a reply carrying the number of the last send is accepted; for example, after
			// send 7, a packet with value 6 is rejected.
			if (requestId != this.requestSequence) {
				throw new Exception("Sequence violation, requestId: " + requestId);						
			}

			// The answered request is no longer current, so a clear made while it is handled does not report it as lost.
			Request answered = currentRequest;
			currentRequest = null;
			onResponse(answered, packet.text);

		} catch (Exception e) {
			// A packet that answers nothing leaves the current request waiting for its own reply
			// or its timeout, which cancels it.
			AppUtils.logDebug("OnPacket " + e.getMessage());
			synchronized (this) {
				if (reconnectOnError) {
					closeConnection();
				}
			}	        
		}		
	}

	// ------------------------------------------------------------------------
	protected void tryConnect() throws Exception {

		// An unset host or port selects the default pair first.
		if (host.length() == 0 || port.length() == 0)			
			selectHost();

		// The other pair is chosen before throwing, so the next loop pass tries it. For example,
		// if the default fails, the alternate is tried next, then the default again.
		if (!openConnection()) {
			selectHost();
			throw new Exception("Connection failed");
		}
	}
	
	// ------------------------------------------------------------------------
	public void start(String defaultHost, String defaultPort, String altHost, String altPort, Certificate certificate) {
		try {
			// A second start while running is ignored; stop clears thread so that start can run
			// again.
			if (thread != null)
				return;
			
			this.defaultHost = defaultHost;
			this.defaultPort = defaultPort;
			
			this.altHost = altHost;
			this.altPort = altPort;
			
			this.certificate = certificate;

			// Clearing the host and port makes the first connection attempt use the default pair.
			host = "";
			port = "";
			stopped = false;
			thread = new Thread(this);
			thread.start();

			onStart();
		} catch (Exception ignore) {
			AppUtils.logDebug("TcpClient Start error. " + ignore.getMessage());
		}
	}

	// ------------------------------------------------------------------------
	public void stop() {        
		try {
			// The loop checks this flag on every pass, so it ends within about one 100 ms sleep
			// plus the step in progress.
			stopped = true;
				
			if (thread != null) {

				// Joining from the loop thread itself would only stall it, so in that case the
				// flag alone ends the loop.
				if (thread != Thread.currentThread()) {
					// Waits up to 3000 ms for the loop, which closes the connection as it exits,
					// then interrupts a loop that is still alive.
					thread.join(3000);
				
					if (thread.isAlive())
						thread.interrupt();
				}
				
				thread = null;
			}

			onStop();
			
			AppUtils.logDebug("thread stopped");

		} catch (Exception ignore) {
			AppUtils.logDebug("TcpClient Stop error.");
		}
	}
		
	// ------------------------------------------------------------------------
	public void selectHost() {
		// Switches to the alternate only when the current pair is the default and the alternate
		// host and port are both set; any other state, including empty, returns to the default.
		// For example, default gives alternate, alternate gives default, and with no alternate the
		// result is always default.
		boolean altSelected = 
				TextUtils.equals(host, defaultHost) && 
				TextUtils.equals(port, defaultPort) &&
				!TextUtils.isEmpty(altHost) && 
				!TextUtils.isEmpty(altPort);
		
		host = altSelected ? altHost : defaultHost;
		port = altSelected ? altPort : defaultPort;
    }

	// ------------------------------------------------------------------------
	@Override
	public void run() {
		try {
			// Any step may throw; a failure closes the connection, which cancels all requests, and
			// the loop retries after the next sleep.
			while (!stopped) {
				try {
					Thread.sleep(100);

					// prepare connection
					ensureConnected();

					processOutgoing();

					// prepare to send
					sendNext();

					// receive, close the connection on request timeout
					checkRequestTimeout();

				} catch (Exception ignore) {
					AppUtils.logDebug("Net loop exception: " + ignore.getMessage() + " . Stack: " + ignore.getStackTrace());
					closeConnection();
				}
			}		
			// Leaving the loop closes the connection, so any pending requests are cancelled.
			closeConnection();

		} catch (Exception e) {
			AppUtils.logDebug("Net thread exception: " + e.getMessage() + " . Stack: "+ e.getStackTrace());
		}
	}

	// ------------------------------------------------------------------------
	boolean openConnection() {
		try {
			// A new connection is made for each attempt, with this client passed as its listener
			// for packets and connection changes.
			connection = new TextConnection(this, IntPacket.class);			
			connection.connect(host, port, certificate);
			
			return true;

		} catch (Exception e) {
			closeConnection();
			AppUtils.logDebug("TcpClient Connect error.");
			
			return false;
		}
	}

	// ------------------------------------------------------------------------
	public void closeConnection() {
		// Disconnect errors are ignored, and resetConnection always runs, so connection becomes
		// null and every request is cancelled.
		try {
			if (connection != null) {
				connection.disconnect();
			}
		} catch (Exception ignore) {

		} finally {
			resetConnection();
		}
	}
}
