// Stand-in for QMBForm (com.quemb.qmbform), which no registry here serves: the keys of a cell config, the
// map a form or a row gives its look and its editors' limits with (a row's keys win).
package com.quemb.qmbform.descriptor;

public final class CellDescriptor {

    /** A MultiValueListener asked before a row of a multi-value section is deleted. */
    public static final String FORM_MULTI_VALUE_LISTENER = "FORM_MULTI_VALUE_LISTENER";
    /** Colour (int) of the title of an enabled row, and of a disabled one. */
    public static final String FORM_COLOR_LABEL = "FORM_COLOR_LABEL";
    public static final String FORM_COLOR_LABEL_DISABLED = "FORM_COLOR_LABEL_DISABLED";
    /** Background colour (int) of the row. */
    public static final String BACKGROUND_COLOR = "BACKGROUND_COLOR";
    /** First and last Date a date row offers. */
    public static final String FORM_DATE_PICKER_MIN_DATE = "FORM_DATE_PICKER_MIN_DATE";
    public static final String FORM_DATE_PICKER_MAX_DATE = "FORM_DATE_PICKER_MAX_DATE";
    /** Steps (int) a time row rounds the picked hour and minute down to. */
    public static final String FORM_TIME_PICKER_HOUR_INTERVAL = "FORM_TIME_PICKER_HOUR_INTERVAL";
    public static final String FORM_TIME_PICKER_MINUTE_INTERVAL = "FORM_TIME_PICKER_MINUTE_INTERVAL";

    private CellDescriptor() {
    }
}
