/*
 * Callbacks SocketClient makes for each parsed packet and on each connect or disconnect.
 */
package app.net;

public interface PacketListener<T extends Packet> {
    void onPacket(T packet);

    void onConnectionChanged(boolean connected);
}
