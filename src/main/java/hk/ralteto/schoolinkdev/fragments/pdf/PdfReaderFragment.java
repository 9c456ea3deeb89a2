/*
 * Shows a PDF from the "url" argument in the base web fragment's viewer and titles the screen with
 * the "fileName" argument. It also offers an open-in menu action that passes both values to
 * openFile. With no arguments, or when the viewer throws an encoding error, it shows a toast and
 * pops itself.
 */
package hk.ralteto.schoolinkdev.fragments.pdf;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import hk.schoolink.skhycmcj.R;
import hk.ralteto.schoolinkdev.base.BaseWebFragment;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;

import java.io.UnsupportedEncodingException;

public class PdfReaderFragment extends BaseWebFragment {

	public static final int DEFAULT_INDEX = 0;
	
	public String pdfUrl;
	public String pdfFileName;
	
	@Override
	public final void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		if (getArguments() != null) {
			Bundle args = getArguments();
			
			try {
				pdfUrl = args.getString("url");
				showPdfViewer(pdfUrl);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				UIHelpers.showToast(getActivity(), "No PDF File is supplied");
				popFragment();
			}
			
			// Nothing returns after the failure path above, so the title and file name are still
			// set even after popFragment.
			setTitle(args.getString("fileName"));
			pdfFileName = args.getString("fileName");
		} else {
			UIHelpers.showToast(getActivity(), "No PDF File is supplied");
			popFragment();
		}
	}

	@Override
	public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.pdf, menu);
		
	}

	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.open_in:
				openFile(pdfUrl, pdfFileName, true);
				return true;
			default:
				break;
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public final void onPause() {
		super.onPause();
		
		// The options menu is turned on in onResume and off here, so the open-in action appears
		// only while this fragment is resumed.
		setHasOptionsMenu(false);
	}
	
	@Override
	public final void onResume() {
		super.onResume();
		
		setHasOptionsMenu(true);
	}
}
