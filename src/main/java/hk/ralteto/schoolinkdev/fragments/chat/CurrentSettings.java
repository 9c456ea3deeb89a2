package hk.ralteto.schoolinkdev.fragments.chat;

import com.activeandroid.query.Select;

import hk.ralteto.schoolinkdev.models.CustomerInfo;
import hk.ralteto.schoolinkdev.network.APIHttpClient;

/**
 * The settings of the school the app talks to (the customer whose domain APIHttpClient uses) that
 * the chat list reads: whether every chat user may create groups, and whether the school lands on
 * the message home, whose tab bar the chat list then shows.
 */
class CurrentSettings {
    public final boolean allowCreateGroup;
    public final CustomerInfo customerInfo;

    CurrentSettings(CustomerInfo customerInfo) {
        this.customerInfo = customerInfo;
        // Copied once, so later changes to the stored info aren't seen by this instance.
        this.allowCreateGroup = customerInfo.allowCreateGroup;
    }

    /** Null while that school's info is not stored. */
    static CurrentSettings get() {
        // Looks the school up by APIHttpClient.username as domainName. executeSingle gives the
        // first match, or null when there is none.
        CustomerInfo customerInfo = new Select().from(CustomerInfo.class)
                .where("domainName = ?", APIHttpClient.username).executeSingle();
        return customerInfo != null ? new CurrentSettings(customerInfo) : null;
    }

    public boolean isDefaultLandingPage() {
        // customerInfo is never null here: the constructor reads it, and get() returns null in its
        // place.
        return customerInfo.isDefaultLandingPage();
    }
}
