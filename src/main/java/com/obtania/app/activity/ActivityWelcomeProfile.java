/*
 * Loads the profile of the user whose ID and token are kept in Prefs, fills a form of WelcomeInput
 * fields with it, and sends edits back to the API as one multipart request. Control starts in
 * onCreate, which calls get(); its callback writes the JSON "data" fields into the inputs and the
 * avatar. Tapping the avatar runs dialogPicture, then a permission check, then a camera or gallery
 * activity whose result onActivityResult hands to AsyncReadImage, which copies the image into a
 * cache file and stores it in imageFile. The Complete button runs validate, which calls edit only
 * when every check passes, and edit attaches imageFile when it is set.
 */
package com.obtania.app.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.obtania.api.CaltexApi;
import com.obtania.app.App;
import com.obtania.app.R;
import com.obtania.controls.WelcomeInput;
import com.obtania.controls.WelcomeRadio;
import com.obtania.customControl.LoadingDialog;
import com.obtania.util.Prefs;
import com.obtania.util.Utility;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Acts as its own click, text-change and picker-change listener, so each callback compares the
 * source view with the stored fields to decide what to do.
 */
public class ActivityWelcomeProfile extends Activity implements View.OnClickListener, WelcomeInput.OnInputChangedListener, WelcomeInput.OnPickerChangedListener {

    /**
     * Request codes that onActivityResult compares to tell a gallery pick from a camera capture.
     */
    private static final int REQUEST_FILE = 4000;
    private static final int REQUEST_CAMERA = 5000;

    /**
     * Request codes for the storage and camera permission prompts; onRequestPermissionsResult uses
     * them to open the matching picker once permission is granted.
     */
    private static final int REQUEST_PERM_FILE = 2222;
    private static final int REQUEST_PERM_CAMERA = 2223;

    private LinearLayout layoutButtonBack;
    private CircleImageView imageCover;
    private ProgressBar progressImage;

    private Button buttonComplete;

    /**
     * get() fills these fields from the server reply and validate() reads them back, trimmed,
     * before edit sends them.
     */
    private WelcomeInput inputFirstName;
    private WelcomeInput inputLastName;
    private WelcomeInput inputPhone;
    private WelcomeInput inputCountry;
    private WelcomeInput inputState;
    private WelcomeInput inputZip;
    /**
     * Index 1 stands for male, 0 for female and -1 for none, both when reading the profile and
     * when sending it.
     */
    private WelcomeRadio radioGender;
    private WelcomeInput inputMonth;
    private WelcomeInput inputDay;
    private WelcomeInput inputYear;
    /**
     * inputPassword holds the current password; inputPassword1 and inputPassword2 hold the new
     * password and its repetition, enabled only while the current password has at least 8
     * characters.
     */
    private WelcomeInput inputPassword;
    private WelcomeInput inputPassword1;
    private WelcomeInput inputPassword2;

    //handlers
    private Call<ResponseBody> responseGet = null;
    /**
     * Pending edit request; edit() cancels any earlier one through unedit() before starting, and
     * onDestroy cancels it.
     */
    private Call<ResponseBody> responseEdit = null;

    //params
    private String pageTitle = "Profile";

