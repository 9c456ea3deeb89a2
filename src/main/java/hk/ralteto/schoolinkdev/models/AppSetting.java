/*
 * Stores the app's look-and-feel settings (colours, title bar, background, message tabs, app menu
 * layout, watermark) as a row of the ActiveAndroid table AppSetting. updateObject copies a server
 * JSON object into the row that defaultSetting returns. It creates a row when the table is empty
 * and then saves it, so repeated calls keep rewriting the same first row. Readers get the stored
 * values back through defaultSetting, which returns null until updateObject has saved once.
 */
package hk.ralteto.schoolinkdev.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.helpers.APIHelper;

//=========================================================================
@Table(name = "AppSetting")
public class AppSetting extends Model
{
	//=========Constants==========
	public static final String TITLE_BAR_TYPE_TEXT = "text";
	/**
	 * TITLE_BAR_TYPE_TEXT and this constant are the two values titleBarType is commented to hold;
	 * updateObject stores whatever string arrives without checking it against them.
	 */
	public static final String TITLE_BAR_TYPE_IMAGE = "image";
	/**
	 * Watermark screen names; watermarkLocation is stored as received, so comparisons against
	 * these only match when the payload uses the same spelling.
	 */
	public static final String WATERMARK_HOME = "home";
	public static final String WATERMARK_MESSAGE_LIST = "message_list";
	public static final String WATERMARK_MESSAGE_DETAIL = "message_detail";
	public static final String WATERMARK_CHAT_LIST = "chat_list";
	public static final String WATERMARK_CHAT_MESSAGE = "chat_message";
	/**
	 * Values matching the comment on appMenuType; updateObject stores the received integer without
	 * restricting it to these two.
	 */
	public static final int APP_MENU_TYPE_DEFAULT = 0;
	public static final int APP_MENU_TYPE_CUSTOMISED = 1;
	//============================

	//=========Class Fields=======
	@Column(name="customerID")
	public int customerID;

	@Column(name="colorTone")
	public String colorTone;

	@Column(name="titleBarTextColor")
	public String titleBarTextColor;

	@Column(name="arrowColor")
	public String arrowColor;

	@Column(name="buttonColor")
	public String buttonColor;

	@Column(name="buttonTextColor")
	public String buttonTextColor;

	@Column(name="titleBarType")
	public String titleBarType; //text or image

	@Column(name="titleBarImageFile")
	public String titleBarImageFile;

	@Column(name="customAppBackground")
	public boolean customAppBackground;

	@Column(name="appBackgroundFile")
	public String appBackgroundFile;

	@Column(name="messageTabBgColor")
	public String messageTabBgColor;

	@Column(name="messageTabSelectedTextColor")
	public String messageTabSelectedTextColor;

	@Column(name="messageTabUnselectedTextColor")
	public String messageTabUnselectedTextColor;

	@Column(name="messageTabSelectedUnderlineColor")
	public String messageTabSelectedUnderlineColor;

	@Column(name="messageTabUnselectedUnderlineColor")
	public String messageTabUnselectedUnderlineColor;

	@Column(name="informationImageFile")
	public String informationImageFile;

	@Column(name="appMenuType")
	public int appMenuType; //0: default, 1: customised

	@Column(name="appMenuTextColor")
	public String appMenuTextColor;

	@Column(name="appMenuTopPadding")
	public float appMenuTopPadding;

	@Column(name="appMenuItemSpacing")
	public float appMenuItemSpacing;

	@Column(name="appMenuImagePadding")
	public float appMenuImagePadding;

	@Column(name="appMenuItemBackgroundColor")
	public String appMenuItemBackgroundColor;

	@Column(name="appMenuShowText")
	public boolean appMenuShowText;

	@Column(name="showWatermarkInApp")
	public boolean showWatermarkInApp;

	@Column(name="watermarkLocation")
	public String watermarkLocation;
	//============================

	//=========Helper Methods=====
	public static AppSetting defaultSetting() {
		// executeSingle returns the first row of the table, or null when it is empty; there is no
		// where clause, so the row picked does not depend on customerID.
		return new Select().from(AppSetting.class).executeSingle();
	}
	//============================

