/*
 * Runs the form for the user's own entry. onCreate binds the views, wires the photo, save and
 * cancel buttons, then loads the stored entry through the gateway and passes it to populateData.
 * The photo button opens a choice between camera and gallery; onActivityResult stores the chosen
 * image in _photoPath and shows a preview, and save later attaches that path to the entry it
 * posts. save checks the trimmed fields, gathers the checked interest boxes and calls the gateway
 * on a separate thread, then returns to the UI thread to dismiss the progress dialog and either
 * finish or show the error.
 */
package com.zalrotec.meetup.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrotec.meetup.R;
import com.zalrotec.meetup.common.MeetupException;
import com.zalrotec.meetup.entity.MyParticipantInfo;
import com.zalrotec.meetup.gateway.ImageLoader;
import com.zalrotec.meetup.gateway.MyParticipantInfoGateway;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Adds or edits the user's own participant entry. The form is filled from the entry stored under
 * the "myParticipantInfoId" extra (0 when there is none yet), whose AllAvailableInterests are the
 * event's interests offered as check boxes. A save posts the form through
 * MyParticipantInfoGateway.updateMyParticipantInfo and finishes with RESULT_OK.
 */
public class ParticipantCreateEditActivity extends BaseActivity {

    /**
     * onActivityResult uses these codes to tell the two photo sources apart, so the two values
     * must differ.
     */
    private static final int REQUEST_CODE_CAMERA = 1;
    private static final int REQUEST_CODE_GALLERY = 2;

    /**
     * Created in onCreate and used both on the UI thread there and from the thread that save
     * starts.
     */
    private MyParticipantInfoGateway _gateway;
    /**
     * Shown by save and dismissed on the UI thread when the background post ends, on success and
     * on failure alike.
     */
    private ProgressDialog _progressDialog;

    /**
     * Its tag records which image the view should show: populateData sets it to the server URL,
     * and onActivityResult replaces it with the local path of a newly chosen photo.
     */
    private ImageView _ivPhoto;
    /**
     * Its label switches to the update text once a photo exists, whether it came from the server
     * or was just chosen.
     */
    private Button _btnPhoto;
    private EditText _etFirstName;
    private EditText _etLastName;
    private EditText _etTitle;
    private EditText _etPhone;
    private EditText _etEmail;
    private EditText _etCompany;
    private EditText _etWebsite;
    private EditText _etTwitter;
    private EditText _etFacebook;
    private EditText _etInstagram;
    private EditText _etLinkedIn;
    private EditText _etFreeText;
    /**
     * These two are hidden together when no interests are offered. _llInterests holds only
     * CheckBox children, which save relies on when it casts each child.
     */
    private TextView _tvInterests;
    private LinearLayout _llInterests;

    /**
     * Local file of a newly chosen photo. Null keeps the photo the service already has.
     */
    private String _photoPath;

