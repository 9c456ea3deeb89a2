/*
 * Collects a message about one chosen user, an optional picture and a confirmation password, and
 * posts them as a multipart form to the contact-record endpoint. onCreateView binds the widgets,
 * onActivityCreated fills the spinner and wires the click listener, and onClick checks the form,
 * asks for confirmation and passes the password to submitRecord. The picker base class drives the
 * image flow: showChoosePictureDialog starts it, onGetImage previews the result, and getFilePath
 * later supplies the file to attach. relatedUsers and studentNames must stay index-aligned,
 * because the spinner position chooses the user that is sent.
 */
package hk.ralteto.schoolinkdev.fragments.contact;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import com.google.gson.JsonObject;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.throrinstudio.android.common.libs.validator.AbstractValidate;

import hk.schoolink.skhycmcj.R;
import hk.ralteto.schoolinkdev.base.BaseImagePickerFragment;
import hk.ralteto.schoolinkdev.helpers.APIHelper;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.ContactRecords;
import hk.ralteto.schoolinkdev.network.APIHttpClient;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

/**
 * 
 * Form for submitting a contact record with an optional image attachment
 * 
 */
public class ContactRecordsFormFragment extends BaseImagePickerFragment implements View.OnClickListener {

    /**
     * Created at the end of onActivityCreated; onClick combines the result of each validator it
     * holds.
     */
    public com.throrinstudio.android.common.libs.validator.Form form;

    /**
     * Spinner labels; entry i is the name of relatedUsers entry i.
     */
    public final ArrayList<String> studentNames = new ArrayList<String>();
    public final ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Built once in onActivityCreated and reused for every preview shown by onGetImage.
     */
    public DisplayImageOptions imageOptions;

    /**
     * Holds AppUser objects; submitRecord indexes it with the spinner's selected position.
     */
    public List relatedUsers;

    public AppUser currentUser;

