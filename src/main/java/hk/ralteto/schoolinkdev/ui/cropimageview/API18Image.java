/*
 * A concrete CropImage subclass that only passes its view to the base constructor.
 */
package hk.ralteto.schoolinkdev.ui.cropimageview;

public class API18Image extends CropImage {

    public API18Image(CropImageView view) {
        super(view);
    }
}