    /**
     * Cache file holding the chosen avatar; set only after AsyncReadImage writes it, cleared when
     * that fails, and sent by edit() as the "image" part when not null.
     */
    private File imageFile = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome_profile);

        layoutButtonBack = findViewById(R.id.layoutButtonBack);
        layoutButtonBack.setOnClickListener(this);
        Utility.overrideFonts(this, layoutButtonBack, App.fontSansSemiBold);

        TextView textTitle = findViewById(R.id.textTitle);
        textTitle.setTypeface(App.fontSansBold);

        TextView textDesc = findViewById(R.id.textDesc);
        textDesc.setTypeface(App.fontSF);

        progressImage = findViewById(R.id.progressImage);
        progressImage.setVisibility(View.GONE);

        imageCover = findViewById(R.id.imageCover);
        imageCover.setOnClickListener(this);

        inputFirstName = findViewById(R.id.inputFirstName);
        inputLastName = findViewById(R.id.inputLastName);
        inputPhone = findViewById(R.id.inputPhone);
        inputCountry = findViewById(R.id.inputCountry);
        inputState = findViewById(R.id.inputState);
        inputZip = findViewById(R.id.inputZip);
        radioGender = findViewById(R.id.radioGender);
        inputMonth = findViewById(R.id.inputMonth);
        inputDay = findViewById(R.id.inputDay);
        inputYear = findViewById(R.id.inputYear);
        inputPassword = findViewById(R.id.inputPassword);
        inputPassword1 = findViewById(R.id.inputPassword1);
        inputPassword2 = findViewById(R.id.inputPassword2);

        // The month input is read back by its selected index, while day and year are read back as
        // text and parsed to numbers.
        inputMonth.setPickerList(Utility.getMonthList());
        inputDay.setPickerList(Utility.getDayList());
        inputYear.setPickerList(Utility.getYearList());

        inputCountry.setPickerList(Utility.getCountryList());
        // Listening to the country picker lets the state field switch between a list of states and
        // no list.
        inputCountry.setOnPickerChanged(this);

        inputPassword.setOnInputChanged(this);
        // Runs after the listener is attached, so if setInput reports the change, the new-password
        // fields start disabled to match the empty current password.
        inputPassword.setInput("");

        buttonComplete = findViewById(R.id.buttonComplete);
        buttonComplete.setTypeface(App.fontSansSemiBold);
        buttonComplete.setOnClickListener(this);

        //load profile
        get();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A profile load that onPause cancelled starts again.
        if (responseGet != null && responseGet.isCanceled()) get();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // A profile load still under way is cancelled when the screen is left; onResume starts it
        // again. A load that has its reply has left no call to cancel.
        if (responseGet != null) responseGet.cancel();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A cancelled load reaches onFailure with isCanceled() true, so the get callback shows no
        // alert for it.
        unget();
        unedit();
    }

    @Override
    public void onClick(View v) {
        // Views are matched by identity against the stored fields; a click on any other view does
        // nothing.
        if (v == layoutButtonBack) {
            finish();
        }
        else if (v == buttonComplete) {
            validate();
        }
        else if (v == imageCover) {
            dialogPicture();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A result code other than RESULT_OK, such as a cancelled pick, leaves the avatar and
        // imageFile as they were.
        if (requestCode == REQUEST_FILE) {
            if (resultCode == RESULT_OK) {
                Uri uri = data.getData();
                if (uri != null) {
                    // The gallery returns a content Uri; AsyncReadImage reads it off the main
                    // thread and copies the bytes to the cache file.
                    App.startTask(new AsyncReadImage(uri));
                }
                else {
                    Utility.toast(this, "File not available!");
                }
            }
        }
        else if (requestCode == REQUEST_CAMERA) {
            if (resultCode == RESULT_OK) {
                // The capture intent sets no output location, so the camera returns a Bitmap in
                // the "data" extra, which AsyncReadImage compresses to JPEG.
                Bitmap bitmap = (Bitmap) data.getExtras().get("data");
                if (bitmap != null) {
                    App.startTask(new AsyncReadImage(bitmap));
                }
                else {
                    Utility.toast(this, "Picker not available!");
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == REQUEST_PERM_FILE) {
            // grantResults can be empty when the prompt is interrupted, so its length is checked
            // first; each request asks for one permission, so index 0 is the one that matters.
            boolean permissionGranted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            if (permissionGranted) {
                //execute pending tasks
                startPicture();
            }
            else {
                Utility.alert(this, App.appName, "Storage permission denied!", null);
            }
        }
        else if (requestCode == REQUEST_PERM_CAMERA) {
            boolean permissionGranted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            if (permissionGranted) {
                //execute pending tasks
                startCamera();
            }
            else {
                Utility.alert(this, App.appName, "Camera permission denied!", null);
            }
        }
    }

    //WelcomeInput listener
    @Override
    public void onPickerChanged(WelcomeInput source, String selectedString, int selectedIndex) {
        // Only inputCountry registers this listener in onCreate; the check keeps any other source
        // from touching the state field.
        if (source == inputCountry) {
            // Matching ignores case, so "United States" loads the state list; any other country
            // gets a null list. The state text is cleared in both branches so a region from the
            // previous country is not kept.
            if (selectedString.equalsIgnoreCase("united states")) {
                inputState.setPickerList(Utility.getStateList());
                inputState.setInput("");
            }
            else {
                inputState.setPickerList(null);
                inputState.setInput("");
            }
        }
    }

    @Override
    public void onInputChanged(WelcomeInput source, String newValue) {
        if (source == inputPassword) {
            // The trimmed length is compared, so "abc12345" enables both new-password fields while
            // "abc1234", or eight spaces, disables them.
            if (inputPassword.getInput().trim().length() < 8) {
                inputPassword1.setEnabled(false);
                inputPassword2.setEnabled(false);
            }
            else {
                inputPassword1.setEnabled(true);
                inputPassword2.setEnabled(true);
            }
        }
    }

    //set avatar
    private void setAvatar(String imageUrl) {
        // An empty or null URL shows the bundled placeholder instead of starting a Glide load.
        if (!TextUtils.isEmpty(imageUrl)) {
            // The URL passes through Utility.fixImageUrl first, and the placeholder serves as the
            // error image when the load fails.
            Glide.with(this)
                .asBitmap()
                .load(Utility.fixImageUrl(imageUrl))
                .apply(App.getProfileRequestOptions())
                .error(R.drawable.profile_logo)
                .listener(new RequestListener<Bitmap>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                        // Both outcomes hide the spinner; returning false lets Glide go on to put
                        // the error drawable or the loaded bitmap into the view itself.
                        progressImage.setVisibility(View.GONE);
                        return false;
                    }
                    @Override
                    public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                        progressImage.setVisibility(View.GONE);
                        return false;
                    }
                }).into(imageCover);
        }
        else {
            imageCover.setImageResource(R.drawable.profile_logo);
            progressImage.setVisibility(View.GONE);
        }
    }

    //select picker
    public void dialogPicture() {
        final CharSequence items[] = new CharSequence[] { "Camera", "Photo Library" };

        // From Lollipop on, the dialog uses the Material light alert theme; older versions get the
        // default theme.
        AlertDialog.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
            new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert) : new AlertDialog.Builder(this);

        builder.setTitle("Select from");
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int index) {
                // Index 0 is "Camera"; every other index is "Photo Library".
                if (index == 0) {
                    selectCamera();
                }
                else {
                    selectPicture();
                }
            }
        });
        builder.show();
    }

    //open picture
    public void selectPicture() {
        // Without storage read permission a prompt is shown and the picker opens later from
        // onRequestPermissionsResult; with it, the picker opens at once.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.READ_EXTERNAL_STORAGE }, REQUEST_PERM_FILE);
        }
        else {
            startPicture();
        }
    }

    public void startPicture() {
        // ACTION_PICK limited to JPEG images and wrapped in a chooser; the result comes back to
        // onActivityResult under REQUEST_FILE.
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/jpeg");
        try {
            startActivityForResult(Intent.createChooser(intent, "Select Picture"), REQUEST_FILE);
        }
        catch (ActivityNotFoundException e) {
            Utility.toast(this, "File picker app not available");
        }
    }

    //open camera
    public void selectCamera() {
        // Same flow as selectPicture, but for the camera permission.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.CAMERA }, REQUEST_PERM_CAMERA);
        }
        else {
            startCamera();
        }
    }

    public void startCamera() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        try {
            startActivityForResult(intent, REQUEST_CAMERA);
        }
        catch (ActivityNotFoundException e) {
            Utility.toast(this, "Camera app not available!");
        }
    }

    //async read file
    public class AsyncReadImage extends AsyncTask<Object, Object, Boolean> {
        /**
         * Target file in the app cache, set in doInBackground; onPostExecute hands it to imageFile
         * when the copy succeeded.
         */
        private File file = null;
        /**
         * Either a Bitmap from the camera or a Uri from the gallery; any other type makes
         * doInBackground return false.
         */
        private Object source = null;

        public AsyncReadImage(Object source) {
            this.source = source;
        }

        @Override
        public Boolean doInBackground(Object... params) {
            // Every run reuses the same cache path and deletes the earlier copy first, so a new
            // pick replaces the previous image instead of adding files.
            file = new File(getCacheDir(), "file.jpg");
            if (file.exists()) {
                file.delete();
            }
            if (source instanceof Bitmap) {
                return saveBitmap((Bitmap)source);
            }
            else if (source instanceof Uri) {
                return readImage((Uri)source);
            }
            else {
                return false;
            }
        }

        private boolean saveBitmap(Bitmap bitmap) {
            OutputStream output = null;
            try {
                output = new FileOutputStream(file);

                // 100 is the top of the 0 to 100 JPEG quality range that compress accepts.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, output);
                output.flush();
                output.close();
                return true;
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
            finally {
                try {
                    if (output != null) output.close();
                }
                catch (Exception ex) {}
            }
            return false;
        }

        private boolean readImage(Uri uri) {
            InputStream input = null;
            OutputStream output = null;
            try {
                input = getContentResolver().openInputStream(uri);
                output = new FileOutputStream(file);

                // Copies in 10240-byte chunks until read returns -1; each write uses the returned
                // length, so a short last chunk is written exactly.
                byte[] data = new byte[10240];
                int length;
                while ((length = input.read(data, 0, data.length)) != -1) {
                    output.write(data, 0, length);
                }
                output.flush();
                output.close();
                return true;
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
            finally {
                try {
                    // Each stream is closed in its own try, so a failure closing the input still
                    // lets the output close.
                    if (input != null) input.close();
                }
                catch (Exception ex) {}
                try {
                    if (output != null) output.close();
                }
                catch (Exception ex) {}
            }
            return false;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            LoadingDialog.show(ActivityWelcomeProfile.this);
        }

        @Override
        public void onPostExecute(Boolean success) {
            super.onPostExecute(success);

            LoadingDialog.dismiss();

            // The null check guards the unboxing of success.
            if (success != null && success) {
                imageCover.setImageURI(Uri.fromFile(file));
                imageFile = file;
            }
            else {
                // On failure the avatar view is emptied and imageFile cleared, so edit() sends no
                // image part.
                imageCover.setImageBitmap(null);
                imageFile = null;
            }
        }
    }

    //get profile
    private void unget() {
        // Cancels and forgets any profile load in progress; does nothing when none is running.
        if (responseGet != null) {
            responseGet.cancel();
            responseGet = null;
        }
    }

    private void get() {
        // Starting with unget keeps at most one profile load in flight; the loading dialog shown
        // next is dismissed by either callback.
        unget();
        LoadingDialog.show(this);

        String userID = Prefs.getUserID(this);
        String userToken = Prefs.getUserToken(this);

        // The handle is kept in responseGet so onPause can cancel it and onResume can see the
        // cancel through isCanceled().
        responseGet = CaltexApi.apiService().getProfile(userID, userToken);
        responseGet.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                LoadingDialog.dismiss();
                responseGet = null;

                String errorMessage = "";
                try {
                    // A non-200 reply is parsed from the error body, so the server's message in a
                    // failed reply can still reach the alert.
                    ResponseBody body = response.code() == 200 ? response.body() : response.errorBody();
                    JSONObject jso = new JSONObject(body.string());
                    errorMessage = jso.optString("message", "");
                    // A reply whose "success" is missing or false falls through, with its
                    // "message", if any, as the alert text.
                    if (jso.optBoolean("success", false)) {
                        JSONObject data = jso.getJSONObject("data");
                        if (data != null) {
                            // Missing keys become empty strings through optString, so absent
                            // fields clear their inputs.
                            setAvatar(data.optString("avatar", ""));

                            inputFirstName.setInput(data.optString("first_name", ""));
                            inputLastName.setInput(data.optString("last_name", ""));
                            inputPhone.setInput(data.optString("phone", ""));
                            inputCountry.setInput(data.optString("country", ""));
                            inputState.setInput(data.optString("region", ""));
                            inputZip.setInput(data.optString("zipcode", ""));

                            String gender = data.optString("gender", "");
                            if (gender != null && gender.equalsIgnoreCase("male")) {
                                radioGender.setActive(1);
                            }
                            else if (gender != null && gender.equalsIgnoreCase("female")) {
                                radioGender.setActive(0);
                            }
                            else {
                                radioGender.setActive(-1);
                            }

                            // The birthday is split on "-" as year, month, day: for "1990-07-15"
                            // month 7 selects picker index 6, the year input gets "1990" and the
                            // day input "15". Anything that does not split into three parts clears
                            // all three date fields.
                            String birthday = data.optString("birthday", "");
                            String dates[] = birthday.split("-");
                            if (dates.length == 3) {
                                int m = Utility.getInt(dates[1]);
                                // A month outside 1..12 falls back to 1, so the picker index below
                                // stays within the month list.
                                m = m >= 1 && m <= 12 ? m : 1;
                                inputMonth.setIndex(m - 1);
                                inputYear.setInput(dates[0]);
                                inputDay.setInput(dates[2]);
                            }
                            else {
                                inputYear.setInput("");
                                inputMonth.setInput("");
                                inputDay.setInput("");
                            }

                            // The password fields are cleared on every successful load, so no
                            // earlier entry survives a reload.
                            inputPassword.setInput("");
                            inputPassword1.setInput("");
                            inputPassword2.setInput("");
                            return;
                        }
                        errorMessage = "Unable to load profile, invalid data!";
                    }
                }
                catch (Exception ex) {
                    // A parse failure or a missing "data" object lands here and replaces any
                    // server message with a generic one.
                    Log.i("tag", "e: " + ex.getMessage());
                    errorMessage = "Unable to load profile!";
                }

                // The alert always has text: the server message, the specific fallback, or this
                // generic one.
                if (TextUtils.isEmpty(errorMessage)) {
                    errorMessage = "An error occurred, unable to load profile!";
                }
                Utility.alert(ActivityWelcomeProfile.this, pageTitle, errorMessage, null);
            }
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // A load cancelled on leaving the screen is no error.
                if (!call.isCanceled()) Utility.alert(ActivityWelcomeProfile.this, pageTitle, "An error occurred!", null);
                LoadingDialog.dismiss();
            }
        });
    }

    //edit profile
    private void validate() {
        // Values are trimmed before the checks, so whitespace-only entries count as empty.
        String firstName = inputFirstName.getInput().trim();
        String lastName = inputLastName.getInput().trim();
        String phone = inputPhone.getInput().trim();
        String country = inputCountry.getInput().trim();
        String state = inputState.getInput().trim();
        String zip = inputZip.getInput().trim();
        int gender = radioGender.getActive();
        // month is the selected picker index plus one, so it passes the range check below only for
        // indexes 0 to 11.
        int month = inputMonth.getSelectedIndex() + 1;
        int day = Utility.getInt(inputDay.getInput().trim());
        int year = Utility.getInt(inputYear.getInput().trim());
        String password = inputPassword.getInput().trim();
        String password1 = inputPassword1.getInput().trim();
        String password2 = inputPassword2.getInput().trim();

        // Checks run in order and stop at the first failure, which shows one alert and, for most
        // fields, moves focus to that input.
        if (firstName.length() == 0) {
            Utility.alert(this, pageTitle, "Please enter your first name!", null);
            inputFirstName.requestFocus();
        }
        else if (lastName.length() == 0) {
            Utility.alert(this, pageTitle, "Please enter your last name!", null);
            inputLastName.requestFocus();
        }
        else if (phone.length() > 20) {
            Utility.alert(this, pageTitle, "Please enter a valid phone number!", null);
            inputPhone.requestFocus();
        }
        else if (country.length() == 0) {
            Utility.alert(this, pageTitle, "Please enter your country!", null);
        }
        else if (state.length() == 0) {
            // Focus moves to the state field only when the country is not the United States, where
            // the field has no state list.
            Utility.alert(this, pageTitle, "Please enter your state/province!", null);
            if (!country.equalsIgnoreCase("united states")) {
                inputState.requestFocus();
            }
        }
        else if (country.equalsIgnoreCase("united states") && zip.length() == 0) {
            Utility.alert(this, pageTitle, "Please enter your zip code!", null);
            inputZip.requestFocus();
        }
        else if (gender == -1) {
            Utility.alert(this, pageTitle, "Please select your gender!", null);
        }
        else if (month < 1 || month > 12) {
            Utility.alert(this, pageTitle, "Please select your month of birth!", null);
        }
        else if (day < 1 || day > 31) {
            Utility.alert(this, pageTitle, "Please select your day of birth!", null);
        }
        else if (year < 1900 || year > 2010) {
            Utility.alert(this, pageTitle, "Please select your year of birth!", null);
        }
        else if (!Utility.isValidDate(year, month, day)) {
            Utility.alert(this, pageTitle, "Please select a valid date of birth!", null);
        }
        else if (password.length() > 0) {
            if (password.length() < 8) {
                Utility.alert(this, pageTitle, "Please enter your current password, at least 8 characters!", null);
                inputPassword.requestFocus();
            }
            else if (password1.length() == 0) {
                Utility.alert(this, pageTitle, "Please enter your new password!", null);
                inputPassword1.requestFocus();
            }
            else if (password1.length() < 8) {
                Utility.alert(this, pageTitle, "Please enter your new password, at least 8 characters!", null);
                inputPassword1.requestFocus();
            }
            else if (password2.length() == 0) {
                Utility.alert(this, pageTitle, "Please re-enter your new password!", null);
                inputPassword2.requestFocus();
            }
            else if (password2.length() < 8) {
                Utility.alert(this, pageTitle, "Please re-enter your new password, at least 8 characters!", null);
                inputPassword2.requestFocus();
            }
            else if (!password1.equals(password2)) {
                Utility.alert(this, pageTitle, "Password mismatch, please re-enter your new password!", null);
                inputPassword2.requestFocus();
            }
            else if (!Utility.isInternetAvailable(this)) {
                Utility.alert(this, pageTitle, getString(R.string.err_internet_connection), null);
            }
            else {
                edit(firstName, lastName, phone, country, state, zip, gender, day, month, year, password, password1);
            }
        }
        else {
            if (!Utility.isInternetAvailable(this)) {
                Utility.alert(this, pageTitle, getString(R.string.err_internet_connection), null);
            }
            else {
                // Without a current password the new-password fields are disabled before sending;
                // the current and first new password values are still passed to edit as read.
                inputPassword1.setEnabled(false);
                inputPassword2.setEnabled(false);

                edit(firstName, lastName, phone, country, state, zip, gender, day, month, year, password, password1);
            }
        }
    }

    //edit profile
    private void unedit() {
        if (responseEdit != null) {
            responseEdit.cancel();
            responseEdit = null;
        }
    }

    /**
     * day comes before month in this parameter list; validate passes them in that order.
     */
    private void edit(
        String firstName, String lastName, String phone, String country, String state, String zip, int gender, int day, int month, int year,
        String password, String password1) {

        // Any earlier edit call is cancelled first, so at most one edit is in flight; the loading
        // dialog is dismissed by whichever callback fires.
        unedit();
        LoadingDialog.show(this);

        String userID = Prefs.getUserID(this);
        String userToken = Prefs.getUserToken(this);

        MultipartBody.Part file = null;
        // The image part is built only when a new avatar was picked; otherwise null is passed in
        // its place.
        if (imageFile != null) {
            RequestBody reqFile = RequestBody.create(MediaType.parse("image/jpg"), imageFile);
            file = MultipartBody.Part.createFormData("image", imageFile.getName(), reqFile);
        }

        // Each text value goes as its own form-data part. Gender 1 becomes "Male", 0 "Female" and
        // any other value an empty string; day and month are zero-padded to two digits and the
        // year to four, so 7 becomes "07" and 1990 stays "1990".
        responseEdit = CaltexApi.apiService().editProfile(
            RequestBody.create(MultipartBody.FORM, userID),
            RequestBody.create(MultipartBody.FORM, userToken),
            RequestBody.create(MultipartBody.FORM, firstName),
            RequestBody.create(MultipartBody.FORM, lastName),
            RequestBody.create(MultipartBody.FORM, phone),
            RequestBody.create(MultipartBody.FORM, country),
            RequestBody.create(MultipartBody.FORM, state),
            RequestBody.create(MultipartBody.FORM, zip),
            RequestBody.create(MultipartBody.FORM, gender == 1 ? "Male" : gender == 0 ? "Female" : ""),
            RequestBody.create(MultipartBody.FORM, String.format("%02d", day)),
            RequestBody.create(MultipartBody.FORM, String.format("%02d", month)),
            RequestBody.create(MultipartBody.FORM, String.format("%04d", year)),
            RequestBody.create(MultipartBody.FORM, password),
            RequestBody.create(MultipartBody.FORM, password1),
            file);

        responseEdit.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                LoadingDialog.dismiss();

                String errorMessage = "";
                try {
                    // As in get(), a non-200 reply is read from the error body.
                    ResponseBody body = response.code() == 200 ? response.body() : response.errorBody();
                    JSONObject jso = new JSONObject(body.string());
                    errorMessage = jso.optString("message", "");
                    // With "success" true, an "error" flag of true shows the message and keeps the
                    // screen open; otherwise the "Profile Updated" alert carries a Runnable that
                    // calls finish().
                    if (jso.optBoolean("success", false)) {
                        boolean error = jso.optBoolean("error", false);
                        // An empty server message on success is replaced with a default
                        // confirmation text.
                        if (TextUtils.isEmpty(errorMessage)) {
                            errorMessage = "Your profile has been successfully updated!";
                        }

                        if (error) {
                            Utility.alert(ActivityWelcomeProfile.this, pageTitle, errorMessage, null);
                        }
                        else {
                            Utility.alert(ActivityWelcomeProfile.this, "Profile Updated", errorMessage, new Runnable() {
                                @Override
                                public void run() {
                                    finish();
                                }
                            });
                        }
                        // Returning here skips the failure alert and the password clearing below.
                        return;
                    }
                }
                catch (Exception ex) {
                    Log.i("tag", "e: " + ex.getMessage());
                    errorMessage = "Unable to update profile!";
                }

                if (TextUtils.isEmpty(errorMessage)) {
                    errorMessage = "An error occurred, unable to update profile!";
                }
                Utility.alert(ActivityWelcomeProfile.this, pageTitle, errorMessage, null);
                // After a failed update the current password and its repetition are cleared, while
                // inputPassword1 keeps its text.
                inputPassword.setInput("");
                inputPassword2.setInput("");
            }
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // Any transport failure gets the same generic alert and the same password clearing
                // as a failed reply.
                Utility.alert(ActivityWelcomeProfile.this, pageTitle, "An error occurred!", null);
                inputPassword.setInput("");
                inputPassword2.setInput("");
                LoadingDialog.dismiss();
            }
        });
    }
}
