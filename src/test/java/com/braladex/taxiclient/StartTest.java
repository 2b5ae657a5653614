/*
 * Tests of startup and of the plain socket connection. The first launches the app and waits until
 * the drawer menu holds items that depend on the server's session data. It then opens the drawer,
 * draws the window into a bitmap while the drawer slides, and saves the last frame as a PNG. The
 * second uses SocketClient on its own against a loopback server socket that accepts and closes at
 * once. It checks that the listener hears the connection go up and then down.
 */
package com.braladex.taxiclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.braladex.taxiclient.utils.Navigator;

import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.Test;

import app.core.TaxiApp;
import app.net.IntPacket;
import app.net.PacketListener;
import app.net.SocketClient;

public class StartTest extends AppTestBase {

    @Test
    public void startGetsSessionAndShowsDrawerMenu() throws Exception {
        launch();
        // The dispatcher item needs the taxi services that sessionInit brought.
        waitUntil(() -> menu().contains("Позвонить диспетчеру"));
        // The first taxi service and its dispatcher phone come from the session data the server
        // sent.
        assertEquals("+77172555555", TaxiApp.dataManager.getTaxiServices().get(0).phone);
        assertTrue(menu().contains("Заказать такси"));
        assertTrue(menu().contains("О программе"));
        assertNotNull(activity.getSupportActionBar());
        Navigator.openMenu();
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        View root = activity.getWindow().getDecorView();
        // Needs the decor view already laid out: a zero width or height makes createBitmap throw
        // IllegalArgumentException.
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        // The drawer slides as it is drawn.
        waitUntil(() -> {
            // Redrawn on every poll, so the bitmap holds the frame in which the drawer was found
            // open.
            root.draw(new Canvas(shot));
            return drawer.isDrawerOpen(GravityCompat.START);
        });
        // The path is relative to the working directory; FileOutputStream throws
        // FileNotFoundException if target does not exist.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            // PNG is lossless, so the quality 100 is ignored.
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void plainConnectionNoticesServerClosing() throws Exception {
        // A one-element array, so that the anonymous listener can write the flag.
        boolean[] connected = {false};
        SocketClient<IntPacket> client = new SocketClient<>(new PacketListener<IntPacket>() {
            @Override
            public void onPacket(IntPacket packet) {
            }

            @Override
            public void onConnectionChanged(boolean up) {
                connected[0] = up;
            }
        }, IntPacket.class);
        // Port 0 lets the system choose a free port; the socket listens on loopback only, with a
        // backlog of one.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            client.connect(server.getInetAddress().getHostAddress(), String.valueOf(server.getLocalPort()), null);
            // The accepted connection is closed at once, so the client's next reads find the
            // stream ended.
            server.accept().close();
            // The listener has already reported the connection as up by the time the server has
            // accepted it.
            assertTrue(connected[0]);
            // Reads until the client notices the closure; the bound of 20 keeps the test from
            // spinning for ever if it never does.
            for (int i = 0; i < 20 && client.isConnected(); i++) {
                client.readAvailable();
            }
        }
        assertFalse(client.isConnected());
        assertFalse(connected[0]);
    }
}
