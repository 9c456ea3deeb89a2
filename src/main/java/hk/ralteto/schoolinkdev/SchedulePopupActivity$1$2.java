package hk.ralteto.schoolinkdev;

import android.content.DialogInterface;

class SchedulePopupActivity$1$2 implements DialogInterface.OnDismissListener {
    public final SchedulePopupActivity$1 task;

    public SchedulePopupActivity$1$2(SchedulePopupActivity$1 task) {
        this.task = task;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        task.activity.finish();
    }
}
