/*
 * Fills in the base portfolio form's steps for editing one record. onActivityCreated builds the
 * year options and calls loadSections, and populateForm picks the record's section from the loaded
 * sections and calls loadRoles. createForm seeds formData from the arguments and then adds the
 * sections and rows. Rows take their starting values from formData through getFormValue, which is
 * why putRecord runs before any row is added. Picked images come back through onGetImage to the
 * attachment row that asked for them, and both save and delete end in DoneCallback, which leaves
 * the screen on success.
 */
package hk.ralteto.schoolinkdev.fragments.portfolio;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.google.gson.JsonElement;
import com.quemb.qmbform.FormManager;
import com.quemb.qmbform.descriptor.DataSource;
import com.quemb.qmbform.descriptor.DataSourceListener;
import com.quemb.qmbform.descriptor.ImageDelegate;
import com.quemb.qmbform.descriptor.ImageDelegateListener;
import com.quemb.qmbform.descriptor.MultiValueDelegate;
import com.quemb.qmbform.descriptor.OnFormRowValueChangedListener;
import com.quemb.qmbform.descriptor.RowDescriptor;
import com.quemb.qmbform.descriptor.SectionDescriptor;
import com.quemb.qmbform.descriptor.Value;

import hk.schoolink.skhycmcj.R;
import hk.ralteto.schoolinkdev.base.BasePortfolioFormFragment;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.managers.AppManager;
import hk.ralteto.schoolinkdev.managers.PortfolioManager;
import hk.ralteto.schoolinkdev.models.portfolio.PortfolioApprovalTeacher;
import hk.ralteto.schoolinkdev.models.portfolio.PortfolioRole;
import hk.ralteto.schoolinkdev.models.portfolio.PortfolioSection;
import hk.ralteto.schoolinkdev.models.portfolio.YearStringOption;
import hk.ralteto.schoolinkdev.network.APIHttpClient;

import org.joda.time.LocalDate;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MultipartBody;

/**
 * Form for an existing portfolio record, opened from the record list with the record's fields as
 * string arguments (and its attachments' paths). It starts from the record's values, keeps the
 * record in its own section, and saves the changes (/api/updatePortfolioActivity) or deletes the
 * record. The record's categories are not edited here.
 */
public class PortfolioEditRequest extends BasePortfolioFormFragment implements OnFormRowValueChangedListener {

