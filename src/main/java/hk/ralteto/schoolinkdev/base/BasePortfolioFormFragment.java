/*
 * Collects a student's portfolio record through a form and turns it into a multipart request.
 * loadRoles fetches participating roles and then, on success or failure, builds the form skeleton
 * on the UI thread through createForm. loadSections keeps only sections that accept student
 * uploads, calls the subclass's populateForm, then fetches approval teachers for the chosen
 * section. onValueChanged records each edited row in formData and flips category ticks, and
 * buildFormBody later reads those values, the ticked categories and selectedSection to produce the
 * body.
 */
package hk.ralteto.schoolinkdev.base;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.quemb.qmbform.descriptor.FormDescriptor;
import com.quemb.qmbform.descriptor.RowDescriptor;
import com.quemb.qmbform.descriptor.SectionDescriptor;
import com.quemb.qmbform.descriptor.Value;

import hk.schoolink.skhycmcj.R;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.managers.AppManager;
import hk.ralteto.schoolinkdev.managers.PortfolioManager;
import hk.ralteto.schoolinkdev.models.portfolio.PortfolioApprovalTeacher;
import hk.ralteto.schoolinkdev.models.portfolio.PortfolioCategoryType;
import hk.ralteto.schoolinkdev.models.portfolio.PortfolioRole;
import hk.ralteto.schoolinkdev.models.portfolio.PortfolioSection;
import hk.ralteto.schoolinkdev.models.portfolio.SchoolStringOption;
import hk.ralteto.schoolinkdev.models.portfolio.YearStringOption;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.joda.time.DateTime;

public abstract class BasePortfolioFormFragment extends BaseFormFragment
{
	/**
	 * Must be filled before onValueChanged or buildFormBody runs, since both loop over it without
	 * a null check.
	 */
	public ArrayList<PortfolioCategoryType> categoryTypes;
	/**
	 * Option values 0 and 1 are the ones buildFormBody maps to InsideSchool and OutsideSchool.
	 */
	public ArrayList<SchoolStringOption> schoolOptions;
	public ArrayList<PortfolioRole> participatingRoleOptions;
	public ArrayList<PortfolioApprovalTeacher> approvalTeacherOptions;
	public ArrayList<YearStringOption> yearOptions;
	public ArrayList<PortfolioSection> sections;
	public ArrayList pendingItems;
	/**
	 * After loadSections this is the last student-upload section in the server's order, or null if
	 * none was found.
	 */
	public PortfolioSection selectedSection;
	public Map extraData;

	public SectionDescriptor generalSection;
	public SectionDescriptor optionalSection;
	public SectionDescriptor dateSection;
	public SectionDescriptor participatingRoleSection;
	public SectionDescriptor approvalTeacherSection;
	public SectionDescriptor categorySection2;
	public SectionDescriptor attachmentsSection;

	public RowDescriptor programmeNameEngRow;
	public RowDescriptor programmeNameChiRow;
	public RowDescriptor descriptionRow2;
	public RowDescriptor organisationRow2;
	public RowDescriptor prizeNameEngRow2;
	public RowDescriptor prizeNameChiRow2;
	public RowDescriptor locationRow2;
	public RowDescriptor startSchoolYearRow;
	public RowDescriptor endSchoolYearRow;
	public RowDescriptor endDateRow2;
	public RowDescriptor serviceHoursRow2;
	public RowDescriptor participatingRoleRow;
	public RowDescriptor approvalTeacherRow2;

	public int index = 0;
	public boolean autoLoad = true;
	public boolean formValid;
	public int untickedCategoryCount;

