/*
 * Drives one BLE printer link as a state machine. GATT callbacks come back as small tasks posted
 * to this machine and become numbered events for dispatchMessage. After connecting, the machine
 * discovers services and picks a write characteristic plus notify characteristics. It then enables
 * notifications one descriptor at a time and negotiates the MTU, and a timer on each step drops to
 * idle when it expires. Writes go out in MTU-sized chunks through a send/wait cycle, with one
 * pending buffer. The gatt, device and dataReceiver fields are set under this object's lock, and
 * isCurrentGatt drops events from a GATT that disconnect has detached.
 */
package com.syrovia.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.syrovia.common.AppEnvironment;
import com.syrovia.common.BytesUtils;
import com.syrovia.common.DzLogger;
import com.syrovia.common.HexUtils;
import com.syrovia.common.StateMachine;
import com.syrovia.common.StrUtils;
import com.syrovia.data.DataPacket;
import com.syrovia.printer.IDzPrinter;
import com.syrovia.view.HandlerHolder;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * BLE 蓝牙打印机基类。
 */
public abstract class BluetoothBlePrinter extends StateMachine {
    public static final DzLogger logger = DzLogger.getLogger("Printer.BluetoothBLE");

    /**
     * A null context falls back to AppEnvironment's context, and the machine starts in the idle
     * state with no GATT attached.
     */
    public BluetoothBlePrinter(Context context) {
        super("DzPrinter.BluetoothBLE");
        this.context = context != null ? context : AppEnvironment.getContext();
        // 初始化处于空闲状态
        transitionTo(16777216);
    }

    /**
     * Goes straight to the current dataReceiver, which is null until the connected state creates
     * it, so this needs an established connection.
     */
    public final void setListener(DataReceiver.Listener listener) {
        dataReceiver.setListener(listener);
    }

    /**
     * 连接蓝牙设备。<br>
     *
     * @param macAddress 要连接的蓝牙设备MAC地址。“XX:XX:XX:XX:XX:XX”格式
     * @return 如果连接请求发送成功，返回true，否则返回false
     */
    public final boolean connect(String macAddress) {
        // An empty address or unavailable Bluetooth fails at once, leaving any current connection
        // untouched.
        if (TextUtils.isEmpty(macAddress) || !AppEnvironment.isBluetoothAvailable()) {
            return false;
        }

        prepare();

        // 先断开当前连接
        disconnect();

        // getRemoteDevice throws on a malformed address, which the catch turns into false. The
        // previous connection has already been detached by then.
        try {
            BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(macAddress);
            // The move to the connecting state comes before connectGatt, which runs later in
            // ConnectGattTask on HandlerHolder's handler, so true only means the request was
            // queued.
            if (device != null) {
                // 开始连接
                transitionTo(269484032);

                // 执行异步连接
                HandlerHolder.getHandler().post(new ConnectGattTask(this, device));

                return true;
            }
        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        }
        return false;
    }

    /**
     * 断开当前连接的蓝牙设备
     */
    public final void disconnect() {
        // 关闭连接的Gatt
        BluetoothGatt gatt = this.gatt;
        // Fields are cleared under the lock before the close is posted, so isCurrentGatt rejects
        // every callback still in flight from this GATT. The device is captured first because
        // DisconnectTask reports it after the field is gone. With no gatt set, nothing is posted
        // and no Disconnected report follows.
        if (gatt != null) {
            BluetoothDevice device = this.device;
            synchronized (this) {
                this.device = null;
                this.gatt = null;
                writeCharacteristic = null;
                notifyCharacteristics = null;
            }
            HandlerHolder.getHandler().post(new CloseGattTask(this, gatt, device));
        }
    }

