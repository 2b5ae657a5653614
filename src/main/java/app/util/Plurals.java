/*
 * Helpers that join two optional strings and pick one of three word forms for a count.
 */
package app.util;

import android.text.TextUtils;

public class Plurals {

    /**
     * With separator ", ", the parts a and b give "a, b", a and empty give "a", and two null or
     * empty parts give an empty string.
     */
    public static String joinNonEmpty(String s1, String s2, String separator) {
        String result = "";
        if (!TextUtils.isEmpty(s1))
            result += s1;
        if (!TextUtils.isEmpty(s2)) {
            if (!TextUtils.isEmpty(result))
                result += separator;
            result += s2;
        }
        return result;
    }

    /**
     * Examples: 21 gives form1, 24 gives form2, and 112 and 25 give form3; a negative count always
     * reaches the default branch and gives form3.
     */
    public static String pluralForm(int n, String form1, String form2, String form3) {
        int lastTwoDigits = n % 100;
        if (lastTwoDigits >= 11 && lastTwoDigits <= 19)
            return form3;

        int lastDigit = lastTwoDigits % 10;
        switch (lastDigit) {
            case 1:
                return form1;
            case 2:
            case 3:
            case 4:
                return form2;
            default:
                return form3;
        }
    }

    public static String pluralFromArray(int count, String[] forms) {
        // Any array that does not hold exactly three forms yields an empty string.
        if (forms.length != 3)
            return "";
        return Plurals.pluralForm(count, forms[0], forms[1], forms[2]);
    }

}
