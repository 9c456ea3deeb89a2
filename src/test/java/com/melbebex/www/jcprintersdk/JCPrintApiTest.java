/*
 * Drives JCPrintApi end to end under Robolectric against StandInPrinter, which serves the shadow
 * Bluetooth socket's streams or listens on TCP and UDP. setUp clears the SDK singletons, grants
 * the Bluetooth permissions and initialises the SDK; each test then connects, starts a job and
 * lets Job commit a page each time the SDK reports a free buffer. Results are checked on both
 * sides: callback events and progress strings, and the pages, copies, dots and commands the
 * printer received. Latches and bounded polling loops cover the waits, since the SDK reports from
 * its own threads.
 */
package com.melbebex.www.jcprintersdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import com.melbebex.www.jcprintersdk.bean.PaperInfo;
import com.melbebex.www.jcprintersdk.bean.PrinterDevice;
import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.callback.PrintCallback;
import com.melbebex.www.jcprintersdk.callback.ScanCallback;
import com.melbebex.www.jcprintersdk.util.UdpUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.IntConsumer;

import printerdevice.StandInPrinter;

/**
 * The SDK's jobs through JCPrintApi, as the app's PrintUtil and PrintJobRunnable call it, against
 * the stand-in printer.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class JCPrintApiTest {
    static final String MAC = "11:22:33:44:55:66";
    /**
     * Two copies of each committed 40 x 20 mm page, so every page produces two progress entries.
     */
    static final String PARAMS = "{\"printerImageProcessingInfo\":{\"printQuantity\":2,\"width\":40,\"height\":20}}";
    final StandInPrinter printer = new StandInPrinter();
    /**
     * Copy-on-write because callbacks add from SDK threads while the test thread reads.
     */
    final List<String> events = new CopyOnWriteArrayList<>();
    Application app;
    JCPrintApi api;

    final Callback callback = new Callback() {
        public void onDisConnect() { events.add("disconnect"); }
        public void onConnectSuccess(String address, int type) { events.add("connect " + address + " " + type); }
        public void onRibbonStatus(int s) { }
        public void onRibbonRfidReadStatus(int s) { }
        public void onRfidReadStatus(int s) { }
        public void onFirmErrors() { }
        public void onPaperStatus(int s) { }
        public void onCoverStatus(int s) { }
        public void onElectricityChange(int level) { events.add("battery " + level); }
    };

    /** A job's events; pages are committed as the SDK asks for them. */
    static class Job implements PrintCallback {
        final List<String> progress = new CopyOnWriteArrayList<>();
        /**
         * Four labels: two pages times two copies, matching setTotalPrintQuantity(4).
         */
        final CountDownLatch labels = new CountDownLatch(4);
        final CountDownLatch error = new CountDownLatch(1);
        final IntConsumer commit;
        /**
         * Volatile because the SDK thread writes it and the test thread reads it after cancelJob.
         */
        volatile String cancel = "";

        Job(IntConsumer commit) { this.commit = commit; }

        /**
         * The page index chooses the content, e.g. commitLabel(1) puts the square 10 mm from the
         * left and commitLabel(2) at 20 mm.
         */
        public void onBufferFree(int pageIndex, int size) { commit.accept(pageIndex); }

        public void onProgress(int pageIndex, int quantityIndex, HashMap<String, Object> data) {
            progress.add(pageIndex + "/" + quantityIndex);
            labels.countDown();
        }

        public void onError(int code, int state) {
            progress.add("error " + code);
            error.countDown();
        }

        public void onCancelJob(boolean ok) { cancel = "cancelled " + ok; }
    }

    @Before
    public void setUp() {
        // Both singletons are cleared so no connection or callback from an earlier test carries
        // over into this one.
        JCPrintApi.instance = null;
        JCPrinterFacade.instance = null;
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        api = JCPrintApi.getInstance(callback);
        assertTrue(api.initSdk(app));
        api.initDefaultImageLibrarySettings("", "");
    }

    @After
    public void tearDown() {
        printer.close();
    }

    BluetoothDevice connectBluetooth() throws Exception {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC);
        shadowOf(device).setName(printer.name);
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(BluetoothChannel.SPP_UUID);
        // Wires the printer to the socket: what the SDK writes reaches the printer, and the
        // printer's replies are what the SDK reads.
        printer.serve(shadowOf(socket).getOutputStreamSink(), shadowOf(socket).getInputStreamFeeder());
        assertEquals(0, api.connectBluetoothPrinter(MAC));
        return device;
    }

    /** Label page: a 5 mm black square 10 mm from the left per page number. */
    void commitLabel(int page) {
        api.drawEmptyLabel(40, 20, 0, new ArrayList<>());
        // A 5 x 5 mm square with its left edge at page times 10 mm and its top at 5 mm.
        api.drawLabelGraph(page * 10, 5, 5, 5, 0, 1, 0.5f, 0, 1, new float[0]);
        String json = new String(api.generateLabelJson());
        api.commitData(Collections.singletonList(json), Collections.singletonList(PARAMS));
    }

    Job start(IntConsumer commit) {
        Job job = new Job(commit);
        api.setTotalPrintQuantity(4);
        // Density 3, label type 1 and print mode 1, which the Bluetooth printing test finds on the
        // printer.
        api.startPrintJob(3, 1, 1, job);
        return job;
    }

    static void await(CountDownLatch latch) throws InterruptedException {
        assertTrue(latch.await(20, TimeUnit.SECONDS));
    }

    /** The square of page n is black on the printer, centred on its 384-dot head. */
    static boolean squareOf(StandInPrinter.Page page, int n) {
        // Worked: at 8 dots per mm the 320-dot label leaves (384 - 320) / 2 = 32 dots each side;
        // page n's square starts n * 80 dots in, so +20 is its middle, and row 60 is the middle of
        // rows 40 to 80. For page 1 that is x = 132.
        return page.isBlack(32 + n * 80 + 20, 60);
    }

    @Test
    public void bluetoothConnectionIsHeardWithTheStatusAndLost() throws Exception {
        BluetoothDevice device = connectBluetooth();
        assertEquals("connect " + MAC + " 0", events.get(0));
        assertEquals(0, api.isConnection());
        // 8 dots per mm, the factor the square and page sizes below are built on.
        assertEquals(8f, api.getMultiple(), 0);
        // Battery level comes from a later status reply, so poll for up to five seconds.
        for (int i = 0; i < 50 && !events.contains("battery 4"); i++) {
            Thread.sleep(100);
        }
        assertTrue(events.contains("battery 4"));

        Intent lost = new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device);
        app.sendBroadcast(lost);
        // Runs the main looper so the receiver for the disconnect broadcast is called before the
        // checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(events.contains("disconnect"));
        assertEquals(-1, api.isConnection());
    }

    @Test
    public void wifiPrinterIsFoundConnectedSetUpAndLost() throws Exception {
        int port = printer.listenTcp();
        // The UDP search reply carries the TCP port, which the scan hands back as the device's
        // port.
        printer.listenUdp(UdpUtil.SEARCH_PORT, port);
        List<PrinterDevice> found = new CopyOnWriteArrayList<>();
        CountDownLatch seen = new CountDownLatch(1), finished = new CountDownLatch(1);
        api.scanWifiPrinter(new ScanCallback() {
            public void onScan(PrinterDevice device) {
                found.add(device);
                seen.countDown();
            }

            public void onFinish() { finished.countDown(); }
        });
        await(seen);
        api.stopScanPrinter(1);
        await(finished);
        assertEquals(printer.name, found.get(0).getDeviceName());
        assertEquals(port, found.get(0).port);

        assertEquals(0, api.connectWifiPrinter(found.get(0).getDeviceIp(), port));
        // Type 1 for Wi-Fi, where the Bluetooth test sees 0.
        assertEquals("connect " + found.get(0).getDeviceIp() + " 1", events.get(0));
        PaperInfo paper = api.getPaperInfo();
        assertEquals(0, paper.state);
        // 240 pixels over 30 mm, again 8 dots per mm.
        assertEquals(240, paper.totalHeightPixel);
        assertEquals(30f, paper.totalHeight, 0.01);
        assertEquals(0, api.configurationWifi("school", "secret"));
        assertEquals("school/secret", printer.wifiSsid + "/" + printer.wifiPassword);

        // Closing the printer drops the TCP link; the SDK finds out on its own thread, hence the
        // polling.
        printer.close();
        for (int i = 0; i < 50 && !events.contains("disconnect"); i++) {
            Thread.sleep(100);
        }
        assertTrue(events.contains("disconnect"));
    }

    @Test
    public void printsTwoPagesOfTwoCopiesFromLabelJson() throws Exception {
        connectBluetooth();
        Job job = start(this::commitLabel);
        await(job.labels);
        assertTrue(api.endPrintJob());
        // Entries read page/copy, so both copies of page 1 come before page 2.
        assertEquals(List.of("1/1", "1/2", "2/1", "2/2"), job.progress);
        assertEquals(List.of(3, 1, 1), List.of(printer.density, printer.labelType, printer.printMode));
        assertEquals(2, printer.pages.size());
        StandInPrinter.Page first = printer.pages.get(0);
        // 160 rows is 20 mm at 8 dots per mm; 384 columns is the full head with the label centred.
        assertEquals(160, first.rows);
        assertEquals(384, first.columns);
        assertEquals(2, first.copies);
        assertTrue(squareOf(first, 1));
        assertFalse(squareOf(first, 2));
        assertTrue(squareOf(printer.pages.get(1), 2));
    }

    @Test
    public void printsTwoPagesOfTwoCopiesFromABitmapOverWifi() throws Exception {
        assertEquals(0, api.connectWifiPrinter("127.0.0.1", printer.listenTcp()));
        Job job = start(page -> {
            // A 320 x 160 bitmap is 40 x 20 mm at 8 dots per mm; the 40-dot square spans x page*80
            // to +40 and rows 40 to 80, the same place commitLabel draws, so squareOf applies.
            Bitmap image = Bitmap.createBitmap(320, 160, Bitmap.Config.ARGB_8888);
            image.eraseColor(Color.WHITE);
            for (int x = page * 80; x < page * 80 + 40; x++) {
                for (int y = 40; y < 80; y++) {
                    image.setPixel(x, y, Color.BLACK);
                }
            }
            api.commitImageData(0, image, 40, 20, 2, 0, 0, 0, 0, "");
        });
        await(job.labels);
        assertTrue(api.endPrintJob());
        assertEquals(List.of("1/1", "1/2", "2/1", "2/2"), job.progress);
        assertTrue(squareOf(printer.pages.get(0), 1));
        assertTrue(squareOf(printer.pages.get(1), 2));
        assertFalse(squareOf(printer.pages.get(1), 1));
    }

    @Test
    public void newerPrinterTakesItsConfigurationAndCompressedPages() throws Exception {
        printer.protocol = 4;
        printer.printerId = 5;
        connectBluetooth();
        Job job = start(this::commitLabel);
        await(job.labels);
        assertTrue(api.endPrintJob());
        assertEquals(List.of("1/1", "1/2", "2/1", "2/2"), job.progress);
        // With protocol 4 and printer id 5 set, the printer must have received each of these three
        // command words.
        assertTrue(printer.commands.containsAll(List.of(0x4A, 0x78, 0x8B)));
        assertEquals(2, printer.pages.size());
        assertEquals(160, printer.pages.get(0).rows);
        assertTrue(squareOf(printer.pages.get(0), 1));
        assertFalse(squareOf(printer.pages.get(0), 2));
        assertTrue(squareOf(printer.pages.get(1), 2));
    }

    @Test
    public void d11PrinterReportsEachLabelAndTheJobsEnd() throws Exception {
        printer.printerId = 0x0203;
        printer.labelMillis = 150; // the SDK counts one label for each read of its reports
        connectBluetooth();
        Job job = start(this::commitLabel);
        await(job.labels);
        assertTrue(api.endPrintJob());
        assertEquals(List.of("1/1", "1/2", "2/1", "2/2"), job.progress);
        assertEquals(2, printer.pages.size());
        // Pages for this printer id arrive 96 dots wide rather than 384.
        assertEquals(96, printer.pages.get(0).columns);
        assertEquals(160, printer.pages.get(1).rows);
    }

    @Test
    public void cancelStopsTheJobMidway() throws Exception {
        // Slows each label so the cancel arrives while labels remain.
        printer.labelMillis = 400;
        connectBluetooth();
        Job job = start(this::commitLabel);
        // Waits until the first label is reported, so cancelling happens mid job rather than
        // before it starts.
        for (int i = 0; i < 1000 && job.labels.getCount() == 4; i++) {
            Thread.sleep(20);
        }
        assertTrue(api.cancelJob());
        assertEquals("cancelled true", job.cancel);
        assertTrue(printer.cancelled);
        // Leaves time for any output still queued, so the counts below show the job really
        // stopped.
        Thread.sleep(1000);
        assertTrue(printer.printed < 4);
        assertTrue(job.progress.size() < 4);
    }

    @Test
    public void printerErrorReachesOnErrorWithTheSdkCode() throws Exception {
        connectBluetooth();
        Job job = start(page -> {
            // The printer reports error byte 3 on the first commit; getCallBackErrorCode maps 3 to
            // 768, as ProtocolRulesTest checks.
            printer.failWith(3);
            commitLabel(page);
        });
        await(job.error);
        assertEquals("error 768", job.progress.get(job.progress.size() - 1));
    }

    @Test
    public void previewShowsTheLabel() {
        // No printer is connected; the preview is rendered from the label JSON alone.
        api.drawEmptyLabel(40, 20, 0, new ArrayList<>());
        api.drawLabelGraph(10, 5, 5, 5, 0, 1, 0.5f, 0, 1, new float[0]);
        Bitmap preview = api.generatePreviewImage(new String(api.generateLabelJson()), PARAMS);
        assertEquals(320, preview.getWidth());
        assertEquals(160, preview.getHeight());
        // The square spans 10 to 15 mm, dots 80 to 120 and rows 40 to 80, so x 100 is inside it
        // and x 200 outside.
        assertEquals(Color.BLACK, preview.getPixel(100, 60));
        assertEquals(Color.WHITE, preview.getPixel(200, 60));
    }
}
