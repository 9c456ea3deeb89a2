/*
 * Drives the stamp web page's printer and scanner bridge calls through a signed-in app, checking
 * the JSON answers the page receives. openStamps signs a teacher in and opens the stamp page, and
 * printerInRange puts StandInPrinter behind a Bluetooth device's socket before broadcasting its
 * discovery. Permission prompts and the Bluetooth-enable request are answered by hand in the order
 * the app raises them. Answer collects each bridge callback so the test thread can wait for it.
 * The print helper also runs a print job on its own thread, so printer failures can be injected
 * while the job is in progress.
 */
package hk.ralteto.schoolinkdev.base;

import static hk.ralteto.schoolinkdev.AppStart.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.melbebex.www.jcprintersdk.BluetoothChannel;
import com.melbebex.www.jcprintersdk.JCPrintApi;
import com.melbebex.www.jcprintersdk.JCPrinterFacade;

import hk.ralteto.schoolinkdev.AppStart;
import hk.ralteto.schoolinkdev.MainActivity;
import hk.ralteto.schoolinkdev.fragments.AppMenuFragment;
import hk.ralteto.schoolinkdev.fragments.stamp.StampMainFragment;
import hk.ralteto.schoolinkdev.models.AppMenuItems;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.printer.PrintUtil;

import java.util.concurrent.CompletableFuture;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import printerdevice.StandInPrinter;
import wendu.dsbridge.CompletionHandler;

