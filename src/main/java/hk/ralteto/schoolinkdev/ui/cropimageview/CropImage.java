/*
 * An abstract base class that keeps a fixed reference to the CropImageView passed to its
 * constructor.
 */
package hk.ralteto.schoolinkdev.ui.cropimageview;

public abstract class CropImage {

    public final CropImageView view;

    public CropImage(CropImageView view) {
        this.view = view;
    }
}
