package hk.ralteto.schoolinkdev.base;

import com.google.gson.JsonObject;
import com.melbebex.www.jcprintersdk.callback.PrintCallback;

import hk.ralteto.schoolinkdev.printer.PrintUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import wendu.dsbridge.CompletionHandler;

/**
 * One print job of a page (PrintJobRunnable): commits page n (from 1) when the printer asks for it,
 * and answers the page once every label is printed, or the job fails (bar a density warning) or is cancelled.
 */
final class BasePrinterFragment$1 implements PrintCallback {

    public final CompletionHandler completionHandler;
    public final ArrayList<String> pages;
    public final ArrayList<String> properties;
    private int printed;

    public BasePrinterFragment$1(CompletionHandler completionHandler, ArrayList<String> pages, ArrayList<String> properties) {
        this.completionHandler = completionHandler;
        this.pages = pages;
        this.properties = properties;
    }

    @Override
    public void onBufferFree(int pageIndex, int bufferSize) {
        if (pageIndex >= 1 && pageIndex <= pages.size()) {
            PrintUtil.getPrintApi(null).commitData(Collections.singletonList(pages.get(pageIndex - 1)),
                    Collections.singletonList(properties.get(Math.min(pageIndex, properties.size()) - 1)));
        }
    }

    @Override
    public void onProgress(int pageIndex, int quantityIndex, HashMap<String, Object> customData) {
        if (++printed == PrintUtil.getPrintApi(null).totalPrintQuantity) {
            PrintUtil.getPrintApi(null).endPrintJob();
            answer(true, 0);
        }
    }

    @Override
    public void onError(int errorCode, int printState) {
        if (errorCode == 30 || errorCode == 19) {
            return; // the density is not set, and startThirdJob goes on with the job
        }
        PrintUtil.getPrintApi(null).endPrintJob();
        answer(false, errorCode);
    }

    @Override
    public void onCancelJob(boolean isSuccess) {
        answer(false, 0);
    }

    private void answer(boolean success, int errorCode) {
        JsonObject result = new JsonObject();
        result.addProperty("success", success);
        result.addProperty("errorCode", errorCode);
        completionHandler.complete(result.toString());
    }
}
