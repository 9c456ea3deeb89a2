/*
 * Pages through an album's photos full screen, one PhotoViewFragment per photo. The opener sets
 * photos and position. The opener's values are replaced by the saved state when the fragment is
 * recreated, and onSaveInstanceState writes both fields back. onPageSelected keeps position in
 * step with the pager and rebuilds the title. The fullscreen window flag is set in onResume and
 * cleared in onPause.
 */
package hk.ralteto.schoolinkdev.fragments.albums;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import hk.schoolink.skhycmcj.R;
import hk.ralteto.schoolinkdev.base.BaseFragment;
import hk.ralteto.schoolinkdev.fragments.messages.PhotoViewFragment;
import hk.ralteto.schoolinkdev.helpers.CloudFrontHelper;
import hk.ralteto.schoolinkdev.models.media.Photos;

import java.util.ArrayList;

/**
 * An album's photos full screen, one a page, starting at position; the title tells which photo of
 * how many is shown, with its title. The grid that opens it hands over its list of Photos.
 */
public class PhotosPagerFragment extends BaseFragment implements ViewPager.OnPageChangeListener {

    /**
     * A raw list whose elements are cast to Photos; its elements must be Parcelable for
     * onSaveInstanceState to store them.
     */
    public ArrayList photos;
    /**
     * The page to open at first, then the current page, so a restore reopens where the user was.
     */
    public int position;
    public ViewPager pager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated instance has lost the fields the opener set, so they are read back from the
        // state saved below.
        if (savedInstanceState != null) {
            photos = savedInstanceState.getParcelableArrayList("photos");
            position = savedInstanceState.getInt("position");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        pager = (ViewPager) inflater.inflate(R.layout.fragment_photos_pager, container, false);
        // Child pages are managed by the child fragment manager; with this behaviour only the
        // visible page is resumed.
        pager.setAdapter(new FragmentStatePagerAdapter(getChildFragmentManager(), FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @Override
            public Fragment getItem(int index) {
                Bundle args = new Bundle();
                // Each page gets the large image (imageL) turned into a full URL by
                // CloudFrontHelper.
                args.putString("imageUri", CloudFrontHelper.getCloudFrontUrl(getActivity(), ((Photos) photos.get(index)).imageL));
                Fragment fragment = new PhotoViewFragment();
                fragment.setArguments(args);
                return fragment;
            }

            @Override
            public int getCount() {
                return photos.size();
            }
        });
        pager.addOnPageChangeListener(this);
        // Opens at the chosen photo once the adapter is set, since the page count comes from the
        // adapter.
        pager.setCurrentItem(position);
        return pager;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Added here and removed in onPause, so the fullscreen flag only applies while this screen
        // is in front.
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Sets the title for the page shown, including the first and the one shown after
        // returning.
        onPageSelected(pager.getCurrentItem());
    }

    @Override
    public void onPause() {
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelableArrayList("photos", photos);
        outState.putInt("position", position);
    }

    @Override
    public void onPageSelected(int index) {
        position = index;
        String title = ((Photos) photos.get(index)).title;
        // Example: index 2 of 10 photos titled "Sports" gives "3 / 10  Sports"; an empty title
        // gives "3 / 10".
        setTitle((index + 1) + " / " + photos.size() + (title.isEmpty() ? "" : "  " + title));
    }

    /**
     * Required by the listener; scrolling itself needs no handling.
     */
    @Override
    public void onPageScrolled(int index, float offset, int offsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
