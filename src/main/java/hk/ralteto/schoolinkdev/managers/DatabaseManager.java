/*
 * Builds the ActiveAndroid configuration that names the database file, its schema version and the
 * model classes that get tables. It also offers a generic helper that empties one model's table
 * and refills it from a JSON array inside a single transaction. Models such as ContactRecords and
 * MobileSideMenu hand their list handling to replaceModels, passing a constructor reference as the
 * factory so that each JSON object fills a fresh instance through APIHelper.fillModel.
 */
package hk.ralteto.schoolinkdev.managers;

import android.content.Context;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Configuration;
import com.activeandroid.Model;
import com.activeandroid.query.Delete;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import hk.ralteto.schoolinkdev.helpers.APIHelper;
import hk.ralteto.schoolinkdev.models.AppMenuItems;
import hk.ralteto.schoolinkdev.models.AppPolicy;
import hk.ralteto.schoolinkdev.models.AppSetting;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.AppUserTypes;
import hk.ralteto.schoolinkdev.models.CustomerInfo;
import hk.ralteto.schoolinkdev.models.MobileSideMenu;
import hk.ralteto.schoolinkdev.models.Pages;
import hk.ralteto.schoolinkdev.models.StartupPage;
import hk.ralteto.schoolinkdev.models.ContactRecords;
import hk.ralteto.schoolinkdev.models.booking.BookingPages;
import hk.ralteto.schoolinkdev.models.booking.BookingSettings;
import hk.ralteto.schoolinkdev.models.chat.ChatGroups;
import hk.ralteto.schoolinkdev.models.chat.ChatMessages;
import hk.ralteto.schoolinkdev.models.chat.ChatUsers;
import hk.ralteto.schoolinkdev.models.chat.LocalChatMessages;
import hk.ralteto.schoolinkdev.models.course.CourseSchedules;
import hk.ralteto.schoolinkdev.models.course.CourseSemesters;
import hk.ralteto.schoolinkdev.models.course.Courses;
import hk.ralteto.schoolinkdev.models.course.SemesterCalendars;
import hk.ralteto.schoolinkdev.models.course.TimetableDays;
import hk.ralteto.schoolinkdev.models.course.TimetablePeriods;
import hk.ralteto.schoolinkdev.models.course.Timetables;
import hk.ralteto.schoolinkdev.models.homework.HWSetting;
import hk.ralteto.schoolinkdev.models.message.MessageMarked;
import hk.ralteto.schoolinkdev.models.message.MessageTypes;
import hk.ralteto.schoolinkdev.models.message.Messages;
import hk.ralteto.schoolinkdev.models.parenting.ParentingSetting;
import hk.ralteto.schoolinkdev.models.portfolio.PortfolioPages;
import hk.ralteto.schoolinkdev.models.portfolio.PortfolioSettings;
import hk.ralteto.schoolinkdev.models.sticker.StickerCache;
import hk.ralteto.schoolinkdev.models.sticker.StickerSetting;

import java.util.function.Supplier;

/**
 * The app's local database: its file, version and every model table.
 */
public class DatabaseManager {

    public static final String DATABASE_NAME = "SchooLink.db";
    /**
     * Passed to the builder as the SQLite schema version; an existing database file is only taken
     * through an upgrade by the SQLite open helper when this number rises, so a model added to the
     * list below does not get its table there otherwise.
     */
    public static final int DATABASE_VERSION = 1;

    /**
     * Every Model subclass the app queries must be listed here, since a class left out of
     * addModelClasses has no table mapped. ActiveAndroid must be initialised with a configuration
     * like this before any Select or Delete in these files runs.
     */
    public static Configuration getConfiguration(Context context) {
        return new Configuration.Builder(context)
                .setDatabaseName(DATABASE_NAME)
                .setDatabaseVersion(DATABASE_VERSION)
                .addModelClasses(AppMenuItems.class, AppPolicy.class, AppSetting.class, AppUser.class,
                        AppUserTypes.class, CustomerInfo.class, MobileSideMenu.class, Pages.class,
                        StartupPage.class, ParentingSetting.class, BookingPages.class, PortfolioPages.class,
                        ChatUsers.class, ChatGroups.class, ChatMessages.class, LocalChatMessages.class,
                        CourseSemesters.class, Courses.class, SemesterCalendars.class, Timetables.class,
                        TimetableDays.class, TimetablePeriods.class, CourseSchedules.class, MessageMarked.class, MessageTypes.class,
                        Messages.class, StickerCache.class, StickerSetting.class,
                        BookingSettings.class, PortfolioSettings.class, ContactRecords.class, HWSetting.class)
                .create();
    }

    /**
     * Replaces every stored row of the table with the server's list, in one transaction; a bad
     * entry rolls the whole list back and leaves the old rows.
     */
    public static <T extends Model> void replaceModels(Class<T> type, Supplier<T> factory, JsonArray array) {
        // The transaction opens before the delete, so that the delete and all the inserts commit
        // together or not at all.
        ActiveAndroid.beginTransaction();
        try {
            // Clearing first means the table ends up holding only the server's list; an empty
            // array empties the table and still commits.
            new Delete().from(type).execute();
            for (JsonElement element : array) {
                // getAsJsonObject throws for an element that is not an object, and fillModel's
                // result is what gets saved; any such throw jumps to the catch with the
                // transaction still unmarked.
                APIHelper.fillModel(factory.get(), element.getAsJsonObject()).save();
            }
            // This line is reached only when every save succeeded; without it, endTransaction
            // rolls back the delete as well.
            ActiveAndroid.setTransactionSuccessful();
        } catch (Exception e) {
            // The exception is only printed, so the caller is never told that the list was
            // rejected; a null array also ends here, through the for loop.
            e.printStackTrace();
        } finally {
            // Always runs, committing when the transaction was marked successful and rolling back
            // otherwise.
            ActiveAndroid.endTransaction();
        }
    }
}
