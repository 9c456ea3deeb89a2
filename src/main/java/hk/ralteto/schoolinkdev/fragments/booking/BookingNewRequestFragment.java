/*
 * Builds and runs a booking request form whose sections and rows change as the user picks a
 * resource type, resource, date, time type and repeat options. Setup loads semesters, timetable
 * days and bookable resource types through nested network callbacks, then calls buildForm on the
 * UI thread. Each value change is copied into the inherited formData map under its row tag. When
 * rows are rebuilt they read their values back from that map, so earlier choices survive. The
 * action button validates the form, packs the values into a BookingRequestForm and pushes a
 * BookableResourcesFragment with that form under the "form" argument.
 */
package hk.ralteto.schoolinkdev.fragments.booking;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.quemb.qmbform.FormManager;
import com.quemb.qmbform.OnFormRowClickListener;
import com.quemb.qmbform.descriptor.DataSource;
import com.quemb.qmbform.descriptor.DataSourceListener;
import com.quemb.qmbform.descriptor.FormDescriptor;
import com.quemb.qmbform.descriptor.FormItemDescriptor;
import com.quemb.qmbform.descriptor.OnFormRowChangeListener;
import com.quemb.qmbform.descriptor.OnFormRowValueChangedListener;
import com.quemb.qmbform.descriptor.RowDescriptor;
import com.quemb.qmbform.descriptor.RowValidationError;
import com.quemb.qmbform.descriptor.SectionDescriptor;
import com.quemb.qmbform.descriptor.Value;
import com.quemb.qmbform.interfaces.MultiValueListener;

import hk.schoolink.skhycmcj.R;
import hk.ralteto.schoolinkdev.base.BaseFormFragment;
import hk.ralteto.schoolinkdev.helpers.DateTimeHelper;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.managers.AppManager;
import hk.ralteto.schoolinkdev.managers.BookingManager;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.booking.BookingPeriods;
import hk.ralteto.schoolinkdev.models.booking.BookingRecurringRequests;
import hk.ralteto.schoolinkdev.models.booking.BookingRequestForm;
import hk.ralteto.schoolinkdev.models.booking.BookingRequests;
import hk.ralteto.schoolinkdev.models.booking.BookingResourceTypes;
import hk.ralteto.schoolinkdev.models.booking.BookingResources;
import hk.ralteto.schoolinkdev.models.booking.BookingSemesters;
import hk.ralteto.schoolinkdev.models.booking.BookingTimetableDays;
import hk.ralteto.schoolinkdev.models.booking.NumberOption;
import hk.ralteto.schoolinkdev.models.booking.StringOption;
import hk.ralteto.schoolinkdev.network.APIHttpClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.FormBody;

import org.joda.time.DateTime;

/**
 * buildForm registers this class on the FormManager for row clicks, row add/change/remove events
 * and value changes. buildCellConfig also puts it into the cell config under
 * FORM_MULTI_VALUE_LISTENER, which routes delete-button presses to onDeleteButtonClicked.
 */
public class BookingNewRequestFragment extends BaseFormFragment implements OnFormRowClickListener, OnFormRowValueChangedListener, OnFormRowChangeListener, MultiValueListener {
    // Semester data
    public BookingSemesters semesters;
    /**
     * These are raw lists. resourceTypes holds BookingResourceTypes, resources holds
     * BookingResources with a synthetic "any" entry at index 0, and timetableDays holds
     * BookingTimetableDays. They are created only on the loading path in onActivityCreated, when
     * semesters is still null.
     */
    public ArrayList resourceTypes, resources, timetableDays;

    // Main form
    public SectionDescriptor generalSection;
    /**
     * A null field means that row is not in the form at the moment. resourceRow and destinationRow
     * are inserted at positions 1 and 2 of generalSection each time a resource type is chosen.
     * purposeRow and remarksRow are created only in buildForm.
     */
    public RowDescriptor resourceRow, destinationRow, purposeRow, remarksRow;
    public SectionDescriptor dateTimeSection;
    /**
     * timeTypeRow exists only for resource types whose scheduleType is "both". The period pair and
     * the clock-time pair are never shown together, and removeTimeRows clears all four before
     * either pair is added again.
     */
    public RowDescriptor calendarDateRow, timeTypeRow, startPeriodRow, endPeriodRow, startTimeRow, endTimeRow;
    /**
     * recurringSection holds the isRecurring switch and the repeat-until rows.
     * recurringDaysSection holds one booleanCheck row per weekday or per semester cycle day,
     * depending on repeatMode.
     */
    public SectionDescriptor recurringSection, recurringDaysSection;
    /**
     * repeatUntilRow exists only while isRecurring is true. repeatEndDateRow exists only while the
     * repeat-until option value is "specificDate".
     */
    public RowDescriptor repeatUntilRow, repeatEndDateRow;
    public SectionDescriptor consecutiveSection;
    /**
     * consecutiveSection is added only for "consecutive" resource types whose selected resource
     * has maxBookingDays above 1. consecutiveDaysRow is added only while its switch is on.
     */
    public RowDescriptor consecutiveDaysRow;

    /**
     * Each name is used both as the tag of a weekday checkbox row and as the text joined into
     * weekDayTypes. For example, ticking Mon and Wed gives "Mon,Wed".
     */
    public final List weekDayNames = Arrays.asList("Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun");

