package hk.ralteto.schoolinkdev;

import android.content.DialogInterface;

class ReceiveEmergencyActivity$1$2 implements DialogInterface.OnDismissListener {
    public final ReceiveEmergencyActivity$1 task;

    public ReceiveEmergencyActivity$1$2(ReceiveEmergencyActivity$1 task) {
        this.task = task;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        task.activity.finish();
    }
}
