/*
 * Shows the course periods of one school day and lets permitted users open attendance taking for a
 * period. onActivityCreated reads the "calendarDate" argument, finds the semester calendar,
 * timetable and periods, and collects the course schedule IDs of periods that have a schedule. It
 * sends those IDs in one server request, and the callback turns the returned schedule maps into
 * rows. Each map object is stored by its mapID string, and the list adapter is replaced on the UI
 * thread. The adapter and onListItemClick both read rowDataList and scheduleJsonByMapId, so a
 * row's position and its mapId key tie the display to the click handling.
 */
package hk.ralteto.schoolinkdev.fragments.course;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import hk.schoolink.skhycmcj.R;
import hk.ralteto.schoolinkdev.base.BaseListFragment;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.managers.AppManager;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.course.CourseScheduleMap;
import hk.ralteto.schoolinkdev.models.course.CourseSchedules;
import hk.ralteto.schoolinkdev.models.course.SemesterCalendars;
import hk.ralteto.schoolinkdev.models.course.TimetableDays;
import hk.ralteto.schoolinkdev.models.course.TimetablePeriods;
import hk.ralteto.schoolinkdev.models.course.Timetables;
import hk.ralteto.schoolinkdev.network.APIHttpClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.joda.time.base.AbstractInstant;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class CourseTimetableFragment extends BaseListFragment {
   /**
    * One list row: a period plus the mapID of a schedule map matched to it. mapId stays 0 for a
    * period that no map matched, and such rows are looked up under the key "0".
    */
   public class RowData {
       public TimetablePeriods period;
       public int mapId = 0;
   }
   @Override
   public void onActivityCreated(Bundle savedInstanceState) {
      super.onActivityCreated(savedInstanceState);

      Bundle arguments = getArguments();
      String dateStr = arguments.getString("calendarDate");
      semesterCalendar = SemesterCalendars.findCalendar(dateStr);
      timeFormatter = DateTimeFormat.forPattern("HH:mm:ss").withLocale(Locale.ENGLISH);
      displayTimeFormatter = DateTimeFormat.forPattern("HH:mm").withLocale(Locale.ENGLISH);
      rowDataList = new ArrayList<RowData>();
      courseScheduleIds = new ArrayList<Integer>();
      scheduleJsonByMapId = new HashMap<String, JsonObject>();

      courseScheduleIds.clear();
      rowDataList.clear();
      // With no calendar or no timetable for the date, periods is null and no request is sent, so
      // the list stays empty.
      if (semesterCalendar != null) {
         timetables = Timetables.findTimetables(semesterCalendar.calendarDate);
         if (timetables != null) {
            // timetableID and dayID are held as strings; Integer.parseInt throws
            // NumberFormatException if either is not numeric.
            TimetableDays timetableDay = TimetableDays.findTimetableDays(Integer.parseInt(semesterCalendar.timetableID), Integer.parseInt(semesterCalendar.dayID));
            int day = timetableDay.dayID;
            periods = TimetablePeriods.findPeriods(day);

            // This first pass only gathers IDs for the request, so rows are built later, in the
            // callback.
            for (int i = 0; i < periods.size(); i++) {
               TimetablePeriods period = periods.get(i);
               CourseSchedules schedule = CourseSchedules.findSchedule(timetables, period, day);
               if (schedule != null) {
                  courseScheduleIds.add(Integer.valueOf(schedule.courseScheduleID));
               }
            }
         } else {
            periods = null;
         }
      } else {
         periods = null;
      }
      // The adapter is set at once so the list exists, with no rows, while the request is pending.
      CourseTimetableAdapter adapter = new CourseTimetableAdapter();
      setListAdapter(adapter);

      // A request is made only when at least one period has a schedule and a default user exists;
      // otherwise the list stays empty.
      if (courseScheduleIds.size() > 0) {
         AppUser user = AppUser.getDefaultUser();
         if (user != null) {
            AppManager.getCourseSchedules(user.userID, courseScheduleIds,
                    Integer.parseInt(semesterCalendar.calendarID),
                    new AppManager.GetJsonCallback() {

                       @Override
                       public void onSuccess(JsonElement json) {
                          if (json != null) {
                             JsonArray mapArray = json.getAsJsonArray();
                             // An empty response array leaves the list empty, since no rows, not
                             // even placeholders, are built.
                             if (mapArray.size() > 0) {
                                // Every period scans the whole response. Example: 8 periods and 3
                                // maps give 24 inner steps. A period matched by two maps gets two
                                // rows, and an unmatched period gets one placeholder row, so rows
                                // come out in period order.
                                for (TimetablePeriods period :
                                        periods
                                ) {
                                   int scheduleCount = 0;
                                   for (int i = 0; i < mapArray.size(); i++) {
                                      JsonObject obj = mapArray.get(i).getAsJsonObject();
                                      int scheduleId = obj.get("courseScheduleID").getAsInt();
                                      int mapId = obj.get("mapID").getAsInt();
                                      // The same map object is stored again on each outer pass
                                      // under the same key, so the final map holds one entry per
                                      // mapID.
                                      scheduleJsonByMapId.put(Integer.toString(mapId), obj);
                                      CourseSchedules schedule = CourseSchedules.findSchedule(scheduleId);
                                      // The match uses the periodID of the locally found
                                      // CourseSchedules record, not a field of the response
                                      // object.
                                      if (schedule != null && schedule.periodID == period.periodID) {
                                         // found matching period
                                         RowData rowData = new RowData();
                                         rowData.period = period;
                                         rowData.mapId = mapId;
                                         rowDataList.add(rowData);
                                         scheduleCount++;
                                      }
                                   }
                                   // The placeholder keeps the break or empty period visible in
                                   // the list, with mapId left at 0.
                                   if (scheduleCount == 0) {
                                      RowData rowData = new RowData();
                                      rowData.period = period;
                                      rowDataList.add(rowData);
                                   }
                                }
                                // A fresh adapter is posted to the UI thread, because list views
                                // must be changed there.
                                runOnUiThread(new Runnable() {
                                   @Override
                                   public void run() {
                                      CourseTimetableAdapter adapter = new CourseTimetableAdapter();
                                      setListAdapter(adapter);
                                   }
                                });
                             }
                          }
                       }

                       // Errors are ignored, so the list keeps whatever rows it already shows.
                       @Override
                       public void onError(Exception ex) {
                       }
                    });
         }
      }
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      return inflater.inflate(R.layout.fragment_course_timetable, null);
   }

   @Override
   public void onListItemClick(ListView l, View v, int position, long id) {
      super.onListItemClick(l, v, position, id);

      AppUser user = AppUser.getDefaultUser();
      // Only users who can mark attendance get any response to a tap.
      if (user.canMarkAttendance()) {
         // Positions index rowDataList directly, the same list the adapter's getItem reads.
         RowData rowData = (RowData) rowDataList.get(position);
         // Non-normal periods, and rows whose mapId has no stored map object, do nothing when
         // tapped.
         if (rowData.period.periodType.equals("normal") && scheduleJsonByMapId.containsKey(Integer.toString(rowData.mapId))) {
            JsonObject mapObj = scheduleJsonByMapId.get(Integer.toString(rowData.mapId));
            // The server's markAllowed flag decides between opening attendance and showing the
            // time-limit dialog.
            if (mapObj.get("markAllowed").getAsBoolean()) {
               // The stored JSON is parsed into a CourseScheduleMap and passed with the day's
               // date, so the attendance screen receives the same map the row displayed.
               CourseScheduleMap scheduleMap = APIHttpClient.parseObject(mapObj, CourseScheduleMap.class);
               Bundle args = new Bundle();
               args.putString("calendarDate", semesterCalendar.calendarDate);
               args.putSerializable("courseScheduleMap", scheduleMap);
               Fragment nextFragment = new CourseAttendanceFragment();
               nextFragment.setArguments(args);
               pushFragment(nextFragment);
               setTitleRes(R.string.menu_course);
            } else {

               AlertDialog.Builder errorDialog = new AlertDialog.Builder(getContext());
               errorDialog.setTitle("Error");
               errorDialog.setMessage("Attendance time limit exceed. Selected Period attendance taking had been disabled");
               errorDialog.setNegativeButton("OK", null);
               errorDialog.show();

            }
         }
      }
   }

   public class CourseTimetableAdapter extends BaseAdapter {

      @Override
      public int getCount() {
         // Without a calendar the list reports zero rows, even if rowDataList holds rows.
         if (semesterCalendar == null) {
            return 0;
         }
         if (rowDataList != null) {
            return rowDataList.size();
         }
         return 0;
      }

      @Override
      public Object getItem(int position) {
         return rowDataList.get(position);
      }

      @Override
      public long getItemId(int position) {
         return position;
      }

      @Override
      public View getView(int position, View convertView, ViewGroup parent) {

         ViewHolder holder;
         // Inflated views keep their child views in a ViewHolder tag, so recycled rows skip
         // findViewById.
         if (convertView == null) {
            LayoutInflater inflater = getActivity().getLayoutInflater();
            convertView = inflater.inflate(R.layout.listitem_course_timetable, parent, false);
            holder = new ViewHolder();
            holder.titleView = convertView.findViewById(android.R.id.text1);
            holder.subtitleView = convertView.findViewById(android.R.id.text2);
            holder.arrowView = convertView.findViewById(R.id.arrow);
            convertView.setTag(holder);
         } else {
            holder = (ViewHolder) convertView.getTag();
         }

         UIHelpers.setArrowStyle(holder.arrowView, getContext());

         RowData rowData = (RowData) getItem(position);
         TimetablePeriods period = rowData.period;
         // Times are parsed as HH:mm:ss and shown as HH:mm, e.g. "08:30:00" to "09:10:00" displays
         // as "08:30 - 09:10". A string not in that pattern makes Joda throw
         // IllegalArgumentException.
         AbstractInstant startDt = timeFormatter.parseDateTime(period.startTime);
         AbstractInstant endDt = timeFormatter.parseDateTime(period.endTime);
         holder.titleView.setText(period.periodName + "\n" + startDt.toString(displayTimeFormatter) + " - " + endDt.toString(displayTimeFormatter));

         // Both branches set the arrow, text colour, background and subtitle, so a recycled row
         // never keeps the other style.
         if (period.periodType.equals("normal")) {
            holder.arrowView.setVisibility(View.VISIBLE);
            holder.titleView.setTextColor(Color.BLACK);
            convertView.setBackgroundResource(R.drawable.listitem_background);

            // A row with a stored map object shows its course group name and room name on two
            // lines. Placeholder rows show "-".
            if (scheduleJsonByMapId.containsKey(Integer.toString(rowData.mapId))) {
               JsonObject mapObj = scheduleJsonByMapId.get(Integer.toString(rowData.mapId));
               JsonObject courseGroup = mapObj.get("courseGroup").getAsJsonObject();
               String cgName = courseGroup.get("courseGroupName").getAsString();
               String roomName = mapObj.get("room").getAsJsonObject().get("roomName").getAsString();
               holder.subtitleView.setText(cgName + "\n" + roomName);
            } else {
               holder.subtitleView.setText("-");
            }

         } else {
            holder.arrowView.setVisibility(View.GONE);
            holder.titleView.setTextColor(Color.GRAY);
            // The grey fill replaces the tappable drawable that a recycled normal row may still
            // carry.
            convertView.setBackgroundColor(0xFFEBEBEB);
            holder.subtitleView.setText("");
         }

         return convertView;
      }

   }

   public static class ViewHolder {
      public TextView titleView;
      public TextView subtitleView;
      public ImageView arrowView;
   }

   /**
    * Set from the "calendarDate" argument. It may be null, which empties the list and would make a
    * tap fail.
    */
   public SemesterCalendars semesterCalendar;
   public Timetables timetables;
   public DateTimeFormatter timeFormatter;
   public DateTimeFormatter displayTimeFormatter;
   /**
    * Null when the date has no calendar or timetable.
    */
   public List<TimetablePeriods> periods;
   /**
    * A raw list of RowData, so readers cast each element.
    */
   public ArrayList rowDataList;
   public ArrayList<Integer> courseScheduleIds;
   /**
    * Keyed by mapID as a string; rows whose map is missing show "-" and cannot be opened.
    */
   public HashMap<String, JsonObject> scheduleJsonByMapId;
}
