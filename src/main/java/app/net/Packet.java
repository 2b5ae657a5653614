/*
 * Holds one received frame: its type byte, plus decoded text or raw data.
 */
package app.net;

public class Packet {
    public int type;
    public String text;
    public byte[] data;
}