	//=========State Methods======
	public static void updateObject(JsonObject data) {
		// Reusing the existing row instead of always inserting keeps the table at one row, as long
		// as settings are only written here.
		AppSetting setting = AppSetting.defaultSetting();
		if (setting == null) {
			setting = new AppSetting();
		}
		// customerID and colorTone are read without a presence check. Gson's get returns null for
		// a missing key, so the chained getAsInt or getAsString throws, and a JSON null throws as
		// well. The payload must carry both, or nothing is saved.
		setting.customerID = data.get("customerID").getAsInt();
		setting.colorTone = data.get("colorTone").getAsString();
		// The server key here is textColor, not titleBarTextColor; the other string fields use the
		// same key as their column name.
		setting.titleBarTextColor = APIHelper.getStringOrEmpty(data.get("textColor"));
		setting.arrowColor = APIHelper.getStringOrEmpty(data.get("arrowColor"));
		setting.buttonColor = APIHelper.getStringOrEmpty(data.get("buttonColor"));
		setting.buttonTextColor = APIHelper.getStringOrEmpty(data.get("buttonTextColor"));
		setting.titleBarType = APIHelper.getStringOrEmpty(data.get("titleBarType"));
		setting.titleBarImageFile = APIHelper.getStringOrEmpty(data.get("titleBarImageFile"));
		// The flag arrives as an integer, and only 1 becomes true, so 0, 2 or -1 all give false;
		// appMenuShowText and showWatermarkInApp follow the same rule.
		setting.customAppBackground = APIHelper.getIntOrZero(data.get("customAppBackground")) == 1;
		setting.appBackgroundFile = APIHelper.getStringOrEmpty(data.get("appBackgroundFile"));
		setting.messageTabBgColor = APIHelper.getStringOrEmpty(data.get("messageTabBgColor"));
		setting.messageTabSelectedTextColor = APIHelper.getStringOrEmpty(data.get("messageTabSelectedTextColor"));
		setting.messageTabSelectedUnderlineColor = APIHelper.getStringOrEmpty(data.get("messageTabSelectedUnderlineColor"));
		setting.messageTabUnselectedTextColor = APIHelper.getStringOrEmpty(data.get("messageTabUnselectedTextColor"));
		setting.messageTabUnselectedUnderlineColor = APIHelper.getStringOrEmpty(data.get("messageTabUnselectedUnderlineColor"));
		setting.informationImageFile = APIHelper.getStringOrEmpty(data.get("informationImageFile"));

		setting.appMenuType = APIHelper.getIntOrZero(data.get("appMenuType"));
		setting.appMenuTextColor = APIHelper.getStringOrEmpty(data.get("appMenuTextColor"));
		// Paddings get an explicit presence and JSON-null check, so an absent or null value
		// becomes 0; a non-numeric string still throws from getAsFloat.
		setting.appMenuTopPadding = data.has("appMenuTopPadding") && !data.get("appMenuTopPadding").isJsonNull() ? data.get("appMenuTopPadding").getAsFloat() : 0;
		setting.appMenuItemSpacing = data.has("appMenuItemSpacing") && !data.get("appMenuItemSpacing").isJsonNull() ? data.get("appMenuItemSpacing").getAsFloat() : 0;
		setting.appMenuImagePadding = data.has("appMenuImagePadding") && !data.get("appMenuImagePadding").isJsonNull() ? data.get("appMenuImagePadding").getAsFloat() : 0;
		setting.appMenuItemBackgroundColor = APIHelper.getStringOrEmpty(data.get("appMenuItemBackgroundColor"));
		setting.appMenuShowText = APIHelper.getIntOrZero(data.get("appMenuShowText")) == 1;

		setting.showWatermarkInApp = APIHelper.getIntOrZero(data.get("showWatermarkInApp")) == 1;
		setting.watermarkLocation = APIHelper.getStringOrEmpty(data.get("watermarkLocation"));
		// save inserts the row when it was created above and updates it otherwise, so every field
		// assigned here is persisted in one write.
		setting.save();
	}
	//============================
}
//=========================================================================
