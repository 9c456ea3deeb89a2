/*
 * Gives screen fragments shared helpers that forward navigation, title, progress, tab, drawer and
 * file requests to the host activity, cast to BaseActionBarActivity or MainActivity. onAttach
 * stores the application and context, and onActivityCreated then takes the analytics tracker and
 * sets the initialised flag, so application is null until attach. The title, subtitle, progress,
 * back-button and drawer helpers post through runOnUiThread and check the activity again when run,
 * while navigation, tab and file helpers call the activity directly on the caller's thread.
 * showWatermark adds overlays to a list that onPause removes and empties.
 */
package hk.ralteto.schoolinkdev.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.webkit.JavascriptInterface;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;

import com.google.android.gms.analytics.Tracker;

import hk.ralteto.schoolinkdev.MainActivity;
import hk.ralteto.schoolinkdev.SchooLinkApplication;
import hk.ralteto.schoolinkdev.fragments.AppMenuFragment;
import hk.ralteto.schoolinkdev.interfaces.ControlFragmentInterface;
import hk.ralteto.schoolinkdev.models.AppSetting;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.chat.ChatGroups;
import hk.ralteto.schoolinkdev.ui.ScreenWatermark;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;

public class BaseFragment extends Fragment implements ControlFragmentInterface {

	/**
	 * Set to true only in onActivityCreated, and only when the fragment is added; read through
	 * isInitialised.
	 */
	protected boolean _isInitialised = false;
	public Context _currentContext;
	public SchooLinkApplication application;
	protected Tracker tracker;

	/**
	 * Overlays created by showWatermark, kept so onPause can take their views off the screen.
	 */
	private ArrayList<ScreenWatermark> watermarks = new ArrayList<ScreenWatermark>();

	public void addFragment(final Fragment fragment) {
		if (getActivity() != null) {
			((BaseActionBarActivity)getActivity()).addContent(fragment);
		}
	}

	public boolean canGoBack() {
		// Counts the parent fragment manager's back stack, so any stacked entry there gives true,
		// not only entries pushed by this fragment.
		if (getParentFragmentManager().getBackStackEntryCount() > 0) {
			return true;
		} else {
			return false;
		}
	}

	public void checkBackButtonState() {
		runOnUiThread(new Runnable() {
			public void run() {
				if (getActivity() != null) {
					((BaseActionBarActivity) getActivity()).checkBackButtonState();
				}
			}
		});
	}

	public void disableSlidingMenu() {
		runOnUiThread(new Runnable() {
			public void run() {
				if (getActivity() != null) {
					((BaseActionBarActivity) getActivity()).disableDrawer();
				}
			}
		});
	}

	public void downloadFile(String url, String fileName) {
		if (getActivity() != null) {
			((MainActivity) getActivity()).downloadFile(url, fileName);
		}
	}

	public void enableSlidingMenu() {
		runOnUiThread(new Runnable() {
			public void run() {
				if (getActivity() != null) {
					((BaseActionBarActivity) getActivity()).enableDrawer();
				}
			}
		});
	}

	public ActionBar getActionBar() {
		// No activity check here, so calling it while detached throws a NullPointerException.
		return ((BaseActionBarActivity)getActivity()).getSupportActionBar();
	}

	public void goToLanding() {
		// Depends on application, which is set in onAttach. A true landing flag switches to the
		// activity's main fragment; false switches to a new AppMenuFragment.
		if (application.getCustomerInfo().isDefaultLandingPage()) {
			switchFragment(((BaseActionBarActivity)getActivity()).getMainFragment());
		} else {
			switchFragment(new AppMenuFragment());
		}
	}

	public void hideBackButton() {
		runOnUiThread(new Runnable() {
			public void run() {
				if (getActivity() != null) {
					((BaseActionBarActivity) getActivity()).hideBackButton();
				}
			}
		});
	}

	public void hideProgress() {
		runOnUiThread(new Runnable() {
			public void run() {
				if (getActivity() != null) {
					((BaseActionBarActivity) getActivity()).hideProgress();
				}
			}
		});
	}

	public void hideTab() {
		if (getActivity() != null) {
			((BaseActionBarActivity) getActivity()).hideTab();
		}
	}

