/*
 * onCreateView builds the arrow header and an empty grid, then fills the grid through refreshView,
 * which each arrow press and each caller reruns. Unlike Caldroid, no pager is built, so the month
 * changes only through the arrows or prevMonth and nextMonth.
 */
package com.roomorama.caldroid;

// Stand-in for Caldroid's CaldroidFragment (com.roomorama:caldroid 3.0.1 is built on the old
// support library's DialogFragment, which an androidx FragmentTransaction cannot host): an androidx
// Fragment showing one month as a grid of days, Sunday first, with arrows to the previous and next
// month, a background per marked date and a listener told of taps and month changes. The month
// and year come from the MONTH (1-12) and YEAR arguments; SIX_WEEKS_IN_CALENDAR keeps six rows.

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class CaldroidFragment extends Fragment {
    public static final String MONTH = "month";
    public static final String YEAR = "year";
    /**
     * This argument is never read here, so months cannot be swiped. In Caldroid it lets the user
     * swipe between months and is on by default.
     */
    public static final String ENABLE_SWIPE = "enableSwipe";
    public static final String SIX_WEEKS_IN_CALENDAR = "sixWeeksInCalendar";
    /**
     * This argument is never read here, so cells always take their text height. Caldroid uses it
     * to choose square day cells.
     */
    public static final String SQUARE_TEXT_VIEW_CELL = "squareTextViewCell";

    protected int month = -1;
    protected int year = -1;
    private final Map<String, Drawable> backgrounds = new HashMap<>();
    private CaldroidListener caldroidListener;
    private LinearLayout days;
    private TextView monthTitle;

    private static String key(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date);
    }

    private void retrieveInitialArgs() {
        Calendar today = Calendar.getInstance();
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        month = args.getInt(MONTH, today.get(Calendar.MONTH) + 1);
        year = args.getInt(YEAR, today.get(Calendar.YEAR));
    }

    public int getMonth() {
        if (month == -1) retrieveInitialArgs();
        return month;
    }

    public int getYear() {
        if (year == -1) retrieveInitialArgs();
        return year;
    }

    public void setCaldroidListener(CaldroidListener caldroidListener) {
        this.caldroidListener = caldroidListener;
    }

    public void setBackgroundDrawableForDate(Drawable drawable, Date date) {
        backgrounds.put(key(date), drawable);
    }

    public void prevMonth() {
        moveMonths(-1);
    }

    public void nextMonth() {
        moveMonths(1);
    }

    private void moveMonths(int months) {
        int index = getYear() * 12 + getMonth() - 1 + months;
        year = index / 12;
        month = index % 12 + 1;
        refreshView();
        if (caldroidListener != null) caldroidListener.onChangeMonth(month, year);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        LinearLayout header = new LinearLayout(getContext());
        Button previous = new Button(getContext());
        previous.setText("<");
        previous.setOnClickListener(v -> prevMonth());
        monthTitle = new TextView(getContext());
        monthTitle.setGravity(Gravity.CENTER);
        monthTitle.setTextColor(Color.BLACK);
        Button next = new Button(getContext());
        next.setText(">");
        next.setOnClickListener(v -> nextMonth());
        header.addView(previous);
        header.addView(monthTitle, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        header.addView(next);
        root.addView(header);
        days = new LinearLayout(getContext());
        days.setOrientation(LinearLayout.VERTICAL);
        root.addView(days);
        refreshView();
        if (caldroidListener != null) caldroidListener.onChangeMonth(getMonth(), getYear());
        return root;
    }

    /** Draws the shown month again, with the backgrounds set since. */
    public void refreshView() {
        if (days == null) return;
        Calendar day = Calendar.getInstance();
        day.clear();
        day.set(getYear(), getMonth() - 1, 1);
        monthTitle.setText(new SimpleDateFormat("MMMM yyyy", Locale.getDefault()).format(day.getTime()));
        days.removeAllViews();
        LinearLayout weekdays = new LinearLayout(getContext());
        Calendar name = (Calendar) day.clone();
        name.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
        for (int i = 0; i < 7; i++, name.add(Calendar.DATE, 1)) {
            weekdays.addView(cell(new SimpleDateFormat("EEE", Locale.getDefault()).format(name.getTime()), Color.DKGRAY),
                    new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
        days.addView(weekdays);
        day.add(Calendar.DATE, Calendar.SUNDAY - day.get(Calendar.DAY_OF_WEEK));
        boolean sixWeeks = getArguments() == null || getArguments().getBoolean(SIX_WEEKS_IN_CALENDAR, true);
        String today = key(new Date());
        for (int week = 0; week < 6 && (sixWeeks || week == 0 || day.get(Calendar.MONTH) == getMonth() - 1); week++) {
            LinearLayout row = new LinearLayout(getContext());
            for (int i = 0; i < 7; i++, day.add(Calendar.DATE, 1)) {
                final Date date = day.getTime();
                TextView cell = cell(Integer.toString(day.get(Calendar.DAY_OF_MONTH)),
                        day.get(Calendar.MONTH) == getMonth() - 1 ? Color.BLACK : Color.LTGRAY);
                if (backgrounds.containsKey(key(date))) cell.setBackground(backgrounds.get(key(date)));
                if (key(date).equals(today)) cell.setTypeface(null, Typeface.BOLD);
                cell.setOnClickListener(v -> {
                    if (caldroidListener != null) caldroidListener.onSelectDate(date, v);
                });
                row.addView(cell, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            }
            days.addView(row);
        }
    }

    private TextView cell(String text, int color) {
        TextView cell = new TextView(getContext());
        cell.setText(text);
        cell.setTextColor(color);
        cell.setGravity(Gravity.CENTER);
        cell.setPadding(0, 12, 0, 12);
        return cell;
    }
}
