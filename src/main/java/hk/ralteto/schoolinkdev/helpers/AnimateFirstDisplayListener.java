/*
 * Fades an image in over 500 ms with a decelerating curve the first time its URI finishes loading.
 * The URI is then kept in a static synchronized list, so later loads of the same URI, in any view,
 * show without animation.
 */
package hk.ralteto.schoolinkdev.helpers;

import android.graphics.Bitmap;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

	public static final List<String> fadedImageUrls = Collections.synchronizedList(new LinkedList<String>());

	@Override
	public final void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
		// A failed load with no bitmap leaves the URI unrecorded, so a later successful load still
		// fades.
		if(loadedImage != null){
			ImageView imageView = (ImageView) view;

			boolean firstDisplay = !fadedImageUrls.contains(imageUri);

			if (firstDisplay) {
				if (imageView != null) {
					AlphaAnimation anim = new AlphaAnimation(0, 1);
					anim.setDuration(500);
					anim.setInterpolator(new DecelerateInterpolator());
					imageView.startAnimation(anim);
				}
				// The URI is recorded even when there was no view to animate.
				fadedImageUrls.add(imageUri);
			}
		}
	}
}
