package hk.ralteto.schoolinkdev;

import android.view.View;

class SchedulePopupActivity$1$1 implements View.OnClickListener {
    public final SchedulePopupActivity$1 task;

    public SchedulePopupActivity$1$1(SchedulePopupActivity$1 task) {
        this.task = task;
    }

    @Override
    public final void onClick(View view) {
        task.activity.webView.evaluateJavascript("substituteAck();", null);
        task.activity.finish();
    }
}
