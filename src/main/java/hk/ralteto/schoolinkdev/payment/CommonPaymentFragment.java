/*
 * Exposes payment calls to the page's JavaScript through a bridge: each takes the page's JSON
 * parameters and a completion handler, then hands the order to the Alipay or WeChat SDK. Both
 * Alipay calls run the blocking payV2 on a new thread and complete the handler with the SDK's
 * result map as a JSON string. The WeChat call only sends the request, and its answer arrives
 * later through onResp, so the handler waits in a shared field until then. The WeChat API object
 * is created in onActivityCreated, so makePaymentBocWechat relies on that having run first.
 */
package hk.ralteto.schoolinkdev.payment;

import android.os.Bundle;
import android.webkit.JavascriptInterface;

import com.alipay.sdk.app.PayTask;
import com.google.gson.JsonObject;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import hk.ralteto.schoolinkdev.base.BaseOAuthWebFragment;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import wendu.dsbridge.CompletionHandler;

public abstract class CommonPaymentFragment extends BaseOAuthWebFragment implements IWXAPIEventHandler {

    /**
     * Created in onActivityCreated and null before that, so a WeChat payment needs the host
     * activity to have been created.
     */
    public IWXAPI wxApi;
    /**
     * Holds the handler of the latest WeChat payment until onResp completes it; a second payment
     * replaces the first handler, and onDestroy clears it so later replies are dropped.
     */
    public CompletionHandler completionHandler;

    @SuppressWarnings("unused")
    @JavascriptInterface
    public void makePaymentAlipay(Object parameters, CompletionHandler handler) {
        JSONObject paramObj = (JSONObject) parameters;
        try {
            // Appends the signature fields, values in double quotes, to the order spec: orderSpec
            // a=1 and signedString xyz give a=1&sign="xyz"&sign_type="RSA2". A missing key throws
            // JSONException, and the handler is then never completed.
            final String payInfo = paramObj.getString("orderSpec") + "&sign=\"" + paramObj.getString("signedString") + "\"&sign_type=\"RSA2\"";
            Runnable payRunnable = new Runnable() {
                @Override
                public void run() {
                    PayTask runAlipay = new PayTask(CommonPaymentFragment.this.getActivity());
                    // payV2 blocks until the Alipay flow ends, which is why this runs on its own
                    // thread.
                    Map<String, String> result = runAlipay.payV2(payInfo,true);
                    JsonObject returnObj = new JsonObject();
                    // Copies each entry of the result map as a string property, so the page gets
                    // one flat JSON object.
                    for (Map.Entry<String, String> entry : result.entrySet()) {
                        returnObj.addProperty(entry.getKey(),entry.getValue());
                    }
                    returnObj.toString();
                    // Completes on the worker thread, not the main thread.
                    handler.complete(returnObj.toString());
                }
            };
            Thread payThread = new Thread(payRunnable);
            payThread.start();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public void makePaymentBocAlipay(Object parameters, CompletionHandler handler) {
        JSONObject paramObj = (JSONObject) parameters;
        try {
            // Takes orderString as given, already signed, instead of assembling the signature as
            // makePaymentAlipay does.
            final String payInfo = paramObj.getString("orderString");
            Runnable payRunnable = new Runnable() {
                @Override
                public void run() {
                    PayTask runAlipay = new PayTask(CommonPaymentFragment.this.getActivity());
                    Map<String, String> result = runAlipay.payV2(payInfo,true);
                    JsonObject returnObj = new JsonObject();
                    for (Map.Entry<String, String> entry : result.entrySet()) {
                        returnObj.addProperty(entry.getKey(),entry.getValue());
                    }
                    returnObj.toString();
                    handler.complete(returnObj.toString());
                }
            };
            Thread payThread = new Thread(payRunnable);
            payThread.start();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public void makePaymentBocWechat(Object parameters, CompletionHandler handler) {
        try {
            // Stored before parsing, so even a call with a missing field replaces the earlier
            // handler.
            completionHandler = handler;
            JSONObject paramObj = (JSONObject) parameters;
            PayReq payReq = new PayReq();
            payReq.appId = paramObj.getString("appid");
            payReq.partnerId = paramObj.getString("partnerid");
            payReq.prepayId = paramObj.getString("prepayid");
            payReq.nonceStr = paramObj.getString("noncestr");
            payReq.timeStamp = paramObj.getString("timestamp");
            payReq.packageValue = paramObj.getString("package");
            payReq.sign = paramObj.getString("sign");
            // Only sends the request; the result comes back through onResp.
            wxApi.sendReq(payReq);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        wxApi = WXAPIFactory.createWXAPI(getActivity(),"YOUR_WECHAT_APP_ID");
    }

    @Override
    public void onDestroy() {
        completionHandler = null;
        super.onDestroy();
    }

    @Override
    public void onReq(BaseReq baseReq) {
    }

    @Override
    public void onResp(BaseResp baseResp) {
        // Only pay responses complete the handler; other WeChat responses, and replies after
        // onDestroy cleared the handler, are ignored.
        if (baseResp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX && completionHandler != null) {
            JsonObject returnObj = new JsonObject();
            // The code goes out as a string, so 0 becomes "0".
            returnObj.addProperty("errCode", Integer.toString(baseResp.errCode));
            returnObj.addProperty("errStr", baseResp.errStr);
            completionHandler.complete(returnObj.toString());
        }
    }
}
