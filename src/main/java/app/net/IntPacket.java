/*
 * Packet whose first four data bytes hold a little-endian int.
 */
package app.net;

public class IntPacket extends Packet {
    public int getValue() {
        ByteStream ms = new ByteStream(data);
        return ms.readInt();
    }
}
