/*
 * Shows one user's check-in and check-out times for a month as a table, with previous and next
 * buttons stepping the month. monthOffset counts months from the current one. updateMonthLabel and
 * loadRecords each build a Calendar from that offset, so the label and the request use the same
 * shift. The base records fragment reports the chosen user through onPositionSelected, which sets
 * selectedUserId from its userIDs list and starts a load. Each response clears the table and
 * redraws a header row plus one row per record on the UI thread.
 */
package hk.ralteto.schoolinkdev.fragments.attendance;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import hk.schoolink.skhycmcj.R;
import hk.ralteto.schoolinkdev.base.BaseRecordsFragment;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.managers.AppManager;
import hk.ralteto.schoolinkdev.models.CheckInRecords;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class CheckInRecordsFragment extends BaseRecordsFragment implements View.OnClickListener {

    public TableLayout table;
    public TextView monthText;
    public ArrayList<CheckInRecords> records;
    public String yearText;
    /**
     * Months relative to now: 0 is the current month and -1 the previous one. There is no bound in
     * either direction.
     */
    public int monthOffset = 0;
    /**
     * Stays 0 until onPositionSelected receives a position other than -1.
     */
    public int selectedUserId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_attendance, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        table = (TableLayout) view.findViewById(R.id.tableLayout);
        ((Button)view.findViewById(R.id.prevButton)).setOnClickListener(this);
        ((Button)view.findViewById(R.id.nextButton)).setOnClickListener(this);
        monthText = view.findViewById(R.id.monthText);
    }

    /**
     * Calendar.add carries across years: in January, offset -1 gives December of the previous
     * year, and the label shows Dec with that year. Locale.US keeps the short month name in
     * English whatever the device locale.
     */
    void updateMonthLabel() {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MONTH, monthOffset);
        String monthText2 = String.format("%02d", (calendar.get(Calendar.MONTH) + 1));
        yearText = Integer.toString(calendar.get(Calendar.YEAR));
        monthText.setText(calendar.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.US) + " " + yearText);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        updateMonthLabel();
        // No load starts here. loadRecords runs from onPositionSelected or the month buttons,
        // which end the progress state.
        showProgress();
    }

    @Override
    public void onPositionSelected(int position) {
        // A position of -1 keeps the previous user but still reloads the current month.
        if (position != -1) {
			selectedUserId = (Integer) userIDs.get(position);
        }
        loadRecords();
    }

    @Override
    public void onClick(View v) {
        // Both buttons move the offset by one and refresh the label before reloading, so the new
        // month is shown while the request is pending.
        if (v.getId() == R.id.prevButton) {
            monthOffset--;
            updateMonthLabel();
            showProgress();
            loadRecords();
        } else if (v.getId() == R.id.nextButton) {
            monthOffset++;
            updateMonthLabel();
            showProgress();
            loadRecords();
        }
    }

    /**
     * Draws one three-column row, used both for the header and for each record. Padding is in raw
     * pixels, while the text size is 16dp.
     */
    void addRecordRow(String date, String checkInTime, String checkOutTime) {
        TableRow row = new TableRow(getActivity());
        row.setPadding(10, 10, 10, 10);
        TextView textView1 = new TextView(getActivity());
        textView1.setText(date);
        textView1.setGravity(Gravity.CENTER);
        textView1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        TextView textView2 = new TextView(getActivity());
        textView2.setText(checkInTime);
        textView2.setGravity(Gravity.CENTER);
        textView2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        TextView textView3 = new TextView(getActivity());
        textView3.setText(checkOutTime);
        textView3.setGravity(Gravity.CENTER);
        textView3.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);

        row.addView(textView1);
        row.addView(textView2);
        row.addView(textView3);
        table.addView(row, new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
    }

    void loadRecords() {
        // The requested month is the current month plus monthOffset, computed again here rather
        // than taken from updateMonthLabel.
        Calendar currentCalendar = Calendar.getInstance();
        currentCalendar.add(Calendar.MONTH, monthOffset);

        AppManager.getCheckInRecords(selectedUserId, currentCalendar, new AppManager.GetJsonCallback() {
            @Override
            public void onError(Exception e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Drops the previous month's rows so they do not sit under the new label.
                        table.removeAllViews();
                        // The header is redrawn before the network error dialog appears, so the
                        // emptied table keeps its column titles.
                        addRecordRow(getString(R.string.attendance_record_date), getString(R.string.attendance_go_to_school_time), getString(R.string.attendance_leave_school_time));
                        UIHelpers.showMessageDialog(getActivity(), R.string.network_error_title, R.string.network_error_message, null);
                    }
                });
                hideProgress();
            }

            @Override
            public void onSuccess(JsonElement jsonElement) {
                // records is replaced, not appended to, so each load shows only its own month. A
                // null element leaves just the header row.
                records = new ArrayList<>();
                if (jsonElement != null) {
                    JsonArray data = jsonElement.getAsJsonArray();
                    if (data.size() > 0) {
                        for (int i = 0; i < data.size(); i++) {
                            // Gson maps each array element onto CheckInRecords fields by name.
                            CheckInRecords record = new Gson().fromJson(data.get(i), CheckInRecords.class);
                            records.add(record);
                        }
                    }
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Clearing first removes rows from an earlier month or user before
                                // the header and the new rows are added.
                                table.removeAllViews();
                                addRecordRow(getString(R.string.attendance_record_date), getString(R.string.attendance_go_to_school_time), getString(R.string.attendance_leave_school_time));
                                for (CheckInRecords record : records) {
                                    addRecordRow(record.checkInDate, record.checkInTime, record.checkOutTime);
                                    hideProgress();
                                }
                            }
                        });
                    }
                });

                hideProgress();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        setTitle(R.string.menu_attendance_record);
    }
}
