package hk.ralteto.schoolinkdev.base;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.webkit.JavascriptInterface;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;

import com.google.gson.JsonObject;
import com.melbebex.www.jcprintersdk.JCPrintApi;
import com.melbebex.www.jcprintersdk.bean.PrinterDevice;
import com.melbebex.www.jcprintersdk.callback.PrintCallback;
import com.melbebex.www.jcprintersdk.callback.ScanCallback;

import hk.ralteto.schoolinkdev.printer.PrintUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import wendu.dsbridge.CompletionHandler;

/**
 * The label printer for a page: connectPrinter finds a printer over Bluetooth (after the
 * permissions and switching Bluetooth on) and connects the first one found; printLabel prints the
 * page's label (PrintJobRunnable). Both answer the page through its handler.
 */
public abstract class BasePrinterFragment extends BaseScanCodeFragment {

    /** How long a scan for printers lasts, in seconds. */
    public static final int SCAN_SECONDS = 10;

    /**
     * Only the latest connectPrinter call is answered. A later call replaces a handler still
     * waiting.
     */
    private CompletionHandler connectHandler;
    /**
     * Set by the first device the scan reports, so one scan starts at most one connect. onFinish
     * answers false only if none was started.
     */
    private boolean connecting;
    /**
     * Both launchers are registered as fields, since registerForActivityResult must be called
     * before the fragment is created.
     */
    private final ActivityResultLauncher<Intent> enableBluetoothLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), new ScanResultCallback(this, 0));
    private final ActivityResultLauncher<String[]> bluetoothPermissionLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestMultiplePermissions(), new ScanResultCallback(this, 1));

    private static String[] bluetoothPermissions() {
        // Android 12 (S) and up asks for the Bluetooth scan and connect permissions. Earlier
        // versions ask for fine location to scan.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT}
                : new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
    }

    @JavascriptInterface
    public void connectPrinter(Object arg, CompletionHandler handler) {
        // Kept so the answer can come later, after any permission or Bluetooth dialog.
        connectHandler = handler;
        // JavaScript interface calls arrive off the main thread. The checks and launchers run on
        // the UI thread.
        runOnUiThread(() -> {
            for (String permission : bluetoothPermissions()) {
                if (ContextCompat.checkSelfPermission(getActivity(), permission) != PackageManager.PERMISSION_GRANTED) {
                    // One missing permission asks for the whole set again, and no scan starts
                    // here.
                    bluetoothPermissionLauncher.launch(bluetoothPermissions());
                    return;
                }
            }
            startScanningBluetooth();
        });
    }

    @JavascriptInterface
    public void printLabel(Object json, CompletionHandler handler) {
        // PrintJobRunnable asks for the API without the Application: set the SDK up with it first.
        PrintUtil.getPrintApi(getActivity().getApplication());
        // The job runs on its own thread. PagePrintCallback answers the page.
        new Thread(new PrintJobRunnable(this, json, handler)).start();
    }

    /** Asks to switch Bluetooth on first; then connects the first printer that the scan finds. */
    public void startScanningBluetooth() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            // A device without Bluetooth is answered at once as not connected.
            answerConnect(false, null);
        } else if (!adapter.isEnabled()) {
            // No scan starts here. The user is first asked to switch Bluetooth on.
            enableBluetoothLauncher.launch(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
        } else {
            // Reset for each scan, so a new scan may connect again.
            connecting = false;
            final JCPrintApi api = PrintUtil.getPrintApi(getActivity().getApplication());
            api.scanBluetoothPrinter(SCAN_SECONDS, new ScanCallback() {
                @Override
                public void onScan(PrinterDevice device) {
                    if (!connecting) {
                        connecting = true;
                        // The connect runs on its own thread, off the scan callback. A return of 0
                        // counts as connected.
                        new Thread(() -> answerConnect(api.connectBluetoothPrinter(device.getDeviceAddress()) == 0, device.getDeviceName())).start();
                    }
                }

                @Override
                public void onFinish() {
                    if (!connecting) {
                        // The scan ended with no device found.
                        answerConnect(false, null);
                    }
                }
            });
        }
    }

    private void answerConnect(boolean connected, String printerName) {
        // The handler is taken and cleared first, so each connect call gets at most one answer.
        CompletionHandler handler = connectHandler;
        connectHandler = null;
        if (handler != null) {
            JsonObject result = new JsonObject();
            result.addProperty("connected", connected);
            // A null printerName becomes JSON null.
            result.addProperty("printerName", printerName);
            handler.complete(result.toString());
        }
    }

    /**
     * One print job of a page (PrintJobRunnable): commits page n (from 1) when the printer asks for it,
     * and answers the page once every label is printed, or the job fails (bar a density warning) or is cancelled.
     */
    static final class PagePrintCallback implements PrintCallback {

        public final CompletionHandler completionHandler;
        public final ArrayList<String> pages;
        public final ArrayList<String> properties;
        private int printed;

        public PagePrintCallback(CompletionHandler completionHandler, ArrayList<String> pages, ArrayList<String> properties) {
            this.completionHandler = completionHandler;
            this.pages = pages;
            this.properties = properties;
        }

        @Override
        public void onBufferFree(int pageIndex, int bufferSize) {
            // pageIndex counts from 1. Requests out of range are ignored.
            if (pageIndex >= 1 && pageIndex <= pages.size()) {
                // Page n takes properties n, or the last entry when there are fewer. With 3 pages
                // and 1 entry, page 3 uses properties.get(0).
                PrintUtil.getPrintApi(null).commitData(Collections.singletonList(pages.get(pageIndex - 1)),
                        Collections.singletonList(properties.get(Math.min(pageIndex, properties.size()) - 1)));
            }
        }

        @Override
        public void onProgress(int pageIndex, int quantityIndex, HashMap<String, Object> customData) {
            // Counts every onProgress call. The job ends and is answered when the count reaches
            // totalPrintQuantity.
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
            // The job is ended first, and then the page gets the error code.
            PrintUtil.getPrintApi(null).endPrintJob();
            answer(false, errorCode);
        }

        @Override
        public void onCancelJob(boolean isSuccess) {
            // A cancel answers failure with code 0, whether or not the cancel succeeded.
            answer(false, 0);
        }

        private void answer(boolean success, int errorCode) {
            JsonObject result = new JsonObject();
            result.addProperty("success", success);
            result.addProperty("errorCode", errorCode);
            completionHandler.complete(result.toString());
        }
    }
}