	public boolean isInitialised() {
		return _isInitialised;
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// When not added, tracker stays null and _isInitialised stays false.
		if (!isAdded()) {
			return;
		}
		this.tracker = this.application.getTracker();
		this._isInitialised = true;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The host activity is already set during onAttach, so the application is taken from it
		// here, before any helper can use it.
		application = (SchooLinkApplication) getActivity().getApplication();
		_currentContext = context;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Each view is removed from its own window manager and textView is nulled so it is never
		// removed twice; clearing the list means the next showWatermark call starts from an empty
		// set.
		for (ScreenWatermark watermark : watermarks) {
			if (watermark.textView != null) {
				watermark.viewManager.removeView(watermark.textView);
				watermark.textView = null;
			}
		}
		watermarks.clear();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	public void openFile(String url, String fileName) {
		if (getActivity() != null) {
			((MainActivity) getActivity()).openFile(url, fileName, false);
		}
	}

	public void openFile(String url, String fileName, boolean rename) {
		if (getActivity() != null) {
			((MainActivity) getActivity()).openFile(url, fileName, rename);
		}
	}

	/**
	 * Exposed to page JavaScript. The argument must be a JSONObject with "url" and "fileName"; a
	 * wrong type or missing key is printed and swallowed, and null is returned in every case.
	 */
	@JavascriptInterface
	public Object openFileWeb(Object array) {
		try {
			JSONObject json = (JSONObject) array;
			openFile(json.getString("url"), json.getString("fileName"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public void popFragment() {
		if (getActivity() != null) {
			((BaseActionBarActivity) getActivity()).popContent();
		}
	}

	@Override
	public void pushFragment(Fragment fragment) {
		if (getActivity() != null) {
			((BaseActionBarActivity) getActivity()).pushContent(fragment);
		}
	}

	public Intent registerPackageReceiver(@Nullable BroadcastReceiver receiver, IntentFilter filter) {
		return ((BaseActivity)getActivity()).registerPackageReceiver(receiver, filter);
	}

	public void replaceFragment(Fragment fragment) {
		if (getActivity() != null) {
			((BaseActionBarActivity) getActivity()).replaceContent(fragment);
		}
	}

	/**
	 * Both checks apply when posting, and work is silently dropped when either fails.
	 * Activity.runOnUiThread runs at once if already on the UI thread, otherwise it queues the
	 * runnable.
	 */
	public void runOnUiThread(Runnable runnable) {
		if (getActivity() != null) {
			if (this.isAdded()) {
				getActivity().runOnUiThread(runnable);
			}
		}
	}

	public void setSubTitle(final String subTitle) {
		runOnUiThread(new Runnable() {
			public void run() {
				if (getActivity() != null) {
					((BaseActionBarActivity) getActivity()).setSubTitle(subTitle);
				}
			}
		});
	}

	/**
	 * The resource id is resolved with getString inside the runnable, that is, at run time rather
	 * than when posting.
	 */
	public void setSubTitle(final int intTitle) {
		runOnUiThread(new Runnable() {
			public void run() {
				if (getActivity() != null) {
					((BaseActionBarActivity) getActivity()).setSubTitle(getString(intTitle));
				}
			}
		});
	}

	public void setTitle(final String title) {
		runOnUiThread(new Runnable() {
			public void run() {
				if (getActivity() != null) {
					getActivity().setTitle(title);
				}
			}
		});
	}

	public void setTitle(final int intTitle) {
		runOnUiThread(new Runnable() {
			public void run() {
				if (getActivity() != null) {
					getActivity().setTitle(getString(intTitle));
				}
			}
		});
	}

	public void setTitleClickable(ChatGroups chatGroup) {
		runOnUiThread(new Runnable() {
			public void run() {
				if (getActivity() != null) {
					((BaseActionBarActivity) getActivity()).setTitleClickable(chatGroup);
				}
			}
		});
	}

	public void showBackButton() {
		runOnUiThread(new Runnable() {
			public void run() {
				if (getActivity() != null) {
					((BaseActionBarActivity) getActivity()).showBackButton();
				}
			}
		});
	}

	public void showProgress() {
		showProgress(false);
	}

	public void showProgress(final boolean showBackButton) {
		runOnUiThread(new Runnable() {
			public void run() {
				if (getActivity() != null) {
					((BaseActionBarActivity) getActivity()).showProgress(showBackButton);
				}
			}
		});
	}

	public void showTab(int tabName) {
		if (getActivity() != null) {
			((BaseActionBarActivity) getActivity()).showTab(tabName);
		}
	}

	/**
	 * Passes -1 as the tab value when no tab is named.
	 */
	public void showTab() {
		if (getActivity() != null) {
			((BaseActionBarActivity) getActivity()).showTab(-1);
		}
	}

	public void showWatermark(String watermarkName) {
		// Shows nothing unless the app setting is on, a default user exists, and watermarkName
		// equals one entry of the comma-split watermarkLocation exactly; entries are not trimmed,
		// so " b" does not match "b".
		if (AppSetting.defaultSetting().showWatermarkInApp) {
			AppUser user = AppUser.getDefaultUser();
			if (user != null) {
				String value = user.username.toUpperCase();
				if (Arrays.asList(AppSetting.defaultSetting().watermarkLocation.split(",")).contains(watermarkName)) {
					// Each call adds five more overlays without removing earlier ones. Position
					// ratios run 0.25 + 0.15i, giving 0.25, 0.40, 0.55, 0.70 and 0.85, and each
					// line repeats the uppercased username five times, so "ab" gives "AB AB AB AB
					// AB" in grey at alpha 40 of 255.
					for (int i = 0; i < 5; i++) {
						ScreenWatermark screenWatermark = new ScreenWatermark(getActivity());
						screenWatermark.setPositionRatio(0.25f + 0.15f * i);
						screenWatermark.textColor = Color.argb(40, 128, 128, 128);
						screenWatermark.textSize = 22;
						screenWatermark.text = value + " " + value + " " + value + " " + value + " " + value;
						screenWatermark.gravity = 49;
						screenWatermark.rotation = 30.0f;
						watermarks.add(screenWatermark);
						screenWatermark.show();
					}
				}
			}
		}
	}

	public void switchFragment(final Fragment fragment) {
		if (getActivity() != null) {
			((BaseActionBarActivity) getActivity()).switchContent(fragment);
		}
	}

	public boolean tabsEnabledForCustomer() {
		// Returns false while detached.
		if (getActivity() != null) {
			return ((MainActivity) getActivity()).tabsEnabledForCustomer();
		}
		return false;
	}
}
