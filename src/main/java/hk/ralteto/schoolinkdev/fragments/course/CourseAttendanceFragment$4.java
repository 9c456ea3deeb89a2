package hk.ralteto.schoolinkdev.fragments.course;

/**
 * Confirm action for the second bulk button: sets every enabled record to flag 1.
 */
class CourseAttendanceFragment$4
    implements Runnable
{

    @Override
    public final void run()
    {
        fragment.setAllAttendance(1);
    }

    public final CourseAttendanceFragment fragment;

    public CourseAttendanceFragment$4(CourseAttendanceFragment courseattendancefragment)
    {
        super();
        fragment = courseattendancefragment;
    }
}
