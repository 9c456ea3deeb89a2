package hk.ralteto.schoolinkdev.fragments.course;

/**
 * Confirm action for the first bulk button: sets every enabled record to flag 0.
 */
class CourseAttendanceFragment$3
    implements Runnable
{

    @Override
    public final void run()
    {
        fragment.setAllAttendance(0);
    }

    public final CourseAttendanceFragment fragment;

    public CourseAttendanceFragment$3(CourseAttendanceFragment courseattendancefragment)
    {
        super();
        fragment = courseattendancefragment;
    }
}
