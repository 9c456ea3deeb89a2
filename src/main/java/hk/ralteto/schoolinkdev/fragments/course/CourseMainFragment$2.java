package hk.ralteto.schoolinkdev.fragments.course;

import hk.ralteto.schoolinkdev.managers.AppManager;

/**
 * Whatever the courses request returns, progress is hidden and the menu is built on the UI thread.
 */
class CourseMainFragment$2
    implements AppManager.CompletionCallback
{

    @Override
    public final void onFailure()
    {
        fragment.hideProgress();
        fragment.runOnUiThread(new CourseMainFragment$3(fragment));
    }

    @Override
    public final void onSuccess()
    {
        fragment.hideProgress();
        fragment.runOnUiThread(new CourseMainFragment$3(fragment));
    }

    public final CourseMainFragment fragment;

    public CourseMainFragment$2(CourseMainFragment coursemainfragment)
    {
        super();
        fragment = coursemainfragment;
    }
}
