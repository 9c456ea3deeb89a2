/*
 * Wraps a shared printer SDK facade and a canvas image library in one entry point for connecting
 * to label printers, building label images and sending print jobs. getInstance creates the single
 * instance and installs one global listener that routes SDK events. Connection and hardware status
 * go to the Callback stored at creation, while buffer, progress and error events go to whichever
 * PrintCallback the latest startPrintJob stored. initSdk initializes the facade and sets fontPath,
 * which the font setup falls back to. Jobs are opened with startPrintJob, fed by commitData or
 * commitImageData (which render label JSON to pixel data through nPrintDrawMargin and commit it),
 * and closed with endPrintJob.
 */
package com.melbebex.www.jcprintersdk;

import android.annotation.SuppressLint;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.melbebex.www.jcprintersdk.bean.BluetoothPrinter;
import com.melbebex.www.jcprintersdk.bean.CommitJobParameter;
import com.melbebex.www.jcprintersdk.bean.ImageDataInfo;
import com.melbebex.www.jcprintersdk.bean.OnBaseData;
import com.melbebex.www.jcprintersdk.bean.OnCoverStatus;
import com.melbebex.www.jcprintersdk.bean.OnDisconnect;
import com.melbebex.www.jcprintersdk.bean.OnElectricity;
import com.melbebex.www.jcprintersdk.bean.OnFirmError;
import com.melbebex.www.jcprintersdk.bean.OnPaperRfidStatus;
import com.melbebex.www.jcprintersdk.bean.OnPaperStatus;
import com.melbebex.www.jcprintersdk.bean.OnPrintBuffer;
import com.melbebex.www.jcprintersdk.bean.OnPrintError;
import com.melbebex.www.jcprintersdk.bean.OnPrintProgress;
import com.melbebex.www.jcprintersdk.bean.OnRibbonRfidStatus;
import com.melbebex.www.jcprintersdk.bean.OnRibbonStatus;
import com.melbebex.www.jcprintersdk.bean.PaperInfo;
import com.melbebex.www.jcprintersdk.bean.PaperInfoResult;
import com.melbebex.www.jcprintersdk.bean.PrinterDevice;
import com.melbebex.www.jcprintersdk.bean.ThirdJobParam;
import com.melbebex.www.jcprintersdk.bean.WifiConfigureParameter;
import com.melbebex.www.jcprintersdk.bean.WifiPrinter;
import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.callback.GlobalCallback;
import com.melbebex.www.jcprintersdk.callback.PrintCallback;
import com.melbebex.www.jcprintersdk.callback.ScanCallback;
import com.melbebex.www.jcprintersdk.callback.SearchCallback;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;
import com.melbebex.www.jcprintersdk.util.Base64BitmapUtil;
import com.melbebex.www.jcprintersdk.util.ByteUtil;
import com.melbebex.www.jcprintersdk.util.FileUtil;
import com.niimbot.canvas.image.NBCanvasImage;
import com.niimbot.canvas.image.NBCanvasImageApi;
import com.niimbot.canvas.image.NBCanvasImageApiSzwy;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class JCPrintApi {

    /**
     * Single shared instance; set once by the first getInstance call and returned by every later
     * call.
     */
    public static JCPrintApi instance;

    /**
     * Facade shared by all methods here; it is assigned only inside getInstance, so every other
     * method expects getInstance to have run first.
     */
    public static JCPrinterFacade sdk;

    /**
     * Print listener for the current job. It is static, so each startPrintJob replaces the
     * previous job's listener, and events arriving before any job are dropped by the null checks.
     */
    public static PrintCallback printCallback;

    /**
     * Receives connection and device status events; stays null until getInstance runs.
     */
    public static Callback connectCallback;

    /**
     * Passed into the job parameters by startPrintJob, so it has to be set before a job starts; it
     * stays 0 otherwise.
     */
    public int totalPrintQuantity = 0;

    /**
     * Empty until initSdk succeeds in building the font folder path; used as the fallback font
     * location.
     */
    public String fontPath = "";

    /**
     * Only the first call stores the callback and installs the SDK listener; later calls return
     * the existing instance and ignore their callback argument.
     */
    public static JCPrintApi getInstance(@NonNull Callback callback) {
        if (instance == null) {
            synchronized (JCPrintApi.class) {
                connectCallback = callback;
                sdk = JCPrinterFacade.getInstance();
                //设置sdk回调
                sdk.setCallback(new GlobalCallback() {
                    @Override
                    public void sdkCallback(OnBaseData data) {
                        // Each event type maps to exactly one listener method; status events read
                        // the matching field of the event object and pass it through unchanged.
                        if (data instanceof OnDisconnect) {
                            if (connectCallback != null) {
                                connectCallback.onDisConnect();
                            }
                        } else if (data instanceof OnElectricity) {
                            if (connectCallback != null) {
                                connectCallback.onElectricityChange(((OnElectricity) data).powerValue);
                            }
                        } else if (data instanceof OnCoverStatus) {
                            if (connectCallback != null) {
                                connectCallback.onCoverStatus(((OnCoverStatus) data).coverStatus);
                            }
                        } else if (data instanceof OnPaperStatus) {
                            if (connectCallback != null) {
                                connectCallback.onPaperStatus(((OnPaperStatus) data).paperStatus);
                            }
                        } else if (data instanceof OnPaperRfidStatus) {
                            if (connectCallback != null) {
                                connectCallback.onRfidReadStatus(((OnPaperRfidStatus) data).paperRfidStatus);
                            }
                        } else if (data instanceof OnRibbonRfidStatus) {
                            if (connectCallback != null) {
                                connectCallback.onRibbonRfidReadStatus(((OnRibbonRfidStatus) data).ribbonRfidStatus);
                            }
                        } else if (data instanceof OnRibbonStatus) {
                            if (connectCallback != null) {
                                connectCallback.onRibbonStatus(((OnRibbonStatus) data).ribbonStatus);
                            }
                        } else if (data instanceof OnFirmError) {
                            if (connectCallback != null) {
                                connectCallback.onFirmErrors();
                            }
                        } else if (data instanceof OnPrintBuffer) {
                            // Buffer events report only the freed index; the second argument is
                            // always 1 here.
                            if (printCallback != null) {
                                int index = ((OnPrintBuffer) data).index;
                                printCallback.onBufferFree(index, 1);
                            }
                        } else if (data instanceof OnPrintProgress) {
                            OnPrintProgress progressModel = (OnPrintProgress) data;
                            // The extras map is built even when no print listener is set; "time"
                            // appears only when waitTime is non-zero and "rfid" only when the tag
                            // text is non-empty, so listeners must handle both keys being absent.
                            HashMap<String, Object> map = new HashMap<>();
                            if (progressModel.waitTime != 0) {
                                map.put("time", progressModel.waitTime);
                            }
                            if (!TextUtils.isEmpty(progressModel.rfid)) {
                                map.put("rfid", progressModel.rfid);
                            }
                            if (printCallback != null) {
                                printCallback.onProgress(progressModel.pageIndex, progressModel.quantityIndex, map);
                            }
                        } else if (data instanceof OnPrintError) {
                            OnPrintError errorModel = (OnPrintError) data;
                            if (printCallback != null) {
                                printCallback.onError(errorModel.errorCode, errorModel.printState);
                            }
                        }
                    }
                });
                // Created after the listener is installed, so events are routed as soon as the
                // instance exists.
                instance = new JCPrintApi();
            }
        }
        return instance;
    }

    /**
     * Read by startPrintJob when it builds the job parameters, so a change applies only to jobs
     * started afterwards.
     */
    public void setTotalPrintQuantity(int totalPrintQuantity) {
        this.totalPrintQuantity = totalPrintQuantity;
    }

    public int checkBarcodeContent(String type, int content) {
        return NBCanvasImageApi.checkBarcodeContent(type, content);
    }

    public int checkQrcodeContent(String type, int content) {
        return NBCanvasImageApi.checkBarcodeContent(type, content);
    }

    /**
     * The unit conversions and the display ratio below delegate directly to NBCanvasImageApi;
     * getDisplayMultiple maps to its getDisplayRatio.
     */
    public static float mmToInch(float value) {
        return NBCanvasImageApi.mmToInch(value);
    }

    public static float inchToMm(float value) {
        return NBCanvasImageApi.inchToMm(value);
    }

    public static int mmToPixel(float value, float dpi) {
        return NBCanvasImageApi.mmToPixel(value, dpi);
    }

    public static float pixelToMm(int value, float dpi) {
        return NBCanvasImageApi.pixelToMm(value, dpi);
    }

    public static float getDisplayMultiple(float printWidth, int width) {
        return NBCanvasImageApi.getDisplayRatio(printWidth, width);
    }

    /**
     * Renders with orientation 0, zero margins and zero offsets, passing true where the print
     * paths pass false, so the image reflects the label JSON alone.
     */
    public static NBCanvasImage generatePrintPreviewImage(String labelJson, float scaleX, float scaleY, int width) {
        return NBCanvasImageApi.nPrintDrawMargin(0, labelJson, scaleX, scaleY, true,
                new float[]{0, 0, 0, 0}, new float[]{0, 0, 0, 0}, new int[]{255, 0, 0, 0});
    }

    /***
     * 获取印刷像素倍数
     * @return float
     */
    public float getMultiple() {
        // Same scale that commitData and commitImageData pass as both X and Y scale when
        // rendering.
        return sdk.getScale();
    }

    /**
     * 连接蓝牙打印机
     * @param printerAddress MAC地址
     * @return 状态值
     */
    public int connectBluetoothPrinter(@NonNull String printerAddress) {
        // BluetoothAdapter.getDefaultAdapter returns null on devices without Bluetooth, and
        // getRemoteDevice throws IllegalArgumentException for a malformed MAC address; neither
        // case is caught here.
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice btDev = bluetoothAdapter.getRemoteDevice(printerAddress);
        // The printer descriptor takes the name and address from the system device plus a fixed
        // -50 third argument.
        BluetoothPrinter printer = new BluetoothPrinter(btDev.getName(),btDev.getAddress(),-50);
        // Maps the facade's boolean to the 0 success / -1 failure codes used across this class.
        int state = sdk.connectBluetooth(printer) ? 0 : -1;
        if (state == 0) {
            if (connectCallback != null) {
                // Connection type 0 marks Bluetooth; connectWifiPrinter reports 1. The listener
                // fires only on success, and after the facade call has returned.
                connectCallback.onConnectSuccess(printerAddress, 0);
            }
        }
        return state;
    }

    /**
     * 连接Wifi打印机
     * @param ipAddress ip地址
     * @param port 端口
     * @return 状态值
     */
    public int connectWifiPrinter(String ipAddress, int port) {
        WifiPrinter printer = new WifiPrinter();
        printer.ipAddress = ipAddress;
        printer.port = port;
        // Same 0 / -1 mapping as the Bluetooth path; a success is reported with connection type 1.
        int state = sdk.connectWifi(printer) ? 0: -1;
        if (state == 0) {
            if (connectCallback != null) {
                connectCallback.onConnectSuccess(ipAddress, 1);
            }
        }
        return state;
    }

    /**
     * 扫描Wifi打印机
     */
    public void scanWifiPrinter(ScanCallback callback) {
        sdk.searchWifiPrinters(new SearchCallback<WifiPrinter>() {
            @Override
            public void onScan(WifiPrinter deviceModel) {
                PrinterDevice printerDevice = new PrinterDevice();
                printerDevice.port = deviceModel.port;
                printerDevice.setDeviceIp(deviceModel.ipAddress);
                printerDevice.setDeviceName(deviceModel.printerName);
                // Wi-Fi results carry the IP in both the IP and the address fields, so callers can
                // use the address field for either connection type.
                printerDevice.setDeviceAddress(deviceModel.ipAddress);
                // The count of available connections reported by the scan is copied into connNum.
                printerDevice.connNum = deviceModel.available;
                callback.onScan(printerDevice);
            }

            @Override
            public void onFinish() {
                callback.onFinish();
            }
        });
    }

    /**
     * 扫描蓝牙打印机
     */
    public void scanBluetoothPrinter(int timeout, ScanCallback callback) {
        sdk.searchBluetoothPrinters(timeout, new SearchCallback<BluetoothPrinter>() {
            @Override
            @SuppressLint("MissingPermission")
            public void onScan(BluetoothPrinter deviceModel) {
                // Devices that fail the filter are dropped silently; onFinish is still forwarded
                // once the search ends.
                BluetoothDevice device = deviceModel.device;
                // 只保留非BLE且设备类别为1664的设备
                if (device.getType() != BluetoothDevice.DEVICE_TYPE_LE
                        && device.getBluetoothClass().getDeviceClass() == 1664) {
                    PrinterDevice printerDevice = new PrinterDevice();
                    printerDevice.setDeviceAddress(deviceModel.macAddress);
                    printerDevice.setDeviceName(deviceModel.printerName);
                    callback.onScan(printerDevice);
                }
            }

            @Override
            public void onFinish() {
                callback.onFinish();
            }
        });
    }

    /**
     * 发送第三方测试
     */
    public void commitData(List<String> va, List<String> parameters) {
        // Declared outside the loop, so an orientation read from one entry also applies to later
        // entries whose parameters omit the key.
        int printOrientation = 0;
        try {
            // va and parameters are paired by index; parameters must have at least va.size()
            // entries, otherwise the resulting exception ends the loop through the catch below.
            for (int i = 0; i < va.size(); i++) {
                // 基础数据
                JSONObject infoJson = new JSONObject(parameters.get(i));
                // The "printerImageProcessingInfo" object and its "printQuantity" field are
                // required; a missing one throws and stops this and all later entries, while jobs
                // already committed stay committed.
                JSONObject printerImageProcessingInfo = infoJson.getJSONObject("printerImageProcessingInfo");
                int copi = printerImageProcessingInfo.getInt("printQuantity");
                double width = printerImageProcessingInfo.getDouble("width");
                double height = printerImageProcessingInfo.getDouble("height");
                if (printerImageProcessingInfo.has("orientation")) {
                    printOrientation = printerImageProcessingInfo.getInt("orientation");
                }
                float[] margin = new float[4];
                margin[0] = 0;
                margin[1] = 0;
                margin[2] = 0;
                margin[3] = 0;
                if (printerImageProcessingInfo.has("margin")) {
                    JSONArray jsonArray = printerImageProcessingInfo.getJSONArray("margin");
                    // Margins are all-or-nothing: an array that is not exactly four long, or any
                    // negative value, aborts with error 5376. generatePreviewImage clamps
                    // negatives to 0 instead.
                    if (jsonArray.length() != 4) {
                        throw new JCPrinter.PrinterException(5376);
                    }
                    for (int i1 = 0; i1 < jsonArray.length(); i1++) {
                        double value = jsonArray.getDouble(i1);
                        if (value < 0) {
                            throw new JCPrinter.PrinterException(5376);
                        }
                        margin[i1] = (float) jsonArray.getDouble(i1);
                    }
                }
                float marginTop = margin[0];
                float marginRight = margin[1];
                float marginBottom = margin[2];
                float marginLeft = margin[3];
                // optInt yields 0 when a key is absent, so missing offsets mean no shift.
                int horizontalOffset = printerImageProcessingInfo.optInt("horizontalOffset");
                int verticalOffset = printerImageProcessingInfo.optInt("verticalOffset");
                // The offsets go in vertical-first order, matching generatePreviewImage.
                float[] target = {verticalOffset, horizontalOffset};
                int[] span = {};
                // Renders the label JSON at the facade's scale with the margins in top, right,
                // bottom, left order and an empty span array.
                NBCanvasImage canvasImage = NBCanvasImageApi.nPrintDrawMargin(printOrientation, va.get(i),
                        sdk.getScale(), sdk.getScale(), false,
                        new float[]{marginTop, marginRight, marginBottom, marginLeft},
                        target, span);
                // "epc" is optional; optString gives an empty string when it is missing.
                CommitJobParameter parameter = new CommitJobParameter(canvasImage.data, canvasImage.width, canvasImage.height, copi, printerImageProcessingInfo.optString("epc"),0);
                sdk.commitJob(parameter);
            }
        } catch (Exception exception) {
            PrintLog.error("PrintLog", "第三方错误", exception.getMessage());
        }
    }

    /**
     * 发送第三方测试
     */
    public void commitImageData(int printOrientation, Bitmap image, float labelWidth, float labelHeight, int copiesCount,
                                int marginTop, int marginRight, int marginBottom, int marginLeft, String tags) {
        // 构建打印图层。
        StringBuilder builder = new StringBuilder();
        Bitmap bitmap = Bitmap.createBitmap(sdk.toDots(labelWidth), sdk.toDots(labelHeight), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bitmap);
        // A white background makes any area the source image does not cover print as blank.
        c.drawColor(0xffffffff);
        // Drawn at the top-left corner without scaling, so a larger image is cropped to the label
        // and a smaller one leaves white space on the right and bottom.
        c.drawBitmap(image, 0, 0, null);
        List<String> fontNames = new ArrayList<>();
        // The board is initialized with no fonts before the image layer is added and the JSON
        // generated, the sequence used here for building a label with the drawing-board calls.
        drawEmptyLabel(labelWidth, labelHeight, printOrientation, fontNames);
        // The whole bitmap becomes one image element covering the full label, with image mode 1
        // and threshold 127 as described on drawLabelImage.
        drawLabelImage(Base64BitmapUtil.bitmapToBase64(bitmap), 0f, 0f, labelWidth, labelHeight, 0, 1, 127);
        byte[] json = generateLabelJson();
        // Decodes the generated bytes with the platform default charset.
        String jsonString = new String(json);
        builder.append(jsonString);
        int horizontalOffset = 0;
        int verticalOffset = 0;
        float[] target = {verticalOffset, horizontalOffset};
        // Unlike commitData, this path passes the span array {255, 0, 0, 0}.
        int[] span = {255, 0, 0, 0};
        /**
         * 图片打印
         */
        NBCanvasImage canvasImage = NBCanvasImageApi.nPrintDrawMargin(printOrientation, builder.toString(),
                sdk.getScale(), sdk.getScale(), false,
                new float[]{marginTop, marginRight, marginBottom, marginLeft},
                target, span);
        CommitJobParameter parameter = new CommitJobParameter(canvasImage.data, canvasImage.width, canvasImage.height, copiesCount, tags,0);
        sdk.commitJob(parameter);
    }

    /**
     * 初始化默认字体设置
     * @param expPath 字体位置
     * @param expUri 字体路径
     */
    public int initDefaultImageLibrarySettings(String expPath, String expUri) {
        try {
            // Order of choice is expPath, then expUri, then fontPath; for example an empty expPath
            // and an expUri of "/a/fonts" selects "/a/fonts", and both empty select fontPath,
            // which is itself empty until initSdk has run.
            if (TextUtils.isEmpty(expPath) && TextUtils.isEmpty(expUri)) {
                NBCanvasImageApi.initFontPath(fontPath);
            } else {
                if (!TextUtils.isEmpty(expPath)) {
                    NBCanvasImageApi.initFontPath(expPath);
                } else if (!TextUtils.isEmpty(expUri)) {
                    NBCanvasImageApi.initFontPath(expUri);
                } else {
                    NBCanvasImageApi.initFontPath(fontPath);
                }
            }
            // 0 means the library accepted the path and -1 that initFontPath threw; nothing else
            // is checked.
            return 0;
        } catch (Exception e) {
            return -1;
        }
    }

    /***
     * 初始化SDK并复制字体文件
     * @param app 应用实体
     * @return boolean
     */
    public boolean initSdk(Application app) {
        // Returns false rather than throwing for a null application.
        if (app == null) {
            return false;
        }
        try {
            // The facade is initialized before any file work, so it stays initialized even when a
            // later step makes this method return false.
            sdk.initialize(app);
            // getExternalFilesDir can return null when external storage is unavailable; the
            // resulting exception is caught and reported as false, and in that case fontPath keeps
            // its old value.
            String osPath = app.getExternalFilesDir(null).getPath() + File.separator + "font";
            this.fontPath = osPath;
            File fontFolder = new File(osPath);
            if (!fontFolder.exists()) {
                // mkdir creates only the last folder level, which is enough because the app's
                // external files folder is its parent.
                if (!fontFolder.mkdir()) {
                    return false;
                }
            }
            // Both assets are copied from the "font" asset folder into the new folder; the first
            // failed copy stops the rest and returns false.
            boolean languageCopy = FileUtil.copyAssetFile(app.getApplicationContext(), "font", "language.json",osPath);
            if (!languageCopy) {
                return false;
            }
            boolean fontCopy = FileUtil.copyAssetFile(app.getApplicationContext(), "font", "ZT001.ttf",osPath);
            if (!fontCopy) {
                return false;
            }
            // True only when the facade initialized, the folder exists and both files were copied.
            return true;
        } catch (Exception exception) {
            return false;
        }
    }

    /**
     * 判断资源是否打开
     */
    public int isConnection() {
        // Returns 0 when the facade reports an open connection and -1 otherwise.
        int state = -1;
        boolean open = sdk.isOpen();
        if (open) {
            state = 0;
        }
        return state;
    }

    /**
     * 关闭连接
     */
    public void close() {
        // Exceptions from release are swallowed, so close never fails toward the caller.
        try {
            sdk.release();
        } catch (Exception exception) {

        }
    }

    /**
     * 取消打印任务
     */
    public boolean cancelJob() {
        try {
            // The result is whatever sdk.cancelJob reports, and it is also passed to printCallback.
            // If no job has set printCallback yet, or any step throws, this returns true.
            boolean isCancel = sdk.cancelJob();
            printCallback.onCancelJob(isCancel);
            return isCancel;
        } catch (Exception exception) {
            return true;
        }
    }

    /***
     * 开始打印任务
     */
    public void startPrintJob(int density, int pageCount, int orderQuantity, final PrintCallback callback) {
        startPrintJob(density, pageCount, orderQuantity, 0, callback);
    }

    /***
     * 开始打印任务
     */
    public void startPrintJob(int density, int pageCount, int orderQuantity, int quantity, final PrintCallback callback) {
        // Stored before the job is sent so progress and error events for this job reach the new
        // listener.
        printCallback = callback;
        // The four-argument overload passes quantity 0; the third constructor argument is always 0
        // here, and the total comes from setTotalPrintQuantity.
        ThirdJobParam parameter = new ThirdJobParam(quantity, pageCount, 0, totalPrintQuantity);
        parameter.density = density;
        // orderQuantity is stored in the parameter's model field.
        parameter.model = orderQuantity;
        sdk.sendThirdJob(parameter);
    }

    public boolean endPrintJob() {
        return sdk.endJob();
    }

    /**
     * 配置Wifi连接
     * @param wifiSsid wifi名称
     * @param wifiPassword wifi密码
     * @return 状态值
     */
    public int configurationWifi(String wifiSsid, String wifiPassword) {
        // Only the result code is returned; other fields of the facade's result are dropped.
        return sdk.configureWifi(new WifiConfigureParameter(wifiSsid, wifiPassword)).code;
    }

    /***
     * 扫描暂停
     */
    public void stopScanPrinter(int type) {
        // The type value is passed to the facade unchanged.
        sdk.cancelSearch(type);
    }

    public PaperInfo getPaperInfo() {
        // Copies each field of the facade's result into a PaperInfo; a null result would throw
        // here.
        PaperInfoResult result = sdk.getPaperInfo();
        return new PaperInfo(result.code, result.gapHeightPixel, result.totalHeightPixel, result.paperType,
                result.gapHeight, result.totalHeight, result.paperWidthPixel, result.paperWidth, result.direction,
                result.tailLengthPixel, result.tailLength);
    }

    @Deprecated
    public boolean init(Application application) {
        // Kept only as an alias that delegates to initSdk with the same result.
        return initSdk(application);
    }

    /***
     * 初始化画板
     */
    public void drawEmptyLabel(float labelWidth, float labelHeight, int printOrientation, List<String> fontNames) {
        // Font names become an array, so an empty list gives an empty array, as commitImageData
        // uses.
        NBCanvasImageApiSzwy.InitDrawingBoard(labelWidth, labelHeight, printOrientation, fontNames.toArray(new String[0]));
    }

    /**
     * 暂时不开启
     */
    @Deprecated
    public void drawEmptyLabel(float labelWidth, float labelHeight, int printOrientation, String jsonString) {
        /**
         * 参数依次为
         * 参数1：画板宽度(mm)
         * 参数2：画板高度(mm)
         * 参数3：方向,0:向左旋转90度,1:向右旋转90度
         * 参数4：字体文件文件名(待定)
         */
        List<String> fontNames = new ArrayList<>();
        // The single string is wrapped as a one-element font name array.
        fontNames.add(jsonString);
        NBCanvasImageApiSzwy.InitDrawingBoard(labelWidth, labelHeight, printOrientation, fontNames.toArray(new String[0]));
    }

    /**
     * 绘制文本信息
     * @param location_x 左上角X坐标，单位mm
     * @param location_y  左上角Y坐标，单位mm
     * @param width  宽度，单位mm
     * @param height  高度，单位mm
     * @param content  文本内容
     * @param fontName  字体名称
     * @param size  字体大小，单位mm
     * @param horizontalMargin  水平对齐 0:left,1:center,2:right
     * @param verticalMargin  垂直对齐 0:top,1:center,2:bottom
     * @param type 反色 0:正常 1:反色
     * @param rotate  旋转度数 0:不旋转 1:旋转90度
     * @param lineDistance  行间距(-1:没有)
     * @param letterDistance  字间距(-1:没有)
     * @param format  格式
     */
    public void drawLabelText(float location_x, float location_y, float width, float height, String content,
                              String fontName, float size, int horizontalMargin, int verticalMargin,
                              int type, int rotate, float lineDistance, float letterDistance,
                              boolean[] format) {
        // Same as the overload below except that the overflow mode is fixed at 1.
        NBCanvasImageApiSzwy.DrawLableText(
                //左上角X坐标，单位mm
                location_x,
                //左上角Y坐标，单位mm
                location_y,
                //宽度，单位mm
                width,
                //高度，单位mm
                height,
                //文本内容
                content,
                //字体名称
                fontName,
                //字体大小，单位mm
                size,
                //水平对齐 0:left,1:center,2:right
                horizontalMargin,
                //垂直对齐 0:top,1:center,2:bottom
                verticalMargin,
                //反色 0:正常 1:反色
                type,
                //旋转度数 0:不旋转 1:旋转90度
                rotate,
                //行间距(-1:没有)
                lineDistance,
                //字间距(-1:没有)
                letterDistance,
                //传递空默认情况
                format,
                //超出画板隐藏 0:剪切掉超出位置，1:自动缩小字体；2:自动缩小字体
                1

        );
    }

    /**
     * 绘制文本信息
     * @param location_x 左上角X坐标，单位mm
     * @param location_y  左上角Y坐标，单位mm
     * @param width  宽度，单位mm
     * @param height  高度，单位mm
     * @param content  文本内容
     * @param fontName  字体名称
     * @param size  字体大小，单位mm
     * @param horizontalMargin  水平对齐 0:left,1:center,2:right
     * @param verticalMargin  垂直对齐 0:top,1:center,2:bottom
     * @param type 反色 0:正常 1:反色
     * @param rotate  旋转度数 0:不旋转 1:旋转90度
     * @param lineDistance  行间距(-1:没有)
     * @param letterDistance  字间距(-1:没有)
     * @param format  格式
     */
    public void drawLabelText(float location_x, float location_y, float width, float height, String content,
                              String fontName, float size, int horizontalMargin, int verticalMargin,
                              int type, int rotate, float lineDistance, float letterDistance,
                              boolean[] format, int isAutoSize) {
        NBCanvasImageApiSzwy.DrawLableText(
                //左上角X坐标，单位mm
                location_x,
                //左上角Y坐标，单位mm
                location_y,
                //宽度，单位mm
                width,
                //高度，单位mm
                height,
                //文本内容
                content,
                //字体名称
                fontName,
                //字体大小，单位mm
                size,
                //水平对齐 0:left,1:center,2:right
                horizontalMargin,
                //垂直对齐 0:top,1:center,2:bottom
                verticalMargin,
                //反色 0:正常 1:反色
                type,
                //旋转度数 0:不旋转 1:旋转90度
                rotate,
                //行间距(-1:没有)
                lineDistance,
                //字间距(-1:没有)
                letterDistance,
                //传递空默认情况
                format,
                //超出画板隐藏 0:剪切掉超出位置，1:自动缩小字体；2:自动缩小字体
                isAutoSize

        );
    }

    /**
     * 绘制打印条形码
     * @param x  左上角X坐标，单位mm
     * @param y  左上角Y坐标，单位mm
     * @param width 宽度，单位mm
     * @param height 高度，单位mm
     * @param barcodeType  条码种类
     * @param content  内容
     * @param barWidth  条宽，单位mm
     * @param barHeight  条高，单位mm
     * @param ratio  简单比例
     */
    public void drawLabelBarCode(float x, float y, float width, float height, int barcodeType, String content,
                                 float barWidth, int barHeight, float ratio, int rotate) {
        // Arguments are passed to the drawing board unchanged and in the same order.
        NBCanvasImageApiSzwy.DrawLableBarCode(
                x, y, width, height, barcodeType, content, barWidth, barHeight, ratio, rotate
        );
    }

    /**
     * 绘制打印二维码
     * @param x  左上角X坐标，单位mm
     * @param y  左上角Y坐标，单位mm
     * @param width 宽度，单位mm
     * @param height 高度，单位mm
     * @param content  内容
     * @param version  版本
     * @param level  容错等级
     */
    public void drawLabelQrCode(float x, float y, float width, float height, String content, int version, int level) {
        NBCanvasImageApiSzwy.DrawLableQrCode(x, y, width, height, content, version, level);
    }

    /**
     * 绘制打印二维码
     * @param x  左上角X坐标，单位mm
     * @param y  左上角Y坐标，单位mm
     * @param width 宽度，单位mm
     * @param height 高度，单位mm
     * @param content  内容
     * @param version  版本
     * @param level  容错等级
     * @param maskId  掩膜
     * @param logoPath  logo路径
     * @param shapeType  形状
     * @param scale 缩放
     */
    public void drawLabelQrCode(float x, float y, float width, float height, String content, int version, int level,
                                int maskId, String logoPath, int shapeType, float scale) {
        NBCanvasImageApiSzwy.DrawLableQrCodeWithImage(x, y, width, height, content, version, level,
                maskId, logoPath, shapeType, scale);
    }

    /**
     * 绘制打印矢量图形
     * @param x  左上角X坐标，单位mm
     * @param y  左上角Y坐标，单位mm
     * @param width 宽度，单位mm
     * @param height 高度，单位mm
     * @param graphType 图形种类 0：矩形，1：圆形，2：三角形，3：多边形
     * @param linetype 线条种类  1：实线，2：虚线
     * @param lineWidth 线条宽度
     * @param param  顶点数量(或则圆角幅度) 注意，矩形有4个参数，多边形个数由实际参数决定
     * @param type  填充模式,0:空心，1：实心
     * @param data_param 预留字段,用不到
     */
    public void drawLabelGraph(float x, float y, float width, float height, int graphType, int linetype,
                               float lineWidth, float param, int type, float[] data_param) {
        NBCanvasImageApiSzwy.DrawLableGraph(x, y, width, height, graphType, linetype, lineWidth, param, type, data_param);
    }

    /**
     * 图片信息栏
     * @param data_string  图像数据：图像数据 使用base即可
     * @param x  左上角X坐标，单位mm
     * @param y  左上角Y坐标，单位mm
     * @param width 宽度，单位mm
     * @param height 高度，单位mm
     * @param res_id 资源id，用不到该值
     * @param type mode,图像算法,0:抖动, 1:二值化
     * @param dis 二值化阈值,该值仅当使用二值化的图像算法(method=1),起作用
     */
    public void drawLabelImage(String data_string, float x, float y, float width, float height,
                               int res_id, int type, float dis) {
        NBCanvasImageApiSzwy.DrawLableImage(data_string, x, y, width, height, res_id, type, dis);
    }

    /**
     * 绘制打印直线
     * @param x  左上角X坐标，单位mm
     * @param y  左上角Y坐标，单位mm
     * @param width 宽度，单位mm
     * @param height 高度，单位mm
     * @param linetype 线条种类 1：实线，2：虚线
     * @param lineWidth 线条宽度
     * @param param 直线的夹角
     */
    public void drawLabelLine(float x, float y, float width, float height, int linetype, int lineWidth, float[] param) {
        NBCanvasImageApiSzwy.DrawLableLine(x, y, width, height, linetype, lineWidth, param);
    }

    /**
     * 生成白色板图层数据
     */
    public byte[] generateLabelJson() {
        // Returns the label JSON as bytes; commitImageData decodes these bytes into the string it
        // renders.
        return NBCanvasImageApiSzwy.GenerateLableJson();
    }

    /**
     * Returns null when the parameters cannot be parsed, a margin array does not have four values,
     * or rendering fails or yields nothing.
     */
    public Bitmap generatePreviewImage(String labelJson, String parameters) {
        NBCanvasImage canvasImage;
        try {
            // 基础数据
            JSONObject infoJson = new JSONObject(parameters);
            JSONObject printerImageProcessingInfo = infoJson.getJSONObject("printerImageProcessingInfo");
            float[] margin = new float[4];
            margin[0] = 0;
            margin[1] = 0;
            margin[2] = 0;
            margin[3] = 0;
            int printOrientation = 0;
            if (printerImageProcessingInfo.has("orientation")) {
                printOrientation = printerImageProcessingInfo.getInt("orientation");
            }
            if (printerImageProcessingInfo.has("margin")) {
                JSONArray jsonArray = printerImageProcessingInfo.getJSONArray("margin");
                if (jsonArray.length() != 4) {
                    throw new JCPrinter.PrinterException(5376);
                }
                for (int i1 = 0; i1 < jsonArray.length(); i1++) {
                    double value = jsonArray.getDouble(i1);
                    // Negative margins become 0 instead of failing, so [-2, 1, 1, 1] renders with
                    // margins 0, 1, 1, 1.
                    if (value < 0) {
                        margin[i1] = 0;
                    } else {
                        margin[i1] = (float) jsonArray.getDouble(i1);
                    }
                }
            }
            // Missing offsets read as 0 through optInt.
            int horizontalOffset = printerImageProcessingInfo.optInt("horizontalOffset");
            int verticalOffset = printerImageProcessingInfo.optInt("verticalOffset");
            float[] target = {verticalOffset, horizontalOffset};
            int[] span = {255, 0, 0, 0};
            // Renders at the facade's scale on both axes, with the same span array as
            // commitImageData.
            canvasImage = NBCanvasImageApi.nPrintDrawMargin(printOrientation, labelJson,
                    getMultiple(), getMultiple(), false,
                    margin, target, span);
        } catch (Exception exception) {
            return null;
        }
        if (canvasImage == null) {
            return null;
        }
        Bitmap previewImage = null;
        if (canvasImage.data != null) {
            // One color per group of channels bytes; for example 800 bytes with 4 channels give
            // 200 pixels, and width times height must not exceed that count for createBitmap to
            // accept the array.
            int[] pixels = new int[canvasImage.data.length / canvasImage.channels];
            for (int i = 0; i < pixels.length; i++) {
                // Bytes 1 to 3 of each group are read as red, green and blue, so pixel 2 with 4
                // channels reads bytes 9, 10 and 11; byte 0 of each group is not read.
                int r = ByteUtil.byte2int(canvasImage.data[i * canvasImage.channels + 1]);
                int g = ByteUtil.byte2int(canvasImage.data[i * canvasImage.channels + 2]);
                int b = ByteUtil.byte2int(canvasImage.data[i * canvasImage.channels + 3]);
                pixels[i] = Color.rgb(r, g, b);
            }
            // createBitmap is outside the try block, so a size mismatch here throws to the caller
            // instead of returning null.
            previewImage = Bitmap.createBitmap(pixels, canvasImage.width, canvasImage.height, Bitmap.Config.ARGB_8888);
            ImageDataInfo info = new ImageDataInfo(previewImage, canvasImage.errorCode, canvasImage.errorInfo);
            return info.getBitmap();
        }

        // Reached only when the render has no pixel data; the info is then built around a null
        // bitmap, and the caller gets whatever getBitmap returns for it.
        return new ImageDataInfo(previewImage, canvasImage.errorCode, canvasImage.errorInfo).getBitmap();
    }
}