    public Spinner studentSpinner;
    public EditText contentInput;
    public Button attachButton;
    public ImageView attachedImageView;
    public Button sendButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_contact_record_form, null);

        RelativeLayout contactContainer = (RelativeLayout) view.findViewById(R.id.contactContainer);
        studentSpinner = (Spinner) view.findViewById(R.id.selectStudent);
        // This field's id comes from the form library's resource class, not the app's own R.
        contentInput = (EditText) view.findViewById(com.quemb.qmbform.R.id.content);
        attachButton = (Button) view.findViewById(R.id.chooseAttachment);
        attachedImageView = (ImageView) view.findViewById(R.id.attachedImage);
        sendButton = (Button) view.findViewById(R.id.sendButton);

        UIHelpers.setButtonStyle(sendButton, getContext());
        
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        this.setTitle(R.string.contact_records_create_title);

        // Create image loader option
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        // Previews are cached in memory and on disk, and the image view is not cleared first, so
        // an earlier preview stays until the new one is loaded.
        builder.resetViewBeforeLoading(false);
        builder.cacheInMemory(true);
        builder.cacheOnDisk(true);
        this.imageOptions = builder.build();

        application.getCustomerInfo();

        // Build student list for selection
        currentUser = AppUser.getDefaultUser();
        relatedUsers = AppUser.getRelatedUsers();
        // Each related user adds its name in the same order, which keeps the two lists aligned.
        for (Object userObject : this.relatedUsers) {
            AppUser user = (AppUser) userObject;
            studentNames.add(user.getName());
        }
        // If the user tab is shown and there are no related users, the current user becomes the
        // only choice, inserted at index 0 of both lists so they stay aligned. If the tab is
        // hidden and the list is empty, the spinner stays empty and onClick stops at the
        // invalid-position check.
        if (!currentUser.hideUserTab()) {
            if (relatedUsers.size() <= 0) {
                relatedUsers.add(0, currentUser);
                studentNames.add(0, currentUser.getName());
            }
        }

        ArrayAdapter adapter = new ArrayAdapter(this.getActivity(), android.R.layout.simple_list_item_1, studentNames);
        this.studentSpinner.setAdapter(adapter);

        this.attachButton.setOnClickListener(this);
        this.sendButton.setOnClickListener(this);

        // Use form validator
        form = new com.throrinstudio.android.common.libs.validator.Form();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.chooseAttachment) {
            this.showChoosePictureDialog();
        } else if (view.getId() == R.id.sendButton) {
            // Validate form data
            boolean isVeryfied = true;
            // Uses &= instead of stopping at the first failure, so isValid runs on every
            // validator.
            for (AbstractValidate validiatior : form.getValidates()) {
                isVeryfied &= validiatior.isValid();
            }
            if (!isVeryfied) {
                return;
            }
            // With an empty spinner nothing is selected, and submitRecord would otherwise index
            // relatedUsers with INVALID_POSITION (-1).
            if (studentSpinner.getSelectedItemPosition() == Spinner.INVALID_POSITION) {
                return;
            }
            
            // Display confirm dialog before upload
            UIHelpers.showPasswordConfirmDialog(getActivity(), R.string.contact_records_confirm_title, R.string.contact_records_confirm_message, new UIHelpers.ConfirmPasswordInterface() {
                // run ignores any input and submits as if no password field had been supplied.
                @Override
                public void run() {
                    onConfirm(null);
                }

                @Override
                public void onConfirm(EditText passwordInput) {
                    // With a password field, the keyboard is hidden and the typed text is
                    // submitted; without one, an empty string is passed and still hashed.
                    if (passwordInput != null) {
                        UIHelpers.hideKeyboard(getContext(), passwordInput.getWindowToken());
                        submitRecord(passwordInput.getText().toString());
                        return;
                    }
                    submitRecord("");
                }
            });
        }
    }
    
    public void submitRecord(String password){
        this.showProgress();
        // The submitter is always the default user, while the related user is whichever spinner
        // entry is selected.
        int submitUserID = AppUser.getDefaultUser().userID;
        AppUser relatedUser = (AppUser) relatedUsers.get(studentSpinner.getSelectedItemPosition());
        int relatedUserID = relatedUser.userID;
        
        // Build multipart form
        final ContactRecordsFormFragment fragment = this;
        MultipartBody.Builder multipartBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        multipartBuilder.addFormDataPart("ContactRecords[submitUserID]", Integer.toString(submitUserID));
        multipartBuilder.addFormDataPart("ContactRecords[relatedUserID]", Integer.toString(relatedUserID));
        multipartBuilder.addFormDataPart("ContactRecords[content]", contentInput.getText().toString());
        // Only the MD5 hex digest of the password is sent, never the typed text itself.
        multipartBuilder.addFormDataPart("password", APIHelper.md5Hex(password));
        // The attachment part is added only after an image has been picked, and it is declared as
        // image/png whatever the file's actual format.
        if (getFilePath() != null) {
            File attachmentFile = new File(getFilePath());
            multipartBuilder.addFormDataPart("ContactRecords[attachmentFile]", attachmentFile.getName(), RequestBody.create(MediaType.parse("image/png"), attachmentFile));
        }

        APIHttpClient.post("/api/contactSubmitRecord", multipartBuilder.build(), new APIHttpClient.FutureCallback() {

            @Override
            public void onGetData(int responseCode, Object dataObj) {
                JsonObject json = (JsonObject) dataObj;
                // Progress is hidden on the UI thread before the response is examined, so it
                // disappears whatever the outcome.
                runOnUiThread(new Runnable() {
                    public void run() {
                        fragment.hideProgress();
                    }
                });
                // Only code 200 is handled here; any other code leaves the form open with no
                // dialog.
                if (responseCode == 200) {
                    // A refusal (such as a wrong password) comes with success false.
                    if (!json.get("success").getAsBoolean()) {
                        UIHelpers.showMessageDialog(getActivity(), R.string.contact_records_error_title, R.string.contact_records_error_message, null);
                        return;
                    }
                    // The returned record goes to ContactRecords.handleJsonObject before the
                    // success dialog is shown; dismissing that dialog pops the fragment.
                    JsonObject data = json.get("data").getAsJsonObject();
                    ContactRecords.handleJsonObject(data);
                    UIHelpers.showMessageDialog(getActivity(), R.string.contact_records_success_title, R.string.contact_records_success_message, new Runnable(){
                        public void run() {
                            // Close this fragment by page navigator
                            popFragment();
                        }
                    });
                }
            }

            @Override
            public void onException(int responseCode, Exception e) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        fragment.hideProgress();
                    }
                });
                // Maps the status code to a message: 403 shows the same error as a refused
                // submission, 500 shows the no-class message, and any other code a network error.
                // A null exception only hides the progress.
                if (e != null) {
                    if (responseCode == 403) {
                        UIHelpers.showMessageDialog(getActivity(), R.string.contact_records_error_title, R.string.contact_records_error_message, null);
                    } else if (responseCode == 500) {
                        UIHelpers.showMessageDialog(getActivity(), R.string.error_title, R.string.contact_records_error_no_class, null);
                    } else {
                        UIHelpers.showMessageDialog(getActivity(), R.string.network_error_title, R.string.network_error_message, null);
                    }
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onGetImage(String imagePath) {
        Uri imageUri = Uri.fromFile(new File(imagePath));
        imageLoader.displayImage(imageUri.toString(), attachedImageView, imageOptions);
    }

    @Override
    public void showChoosePictureDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
        builder.setTitle(R.string.contact_records_choose_attachment)
                .setItems(new String[]{getString(R.string.choose_image_camera), getString(R.string.choose_image_gallery)}, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Index 0 is the camera entry and any other index the gallery entry,
                        // matching the order of the item array.
                        if (which == 0) {
                            pickCameraImage();
                        } else {
                            pickImage();
                        }
                    }
                });
        builder.show();
    }
}