	/**
	 * The map needs non-null entries for programmeNameEng, programmeNameChi, location,
	 * startSchoolYear, endSchoolYear and participatingRole, and a list under attachments. The
	 * other keys are optional and are skipped when null.
	 */
	public final MultipartBody.Builder buildFormBody(Map data)
	{
		MultipartBody.Builder builder = new MultipartBody.Builder();
		builder.setType(MultipartBody.FORM);

		List<String> attachments = (List<String>) data.get("attachments");
		for (int i = 0; i < attachments.size(); i++)
		{
			String attachment = attachments.get(i);
			// The extension is the text after the last dot, so "photo.jpg" gives "jpg" and the
			// part type "image/jpg". A path with no dot yields the whole path.
			String ext = attachment.substring(attachment.lastIndexOf('.') + 1);

			File file;
			if (attachment.startsWith("http"))
			{
				//remote images are taken from the image loader's disk cache
				file = ImageLoader.getInstance().getDiskCache().get(attachment);
				if (file == null || !file.exists())
					file = null;
				// Not cached: the remote attachment is sent by its URL, so the record keeps it.
				if (file == null) { builder.addFormDataPart("attachments[]", attachment); continue; }
			}
			else
				file = new File(attachment);

			// Files are named by list position, so the second entry is sent as "Attachment2" even
			// if the first went as a URL.
			builder.addFormDataPart("attachments[]", "Attachment" + (i + 1),
				RequestBody.create(MediaType.parse("image/" + ext), file));
		}

		// Sends selectedSection, the last student-upload section, whose approval teachers were loaded.
		builder.addFormDataPart("sectionID", Integer.toString(selectedSection.sectionID));
		builder.addFormDataPart("activityName", data.get("programmeNameEng").toString());
		builder.addFormDataPart("activityNameChi", data.get("programmeNameChi").toString());

		//optional fields are not required to fill up


		if (data.get("description") != null) {
			builder.addFormDataPart("activityDescriptionChi", data.get("description").toString());
		}
		if (data.get("organisation") != null) {
			builder.addFormDataPart("organization", data.get("organisation").toString());
		}
		if (data.get("prizeNameEng") != null) {
			builder.addFormDataPart("prizeNameEng", data.get("prizeNameEng").toString());
		}
		if (data.get("prizeNameChi") != null) {
			builder.addFormDataPart("prizeNameChi", data.get("prizeNameChi").toString());
		}
		// A location value other than 0 or 1 adds no location part.
		SchoolStringOption locationPart = (SchoolStringOption) data.get("location");
		if (locationPart.value == 0) {
			builder.addFormDataPart("location","InsideSchool");
		}
		else if (locationPart.value == 1) {
			builder.addFormDataPart("location","OutsideSchool");
		}
		YearStringOption startYear = (YearStringOption) data.get("startSchoolYear");

		builder.addFormDataPart("startYear", Integer.toString(startYear.value));


		YearStringOption endYear = (YearStringOption) data.get("endSchoolYear");
		builder.addFormDataPart("endYear", Integer.toString(endYear.value));

		// The end date is sent as a yyyy-MM-dd string and is added after the optional service
		// hours.
		Date endDatePart = (Date) data.get("endDate");
		DateTime endData_jodadate = new DateTime(endDatePart);
		String endDatePart_toSend = endData_jodadate.toString("yyyy-MM-dd");
		System.out.println(endDatePart_toSend);

		// Hours must be stored as a Float, and an empty string form counts as absent.
		if (data.get("serviceHours") != null && !data.get("serviceHours").toString().equals("")) {
			builder.addFormDataPart("serviceHours", ((Float) data.get("serviceHours")).toString());
		}
		builder.addFormDataPart("endDate", endDatePart_toSend);

		PortfolioRole rolePart = (PortfolioRole) data.get("participatingRole");
		int roleID = rolePart.roleID;
		builder.addFormDataPart("roleID", Integer.toString(roleID));

		if (data.get("approvalTeacher") != null) {
			PortfolioApprovalTeacher approvalPart = (PortfolioApprovalTeacher) data.get("approvalTeacher");
			builder.addFormDataPart("approvalTeacherID", Integer.toString(approvalPart.teacherID));
		}




		// Each ticked category adds one sLPCategories[] part, so three ticked categories give
		// three repeated fields.
		for (int i = 0; i < categoryTypes.size(); i++) {
			if (categoryTypes.get(i).ticked) {
				builder.addFormDataPart("sLPCategories[]", Integer.toString(categoryTypes.get(i).categoryID));
			}

		}

		return builder;
	}

	/**
	 * Runs on the UI thread after loadRoles finishes and replaces any existing descriptor, so rows
	 * must be added after this runs.
	 */
	public void createForm()
	{
		//init form
		formDescriptor = FormDescriptor.newInstance();
		formDescriptor.setCellConfig(buildCellConfig());

		//all categories will be filled in by child classes

		//add some static options
		schoolOptions = new ArrayList<>();
		schoolOptions.add(new SchoolStringOption(getString(R.string.portfolio_inside), 0));
		schoolOptions.add(new SchoolStringOption(getString(R.string.portfolio_outside), 1));
	}

