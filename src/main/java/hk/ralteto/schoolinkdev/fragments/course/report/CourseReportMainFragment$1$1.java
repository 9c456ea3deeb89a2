package hk.ralteto.schoolinkdev.fragments.course.report;

/**
 * Runs on the UI thread after parsing, rebinding the grid to the filled chart list.
 */
class CourseReportMainFragment$1$1 implements Runnable {
    public final CourseReportMainFragment$1 callback;

    public CourseReportMainFragment$1$1(CourseReportMainFragment$1 callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        // A new adapter is set rather than notifying the old one, so the grid rereads chartItems.
        this.callback.fragment.gridView.setAdapter(this.callback.fragment.new ChartDataAdapter(this.callback.fragment.getActivity(), 0, this.callback.fragment.chartItems));
        // Ends the progress shown in onResume.
        this.callback.fragment.hideProgress();
    }
}
