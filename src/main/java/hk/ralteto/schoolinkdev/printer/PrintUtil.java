/*
 * Keeps one printer SDK instance for the whole app, created and initialized on the first
 * getPrintApi call, and tracks the printer link in a static flag. The shared callback sets that
 * flag on connect and clears it on disconnect; every other status event is ignored.
 */
package hk.ralteto.schoolinkdev.printer;

import android.app.Application;

import com.melbebex.www.jcprintersdk.JCPrintApi;
import com.melbebex.www.jcprintersdk.callback.Callback;

public class PrintUtil {
    public static JCPrintApi printApi;
    /**
     * Written only by the callback; false until a connection succeeds.
     */
    public static boolean connected;
    public static final Callback callback = new Callback() {
        @Override
        public void onDisConnect() {
            connected = false;
        }

        @Override
        public void onConnectSuccess(String sn, int type) {
            //success
            connected = true;
        }

        @Override
        public void onRibbonStatus(int status) {
        }

        @Override
        public void onRibbonRfidReadStatus(int status) {
        }

        //备注: RFID读取状态
        @Override
        public void onRfidReadStatus(int status) {
        }

        @Override
        public void onFirmErrors() {

        }

        @Override
        public void onPaperStatus(int colorValue) {
        }

        @Override
        public void onCoverStatus(int status) {

        }

        //备注：传一个电量回调
        @Override
        public void onElectricityChange(int electricity) {

        }
    };

    public static JCPrintApi getPrintApi(Application context) {
        // Setup runs once; later calls return the same instance and ignore the context passed in.
        if (printApi == null) {
            printApi = JCPrintApi.getInstance(callback);
            printApi.initSdk(context);
            printApi.initDefaultImageLibrarySettings("", "");
        }
        return printApi;
    }
}
