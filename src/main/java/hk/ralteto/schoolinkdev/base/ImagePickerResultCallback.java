/*
 * Passes a permission result from an activity-result launcher back to a picker fragment, with the
 * follow-up action chosen by the kind set at construction. If permission is granted (true), kind 0
 * starts image picking, kind 1 starts camera capture and any other value starts file picking. A
 * denial does nothing.
 */
package hk.ralteto.schoolinkdev.base;

import androidx.activity.result.ActivityResultCallback;

public final class ImagePickerResultCallback implements ActivityResultCallback {

    /**
     * 回调处理的类型
     */
    public final int kind;

    /**
     * 使用此回调的父类片段
     */
    public final BaseImagePickerFragment fragment;

    /**
     * @param result 接收的结果
     */
    @Override
    public void onActivityResult(final Object result) {

        switch (kind) {
            case 0: {
                // 回调处理选择图片的权限请求结果
                final BaseImagePickerFragment fragment = this.fragment;
                // The result must be a Boolean, as produced by a single-permission request;
                // unboxing null would throw.
                if ((Boolean) result) {
                    // 权限已授予
                    fragment.pickImage();
                }
                return;
            }

            case 1: {
                // 回调处理拍照的权限请求结果
                final BaseImagePickerFragment fragment = this.fragment;
                if ((Boolean) result) {
                    // 权限已授予
                    fragment.pickCameraImage();
                }
                return;
            }

            default: {
                // 回调处理选择文件的权限请求结果
                final BaseImagePickerFragment fragment = this.fragment;
                if ((Boolean) result) {
                    // 权限已授予
                    fragment.pickFile();
                }
            }
        }
    }

    public ImagePickerResultCallback(final BaseImagePickerFragment fragment, final int kind) {
        this.kind = kind;
        this.fragment = fragment;
    }
}
