package hk.ralteto.schoolinkdev.models;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.helpers.APIHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * An event of the school calendar (/api/getCalendars); calendarDate is "yyyy-MM-dd".
 */
public class CalendarItem {
    public String calendarDate;
    public String calendarEvent;

    /**
     * The events grouped by the month they start in, under "yyyy-MM" keys ("2024-09"), each
     * month's list in the server's order.
     */
    public static HashMap<String, List<CalendarItem>> handlJsonArray(JsonArray jsonArray) {
        // A HashMap, so the month keys come out in no particular order; callers needing order must
        // sort them.
        HashMap<String, List<CalendarItem>> months = new HashMap<>();
        for (int i = 0; i < jsonArray.size(); i++) {
            JsonObject object = jsonArray.get(i).getAsJsonObject();
            CalendarItem item = new CalendarItem();
            item.calendarDate = APIHelper.getStringOrEmpty(object.get("calendarDate"));
            item.calendarEvent = APIHelper.getStringOrEmpty(object.get("calendarEvent"));
            // The first seven characters are the key, as in "2024-09-15" to "2024-09". A shorter
            // date is its own key, unchanged.
            String month = item.calendarDate.length() >= 7 ? item.calendarDate.substring(0, 7) : item.calendarDate;
            if (!months.containsKey(month)) {
                months.put(month, new ArrayList<>());
            }
            months.get(month).add(item);
        }
        return months;
    }
}
