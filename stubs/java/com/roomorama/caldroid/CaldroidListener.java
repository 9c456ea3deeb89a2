package com.roomorama.caldroid;

// Stand-in for Caldroid's CaldroidListener (see CaldroidFragment): told of a tapped date and of the
// month shown.

import android.view.View;

import java.util.Date;

public abstract class CaldroidListener {

    public abstract void onSelectDate(Date date, View view);

    /** month 1-12. */
    public void onChangeMonth(int month, int year) {
    }
}
