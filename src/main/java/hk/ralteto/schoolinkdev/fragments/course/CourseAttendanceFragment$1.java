package hk.ralteto.schoolinkdev.fragments.course;

import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.managers.AppManager;

/**
 * Save result handler: shows a message, then reloads the attendance list whichever way the save
 * went.
 */
class CourseAttendanceFragment$1
    implements AppManager.CompletionCallback
{

    public CourseAttendanceFragment$1(CourseAttendanceFragment courseattendancefragment)
    {
        super();
        fragment = courseattendancefragment;
    }

    @Override
    public final void onFailure()
    {
        fragment.hideProgress();
        UIHelpers.showMessageDialog(fragment.getActivity(), "Failed to Save", "The records cannot be saved, please try again.", null);
        // The progress indicator is shown again right after the dialog, because the reload below
        // takes it down when it finishes.
        fragment.showProgress();
        AppManager.getCourseAttendances(fragment.scheduleMap, fragment.calendars, new CourseAttendanceFragment$2(fragment));
    }

    @Override
    public final void onSuccess()
    {
        fragment.hideProgress();
        UIHelpers.showMessageDialog(fragment.getActivity(), "Saved", "The records are saved.", null);
        fragment.showProgress();
        AppManager.getCourseAttendances(fragment.scheduleMap, fragment.calendars, new CourseAttendanceFragment$2(fragment));
    }

    public final CourseAttendanceFragment fragment;
}
