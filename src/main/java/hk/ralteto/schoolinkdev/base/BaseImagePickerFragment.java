/*
 * Runs three pick flows: gallery image, camera image and document files. pickCameraImage checks
 * the camera permission itself, and checkReadExternalStoragePermission requests storage access and
 * starts the gallery pick once it is granted. onActivityResult matches the request code, rebuilds
 * the matching picker if the fragment was recreated, and submits the data; file results are
 * wrapped as ChosenFile entries and processed on a FileProcessorThread. The camera output path
 * lives in filePath and is saved under "pickerPath", so a recreated fragment can still finish a
 * capture.
 */
package hk.ralteto.schoolinkdev.base;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;

import com.kbeanie.multipicker.api.CacheLocation;
import com.kbeanie.multipicker.api.CameraImagePicker;
import com.kbeanie.multipicker.api.FilePicker;
import com.kbeanie.multipicker.api.ImagePicker;
import com.kbeanie.multipicker.api.callbacks.FilePickerCallback;
import com.kbeanie.multipicker.api.callbacks.ImagePickerCallback;
import com.kbeanie.multipicker.api.entity.ChosenFile;
import com.kbeanie.multipicker.api.entity.ChosenImage;
import com.kbeanie.multipicker.core.threads.FileProcessorThread;
import com.kbeanie.multipicker.utils.LogUtils;

import hk.schoolink.skhycmcj.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks images from the gallery or camera and files from a document picker, and passes the first
 * chosen image path to onGetImage. The pickers (multipicker) take the activity, which hands their
 * results back to the shown screen (BaseActionBarActivity.onActivityResult).
 */
