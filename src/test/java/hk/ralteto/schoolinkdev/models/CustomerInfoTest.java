package hk.ralteto.schoolinkdev.models;

import static hk.ralteto.schoolinkdev.Fixtures.login;
import static hk.ralteto.schoolinkdev.Fixtures.server;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.activeandroid.query.Select;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import hk.ralteto.schoolinkdev.Fixtures;
import hk.ralteto.schoolinkdev.helpers.APIHelper;
import hk.ralteto.schoolinkdev.managers.AppManager;
import hk.ralteto.schoolinkdev.network.APIHttpClient;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Choosing a school: the school picker's path through the models, then the API client follows it. */
@RunWith(RobolectricTestRunner.class)
public class CustomerInfoTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void theChosenSchoolAndItsSubSchoolGetRequestsWithTheirOwnKeys() throws Exception {
        // The school as the picker page hands it to the bridge (DSBridge passes an org.json object).
        JsonElement picked = server().pageData("/selectCustomer/index").getAsJsonArray().get(0);
        // Going through org.json and back to Gson means the models read the school as the bridge's
        // serialization leaves it, not as the server sent it.
        JsonObject school = JsonParser.parseString(new JSONObject(picked.toString()).toString()).getAsJsonObject();

        // SelectCustomerFragment.selectCustomer, step by step.
        CustomerInfo info = CustomerInfo.saveCustomerInfo(school, 0);
        AppUserTypes.handleJSONArray(app, school.getAsJsonArray("appUserTypes"));
        // This runs before the loop, so the sub-schools stored afterwards are exactly the ones in
        // this response.
        CustomerInfo.clearSubCustomers(info.customerID);
        for (JsonElement sub : school.getAsJsonArray("subCustomers")) {
            CustomerInfo.saveCustomerInfo(sub.getAsJsonObject(), info.customerID);
            AppUserTypes.handleJSONArray(app, sub.getAsJsonObject().getAsJsonArray("appUserTypes"));
        }
        // The default is set only after the school, its sub-schools and their user types are all
        // saved.
        CustomerInfo.setDefaultCustomerID(app, info.customerID);

        CustomerInfo chosen = CustomerInfo.getDefaultCustomer(app);
        assertEquals("Stand-in Primary School", chosen.getName());
        assertEquals(0, chosen.loginPageType);
        assertEquals(server().hostPort, APIHelper.getApiDomain(app));
        // The picked school's customerID is 1 here, so its sub-school is the row whose parent is
        // 1.
        CustomerInfo kindergarten = new Select().from(CustomerInfo.class).where("parentCustomerID = ?", 1).executeSingle();
        assertEquals(server().hostPort + "/kg", kindergarten.domainName);
        // This counts the rows of both schools together; saving the sub-school's types keeps those
        // of the parent school.
        assertEquals(6, new Select().from(AppUserTypes.class).count());

        // The sub-school chosen: the API client, set up again, sends that domain's keys.
        CustomerInfo.setDefaultCustomerID(app, kindergarten.customerID);
        // baseUrl is read at init time, so the client must be set up again after the default
        // customer changes.
        APIHttpClient.init(app);
        assertEquals("https://" + server().hostPort + "/kg", APIHttpClient.baseUrl);
        // The login succeeds with an account that exists only on the sub-school's domain.
        assertEquals("kgparent", login("kgparent", "kgparent-pass").username);
        Fixtures.Done menu = new Fixtures.Done();
        AppManager.getAppMenuItems(menu);
        // get() waits for the callback and returns whether it reported success.
        assertTrue(menu.get());
        // Only the sub-school's menu item came (the REST keys follow the domain too).
        assertEquals(1, new Select().from(AppMenuItems.class).count());
    }
}
