/*
 * Builds and submits the form for a new portfolio activity request. onActivityCreated picks the
 * user from the arguments, fills yearOptions and calls loadSections. populateForm fetches the
 * category types and then calls loadRoles. createForm lays out the sections from appUser,
 * sections, selectedSection and the option lists, so those must already be filled when it runs.
 * Attachment rows request images through the shared pendingImageListener, which onGetImage answers
 * and then clears. Pressing the action button validates the values in a fixed order, checks that a
 * category is ticked, and posts a multipart body with the user's ID, returning to the main
 * portfolio screen on success.
 */
package hk.ralteto.schoolinkdev.fragments.portfolio;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.quemb.qmbform.FormManager;
import com.quemb.qmbform.OnFormRowClickListener;
import com.quemb.qmbform.descriptor.DataSource;
import com.quemb.qmbform.descriptor.DataSourceListener;
import com.quemb.qmbform.descriptor.FormItemDescriptor;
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
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.portfolio.PortfolioApprovalTeacher;
import hk.ralteto.schoolinkdev.models.portfolio.PortfolioCategoryType;
import hk.ralteto.schoolinkdev.models.portfolio.SchoolStringOption;
import hk.ralteto.schoolinkdev.models.portfolio.YearStringOption;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MultipartBody;

public class PortfolioNewRequest extends BasePortfolioFormFragment
        implements OnFormRowClickListener, OnFormRowValueChangedListener {

    /**
     * User the request is made for. It is set in onActivityCreated and read by createForm,
     * requiresApprovalTeacher and the submit step, which sends its userID.
     */
    public AppUser appUser;
    /**
     * Callback of the attachment row whose picture is being chosen. Only one pick can be
     * outstanding, because a new pickImage call replaces it, and onGetImage clears it after
     * delivering the result.
     */
    public ImageDelegateListener pendingImageListener;

    /**
     * Builds the form sections in display order. The field keys used here are the same keys read
     * back from the form's values when it is submitted.
     */
    @Override
    public void createForm() {
        super.createForm();

        attachmentsSection = SectionDescriptor.newInstance("attachments", getString(R.string.portfolio_attachments));
        // Attachments are a multivalue section, so the user can add rows. Every added row gets an
        // image delegate whose pick request stores that row's listener and opens the picture
        // chooser; the chosen image comes back through onGetImage.
        attachmentsSection.setMultivalueSection(true);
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

        // With saved formData, each stored entry becomes an image row keyed by the map key, with
        // the stored string as its value. With nothing saved, one empty row keyed "attachment" is
        // shown instead.
        if (formData.containsKey("attachments")) {
            HashMap<String, String> images = (HashMap<String, String>) formData.get("attachments");
            for (Map.Entry<String, String> image : images.entrySet()) {
                RowDescriptor row = RowDescriptor.newInstance(image.getKey(),"image", getString(R.string.portfolio_choose_picture), new Value<String>(image.getValue()));
                attachmentsSection.addRow(row);
            }
        }
        else {
            RowDescriptor row = RowDescriptor.newInstance("attachment", "image", getString(R.string.portfolio_choose_picture));
            attachmentsSection.addRow(row);
        }

        generalSection = SectionDescriptor.newInstance("general", getString(R.string.portfolio_general_information));
        formDescriptor.addSection(generalSection);

        // The location picker lists schoolOptions and is required; its preset value and lock
        // depend on the selected section below.
        locationRow2 = RowDescriptor.newInstance("location", "selectorPickerDialog", getString(R.string.portfolio_location), getFormValue("location"));
        locationRow2.setDataSource(new DataSource<SchoolStringOption>() {
            @Override
            public void loadData(DataSourceListener<SchoolStringOption> listener) {
                listener.onDataSourceLoaded(schoolOptions);
            }
        });
        locationRow2.setRequired(true);
        // Index 0 of schoolOptions is the inside option and index 1 is the outside option. A
        // section that is only inside or only outside presets the location and locks it, and only
        // a "both" section leaves it editable.
        if (this.selectedSection.isInside()) {
            locationRow2.setValue(new Value<SchoolStringOption>(schoolOptions.get(0)));
        } else if (this.selectedSection.isOutside()) {
            locationRow2.setValue(new Value<SchoolStringOption>(schoolOptions.get(1)));
        }
        if (!this.selectedSection.isBoth()) {
            locationRow2.setDisabled(true);
        }
        generalSection.addRow(locationRow2);

        // Each text row starts from getFormValue under its own key, so values restored from
        // formData reappear, and the same keys are read back at submission.
        programmeNameEngRow = RowDescriptor.newInstance("programmeNameEng", "textViewInline", getString(R.string.portfolio_programme_name_eng), getFormValue("programmeNameEng"));
        generalSection.addRow(programmeNameEngRow);

        programmeNameChiRow = RowDescriptor.newInstance("programmeNameChi", "textViewInline", getString(R.string.portfolio_programme_name_chi), getFormValue("programmeNameChi"));
        generalSection.addRow(programmeNameChiRow);

        organisationRow2 = RowDescriptor.newInstance("organisation", "textViewInline", getString(R.string.portfolio_organisation), getFormValue("organisation"));
        generalSection.addRow(organisationRow2);

        optionalSection = SectionDescriptor.newInstance("optional", getString(R.string.portfolio_optional_information));
        formDescriptor.addSection(optionalSection);

        descriptionRow2 = RowDescriptor.newInstance("description", "textViewInline", getString(R.string.portfolio_description), getFormValue("description"));
        optionalSection.addRow(descriptionRow2);

        prizeNameEngRow2 = RowDescriptor.newInstance("prizeNameEng", "textViewInline", getString(R.string.portfolio_prizes_name), getFormValue("prizeNameEng"));
        optionalSection.addRow(prizeNameEngRow2);

        prizeNameChiRow2 = RowDescriptor.newInstance("prizeNameChi", "textViewInline", getString(R.string.portfolio_prizes_name_chi), getFormValue("prizeNameChi"));
        optionalSection.addRow(prizeNameChiRow2);

        categorySection2 = SectionDescriptor.newInstance("category", getString(R.string.portfolio_category));
        formDescriptor.addSection(categorySection2);

        // One checkbox row is made per loaded category type, keyed by the category name and
        // labelled with its toString. An empty categoryTypes leaves this section with no rows.
        for (int i = 0; i < categoryTypes.size(); i++) {
            RowDescriptor categoryRow = RowDescriptor.newInstance(categoryTypes.get(i).getName(), "booleanCheck", categoryTypes.get(i).toString(), getFormValue(categoryTypes.get(i).getName()));
            categorySection2.addRow(categoryRow);
        }
        // The approval teacher section exists only when requiresApprovalTeacher is true, which is
        // the same test the submit step uses before demanding a teacher.
        if (requiresApprovalTeacher()) {
            approvalTeacherSection = SectionDescriptor.newInstance("approvalTeacher", getString(R.string.portfolio_approval_teacher));
            formDescriptor.addSection(approvalTeacherSection);

            PortfolioApprovalTeacher selectedTeacher = null;
            // A default teacher ID of -1 or below means there is no default. Otherwise the first
            // option with a matching teacherID is preselected; with no match the row starts empty
            // and, being required, must be chosen by the user.
            if (selectedSection.defaultApprovalTeacherID > -1){
                for (int i = 0; i < approvalTeacherOptions.size(); i++ ){
                    if (approvalTeacherOptions.get(i).teacherID == selectedSection.defaultApprovalTeacherID){
                        selectedTeacher =approvalTeacherOptions.get(i);
                        break;
                    }
                }
            }

            approvalTeacherRow2 = RowDescriptor.newInstance("approvalTeacher", "selectorPickerDialog", getString(R.string.portfolio_approval_teacher), new Value<PortfolioApprovalTeacher>(selectedTeacher));
            approvalTeacherRow2.setDataSource(new DataSource<SchoolStringOption>() {
                @Override
                public void loadData(DataSourceListener<SchoolStringOption> listener) {
                    listener.onDataSourceLoaded(approvalTeacherOptions);
                }
            });
            approvalTeacherRow2.setRequired(true);
            approvalTeacherSection.addRow(approvalTeacherRow2);
        }

        participatingRoleSection = SectionDescriptor.newInstance("participatingRole", getString(R.string.portfolio_participating_role));
        formDescriptor.addSection(participatingRoleSection);

        // The participating role is a required picker fed from participatingRoleOptions.
        participatingRoleRow = RowDescriptor.newInstance("participatingRole", "selectorPickerDialog", getString(R.string.portfolio_participating_role), getFormValue("participatingRole"));
        participatingRoleRow.setDataSource(new DataSource<SchoolStringOption>() {
            @Override
            public void loadData(DataSourceListener<SchoolStringOption> listener) {
                listener.onDataSourceLoaded(participatingRoleOptions);
            }
        });
        participatingRoleRow.setRequired(true);
        participatingRoleSection.addRow(participatingRoleRow);

        dateSection = SectionDescriptor.newInstance("date", getString(R.string.portfolio_start_date));
        formDescriptor.addSection(dateSection);

        // Both school year pickers list the same yearOptions built in onActivityCreated. Each
        // picked option carries a start-year value that the submit step compares.
        startSchoolYearRow = RowDescriptor.newInstance("startSchoolYear", "selectorPickerDialog", getString(R.string.portfolio_start_school_year), getFormValue("startSchoolYear"));
        startSchoolYearRow.setDataSource(new DataSource<SchoolStringOption>() {
            @Override
            public void loadData(DataSourceListener<SchoolStringOption> listener) {
                listener.onDataSourceLoaded(yearOptions);
            }
        });
        startSchoolYearRow.setRequired(true);
        dateSection.addRow(startSchoolYearRow);

        endSchoolYearRow = RowDescriptor.newInstance("endSchoolYear", "selectorPickerDialog", getString(R.string.portfolio_end_school_year), getFormValue("endSchoolYear"));
        endSchoolYearRow.setDataSource(new DataSource<SchoolStringOption>() {
            @Override
            public void loadData(DataSourceListener<SchoolStringOption> listener) {
                listener.onDataSourceLoaded(yearOptions);
            }
        });
        endSchoolYearRow.setRequired(true);
        dateSection.addRow(endSchoolYearRow);

        // A saved end date is restored; otherwise the row starts at the current date and time.
        endDateRow2 = RowDescriptor.newInstance("endDate", "date", getString(R.string.portfolio_end_date), formData.containsKey("endDate") ? getFormValue("endDate") : new Value<Date>(new Date()));
        endDateRow2.setRequired(true);
        dateSection.addRow(endDateRow2);

        // The end date picker is limited to six years back and four years ahead
        Date currentDate = new Date();
        Calendar xYearsAgo = Calendar.getInstance();
        xYearsAgo.setTime(currentDate);
        xYearsAgo.add(Calendar.YEAR, -6);

        Calendar xYearsLater = Calendar.getInstance();
        xYearsLater.setTime(currentDate);
        xYearsLater.add(Calendar.YEAR, 4);

        // The picker bounds are added to the cell config from buildCellConfig under the form
        // library's min and max date keys.
        HashMap cellConfig = buildCellConfig();
        cellConfig.put("FORM_DATE_PICKER_MIN_DATE", xYearsAgo.getTime());
        cellConfig.put("FORM_DATE_PICKER_MAX_DATE", xYearsLater.getTime());
        endDateRow2.setCellConfig(cellConfig);

        // The service hours row is added only when the user can apply and the first entry of
        // sections, not selectedSection, allows student input of hours.
        if (appUser.canApplyPortfolio() && sections.size() > 0 && sections.get(0).allowStudentInputHours == 1) {
            serviceHoursRow2 = RowDescriptor.newInstance("serviceHours", "numberInline", getString(R.string.portfolio_service_hours), getFormValue("serviceHours"));
            dateSection.addRow(serviceHoursRow2);
        }

        // The manager is set up only after every section is added, so the list view shows the full
        // form. This fragment then receives row clicks and value changes.
        formManager = new FormManager();
        formManager.setup(formDescriptor, listView, getActivity());
        formManager.setOnFormRowClickListener(this);
        formManager.setOnFormRowValueChangedListener(this);
    }

    @Override
    public void populateForm() {
        // categoryTypes is replaced before the request, so category rows reflect only this load.
        categoryTypes = new ArrayList<>();

        // Each array element is decoded by Gson into a PortfolioCategoryType, and once all are
        // added loadRoles continues the loading. On error the trace is only printed and loadRoles
        // is not reached.
        PortfolioManager.getCategories(new AppManager.GetJsonCallback() {
            @Override
            public void onSuccess(JsonElement json) {
                JsonArray obtainedCategoryTypes = json.getAsJsonArray();
                for (int i = 0; i < obtainedCategoryTypes.size(); i++) {
                    PortfolioCategoryType categoryType = new Gson().fromJson(obtainedCategoryTypes.get(i), PortfolioCategoryType.class);
                    categoryTypes.add(categoryType);
                }

                loadRoles();
            }

            @Override
            public void onError(Exception error) {
                error.printStackTrace();
            }
        });
    }

    @SuppressWarnings("RedundantIfStatement")
    public boolean requiresApprovalTeacher() {
        // True only when the user can apply and the first section's needApproval is 1.
        if (appUser.canApplyPortfolio() && sections.size() > 0 && sections.get(0).needApproval == 1)
            return true;

        return false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A userID argument takes precedence over a serialized appUser. The default user is used
        // only when there are no arguments at all.
        if (getArguments() != null) {
            if (getArguments().containsKey("userID")) {
                appUser = AppUser.findUser(getArguments().getInt("userID"));
            } else if (getArguments().containsKey("appUser")) {
                appUser = (AppUser) getArguments().getSerializable("appUser");
            }
        } else {
            appUser = AppUser.getDefaultUser();
        }

        // Builds ten school-year options, from six years before the current year up to three
        // after. With current year Y, the first is labelled "Y-6 - Y-5" with value Y-6 and the
        // last "Y+3 - Y+4" with value Y+3.
        final int currentYear = java.util.Calendar.getInstance().get(java.util.Calendar.YEAR);
        yearOptions = new ArrayList<>();
        for (Integer i = (currentYear - 6); i < (currentYear + 4); i++) {
            String yearStr = String.format("%d - %d", i, i + 1);
            YearStringOption year = new YearStringOption(yearStr, i);
            yearOptions.add(year);
        }

        loadSections();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.portfolio, menu);
    }

    /**
     * Row clicks need no handling here; the method exists to satisfy OnFormRowClickListener.
     */
    @Override
    public void onFormRowClick (FormItemDescriptor formItem){
    }

    @Override
    public void onGetImage(String base64) {
        // Hands the picked image, as base64, to the row that asked for it. Clearing the field
        // afterwards ties each result to a single pick request.
        this.pendingImageListener.onPickImage(base64);
        this.pendingImageListener = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the action button submits. Every item, this one included, is still passed to the
        // superclass at the end.
        if (item.getItemId() == R.id.actionButton) {
            HashMap<String, Object> formValues = formDescriptor.getFormValues();
            formValid = true;
            List<HashMap<String, String>> attachments = (List<HashMap<String, String>>) formValues.get("attachments");

            // The checks form one else-if chain, so only the first failing field shows an error.
            // The order is attachments, location, both school years, their order, the names,
            // organisation, role and, when required, the approval teacher. The multivalue
            // attachments value is read as a list, and null or empty blocks submission.
            if (formValues.get("attachments") == null || attachments.size() == 0) {
                formValid = false;
                showNoAttachmentError();
            } else if (formValues.get("location") == null) {
                System.out.println("location fail");
                formValid = false;
                showNullBlockError();
            } else if (formValues.get("startSchoolYear") == null) {
                System.out.println("startyear fail");
                formValid = false;
                showNullBlockError();
            } else if (formValues.get("endSchoolYear") == null) {
                System.out.println("endyear fail");
                formValid = false;
                showNullBlockError();
            } else if (((YearStringOption) formValues.get("startSchoolYear")).value >
                       ((YearStringOption) formValues.get("endSchoolYear")).value) {
                // Reached when the start option's year value exceeds the end's. A start of Y with
                // an end of Y-1 fails here, while equal years pass.
                System.out.println("year fail");
                formValid = false;
                showNumberFailError();
            } else if (formValues.get("programmeNameEng") == null) {
                System.out.println("activityeng fail");
                formValid = false;
                showNullBlockError();
            } else if (formValues.get("programmeNameChi") == null) {
                System.out.println("activitychi fail");
                formValid = false;
                showNullBlockError();
            } else if (formValues.get("organisation") == null) {
                System.out.println("organisat fail");
                formValid = false;
                showNullBlockError();
            } else if (formValues.get("location") == null) {
                System.out.println("location fail");
                formValid = false;
                showNullBlockError();
            } else if (formValues.get("participatingRole") == null) {
                System.out.println("role fail");
                formValid = false;
                showNullBlockError();
            } else if (requiresApprovalTeacher() &&
                       formValues.get("approvalTeacher") == null) {
                System.out.println("approval teacher fail");
                formValid = false;
                showNullBlockError();
            }

            if (formValid) {
                // Categories are checked through each type's ticked flag rather than the form
                // values. The count can reach categoryTypes.size() only on the last step, and only
                // when none is ticked. With three categories all unticked it reaches 3 at i = 2
                // and blocks; with one ticked it stops at 2. With no categories the loop never
                // runs and the check passes.
                untickedCategoryCount = 0;
                for (int i = 0; i < categoryTypes.size(); i++) {
                    if (!categoryTypes.get(i).ticked) {
                        untickedCategoryCount += 1;
                    }
                    if (untickedCategoryCount == categoryTypes.size()) {
                        formValid = false;
                        showNullBlockError();
                        System.out.println("category fail");
                    }
                }
            }

            if (formValid) {
                // Progress shows before the request and is hidden in both callbacks.
                showProgress(false);
                MultipartBody.Builder entityBuilder = this.buildFormBody(formValues);
                // buildFormBody turns the form values into multipart parts, and the user's ID is
                // appended as the "userID" field.
                entityBuilder.addFormDataPart("userID", Integer.toString(appUser.userID));

                PortfolioManager.createActivity(entityBuilder.build(), new AppManager.GetJsonCallback() {
                    @Override
                    public void onSuccess(JsonElement data) {
                        System.out.println(data);
                        hideProgress();
                        if (data != null) {
                            JsonObject json = data.getAsJsonObject();
                            json.getAsJsonObject("data");
                            // The success dialog and the navigation back to the main portfolio
                            // screen happen only when the response's "success" flag is true;
                            // otherwise, or with no body, the error dialog shows.
                            if (json.get("success").getAsBoolean()) {
                                // Opening a new PortfolioMainFragment is passed to the dialog as
                                // its callback. The return skips the error dialog below.
                                UIHelpers.showMessageDialog(getActivity(), R.string.portfolio_success, R.string.portfolio_form_save_success, new Runnable() {
                                    @Override
                                    public void run() {
                                        PortfolioMainFragment portfolioMainFragment = new PortfolioMainFragment();
                                        switchFragment(portfolioMainFragment);
                                    }
                                });
                                return;
                            }
                        }
                        UIHelpers.showMessageDialog(getActivity(), R.string.error_title, R.string.network_error_message, null);


                    }

                    @Override
                    public void onError(Exception error) {
                        System.out.print(error);
                        hideProgress();
                        // The error dialog is shown only while the fragment still has an activity.
                        if (getActivity() != null) {
                            UIHelpers.showMessageDialog(getActivity(), R.string.network_error_title, R.string.network_error_message, null);
                        }
                    }
                });
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The action menu is offered only while the fragment is resumed: onResume sets the title
        // and turns it on, and onPause turns it off.
        setHasOptionsMenu(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        setTitle(R.string.portfolio_new_request);
        setHasOptionsMenu(true);
    }

}