    /**
     * 发送数据到连接的蓝牙设备。<br>
     *
     * @param data        要发送的数据
     * @param offset      未使用，数据总是从起始位置发送
     * @param dataLen     发送数据的长度
     * @return 如果发送请求成功，返回true，否则返回false
     */
    public final boolean write(byte[] data, int offset, int dataLen) {
        // The array is kept by reference and copied chunk by chunk during sending, so changes made
        // to it before onWriteResult show up in what is sent.
        if (data == null || dataLen <= 0 || dataLen > data.length || !hasReceiver()) {
            return false;
        }

        // Only one buffer may wait behind the one in flight, so a third write while both slots are
        // taken returns false.
        if (writeBuffer != null) {
            // 当前正在传输，挂起新的数据待交给下一轮传输
            if (pendingData != null) {
                // 不支持更多的挂起数据
                return false;
            }
            pendingData = data;
            pendingOffset = 0;
            pendingCount = dataLen;
            if (logger.isInfoEnabled()) {
                logger.info("BluetoothBLE.write(" + dataLen + ") is pending successfully");
            }
        } else {
            // A zero result from sendMessage means no current state took event 513, so the slot is
            // released and the call fails.
            writeBuffer = data;
            writeOffset = 0;
            writeRemaining = dataLen;
            if (sendMessage(513, 0, null) == 0) {
                writeBuffer = null;
                return false;
            }
            if (logger.isInfoEnabled()) {
                logger.info("BluetoothBLE.write(" + dataLen + ") is submitted successfully");
            }
        }
        return true;
    }

    /**
     * 开启或关闭当前连接的信号强度检测。<br>
     *
     * @param enable 是否开启
     * @return 设置成功返回true，否则返回false
     */
    public final boolean setNotifying(boolean enable) {
        // Event 514 carries 1 to start RSSI polling and 0 to stop it, and only states that handle
        // 514 accept it.
        if (!hasReceiver()) {
            return false;
        }

        return sendMessage(514, enable ? 1 : 0, null) != 0;
    }

    // 接受到数据。
    public abstract void onDataReceived(DataPacket data);
    // 连接状态发生改变。
    public abstract void onConnectionStateChanged(BluetoothDevice device, IDzPrinter.PrinterState newState);
    // 消息发生改变。
    public abstract void onMessage(String message);
    // 写数据返回结果
    public abstract void onWriteResult(boolean success);
    // 当前连接设备的信号强度状态发生改变
    public abstract void onRssiChanged(int rssi);

    /**
     * Passed to connectGatt by ConnectGattTask.
     */
    protected final Context context;
    /**
     * Set by ConnectCompleteTask and cleared by disconnect, both under this object's lock.
     */
    protected BluetoothDevice device;
    protected BluetoothGatt gatt;

    /**
     * 状态机消息处理
     */
    @Override
    public final int dispatchMessage(int type, int what, int arg1, Object obj) {
        switch (type) {
            case 16777216:
                // 空闲状态，进入时断开连接
                if (what == 2130706673) {
                    disconnect();
                }
                return 0;
            case 268435456:
                // 连接过程的整体超时控制
                switch (what) {
                    // The 10000 ms watchdog covers the whole setup on top of each step's own
                    // timer, and event 2130706678 sends the machine back to idle.
                    case 2130706673:
                        onConnectionStateChanged(device, IDzPrinter.PrinterState.Connecting);
                        startWatchdog(10000L);
                        break;
                    case 2130706674:
                        stopWatchdog();
                        break;
                    case 2130706678:
                        transitionTo(16777216);
                        return 1;
                    default:
                        break;
                }
                return 0;
            case 269484032:
                return handleConnecting(what, arg1);
            case 270532608:
                return handleDiscovering(what, arg1);
            case 271581184:
                return handleEnableNotify(what);
            case 272629760:
                return handleMtuRequest(what, arg1);
            case 536870912:
                return handleConnectionState(what, obj);
            case 537919488:
                switch (what) {
                    // Moves into the send state, whose zero-delay timer then sends the first
                    // chunk.
                    case 513:
                        // 开始数据传输
                        transitionTo(538968320);
                        return 1;
                    case 514:
                        // 开启信号强度检测
                        if (arg1 != 0) {
                            transitionTo(537920512);
                        }
                        return 1;
                    default:
                        break;
                }
                return 0;
            case 537920512:
                return handleRssi(what, arg1, obj);
            case 538968064:
                // 数据传输过程
                switch (what) {
                    case 257:
                        // Event 257 with a nonzero arg1 ends the whole write as failed, while a
                        // zero arg1 is left to the wait state to pace the next chunk.
                        if (writeBuffer != null && arg1 != 0) {
                            finishWrite(false);
                        }
                        return 1;
                    case 2130706673:
                        // When at least two bytes remain, the log shows the byte at writeOffset +
                        // 1 as the command.
                        if (logger.isDebugEnabled()) {
                            logger.debug("mBluetoothGatt.writeCharacteristic() start " + writeRemaining
                                    + (writeRemaining >= 2 ? ", command " + HexUtils.toHexString(writeBuffer[writeOffset + 1], false) : ""));
                        }
                        // The watchdog scales with size at 3 ms per remaining byte plus 3000 ms,
                        // so 1000 bytes get 6000 ms.
                        startWatchdog((long) (writeRemaining * 3 + 3000));
                        break;
                    case 2130706674:
                        if (logger.isDebugEnabled()) {
                            logger.debug("mBluetoothGatt.writeCharacteristic() finished.");
                        }
                        // Both buffers are cleared here, so a transfer cut off this way also drops
                        // its pending buffer and write() can start a new one.
                        pendingData = null;
                        writeBuffer = null;
                        stopWatchdog();
                        break;
                    case 2130706678:
                        // 写数据被强制退出
                        finishWrite(false);
                        return 1;
                    default:
                        break;
                }
                return 0;
            case 538968320:
                return handleWrite(what);
            case 538968576:
                // 等待写数据的结果
                switch (what) {
                    case 257:
                        // 同一组写数据已经发送完成，稍后继续发送下一组
                        if (writeBuffer != null && arg1 == 0) {
                            startTimer(mtu <= 20 ? 4L : 2L);
                        }
                        return 0;
                    case 2130706673:
                        // Without that event the wait still ends after mtu*3+2000 ms, which is
                        // 2060 ms for 20-byte chunks, and the expiry returns to sending. A missing
                        // write callback therefore only slows the transfer.
                        startTimer((long) (mtu * 3 + 2000));
                        break;
                    case 2130706674:
                        stopTimer();
                        break;
                    case 2130706675:
                        transitionTo(538968320);
                        return 1;
                    default:
                        break;
                }
                return 0;
            default:
                return 0;
        }
    }

