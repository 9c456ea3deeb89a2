/*
 * Shows the lessons for one date as a tappable list and opens the marking screen for the tapped
 * lesson. onActivityCreated posts the calendarDate argument and the default user's ID to the
 * lessons-list API and stores the returned data array in lessons. Each callback outcome then
 * installs a fresh TimetableAdapter on the UI thread. The adapter reads lessons directly, so a
 * failed or unsuccessful reply shows an empty list. A tap passes that lesson's get object, as a
 * JSON string, to AttendanceMarkingFragment.
 */
package hk.ralteto.schoolinkdev.fragments.attendance;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import hk.schoolink.skhycmcj.R;
import hk.ralteto.schoolinkdev.base.BaseListFragment;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.network.APIHttpClient;

import java.util.Locale;

import okhttp3.FormBody;
import okhttp3.RequestBody;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class AttendanceTimetableFragment extends BaseListFragment {

    /**
     * Data array from the last response, or null after an error or an unsuccessful reply. The
     * adapter reads this field on every call instead of keeping a copy.
     */
    public JsonArray lessons;
    public AppUser user;
    public String calendarDate;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_course_timetable, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle args = getArguments();
        // The calendarDate argument must be set by the caller: it is sent unchanged as the date
        // form field.
        calendarDate = args.getString("calendarDate");
        DateTimeFormatter timeFormatter = DateTimeFormat.forPattern("HH:mm:ss").withLocale(Locale.ENGLISH);
        DateTimeFormatter displayFormatter = DateTimeFormat.forPattern("HH:mm").withLocale(Locale.ENGLISH);

        user = AppUser.getDefaultUser();
        FormBody.Builder formBuilder = new FormBody.Builder();
        formBuilder.add("userID", Integer.toString(user.userID));
        formBuilder.add("date", calendarDate);
        RequestBody formBody = formBuilder.build();

        // Both callbacks may run off the UI thread, so adapter changes are posted through
        // runOnUiThread.
        APIHttpClient.post("/api/getLessonsList", formBody, new APIHttpClient.FutureCallback() {
            @Override
            public void onException(int responseCode, Exception e) {
                lessons = null;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setListAdapter(new TimetableAdapter());
                    }
                });
            }
            @Override
            public void onGetData(int responseCode, Object data) {
                JsonObject json = (JsonObject) data;
                // Only a 200 reply whose success flag is true fills lessons. Every other case
                // clears it, which gives an empty list.
                if (responseCode == 200 && json != null) {
                    if (json.get("success").getAsBoolean()) {
                        lessons = json.get("data").getAsJsonArray();
                    } else {
                        lessons = null;
                    }
                } else {
                    lessons = null;
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setListAdapter(new TimetableAdapter());
                    }
                });
            }
        });
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // Each lesson must be an object holding a get object. It is serialized back to a string so
        // that the Bundle can carry it under the key item.
        JsonElement json = ((JsonElement)lessons.get(position)).getAsJsonObject().get("get").getAsJsonObject();
        Bundle bundle = new Bundle();
        bundle.putString("item", json.toString());
        Fragment fragment = new AttendanceMarkingFragment();
        fragment.setArguments(bundle);
        pushFragment(fragment);
    }

    /**
     * Keeps a row's views in the row's tag so recycled rows skip findViewById.
     */
    public static class ViewHolder {
        public TextView title;
        public TextView subtitle;
        public ImageView arrow;
    }

    public class TimetableAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // A null lessons array yields zero rows, so the list draws empty instead of reading
            // from null.
            return (lessons == null)? 0 : lessons.size();
        }

        @Override
        public Object getItem(int position) {
            return lessons.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @SuppressWarnings("ConstantConditions")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                // The row is inflated against parent without being attached, because the ListView
                // attaches returned rows itself.
                convertView = getActivity().getLayoutInflater().inflate(R.layout.listitem_attendance_timetable, parent, false);
                holder = new ViewHolder();
                holder.title = (TextView) convertView.findViewById(android.R.id.text1);
                holder.subtitle = (TextView) convertView.findViewById(android.R.id.text2);
                holder.arrow = (ImageView) convertView.findViewById(R.id.arrow);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Arrow styling is applied on every bind, including recycled rows.
            UIHelpers.setArrowStyle(holder.arrow, getContext());

            JsonObject lesson = ((JsonElement) getItem(position)).getAsJsonObject();
            JsonObject period = lesson.get("period").getAsJsonObject();
            String periodName = period.get("name").getAsString();
            String startTime = period.get("startTime").getAsString();
            String endTime = period.get("endTime").getAsString();
            // For a period named P1 from 08:30:00 to 09:10:00, the first line reads P1 and the
            // second reads 08:30:00 - 09:10:00. Times are shown exactly as the server sent them.
            String title = periodName + "\n" + startTime + " - " + endTime;
            holder.title.setText(title);
            holder.subtitle.setText(lesson.get("name").getAsString());

            return convertView;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        setTitleRes(R.string.attendance_menu_teaching_classes);
    }
}
