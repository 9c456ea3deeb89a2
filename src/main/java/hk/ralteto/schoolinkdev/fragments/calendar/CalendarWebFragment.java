/*
 * Shows the school calendar in a web view using the customer's configured calendar content. The
 * "userID=0" placeholder is replaced with the default user's ID. For /calendar/view URLs, the
 * language path segment is rewritten to match the device locale.
 */
package hk.ralteto.schoolinkdev.fragments.calendar;

import android.os.Bundle;

import hk.schoolink.skhycmcj.R;
import hk.ralteto.schoolinkdev.base.BaseWebFragment;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.network.APIHttpClient;

import java.util.Locale;

public class CalendarWebFragment extends BaseWebFragment {
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setTitle(R.string.calendar_title);
        AppUser defaultUser = AppUser.getDefaultUser();

        String calendarURL = this.application.getCustomerInfo().calendarContent;
        // Every "userID=0" occurrence is replaced. For example, user 57 turns "?userID=0" into
        // "?userID=57".
        if (calendarURL.contains("userID=0")) {
            calendarURL = calendarURL.replace("userID=0", "userID=" + defaultUser.userID);
        }

        // Only URLs containing /calendar/view have their language segment rewritten; others are
        // left as configured.
        if (calendarURL.contains("/calendar/view")){
            // A Chinese language with country TW maps to /zh_tw/ and CN to /zh_cn/. Any other
            // Chinese country removes the matched segment, slashes included. Non-Chinese languages
            // map to /en/. replaceAll rewrites every matching segment, not just the first.
            if(Locale.getDefault().getLanguage().contains("zh")){
                if(Locale.getDefault().getCountry().equals("TW")){
                     calendarURL=calendarURL.replaceAll("/(en|zh_tw|zh_cn)/", "/zh_tw/");
                }else if(Locale.getDefault().getCountry().equals("CN")){
                    calendarURL=calendarURL.replaceAll("/(en|zh_tw|zh_cn)/", "/zh_cn/");
                }else{
                    calendarURL=calendarURL.replaceAll("/(en|zh_tw|zh_cn)/", "");
                }
            }else{
                calendarURL=calendarURL.replaceAll("/(en|zh_tw|zh_cn)/", "/en/");
            }
        }

        String calendarBaseURL = APIHttpClient.getAbsoluteUrl("");
        // The URL is passed through UIHelpers.getHTML and loaded as HTML, with the API root as the
        // base URL for relative references.
        webView.loadDataWithBaseURL(calendarBaseURL, UIHelpers.getHTML(calendarURL), "text/html", "UTF-8", "");
    }
}
