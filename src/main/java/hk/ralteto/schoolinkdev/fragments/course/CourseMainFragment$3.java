package hk.ralteto.schoolinkdev.fragments.course;

import hk.schoolink.skhycmcj.R;
import hk.ralteto.schoolinkdev.adapters.CommonListArrowAdapter;
import hk.ralteto.schoolinkdev.models.CustomerInfo;

/**
 * Builds the menu in the order that CourseMainFragment.onItemClick expects: timetable, attendance,
 * then mentor and activities for markers only.
 */
class CourseMainFragment$3
    implements Runnable
{

    @Override
    public final void run()
    {
        CourseMainFragment coursemainfragment = fragment;
        // Skips the build if the fragment has been detached, since getString and the adapter need
        // an activity.
        if(coursemainfragment.getActivity() != null)
        {
            CustomerInfo customerinfo = CustomerInfo.getDefaultCustomer(CourseMainFragment.getSchooLinkApplication(coursemainfragment));
            // Appends without clearing, so running this twice on one fragment would list each item
            // twice.
            coursemainfragment.menuItems.add(coursemainfragment.getString(R.string.course_timetable));
            coursemainfragment.menuItems.add(coursemainfragment.getString(R.string.course_attendance));
            if(coursemainfragment.user.canMarkAttendance())
            {
                coursemainfragment.menuItems.add(coursemainfragment.getString(R.string.course_mentor));
                if(customerinfo.hasCourseActivityModule())
                    coursemainfragment.menuItems.add(coursemainfragment.getString(R.string.course_activities));
            }
            coursemainfragment.listView.setAdapter(new CommonListArrowAdapter(coursemainfragment.getActivity(), coursemainfragment.menuItems));
        }
    }

    public final CourseMainFragment fragment;

    public CourseMainFragment$3(CourseMainFragment coursemainfragment)
    {
        super();
        fragment = coursemainfragment;
    }
}
