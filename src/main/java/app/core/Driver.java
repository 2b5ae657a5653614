/*
 * Holds a driver's name, car details and optional position, and builds a one-line car description
 * from the details.
 */
package app.core;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import app.location.GeoPoint;

public class Driver implements Serializable {
    public String name;
    public String licencePlate;
    public String color;
    public String model;
    public GeoPoint position;

    /**
     * Joins model, colour and plate in that order with ", ", skipping null or empty parts; if
     * every part is empty the result is an empty string.
     */
    public String describe() {
        List<String> list = new ArrayList<>();
        if (!TextUtils.isEmpty(model))
            list.add(model);
        if (!TextUtils.isEmpty(color))
            list.add(color);
        if (!TextUtils.isEmpty(licencePlate))
            list.add(licencePlate);
        return TextUtils.join(", ", list);
    }
}
