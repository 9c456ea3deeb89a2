/*
 * Displays one day's timetable for a member as a list of periods, each with its course, room and
 * attendance mark, plus the member's check-in and check-out times. refreshTimetable resolves the
 * day's calendar entry, timetable and periods and shows the list at once, then, for days with
 * scheduled courses, requests attendance and check-in records through AppManager. Each successful
 * reply fills attendanceMap or checkInMap and swaps in a fresh CourseTimetableAdapter, so getView
 * redraws from the filled maps. The date and member come from the "calendarDate" and "userID"
 * arguments set by the pager, and onActivityCreated must create the collections before
 * refreshTimetable runs.
 */
package hk.ralteto.schoolinkdev.fragments.course.user;

import app.wiring.ListStringHelper;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import hk.schoolink.skhycmcj.R;
import hk.ralteto.schoolinkdev.base.BaseFragment;
import hk.ralteto.schoolinkdev.managers.AppManager;
import hk.ralteto.schoolinkdev.models.CheckInRecords;
import hk.ralteto.schoolinkdev.models.course.CourseSchedules;
import hk.ralteto.schoolinkdev.models.course.SemesterCalendars;
import hk.ralteto.schoolinkdev.models.course.TimetableDays;
import hk.ralteto.schoolinkdev.models.course.TimetablePeriods;
import hk.ralteto.schoolinkdev.models.course.Timetables;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.joda.time.base.AbstractInstant;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class SPCourseTimetableFragment extends BaseFragment {

    public View rootView;
    public ListView listView;

    /**
     * Periods of the shown day, read by the adapter as TimetablePeriods; null when the day has no
     * calendar entry or no timetable, which leaves the list empty.
     */
    public List periods;
    public SemesterCalendars calendar;

    public DateTimeFormatter timeFormatter, timeParser;

    /**
     * Raw attendance JsonObjects keyed by formatKey of their course schedule ID; getView builds
     * the same key from each period's schedule.
     */
    public HashMap attendanceMap;
    public Timetables timetable;
    /**
     * Course schedule IDs of the day's periods, sent with the attendance request.
     */
    public ArrayList scheduleIds;

    /**
     * Check-in records keyed by "key_" plus the record's checkInDate; getView looks up "key_" plus
     * this page's calendarDate, so a record shows only when the two date strings match exactly.
     */
    public HashMap checkInMap;
    public TextView timeToSchoolView;
    public TextView timeToLeaveView;
    public LinearLayout viewBar;

    public void refreshTimetable() {
        // Cleared on each call because refreshTimetable runs from onActivityCreated and again from
        // onResume; the two maps are not cleared, so replies overwrite entries with the same key
        // and keep all others.
        scheduleIds.clear();
        if (calendar != null) {
            timetable = Timetables.findTimetables(calendar.calendarDate);
            if (timetable != null) {

                // The timetable day comes from the calendar entry's timetableID and dayID strings
                // parsed as ints; its dayID then selects the periods and each period's schedule.
                TimetableDays timetableDays = TimetableDays.findTimetableDays(Integer.parseInt(calendar.timetableID), Integer.parseInt(calendar.dayID));
                periods = TimetablePeriods.findPeriods(timetableDays.dayID);

                for (int i = 0;i < periods.size();i ++) {
                    // scheduleIds only grows for periods that have a schedule; getView looks up
                    // each period's own schedule for its key.
                    CourseSchedules schedule = CourseSchedules.findSchedule(timetable, (TimetablePeriods) periods.get(i), timetableDays.dayID);
                    if (schedule != null) {
                        scheduleIds.add(schedule.courseScheduleID);
                    }
                }
            } else {
                periods = null;
            }
        } else {
            periods = null;
        }

        // The list is shown right away from local data, so periods appear with no_record marks and
        // dashes until the replies arrive.
        listView.setAdapter(new CourseTimetableAdapter());

        // Both requests are sent only when at least one period has a schedule, so on a day with no
        // courses the check-in times also stay at dashes.
        if (scheduleIds.size() > 0) {
            int memberID = getArguments().getInt("userID");
            AppManager.getCourseSchedules(memberID, scheduleIds, Integer.parseInt(calendar.calendarID), new AppManager.GetJsonCallback() {
                @Override
                public void onSuccess(JsonElement jsonElement) {
                    if (jsonElement != null) {
                        JsonArray results = jsonElement.getAsJsonArray();
                        if (results.size() > 0) {
                            for (int i = 0; i < results.size(); i++) {
                                JsonObject object = results.get(i).getAsJsonObject();
                                // Attendance records are keyed by course schedule ID
                                String key = ListStringHelper.formatKey(object.get("courseScheduleID").getAsInt(), "map_");
                                attendanceMap.put(key, object);
                            }

                            // The rebuild goes through runOnUiThread because it touches the
                            // ListView from the network callback; a new adapter makes every
                            // visible row re-read attendanceMap, and only a non-empty reply
                            // triggers it.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    listView.setAdapter(new CourseTimetableAdapter());
                                }
                            });
                        }
                    }
                }

                @Override
                public void onError(Exception e) {

                }
            });

            AppManager.getCheckInRecords(memberID, calendar.convert2JavaCalendar(), new AppManager.GetJsonCallback() {
                @Override
                public void onSuccess(JsonElement jsonElement) {
                    if (jsonElement != null) {
                        JsonArray jsonArray = jsonElement.getAsJsonArray();
                        if (jsonArray.size() > 0) {
                            for (int i = 0; i < jsonArray.size(); i ++) {
                                CheckInRecords records = new Gson().fromJson(jsonArray.get(i), CheckInRecords.class);
                                checkInMap.put("key_" + records.checkInDate, records);
                            }
                        }
                    }
                    // Unlike the attendance reply, this rebuild runs after every successful reply,
                    // even an empty one.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listView.setAdapter(new CourseTimetableAdapter());
                        }
                    });
                }

                @Override
                public void onError(Exception e) {
                    e.printStackTrace();
                }
            });
        }

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        calendar = SemesterCalendars.findCalendar(getArguments().getString("calendarDate"));

        // Period times arrive as HH:mm:ss and are shown as HH:mm, so 08:30:00 is displayed as
        // 08:30.
        timeParser = DateTimeFormat.forPattern("HH:mm:ss").withLocale(Locale.ENGLISH);
        timeFormatter = DateTimeFormat.forPattern("HH:mm").withLocale(Locale.ENGLISH);

        scheduleIds = new ArrayList<>();

        attendanceMap = new HashMap();
        checkInMap = new HashMap();

        listView.setClickable(false);

        refreshTimetable();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_course_attendance_timetable, null);

        listView = (ListView) rootView.findViewById(android.R.id.list);
        timeToSchoolView = (TextView) rootView.findViewById(R.id.tv_timeToSchoolData);
        timeToLeaveView = (TextView) rootView.findViewById(R.id.tv_timeToLeaveData);
        viewBar = (LinearLayout) rootView.findViewById(R.id.ll_viewbar);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws from the current state before refreshTimetable rebuilds the list and sends fresh
        // requests.
        listView.setAdapter(new CourseTimetableAdapter());
        refreshTimetable();
    }

    /**
     * Caches a row's child views in its tag so recycled rows skip the findViewById lookups.
     */
    public static class ViewHolder {
        public TextView titleView, subtitleView;
        public TextView roomView;
        public ImageView attendanceMark;
    }

    public class CourseTimetableAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            int count = 0;
            if (calendar == null) {
                count = 0;
            } else if (periods != null) {
                count = periods.size();
            }
            return count;
        }

        @Override
        public Object getItem(int position) {
            return periods.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            View v = view;
            ViewHolder vh;
            if (v == null) {
                v = getActivity().getLayoutInflater().inflate(R.layout.listitem_course_attendance_timeable, parent, false);

                vh = new ViewHolder();
                vh.titleView = (TextView) v.findViewById(android.R.id.text1);
                vh.subtitleView = (TextView) v.findViewById(android.R.id.text2);
                vh.attendanceMark = (ImageView) v.findViewById(R.id.attendance_mark);
                vh.roomView = (TextView) v.findViewById(R.id.roomName);
                // The check-in bar is made visible whenever a row is inflated, whatever the period
                // type.
                viewBar.setVisibility(View.VISIBLE);
                v.setTag(vh);
            } else {
                vh = (ViewHolder) v.getTag();
            }

            TimetablePeriods periods = (TimetablePeriods) getItem(position);
            AbstractInstant startTime = timeParser.parseDateTime(periods.startTime);
            AbstractInstant endTime = timeParser.parseDateTime(periods.endTime);

            // The schedule is found again per row, here by the calendar entry's dayID, to rebuild
            // the attendanceMap key the reply was stored under.
            CourseSchedules schedule = CourseSchedules.findSchedule(timetable, periods, Integer.parseInt(calendar.dayID));
            String key = schedule == null ? "" : ListStringHelper.formatKey(schedule.courseScheduleID, "map_");

            vh.titleView.setText(periods.periodName + "\n" + startTime.toString(timeFormatter) + " - " + endTime.toString(timeFormatter));
            // Only "normal" periods carry attendance, a course and check-in times; since rows are
            // recycled, each branch sets every view it uses so no value from another period
            // remains.
            if (periods.periodType.equals("normal")) {
                vh.attendanceMark.setVisibility(View.VISIBLE);
                viewBar.setVisibility(View.VISIBLE);
                vh.titleView.setTextColor(Color.BLACK);
                if (attendanceMap.containsKey(key)) {
                    JsonObject object = (JsonObject) attendanceMap.get(key);
                    JsonObject objItem = (JsonObject) object;
                    // Attendance codes 0 to 3 map to green, blue, yellow and red ticks, as in the
                    // course report; a missing field or any other value shows no_record.
                    if ((objItem.has("attendance")) && objItem.get("attendance").getAsInt() == 0) {
                        vh.attendanceMark.setImageResource(R.drawable.tick_green);
                    } else if ((objItem.has("attendance")) && objItem.get("attendance").getAsInt() == 1) {
                        vh.attendanceMark.setImageResource(R.drawable.tick_blue);
                    } else if ((objItem.has("attendance")) && objItem.get("attendance").getAsInt() == 2) {
                        vh.attendanceMark.setImageResource(R.drawable.tick_yellow);
                    } else if ((objItem.has("attendance")) && objItem.get("attendance").getAsInt() == 3) {
                        vh.attendanceMark.setImageResource(R.drawable.tick_red);
                    } else {
                        vh.attendanceMark.setImageResource(R.drawable.no_record);
                    }
                    // Each attendance entry must hold courseUnit with courseUnitCode and
                    // courseUnitName, and room with roomName, or these lookups fail.
                    String unitCode = objItem.get("courseUnit").getAsJsonObject().get("courseUnitCode").getAsString();
                    String unitName = objItem.get("courseUnit").getAsJsonObject().get("courseUnitName").getAsString();
                    String roomName = objItem.get("room").getAsJsonObject().get("roomName").getAsString();

                    vh.subtitleView.setText(unitCode + " - " + unitName);
                    vh.roomView.setText(roomName);
                } else {
                    vh.attendanceMark.setImageResource(R.drawable.no_record);
                    vh.subtitleView.setText("-");
                    vh.roomView.setText("");
                }

                // Check-in times belong to the whole day and go to fragment-level views, not the
                // row, so every normal row rewrites them with the same values; a missing time
                // shows a dash.
                String checkInDate = "key_" + getArguments().getString("calendarDate");

                if (checkInMap.containsKey(checkInDate)) {
                    CheckInRecords records = (CheckInRecords) checkInMap.get(checkInDate);
                    timeToSchoolView.setText(records.checkInTime == null ? "-" : ListStringHelper.formatTime(3, 0, records.checkInTime));
                    timeToLeaveView.setText(records.checkOutTime == null ? "-" : ListStringHelper.formatTime(3, 0, records.checkOutTime));
                } else {
                    timeToSchoolView.setText("-");
                    timeToLeaveView.setText("-");
                }
            } else {
                // Other period types show only their name and times in grey; image resource 0
                // clears any mark left by a recycled row.
                vh.titleView.setTextColor(Color.GRAY);
                vh.subtitleView.setText("");
                vh.roomView.setText("");
                vh.attendanceMark.setImageResource(0);
            }

            return v;
        }
    }
}
