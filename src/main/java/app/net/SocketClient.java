/*
 * Keeps one plain TCP or TLS connection and turns its bytes into typed packets. connect stores the
 * socket and streams; each readAvailable call does one short read, appends to a pending buffer and
 * passes every complete frame from parsePacket to the listener. A frame is a 0x68 signature byte,
 * a type byte, a 4-byte little-endian length and the payload, the same layout sendPacket writes.
 * Read, parse and write errors all disconnect, which clears the buffer and tells the listener.
 */
package app.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Arrays;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import app.util.AppUtils;

public class SocketClient<T extends Packet> {
    private Socket socket = null;
    private InputStream input;
    private OutputStream output;
    /**
     * Received bytes not yet parsed; null before the first read and after disconnect, and an empty
     * array when a frame ends exactly at the end of the data.
     */
    private byte[] buffer;

    /**
     * parsePacket creates each packet from this, so T needs an accessible no-argument constructor.
     */
    private Class<T> type;

    /**
     * Set by connect from whether a certificate was given; it selects how readAvailable sizes its
     * reads.
     */
    private boolean secure;

    private PacketListener<T> listener;

    public SocketClient(PacketListener<T> listener, Class<T> type) {
        this.listener = listener;
        this.type = type;
    }

    /**
     * Closes output, then input, then the socket; a failed stream close is logged and the rest
     * still close. Nulls are skipped, so it also handles a connection that connect only half
     * opened.
     */
    private void closeQuietly(Socket socket, InputStream input, OutputStream output) {
        try {
            if (output != null) try {
                output.close();
            } catch (Exception ex) {
                AppUtils.logDebug("outputStream.close error. " + ex.getMessage());
            }
            if (input != null) try {
                input.close();
            } catch (Exception ex) {
                AppUtils.logDebug("inputStream.close error. " + ex.getMessage());
            }
            if (socket != null) {
                socket.close();
            }
        } catch (Exception e) {
            AppUtils.logDebug("CloseSocketAndStreams error. " + e.getMessage());
        }
    }

    public void connect(String address, String port, Certificate certificate) throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        String hostAndPort = address + ":" + port;

        AppUtils.logDebug("Connecting to server " + hostAndPort);

        InputStream inputStream = null;
        OutputStream outputStream = null;
        Socket socket = null;
        // A null certificate selects a plain socket; any other value selects TLS.
        boolean secure = certificate != null;
        this.secure = secure;

        try {
            if (!secure) {
                socket = new Socket(address, Integer.parseInt(port));
            } else {
                // Trust only the given certificate
                KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
                // Loading with nulls creates an empty keystore, so the entry added next is its
                // only certificate.
                keyStore.load(null, null);
                keyStore.setCertificateEntry("ca", certificate);

                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                tmf.init(keyStore);

                SSLContext context = SSLContext.getInstance("TLS");
                context.init(null, tmf.getTrustManagers(), null);
                SSLSocketFactory secureFactory = context.getSocketFactory();

                socket = secureFactory.createSocket(address, Integer.parseInt(port));

                ((SSLSocket) socket).setSoTimeout(8000);
            }
            // Close waits up to 5 seconds for unsent data, and no-delay sends small frames at once
            // instead of batching them.
            socket.setSoLinger(true, 5);
            socket.setKeepAlive(true);
            socket.setTcpNoDelay(true);

            outputStream = socket.getOutputStream();
            inputStream = socket.getInputStream();

            // After setup, reads time out after 100 ms, so readAvailable does not block for long.
            socket.setSoTimeout(100);

        } catch (Exception ex) {
            // Releases whatever was opened before the failure and rethrows; the fields keep their
            // earlier values.
            closeQuietly(socket, inputStream, outputStream);
            throw ex;
        }

        // Fields are set only after setup succeeds and before the listener is told, so a listener
        // can send right away.
        this.socket = socket;
        this.input = inputStream;
        this.output = outputStream;

        AppUtils.logDebug("Server connected by socket. Address " + hostAndPort);

