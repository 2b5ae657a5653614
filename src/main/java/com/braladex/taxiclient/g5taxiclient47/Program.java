/*
 * Supplies the app-wide settings (map centre, zoom, purchases, currency sign and word forms) to
 * the base app class before it starts.
 */
package com.braladex.taxiclient.g5taxiclient47;

import app.core.TaxiApp;
import app.location.GeoPoint;

public class Program extends TaxiApp {
    @Override
    public void onCreate() {
        Settings settings = new Settings();
        settings.defaultCenter = new GeoPoint(71.4184, 51.1299);
        settings.zoomLevel = 13;
        settings.purchasesEnabled = true;
        settings.currencySign = "₸";
        settings.rubleForms = new String[] { "тенге", "тенге", "тенге",};
        settings.kopeckForms = new String[] { "", "", "",};
        // Assigned before super.onCreate(), so the settings are already in place when the parent's
        // startup runs.
        this.settings = settings;
        super.onCreate();
    }
}
