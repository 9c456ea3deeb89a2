package hk.ralteto.schoolinkdev.fragments.course;

import hk.ralteto.schoolinkdev.managers.AppManager;

/**
 * The courses request follows the semester request whatever its outcome.
 */
class CourseMainFragment$1
    implements AppManager.CompletionCallback
{

    @Override
    public final void onFailure()
    {
        AppManager.getAllCourses(new CourseMainFragment$2(fragment));
    }

    @Override
    public final void onSuccess()
    {
        AppManager.getAllCourses(new CourseMainFragment$2(fragment));
    }

    public final CourseMainFragment fragment;

    public CourseMainFragment$1(CourseMainFragment coursemainfragment)
    {
        super();
        fragment = coursemainfragment;
    }
}
