/*
 * Embeds a barcode and QR camera view in a fragment, with JavaScript bridge methods that place,
 * show, start and close it. A page first calls showBarCodeView to size and position the view in
 * density-independent units and to request camera permission. It then calls startScanCode, which
 * stores the completion handler and configures the decoder for continuous decoding. barcodeResult
 * delivers decoded text once and then clears the stored handler, so later decodes are dropped
 * until startScanCode runs again. Pausing and resuming the fragment stops and restarts the camera,
 * and a permission granted later is handled in ScanResultCallback with kind 2.
 */
package hk.ralteto.schoolinkdev.base;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.FrameLayout;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.DecodeHintType;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.journeyapps.barcodescanner.DefaultDecoderFactory;
import com.journeyapps.barcodescanner.camera.CameraSettings;

import hk.schoolink.skhycmcj.R;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

import wendu.dsbridge.CompletionHandler;

abstract class BaseScanCodeFragment extends BaseImagePickerFragment implements BarcodeCallback {

    /**
     * 扫描二维码控件
     */
    protected DecoratedBarcodeView barcodeView;

    /**
     * 扫描结果的接口回调对象
     */
    private CompletionHandler scanCodeHandler;

    /**
     * 请求照相权限回调
     */
    private final ActivityResultLauncher<String> cameraPermissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(),
                                                                                                      new ScanResultCallback(this, 2));

    /**
     * A new handler replaces any pending one without completing it; startScanCode calls this on
     * the UI thread.
     */
    public static void setScanCodeHandler(BaseScanCodeFragment fragment,
                                          CompletionHandler handler) {
        fragment.scanCodeHandler = handler;
    }

    /**
     * Returns true only when CAMERA is already granted. Otherwise it launches the permission
     * request and returns false, and the view is shown later by ScanResultCallback (kind 2) only
     * if the user grants it.
     */
    public static boolean ensureCameraPermission(BaseScanCodeFragment fragment) {
        if (ContextCompat.checkSelfPermission(fragment.getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            fragment.cameraPermissionLauncher.launch(Manifest.permission.CAMERA);
            return false;
        }
        return true;
    }

    /**
     * 扫描码的结果回调方法
     *
     * @param result 条形码或二维码解码结果
     */
    @Override
    public void barcodeResult(BarcodeResult result) {
        // Needs both a pending handler and non-null text. After completing, the handler is set to
        // null, so continuous decoding reports only the first result for each startScanCode call.
        if (scanCodeHandler != null && result.getText() != null) {
            Objects.toString(result.getBarcodeFormat());
            scanCodeHandler.complete(result.getText());
            scanCodeHandler = null;
        }
    }

    /**
     * Pauses the inner camera view before hiding it, so the camera stops while the scanner is not
     * visible.
     */
    @JavascriptInterface
    public void closeBarCodeView(Object arg,
                                 CompletionHandler completionHandler) {
        if (barcodeView != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    barcodeView.getBarcodeView().pause();
                    barcodeView.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * 处理中间态点callback
     *
     * @param resultPoints 中间态点
     */
    @Override
    public void possibleResultPoints(List resultPoints) {
    }

    /**
     * Pauses only the inner BarcodeView, which stops the camera when the fragment leaves the
     * foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (barcodeView != null) {
            barcodeView.getBarcodeView().pause();
        }
    }

    /**
     * Restarts the preview whenever barcodeView exists, whether or not showBarCodeView has made it
     * visible.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (barcodeView != null) {
            barcodeView.resume();
        }
    }

    @Override
    public void onViewCreated(View view,
                              Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // barcodeView stays null when the layout has no R.id.barCodeView, and each bridge method
        // then does nothing.
        barcodeView = view.findViewById(R.id.barCodeView);
    }

    @JavascriptInterface
    public void showBarCodeView(Object json,
                                CompletionHandler completionHandler) {
        if (barcodeView == null) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Expects the bridge to pass a JSONObject with integer x, y, width and height. A
                // missing key throws JSONException, which is only logged, and the view keeps its
                // old size and position.
                JSONObject areaJson = (JSONObject) json;
                try {
                    int x = areaJson.getInt("x");
                    int y = areaJson.getInt("y");
                    int width = areaJson.getInt("width");
                    int height = areaJson.getInt("height");

                    DisplayMetrics metrics = new DisplayMetrics();
                    getActivity()
                            .getWindowManager()
                            .getDefaultDisplay()
                            .getMetrics(metrics);

                    // The cast requires the view's parent to be a FrameLayout, because the margins
                    // set below position the view absolutely inside it.
                    FrameLayout.LayoutParams params =
                            (FrameLayout.LayoutParams) barcodeView.getLayoutParams();

                    // Converts page units to pixels by screen density and truncates toward zero.
                    // For example, width 200 at density 2.75 gives 550 px, and x 15 gives (int)
                    // 41.25 = 41 px.
                    params.width = (int) (width * metrics.density);
                    params.height = (int) (height * metrics.density);
                    params.leftMargin = (int) (x * metrics.density);
                    params.topMargin = (int) (y * metrics.density);

                    barcodeView.setLayoutParams(params);

                    barcodeView.getCameraSettings().setFocusMode(
                            CameraSettings.FocusMode.CONTINUOUS);

                    // Shows and resumes the view only if permission is already granted; otherwise
                    // the permission callback does these two steps after a grant.
                    if (ensureCameraPermission(BaseScanCodeFragment.this)) {
                        barcodeView.setVisibility(View.VISIBLE);
                        barcodeView.resume();
                    }

                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    /**
     * 开始扫描二维码或条形码
     *
     * @param arg               没用到
     * @param completionHandler 扫描结果的回调接口对象
     */
    @JavascriptInterface
    public void startScanCode(Object arg,
                              CompletionHandler completionHandler) {
        if (barcodeView != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Stores the handler before decoding starts, so the first decoded result has a
                    // handler to go to.
                    setScanCodeHandler(BaseScanCodeFragment.this, completionHandler);

                    // Limits decoding to QR plus six one-dimensional formats; any other symbology
                    // is not recognised.
                    List<BarcodeFormat> allFormats =
                            Arrays.asList(BarcodeFormat.QR_CODE,
                                          BarcodeFormat.EAN_13,
                                          BarcodeFormat.EAN_8,
                                          BarcodeFormat.UPC_E,
                                          BarcodeFormat.CODE_39,
                                          BarcodeFormat.CODE_93,
                                          BarcodeFormat.CODE_128);

                    Hashtable<DecodeHintType, Object> tmpHintsMap =
                            new Hashtable<>();
                    // The hints request UTF-8 text decoding and a slower, more thorough search of
                    // each frame.
                    tmpHintsMap.put(DecodeHintType.CHARACTER_SET, "utf-8");
                    tmpHintsMap.put(DecodeHintType.TRY_HARDER, true);

                    // Reads scanner settings from the host activity's intent first, so the focus
                    // mode and decoder factory set below are applied after it and take precedence.
                    barcodeView.initializeFromIntent(getActivity().getIntent());
                    barcodeView.getCameraSettings().setFocusMode(
                            CameraSettings.FocusMode.CONTINUOUS);

                    barcodeView.getBarcodeView()
                               .setDecoderFactory(new DefaultDecoderFactory(allFormats,
                                                                            tmpHintsMap,
                                                                            "utf-8", 0));

                    // Decoding is continuous, so barcodeResult is called on every decode; clearing
                    // the handler there is what limits delivery to one result.
                    barcodeView.decodeContinuous(BaseScanCodeFragment.this);
                }
            });
        }
    }
}
