/*
 * Loads the image named in the arguments into a single ImageView once the activity exists;
 * Universal Image Loader's shared instance fetches or reads the image and decodes it.
 */
package hk.ralteto.schoolinkdev.fragments.messages;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

import hk.schoolink.skhycmcj.R;
import hk.ralteto.schoolinkdev.base.BaseFragment;

/**
 * Shows the image at the "imageUri" argument (a URL or a file:// path) fitted to the screen.
 */
public class PhotoViewFragment extends BaseFragment {

    public String imageUri;
    public ImageView photoView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.ui_photo_view, container, false);
        photoView = view.findViewById(R.id.photoView);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Read here rather than in onCreateView; photoView is already set because onCreateView
        // runs before this.
        imageUri = getArguments().getString("imageUri");
        ImageLoader.getInstance().displayImage(imageUri, photoView);
    }
}
