/*
 * Models one trip point (a street address, a named object or a map position inside a city) and
 * turns it into display text. fromXml fills an instance from an XML element, copy duplicates it,
 * and reset clears it but keeps the city. Every text method goes through buildAddress, whose flags
 * control the city prefix and the object name. Several methods compare the city with
 * TaxiApp.session.cityId, so the same location reads differently when the session city changes.
 * hasPosition, hasObjectName, hasAnyData and isEmptyLocation decide which text getTitle and
 * getDetailsText produce.
 */
package app.core;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import java.io.Serializable;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import app.location.GeoPoint;
import app.util.AppUtils;
import app.xml.XmlUtils;

public class Address implements Serializable {
    /**
     * May be null, as on a fresh instance; copy then fails, while buildAddress, getDetailsText and
     * getCityCode check for null.
     */
    public City cityInfo;
    public String streetName = "";
    public String house = "";
    public String objectName = "";
    /**
     * Compared by isSameAs and set back to 0 by reset; nothing here interprets its value.
     */
    public int type;
    public String typeName = "";
    public String entrance = "";
    public String position;  // строка координат, разбирается через GeoPoint.parse
    public boolean supportedCity;
    /**
     * Takes part in isSameAs, so two otherwise equal locations differ when only one of them is
     * selected.
     */
    public boolean selected;

    /**
     * cityInfo is kept, so a reset location stays in its city.
     */
    public void reset() {
        streetName = "";
        house = "";
        objectName = "";
        entrance = "";
        position = "";
        supportedCity = false;
        type = 0;
        typeName = "";
        selected = false;
    }

    /**
     * Each entry is rendered by getFullAddress, so a location outside the session city carries its
     * city name in the joined text.
     */
    public static String joinLocations(List<Address> locations) {
        String result = "";
        // Addresses are separated by "; ", and an empty list gives "".
        for (Address loc : locations) {
            if (result != "") {
                result += "; ";
            }
            result += loc.getFullAddress();
        }
        return result;
    }

    /**
     * Every attribute is read with an explicit default, "" for text and 0 for type, so an element
     * that lacks one still yields a usable location.
     */
    public static Address fromXml(Element element) throws Exception {
        Address loc = new Address();
        loc.objectName = XmlUtils.getStringAttribute(element, "objectName", "");
        loc.type = XmlUtils.getIntAttribute(element, "type", 0);
        loc.typeName = XmlUtils.getStringAttribute(element, "typeName", "");
        loc.streetName = XmlUtils.getStringAttribute(element, "streetName", "");
        loc.house = XmlUtils.getStringAttribute(element, "house", "");
        loc.position = XmlUtils.getStringAttribute(element, "position", "");
        loc.entrance = XmlUtils.getStringAttribute(element, "entrance", "");
        // A location without this attribute is treated as being in a supported city.
        loc.supportedCity = XmlUtils.getBooleanAttribute(element, "supportedCity", true);

        NodeList cityNode = element.getElementsByTagName("city");
        // getElementsByTagName searches all descendants. With no city element, the city is read
        // from the location element's own attributes.
        Element cityEl = cityNode.getLength() > 0 ? (Element) cityNode.item(0) : element;
        loc.cityInfo = City.fromXml(cityEl);
        return loc;
    }

    /**
     * Strings are immutable, so sharing them between the two instances is enough; only the city
     * gets its own copy.
     */
    public Address copy() {
        Address l = new Address();
        // Requires cityInfo to be non-null.
        l.cityInfo = cityInfo.copy();
        l.streetName = streetName;
        l.house = house;
        l.objectName = objectName;
        l.type = type;
        l.typeName = typeName;
        l.entrance = entrance;
        l.position = position;
        l.supportedCity = supportedCity;
        l.selected = selected;
        return l;
    }

    /**
     * addCity allows the city prefix and addObjectName wraps the rest in the object name; the
     * public wrappers below pick the combinations in use.
     */
    private String buildAddress(boolean addCity, boolean addObjectName) {
        String result = "";
        // The city name is prefixed only when requested and when it differs from the session's
        // current city. For example, city "Tver", street "Lenina", house "5" and object "Mall"
        // give "Mall (Tver, Lenina, 5)".
        if (addCity && cityInfo != null && !TextUtils.equals(cityInfo.id, TaxiApp.session.cityId)) {
            result = cityInfo.name;
        }
        if (!TextUtils.isEmpty(result)) {
            result += ", ";
        }
        if (!TextUtils.isEmpty(streetName)) {
            result += streetName;
        }
        if (!TextUtils.isEmpty(house)) {
            if (!TextUtils.isEmpty(streetName)) {
                result += ", ";
            }
            result += house;
        } else if (hasPosition() && TextUtils.isEmpty(objectName)) {
            if (!TextUtils.isEmpty(streetName)) {
                result += ", ";
            }
            result += "Выбранное на карте место";
        }
        // Strips a separator with nothing after it: city "Tver" with no street, house or position
        // gives "Tver, " and then "Tver".
        if (result.endsWith(", ")) {
            result = result.substring(0, result.length() - 2);
        }
        if (addObjectName && !TextUtils.isEmpty(objectName)) {
            if (TextUtils.isEmpty(result)) {
                result = objectName;
            } else {
                result = objectName + " (" + result + ")";
            }
        }
        return result;
    }

