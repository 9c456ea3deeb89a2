/*
 * Connects JCPrintApi to printers of other makers by naming the shadow Bluetooth device before
 * connecting, then checks which model and task JCPrinterFacade picked and what the printer got for
 * one label. For SNBC the text command stream recorded by StandInSnbcPrinter is inspected; for
 * Zicox and Detong the bitmaps kept by their printer objects. The final test feeds both BPL
 * writers a tiny bitmap through an in-memory connection to pin row order, bit sense and padding.
 */
package com.melbebex.www.jcprintersdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.controller.ThirdPrinter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import printerdevice.StandInSnbcPrinter;

/**
 * The printers of other makers that JCPrinter picks by the Bluetooth name, driven through
 * JCPrintApi as the app drives it, each against its device stand-in; and the BPL bitmap rule.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ThirdPartyPrintersTest {
    static final String MAC = "22:33:44:55:66:77";
    JCPrintApi api;
    BluetoothDevice device;

    @Before
    public void setUp() {
        JCPrintApi.instance = null;
        JCPrinterFacade.instance = null;
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        // The adapter must report enabled for the connect path to proceed with a third-party
        // printer.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC);
        api = JCPrintApi.getInstance(new Callback() {
            public void onDisConnect() { }
            public void onConnectSuccess(String address, int type) { }
            public void onRibbonStatus(int s) { }
            public void onRibbonRfidReadStatus(int s) { }
            public void onRfidReadStatus(int s) { }
            public void onFirmErrors() { }
            public void onPaperStatus(int s) { }
            public void onCoverStatus(int s) { }
            public void onElectricityChange(int level) { }
        });
        assertTrue(api.initSdk(app));
        api.initDefaultImageLibrarySettings("", "");
    }

    ThirdPrinter connect(String name) {
        shadowOf(device).setName(name);
        assertEquals(0, api.connectBluetoothPrinter(MAC));
        // Returns the printer behind the facade so tests can reach its model and task.
        return (ThirdPrinter) JCPrinterFacade.getInstance().printer.getPrinter();
    }

    /**
     * One 40 x 20 mm label with a 5 mm black square 10 mm from the left, as the app commits it
     * when asked; the job's progress and errors.
     */
    List<String> printOneLabel() throws Exception {
        JCPrintApiTest.Job job = new JCPrintApiTest.Job(page -> {
            Bitmap image = Bitmap.createBitmap(320, 160, Bitmap.Config.ARGB_8888);
            image.eraseColor(Color.WHITE);
            // Square 5 mm wide starting 10 mm in: dots 80 to 120, rows 40 to 80 at 8 dots per mm.
            for (int x = 80; x < 120; x++) {
                for (int y = 40; y < 80; y++) {
                    image.setPixel(x, y, Color.BLACK);
                }
            }
            api.commitImageData(0, image, 40, 20, 1, 0, 0, 0, 0, "");
        });
        api.setTotalPrintQuantity(1);
        api.startPrintJob(10, 1, 2, job);
        // Idles the main looper each round so callbacks posted there run; gives up after about ten
        // seconds.
        for (int i = 0; i < 1000 && job.progress.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(api.endPrintJob());
        return job.progress;
    }

    static boolean squareAt(Bitmap label) {
        // x 100 lies inside the square and x 200 outside it, on row 60.
        return label.getPixel(100, 60) == Color.BLACK && label.getPixel(200, 60) == Color.WHITE;
    }

    StandInSnbcPrinter connectSnbc() throws Exception {
        StandInSnbcPrinter printer = new StandInSnbcPrinter();
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(BluetoothChannel.SPP_UUID);
        printer.serve(shadowOf(socket).getOutputStreamSink(), shadowOf(socket).getInputStreamFeeder());
        // The name the printer reports selects the SNBC model.
        assertTrue(connect(printer.name).model instanceof SnbcBluetoothPrinter);
        return printer;
    }

    @Test
    public void snbcPrinterPrintsTheLabelAsBplCommands() throws Exception {
        StandInSnbcPrinter printer = connectSnbc();
        assertEquals(List.of("1/1"), printOneLabel());
        assertEquals(1, printer.printed);
        String sent = printer.received.toString();
        assertTrue(sent.startsWith("! U1 MN W 0\r\n~~WN00@eep,r,0D,0,1~\r\n^XA^MTT^XZ\r\n! U1 TONE 0\r\n~HS\r\n"));
        // Form of 160 rows, 320 dots wide; EG 40 160 sends 40 bytes per row (320 / 8) for 160
        // rows.
        assertTrue(sent.contains("! 0 200 200 160 1\r\nIN-DOTS\r\nPW 320\r\nPH 160\r\nEG 40 160 0 0 "));
        assertTrue(sent.endsWith("\r\nFORM\r\nPRINT\r\n"));
        // Rows go bottom first: the square's row 60 is row 99 of 160, 40 bytes each.
        String rows = sent.substring(sent.indexOf("EG 40 160 0 0 ") + 14);
        // Worked: row 99 is 159 - 60; byte 12 covers dots 96 to 103, inside the square, so FF,
        // dark as 1; byte 25 covers 200 to 207, so 00. Offsets are doubled because each byte is
        // two hex characters.
        assertEquals("FF", rows.substring((99 * 40 + 12) * 2, (99 * 40 + 13) * 2));
        assertEquals("00", rows.substring((99 * 40 + 25) * 2, (99 * 40 + 26) * 2));
    }

    @Test
    public void snbcPrinterOutOfPaperReportsTheErrorAndPrintsNothing() throws Exception {
        StandInSnbcPrinter printer = connectSnbc();
        printer.paperOut = true;
        // Paper out surfaces as error 512 and no label is printed.
        assertEquals(List.of("error 512"), printOneLabel());
        assertEquals(0, printer.printed);
    }

    @Test
    public void zicoxPrinterPrintsTheLabel() throws Exception {
        ZicoxBluetoothPrinter zicox = (ZicoxBluetoothPrinter) connect("XT423").model;
        assertEquals(List.of("1/1"), printOneLabel());
        assertEquals(1, zicox.printer.printed.size());
        assertTrue(squareAt(zicox.printer.printed.get(0)));
    }

    @Test
    public void zicoxJobCancelledMidwayStopsWithoutFailing() throws Exception {
        ZpPrintJob task = (ZpPrintJob) connect("XT423").task;
        // The task is started directly, not through the api, so commitData can run on a separate
        // thread.
        task.startJob(data -> { }, null, null);
        List<Throwable> thrown = new CopyOnWriteArrayList<>();
        // A thousand copies keeps the job running long enough to cancel it mid way.
        Thread printing = new Thread(() -> task.commitData(
                new PageQuantity(1, Bitmap.createBitmap(320, 160, Bitmap.Config.ARGB_8888), 1000), "", ""));
        printing.setUncaughtExceptionHandler((thread, e) -> thrown.add(e));
        printing.start();
        while (task.printer.printed.isEmpty()) {
            Thread.sleep(5);
        }
        // Cancelling must let the printing thread end without an exception and with fewer than
        // 1000 copies done.
        assertTrue(task.cancelJob(null, null));
        printing.join(10000);
        assertEquals(List.of(), thrown);
        assertTrue(task.printer.printed.size() < 1000);
    }

    @Test
    public void lpapiPrinterPrintsTheLabel() throws Exception {
        DetongBluetoothPrinter detong = (DetongBluetoothPrinter) connect("DT-50").model;
        assertEquals(List.of("1/1"), printOneLabel());
        assertEquals(1, detong.printer.printed.size());
        assertTrue(squareAt(detong.printer.printed.get(0)));
    }

    /**
     * Both BPL dialects send rows bottom first, dark dots as 1 and the padding to 32 dots as 0.
     */
    @Test
    public void bplBitmapsAreFlippedWithCleanPadding() throws Exception {
        Bitmap image = Bitmap.createBitmap(50, 3, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.WHITE);
        for (int x = 0; x < 50; x++) {
            image.setPixel(x, 0, Color.BLACK);
        }
        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        PrinterConnection connection = new PrinterConnection() {
            public void write(String text) { sent.writeBytes(text.getBytes(StandardCharsets.ISO_8859_1)); }
            public void write(byte[] data) { sent.writeBytes(data); }
            public int readUntil(byte[] buffer, String end) { return 0; }
        };
        // Worked: 50 dots padded to 64 gives 8 bytes a row, 24 for 3 rows; rows go bottom first,
        // so the dark top row is bytes 16 to 23: six 0xFF for 48 dots, 0xC0 for the last two, and
        // a padding byte of 0.
        byte[] rows = new byte[24];
        rows[16] = rows[17] = rows[18] = rows[19] = rows[20] = rows[21] = (byte) 0xFF;
        rows[22] = (byte) 0xC0;

        BplPrinter.create(connection).new ImageDrawer().printBitmap(0, 0, image);
        // 8 bytes per row, 3 rows.
        assertEquals("EG 8 3 0 0 " + hex(rows) + "\r\n", sent.toString(StandardCharsets.ISO_8859_1));

        sent.reset();
        BplCommands.create(connection).new ImagePrinter().printBitmap(0, 0, image);
        byte[] bytes = sent.toByteArray();
        // This dialect puts 7 bytes after the row data, so the rows are the 24 bytes before them.
        assertEquals(hex(rows), hex(Arrays.copyOfRange(bytes, bytes.length - 7 - 24, bytes.length - 7)));
    }

    static String hex(byte[] data) {
        StringBuilder hex = new StringBuilder();
        for (byte b : data) {
            // Two upper-case hex digits per byte, matching the command text the printers receive.
            hex.append(String.format("%02X", b));
        }
        return hex.toString();
    }
}