	/**
	 * Resets the section list and fetches sections. The approval-teacher request starts only after
	 * populateForm has run, so populateForm sees an empty approvalTeacherOptions that fills in
	 * later. On error the failure is only printed: sections stays empty and populateForm is not
	 * called.
	 */
	public final void loadSections()
	{
		sections = new ArrayList<>();

		PortfolioManager.getSections(new AppManager.GetJsonCallback() {
			@Override
			public void onError(Exception error) {
				error.printStackTrace();
			}

			@Override
			public void onSuccess(JsonElement data) {
				JsonArray array = data.getAsJsonArray();

				//only keep the sections that accept student uploads
				for (int i = 0; i < array.size(); i++)
				{
					// Each array element is parsed on its own. Because selectedSection is
					// overwritten on every match, two student-upload sections leave the second one
					// selected.
					PortfolioSection ps = new Gson().fromJson(array.get(i), PortfolioSection.class);
					if (ps.isStudentUpload == 1) {
						sections.add(ps);
						selectedSection = ps;
					}
				}

				populateForm();
				if (selectedSection != null) {
					final int sectionID = selectedSection.sectionID;
					approvalTeacherOptions = new ArrayList<>();
					PortfolioManager.getApprovalTeachers(sectionID, new AppManager.GetJsonCallback() {
						@Override
						public void onError(Exception error)
						{
							error.printStackTrace();
						}

						@Override
						public void onSuccess(JsonElement data) {
							System.out.println(data);

							PortfolioApprovalTeacher tc;
							JsonArray array = data.getAsJsonArray();

							for (int i = 0; i < array.size(); i++)
							{
								tc = new Gson().fromJson(array.get(i), PortfolioApprovalTeacher.class);
								approvalTeacherOptions.add(tc);
							}
						}
					});

				}


			}
		});
	}



	/**
	 * Progress is hidden and createForm is scheduled on the UI thread whether the request fails or
	 * succeeds. On failure the role list stays empty rather than null.
	 */
	public final void loadRoles()
	{
		participatingRoleOptions = new ArrayList<>();

		PortfolioManager.getRoles(new AppManager.GetJsonCallback() {
			@Override
			public void onError(Exception error)
			{
				error.printStackTrace();
				hideProgress();

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						createForm();
					}
				});
			}

			@Override
			public void onSuccess(JsonElement data) {
				JsonArray array = data.getAsJsonArray();
				PortfolioRole r;

				for (int i = 0; i < array.size(); i++)
				{
					r = new Gson().fromJson(array.get(i), PortfolioRole.class);
					participatingRoleOptions.add(r);
				}


				hideProgress();

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						createForm();
					}
				});
			}
		});
	}

	/**
	 * The dialog's dismiss action does nothing, and these three helpers differ only in their
	 * message resource.
	 */
	public final void showNullBlockError() {
		UIHelpers.showMessageDialog(getActivity(), R.string.error_title, R.string.portfolio_have_null_block
			, new Runnable() {
				@Override
				public void run() {

				}
			});
	}

	public final void showNoAttachmentError() {
		UIHelpers.showMessageDialog(getActivity(), R.string.error_title, R.string.portfolio_no_attachment
			, new Runnable() {
				@Override
				public void run() {

				}
			});
	}

	public final void showNumberFailError() {
		UIHelpers.showMessageDialog(getActivity(), R.string.error_title, R.string.portfolio_number_fail
			, new Runnable() {
				@Override
				public void run() {

				}
			});
	}

	/**
	 * Category rows are matched by tag against category names, and each change event flips that
	 * category's tick. Attachment rows are gathered into one map under "attachments", keyed by row
	 * tag, and a null value removes that entry. Any other row stores its Value object under its
	 * own tag.
	 */
	public final void onValueChanged(RowDescriptor oldRow, Value oldValue, Value newValue)
	{
		String tag = oldRow.getTag();

		for (int i = 0; i < categoryTypes.size(); i++) {
			if (tag.equals(categoryTypes.get(i).getName())) {
				categoryTypes.get(i).setTicked(!categoryTypes.get(i).ticked);
			};
		}

		if (tag.contains("attachment"))
		{
			// Reusing the stored map keeps earlier attachments when another attachment row
			// changes.
			HashMap<String, String> container = formData.containsKey("attachments") ?
				(HashMap<String, String>) formData.get("attachments") : new HashMap<String, String>();

			if (newValue != null)
				container.put(tag, (String) newValue.getValue());
			else
				container.remove(tag);

			formData.put("attachments", container);
		}
		else
			formData.put(oldRow.getTag(), newValue);
	}

	/**
	 * Called from loadSections once the student-upload sections are known, before the approval
	 * teachers arrive.
	 */
	public abstract void populateForm();
}
