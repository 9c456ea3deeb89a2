/*
 * Stores a small page tree and checks the lookups the page screens use, then groups calendar
 * events by month. Pages 1 and 2 sit at the top (parent 0), pages 3 and 4 sit under page 1, and
 * only page 1 of the top level is public.
 */
package hk.ralteto.schoolinkdev.models;

import static hk.ralteto.schoolinkdev.Fixtures.array;
import static org.junit.Assert.assertEquals;

import hk.ralteto.schoolinkdev.network.APIHttpClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The page tree the page screens walk, the links they open, and the calendar's months. */
@RunWith(RobolectricTestRunner.class)
public class PagesAndCalendarTest {

    /**
     * Keeps the order the query returned, so the assertions check the sorting too.
     */
    private static List<Integer> ids(List<Pages> pages) {
        List<Integer> ids = new ArrayList<>();
        for (Pages page : pages) {
            ids.add(page.pageID);
        }
        return ids;
    }

    @Test
    public void findsThePageTreeAndMakesServerLinksFull() {
        Pages.handleMultiplePages(array("[{\"pageID\":1,\"parentPageID\":0,\"type\":\"text\",\"isPublic\":1,\"sortOrder\":2},"
                + "{\"pageID\":2,\"parentPageID\":0,\"type\":\"link\",\"pageLinkEng\":\"/en/custom/handbook\",\"isPublic\":0,\"sortOrder\":1},"
                + "{\"pageID\":3,\"parentPageID\":1,\"isPublic\":1,\"sortOrder\":2},"
                + "{\"pageID\":4,\"parentPageID\":1,\"type\":\"link\",\"pageLinkEng\":\"https://example.org/x\",\"isPublic\":1,\"sortOrder\":1}]"));

        assertEquals(List.of(1), ids(Pages.findAllPages(true)));
        // Results are ordered by sortOrder ascending: page 2 (sortOrder 1) comes before page 1
        // (sortOrder 2).
        assertEquals(List.of(2, 1), ids(Pages.findAllPages(false)));
        assertEquals(List.of(4, 3), ids(Pages.findSubPages(1)));
        // A page with no children gives an empty list, not null.
        assertEquals(List.of(), ids(Pages.findSubPages(4)));

        // A path on the school's server becomes a full URL, another link stays as it is.
        assertEquals(APIHttpClient.getAbsoluteUrl("/en/custom/handbook"), Pages.findPage(2).getPageLink());
        assertEquals("https://example.org/x", Pages.findPage(4).getPageLink());
    }

    @Test
    public void calendarEventsGroupByTheMonthTheyStartIn() {
        // Each event is keyed by the year and month of its calendarDate only, so the holiday that
        // runs into October appears under 2024-09 alone. Within a month the input order is kept
        // rather than date order, which puts the 17 September holiday before the 2 September
        // event.
        HashMap<String, List<CalendarItem>> months = CalendarItem.handlJsonArray(array("["
                + "{\"calendarDate\":\"2024-09-17\",\"endDate\":\"2024-10-02\",\"calendarEvent\":\"Holiday\"},"
                + "{\"calendarDate\":\"2024-10-11\",\"calendarEvent\":\"Sports day\"},"
                + "{\"calendarDate\":\"2024-09-02\",\"calendarEvent\":\"First day\"}]"));

        assertEquals(2, months.size());
        assertEquals("Holiday", months.get("2024-09").get(0).calendarEvent);
        assertEquals("2024-09-02", months.get("2024-09").get(1).calendarDate);
        assertEquals("Sports day", months.get("2024-10").get(0).calendarEvent);
    }
}