    /**
     * Views and listeners are bound before any data loads, because populateData writes into the
     * fields and adds check boxes to _llInterests.
     */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.participant_create_edit);
        setTitle(R.string.participantCreateEditYourInformation);

        _gateway = new MyParticipantInfoGateway(getApplicationContext());

        _ivPhoto = (ImageView) findViewById(R.id.ivParticipantIcon);
        _btnPhoto = (Button) findViewById(R.id.participantCreateEditUpdatePhoto);
        _etFirstName = (EditText) findViewById(R.id.participantCreateEditFirstName);
        _etLastName = (EditText) findViewById(R.id.participantCreateEditLastName);
        _etTitle = (EditText) findViewById(R.id.participantCreateEditTitle);
        _etPhone = (EditText) findViewById(R.id.participantCreateEditPhone);
        _etEmail = (EditText) findViewById(R.id.participantCreateEditEmail);
        _etCompany = (EditText) findViewById(R.id.participantCreateEditCompany);
        _etWebsite = (EditText) findViewById(R.id.participantCreateEditWebsite);
        _etTwitter = (EditText) findViewById(R.id.participantCreateEditTwitter);
        _etFacebook = (EditText) findViewById(R.id.participantCreateEditFacebook);
        _etInstagram = (EditText) findViewById(R.id.participantCreateEditInstagram);
        _etLinkedIn = (EditText) findViewById(R.id.participantCreateEditLinkedIn);
        _etFreeText = (EditText) findViewById(R.id.participantCreateEditFreeText);
        _tvInterests = (TextView) findViewById(R.id.participantCreateEditInterests);
        _llInterests = (LinearLayout) findViewById(R.id.participantCreateEditCheckBoxesInterests);

        _btnPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                choosePhoto();
            }
        });

        ((Button) findViewById(R.id.participantCreateEditButtonSave)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });

        ((Button) findViewById(R.id.participantCreateEditButtonCancel)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel posts nothing and reports RESULT_CANCELED to the caller.
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        // The list screen sends no id before the user's own info has loaded; 0 is then read, the
        // id the stored info has while the user has no entry.
        int myParticipantInfoId = getIntent().getIntExtra("myParticipantInfoId", 0);
        // The entry loads on the UI thread. On a MeetupException populateData is never called, so
        // the form keeps its layout defaults and only the error dialog appears.
        try {
            // A null result still goes to populateData, which then hides the interest section.
            populateData(_gateway.getMyParticipantInfoById(myParticipantInfoId));
        } catch (MeetupException mex) {
            showError(mex.getMessage());
        }
    }

    /**
     * Fills the form from the stored entry. With no stored entry the form stays empty and no
     * interests are offered.
     */
    private void populateData(MyParticipantInfo info) {
        // For example, available ["Java", "Design"] with interests ["Design"] gives two boxes, and
        // only Design is checked.
        List<String> available = info != null ? info.getAllAvailableInterests() : null;
        if (available == null || available.isEmpty()) {
            _tvInterests.setVisibility(View.GONE);
            _llInterests.setVisibility(View.GONE);
        } else {
            for (String interest : available) {
                CheckBox checkBox = new CheckBox(this);
                checkBox.setText(interest);
                // Matching uses the exact string, so a stored interest that differs in case or
                // spacing shows unchecked.
                checkBox.setChecked(info.getInterests() != null && info.getInterests().contains(interest));
                _llInterests.addView(checkBox);
            }
        }

        // This return comes after the interest section, so a null entry still hides the interest
        // views.
        if (info == null) {
            return;
        }

        _etFirstName.setText(info.getFirstName());
        _etLastName.setText(info.getLastName());
        _etTitle.setText(info.getTitle());
        _etPhone.setText(info.getPhone());
        _etEmail.setText(info.getEmail());
        _etCompany.setText(info.getCompany());
        _etWebsite.setText(info.getWebsite());
        _etTwitter.setText(info.getTwitterHandle());
        _etFacebook.setText(info.getFacebookProfileId());
        _etInstagram.setText(info.getInstagram());
        _etLinkedIn.setText(info.getLinkedInPublicProfileUrl());
        _etFreeText.setText(info.getNotes());

        // With a null or empty photo URL, the image view and the button keep their layout
        // defaults.
        if (!TextUtils.isEmpty(info.getPhotoUrl())) {
            _ivPhoto.setTag(info.getPhotoUrl());
            new ImageLoader(getApplicationContext()).DisplayImage(info.getPhotoUrl(), null, _ivPhoto);
            _btnPhoto.setText(R.string.participantCreateEditUpdatePhoto);
        }
    }

    /**
     * Offers the camera or the gallery. The camera writes its photo to a file on external storage,
     * so it is refused when no storage is mounted.
     */
    private void choosePhoto() {
        // Index 0 is the camera and index 1 is the gallery; the click handler relies on this
        // order.
        String[] choices = new String[] { getString(R.string.participantCreateEditCamera), getString(R.string.participantCreateEditGallery) };
        new AlertDialog.Builder(this)
                .setTitle(R.string.participantCreateEditChoosePhoto)
                .setItems(choices, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            // A null file means no external storage is mounted, so the camera is
                            // not started at all.
                            File cameraFile = getCameraFile();
                            if (cameraFile == null) {
                                Toast.makeText(getApplicationContext(), R.string.participantCreateEditCameraNoSd, Toast.LENGTH_LONG).show();
                                return;
                            }
                            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            // EXTRA_OUTPUT makes the camera write the image to this file, so
                            // onActivityResult reads the file and ignores the returned data.
                            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cameraFile));
                            startActivityForResult(intent, REQUEST_CODE_CAMERA);
                        } else {
                            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                            startActivityForResult(intent, REQUEST_CODE_GALLERY);
                        }
                    }
                })
                .show();
    }

    /**
     * The one file the camera writes to, or null when no external storage is mounted.
     */
    private File getCameraFile() {
        // A null directory and an unmounted state both give null. Otherwise the file name is
        // always the same, so each new camera photo overwrites the last one.
        File dir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (dir == null || !Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return null;
        }
        return new File(dir, "participant_photo.jpg");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled camera or gallery leaves _photoPath and the preview unchanged.
        if (resultCode != RESULT_OK) {
            return;
        }
        if (requestCode == REQUEST_CODE_CAMERA) {
            // The photo is in the file that was passed as EXTRA_OUTPUT, and getCameraFile rebuilds
            // that same path.
            _photoPath = getCameraFile().getAbsolutePath();
        } else if (requestCode == REQUEST_CODE_GALLERY && data != null && data.getData() != null) {
            // The picked image is copied into the cache, since a content uri has no file path to
            // upload from.
            File file = new File(getCacheDir(), "participant_photo.jpg");
            try {
                InputStream in = getContentResolver().openInputStream(data.getData());
                OutputStream out = new FileOutputStream(file);
                // The loop copies 8192 bytes at a time until read returns -1 at the end of the
                // stream.
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
                out.close();
                in.close();
                _photoPath = file.getAbsolutePath();
            } catch (IOException e) {
                // If the copy fails, _photoPath keeps its earlier value and the preview does not
                // change.
                showError(e.getMessage());
                return;
            }
        } else {
            // Any other request code is ignored.
            return;
        }

        // The tag changes first, so a photo still loading from the service cannot replace the new
        // one.
        _ivPhoto.setTag(_photoPath);
        BitmapFactory.Options options = new BitmapFactory.Options();
        // inSampleSize 4 decodes at a quarter of the width and height, so a 4000x3000 photo
        // previews as 1000x750. The full file at _photoPath is still the one that gets posted.
        options.inSampleSize = 4;
        _ivPhoto.setImageBitmap(BitmapFactory.decodeFile(_photoPath, options));
        _btnPhoto.setText(R.string.participantCreateEditUpdatePhoto);
    }

    /**
     * Refuses a missing first or last name and a malformed e-mail, phone or LinkedIn address,
     * naming the first problem found. Otherwise posts the form on a background thread.
     */
    private void save() {
        // Every value is trimmed, so input of only spaces counts as empty. First and last name are
        // required; the other fields may be left empty.
        String firstName = textOf(_etFirstName);
        String lastName = textOf(_etLastName);
        String phone = textOf(_etPhone);
        String email = textOf(_etEmail);
        String linkedIn = textOf(_etLinkedIn);

        // 0 means no error; otherwise this holds a string resource id. The checks run in order, so
        // only the first failure is shown.
        int error = 0;
        if (firstName.length() == 0) {
            error = R.string.participantCreateEditFirstNameRequired;
        } else if (lastName.length() == 0) {
            error = R.string.participantCreateEditLastNameRequired;
        } else if (email.length() > 0 && !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            error = R.string.participantCreateEditEmailInvalid;
        } else if (phone.length() > 0 && !Patterns.PHONE.matcher(phone).matches()) {
            error = R.string.participantCreateEditPhoneInvalid;
        } else if (linkedIn.length() > 0 && !Patterns.WEB_URL.matcher(linkedIn).matches()) {
            error = R.string.participantCreateEditLinkedInInvalid;
        }
        if (error != 0) {
            Toast.makeText(getApplicationContext(), error, Toast.LENGTH_SHORT).show();
            return;
        }

        // A new entity is built rather than the loaded one, so its id stays 0, photoUrl stays null
        // and AllAvailableInterests is unset; it carries only the form values and the photo path.
        final MyParticipantInfo item = new MyParticipantInfo();
        item.setFirstName(firstName);
        item.setLastName(lastName);
        item.setTitle(textOf(_etTitle));
        item.setPhone(phone);
        item.setEmail(email);
        item.setCompany(textOf(_etCompany));
        item.setWebsite(textOf(_etWebsite));
        item.setTwitterHandle(textOf(_etTwitter));
        item.setFacebookProfileId(textOf(_etFacebook));
        item.setInstagram(textOf(_etInstagram));
        item.setLinkedInPublicProfileUrl(linkedIn);
        item.setNotes(textOf(_etFreeText));
        item.setPhotoPath(_photoPath);

        // The labels of the checked boxes are collected in display order, so they are the same
        // strings that AllAvailableInterests offered.
        List<String> interests = new ArrayList<String>();
        for (int i = 0; i < _llInterests.getChildCount(); i++) {
            CheckBox checkBox = (CheckBox) _llInterests.getChildAt(i);
            if (checkBox.isChecked()) {
                interests.add(checkBox.getText().toString());
            }
        }
        item.setInterests(interests);

        // The four-argument show creates a dialog the user cannot cancel, so the form stays
        // blocked until the post finishes.
        _progressDialog = ProgressDialog.show(this, null, getString(R.string.participantCreateEditUpdatingMyParticipantInfo), true);
        // The gateway call runs off the UI thread. Both outcomes go back through runOnUiThread,
        // because dismissing dialogs and calling finish must happen on the UI thread.
        Thread thread = new Thread(null, new Runnable() {
            @Override
            public void run() {
                try {
                    // true resets the notification time stamp as well, so the next look for
                    // latest updates fetches them all.
                    _gateway.updateMyParticipantInfo(item, true);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The dialog is dismissed before finish, so it is not left attached to
                            // a finishing activity.
                            _progressDialog.dismiss();
                            setResult(RESULT_OK);
                            finish();
                        }
                    });
                } catch (final MeetupException mex) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            _progressDialog.dismiss();
                            showError(mex.getMessage());
                        }
                    });
                }
            }
        }, "ZalroTecBackground");
        thread.start();
    }

    /**
     * Trimming means surrounding spaces neither fail the checks nor get saved.
     */
    private static String textOf(EditText editText) {
        return editText.getText().toString().trim();
    }

    /**
     * Shows the message under the shared error title. onCreate, a failed gallery copy and a failed
     * post all call it.
     */
    private void showError(String message) {
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle(getResources().getString(R.string.errorAlertTitle));
        alertDialog.setMessage(message);
        alertDialog.show();
    }
}
