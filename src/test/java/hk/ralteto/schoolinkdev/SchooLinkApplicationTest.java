package hk.ralteto.schoolinkdev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.nostra13.universalimageloader.core.ImageLoader;

import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.network.APIHttpClient;

import org.joda.time.DateTimeZone;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * What the Application sets up at start, before any activity runs.
 */
@RunWith(RobolectricTestRunner.class)
public class SchooLinkApplicationTest {

    @Test
    public void startsWithDatabaseHttpClientImageLoaderAndTimeZones() {
        SchooLinkApplication app = (SchooLinkApplication) RuntimeEnvironment.getApplication();

        // The ORM opened the database with every table: a query on an empty table answers null.
        assertNull(AppUser.getDefaultUser());
        // The API client points at the API_DOMAIN setting while no customer is selected.
        assertEquals("https://" + ((TestSchooLinkApplication) app).server.hostPort, APIHttpClient.baseUrl);
        // The image loader is configured when the app starts.
        assertTrue(ImageLoader.getInstance().isInited());
        // Joda reads its time zone data from the app's resources.
        assertEquals("Asia/Hong_Kong", DateTimeZone.forID("Asia/Hong_Kong").getID());
        // The tracker is available as soon as the app has started.
        assertNotNull(app.getTracker());
        // No customer is selected yet at start, which is why baseUrl still points at the
        // API_DOMAIN setting.
        assertNull(app.getCustomerInfo());
    }
}