    public String getAddressWithObject() {
        return buildAddress(false, true);
    }

    public String getFullAddress() {
        return buildAddress(true, true);
    }

    public String getDisplayName() {
        // An object name wins outright; otherwise the text is the street and house, without city
        // or object.
        return hasObjectName() ? objectName : buildAddress(false, false);
    }

    /**
     * For example, with this location's city "tv", cityId "msk" and session city "msk", the flag
     * is true and buildAddress still adds the city name.
     */
    public String getAddressForCity(String cityId) {
        // The city goes into the text only when cityId differs from this location's city and
        // buildAddress also finds it differs from the session's current city.
        return buildAddress(!TextUtils.equals(cityId, getCityCode()), false);
    }

    /**
     * The annotation silences lint about toLowerCase() using the default locale.
     */
    @SuppressLint("DefaultLocale")
    public String getEntranceText() {
        if (TextUtils.isEmpty(entrance))
            return "";
        // The two codes match case-insensitively. Any other value, such as "2", becomes "2
        // подъезд".
        switch (entrance.toLowerCase()) {
            case "чд":
                return "свой дом";
            case "гл":
                return "главный вход";
            default:
                return entrance + " подъезд";
        }
    }

    /**
     * position is null on a fresh instance and "" after reset; either value goes to
     * GeoPoint.parse, and the catch handles it if the parse throws.
     */
    public GeoPoint getLatLng() {
        try {
            // Any parse failure is logged and yields a default GeoPoint, so callers never get an
            // exception.
            return GeoPoint.parse(position);
        } catch (Exception e) {
            AppUtils.logDebug(e.getMessage());
            return new GeoPoint();
        }
    }

    public boolean hasPosition() {
        return !TextUtils.isEmpty(position);
    }

    public boolean isEmptyLocation() {
        // A location counts as empty only when a city is set, and getTitle relies on that to read
        // cityInfo.name.
        return cityInfo != null && TextUtils.isEmpty(objectName) && TextUtils.isEmpty(streetName) && TextUtils.isEmpty(house) && !hasPosition();
    }

    public boolean hasAnyData() {
        // A house of "0" does not count as data. && binds tighter than ||, and house must be
        // non-null.
        return house.length() > 0 && !TextUtils.equals(house, "0") || !TextUtils.isEmpty(objectName) || hasPosition();
    }

    public boolean hasObjectName() {
        return !TextUtils.isEmpty(objectName);
    }

    public boolean isSameAs(Address another) {
        // Position, entrance, typeName and supportedCity are not compared. A null cityInfo always
        // gives false, and another must be non-null.
        return cityInfo != null && cityInfo.isSameCity(another.cityInfo) &&
                TextUtils.equals(streetName, another.streetName) && TextUtils.equals(house, another.house) &&
                TextUtils.equals(objectName, another.objectName) && type == another.type && selected == another.selected;
    }

    // Это улица?
    public boolean isStreetOnly() {
        // With house empty and no object name, hasAnyData can only be true through hasPosition.
        // This therefore returns true exactly when house and objectName are empty and position is
        // set; streetName is not checked.
        return hasAnyData() && !hasObjectName() && TextUtils.isEmpty(house);
    }

    /** Заголовок строки адреса. */
    public String getTitle() {
        // Order matters: isEmptyLocation holds only with a non-null cityInfo, so the city name is
        // read only after that check.
        if (hasObjectName())
            return objectName;
        if (isEmptyLocation())
            return cityInfo.name;
        return buildAddress(false, false);
    }

    /** Вторая строка (адрес/город/подъезд), или пусто для локации без адреса. */
    public String getDetailsText() {
        // For example, object "Mall", street "Lenina", house "5", city "Tver" (not the session
        // city) and entrance "2" give "Lenina, 5\nTver\n2 подъезд".
        if (isEmptyLocation())
            return "";
        String result = "";
        // When the title shows the object name, the street address moves to this second line.
        // Parts are separated by newlines.
        if (hasObjectName()) {
            result = buildAddress(false, false);
        }
        if (cityInfo != null && !TextUtils.equals(cityInfo.id, TaxiApp.session.cityId)) {
            if (!TextUtils.isEmpty(result)) {
                result += "\n";
            }
            result += cityInfo.name;
        }
        String ent = getEntranceText();
        if (!TextUtils.isEmpty(ent)) {
            if (!TextUtils.isEmpty(result)) {
                result += "\n";
            }
            result += ent;
        }
        return result;
    }

    public String getCityCode() {
        // Gives null when no city is set, and getAddressForCity then compares its argument with
        // that null.
        return cityInfo == null ? null : cityInfo.id;
    }
}