        if (listener != null) {
            listener.onConnectionChanged(true);
        }
    }

    /**
     * Returns early when not connected, so the listener hears false only once per connection even
     * if several errors call this.
     */
    public void disconnect() {
        if (this.socket == null)
            return;

        closeQuietly(socket, input, output);

        this.socket = null;
        // Dropping the buffer keeps a partial frame from this connection out of the next one.
        this.buffer = null;
        this.input = null;
        this.output = null;

        if (listener != null) {
            listener.onConnectionChanged(false);
        }
    }

    public boolean isConnected() {
        return this.socket != null;
    }

    public void readAvailable() {
        try {
            if (!this.isConnected()) return;
            byte[] incoming;
            int count = 0;

            // TLS reads up to 8192 bytes per call; a timeout only means nothing arrived within 100
            // ms.
            if (secure) {
                try {
                    incoming = new byte[8192];
                    count = input.read(incoming);
                } catch (SocketTimeoutException ex) {
                    return;
                }
            } else {
                // Plain sockets read what available() reports, or wait up to the socket timeout for
                // one byte, so a closed connection reads -1.
                int len = Math.max(input.available(), 1);
                incoming = new byte[len];
                try {
                    count = input.read(incoming);
                } catch (SocketTimeoutException ex) {
                    return;
                }
            }
            // A -1 count from a closed stream passes this check and makes the buffer steps below
            // throw, so the catch disconnects.
            if (count == 0) return;

            if (this.buffer == null) {
                // A full read is kept as it is; a short one is trimmed so the buffer length equals
                // the pending data.
                if (count == incoming.length)
                    this.buffer = incoming;
                else {
                    this.buffer = new byte[count];
                    System.arraycopy(incoming, 0, this.buffer, 0, count);
                }
            } else {
                byte[] joined = new byte[this.buffer.length + count];

                System.arraycopy(this.buffer, 0, joined, 0, this.buffer.length);
                System.arraycopy(incoming, 0, joined, this.buffer.length, count);
                this.buffer = joined;
            }

            T packet;
            // Loops because one read can hold several frames; a partial frame stays in the buffer
            // for the next call.
            while ((packet = parsePacket()) != null) {
                if (this.listener != null)
                    this.listener.onPacket(packet);
            }
        } catch (Exception ex) {
            this.disconnect();
        }
    }

    /**
     * Returns null until the buffer holds the 6-byte header and the whole payload. Example: 68 03
     * 04 00 00 00 followed by four bytes yields a type-3 packet and leaves an empty buffer; with
     * only two payload bytes it returns null and keeps all 8.
     */
    private T parsePacket() throws Exception {
        if (buffer == null) return null;
        if (buffer.length < 6) return null;

        ByteStream ms = new ByteStream(buffer);
        int sign = ms.readUnsignedByte();
        if (sign != 0x68)
            throw new Exception("Invalid signature: " + buffer[0]);

        int dataType = ms.readUnsignedByte();

        int dataLen = ms.readInt();
        if (dataLen < 0)
            throw new Exception("Invalid data length: " + dataLen);

        if (buffer.length - 6 < dataLen)
            return null;

        byte[] data = ms.readBytes(dataLen);
        // Consumes this frame and keeps any bytes of the next one.
        buffer = Arrays.copyOfRange(buffer, 6 + dataLen, buffer.length);

        T packet = this.type.newInstance();
        packet.type = dataType;

        switch (dataType) {
            case 1:
                packet.data = data;
                break;
            case 2:
                packet.text = new String(data, "Cp1251");
                break;
            case 3: // string as UTF-8
                packet.text = new String(data, "UTF-8");
                break;

            case 6: // int + string
                // The leading int, which IntPacket.getValue reads, goes to data, and the remaining
                // bytes are decoded as UTF-8 text.
                packet.data = Arrays.copyOfRange(data, 0, 4);
                packet.text = new String(Arrays.copyOfRange(data, 4, data.length), "UTF-8");
                break;
            default:
                throw new Exception("Unknown packet date type: " + dataType);
        }
        return packet;
    }

    /**
     * Frames the payload in the layout parsePacket expects; returns false when not connected or
     * when writing fails, and a failed write also disconnects.
     */
    protected boolean sendPacket(byte[] data, byte messageType) {
        try {
            if (!this.isConnected())
                return false;
            ByteStream ms = new ByteStream();
            ms.writeByte(0x68);
            ms.writeByte(messageType);
            ms.writeInt(data.length);
            ms.writeBytes(data);
            byte[] packet = ms.toByteArray();
            output.write(packet);
            output.flush();
            return true;
        } catch (Exception ex) {
            this.disconnect();
            return false;
        }
    }
}
