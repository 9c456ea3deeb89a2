package hk.ralteto.schoolinkdev.ui.cropimageview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The image view a CropImage is bound to.
 */
public class CropImageView extends ImageView {

    public CropImageView(Context context) {
        super(context);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
