package hk.ralteto.schoolinkdev.fragments.course;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import hk.ralteto.schoolinkdev.managers.AppManager;
import hk.ralteto.schoolinkdev.models.course.CourseAttendances;

import java.util.ArrayList;

/**
 * Load handler: parses the JSON array into attendance records and hands UI work to the main
 * thread.
 */
class CourseAttendanceFragment$2
    implements AppManager.GetJsonCallback
{

    @Override
    public final void onError(Exception exception)
    {
        // On error the old list and grid are kept; only the progress indicator is hidden.
        fragment.hideProgress();
    }

    @Override
    public final void onSuccess(JsonElement jsonelement)
    {
        CourseAttendanceFragment courseattendancefragment = fragment;
        // A null or empty array leaves the previous attendances untouched and skips the UI
        // refresh.
        if(jsonelement != null)
        {
            JsonArray jsonarray = jsonelement.getAsJsonArray();
            if(jsonarray.size() > 0)
            {
                // The list is replaced before the UI Runnable is posted, so the Runnable always
                // reads the new list.
                courseattendancefragment.attendances = new ArrayList();
                for(int i = 0; i < jsonarray.size(); i++)
                {
                    CourseAttendances courseattendances = new Gson().fromJson(jsonarray.get(i), CourseAttendances.class);
                    courseattendancefragment.attendances.add(courseattendances);
                }

                courseattendancefragment.runOnUiThread(new CourseAttendanceFragment$2$1(this));
            }
        }
        // This runs on every success path, including empty results.
        courseattendancefragment.hideProgress();
    }

    public final CourseAttendanceFragment fragment;

    public CourseAttendanceFragment$2(CourseAttendanceFragment courseattendancefragment)
    {
        super();
        fragment = courseattendancefragment;
    }
}