    /**
     * 处理直接连接请求
     */
    private int handleConnecting(int what, int arg1) {
        switch (what) {
            case 1:
                // 连接状态改变
                if (arg1 == BluetoothGatt.STATE_CONNECTED) {
                    // 开始搜索服务
                    try {
                        gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                    try {
                        if (gatt.discoverServices()) {
                            transitionTo(270532608);
                            return 1;
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                    transitionTo(16777216);
                }
                return 1;
            case 2130706673:
                // The link has 10000 ms from entry to report STATE_CONNECTED.
                startTimer(10000L);
                break;
            case 2130706674:
                stopTimer();
                break;
            case 2130706675:
                // 连接超时，放弃本次连接请求
                transitionTo(16777216);
                return 1;
            default:
                break;
        }
        return 0;
    }

    /**
     * 发现服务
     */
    private int handleDiscovering(int what, int arg1) {
        switch (what) {
            case 2:
                // 搜索服务完成
                try {
                    // A failed discovery status, or services without a usable write and notify
                    // pair, ends in idle, which disconnects.
                    if (arg1 == BluetoothGatt.GATT_SUCCESS && setupCharacteristics(gatt.getServices())) {
                        transitionTo(271581184);
                        return 1;
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                transitionTo(16777216);
                return 1;
            case 2130706673:
                // 进入服务搜索状态
                onConnectionStateChanged(device, IDzPrinter.PrinterState.Connected2);
                startTimer(10000L);
                break;
            case 2130706674:
                stopTimer();
                break;
            case 2130706675:
                // 搜索超时，放弃本次连接请求
                transitionTo(16777216);
                return 1;
            default:
                break;
        }
        return 0;
    }

    /**
     * 启用特征的通知。
     */
    private int handleEnableNotify(int what) {
        switch (what) {
            case 2130706673:
                // Queue order is the 0x2902 descriptor of each notify characteristic first, then
                // all their other descriptors. For example, A with [CCCD, D1] and B with [D2]
                // gives [A.CCCD, D1, D2], and every entry later gets ENABLE_NOTIFICATION_VALUE.
                ArrayList<BluetoothGattDescriptor> sortedDescriptors = new ArrayList<>();
                pendingDescriptors = new ArrayList<>();
                for (BluetoothGattCharacteristic characteristic : notifyCharacteristics) {
                    List<BluetoothGattDescriptor> usableDescriptors = characteristic.getDescriptors();
                    BluetoothGattDescriptor clientDescriptor = characteristic.getDescriptor(clientConfigUuid);
                    if (clientDescriptor != null) {
                        pendingDescriptors.add(clientDescriptor);
                        sortedDescriptors.addAll(usableDescriptors);
                        // 排除已经被添加的 clientDescriptor
                        sortedDescriptors.remove(clientDescriptor);
                    } else {
                        sortedDescriptors.addAll(usableDescriptors);
                    }
                }
                pendingDescriptors.addAll(sortedDescriptors);

                // 开始设置通知
                startTimer(3000L);
                // The first write happens on the step 10 ms later, and the 3000 ms timer bounds
                // each descriptor write.
                scheduleStep(10L);
                return 0;
            case 3:
            case 2130706676:
                // The descriptor-write callback (event 3) and the scheduled step both advance the
                // queue, and event 3's status is not looked at. A descriptor whose setValue or
                // writeDescriptor fails is skipped and the next one is tried 10 ms later. An empty
                // queue moves on to MTU negotiation.
                if (pendingDescriptors == null || pendingDescriptors.isEmpty()) {
                    // 所有特征已设置完成
                    transitionTo(272629760);
                } else {
                    BluetoothGattDescriptor descriptor = pendingDescriptors.get(0);
                    pendingDescriptors.remove(0);
                    try {
                        if (descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
                                && gatt.writeDescriptor(descriptor)) {
                            startTimer(3000L);
                            return 1;
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                    scheduleStep(10L);
                }
                return 1;
            case 2130706674:
                // Clearing the queue and cancelling the step stop a late step from writing further
                // descriptors.
                pendingDescriptors = null;
                stopTimer();
                // 通知设置丢弃
                cancelStep();
                return 0;
            // One descriptor write that gets no callback within 3000 ms abandons the whole
            // connection.
            case 2130706675:
                transitionTo(16777216);
                return 1;
            default:
                break;
        }
        return 0;
    }

    /**
     * 尝试重置合适的mtu
     */
    private int handleMtuRequest(int what, int arg1) {
        switch (what) {
            case 2130706673:
                // 开始协商MTU
                stepIndex = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !StrUtils.areEqual(Build.MANUFACTURER, "LeMobile") ? 0 : 1;
                scheduleStep(1L);
                return 0;
            case 2130706674:
                stopTimer();
                cancelStep();
                return 0;
            case 2130706676:
                try {
                    // The answer arrives as event 4 (GattCallback.onMtuChanged), which also sets
                    // the chunk size.
                    if (gatt.requestMtu(MTU_SIZES[stepIndex])) {
                        startTimer(3000L);
                        return 1;
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                // If requestMtu refuses or throws, negotiation ends at once with mtu unchanged (20
                // by default), and the remaining sizes are not tried.
                transitionTo(537919744);
                return 1;
            case 4:
            case 2130706675:
                // 协商成功或已尝试所有大小时结束，否则尝试下一个大小
                if (what == 4 && arg1 == BluetoothGatt.GATT_SUCCESS || ++stepIndex >= MTU_SIZES.length) {
                    transitionTo(537919744);
                } else {
                    scheduleStep(1L);
                }
                return 1;
            default:
                break;
        }
        return 0;
    }

    /**
     * 处理状态改变。
     */
    private int handleConnectionState(int what, Object obj) {
        switch (what) {
            case 2130706673:
                synchronized (this) {
                    // A fresh receiver per connection is created under the lock that hasReceiver
                    // uses, and its presence is what lets write and setNotifying proceed.
                    dataReceiver = new CallbackAdapter(this);
                }
                // 回调连接成功
                onConnectionStateChanged(device, IDzPrinter.PrinterState.Connected);
                break;
            case 258:
                // 数据接收
                dataReceiver.receive((byte[]) obj);
                return 1;
            case 2130706674:
                synchronized (this) {
                    // From here on, write and setNotifying return false until a new receiver is
                    // created.
                    dataReceiver = null;
                }
                break;
            default:
                break;
        }
        return 0;
    }

    /**
     * 进行数据写入操作
     */
    private int handleWrite(int what) {
        switch (what) {
            case 2130706673:
                // The zero-delay timer makes the first chunk go out on the timer expiry, the same
                // path each later chunk takes when the wait state returns here.
                startTimer(0L);
                break;
            case 2130706675: {
                // 发送下一组数据
                do {
                    if (writeRemaining <= 0) {
                        // 查看是否有挂起的数据待传输
                        if (pendingData != null) {
                            writeBuffer = pendingData;
                            writeOffset = pendingOffset;
                            writeRemaining = pendingCount;
                            pendingData = null;

                            if (logger.isInfoEnabled()) {
                                logger.info("BluetoothBLE.write(" + writeRemaining + ") for pending data");
                            }

                            startTimer(1L);
                            return 1;
                        }

                        // 数据发送完成
                        finishWrite(true);
                        return 1;
                    }

                    try {
                        // Chunk size is min(remaining, mtu), so 50 bytes at mtu 20 go out as 20,
                        // 20 and 10, each in its own send/wait round. The chunk end is clamped to
                        // the array length.
                        int bytesWrite = Math.min(writeRemaining, mtu);

                        byte[] buffer = null;
                        int end = writeOffset + bytesWrite;
                        if (writeBuffer != null
                                && writeOffset >= 0
                                && end >= 0
                                && writeOffset < end
                                && writeOffset < writeBuffer.length) {
                            if (end > writeBuffer.length) {
                                end = writeBuffer.length;
                            }
                            buffer = new byte[end - writeOffset];
                            BytesUtils.copy(buffer, 0, writeBuffer, writeOffset, end);
                        }

                        // 实际数据传输部分
                        {
                            if (logger.isDebugEnabled()) {
                                logger.debug("mBluetoothGatt.writeCharacteristic() count = " + bytesWrite);
                            }
                            writeCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                            // Offsets advance only after writeCharacteristic accepts the chunk. A
                            // refused chunk or an exception falls through to finishWrite(false)
                            // and fails the whole transfer.
                            if (writeCharacteristic.setValue(buffer) && gatt.writeCharacteristic(writeCharacteristic)) {
                                writeOffset += bytesWrite;
                                writeRemaining -= bytesWrite;
                                transitionTo(538968576);
                                break;
                            }
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }

                    finishWrite(false);
                } while (false);
                return 1;
            }
            case 2130706674:
                stopTimer();
                break;
            default:
                break;
        }
        return 0;
    }

    /**
     * 处理信号强度值的通知
     */
    private int handleRssi(int what, int arg1, Object obj) {
        switch (what) {
            case 5:
                // Only a successful read with an Integer value is reported, and only negative
                // readings; polling then resumes after 300 ms.
                if (arg1 == BluetoothGatt.GATT_SUCCESS && obj instanceof Integer) {
                    int rssi = (Integer) obj;
                    if (rssi < 0) {
                        onRssiChanged(rssi);
                    }
                }
                startTimer(300L);
                return 1;
            case 514:
                // 关闭信号强度检测
                if (arg1 == 0) {
                    transitionTo(537919744);
                }
                break;
            case 2130706673:
                startTimer(10L);
                break;
            case 2130706674:
                stopTimer();
                break;
            case 2130706675:
                try {
                    // While a read is outstanding no timer runs, so polling goes on only when
                    // event 5 arrives. A refused or throwing read is retried after 3000 ms.
                    if (gatt.readRemoteRssi()) {
                        return 1;
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                startTimer(3000L);
                return 1;
            default:
                break;
        }
        return 0;
    }

    /**
     * 处理蓝牙GATT回调。
     */
    public final class GattCallback extends BluetoothGattCallback {
        // 所属的打印机
        final BluetoothBlePrinter printer = BluetoothBlePrinter.this;

        /**
         * Each callback checks isCurrentGatt before posting, and the posted task checks again,
         * because disconnect may detach the GATT in between.
         */
        @Override
        public final void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            if (isCurrentGatt(gatt)) {
                if (logger.isDebugEnabled()) {
                    logger.debug("MyBluetoothGattCallback.onConnectionStateChange("
                            + gatt.getDevice() + ", " + status + ", " + newState + ")");
                }

                ConnectionStateTask event = new ConnectionStateTask();
                event.callback = this;
                event.gatt = gatt;
                event.status = status;
                event.newState = newState;
                post(event);
            }
        }

        @Override
        public final void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            if (isCurrentGatt(gatt)) {
                if (logger.isDebugEnabled()) {
                    logger.debug("MyBluetoothGattCallback.onServicesDiscovered("
                            + gatt.getDevice() + ", " + status + ")");
                }

                ServicesDiscoveredTask event = new ServicesDiscoveredTask();
                event.callback = this;
                event.gatt = gatt;
                event.status = status;
                post(event);
            }
        }

        @Override
        public final void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
            if (isCurrentGatt(gatt)) {
                if (logger.isDebugEnabled()) {
                    logger.debug("MyBluetoothGattCallback.onDescriptorWrite("
                            + gatt.getDevice() + ", " + status + ")");
                }

                DescriptorWriteTask event = new DescriptorWriteTask();
                event.callback = this;
                event.gatt = gatt;
                event.status = status;
                post(event);
            }
        }

        @Override
        public final void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            if (isCurrentGatt(gatt)) {
                // Null or empty values are dropped, and the array from getValue is handed to the
                // task without copying.
                byte[] value = characteristic.getValue();
                if (value != null && value.length > 0) {
                    if (logger.isTraceEnabled()) {
                        logger.trace("MyBluetoothGattCallback.onCharacteristicChanged("
                                + gatt.getDevice() + ", " + value.length + ")");
                    }

                    CharacteristicChangedTask event = new CharacteristicChangedTask();
                    event.callback = this;
                    event.gatt = gatt;
                    event.value = value;
                    post(event);
                }
            }
        }

        @Override
        public final void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            if (isCurrentGatt(gatt)) {
                if (logger.isTraceEnabled()) {
                    logger.trace("MyBluetoothGattCallback.onCharacteristicWrite("
                            + gatt.getDevice() + ", " + status + ")");
                }
                CharacteristicWriteTask event = new CharacteristicWriteTask();
                event.callback = this;
                event.gatt = gatt;
                event.status = status;
                post(event);
            }
        }

        /**
         * Unlike the other callbacks, both the GATT check and the mtu update run inside the posted
         * task, so mtu changes just before event 4 is dispatched. A failed status keeps the old
         * mtu, and newMtu 63 gives chunks of 60.
         */
        @Override
        public final void onMtuChanged(BluetoothGatt gatt, int newMtu, int status) {
            super.onMtuChanged(gatt, newMtu, status);
            // A chunk is the MTU less the 3-byte ATT header.
            post(() -> {
                if (isCurrentGatt(gatt)) {
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        mtu = newMtu - 3;
                    }
                    dispatchEvent(4, status);
                }
            });
        }

        @Override
        public final void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            super.onReadRemoteRssi(gatt, rssi, status);
            if (isCurrentGatt(gatt)) {
                if (logger.isDebugEnabled()) {
                    logger.debug("MyBluetoothGattCallback.onReadRemoteRssi("
                            + gatt.getDevice() + ", " + rssi + ", " + status + ")");
                }

                RssiReadTask event = new RssiReadTask();
                event.callback = this;
                event.gatt = gatt;
                event.status = status;
                event.rssi = rssi;
                post(event);
            }
        }
    }

    /**
     * 获取服务中可用的特征。
     */
    private static List<BluetoothGattCharacteristic> getUsableCharacteristics(BluetoothGattService service) {
        // Rejects services on the Bluetooth base UUID (standard 16-bit services) and any whose
        // characters 4 to 8 read FFC0. It returns null for these and for a service with no
        // characteristics, so callers test for null rather than emptiness.
        String uuid = StrUtils.upperCase(service.getUuid().toString());
        if (uuid.startsWith("0000") && uuid.endsWith("-0000-1000-8000-00805F9B34FB")) {
            return null;
        }
        if ("FFC0".equals(StrUtils.substring(uuid, 4, 8))) {
            return null;
        }
        if (uuid.length() <= 4) {
            if (uuid.compareTo("1800") >= 0 && uuid.compareTo("2AFF") <= 0) {
                return null;
            }
            if ("FFC0".equals(uuid)) {
                return null;
            }
        }
        List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();
        if (characteristics != null && characteristics.size() > 0) {
            return characteristics;
        }
        return null;
    }

    /**
     * 设置支持读写通道的蓝牙特征值
     */
    private boolean setupCharacteristics(List<BluetoothGattService> services) {
        // Needs gatt to enable notifications. The first pass takes the first characteristic that
        // both notifies and accepts no-response writes and whose notification can be enabled.
        // Filtered services are skipped in every pass.
        if (services == null || services.size() <= 0 || gatt == null) {
            return false;
        }
        // 优先查找同时支持通知和无应答写入的特征
        for (BluetoothGattService service : services) {
            if (writeCharacteristic != null) {
                break;
            }
            List<BluetoothGattCharacteristic> characteristics = getUsableCharacteristics(service);
            if (characteristics != null) {
                for (BluetoothGattCharacteristic characteristic : characteristics) {
                    if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0
                            && (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0) {
                        try {
                            if (gatt.setCharacteristicNotification(characteristic, true)) {
                                writeCharacteristic = characteristic;
                                break;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }

        // 其次在同一服务中分别查找写入特征和通知特征
        for (BluetoothGattService service : services) {
            if (writeCharacteristic != null) {
                break;
            }
            List<BluetoothGattCharacteristic> characteristics = getUsableCharacteristics(service);
            if (characteristics != null) {
                BluetoothGattCharacteristic writeChar = null;
                for (BluetoothGattCharacteristic characteristic : characteristics) {
                    if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0) {
                        writeChar = characteristic;
                        break;
                    }
                }
                if (writeChar != null) {
                    for (BluetoothGattCharacteristic characteristic : characteristics) {
                        if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                            try {
                                if (gatt.setCharacteristicNotification(characteristic, true)) {
                                    writeCharacteristic = writeChar;
                                    break;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        }
        // Without a write characteristic the services do not fit, and setup fails.
        if (writeCharacteristic == null) {
            return false;
        }
        // Lists every notify characteristic across usable services, with the write characteristic
        // first if it notifies. setCharacteristicNotification was called only for the ones chosen
        // above, and all of them get descriptors written later in handleEnableNotify.
        notifyCharacteristics = new ArrayList<>();
        if ((writeCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
            notifyCharacteristics.add(writeCharacteristic);
        }
        for (BluetoothGattService service : services) {
            List<BluetoothGattCharacteristic> characteristics = getUsableCharacteristics(service);
            if (characteristics != null) {
                for (BluetoothGattCharacteristic characteristic : characteristics) {
                    if (characteristic != writeCharacteristic &&
                            (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                        notifyCharacteristics.add(characteristic);
                    }
                }
            }
        }
        return !notifyCharacteristics.isEmpty();
    }

    /**
     * writeBuffer is non-null while a transfer runs, and write() checks it to decide between
     * starting and queuing; writeOffset and writeRemaining locate the next chunk.
     */
    private byte[] writeBuffer;
    private int writeOffset;
    private int writeRemaining;
    /**
     * At most one queued buffer, sent after the current one finishes.
     */
    private byte[] pendingData;
    private int pendingOffset;
    private int pendingCount;

    private BluetoothGattCharacteristic writeCharacteristic;
    private List<BluetoothGattCharacteristic> notifyCharacteristics;
    /**
     * Descriptors still to be written while notifications are enabled, consumed from the front.
     */
    private List<BluetoothGattDescriptor> pendingDescriptors;
    /**
     * Created and cleared under this object's lock by handleConnectionState, and its being
     * non-null gates write and setNotifying.
     */
    private DataReceiver dataReceiver;

    /**
     * Bytes per chunk: 20 by default, reset to 20 by ConnectCompleteTask on each connection, and
     * the negotiated MTU minus 3 after success.
     */
    protected int mtu = 20;

    private boolean hasReceiver() {
        synchronized (this) {
            return dataReceiver != null;
        }
    }

    /**
     * Only writeBuffer is cleared, and the result is reported before the transition, so
     * onWriteResult runs while the machine is still in the write states.
     */
    private void finishWrite(boolean success) {
        writeBuffer = null;
        if (success) {
            logger.info("BluetoothBLE.writeFinished() success.");
        } else {
            logger.error("BluetoothBLE.writeFinished() failed.");
        }

        onWriteResult(success);

        // 结束写操作，回到数据接收等待状态
        transitionTo(537919744);
    }

    /**
     * Compared by identity under the lock. Once disconnect sets gatt to null, an old GATT never
     * matches again.
     */
    public final boolean isCurrentGatt(BluetoothGatt gatt) {
        synchronized (this) {
            return gatt == this.gatt;
        }
    }

    /**
     * Tried in this order starting from stepIndex, giving chunk sizes of 150, 60 or 20.
     */
    private static int[] MTU_SIZES = new int[]{153, 63, 23};

    /**
     * The standard Client Characteristic Configuration descriptor, put at the front of the
     * descriptor queue.
     */
    private static UUID clientConfigUuid = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");
}
