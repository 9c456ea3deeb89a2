package hk.ralteto.schoolinkdev;

import com.google.gson.JsonElement;

import hk.ralteto.schoolinkdev.managers.AppManager;
import hk.ralteto.schoolinkdev.managers.EmergencyManager;

import java.util.Objects;

class ReceiveEmergencyActivity$2 implements AppManager.GetJsonCallback {
    public final ReceiveEmergencyActivity activity;

    public ReceiveEmergencyActivity$2(ReceiveEmergencyActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onError(Exception e) {
        if (e.toString().contains("FailResponseForRequest") && activity.retryCount < activity.maxRetries) {
            activity.retryCount += 1;
            EmergencyManager.acknowledgeRecord(activity.user.userID, activity.recordId, new ReceiveEmergencyActivity$2(activity));
        }
        else {
            // reset() and not stop(): a silent ringer leaves the player unprepared, where stop() throws.
            activity.mediaPlayer.reset();
            activity.dialog.dismiss();
        }
    }

    @Override
    public void onSuccess(JsonElement result) {
        Objects.toString(result);
        activity.dialog.dismiss();
        activity.mediaPlayer.reset();
    }
}