/**
 * Printing and scanning from a web page: the stamp page (the home grid's Stamps) calls the printer
 * and scanner bridges of its fragment, against the stand-in printer and a decoded camera frame.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PrintAndScanTest {

    /**
     * The same address serves as the discovered device and as the target of the direct connect in
     * the last test.
     */
    private static final String MAC = "11:22:33:44:55:66";
    private final AppStart start = new AppStart();
    private final StandInPrinter printer = new StandInPrinter();

    /** The page's callback of a bridge call. */
    static final class Answer implements CompletionHandler {
        /**
         * A future, because the bridge answers on another thread and the test polls it with
         * waitFor.
         */
        final CompletableFuture<String> result = new CompletableFuture<>();

        @Override
        public void complete(String answer) {
            // CompletableFuture keeps only the first answer; any later complete call is ignored.
            result.complete(answer);
        }

        boolean isDone() {
            return result.isDone();
        }

        String get() {
            // Non-blocking: this returns null while no answer has come yet, so callers wait on
            // isDone first.
            return result.getNow(null);
        }
    }

    /**
     * JUnit builds a new instance for each test method, so the static printer API is cleared
     * before every test.
     */
    public PrintAndScanTest() {
        // The SDK and the app keep the printer API in statics.
        PrintUtil.printApi = null;
        JCPrintApi.instance = null;
        JCPrinterFacade.instance = null;
    }

    @After
    public void tearDown() {
        printer.close();
        AppStart.restoreWorkManager();
    }

    /** A teacher signs in and taps Stamps on the home grid: the stamp page loads with a token. */
    private StampMainFragment openStamps() throws Exception {
        // Launches the app, picks the first school and signs in as the teacher.
        start.start();
        start.chooseSchool(1);
        start.signIn("teacher", "teacher-pass");
        // The grid lives in the home fragment's view, so both the fragment and its view must exist
        // before the lookup.
        waitFor(() -> start.shown() instanceof AppMenuFragment && start.shown().getView() != null);
        GridView grid = start.shown().getView().findViewById(hk.schoolink.skhycmcj.R.id.appMenuGrid);
        // The adapter is filled once the menu loads, so the test waits for at least one entry.
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // The loop does not stop at the first match; every entry with menuType 15 is clicked.
            if (((AppMenuItems) grid.getAdapter().getItem(i)).menuType == 15) {
                grid.performItemClick(null, i, i);
            }
        }
        // A URL containing access_token shows that the token was fetched before the page loaded.
        waitFor(() -> start.shown() instanceof StampMainFragment
                && String.valueOf(shadowOf(((StampMainFragment) start.shown()).webView).getLastLoadedUrl()).contains("/stamp/index?access_token="));
        return (StampMainFragment) start.shown();
    }

    private JSONObject pageData() throws Exception {
        // The server's page data is a Gson element; going through toString converts it to
        // org.json, which the bridge calls take.
        return new JSONObject(start.app.server.pageData("/stamp/index?userID=" + AppUser.getDefaultUser().userID).toString());
    }

    /** The user answers the app's last permission request. */
    private void answerPermissions(boolean allow) {
        MainActivity activity = start.controller.get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Every requested permission gets the same answer.
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            results[i] = allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        if (allow) {
            // Granting in the application shadow as well keeps later permission checks in line
            // with the answer given.
            shadowOf(start.app).grantPermissions(request.requestedPermissions);
        }
        // The result is delivered straight to the activity, as the system would deliver it after a
        // dialog.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        // Runs whatever the result handler posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The stand-in printer within the phone's reach: a discovery finds it, and it answers on its socket. */
    private void printerInRange() throws Exception {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC);
        // The name and type are what the app's discovery sees when it inspects the device.
        shadowOf(device).setName(printer.name);
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_CLASSIC);
        shadowOf(device).setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass.class,
                ReflectionHelpers.ClassParameter.from(int.class, 1664)));
        // The printer reads what the app writes to this socket's output and answers through its
        // input feeder.
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(BluetoothChannel.SPP_UUID);
        printer.serve(shadowOf(socket).getOutputStreamSink(), shadowOf(socket).getInputStreamFeeder());
        // ACTION_FOUND is the broadcast a Bluetooth discovery sends, and idling delivers it to the
        // app's receiver.
        start.app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aTeacherPrintsTheStampPagesLabelOnThePrinterABluetoothScanFinds() throws Exception {
        StampMainFragment stamps = openStamps();
        MainActivity activity = start.controller.get();
        String label = pageData().getJSONObject("label").toString();
        // Printing before a printer is connected: the page hears the SDK's "no printer" code.
        Answer unprinted = new Answer();
        stamps.webView.call("printLabel", label, unprinted);
        waitFor(unprinted::isDone);
        assertEquals("{\"success\":false,\"errorCode\":23}", unprinted.get());

        // With Bluetooth off, connecting must pass through the enable request.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);

        Answer connected = new Answer();
        stamps.webView.call("connectPrinter", null, connected);
        // Lets the connect call run far enough to raise the permission request.
        shadowOf(Looper.getMainLooper()).idle();
        // The app asks for the Bluetooth permissions, then to switch Bluetooth on: the user allows both.
        answerPermissions(true);
        ShadowActivity.IntentForResult enable = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.intent.getAction());
        // The adapter is switched on before the result arrives, so the app finds Bluetooth enabled
        // when it handles the result.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(activity).receiveResult(enable.intent, Activity.RESULT_OK, null);
        // The printer appears only after Bluetooth is on, which is when discovery can report it.
        printerInRange();
        waitFor(connected::isDone);
        assertEquals("{\"connected\":true,\"printerName\":\"" + printer.name + "\"}", connected.get());

        Answer printed = new Answer();
        stamps.webView.call("printLabel", label, printed);
        waitFor(printed::isDone);
        assertEquals("{\"success\":true,\"errorCode\":0}", printed.get());
        // The label's filled square (2 mm to 10 mm across and down 10 mm to 18 mm) at 8 dots a mm,
        // the 40 mm label centred on the 384-dot head.
        StandInPrinter.Page page = printer.pages.get(0);
        // The 40 mm label at 8 dots per mm spans 320 dots, so centring it on 384 dots leaves a
        // (384 - 320) / 2 = 32 dot margin. 48 dots is 6 mm, the middle of 2 to 10 mm, and 112 dots
        // is 14 mm, the middle of 10 to 18 mm.
        assertTrue(page.isBlack(32 + 48, 112));
        // 200 dots is 25 mm across, well past the square's right edge at 10 mm, so that dot stays
        // white.
        assertFalse(page.isBlack(32 + 200, 112));
    }

    @Test
    public void theStampPagesLabelPrintsOnANewerPrinterWhoseDensityRangeLacksThePagesDensity() throws Exception {
        // These ids make the printer present itself as the newer model the test name describes.
        printer.printerId = 4;
        printer.protocol = 4;
        StampMainFragment stamps = openStamps();
        // Granting the permissions and enabling Bluetooth up front lets connect go straight to
        // discovery without prompts.
        shadowOf(start.app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Answer connected = new Answer();
        stamps.webView.call("connectPrinter", null, connected);
        shadowOf(Looper.getMainLooper()).idle();
        printerInRange();
        waitFor(connected::isDone);
        Answer printed = new Answer();
        stamps.webView.call("printLabel", pageData().getJSONObject("label").toString(), printed);
        waitFor(printed::isDone);
        assertEquals("{\"success\":true,\"errorCode\":0}", printed.get());
        // Exactly one page is printed, despite the page's density being outside the printer's
        // range.
        assertEquals(1, printer.pages.size());
    }

    /** The camera's part: its decoder hands a decoded frame to the scanner view. */
    private static void cameraDecodes(StampMainFragment stamps, String text) {
        // The decoder's handler is a private field of the barcode view, so it is read by
        // reflection.
        Handler decoder = ReflectionHelpers.getField(stamps.barcodeView.getBarcodeView(), "resultHandler");
        BarcodeResult result = new BarcodeResult(new Result(text, null, null, BarcodeFormat.QR_CODE), null);
        // Posts the decode-succeeded message that the camera's decoding would otherwise send,
        // carrying a QR result with the given text.
        decoder.obtainMessage(com.google.zxing.client.android.R.id.zxing_decode_succeeded, result).sendToTarget();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theStampPageReadsAStudentsCardOnceTheCameraIsAllowedAndClosesTheScanner() throws Exception {
        StampMainFragment stamps = openStamps();
        // No handler is passed, so the page expects no answer to this call.
        stamps.webView.call("showBarCodeView", pageData().getJSONObject("scanArea").toString(), null);
        shadowOf(Looper.getMainLooper()).idle();
        // Without the camera permission the scanner stays hidden and the app asks for it.
        assertEquals(View.GONE, stamps.barcodeView.getVisibility());
        // The camera is the only permission requested.
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, shadowOf(start.controller.get()).getLastRequestedPermission().requestedPermissions);
        answerPermissions(true);
        assertEquals(View.VISIBLE, stamps.barcodeView.getVisibility());

        Answer read = new Answer();
        stamps.webView.call("startScanCode", null, read);
        shadowOf(Looper.getMainLooper()).idle();
        cameraDecodes(stamps, "student-103");
        // There is no wait here: the answer is already in place once the looper has idled in
        // cameraDecodes.
        assertEquals("student-103", read.get());

        stamps.webView.call("closeBarCodeView", null, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, stamps.barcodeView.getVisibility());
    }

    @Test
    public void theScannerStaysHiddenWhenTheCameraIsRefusedAndShowsAtOnceWhenItWasAllowed() throws Exception {
        StampMainFragment stamps = openStamps();
        // The same scan area is reused for both show calls.
        String area = pageData().getJSONObject("scanArea").toString();
        stamps.webView.call("showBarCodeView", area, null);
        shadowOf(Looper.getMainLooper()).idle();
        answerPermissions(false);
        assertEquals(View.GONE, stamps.barcodeView.getVisibility());

        // Allowed in the settings since: shown at once, with no new request.
        shadowOf(start.app).grantPermissions(Manifest.permission.CAMERA);
        // The refused request is kept so the test can check later that no new request replaced it.
        ShadowActivity.PermissionsRequest refused = shadowOf(start.controller.get()).getLastRequestedPermission();
        stamps.webView.call("showBarCodeView", area, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, stamps.barcodeView.getVisibility());
        // The same request object proves that no new permission request was made.
        assertSame(refused, shadowOf(start.controller.get()).getLastRequestedPermission());
    }

    /** The page's print call as BasePrinterFragment runs it; the printer does what it is told once it has the page. */
    private String print(Runnable printerThen) throws Exception {
        // This page data is fetched without a userID.
        JSONObject label = new JSONObject(start.app.server.pageData("/stamp/index").getAsJsonObject().get("label").toString());
        // The page count before the job starts, so only a page from this job counts.
        int received = printer.pages.size();
        Answer answer = new Answer();
        // The print job runs on a separate thread so this thread stays free to act on the printer
        // mid-job.
        new Thread(new PrintJobRunnable(null, label, answer)).start();
        // Waits until the printer has a new page or the job has already answered, whichever comes
        // first.
        waitFor(() -> answer.isDone() || printer.pages.size() > received);
        // The injected failure or disconnect happens while the job still waits for the printer.
        printerThen.run();
        waitFor(answer::isDone);
        return answer.get();
    }

    @Test
    public void thePageHearsOfAFailingAndADroppedPrinter() throws Exception {
        shadowOf(start.app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        printerInRange();
        // Connects through PrintUtil's API directly, with 0 as the success result.
        assertEquals(0, PrintUtil.getPrintApi(start.app).connectBluetoothPrinter(MAC));
        // Slowing each label to two seconds keeps the job running long enough for the failure to
        // land during printing.
        printer.labelMillis = 2000;
        // An error that the printer reports while printing (its status byte 3, the SDK code 768).
        assertEquals("{\"success\":false,\"errorCode\":768}", print(() -> printer.failWith(3)));
        // The link drops while printing.
        assertEquals("{\"success\":false,\"errorCode\":5632}", print(printer::close));
        // After the link drops, PrintUtil no longer reports a connection.
        assertFalse(PrintUtil.connected);
    }
}
