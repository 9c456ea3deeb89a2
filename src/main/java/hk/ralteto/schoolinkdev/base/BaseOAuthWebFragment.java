/*
 * Hosts an OAuth-backed web page. On first view creation it turns off zoom controls, shows
 * progress and asks OAuthManager for an access token, with this fragment as the listener. The
 * screen stays in portrait from activity creation until destroy, except in the booking timetable.
 * Page callbacks track the first finished load and filter titles, and telephone, mail and
 * office-document links are handed to other apps.
 */
package hk.ralteto.schoolinkdev.base;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.MailTo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import hk.ralteto.schoolinkdev.fragments.booking.BookingTimetableFragment;
import hk.ralteto.schoolinkdev.fragments.booking.ManageBookingFragment;
import hk.ralteto.schoolinkdev.managers.OAuthManager;

public abstract class BaseOAuthWebFragment extends BaseWebFragment implements OAuthManager.OAuthListener
{
	public String pageTitle;
	/**
	 * Set on the first finished load and never cleared here, so later navigations start without a
	 * progress indicator.
	 */
	public boolean pageLoaded = false;

	public boolean oauthEnabled = true;

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		if (isPortraitLocked())
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		// Only fragments that locked portrait restore the user setting, so the booking timetable's
		// orientation is left alone.
		if (isPortraitLocked())
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
	}

	@Override
	public final void onPageFinished(WebView view, String url)
	{
		pageLoaded = true;
	}

	@Override
	public void onPageStarted(WebView view, String url)
	{
		//only show progress when initial load
		if (!pageLoaded)
			showProgress();
	}

	@Override
	public final void onReceivedTitle(WebView view, String title)
	{
		// Bare http or https URL titles, empty titles, PDF views and the managed-booking screen
		// all keep the current title.
		if (!title.startsWith("http://") && !title.startsWith("https://")
			&& !isShowingPDF() && canShowTitle() && !title.isEmpty())
		{
			setTitle(title);
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();

		if (pageTitle != null && pageTitle.length() > 0)
			setTitle(pageTitle);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		// A restored fragment skips this block, so restoring state does not request a token again.
		if (savedInstanceState == null)
		{
			webView.getSettings().setBuiltInZoomControls(false);
			showProgress();

			if (oauthEnabled)
				OAuthManager.requestAccessToken(getActivity(), this);
		}
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url)
	{
		if (url.startsWith("tel:"))
		{
			Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
			startActivity(callIntent);
			return true;
		}
		else if (url.startsWith("mailto:"))
		{
			// Recipient, subject, body and cc come from the mailto URI and go to the shared mail
			// intent builder.
			MailTo mt = MailTo.parse(url);
			Intent intent = CommonWebViewClient.createMailIntent(mt.getTo(), mt.getSubject(), mt.getBody(), mt.getCc());
			startActivity(intent);
			return true;
		}
		else if (url.toLowerCase().matches("^.*\\.(pdf|doc(x?)|ppt(x?)|xls(x?))$"))
		{
			// The lowercased URL must end with the extension, so "Report.PDF" matches but a URL
			// with a query after ".pdf" does not.
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(url));
			startActivity(intent);
			return true;
		}

		return false;
	}

	public boolean isPortraitLocked()
	{
		//keep portrait everywhere except the booking timetable
		return !(this instanceof BookingTimetableFragment);
	}

	public boolean canShowTitle()
	{
		//hide title for managed booking
		return !(this instanceof ManageBookingFragment);
	}
}
