/*
 * Holds a city identity parsed from XML or built from a comma-separated ID string, and derives
 * display parts from that string by splitting on commas. Cities compare by ID only.
 */
package app.core;

import android.text.TextUtils;

import app.xml.XmlUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.Element;

public class City implements Serializable {
    public String id;
    public String name;
    public String fullName;

    /** в милисекундах */
    public long timeZoneOffset;

    /**
     * Drops the last comma part and joins the rest with ", ", optionally reversed; with two or
     * fewer parts the result is empty. E.g. "Region,District,Town" gives "Region, District", or
     * "District, Region" when inverted. Parts are not trimmed.
     */
    public static String joinCityParts(String s, boolean invert) {
        String[] ss = s.split(",");
        if (ss.length > 2) {
            List<String> list = new ArrayList<String>(Arrays.asList(Arrays.copyOf(ss, ss.length - 1)));
            if (invert) {
                Collections.reverse(list);
            }
            return TextUtils.join(", ", list);
        }
        return "";
    }

    public static City fromXml(Element cityPart) throws Exception {
        City city;
        final String cityId = XmlUtils.getStringAttribute(cityPart, "cityId", "");
        // A missing or empty cityId selects the separate id and name attributes; otherwise the
        // compound ID supplies both.
        if (TextUtils.isEmpty(cityId)) {
            city = new City();
            city.id = XmlUtils.getRequiredAttribute(cityPart, "id");
            city.name = XmlUtils.getRequiredAttribute(cityPart, "name");
        } else {
            city=new City(cityId);
        }
        // fullName falls back to the ID when the attribute is absent.
        city.fullName = XmlUtils.getStringAttribute(cityPart, "fullName", city.id);
        city.timeZoneOffset = XmlUtils.getLongAttribute(cityPart, "timeZone", 25200000);
        return city;
    }

    public City copy() {
        City city = new City();
        city.id = id;
        city.name = name;
        city.fullName = fullName;
		city.timeZoneOffset = timeZoneOffset;
        return city;
    }

    public boolean isSameCity(City city2) {
        if(city2 == null) {
            return false;
        }
        return TextUtils.equals(this.id, city2.id);
    }

    public City() {
    }

    public City(String cityId) {
        this.id = cityId;
        this.fullName = cityId;
        String[] ss = cityId.split(",");
        // The name is the trimmed last part: "Region, Town" gives "Town", and a string with no
        // comma becomes its own name.
        this.name = ss[ss.length - 1].trim();
    }

    public String getDistrictPath() {
        return joinCityParts(id,false);
    }
}
