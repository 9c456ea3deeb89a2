/*
 * Builds a single-page print job from a JSON command and hands it to the printer API. The "page"
 * and "printerInfo" objects are each serialized into a one-element list, and the total quantity is
 * set to 1. A PagePrintCallback carries both lists and the caller's completion handler so that the
 * job can report back. A missing key raises JSONException, which is only logged, and the handler
 * is not called.
 */
package hk.ralteto.schoolinkdev.base;

import hk.ralteto.schoolinkdev.printer.PrintUtil;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import wendu.dsbridge.CompletionHandler;

public final class PrintJobRunnable implements Runnable {

    public final Object json;

    public final CompletionHandler completionHandler;

    @Override
    public void run() {
        final Object json = this.json;
        final CompletionHandler completionHandler = this.completionHandler;
        try {
            ((JSONObject) json).toString();
            ((JSONObject) json).getJSONObject("page");
            // Each list holds exactly one entry, matching the total quantity of 1 set below.
            ArrayList<String> localPages = new ArrayList<>();
            String printDataPage = ((JSONObject) json).getJSONObject("page")
                                                      .toString();
            localPages.add(printDataPage);
            ArrayList<String> localProperty = new ArrayList<>();
            String printDataProperty = ((JSONObject) json).getJSONObject("printerInfo")
                                                          .toString();
            localProperty.add(printDataProperty);

            PrintUtil.getPrintApi(null).setTotalPrintQuantity(1);

            PrintUtil.getPrintApi(null).startPrintJob(10,
                                                      1, 2,
                                                      new BasePrinterFragment.PagePrintCallback(completionHandler, localPages, localProperty));

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public PrintJobRunnable(final BasePrinterFragment fragment, final Object json,
                            final CompletionHandler completionHandler) {
        super();
        this.json = json;
        this.completionHandler = completionHandler;
    }
}
