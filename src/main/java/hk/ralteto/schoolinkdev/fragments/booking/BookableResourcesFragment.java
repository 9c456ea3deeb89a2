/*
 * Loads per-date availability for a BookingRequestForm and lets the user confirm one resource per
 * date. The form comes from the arguments or saved state and is posted to BookingManager. The
 * returned dates fill bookableDates, and on the UI thread each date becomes a picker row in
 * datesSection. The confirm menu is enabled only when some date not booked before has resources;
 * hasAvailability lets onResume restore it after onPause clears it. Confirming validates the rows,
 * maps each enabled row's tag to its chosen resourceID, and saves through BookingManager before
 * returning to BookingMainFragment.
 */
package hk.ralteto.schoolinkdev.fragments.booking;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.quemb.qmbform.FormManager;
import com.quemb.qmbform.descriptor.DataSource;
import com.quemb.qmbform.descriptor.DataSourceListener;
import com.quemb.qmbform.descriptor.FormDescriptor;
import com.quemb.qmbform.descriptor.RowDescriptor;
import com.quemb.qmbform.descriptor.RowValidationError;
import com.quemb.qmbform.descriptor.SectionDescriptor;
import com.quemb.qmbform.descriptor.Value;
import com.quemb.qmbform.interfaces.MultiValueListener;