    @Override
    public final HashMap buildCellConfig() {
        // The base config is extended with date picker bounds running from now to the semester end
        // date, parsed as yyyy-MM-dd. This reads semesters, so it must not run before semesters is
        // loaded. The time picker steps by 1 hour and 5 minutes.
        HashMap cellConfig = super.buildCellConfig();
        cellConfig.put("FORM_DATE_PICKER_MIN_DATE", new Date());
        cellConfig.put("FORM_DATE_PICKER_MAX_DATE", DateTimeHelper.getFormattedDateTime(semesters.endDate, "yyyy-MM-dd").toDate());
        cellConfig.put("FORM_TIME_PICKER_HOUR_INTERVAL", 1);
        cellConfig.put("FORM_TIME_PICKER_MINUTE_INTERVAL", 5);
        cellConfig.put("FORM_MULTI_VALUE_LISTENER", this);
        return cellConfig;
    }

    ///
    ///- Event Handlers
    ///

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        // When semesters is already set, the previously loaded lists are reused and the form is
        // rebuilt at once without any network calls.
        super.onActivityCreated(savedInstanceState);

        if (semesters != null) {
            buildForm();
        } else {
            // Progress stays visible across all three requests. Each failure path ends in
            // showLoadError, which hides it again.
            showProgress(false);
            resourceTypes = new ArrayList();
            resources = new ArrayList();
            timetableDays = new ArrayList();

            // Get booking semesters
            BookingManager.getBookingSemester(new AppManager.GetJsonCallback() {
                @Override
                public void onSuccess(JsonElement result) {
                    // semesters must be assigned before buildForm, because buildCellConfig and
                    // updateCalendarDateLimits both read semesters.endDate.
                    semesters = APIHttpClient.parseObject(result.getAsJsonObject(), BookingSemesters.class);

                    // Get timetable days
                    BookingManager.getBookingTimetableDays(new AppManager.GetJsonCallback() {
                        @Override
                        public void onSuccess(JsonElement result) {
                            // The list is cleared before refilling so that a repeated load does
                            // not duplicate entries.
                            timetableDays.clear();
                            JsonArray array = result.getAsJsonArray();
                            for (int i = 0; i < array.size(); i++) {
                                BookingTimetableDays cycleDay = new Gson().fromJson(array.get(i), BookingTimetableDays.class);
                                timetableDays.add(cycleDay);
                            }

                            // Get Bookable Resource Types
                            BookingManager.getBookableResourceTypes(AppUser.getDefaultUser().userID, new AppManager.GetJsonCallback() {
                                public void onSuccess(JsonElement result) {
                                    resourceTypes.clear();

                                    JsonArray array = result.getAsJsonArray();
                                    for (int i = 0; i < array.size(); i++) {
                                        BookingResourceTypes resource = new Gson().fromJson(array.get(i), BookingResourceTypes.class);
                                        resourceTypes.add(resource);
                                    }

                                    // buildForm is posted through runOnUiThread because it creates
                                    // form rows and binds them to the list view.
                                    hideProgress();
                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            buildForm();
                                        }
                                    });
                                }

                                public void onError(Exception error) {
                                    showLoadError(error);
                                }
                            });
                        }

                        public void onError(Exception error) {
                            showLoadError(error);
                        }
                    });
                }

