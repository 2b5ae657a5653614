/*
 * SocketClient for IntPacket frames; it sends an int request id followed by UTF-8 text as a type-6
 * frame, which parsePacket splits into data and text.
 */
package app.net;

import java.io.UnsupportedEncodingException;

public class TextConnection extends SocketClient<IntPacket> {
    public TextConnection(PacketListener<IntPacket> listener, Class<IntPacket> type) {
        super(listener, type);
    }

    public void sendTextMessage(String text, int requestId) throws UnsupportedEncodingException {
        // Only an initial size; the stream grows if the UTF-8 bytes need more.
        ByteStream ms = new ByteStream(4 + text.length() * 2);
        ms.writeInt(requestId);

        ms.writeBytes(text.getBytes("UTF-8"));

        sendPacket(ms.toByteArray(), (byte) 6);
    }
}