public abstract class BaseImagePickerFragment
extends BaseFragment
implements ImagePickerCallback, FilePickerCallback {

    private ImagePicker imagePicker;
    private FilePicker filePicker;
    private CameraImagePicker cameraImagePicker;
    private String filePath;

    /**
     * The launchers are field initialisers, so they register during construction, before the
     * fragment is created, as AndroidX requires. Each one retries its pick only on grant, and a
     * denial does nothing.
     */
    private final ActivityResultLauncher<String> pickImagePermissionLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestPermission(),
            isGranted -> {
                if (isGranted) {
                    pickImage();
                }
            });
    private final ActivityResultLauncher<String> cameraPermissionLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestPermission(),
            isGranted -> {
                if (isGranted) {
                    pickCameraImage();
                }
            });
    private final ActivityResultLauncher<String> filePermissionLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestPermission(),
            isGranted -> {
                if (isGranted) {
                    pickFile();
                }
            });

	/**
	 * True means permission is already held and the caller may pick. False means a request was
	 * launched, and pickImage will run from the launcher on grant, so the caller must not pick as
	 * well.
	 */
	public boolean checkReadExternalStoragePermission() {
        if (ContextCompat.checkSelfPermission(
                getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE
        ) != PackageManager.PERMISSION_GRANTED) {
            pickImagePermissionLauncher.launch(Manifest.permission.READ_EXTERNAL_STORAGE);
			return false;
		} else {
			return true;
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
        // Restores the camera path saved in onSaveInstanceState; with no saved state, filePath
        // keeps its current value.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("pickerPath")) {
                filePath = savedInstanceState.getString("pickerPath");
            }
        }
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intentArray) {
		super.onActivityResult(requestCode, resultCode, intentArray);
		// Cancelled or failed results are ignored, and no callback fires.
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == 3111) {
				// Pickers are null after the fragment is recreated, so they are rebuilt with this
				// fragment as callback before the data is submitted.
				if (imagePicker == null) {
					imagePicker = new ImagePicker(getActivity());
					imagePicker.setImagePickerCallback(this);
				}
				imagePicker.submit(intentArray);
			} else if (requestCode == 4222) {
                if (cameraImagePicker == null) {
                    cameraImagePicker = new CameraImagePicker(getActivity());
                    cameraImagePicker.setImagePickerCallback(this);
                    // The rebuilt camera picker is pointed at the restored path so it can find the
                    // captured image.
                    cameraImagePicker.reinitialize(filePath);
                }
                cameraImagePicker.submit(intentArray);
			} else if (requestCode == 7555) {
				if (filePicker == null) {
					filePicker = new FilePicker(getActivity());
					filePicker.setFilePickerCallback(this);
				}
				// Collect the picked file URIs and process them on a background thread
				ArrayList<String> uris = new ArrayList<>();
				// With a null intent, no URIs are processed and no callback fires.
				if (intentArray != null) {
					// A single data string takes precedence, and ClipData is read only when it is
					// absent; the "uris" extra is then appended, so a URI present in both places
					// appears twice.
					String dataString = intentArray.getDataString();
					if (dataString != null) {
						LogUtils.d("FilePicker", "handleFileData: " + dataString);
						uris.add(dataString);
					} else if (intentArray.getClipData() != null) {
						ClipData clipData = intentArray.getClipData();
						LogUtils.d("FilePicker", "handleFileData: Multiple files with ClipData");
						for (int i = 0; i < clipData.getItemCount(); i++) {
							ClipData.Item item = clipData.getItemAt(i);
							LogUtils.d("FilePicker", "Item [" + i + "]: " + item.getUri().toString());
							uris.add(item.getUri().toString());
						}
					}
					if (intentArray.hasExtra("uris")) {
						ArrayList<Uri> extraUris = intentArray.getParcelableArrayListExtra("uris");
						for (int i = 0; i < extraUris.size(); i++) {
							uris.add(extraUris.get(i).toString());
						}
					}
					Activity activity = getActivity();
					ArrayList<ChosenFile> files = new ArrayList<>();
					// Each URI becomes a ChosenFile typed "file" in the documents directory. The
					// thread processes them off the UI thread into the app's internal cache and
					// reports to this fragment's FilePickerCallback methods, even when the list is
					// empty.
					for (String uri : uris) {
						ChosenFile file = new ChosenFile();
						file.setQueryUri(uri);
						file.setDirectoryType(Environment.DIRECTORY_DOCUMENTS);
						file.setType("file");
						files.add(file);
					}
					FileProcessorThread thread = new FileProcessorThread(activity, files, CacheLocation.INTERNAL_APP_DIR);
					thread.setFilePickerCallback(this);
					thread.start();
				}
			}
		}
	}

	@Override
	public void onError(String error) { }

	/**
	 * File results are discarded here unless a subclass overrides this.
	 */
	@Override
	public void onFilesChosen(List list) { }

	public abstract void onGetImage(String file);
	public void onCancelPictureDialog() { }

	@Override
	public void onImagesChosen(List<ChosenImage> images) {
		// An empty list is ignored. Only the first image is used, and its path overwrites
		// filePath, so getFilePath then returns the chosen image rather than an earlier camera
		// path.
		if (images.size() > 0) {
			filePath = images.get(0).getOriginalPath();
			onGetImage(filePath);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		// Written even when null, so a restore finds the key and reads null back.
		bundle.putString("pickerPath", filePath);
		super.onSaveInstanceState(bundle);
	}

	public String getFilePath() {
		return filePath;
	}

    public void pickCameraImage() {
        if (ContextCompat.checkSelfPermission(
                getActivity(), Manifest.permission.CAMERA
        ) != PackageManager.PERMISSION_GRANTED) {
            cameraPermissionLauncher.launch(Manifest.permission.CAMERA);
        } else {
            // A fresh picker replaces any earlier one, with thumbnails and metadata turned off.
            cameraImagePicker = new CameraImagePicker(getActivity());
            cameraImagePicker.setCacheLocation(CacheLocation.INTERNAL_APP_DIR);
            cameraImagePicker.setImagePickerCallback(this);
            cameraImagePicker.shouldGenerateThumbnails(false);
            cameraImagePicker.shouldGenerateMetadata(false);
            // Null if the picker fails, which it reports to onError, so a failed launch clears any
            // earlier path.
            this.filePath = cameraImagePicker.pickImage();
        }
    }

    public void pickFile() {
        // No permission check happens here; a fresh picker replaces any earlier one.
        filePicker = new FilePicker(getActivity());
        filePicker.setCacheLocation(CacheLocation.INTERNAL_APP_DIR);
        filePicker.setFilePickerCallback(this);
        // A failure is reported to onError by the picker.
        filePicker.pickFile();
    }

    public void pickImage() {
        // No storage permission check happens here; checkReadExternalStoragePermission performs it
        // and calls this on grant.
        imagePicker = new ImagePicker(getActivity());
        imagePicker.setCacheLocation(CacheLocation.INTERNAL_APP_DIR);
        imagePicker.setImagePickerCallback(this);
        imagePicker.shouldGenerateThumbnails(false);
        imagePicker.shouldGenerateMetadata(false);
        // A failure is reported to onError by the picker.
        imagePicker.pickImage();
    }

    public void showChoosePictureDialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setTitle(R.string.album_thumbnail_button).setItems(
                new String[] {getString(R.string.choose_image_camera), getString(R.string.choose_image_gallery)},
                (dialog1, which) -> {
                    // Item 0 starts the camera and any other index the gallery, which skips the
                    // storage check. Cancelling the dialog calls onCancelPictureDialog, which is
                    // empty by default.
                    if (which == 0) {
                        pickCameraImage();
                    } else {
                        pickImage();
                    }
                }
                ).setOnCancelListener(dialog2 -> onCancelPictureDialog());
        dialog.show();
    }
}
