/*
 * An empty class: it declares no fields, constructors or methods.
 */
package hk.ralteto.schoolinkdev.ui.cropimageview;

public class ImageMathsFactory {
}
