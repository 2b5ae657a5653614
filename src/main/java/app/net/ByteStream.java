/*
 * Growable byte buffer with separate read and write positions: writes append at writePos and grow
 * the array as needed, reads consume from readPos, and ints use 4-byte little-endian order.
 * SocketClient builds and parses its frames with it.
 */
package app.net;

/**
 * For working with bytes
 */
public class ByteStream {
    private byte[] data;
    private int writePos = 0, readPos = 0;

    public ByteStream() {
        data = new byte[32];
    }

    public ByteStream(int len) {
        data = new byte[len];
    }

    /**
     * Wraps the given array for reading without copying it; writePos starts at 0.
     */
    public ByteStream(byte[] data) {
        this.data = data;
    }

    /**
     * Grows to the larger of double the size and the exact need: with 32 bytes, writePos 30 and 4
     * more, it grows to 64; with 100 more, it grows to 130.
     */
    private void ensureCapacity(int dataLen) {
        if (writePos + dataLen > data.length) {
            int newLen = dataLen + writePos > data.length * 2 ? dataLen + writePos : data.length * 2;
            byte[] newData = new byte[newLen];
            System.arraycopy(data, 0, newData, 0, data.length);
            data = newData;
        }
    }

    /**
     * Copies only bytes 0 to writePos and ignores readPos.
     */
    public byte[] toByteArray() {
        byte[] res = new byte[writePos];
        System.arraycopy(data, 0, res, 0, writePos);
        return res;
    }


    /**
     * Returns 0..255, so a stored -1 comes back as 255.
     */
    public int readUnsignedByte() {
        int b = data[readPos++];
        b = (byte) (b & 0xff);
        return b < 0 ? b + 0x100 : b;
    }

    public byte[] readBytes(int length) {
        byte[] v = new byte[length];
        System.arraycopy(data, readPos, v, 0, length);
        readPos += length;
        return v;
    }

    /**
     * Integer from 4 bytes in Little-Endian order
     */
    public int readInt() {
        // Example: bytes 01 02 00 00 give 513.
        int value = 0;
        value += (0x000000ff & data[readPos++]);
        value += (0x0000ff00 & (data[readPos++] << 8));
        value += (0x00ff0000 & (data[readPos++] << 16));
        value += (0xff000000 & (data[readPos++] << 24));
        return value;
    }

    /**
     * Writes byte to data
     */
    public void writeByte(int v) {
        ensureCapacity(1);
        // Maps 128..255 to the signed byte with the same bits, so 200 is stored as -56.
        if (v > 127) v -= 256;
        data[writePos++] = (byte) v;
    }

    /**
     * Writes sequence of bytes to data
     */
    public void writeBytes(byte[] value) {
        ensureCapacity(value.length);
        for (byte b : value) {
            data[writePos++] = b;
        }
    }

    /**
     * Writes int to data using Little-Endian order
     */
    public void writeInt(int v) {
        ensureCapacity(4);
        data[writePos++] = (byte) (v);
        data[writePos++] = (byte) (v >>> 8);
        data[writePos++] = (byte) (v >>> 16);
        data[writePos++] = (byte) (v >>> 24);
    }
}
