package com.braladex.taxiclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.braladex.taxiclient.utils.Navigator;

import java.io.FileOutputStream;

import org.junit.Test;

import app.core.TaxiApp;

public class StartTest extends AppTestBase {

    @Test
    public void startGetsSessionAndShowsDrawerMenu() throws Exception {
        launch();
        // The dispatcher item needs the taxi services that sessionInit brought.
        waitUntil(() -> menu().contains("Позвонить диспетчеру"));
        assertEquals("+77172555555", TaxiApp.dataManager.getTaxiServices().get(0).phone);
        assertTrue(menu().contains("Заказать такси"));
        assertTrue(menu().contains("О программе"));
        assertNotNull(activity.getSupportActionBar());
        Navigator.openMenu();
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        View root = activity.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        // The drawer slides as it is drawn.
        waitUntil(() -> {
            root.draw(new Canvas(shot));
            return drawer.isDrawerOpen(GravityCompat.START);
        });
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
