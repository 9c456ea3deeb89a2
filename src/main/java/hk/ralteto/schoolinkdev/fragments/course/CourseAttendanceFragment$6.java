package hk.ralteto.schoolinkdev.fragments.course;

/**
 * Confirm action for the fourth bulk button: sets every enabled record to flag 3.
 */
class CourseAttendanceFragment$6
    implements Runnable
{

    @Override
    public final void run()
    {
        fragment.setAllAttendance(3);
    }

    public final CourseAttendanceFragment fragment;

    public CourseAttendanceFragment$6(CourseAttendanceFragment courseattendancefragment)
    {
        super();
        fragment = courseattendancefragment;
    }
}