                @Override
                public void onError(Exception error) {
                    error.printStackTrace();
                    showLoadError(error);
                }
            });
        }
    }

    @Override
    public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.booking, menu);
        // The shared booking menu is reused, but its action is retitled "next" because the request
        // continues in the following fragment rather than being sent here.
        menu.findItem(R.id.actionButton).setTitle(R.string.booking_next);
    }

    @Override
    public final boolean onOptionsItemSelected(final MenuItem item) {
        int j;
        if (item.getItemId() == R.id.actionButton) {
            // Only the first validation error is reported to the user, one dialog per tap.
            List<RowValidationError> errors = formDescriptor.getFormValidation(getActivity()).getRowValidationErrors();
            if (errors.size() > 0) {
                // validation failed
                FormItemDescriptor invalidRow = errors.get(0).getRowDescriptor();
                // An empty purpose is reported ahead of every other failure, whichever row
                // actually failed. Purpose is not marked required, so this message appears only
                // when some other row is invalid.
                if (purposeRow.getValue() == null || ((String) purposeRow.getValue().getValue()).isEmpty()) {
                    UIHelpers.showMessageDialog(getActivity(), R.string.error_title, R.string.booking_error_no_purpose, null);
                } else {
                    // The specific destination and remarks messages appear only if that row exists
                    // and is empty. Otherwise the code falls through to the tag checks below and
                    // usually ends in the general message.
                    if (invalidRow.getTag().equals("destination")) {
                        if (destinationRow != null && (destinationRow.getValue() == null || ((String) destinationRow.getValue().getValue()).isEmpty())) {
                            UIHelpers.showMessageDialog(getActivity(), R.string.error_title, R.string.booking_error_no_destination, null);
                            return true;
                        }
                    }

                    if (invalidRow.getTag().equals("remarks")) {
                        if (remarksRow != null && (remarksRow.getValue() == null || ((String) remarksRow.getValue().getValue()).isEmpty())) {
                            UIHelpers.showMessageDialog(getActivity(), R.string.error_title, R.string.booking_error_no_remarks, null);
                            return true;
                        }
                    }

                    // These tags are the same ones given to the weekday and cycle-day sections in
                    // updateRecurringSettings.
                    if (invalidRow.getTag().equals("recurringWeekDays")) {
                        UIHelpers.showMessageDialog(getActivity(), R.string.error_title, R.string.booking_error_no_weekdays, null);
                    } else if (invalidRow.getTag().equals("recurringCycleDays")) {
                        UIHelpers.showMessageDialog(getActivity(), R.string.error_title, R.string.booking_error_no_cycledays, null);
                    } else {
                        // The general message is the booking_error_general format string filled
                        // with the failing row's title.
                        UIHelpers.showMessageDialog(getActivity(), getString(R.string.error_title),
                                String.format(getString(R.string.booking_error_general), invalidRow.getTitle()), null);
                    }
                }
            } else {
                // send new request
                List<String> weekDays = new ArrayList<>();
                List<String> cycleDays = new ArrayList<>();

                // Get form values
                Map<String, Object> itemValues = formDescriptor.getFormValues();
                BookingRequestForm form = new BookingRequestForm();
                BookingResourceTypes resourceType = (BookingResourceTypes) itemValues.get("resourceTypeID");
                BookingResources resource = (BookingResources) itemValues.get("resourceID");

                form.bookingPurpose = (String) itemValues.get("bookingPurpose");
                form.destination = (String) itemValues.get("destination");
                form.remarks = (String) itemValues.get("remarks");
                form.resourceTypeID = resourceType.resourceTypeID;
                // A resourceID of -1 means the "any resource" entry that onResourceTypeSelected
                // puts at index 0.
                form.resourceID = resource.resourceID;
                form.calendarDate = new DateTime(itemValues.get("calendarDate")).toString("yyyy-MM-dd");

                // timeType 1 means booking by periods and 2 means clock times, matching the branch
                // in updateScheduleRows. Only types set to "both" take the value from the picker
                // row.
                if (resourceType.scheduleType.equals("both")) {
                    form.timeType = ((NumberOption) itemValues.get("timeType")).value;
                } else if (resourceType.scheduleType.equals("byPeriod")) {
                    form.timeType = 1;
                } else if (resourceType.scheduleType.equals("byTime")) {
                    form.timeType = 2;
                }

                // Joda's DateTime treats a null argument as the current instant. So when no time
                // rows are shown, as in period mode, both times are taken from the current clock.
                // Seconds are always written as 00, so 9:05 becomes "09:05:00".
                DateTime startTime = new DateTime(itemValues.get("startTime"));
                DateTime endTime = new DateTime(itemValues.get("endTime"));
                form.startTime = startTime.toString("HH:mm:00");
                form.endTime = endTime.toString("HH:mm:00");

                // Period IDs are copied only when a start period was chosen. endPeriod is read in
                // the same branch on the assumption that both rows were filled.
                BookingPeriods startPeriod = (BookingPeriods) itemValues.get("startPeriodID");
                BookingPeriods endPeriod = (BookingPeriods) itemValues.get("endPeriodID");
                if (startPeriod != null) {
                    form.startPeriodID = startPeriod.periodID;
                    form.endPeriodID = endPeriod.periodID;
                }

                // Both flags default to false and are changed only in the branch that matches the
                // type's repeatMode.
                form.isRecurring = false;
                form.isConsecutive = false;

                // Repeat settings
                if (resourceType.repeatMode.equals("recurring") || resourceType.repeatMode.equals("cycleDay")) {
                    form.isRecurring = (Boolean) itemValues.get("isRecurring");
                    if (form.isRecurring) {
                        try {
                            if (resourceType.repeatMode.equals("recurring")) {
                                // A weekday is included only if its row has a saved entry in
                                // formData and that entry's value is true. The order of the joined
                                // string follows weekDayNames, not the order of clicks.
                                for (j = 0; j < weekDayNames.size(); j++) {
                                    String dayUid = (String) weekDayNames.get(j);
                                    if (formData.containsKey(dayUid)) {
                                        Value value = getFormValue(dayUid);
                                        if ((Boolean) value.getValue()) {
                                            weekDays.add(dayUid);
                                        }
                                    }
                                }
                                form.weekDayTypes = TextUtils.join(",", weekDays);
                            } else if (resourceType.repeatMode.equals("cycleDay")) {
                                // The same rule applies to cycle days. Keys are collected in
                                // semesters.cycleDays order and joined with commas into
                                // form.cycleDays.
                                for (j = 0; j < semesters.cycleDays.size(); j++) {
                                    BookingSemesters.BookingCycleDay cycleDay = (BookingSemesters.BookingCycleDay) semesters.cycleDays.get(j);
                                    if (formData.containsKey(cycleDay.cycleDayKey)) {
                                        Value value = getFormValue(cycleDay.cycleDayKey);
                                        if ((Boolean) value.getValue()) {
                                            cycleDays.add(cycleDay.cycleDayKey);
                                        }
                                    }
                                }
                                form.cycleDays = TextUtils.join(",", cycleDays);
                            }
                        } catch (Exception ex) {
                            // On any failure while collecting days, weekDayTypes is set to empty
                            // and the request still goes ahead.
                            form.weekDayTypes = "";
                            ex.printStackTrace();
                        }

                        // repeat until
                        StringOption repeatUntil = (StringOption) itemValues.get("repeatUntil");
                        form.repeatUntil = repeatUntil.value;
                        form.repeatEndDate = new DateTime(itemValues.get("repeatEndDate")).toString("yyyy-MM-dd");
                    }
                } else if (resourceType.repeatMode.equals("consecutive")) {
                    // This condition matches onResourceSelected, which adds the isConsecutive
                    // switch only for resources that allow more than one day.
                    if (resource.maxBookingDays > 1) {
                        form.isConsecutive = (Boolean) itemValues.get("isConsecutive");
                        if (form.isConsecutive) {
                            NumberOption days = (NumberOption) itemValues.get("consecutiveDays");
                            // The picked NumberOption carries the day count, between 1 and the
                            // resource's maxBookingDays.
                            form.consecutiveDays = days.value;
                        }
                    }
                }

                Bundle bundle = new Bundle();
                // BookingRequestForm must be Serializable to travel in the argument Bundle. The
                // next fragment reads it under the "form" key.
                bundle.putSerializable("form", form);

                Fragment fragment = new BookableResourcesFragment();
                fragment.setArguments(bundle);
                pushFragment(fragment);
            }

            // The action tap is consumed whether validation failed or the next fragment was
            // pushed.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void onPause() {
        super.onPause();
        // The menu is hidden on pause and shown again in onResume, so the action button is only
        // present while this fragment is in the foreground.
        setHasOptionsMenu(false);
    }

    @Override
    public final void onResume() {
        super.onResume();
        setTitle(R.string.booking_menu_new_request);
        setHasOptionsMenu(true);
    }

    @Override
    public final void onRowAdded(com.quemb.qmbform.descriptor.RowDescriptor rowDescriptor, com.quemb.qmbform.descriptor.SectionDescriptor sectionDescriptor) {
        // Only rows added to the weekday section trigger scrolling; cycle-day rows do not. The
        // post delays the scroll until the list has taken the new row, then targets the
        // third-from-last adapter position so the new checkboxes come into view.
        if (sectionDescriptor.getTag().equals("recurringWeekDays")) {
            listView.post(new Runnable() {
                @Override
                public void run() {
                    listView.smoothScrollToPosition(listView.getAdapter().getCount() - 3);
                }
            });
        }
    }

    @Override
    public final void onRowChanged(com.quemb.qmbform.descriptor.RowDescriptor rowDescriptor, com.quemb.qmbform.descriptor.SectionDescriptor sectionDescriptor) {
        // Toggling the isRecurring switch scrolls the same way, bringing the repeat rows below the
        // switch into view.
        if (rowDescriptor.getTag().equals("isRecurring")) {
            listView.post(new Runnable() {
                @Override
                public void run() {
                    listView.smoothScrollToPosition(listView.getAdapter().getCount() - 3);
                }
            });
        }
    }

    @Override
    public final void onRowRemoved(com.quemb.qmbform.descriptor.RowDescriptor rowDescriptor, com.quemb.qmbform.descriptor.SectionDescriptor sectionDescriptor) {
        // When the form reports that a row was removed, its saved value is dropped from formData.
        // A row later rebuilt with the same tag then starts from its default value instead of the
        // old one.
        String key = rowDescriptor.getTag();
        if (formData.containsKey(key)) {
            formData.remove(rowDescriptor.getTag());
        }
    }

    @Override
    public final void onValueChanged(RowDescriptor rowDescriptor, Value oldValue, Value newValue) {
        // The value is stored before dispatching because the handlers below read the form's state
        // through formData and getFormValue. One example is updateScheduleRows checking for
        // resourceTypeID.
        String key = rowDescriptor.getTag();
        // A cleared row has its key removed, so the containsKey checks elsewhere treat it as not
        // chosen yet.
        if (newValue == null) {
            formData.remove(key);
        } else {
            formData.put(key, newValue);
        }

        // Each dependent tag rebuilds only the rows it controls. Rows with other tags are simply
        // stored.
        if (key.equals("resourceTypeID")) {
            onResourceTypeSelected(rowDescriptor, newValue);
        } else if (key.equals("resourceID")) {
            onResourceSelected(rowDescriptor, newValue);
        } else if (key.equals("calendarDate") || key.equals("timeType")) {
            updateScheduleRows();
        } else if (key.equals("isRecurring")) {
            updateRecurringSettings(newValue);
        } else if (key.equals("isConsecutive")) {
            updateConsecutiveDays(newValue);
        } else if (key.equals("repeatUntil")) {
            updateRepeatEndDate(newValue);
        }
    }

    @Override
    public final void onFormRowClick(FormItemDescriptor formItemDescriptor) {

    }

    @Override
    public final void onDeleteButtonClicked(RowDescriptor rowDescriptor, final Runnable deleteRow) {
        // You were asked if you wanna delete a textField
        Value value = rowDescriptor.getValue();
        // An empty entry is deleted without asking. A non-empty one is deleted only after the user
        // confirms a dialog that quotes its text.
        if (value == null) {
            deleteRow.run();
            return;
        }
        // Multi-value rows in this form are text rows, so the value is cast to String.
        String text = (String) value.getValue();

        // Confirmation dialog for delete rows with values
        UIHelpers.showConfirmDialog(getActivity(),
                getString(R.string.confirm_delete_title),
                String.format(getString(R.string.confirm_delete_message_parameter), text),
                deleteRow
        );
    }

    ///
    ///- Form Logic
    ///

    public final void buildForm() {
        // A fresh descriptor is built on every call. Rows take their values back from formData, so
        // a rebuild keeps earlier choices.
        formDescriptor = FormDescriptor.newInstance();
        formDescriptor.setCellConfig(buildCellConfig());

        // General Information
        generalSection = SectionDescriptor.newInstance("general", getString(R.string.booking_general_information));
        formDescriptor.addSection(generalSection);

        // Resource Type
        RowDescriptor resourceTypeRow = RowDescriptor.newInstance("resourceTypeID", "selectorPickerDialog", getString(R.string.booking_resource_type), getFormValue("resourceTypeID"));
        resourceTypeRow.setDataSource(new DataSource<BookingResourceTypes>() {
            @Override
            public void loadData(DataSourceListener dataSourceListener) {
                // The picker always lists the current contents of resourceTypes, as loaded in
                // onActivityCreated.
                dataSourceListener.onDataSourceLoaded(resourceTypes);
            }
        });
        resourceTypeRow.setRequired(true);
        generalSection.addRow(resourceTypeRow);

        // Booking Purpose
        purposeRow = RowDescriptor.newInstance("bookingPurpose", "textInline", getString(R.string.booking_purpose), getFormValue("bookingPurpose"));
        generalSection.addRow(purposeRow);

        // Remarks
        remarksRow = RowDescriptor.newInstance("remarks", "textViewInline", getString(R.string.booking_remarks), getFormValue("remarks"));
        // Remarks start optional. onResourceTypeSelected marks them required when the chosen
        // type's remarksField is 1.
        generalSection.addRow(remarksRow);

        // Date and Time
        dateTimeSection = SectionDescriptor.newInstance("datetime", getString(R.string.booking_date_settings));
        formDescriptor.addSection(dateTimeSection);
        // This starting value lasts only until the next line. updateCalendarDateLimits(null) sets
        // the date to today and bounds it from today to the semester end.
        calendarDateRow = RowDescriptor.newInstance("calendarDate", "date", getString(R.string.booking_calendar_date), formData.containsKey("calendarDate") ? getFormValue("calendarDate") : new Value(new Date()));
        calendarDateRow.setRequired(true);
        updateCalendarDateLimits(null);
        dateTimeSection.addRow(calendarDateRow);

        // Build form
        formManager = new FormManager();
        // The FormManager binds the descriptor to listView. The listeners are attached right
        // after, so changes the user makes afterwards reach this class.
        formManager.setup(formDescriptor, listView, getActivity(), false);
        formManager.setOnFormRowClickListener(this);
        formManager.setOnFormRowChangeListener(this);
        formManager.setOnFormRowValueChangedListener(this);

        // A saved resource type is replayed through onResourceTypeSelected, which rebuilds the
        // resource, time and repeat rows from formData.
        if (formData.containsKey("resourceTypeID")) {
            onResourceTypeSelected(resourceTypeRow, getFormValue("resourceTypeID"));
        }
    }

    public final void updateCalendarDateLimits(BookingResources resource) {
        // The upper limit is always the semester end date. The lower limit is the resource's first
        // bookable date, or today when resource is null.
        Date maxDate = DateTimeHelper.getFormattedDateTime(semesters.endDate, "yyyy-MM-dd").toDate();
        Date firstBookableDate = resource != null ? resource.getFirstBookableDate() : new Date();
        // The chosen date is reset to the lower limit on every call, so changing the resource or
        // resource type discards the previously picked date.
        calendarDateRow.setValue(new Value(firstBookableDate));

        // The bounds are written over a fresh base config and attached to the calendar row only,
        // so other date rows keep the base bounds.
        HashMap cellConfig = buildCellConfig();
        cellConfig.put("FORM_DATE_PICKER_MIN_DATE", firstBookableDate);
        cellConfig.put("FORM_DATE_PICKER_MAX_DATE", maxDate);

        calendarDateRow.setCellConfig(cellConfig);
    }

    /**
     * The resource list is fetched asynchronously, and the rest of this method keeps running. The
     * time type row, schedule rows and repeat sections are therefore rebuilt before the resource
     * row is added back.
     */
    public final void onResourceTypeSelected(final RowDescriptor rowDescriptor, Value newValue) {
        final BookingResourceTypes selectedType = (BookingResourceTypes) newValue.getValue();

        // The old resource and destination rows belong to the previous type, so they are removed
        // before the new resource list arrives.
        if (resourceRow != null) {
            generalSection.removeRow(resourceRow);
            resourceRow = null;
        }

        if (destinationRow != null) {
            generalSection.removeRow(destinationRow);
            destinationRow = null;
        }

        // The footer shows only the type's remarks for now. onResourceSelected later appends the
        // resource's own remarks.
        generalSection.setFooterTitle(selectedType.remarks);
        remarksRow.setRequired(selectedType.remarksField == 1);

        // Get resources
        showProgress(false);
        BookingManager.getBookingResources(selectedType.resourceTypeID, new AppManager.GetJsonCallback() {
            @Override
            public void onSuccess(JsonElement result) {
                resources.clear();

                // The synthetic first entry has resourceID -1. Its name is the booking_any format
                // filled with the type name, and it lets the user book any resource of the type.
                BookingResources resource = new BookingResources();
                resource.resourceID = -1; // Any resource
                resource.resourceName = String.format(getString(R.string.booking_any), selectedType.getName());
                resources.add(resource);

                JsonArray array = result.getAsJsonArray();
                for (int i = 0; i < array.size(); i++) {
                    resource = new Gson().fromJson(array.get(i), BookingResources.class);
                    resources.add(resource);
                }

                hideProgress();
                runOnUiThread(new Runnable() {
                    public void run() {
                        // Position 1 puts the resource row straight after the resource type row.
                        // The optional destination row then goes to position 2.
                        resourceRow = RowDescriptor.newInstance("resourceID", "selectorPickerDialog", getString(R.string.booking_resource), getFormValue("resourceID"));
                        resourceRow.setRequired(true);
                        generalSection.addRow(resourceRow, 1);
                        resourceRow.setDataSource(new DataSource() {
                            @Override
                            public void loadData(DataSourceListener dataSourceListener) {
                                dataSourceListener.onDataSourceLoaded(resources);
                            }
                        });

                        if (selectedType.hasDestinationField()) {
                            destinationRow = RowDescriptor.newInstance("destination", "textInline", getString(R.string.booking_destination), getFormValue("destination"));
                            generalSection.addRow(destinationRow, 2);
                        }

                        // A saved resource is replayed only after its row exists, so the footer,
                        // date limits and consecutive settings follow it.
                        if (formData.containsKey("resourceID")) {
                            onResourceSelected(rowDescriptor, getFormValue("resourceID"));
                        }
                    }
                });
            }

            @Override
            public void onError(Exception error) {
                showLoadError(error);
            }
        });

        // The time type row is always removed. It is recreated with its saved value only for types
        // whose scheduleType is "both".
        if (timeTypeRow != null) {
            dateTimeSection.removeRow(timeTypeRow);
            timeTypeRow = null;
        }

        if (selectedType.scheduleType.equals("both")) {
            timeTypeRow = RowDescriptor.newInstance("timeType", "selectorPickerDialog", getString(R.string.booking_time_type), getFormValue("timeType"));
            timeTypeRow.setDataSource(new DataSource() {
                @Override
                public void loadData(DataSourceListener dataSourceListener) {
                    dataSourceListener.onDataSourceLoaded(BookingRequests.timeTypes(getActivity()));
                }
            });
            timeTypeRow.setRequired(true);
            dateTimeSection.addRow(timeTypeRow);
        }

        // These two calls run after timeTypeRow is set up, because updateScheduleRows reads
        // timeTypeRow for "both" types.
        updateCalendarDateLimits(null);
        updateScheduleRows();

        // All repeat sections from the previous type are removed, so only the sections that match
        // the new repeatMode come back.
        if (recurringSection != null) {
            formDescriptor.removeSection(recurringSection);
            recurringSection = null;
        }

        if (recurringDaysSection != null) {
            formDescriptor.removeSection(recurringDaysSection);
            recurringDaysSection = null;
        }

        if (consecutiveSection != null) {
            formDescriptor.removeSection(consecutiveSection);
            consecutiveSection = null;
        }

        // Recurring Settings
        if (selectedType.repeatMode.equals("recurring") || selectedType.repeatMode.equals("cycleDay")) {
            recurringSection = SectionDescriptor.newInstance("recurringSetting", getString(R.string.booking_recurring_settings));
            formDescriptor.addSection(recurringSection);
            RowDescriptor isRecurringRow = RowDescriptor.newInstance("isRecurring", "booleanSwitch", getString(R.string.booking_is_recurring), formData.containsKey("isRecurring") ? getFormValue("isRecurring") : new Value(false));
            recurringSection.addRow(isRecurringRow);

            // A saved switch value is replayed so the repeat-until row and day checkboxes come
            // back as well.
            if (formData.containsKey("isRecurring")) {
                updateRecurringSettings(getFormValue("isRecurring"));
            }
        }
    }

    public final void updateRecurringSettings(Value newValue) {
        // Every dependent piece is removed first, so turning the switch off leaves only the switch
        // in recurringSection.
        if (recurringDaysSection != null) {
            // remove section first
            formDescriptor.removeSection(recurringDaysSection);
            recurringDaysSection = null;
        }

        if (repeatUntilRow != null) {
            recurringSection.removeRow(repeatUntilRow);
            repeatUntilRow = null;
        }

        if (repeatEndDateRow != null) {
            recurringSection.removeRow(repeatEndDateRow);
            repeatEndDateRow = null;
        }

        boolean isRecurring = (Boolean) newValue.getValue();
        if (isRecurring == true) {
            // Repeat Until by
            repeatUntilRow = RowDescriptor.newInstance("repeatUntil", "selectorPickerDialog", getString(R.string.booking_repeat_until), getFormValue("repeatUntil"));
            repeatUntilRow.setDataSource(new DataSource() {
                @Override
                public void loadData(DataSourceListener dataSourceListener) {
                    dataSourceListener.onDataSourceLoaded(BookingRecurringRequests.untilTypes(getActivity()));
                }
            });

            repeatUntilRow.setRequired(true);
            recurringSection.addRow(repeatUntilRow);

            // The resource type is read through getFormValue, so resourceTypeID must already be
            // saved before this runs. Both callers ensure that.
            BookingResourceTypes resourceType = (BookingResourceTypes) getFormValue("resourceTypeID").getValue();
            if (resourceType.repeatMode.equals("recurring")) {
                recurringDaysSection = SectionDescriptor.newInstance("recurringWeekDays", getString(R.string.booking_recurring_weekdays));
                formDescriptor.addSection(recurringDaysSection);

                for (int i = 0; i < weekDayNames.size(); i++) {
                    String dayKey = (String) weekDayNames.get(i);
                    // Weekday rows use the day name as both tag and title, and a new row starts
                    // unticked.
                    RowDescriptor recurringDayRow = RowDescriptor.newInstance(dayKey, "booleanCheck", dayKey, formData.containsKey(dayKey) ? getFormValue(dayKey) : new Value(false));
                    recurringDaysSection.addRow(recurringDayRow);
                }
            } else if (resourceType.repeatMode.equals("cycleDay")) {
                recurringDaysSection = SectionDescriptor.newInstance("recurringCycleDays", getString(R.string.booking_recurring_cycledays));
                formDescriptor.addSection(recurringDaysSection);

                for (int i = 0; i < semesters.cycleDays.size(); i++) {
                    BookingSemesters.BookingCycleDay cycleDay = (BookingSemesters.BookingCycleDay) semesters.cycleDays.get(i);
                    Value cycleDayValue = formData.containsKey(cycleDay.cycleDayKey) ? getFormValue(cycleDay.cycleDayKey) : new Value(false);
                    // Cycle-day rows are tagged with cycleDayKey, which is the value submitted,
                    // and titled with cycleDayName for display.
                    RowDescriptor recurringCycleDayRow = RowDescriptor.newInstance(cycleDay.cycleDayKey, "booleanCheck", cycleDay.cycleDayName, cycleDayValue);
                    recurringDaysSection.addRow(recurringCycleDayRow);
                }
            }

            // A saved repeat-until choice is replayed so its end date row also comes back.
            if (formData.containsKey("repeatUntil")) updateRepeatEndDate(getFormValue("repeatUntil"));
        }
    }

    public final void updateRepeatEndDate(Value newValue) {
        if (repeatEndDateRow != null) {
            recurringSection.removeRow(repeatEndDateRow);
            repeatEndDateRow = null;
        }

        StringOption repeatUntil = (StringOption) newValue.getValue();
        // Only the "specificDate" option adds an end date row. Any other choice leaves the row
        // removed.
        if (repeatUntil.value.equals("specificDate")) {
            HashMap cellConfig = buildCellConfig();
            Date endDate = new Date();
            // With a saved resource, both the picker minimum and the default end date become that
            // resource's first bookable date. Without one they stay at the base config's minimum
            // and now.
            if (formData.containsKey("resourceID")) {
                endDate = ((BookingResources) getFormValue("resourceID").getValue()).getFirstBookableDate();
                cellConfig.put("FORM_DATE_PICKER_MIN_DATE", endDate);
            }

            repeatEndDateRow = RowDescriptor.newInstance("repeatEndDate", "date", getString(R.string.booking_end_date), formData.containsKey("repeatEndDate") ? getFormValue("repeatEndDate") : new Value(endDate));
            recurringSection.addRow(repeatEndDateRow);
            // The cell config is attached after the row is added and replaces the base config on
            // this row only.
            repeatEndDateRow.setCellConfig(cellConfig);
        }
    }

    public final void onResourceSelected(RowDescriptor rowDescriptor, Value newValue) {
        BookingResources selectedResource = (BookingResources) newValue.getValue();
        BookingResourceTypes selectedType = (BookingResourceTypes) getFormValue("resourceTypeID").getValue();

        String remarks;
        // Type and resource remarks are joined with a blank line between them. For example, "A"
        // and "B" become "A\n\nB". When only one is present, just that one is shown.
        if (selectedResource.remarks != null) {
            remarks = selectedType.remarks != null ? selectedType.remarks + "\n\n" + selectedResource.remarks : selectedResource.remarks;
        } else {
            remarks = selectedType.remarks;
        }
        generalSection.setFooterTitle(remarks);

        // The date limits are narrowed to this resource, which resets the chosen date to its first
        // bookable date. The period or time rows are then rebuilt for that date and resource.
        updateCalendarDateLimits(selectedResource);
        updateScheduleRows();

        // consecutiveDaysRow is cleared together with its section, so updateConsecutiveDays does
        // not try to remove it from a section that is gone.
        if (consecutiveSection != null) {
            formDescriptor.removeSection(consecutiveSection);
            consecutiveSection = null;
            consecutiveDaysRow = null;
        }

        if (selectedType.repeatMode.equals("consecutive")) {
            // Resources allowing at most one day get no consecutive section at all.
            if (selectedResource.maxBookingDays > 1) {
                consecutiveSection = SectionDescriptor.newInstance("consecutiveSetting", getString(R.string.booking_consecutive_settings));
                formDescriptor.addSection(consecutiveSection);

                RowDescriptor isConsecutiveRow = RowDescriptor.newInstance("isConsecutive", "booleanSwitch", getString(R.string.booking_is_consecutive), formData.containsKey("isConsecutive") ? getFormValue("isConsecutive") : new Value(false));
                consecutiveSection.addRow(isConsecutiveRow);
            }

            // The saved isConsecutive value is followed only when the switch row was added.
            if (consecutiveSection != null && formData.containsKey("isConsecutive")) {
                updateConsecutiveDays(getFormValue("isConsecutive"));
            }
        }
    }

    public final void updateConsecutiveDays(Value newValue) {
        // The days row is rebuilt on every toggle. It is added only while the switch is on and a
        // resource is saved, because its options depend on that resource.
        if (consecutiveDaysRow != null) {
            // remove row first
            consecutiveSection.removeRow(consecutiveDaysRow);
            consecutiveDaysRow = null;
        }

        boolean isConsecutive = (Boolean) newValue.getValue();
        if (isConsecutive == true && formData.containsKey("resourceID")) {
            consecutiveDaysRow = RowDescriptor.newInstance("consecutiveDays", "selectorPickerDialog", getString(R.string.booking_consecutive_days), getFormValue("consecutiveDays"));
            consecutiveDaysRow.setDataSource(new DataSource() {
                @Override
                public void loadData(DataSourceListener dataSourceListener) {
                    // The resource is read when the picker opens, not when the row is built, so
                    // the options follow the latest saved resource.
                    BookingResources selectedResource = (BookingResources) getFormValue("resourceID").getValue();
                    ArrayList options = new ArrayList();
                    // There is one option per allowed day count. For example, maxBookingDays 3
                    // gives "1 Day", "2 Days" and "3 Days", with values 1 to 3.
                    for (int i = 1; i <= selectedResource.maxBookingDays; i++) {
                        String title = String.format((i == 1 ? "%d Day" : "%d Days"), i);
                        options.add(new NumberOption(title, i));
                    }

                    dataSourceListener.onDataSourceLoaded(options);
                }
            });

            consecutiveDaysRow.setRequired(true);
            consecutiveSection.addRow(consecutiveDaysRow);
        }
    }

    public final void removeTimeRows() {
        // Each row is removed only if present, and its field is then set to null, so calling this
        // repeatedly is harmless.
        if (startPeriodRow != null) {
            dateTimeSection.removeRow(startPeriodRow);
            startPeriodRow = null;
        }

        if (endPeriodRow != null) {
            dateTimeSection.removeRow(endPeriodRow);
            endPeriodRow = null;
        }

        if (startTimeRow != null) {
            dateTimeSection.removeRow(startTimeRow);
            startTimeRow = null;
        }

        if (endTimeRow != null) {
            dateTimeSection.removeRow(endTimeRow);
            endTimeRow = null;
        }
    }

    public final void updateScheduleRows() {
        // Old rows are always cleared first. No new rows are added until a resource type is saved
        // and a calendar date is set.
        removeTimeRows();

        if (formData.containsKey("resourceTypeID")) {
            BookingResourceTypes selectedType = (BookingResourceTypes) getFormValue("resourceTypeID").getValue();
            Date calendarDate = (Date) calendarDateRow.getValue().getValue();
            if (calendarDate != null) {
                if (selectedType.scheduleType.equals("both")) {
                    // For "both" types nothing is added until a time type is picked. Value 1 loads
                    // periods and 2 adds clock-time rows.
                    if (timeTypeRow.getValue() != null) {
                        int timeType = ((NumberOption) timeTypeRow.getValue().getValue()).value;
                        if (timeType == 1) {
                            loadPeriods();
                        } else if (timeType == 2) {
                            addTimeRows();
                        }
                    }
                } else {
                    if (selectedType.scheduleType.equals("byTime")) {
                        addTimeRows();
                    } else if (selectedType.scheduleType.equals("byPeriod")) {
                        loadPeriods();
                    }
                }
            }
        }
    }

    public final void loadPeriods() {
        showProgress(false);

        // Periods are requested for the chosen calendar date, sent in yyyy-MM-dd form.
        Date date = (Date) calendarDateRow.getValue().getValue();
        String calendarDate = new DateTime(date).toString("yyyy-MM-dd");

        FormBody.Builder builder = new FormBody.Builder();
        builder.add("calendarDate", calendarDate);

        HashMap formValues = formData;
        // The type and resource IDs are sent only when saved. resourceID can be -1 for the "any
        // resource" entry.
        if (formValues.containsKey("resourceTypeID")) {
            Value resourceTypeID = getFormValue("resourceTypeID");
            BookingResourceTypes type = (BookingResourceTypes) resourceTypeID.getValue();
            builder.add("resourceTypeID", Integer.toString(type.resourceTypeID));
        }

        if (formValues.containsKey("resourceID")) {
            Value resourceID = getFormValue("resourceID");
            BookingResources resource = (BookingResources) resourceID.getValue();
            builder.add("resourceID", Integer.toString(resource.resourceID));
        }

        BookingManager.getBookingPeriods(builder.build(), new AppManager.GetJsonCallback() {
            @Override
            public void onSuccess(JsonElement result) {
                hideProgress();
                final JsonArray array = result.getAsJsonArray();
                // An empty period list shows an error and adds no rows. updateScheduleRows has
                // already removed the earlier rows, so the date section ends up with no schedule
                // rows.
                if (array.size() == 0) {
                    UIHelpers.showMessageDialog(getActivity(), R.string.error_title, R.string.booking_error_no_period, null);
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (array.size() > 0) {
                                // A load for an earlier date or resource may have added its rows.
                                removeTimeRows();
                                // The same parsed list backs both the start and end pickers, so
                                // their choices always come from the same period set.
                                final ArrayList<BookingPeriods> list = new ArrayList<>();
                                for (int i = 0; i < array.size(); i++) {
                                    BookingPeriods period = new Gson().fromJson(array.get(i), BookingPeriods.class);
                                    list.add(period);
                                }

                                // A saved period choice is restored if present. The period list
                                // itself is loaded fresh for the current date and resource.
                                startPeriodRow = RowDescriptor.newInstance("startPeriodID", "selectorPickerDialog", getString(R.string.booking_start_period), getFormValue("startPeriodID"));
                                startPeriodRow.setDataSource(new DataSource() {
                                    @Override
                                    public void loadData(DataSourceListener dataSourceListener) {
                                        dataSourceListener.onDataSourceLoaded(list);
                                    }
                                });
                                startPeriodRow.setRequired(true);
                                dateTimeSection.addRow(startPeriodRow);

                                endPeriodRow = RowDescriptor.newInstance("endPeriodID", "selectorPickerDialog", getString(R.string.booking_end_period), getFormValue("endPeriodID"));
                                endPeriodRow.setDataSource(new DataSource() {
                                    @Override
                                    public void loadData(DataSourceListener dataSourceListener) {
                                        dataSourceListener.onDataSourceLoaded(list);
                                    }
                                });
                                endPeriodRow.setRequired(true);
                                dateTimeSection.addRow(endPeriodRow);
                            }
                        }
                    });
                }
            }

            @Override
            public void onError(Exception error) {
                showLoadError(error);
            }
        });
    }

    private void showLoadError(Exception error) {
        hideProgress();
        // A callback may arrive after the fragment has left its activity. In that case the error
        // dialog is skipped, but progress is still hidden.
        if (getActivity() != null) {
            UIHelpers.showMessageDialog(getActivity(), getString(R.string.error_title), error.getMessage(), null);
        }
    }

    public final void addTimeRows() {
        removeTimeRows();

        // Saved times are restored. Otherwise both rows start at the current time.
        startTimeRow = RowDescriptor.newInstance("startTime", "time", getString(R.string.booking_start_time), formData.containsKey("startTime") ? getFormValue("startTime") : new Value(new Date()));
        startTimeRow.setRequired(true);
        dateTimeSection.addRow(startTimeRow);

        endTimeRow = RowDescriptor.newInstance("endTime", "time", getString(R.string.booking_end_time), formData.containsKey("endTime") ? getFormValue("endTime") : new Value(new Date()));
        endTimeRow.setRequired(true);
        dateTimeSection.addRow(endTimeRow);
    }
}
