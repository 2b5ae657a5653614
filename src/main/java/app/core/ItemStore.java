/*
 * Holds a serializable catalogue of items kept in lists under a group key in a HashMap, plus a
 * flat list of options. Each query walks every group list, so group order follows HashMap
 * iteration and is unspecified. Options are built from XML elements, keyed by category and id, and
 * turned into order lines that the caller places into an order.
 */
package app.core;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import app.xml.XmlUtils;
import org.w3c.dom.Element;

public class ItemStore implements Serializable {

    public static class Item implements Serializable {

        public String id;
        public String title;
        public String icon;
        public String color;
        public String category;
        public String code;
        public String note;
        public String unit;
        public int flags;
        public long startTime;
        public long endTime;
        public int rank;
        public String groupName;
        public List<Long> tags = new ArrayList<>();

        @Override
        public String toString() {
            return id;
        }
    }

    public static class Option implements Serializable {

        public int id;
        public String name;
        public String category;
        public String group;
        public int cost;
        public int maxAmount;

        /**
         * Joins the two parts with a colon, so category "a" and id 5 give "a:5"; a null category
         * becomes "null:5" through string concatenation.
         */
        public static String makeKey(String category, int id) {
            return category + ":" + id;
        }

        /**
         * Each required getter of XmlUtils may throw, and any failure reaches the caller with no
         * partial Option returned; category and group come from the caller, not from the element.
         */
        public static Option fromXml(String category, String group, Element element) throws Exception {
            Option option = new Option();
            option.id = XmlUtils.getRequiredInt(element, "id");
            option.cost = XmlUtils.getRequiredInt(element, "cost");
            option.maxAmount = XmlUtils.getRequiredInt(element, "maxAmount");
            option.name = XmlUtils.getRequiredAttribute(element, "name");
            option.category = category;
            option.group = group;
            return option;
        }

        /**
         * The option's category is written into the line's taxiId field; cost and maxAmount are
         * not copied, and quantity is not checked against maxAmount.
         */
        public Order.OrderLine toOrderLine(int quantity) {
            Order.OrderLine orderLine = new Order.OrderLine();
            orderLine.taxiId = category;
            orderLine.name = name;
            orderLine.id = id;
            orderLine.count = quantity;
            return orderLine;
        }

        public String key() {
            return makeKey(category, id);
        }
    }

    public HashMap<String, ArrayList<Item>> itemsByGroup = new HashMap<>();
    public ArrayList<Option> options = new ArrayList<>();

    /**
     * Flattens every group, then sorts by category and then by id using String.compareTo, so
     * (b,1),(a,2),(a,1) become (a,1),(a,2),(b,1) and id "10" sorts before "9"; a null category or
     * id throws NullPointerException.
     */
    public ArrayList<Item> allItemsSorted() {
        ArrayList<Item> result = new ArrayList<>();
        for (ArrayList<Item> list : itemsByGroup.values()) {
            for (Item item : list) {
                result.add(item);
            }
        }
        Collections.sort(result, new Comparator<Item>() {
            @Override
            public int compare(Item lhs, Item rhs) {
                int res = lhs.category.compareTo(rhs.category);
                if (res != 0) {
                    return res;
                }
                return lhs.id.compareTo(rhs.id);
            }
        });
        return result;
    }

    /**
     * Empty lists are skipped, so the result can hold fewer entries than there are groups.
     */
    public ArrayList<Item> firstItemOfEachGroup() {
        ArrayList<Item> result = new ArrayList<>();
        for (ArrayList<Item> list : itemsByGroup.values()) {
            if (list.size() > 0) {
                result.add(list.get(0));
            }
        }
        return result;
    }

    /**
     * TextUtils.equals treats two nulls as equal, so a null id matches an item whose id is null;
     * with duplicate ids the first one found in map iteration order wins.
     */
    public Item findItemById(String id) {
        for (ArrayList<Item> list : itemsByGroup.values()) {
            for (Item item : list) {
                if (TextUtils.equals(item.id, id)) {
                    return item;
                }
            }
        }
        return null;
    }

    /**
     * Only the first item found with this id is tested, by identity against index 0 of its own
     * list; an id that is missing gives false.
     */
    public boolean isFirstWithId(String id) {
        for (ArrayList<Item> list : itemsByGroup.values()) {
            for (Item item : list) {
                if (TextUtils.equals(item.id, id)) {
                    return item == list.get(0);
                }
            }
        }
        return false;
    }
}
