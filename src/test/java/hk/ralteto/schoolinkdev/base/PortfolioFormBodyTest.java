/*
 * Checks what BasePortfolioFormFragment.buildFormBody makes of a filled-in portfolio form by
 * building the multipart body and reading it back part by part. The form object supplies the
 * section and the category list, while the map supplies the field values the screen would hold.
 * The parts helper turns each part into a short string, so a single list comparison covers the
 * order, the part names and the values at once.
 */
package hk.ralteto.schoolinkdev.base;

import static org.junit.Assert.assertEquals;

import com.google.gson.Gson;

import hk.ralteto.schoolinkdev.fragments.portfolio.PortfolioNewRequest;
import hk.ralteto.schoolinkdev.models.portfolio.PortfolioCategoryType;
import hk.ralteto.schoolinkdev.models.portfolio.PortfolioRole;
import hk.ralteto.schoolinkdev.models.portfolio.PortfolioSection;
import hk.ralteto.schoolinkdev.models.portfolio.SchoolStringOption;
import hk.ralteto.schoolinkdev.models.portfolio.YearStringOption;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.MultipartBody;
import okio.Buffer;

import org.joda.time.LocalDate;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The portfolio form's values as the record's multipart body (BasePortfolioFormFragment.buildFormBody). */
@RunWith(RobolectricTestRunner.class)
public class PortfolioFormBodyTest {

    @Test
    public void aRecordIsSentInItsSectionWithItsTickedCategoriesAndItsAttachments() throws Exception {
        // The request object is the one whose buildFormBody is under test; it supplies the section
        // and categories that the data map does not.
        PortfolioNewRequest form = new PortfolioNewRequest();
        Gson gson = new Gson();
        // Section 2 is what yields the "sectionID=2" part.
        form.selectedSection = gson.fromJson("{\"sectionID\":2,\"isStudentUpload\":1}", PortfolioSection.class);
        // Only the second category is ticked, so the body carries one "sLPCategories[]=2" part and
        // nothing for category 1.
        form.categoryTypes = new ArrayList<>(Arrays.asList(gson.fromJson("{\"categoryID\":1}", PortfolioCategoryType.class),
                gson.fromJson("{\"categoryID\":2,\"ticked\":true}", PortfolioCategoryType.class)));
        // A real temporary file, so the attachment is a readable local path; the part names it
        // Attachment1, not after the temp file's name.
        File photo = File.createTempFile("photo", ".jpg");

        Map<String, Object> data = new HashMap<>();
        // A picked photo goes as a file; a server image that the image loader has not cached, by its URL.
        data.put("attachments", Arrays.asList(photo.getPath(), "https://example.invalid/uploads/7/a.png"));
        data.put("programmeNameEng", "Beach cleaning");
        data.put("programmeNameChi", "清潔海灘");
        // The option's label is not sent; the asserted value for this choice is "OutsideSchool".
        data.put("location", new SchoolStringOption("Outside school", 1));
        data.put("startSchoolYear", new YearStringOption("2024 - 2025", 2024));
        data.put("endSchoolYear", new YearStringOption("2024 - 2025", 2024));
        // Sent as a Date and expected back as "2024-11-02", so the body formats dates as
        // year-month-day.
        data.put("endDate", new LocalDate(2024, 11, 2).toDate());
        // A float of 2.5 must come out as the text "2.5".
        data.put("serviceHours", 2.5f);
        data.put("participatingRole", gson.fromJson("{\"roleID\":2}", PortfolioRole.class));

        // The expected order is attachments first, then the section, the fields, and the ticked
        // categories last; the year options send only their number, 2024.
        assertEquals(Arrays.asList("attachments[] file Attachment1", "attachments[]=https://example.invalid/uploads/7/a.png",
                "sectionID=2", "activityName=Beach cleaning", "activityNameChi=清潔海灘", "location=OutsideSchool",
                "startYear=2024", "endYear=2024", "serviceHours=2.5", "endDate=2024-11-02", "roleID=2", "sLPCategories[]=2"),
                parts(form.buildFormBody(data).build()));
    }

    /** Each part as "name=value", or "name file filename" for a file. */
    private static List<String> parts(MultipartBody body) throws Exception {
        List<String> parts = new ArrayList<>();
        // Group 1 captures the part name and group 3 the optional filename, which is present only
        // on file parts.
        Pattern disposition = Pattern.compile("name=\"([^\"]*)\"(; filename=\"([^\"]*)\")?");
        for (MultipartBody.Part part : body.parts()) {
            Matcher m = disposition.matcher(part.headers().get("Content-Disposition"));
            // find() has to run before group() can be read; the test assumes every part carries a
            // Content-Disposition header.
            m.find();
            Buffer value = new Buffer();
            // The body is copied into an okio Buffer so its bytes can be read as UTF-8; for file
            // parts the content is copied but never compared.
            part.body().writeTo(value);
            // A filename in the header marks a file part, which is reported by its filename; any
            // other part is reported as name=value.
            parts.add(m.group(3) != null ? m.group(1) + " file " + m.group(3) : m.group(1) + "=" + value.readUtf8());
        }
        return parts;
    }
}
