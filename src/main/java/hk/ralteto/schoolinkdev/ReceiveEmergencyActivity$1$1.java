package hk.ralteto.schoolinkdev;

import android.view.View;

import hk.ralteto.schoolinkdev.managers.EmergencyManager;
import hk.ralteto.schoolinkdev.models.AppUser;

class ReceiveEmergencyActivity$1$1 implements View.OnClickListener {
    public final ReceiveEmergencyActivity$1 task;

    public ReceiveEmergencyActivity$1$1(ReceiveEmergencyActivity$1 task) {
        this.task = task;
    }

    @Override
    public final void onClick(View view) {
        ReceiveEmergencyActivity activity = task.activity;
        activity.user = AppUser.getDefaultUser();
        System.out.println("userid" + activity.user.userID);
        EmergencyManager.acknowledgeRecord(activity.user.userID, activity.recordId,  new ReceiveEmergencyActivity$2(activity));
    }
}
