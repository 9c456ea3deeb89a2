/*
 * Shows a school information screen before login. The image and enter button are looked up in
 * onViewCreated, then wired and filled in onActivityCreated, which the fragment lifecycle runs
 * after it. When customer info is loaded, the image comes from the default setting's information
 * file through the image loader. Tapping the enter button pushes the login screen, and tapping the
 * image pushes the public page list.
 */
package hk.ralteto.schoolinkdev.fragments.login;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import hk.schoolink.skhycmcj.R;
import hk.ralteto.schoolinkdev.base.BaseFragment;
import hk.ralteto.schoolinkdev.fragments.pages.PublicPageListFragment;
import hk.ralteto.schoolinkdev.helpers.CloudFrontHelper;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.managers.AppManager;
import hk.ralteto.schoolinkdev.models.AppSetting;

public class InformationFragment extends BaseFragment implements View.OnClickListener{
    public ImageView informationImageView;
    public Button enterButton;

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Names the screen for later analytics hits sent through this tracker.
        tracker.set("&cd", "Information");

        informationImageView.setOnClickListener(this);
        enterButton.setOnClickListener(this);

        // Without customer info the image stays empty and no pages are requested, but both click
        // handlers still work.
        if (application.getCustomerInfo() != null) {
            AppManager.getPages(null);
            AppSetting setting = AppSetting.defaultSetting();
            if (setting != null) {
                ImageLoader imageLoader = ImageLoader.getInstance();
                String imageUrl = CloudFrontHelper.getCloudFrontUrl(getContext(), setting.informationImageFile);
                DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
                // Clearing the view first keeps an earlier bitmap from showing while the new one
                // loads, and memory and disk caching avoid refetching on each visit.
                builder.resetViewBeforeLoading(true);
                builder.cacheInMemory(true);
                builder.cacheOnDisk(true);
                imageLoader.displayImage(imageUrl, informationImageView, builder.build());
            }
        }
    }

    @Override
    public final void onClick(View view) {
        // Only the two wired views reach here; any other ID falls to the default and does nothing.
        switch (view.getId()) {
            case R.id.enterButton:
                pushFragment(new LoginFragment());
                break;
            case R.id.informationImage:
                pushFragment(new PublicPageListFragment());
                break;
            default:
                break;
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_information, container, false);
    }

    @Override
    public final void onResume() {
        super.onResume();

        setTitle(com.quemb.qmbform.R.string.app_name);
        disableSlidingMenu();
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        informationImageView = (ImageView) view.findViewById(R.id.informationImage);
        enterButton = (Button) view.findViewById(R.id.enterButton);
        UIHelpers.setButtonStyle(enterButton, getContext());
    }
}
