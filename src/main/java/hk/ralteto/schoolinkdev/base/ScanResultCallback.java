/*
 * Handles activity results for the scanner and printer fragments, choosing how to read the result
 * by kind. Kind 0 reads an ActivityResult and starts Bluetooth scanning on RESULT_OK. Kind 1 reads
 * a permission map. Any other kind reads a Boolean camera grant and then shows and resumes the
 * barcode view. Kinds 0 and 1 cast the stored fragment to BasePrinterFragment, so they work only
 * with a fragment of that type.
 */
package hk.ralteto.schoolinkdev.base;

import android.Manifest;
import android.app.Activity;
import android.view.View;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import java.util.Map;

public final class ScanResultCallback implements ActivityResultCallback {

    /**
     * 回调类型
     */
    public final int kind;

    /**
     * 创建此对象的父类对象
     */
    public final BaseScanCodeFragment fragment;

    /**
     * @param result kind为0时为ActivityResult，kind为1时为权限授予结果的Map，其他情况为Boolean
     */
    @Override
    public void onActivityResult(final Object result) {

        switch (kind) {
            case 0: {
                final BasePrinterFragment fragment = (BasePrinterFragment) this.fragment;
                // 回调处理蓝牙请求结果
                if (((ActivityResult) result).getResultCode() == Activity.RESULT_OK) {
                    // 启动扫描蓝牙设备
                    fragment.startScanningBluetooth();
                }
                return;
            }

            // A key that is present but false falls through to the next check. An absent key is
            // skipped before unboxing, so map.get never returns null into the boolean test.
            case 1: {
                final BasePrinterFragment fragment = (BasePrinterFragment) this.fragment;
                // Either fine location or Bluetooth connect being granted is enough to start
                // scanning.
                final Map<String, Boolean> map = (Map<String, Boolean>) result;
                // 回调处理蓝牙权限请求结果
                if (map.containsKey(Manifest.permission.ACCESS_FINE_LOCATION) && map.get(Manifest.permission.ACCESS_FINE_LOCATION)) {
                    // 定位权限申请成功，开始扫描蓝牙
                    fragment.startScanningBluetooth();
                } else if (map.containsKey(Manifest.permission.BLUETOOTH_CONNECT) && map.get(Manifest.permission.BLUETOOTH_CONNECT)) {
                    // 蓝牙连接权限申请成功，开始扫描蓝牙
                    fragment.startScanningBluetooth();
                }
                return;
            }

            default: {
                // 回调处理权限申请结果
                final BaseScanCodeFragment fragment = this.fragment;
                // Repeats the granted branch of showBarCodeView, which was skipped while
                // permission was missing.
                if ((Boolean) result) {
                    // 照像权限申请成功
                    fragment.barcodeView.setVisibility(View.VISIBLE);
                    fragment.barcodeView.resume();
                }
            }
        }
    }

    public ScanResultCallback(final BaseScanCodeFragment fragment, final int kind) {
        this.kind = kind;
        this.fragment = fragment;
    }
}
