package com.braladex.taxiclient.g5taxiclient47;

import app.core.TaxiApp;
import app.location.GeoPoint;

public class Program extends TaxiApp {
    @Override
    public void onCreate() {
        Settings settings = new Settings();
        settings.center = new GeoPoint(71.4184, 51.1299);
        settings.zoom = 13;
        settings.enabled = true;
        settings.currency = "₸";
        settings.currencyNames = new String[] { "тенге", "тенге", "тенге",};
        settings.currencySymbols = new String[] { "", "", "",};
        // Settings are stored on the app before super.onCreate() runs, so the base startup already
        // finds them set.
        this.settings = settings;
        super.onCreate();
    }
}
