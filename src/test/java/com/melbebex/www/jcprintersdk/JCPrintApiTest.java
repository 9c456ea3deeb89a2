package com.melbebex.www.jcprintersdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.RuntimeEnvironment;

import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.callback.PrintCallback;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import printerdevice.StandInPrinter;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class JCPrintApiTest {
    static final String MAC = "11:22:33:44:55:66";
    final StandInPrinter printer = new StandInPrinter();
    final List<String> events = new CopyOnWriteArrayList<>();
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

    @Before
    public void setUp() {
        JCPrintApi.instance = null;
        JCPrinterFacade.instance = null;
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        api = JCPrintApi.getInstance(callback);
        api.initSdk(app);
        api.initDefaultImageLibrarySettings("", "");
    }

    @After
    public void tearDown() {
        printer.close();
    }

    void connectBluetooth() throws Exception {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC);
        shadowOf(device).setName(printer.name);
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(BluetoothChannel.SPP_UUID);
        printer.serve(shadowOf(socket).getOutputStreamSink(), shadowOf(socket).getInputStreamFeeder());
        assertEquals(0, api.connectBluetoothPrinter(MAC));
    }

    @Test
    public void printsTwoPagesOfTwoCopiesFromLabelJson() throws Exception {
        connectBluetooth();
        CountDownLatch done = new CountDownLatch(4);
        List<String> progress = new CopyOnWriteArrayList<>();
        api.setTotalPrintQuantity(4);
        api.startPrintJob(3, 1, 1, new PrintCallback() {
            public void onBufferFree(int pageIndex, int size) {
                api.drawEmptyLabel(40, 20, 0, new ArrayList<>());
                api.drawLabelGraph(pageIndex * 10, 5, 5, 5, 0, 1, 0.5f, 0, 1, new float[0]);
                String json = new String(api.generateLabelJson());
                api.commitData(Collections.singletonList(json), Collections.singletonList(
                        "{\"printerImageProcessingInfo\":{\"printQuantity\":2,\"width\":40,\"height\":20}}"));
            }
            public void onProgress(int pageIndex, int quantityIndex, HashMap<String, Object> data) {
                progress.add(pageIndex + "/" + quantityIndex);
                done.countDown();
            }
            public void onError(int code, int state) { progress.add("error " + code); }
            public void onCancelJob(boolean ok) { }
        });
        assertTrue(done.await(20, TimeUnit.SECONDS));
        assertTrue(api.endPrintJob());
        assertEquals(List.of("1/1", "1/2", "2/1", "2/2"), progress);
        assertEquals(2, printer.pages.size());
        StandInPrinter.Page first = printer.pages.get(0);
        assertEquals(160, first.rows);
        assertEquals(2, first.copies);
        assertTrue(first.isBlack(32 + 80 + 20, 40 + 20));
        assertTrue(!first.isBlack(32 + 160 + 20, 40 + 20));
        assertTrue(printer.pages.get(1).isBlack(32 + 160 + 20, 40 + 20));
    }
}
