/*
 * Drives BluetoothBlePrinter through Robolectric's Bluetooth shadows: connecting, MTU negotiation,
 * chunked writes, notification framing, RSSI polling, the connect watchdog and disconnect. Peer is
 * put in as the GATT callback of each connection the printer opens, so every callback passes
 * through it before reaching the printer's own callback. Peer records each callback and can answer
 * or withhold it. The printer works on its own looper, captured in setUp, and run advances that
 * looper and the main looper together in 10 ms steps of Robolectric's clock. TestPrinter turns
 * each printer callback into a string in events, so the tests compare ordered lists.
 */
package com.syrovia.bluetooth;

import static android.bluetooth.BluetoothGatt.GATT_SUCCESS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Looper;

import com.syrovia.data.DataPacket;
import com.syrovia.printer.IDzPrinter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The BLE printer layer against Robolectric's GATT shadows, with the test playing the printer.
 * Nothing in the tree subclasses BluetoothBlePrinter, so a minimal subclass records its callbacks.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BluetoothBlePrinterTest {
    static final String MAC = "AA:BB:CC:DD:EE:01";
    /**
     * The peer counts a write of ENABLE_NOTIFICATION_VALUE to this descriptor as a subscription;
     * each notifying characteristic carries one.
     */
    static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    static class TestPrinter extends BluetoothBlePrinter {
        /**
         * Copy-on-write lists let the test read them while another thread may still be adding.
         */
        final List<String> events = new CopyOnWriteArrayList<>();
        final List<DataPacket> packets = new CopyOnWriteArrayList<>();

        TestPrinter(Context context) { super(context); }

        public void onDataReceived(DataPacket data) { packets.add(data); }
        /**
         * State names make up the expected lists, e.g. Connecting, Connected2, Connected after a
         * connection.
         */
        public void onConnectionStateChanged(BluetoothDevice device, IDzPrinter.PrinterState state) { events.add(state.name()); }
        public void onMessage(String message) { events.add("message " + message); }
        public void onWriteResult(boolean success) { events.add("write " + success); }
        public void onRssiChanged(int rssi) { events.add("rssi " + rssi); }
    }

    /** The printer's side: a vendor service to write to and be notified from, and the battery service. */
    static class Peer extends BluetoothGattCallback {
        final BluetoothGattService vendor = new BluetoothGattService(UUID.fromString("6a5b0001-1c2d-4e5f-8a9b-0c1d2e3f4a5b"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        final BluetoothGattService battery = new BluetoothGattService(UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        final BluetoothGattCharacteristic input = new BluetoothGattCharacteristic(UUID.randomUUID(), BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        /**
         * This initializer runs before the constructor body, so vendor holds output before input.
         */
        final BluetoothGattCharacteristic output = notifying(vendor);
        final List<Integer> mtuRequests = new CopyOnWriteArrayList<>();
        final List<byte[]> chunks = new CopyOnWriteArrayList<>();
        final List<UUID> subscribed = new CopyOnWriteArrayList<>();
        /**
         * Requests above this size are refused with GATT_REQUEST_NOT_SUPPORTED, so 153 fails and
         * 63 succeeds.
         */
        int maxMtu = 63;
        /**
         * When false, MTU requests are recorded but never answered, which exercises the printer's
         * fallback.
         */
        boolean answersMtu = true;
        /**
         * The printer's own callback, saved by attach; every Peer callback forwards to it.
         */
        BluetoothGattCallback app;
        BluetoothGatt gatt;

        Peer() {
            vendor.addCharacteristic(input);
            notifying(battery);
        }

        static BluetoothGattCharacteristic notifying(BluetoothGattService service) {
            BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(UUID.randomUUID(), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
            c.addDescriptor(new BluetoothGattDescriptor(CCC, BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(c);
            return c;
        }

        /**
         * Runs as the device's connection interceptor. It keeps the printer's callback and puts
         * Peer in its place. It then registers both services and lets their notifying
         * characteristics subscribe, so discovery and subscription succeed on the shadow.
         */
        void attach(BluetoothGatt gatt) {
            this.gatt = gatt;
            app = shadowOf(gatt).getGattCallback();
            shadowOf(gatt).setGattCallback(this);
            shadowOf(gatt).addDiscoverableService(vendor);
            shadowOf(gatt).addDiscoverableService(battery);
            shadowOf(gatt).allowCharacteristicNotification(output);
            shadowOf(gatt).allowCharacteristicNotification(battery.getCharacteristics().get(0));
        }

        /**
         * Calls the printer's callback directly, the way a notification from the printer arrives.
         */
        void notify(byte[] value) {
            output.setValue(value);
            app.onCharacteristicChanged(gatt, output);
        }

        public void onConnectionStateChange(BluetoothGatt g, int status, int state) { app.onConnectionStateChange(g, status, state); }
        public void onServicesDiscovered(BluetoothGatt g, int status) { app.onServicesDiscovered(g, status); }
        public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) { app.onReadRemoteRssi(g, rssi, status); }

        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            // Only an enabling write to this descriptor counts; other descriptor writes pass
            // through unrecorded.
            if (d.getUuid().equals(CCC) && Arrays.equals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, d.getValue())) {
                subscribed.add(d.getCharacteristic().getUuid());
            }
            app.onDescriptorWrite(g, d, status);
        }

        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            // Copies the value so a later change to that array cannot alter the recorded chunk.
            chunks.add(c.getValue().clone());
            app.onCharacteristicWrite(g, c, status);
        }

        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            mtuRequests.add(mtu);
            if (answersMtu) {
                app.onMtuChanged(g, mtu, mtu <= maxMtu ? GATT_SUCCESS : BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED);
            }
        }
    }

    final Peer peer = new Peer();
    TestPrinter printer;
    BluetoothDevice device;
    /**
     * Looper of the printer's thread, found in setUp and quit in tearDown.
     */
    Looper machine;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC);
        // Every GATT connection to this device now goes through peer.attach before the printer
        // sees any callback.
        shadowOf(device).setGattConnectionInterceptor(peer::attach);
        printer = new TestPrinter(app);
        AtomicReference<Looper> looper = new AtomicReference<>();
        // The posted task reports the looper the printer's work runs on. The loop polls up to 500
        // times at 10 ms each, about five seconds, and machine stays null if the looper never
        // arrives.
        printer.post(() -> looper.set(Looper.myLooper()));
        for (int i = 0; i < 500 && looper.get() == null; i++) {
            Thread.sleep(10);
        }
        machine = looper.get();
    }

    @After
    public void tearDown() {
        machine.quit();
    }

    /** Runs both threads' work for the given time of the (paused) clock. */
    void run(long millis) {
        // run(100) makes 11 steps, so 110 ms pass on the printer's clock. The final idle of the
        // main looper handles whatever the last step posted.
        for (long t = 0; t <= millis; t += 10) {
            shadowOf(Looper.getMainLooper()).idle();
            shadowOf(machine).idleFor(Duration.ofMillis(10));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    void connect() {
        assertTrue(printer.connect(MAC));
        // Gives the printer's thread time to open the GATT connection before the connected state
        // is simulated on the device.
        run(10);
        shadowOf(device).simulateGattConnectionChange(GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
    }

    static byte[] bytes(int count) {
        byte[] data = new byte[count];
        for (int i = 0; i < count; i++) {
            // Bytes 0, 1, 2 and onward, so chunks joined back together can be compared with the
            // source.
            data[i] = (byte) i;
        }
        return data;
    }

    List<Integer> chunkSizes() {
        List<Integer> sizes = new ArrayList<>();
        peer.chunks.forEach(c -> sizes.add(c.length));
        return sizes;
    }

    @Test
    public void connectsNegotiatesTheMtuWritesInChunksAndReadsReplies() {
        connect();
        run(100);
        assertEquals(List.of("Connecting", "Connected2", "Connected"), printer.events);
        // Only the vendor output is subscribed, not the battery characteristic, though both carry
        // the descriptor.
        assertEquals(List.of(peer.output.getUuid()), peer.subscribed);
        // The printer asks for 153 first; the peer refuses it and accepts the retry at 63.
        assertEquals(List.of(153, 63), peer.mtuRequests);

        byte[] data = bytes(150);
        assertTrue(printer.write(data, 0, data.length));
        run(100);
        // At MTU 63 each chunk carries 60 bytes (MTU less 3), so 150 bytes go out as 60, 60 and
        // 30.
        assertEquals(List.of(60, 60, 30), chunkSizes());
        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        peer.chunks.forEach(sent::writeBytes);
        assertArrayEquals(data, sent.toByteArray());
        assertEquals("write true", printer.events.get(3));

        // STX, command 0x21 and length 4 open a packet, but only the first data byte, 9, is in
        // this notification.
        peer.notify(new byte[]{DataReceiver.STX, 0x21, 4, 9});
        // The remaining three data bytes complete the packet; the bytes after them form a CR LF
        // line reported as a message.
        peer.notify(new byte[]{8, 7, 6, 'O', 'K', '\r', '\n'});
        run(10);
        // Two notifications yield one packet, so a partial packet is kept between calls.
        assertEquals(1, printer.packets.size());
        assertEquals(0x21, printer.packets.get(0).command);
        assertArrayEquals(new byte[]{9, 8, 7, 6}, printer.packets.get(0).data);
        assertEquals("message OK", printer.events.get(4));
    }

    @Test
    public void unansweredMtuRequestsFallBackTo23WithinTheConnectWatchdog() {
        peer.answersMtu = false;
        connect();
        run(8900);
        // After 8.9 s the printer has fallen back through 153 and 63 to 23, and still reports no
        // Connected.
        assertEquals(List.of(153, 63, 23), peer.mtuRequests);
        assertFalse(printer.events.contains("Connected"));
        // Between 8.9 and 9.1 s the printer goes on to Connected without any MTU answer.
        run(200);
        assertEquals(List.of("Connecting", "Connected2", "Connected"), printer.events);
        assertTrue(printer.write(bytes(50), 0, 50));
        run(50);
        // At MTU 23 chunks carry 20 bytes, so 50 bytes go out as 20, 20 and 10.
        assertEquals(List.of(20, 20, 10), chunkSizes());
    }

    @Test
    public void aPrinterThatNeverAnswersIsClosedAfterTenSeconds() {
        assertTrue(printer.connect(MAC));
        run(9900);
        assertEquals(List.of("Connecting"), printer.events);
        run(200);
        // Between 9.9 and 10.1 s the printer gives up, reports Disconnected and closes the GATT.
        assertEquals(List.of("Connecting", "Disconnected"), printer.events);
        assertTrue(shadowOf(peer.gatt).isClosed());
        assertFalse(printer.write(bytes(4), 0, 4));
    }

    @Test
    public void oneWriteWaitsBehindTheCurrentAndAFailedChunkEndsTheTransfer() {
        connect();
        run(100);
        // The first write is under way, the second is accepted to wait behind it, and a third is
        // refused while one is waiting.
        assertTrue(printer.write(bytes(100), 0, 100));
        assertTrue(printer.write(bytes(30), 0, 30));
        assertFalse(printer.write(bytes(5), 0, 5));
        run(100);
        // Chunks 60, 40 and then 30 show the waiting write sent as its own transfer, not joined to
        // the first.
        assertEquals(List.of(60, 40, 30), chunkSizes());
        assertEquals(List.of("write true"), printer.events.subList(3, printer.events.size()));

        // From here every chunk write reports failure, so the 10-byte write ends with write false.
        shadowOf(peer.gatt).setWriteCharacteristicResult(BluetoothGatt.GATT_FAILURE);
        assertTrue(printer.write(bytes(10), 0, 10));
        run(20);
        assertEquals("write false", printer.events.get(4));
        // The link still takes writes after a failure; with success restored, the next write
        // reports write true.
        shadowOf(peer.gatt).setWriteCharacteristicResult(GATT_SUCCESS);
        assertTrue(printer.write(bytes(10), 0, 10));
        run(20);
        assertEquals("write true", printer.events.get(5));
    }

    @Test
    public void rssiIsPolledUntilStoppedAndDisconnectClosesTheLink() {
        connect();
        run(100);
        shadowOf(peer.gatt).setRssi(-60);
        // Starts the RSSI polling; over 710 ms of clock at least two readings arrive.
        assertTrue(printer.setNotifying(true));
        run(700);
        long readings = printer.events.stream().filter("rssi -60"::equals).count();
        assertTrue(readings >= 2);
        assertTrue(printer.setNotifying(false));
        run(700);
        // The count has not moved, so no reading came after polling stopped.
        assertEquals(readings, printer.events.stream().filter("rssi -60"::equals).count());

        printer.disconnect();
        run(10);
        assertEquals("Disconnected", printer.events.get(printer.events.size() - 1));
        assertTrue(shadowOf(peer.gatt).isClosed());
        // After disconnect, both writes and restarting the polling are refused.
        assertFalse(printer.write(bytes(4), 0, 4));
        assertFalse(printer.setNotifying(true));
    }
    @Test
    public void receiverFramesPacketsAndTextLinesAcrossNotifications() {
        List<String> got = new ArrayList<>();
        DataReceiver receiver = new DataReceiver() {
            public void onDataReceived(DataPacket data) { got.add(data.command + Arrays.toString(data.data)); }
            public void onMessage(String message) { got.add(message); }
        };
        List<DataPacket> heard = new ArrayList<>();
        // The listener is static, so it is cleared at the end of the test.
        DataReceiver.setListener(heard::add);
        // Holds two whole packets (command 1 with data 7, command 2 with none), the line hi, an
        // empty line that yields nothing, and a lone STX starting the next packet.
        receiver.receive(new byte[]{DataReceiver.STX, 1, 1, 7, DataReceiver.STX, 2, 0, 'h', 'i', '\r', '\n', '\r', '\n', DataReceiver.STX});
        receiver.receive(new byte[]{5});
        // Command 5 and length 2 arrive, but with only one data byte, 8, nothing is delivered yet.
        receiver.receive(new byte[]{2, 8});
        assertEquals(List.of("1[7]", "2[]", "hi"), got);
        // The 9 completes 5[8, 9]; ab has no line end and stays buffered.
        receiver.receive(new byte[]{9, 'a', 'b'});
        // The next STX releases ab as a message before packet 3[] is read.
        receiver.receive(new byte[]{DataReceiver.STX, 3, 0});
        DataReceiver.setListener(null);
        assertEquals(List.of("1[7]", "2[]", "hi", "5[8, 9]", "ab", "3[]"), got);
        // The static listener heard all four packets but none of the text lines.
        assertEquals(4, heard.size());
    }
}
