package hk.ralteto.schoolinkdev.fragments.course;

/**
 * Confirm action for the third bulk button: sets every enabled record to flag 2.
 */
class CourseAttendanceFragment$5
    implements Runnable
{

    @Override
    public final void run()
    {
        fragment.setAllAttendance(2);
    }

    public final CourseAttendanceFragment fragment;

    public CourseAttendanceFragment$5(CourseAttendanceFragment courseattendancefragment)
    {
        super();
        fragment = courseattendancefragment;
    }
}
