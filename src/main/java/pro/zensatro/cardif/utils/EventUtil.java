/*
 * Joins an event's city, address and place, in that order, into one ", "-separated line. Parts
 * that are null, or empty after trimming whitespace and edge commas, are skipped.
 */
package pro.zensatro.cardif.utils;

import org.apache.commons.lang3.StringUtils;

import pro.zensatro.cardif.models.Event;

public class EventUtil {
    public static String getAddressString(Event event) {
        String city = event.getCity();
        String address = event.getAddress();
        String place = event.getPlace();
        String result = "";
        if (city != null && !trimWithCommas(city).equals("")) {
            result += trimWithCommas(city);
        }
        if (address != null && !trimWithCommas(address).equals("")) {
            if (!result.equals("")) {
                result += ", ";
            }
            result += trimWithCommas(address);
        }
        if (place != null && !trimWithCommas(place).equals("")) {
            if (!result.equals("")) {
                result += ", ";
            }
            result += trimWithCommas(place);
        }

        return result;
    }

    /**
     * Trims whitespace, then removes one leading and one trailing comma; e.g. " ,x, " becomes "x",
     * while ", x" keeps its inner space as " x". A null argument throws, hence the null checks in
     * the caller.
     */
    public static String trimWithCommas(String s) {
        return StringUtils.removeEnd(StringUtils.removeStart(s.trim(), ","), ",");
    }
}