    /**
     * Set when an attachment row asks for a picture and cleared once onGetImage hands the file
     * back, so each picked image goes to the row that asked.
     */
    public ImageDelegateListener pendingImageListener;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The same ten school years as a new record offers, valued by their start year.
        int currentYear = Calendar.getInstance().get(Calendar.YEAR);
        yearOptions = new ArrayList<>();
        // For a current year Y this gives labels from "Y-6 - Y-5" up to "Y+3 - Y+4", each valued
        // by its first year.
        for (int i = currentYear - 6; i < currentYear + 4; i++) {
            yearOptions.add(new YearStringOption(String.format("%d - %d", i, i + 1), i));
        }
        // Starts the base's section loading; populateForm below reads the sections list.
        loadSections();
    }

    @Override
    public void populateForm() {
        for (PortfolioSection section : sections) {
            // The argument is a string, so the ID is compared as text; with no match,
            // selectedSection keeps whatever it already held.
            if (Integer.toString(section.sectionID).equals(getArguments().getString("sectionID"))) {
                selectedSection = section;
            }
        }
        // Category types are left as an empty list; participating roles load next.
        categoryTypes = new ArrayList<>();
        loadRoles();
    }

    @Override
    public void createForm() {
        super.createForm();
        // Only an empty formData is seeded, so when createForm runs again the values already held
        // are not replaced by the record's originals.
        if (formData.isEmpty()) {
            putRecord(getArguments());
        }

        attachmentsSection = SectionDescriptor.newInstance("attachments", getString(R.string.portfolio_attachments));
        attachmentsSection.setMultivalueSection(true);
        // Every attachment row added, including rows the user adds, gets an image delegate that
        // stores the row's listener and opens the picture chooser.
        attachmentsSection.setmMultiValueDelegate(new MultiValueDelegate() {
            @Override
            public void onAddedRow(RowDescriptor row) {
                row.setImageDelegate(new ImageDelegate() {
                    @Override
                    public void pickImage(ImageDelegateListener listener) {
                        pendingImageListener = listener;
                        showChoosePictureDialog();
                    }
                });
            }
        });
        formDescriptor.addSection(attachmentsSection);
        // putRecord stores this map under "attachments"; each entry becomes a row with its tag and
        // its image URL as the value.
        Map<String, String> images = (Map<String, String>) formData.get("attachments");
        for (Map.Entry<String, String> image : images.entrySet()) {
            attachmentsSection.addRow(RowDescriptor.newInstance(image.getKey(), "image", getString(R.string.portfolio_choose_picture), new Value<>(image.getValue())));
        }
        // A record without attachments still gets one empty row to pick into.
        if (images.isEmpty()) {
            attachmentsSection.addRow(RowDescriptor.newInstance("attachment", "image", getString(R.string.portfolio_choose_picture)));
        }

        generalSection = addSection("general", R.string.portfolio_general_information);
        locationRow2 = addRow(generalSection, "location", "selectorPickerDialog", R.string.portfolio_location, schoolOptions, true);
        programmeNameEngRow = addRow(generalSection, "programmeNameEng", "textViewInline", R.string.portfolio_programme_name_eng, null, true);
        programmeNameChiRow = addRow(generalSection, "programmeNameChi", "textViewInline", R.string.portfolio_programme_name_chi, null, true);
        organisationRow2 = addRow(generalSection, "organisation", "textViewInline", R.string.portfolio_organisation, null, true);

        optionalSection = addSection("optional", R.string.portfolio_optional_information);
        descriptionRow2 = addRow(optionalSection, "description", "textViewInline", R.string.portfolio_description, null, false);
        prizeNameEngRow2 = addRow(optionalSection, "prizeNameEng", "textViewInline", R.string.portfolio_prizes_name, null, false);
        prizeNameChiRow2 = addRow(optionalSection, "prizeNameChi", "textViewInline", R.string.portfolio_prizes_name_chi, null, false);

        // The approval-teacher section exists only when the chosen section has needApproval equal
        // to 1.
        if (selectedSection.needApproval == 1) {
            approvalTeacherSection = addSection("approvalTeacher", R.string.portfolio_approval_teacher);
            approvalTeacherRow2 = addRow(approvalTeacherSection, "approvalTeacher", "selectorPickerDialog", R.string.portfolio_approval_teacher, approvalTeacherOptions, true);
        }

        participatingRoleSection = addSection("participatingRole", R.string.portfolio_participating_role);
        participatingRoleRow = addRow(participatingRoleSection, "participatingRole", "selectorPickerDialog", R.string.portfolio_participating_role, participatingRoleOptions, true);

        dateSection = addSection("date", R.string.portfolio_start_date);
        startSchoolYearRow = addRow(dateSection, "startSchoolYear", "selectorPickerDialog", R.string.portfolio_start_school_year, yearOptions, true);
        endSchoolYearRow = addRow(dateSection, "endSchoolYear", "selectorPickerDialog", R.string.portfolio_end_school_year, yearOptions, true);
        endDateRow2 = addRow(dateSection, "endDate", "date", R.string.portfolio_end_date, null, true);
        // Service hours show when the section lets students enter hours, or when the record
        // already has a value, so an existing value is not hidden.
        if (selectedSection.allowStudentInputHours == 1 || formData.containsKey("serviceHours")) {
            serviceHoursRow2 = addRow(dateSection, "serviceHours", "numberInline", R.string.portfolio_service_hours, null, false);
        }

        // The manager is set up only after every section is added, and this fragment hears each
        // row's value changes.
        formManager = new FormManager();
        formManager.setup(formDescriptor, listView, getActivity());
        formManager.setOnFormRowValueChangedListener(this);
    }

    /** The record's values under the form's row tags; options are matched by their IDs. */
    public void putRecord(Bundle args) {
        // Argument names differ from row tags: activityName fills programmeNameEng, organization
        // fills organisation, and activityDescriptionChi fills description.
        put("programmeNameEng", args.getString("activityName"));
        put("programmeNameChi", args.getString("activityNameChi"));
        put("description", args.getString("activityDescriptionChi"));
        put("organisation", args.getString("organization"));
        put("prizeNameEng", args.getString("prizeNameEng"));
        put("prizeNameChi", args.getString("prizeNameChi"));
        if (args.getString("location") != null) {
            // "OutsideSchool" selects the second school option; any other non-null location
            // selects the first.
            put("location", schoolOptions.get(args.getString("location").equals("OutsideSchool") ? 1 : 0));
        }
        for (YearStringOption year : yearOptions) {
            // Years match when an option's value, as text, equals the argument; with no match the
            // row starts empty.
            if (Integer.toString(year.value).equals(args.getString("startYear"))) put("startSchoolYear", year);
            if (Integer.toString(year.value).equals(args.getString("endYear"))) put("endSchoolYear", year);
        }
        for (PortfolioRole role : participatingRoleOptions) {
            if (Integer.toString(role.roleID).equals(args.getString("roleID"))) put("participatingRole", role);
        }
        // The section's approval teachers may come after the form is built: the record's one is found when read.
        final String teacherID = args.getString("approvalTeacherID");
        formData.put("approvalTeacher", new Value<PortfolioApprovalTeacher>(null) {
            @Override
            public PortfolioApprovalTeacher getValue() {
                // The lookup runs on each read over a copy of approvalTeacherOptions, and returns
                // null while no teacher's ID matches the argument.
                for (PortfolioApprovalTeacher teacher : new ArrayList<>(approvalTeacherOptions)) {
                    if (Integer.toString(teacher.teacherID).equals(teacherID)) return teacher;
                }
                return null;
            }
        });
        if (args.getString("endDate") != null) {
            // Only the first ten characters, the yyyy-MM-dd part, are parsed, so any time after
            // the date is dropped; the row holds a Date.
            put("endDate", LocalDate.parse(args.getString("endDate").substring(0, 10)).toDate());
        }
        if (args.getString("serviceHours") != null) {
            // Stored as a Float; text that is not a number throws NumberFormatException here.
            put("serviceHours", Float.valueOf(args.getString("serviceHours")));
        }
        // Attachment rows are tagged "attachment", "attachment1"...; server paths become URLs.
        LinkedHashMap<String, String> images = new LinkedHashMap<>();
        ArrayList<String> attachments = args.getStringArrayList("attachments");
        for (int i = 0; attachments != null && i < attachments.size(); i++) {
            String path = attachments.get(i);
            // Index 0 has no suffix, so three paths give attachment, attachment1 and attachment2;
            // the LinkedHashMap keeps that order for the rows.
            images.put(i == 0 ? "attachment" : "attachment" + i, path.startsWith("http") ? path : APIHttpClient.getAbsoluteUrl(path));
        }
        formData.put("attachments", images);
    }

    public void put(String tag, Object value) {
        // Null values are skipped, so a missing argument leaves its row with no value instead of a
        // Value holding null.
        if (value != null) {
            formData.put(tag, new Value<>(value));
        }
    }

    public SectionDescriptor addSection(String tag, int title) {
        SectionDescriptor section = SectionDescriptor.newInstance(tag, getString(title));
        formDescriptor.addSection(section);
        return section;
    }

    public RowDescriptor addRow(SectionDescriptor section, String tag, String type, int title, final List options, boolean required) {
        // The starting value is looked up in formData by the row's own tag.
        RowDescriptor row = RowDescriptor.newInstance(tag, type, getString(title), getFormValue(tag));
        if (options != null) {
            // The fixed option list is handed to the row's picker each time it asks.
            row.setDataSource(new DataSource() {
                @Override
                public void loadData(DataSourceListener listener) {
                    listener.onDataSourceLoaded(options);
                }
            });
        }
        row.setRequired(required);
        section.addRow(row);
        return row;
    }

    @Override
    public void onGetImage(String file) {
        // An image with no waiting row is dropped; clearing the field after delivery stops a later
        // pick from reaching the same row again.
        if (pendingImageListener != null) {
            pendingImageListener.onPickImage(file);
            pendingImageListener = null;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The edit menu holds the save item (actionButton) and the delete item handled below.
        inflater.inflate(R.menu.portfolio_edit, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Until the form exists, every item goes to the base.
        if (formDescriptor == null) {
            return super.onOptionsItemSelected(item);
        }
        if (item.getItemId() == R.id.actionButton) {
            HashMap<String, Object> values = formDescriptor.getFormValues();
            // Checks run in order: no attachments, then required-row errors, then a start year
            // after the end year. Only the first failure is shown, and nothing is sent.
            if (((List) values.get("attachments")).isEmpty()) {
                showNoAttachmentError();
            } else if (!formDescriptor.getFormValidation(getActivity()).getRowValidationErrors().isEmpty()) {
                showNullBlockError();
            } else if (((YearStringOption) values.get("startSchoolYear")).value > ((YearStringOption) values.get("endSchoolYear")).value) {
                showNumberFailError();
            } else {
                MultipartBody.Builder builder = buildFormBody(values);
                // activityID tells the server which record these fields update.
                builder.addFormDataPart("activityID", getArguments().getString("activityID"));
                showProgress(false);
                PortfolioManager.updateActivity(builder.build(), new DoneCallback(R.string.portfolio_form_save_success));
            }
            return true;
        }
        if (item.getItemId() == R.id.deleteButton) {
            // The confirm text names the record by its activityName argument.
            String message = String.format(getString(R.string.confirm_delete_message_parameter), getArguments().getString("activityName"));
            UIHelpers.showConfirmDialog(getActivity(), getString(R.string.confirm_delete_title), message, new Runnable() {
                @Override
                public void run() {
                    showProgress(false);
                    // A message of 0 makes DoneCallback leave at once, without a success dialog.
                    PortfolioManager.deleteActivity(getArguments().getString("activityID"), new DoneCallback(0));
                }
            });
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Back to the record list once the server took the change: after a message, or at once. */
    public class DoneCallback implements AppManager.GetJsonCallback {
        /**
         * String resource for the success dialog, or 0 to leave without one.
         */
        public final int message;

        public DoneCallback(int message) {
            this.message = message;
        }

        @Override
        public void onSuccess(JsonElement data) {
            hideProgress();
            // A null reply, or one whose "success" is false, shows a generic error and the screen
            // stays open for another try.
            if (data == null || !data.getAsJsonObject().get("success").getAsBoolean()) {
                UIHelpers.showMessageDialog(getActivity(), R.string.error_title, R.string.network_error_message, null);
            } else if (message != 0) {
                UIHelpers.showMessageDialog(getActivity(), R.string.portfolio_success, message, new Runnable() {
                    @Override
                    public void run() {
                        popFragment();
                    }
                });
            } else {
                popFragment();
            }
        }

        @Override
        public void onError(Exception error) {
            hideProgress();
            // A failed request also keeps the screen, so the user's edits are not lost.
            UIHelpers.showMessageDialog(getActivity(), R.string.network_error_title, R.string.network_error_message, null);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The menu is dropped on pause and requested again on resume, where the title is reset to
        // the record's name.
        setHasOptionsMenu(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        setTitle(getArguments().getString("activityName"));
        setHasOptionsMenu(true);
    }
}