import hk.schoolink.skhycmcj.R;
import hk.ralteto.schoolinkdev.base.BaseFormFragment;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.managers.AppManager;
import hk.ralteto.schoolinkdev.managers.BookingManager;
import hk.ralteto.schoolinkdev.models.booking.BookableDates;
import hk.ralteto.schoolinkdev.models.booking.BookingRequestForm;
import hk.ralteto.schoolinkdev.models.booking.BookingResources;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class BookableResourcesFragment extends BaseFormFragment implements MultiValueListener {
    public SectionDescriptor datesSection;
    public BookingRequestForm requestForm;

    /**
     * Raw list holding BookableDates parsed from the availability response. It is cleared before
     * each fill, so a repeated response replaces the dates instead of adding to them.
     */
    public ArrayList bookableDates;

    /**
     * True only when at least one date was not booked before and has resources. It is set after
     * the form is built and read by onResume to turn the menu back on.
     */
    private boolean hasAvailability;

    @Override
    public HashMap<String, Object> buildCellConfig(){
        HashMap<String, Object> configs = super.buildCellConfig();

        // Registers this fragment as the multi-value listener, so row deletions in the dates
        // section come through onDeleteButtonClicked.
        configs.put("FORM_MULTI_VALUE_LISTENER", this);

        configs.put("FORM_COLOR_LABEL", Color.BLACK);
        configs.put("FORM_COLOR_LABEL_DISABLED", Color.WHITE);

        return configs;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Keeps the request form across recreation; onActivityCreated reads it back, and it takes
        // priority over the arguments.
        outState.putSerializable("form", this.requestForm);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The arguments supply the form first; a saved form, if present, then overwrites it.
        if (getArguments().containsKey("form")) {
            this.requestForm = (BookingRequestForm) getArguments().getSerializable("form");
        }

        if (savedInstanceState != null) {
            this.requestForm = (BookingRequestForm) savedInstanceState.getSerializable("form");
        }

        // Without a form no request is made, the list stays empty and the menu is never enabled.
        if (this.requestForm != null) {
            this.showProgress(false);

            bookableDates = new ArrayList();

            BookingManager.getBookableResources(this.requestForm.toJson(), new AppManager.GetJsonCallback() {
                @Override
                public void onError(Exception ex) {
                    // On error only the progress is hidden: no form is built and the confirm menu
                    // stays off.
                    hideProgress();
                }

                @Override
                public void onSuccess(JsonElement element) {
                    hideProgress();

                    bookableDates.clear();

                    // The response must be a JSON array with one object per date; Gson maps each
                    // object to BookableDates.
                    JsonArray days = element.getAsJsonArray();

                    for (int i = 0; i < days.size(); i++) {
                        final BookableDates dates = new Gson().fromJson(days.get(i), BookableDates.class);

                        bookableDates.add(dates);
                    }

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The form is rebuilt from scratch with a fresh cell config, so a
                            // second success does not stack sections.
                            formDescriptor = FormDescriptor.newInstance();
                            formDescriptor.setCellConfig(buildCellConfig());

                            datesSection = SectionDescriptor.newInstance("selectedDates", getString(R.string.booking_selected_dates));
                            // The section shows only rows built from the dates; the user cannot
                            // add rows.
                            datesSection.setMultivalueSection(true);
                            datesSection.setCanAddValue(false);

                            formDescriptor.addSection(datesSection);
                            
                            // A first pass sets the two flags. For example, with date A booked
                            // before, B with two resources and C with none, _hasBooking and
                            // _hasAvailability are both true. A booked-before date with resources
                            // still counts only as a booking.
                            boolean _hasAvailability = false;
                            boolean _hasBooking = false;

                            for (int i = 0; i < bookableDates.size(); i++) {
                                final BookableDates dates = (BookableDates) bookableDates.get(i);

                                if (dates.bookedBefore) {
                                    _hasBooking = true;
                                } else {
                                    if (dates.availableResources.size() > 0) {
                                        _hasAvailability = true;
                                    }
                                }
                            }
                            for (int i = 0; i < bookableDates.size(); i++) {
                                final BookableDates dates = (BookableDates) bookableDates.get(i);

                                String dateCaption = dates.calendarDate;

                                // The row tag is the raw calendarDate, which later becomes the key
                                // in the saved JSON and the name in error and delete messages.
                                RowDescriptor dateRow = RowDescriptor.newInstance(dateCaption, "selectorPickerDialog", dates.calendarDate);
                                // The picker offers this date's availableResources. Each iteration
                                // declares its own final dates, so each row loads its own list.
                                dateRow.setDataSource(new DataSource() {
                                    @Override
                                    public void loadData(DataSourceListener dataSourceListener) {
                                        dataSourceListener.onDataSourceLoaded(dates.availableResources);
                                    }
                                });

                                // Each row gets its own config map, so a background override on
                                // one row does not leak into the others.
                                HashMap<String, Object> rowCellConfig = buildCellConfig();
                                rowCellConfig.put("BACKGROUND_COLOR", Color.WHITE);

                                // A date with no resources is shown disabled and not required, so
                                // validation skips it and saving leaves it out. Its title says
                                // booked (with the person) or not bookable, over a translucent red
                                // background.
                                if (dates.availableResources.size() == 0) {
                                    dateRow.setRequired(false);
                                    dateRow.setDisabled(true);

                                    if (dates.bookedBefore) {
                                        dateRow.setTitle(dates.calendarDateDisplay() + " (" + dates.bookedPerson + ") \n" + getString(R.string.booking_booked));
                                    }else{
                                        dateRow.setTitle(dates.calendarDateDisplay() + "\n" + getString(R.string.booking_not_bookable));
                                    }

                                    rowCellConfig.put("BACKGROUND_COLOR", (0x99FF0000));
                                } else {
                                    // Rows with resources are required, so validation reports any
                                    // such row left without a value.
                                    dateRow.setRequired(true);

                                    // set the row title
                                    if (requestForm.resourceID != -1) {
                                        // When resourceID is not -1, the title says available, or
                                        // booked with a yellow tint if the date was booked before.
                                        // When it is -1, the title asks the user to select.
                                        if (!dates.bookedBefore) {
                                            dateRow.setTitle(dates.calendarDateDisplay() + "\n" + getString(R.string.booking_available));
                                        }else{
                                            dateRow.setTitle(dates.calendarDateDisplay() + " (" + dates.bookedPerson + ") \n" + getString(R.string.booking_booked));
                                            rowCellConfig.put("BACKGROUND_COLOR", (0x99F7DD89));
                                        }
                                    } else {
                                        dateRow.setTitle(dates.calendarDateDisplay() + "\n" + getString(R.string.booking_press_to_select));
                                    }

                                    // The first resource is preselected, so a required row passes
                                    // validation even if the user never opens the picker.
                                    dateRow.setValue(new Value(dates.availableResources.get(0)));
                                }

                                datesSection.addRow(dateRow, rowCellConfig);
                            }

                            // The FormManager is set up only after every row has been added, and
                            // binds the form to listView.
                            formManager = new FormManager();
                            formManager.setup(formDescriptor, listView, getActivity());

                            // The notice appears once per load when any date was booked before,
                            // even if other dates are still available.
                            if(_hasBooking) {
                                UIHelpers.showMessageDialog(getActivity(), R.string.booking_not_all_avail_title, R.string.booking_not_all_avail_message, null);
                            }

                            // Stored for onResume; the menu is requested only when there is
                            // something to book.
                            hasAvailability = _hasAvailability;
                            if(_hasAvailability) {
                                setHasOptionsMenu(true);
                            }
                        }
                    });
                }
            });
        }
    }

    // menu item for confirming the booking
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // The shared booking menu is inflated and its action button is relabelled as the confirm
        // action.
        inflater.inflate(R.menu.booking, menu);

        MenuItem item = menu.findItem(R.id.actionButton);

        item.setTitle(R.string.booking_confirm);
    }

    @Override
    public void onResume() {
        super.onResume();

        setTitle(R.string.booking_confirm_booking);

        // Restores the menu that onPause turned off, but only when the last load found
        // availability.
        if (hasAvailability) {
            setHasOptionsMenu(true);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // The menu is hidden when leaving and reappears on resume if the loaded data has
        // availability.
        setHasOptionsMenu(false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handle confirm new
        if (item.getItemId() == R.id.actionButton) {
            // The menu is enabled only after the form is built, so formDescriptor is set whenever
            // this runs.
            List<RowValidationError> errors = formDescriptor.getFormValidation(getActivity()).getRowValidationErrors();

            if(errors.size() > 0) {
                // Only the first error is reported; its row tag, the date, is inserted into the
                // message.
                RowValidationError e = errors.get(0);

                UIHelpers.showMessageDialog(getActivity(), getString(R.string.error_title), String.format(getString(R.string.booking_error_select_resource), e.getRowDescriptor().getTag()), null);
            }else{

                // The runnable runs only if the user accepts the confirm dialog.
                UIHelpers.showConfirmDialog(getActivity(), R.string.booking_confirm, R.string.booking_confirm_message, new Runnable() {
                    @Override
                    public void run() {
                        showProgress(false);

                        JsonObject dateJson = new JsonObject();

                        // Disabled rows are skipped, so only bookable dates are sent. For example,
                        // row d1 with resource 5 and a disabled d2 give {"d1":{"resourceID":5}}.
                        for (RowDescriptor row : datesSection.getRows()) {
                            if(!row.getDisabled()) {
                                BookingResources resources = (BookingResources)row.getValue().getValue();

                                JsonObject json = new JsonObject();
                                json.addProperty("resourceID", resources.resourceID);

                                dateJson.add(row.getTag(), json);
                            }
                        }

                        // The original request form and the per-date map are sent together as
                        // strings.
                        BookingManager.saveBookingRequests(requestForm.toJson(), dateJson.toString(), new AppManager.GetJsonCallback() {
                            @Override
                            public void onError(Exception ex) {
                                hideProgress();

                                UIHelpers.showMessageDialog(getActivity(), R.string.booking_failed, R.string.booking_failed_message, null);
                            }

                            @Override
                            public void onSuccess(JsonElement element) {
                                JsonObject json = null;

                                hideProgress();

                                // A null response, a false success flag and an error all show the
                                // same failure dialog and stay on this screen.
                                if (element != null) {
                                    // convert element to json object
                                    json = element.getAsJsonObject();

                                    // if success, what is the result
                                    boolean isSuccess = json.get("success").getAsBoolean();

                                    if(isSuccess) {
                                        // get the result code
                                        int resultCode = json.get("data").getAsJsonObject().get("resultCode").getAsInt();

                                        // A resultCode of 0 shows the success message; any other
                                        // code shows the pending message. Both return to
                                        // BookingMainFragment after the dialog.
                                        if (resultCode == 0) {
                                            // completely success
                                            UIHelpers.showMessageDialog(getActivity(), R.string.booking_success, R.string.booking_success_message, new Runnable() {
                                                @Override
                                                public void run() {
                                                    switchFragment(new BookingMainFragment());
                                                }
                                            });
                                        } else {
                                            //pending
                                            UIHelpers.showMessageDialog(getActivity(), R.string.booking_success, R.string.booking_pending_message, new Runnable() {
                                                @Override
                                                public void run() {
                                                    switchFragment(new BookingMainFragment());
                                                }
                                            });
                                        }
                                    }else{
                                        UIHelpers.showMessageDialog(getActivity(), R.string.booking_failed, R.string.booking_failed_message, null);
                                    }
                                }else{
                                    UIHelpers.showMessageDialog(getActivity(), R.string.booking_failed, R.string.booking_failed_message, null);
                                }
                            }
                        });
                    }
                });
            }

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDeleteButtonClicked(RowDescriptor rowDescriptor, Runnable runnable) {
        // A row with no value is removed at once without asking; otherwise the runnable that
        // removes the row runs only if the user confirms the dialog naming the row's tag.
        if (rowDescriptor.getValue() == null) {
            runnable.run();
            return;
        }

        UIHelpers.showConfirmDialog(getActivity(), getString(R.string.confirm_delete_title), String.format(getString(R.string.confirm_delete_message_parameter), rowDescriptor.getTag()), runnable);
    }
}
