/*
 * Collects a bug report, free-text comments plus device details and a zip of the app's log files,
 * and uploads it to the bug-report URL. The bottom-bar submit button stays disabled until the
 * comment box holds non-blank text. Pressing it uploads at once if an email address is already on
 * record; otherwise a dialog asks for one, the address is saved via an account-update call on a
 * worker thread, and only after a status-200 reply is the upload started from the UI thread. The
 * report response decides between a success alert that closes the screen and an error alert that
 * leaves it open.
 */
package com.branevia.mobile.activities;

import android.os.Bundle;
import android.support.v4.widget.TextViewCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.branevia.mobile.R;
import com.branevia.mobile.api.API;
import com.branevia.mobile.api.APIResponse;
import com.branevia.mobile.i18n.StringUtil;
import com.branevia.mobile.logging.Report;
import com.branevia.mobile.utils.ApplicationSettings;
import com.branevia.mobile.utils.PLog;
import com.branevia.mobile.utils.ui.ViewUtils;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;
import org.zeroturnaround.zip.ZipUtil;

public class IFSendBugActivity extends IFActivity implements IFActivity.Navigation {
    /**
     * Shared with the email dialog's submit listener and the report-response alerts, which dismiss
     * it.
     */
    private IFDialogue dialogue;
    private EditText commentsText;
    /**
     * Starts from the stored setting, and becomes true only after the server accepts a new
     * address; it decides whether a tap uploads or asks for an email first.
     */
    private boolean hasEmail;
    /**
     * Set from the dialog's text field on each submit tap and read by the validator and the update
     * request.
     */
    private String emailAddress;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_if_send_bug);
        initUI(STYLE_BACK_AND_BOTTOMBAR_BUTTON_ONLY, IFToolBox.getString(this, R.string.SR_window_title), IFToolBox.getString(this, R.string.sm_bug_report_submit), false, this);
        setAppearance("slideAnimation");
        initComponents();
    }

    private void initComponents() {
        dialogue = getDefaultIFDialogue();
        commentsText = (EditText) findViewById(R.id.commentsText);
        commentsText.setTypeface(ViewUtils.getDefaultLightTypeFace(this));

        hasEmail = ApplicationSettings.getHasEmailAddress(this);

        // Starts disabled because the comment box begins empty.
        disableBottomBarButton();
        commentsText.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                //to disabled the send log when empty text
                if (s.toString().trim().length() > 0) {
                    enableBottomBarButton();
                } else {
                    disableBottomBarButton();
                }
            }
        });
    }

    @Override
    public void onBackIconClicked() {
        navigateBack();
    }

    @Override
    public void onCartIconClicked() {

    }

    @Override
    public void onButtonClicked() {
        if (hasEmail) {
            uploadLog();
        } else {
            getUserEmail();
        }
    }

    private void getUserEmail(){
        String title = IFToolBox.getString(this, R.string.ph_no_email_title);
        RelativeLayout content = new RelativeLayout(this);
        int px = IFToolBox.getPX(this, 8);
        int pxPad = IFToolBox.getPX(this, 10);

        LinearLayout wrapper = new LinearLayout(this);
        wrapper.setOrientation(LinearLayout.VERTICAL);
        wrapper.setPadding(0, pxPad, 0, pxPad);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        params.setMargins(0, px, 0, px);


        TextView hint = new TextView(this);
        hint.setTypeface(ViewUtils.getDefaultTypeFace(this));
        TextViewCompat.setTextAppearance(hint, R.style.info_first_dialogue_labels);
        hint.setText(IFToolBox.getString(this, R.string.ph_no_email_message));
        wrapper.addView(hint, params);

        // Final so the click listener below can read its text and set errors on it.
        final EditText email = buildEditText(this);
        wrapper.addView(email,params);

        Button submit = buildButton(this, BUTTON_THEMED);
        submit.setText(IFToolBox.getString(this, R.string.pfw_update));
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                emailAddress = email.getText().toString();
                // Blank input gets the empty-email error; non-blank input that fails the pattern
                // gets the invalid-format error; only a match closes the dialog and sends the
                // update.
                if ("".equals(emailAddress.trim())) {
                    email.setError(StringUtil.getString(R.string.evw_empty_email));
                    email.requestFocus();
                } else if (isEmailSemanticValid()) {
                    dialogue.dismiss();
                    updateEmail();
                } else {
                    email.setError(StringUtil.getString(R.string.evw_invalid_format_title));
                    email.requestFocus();
                }
            }
        });
        wrapper.addView(submit, params);
        content.addView(wrapper, params);
        dialogue.newDialogue(title, content, IFDialogue.DIALOGUE_DEFAULT);
    }

    private boolean isEmailSemanticValid() {
        Pattern emailPattern = Pattern.compile("\\b[\\w.%-]+@[-.\\w]+\\.[A-Za-z]{2,4}\\b");
        return emailPattern.matcher(emailAddress).matches();
    }

    private void updateEmail(){
        PLog.e("Valid");
        showLoader(IFToolBox.getString(this, R.string.pfw_saving));
        final HashMap<String, String> params = new HashMap<>();
        params.put("emailaddress", emailAddress);
        params.put("sessionKey", ApplicationSettings.getSessionKey(this));
        params.put("ppverifiedparker", ApplicationSettings.getVerificationKey(this));
        // The account update runs off the UI thread, so parseUpdateEmail also runs on this worker
        // thread and must post any UI work back.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                APIResponse response = API.updateAccountInfo(params);
                parseUpdateEmail(response);
            }
        });
        t.start();
    }

    /**
     * Succeeds only when the JSON body carries status 200; a null body, any other status, or an
     * exception such as a missing status key all end in onError.
     */
    private void parseUpdateEmail(APIResponse response) {
        JSONObject jsonResponse = response.response;
        if (jsonResponse != null) {
            try {
                if (jsonResponse.getInt("status") == 200) {
                    // Switching to the UI thread before setting the flag and starting the upload,
                    // which shows a loader and touches views.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            hasEmail = true;
                            ApplicationSettings.setHasEmailAddress(IFSendBugActivity.this, hasEmail);
                            uploadLog();
                        }
                    });
                } else
                    onError();
            } catch (Exception e) {
                onError();
            }
        } else
            onError();
    }

    private void onError(){
        // Posts to the UI thread, so it can be called from the worker thread or the upload
        // callback.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                cancelLoader();
                showError(ERROR_API);
            }
        });
    }

    private String getFormattedComment() {
        String json;
        try {
            // Indents with 4 spaces for readability; if that throws, the compact form is used
            // instead.
            json = ViewUtils.getPhoneDetails().toString(4);
        } catch (JSONException e) {
            PLog.e("JSON Error", "Error: " + e.getMessage());
            json = ViewUtils.getPhoneDetails().toString();
        }
        // With the comment "crash" this gives "crash\n\n Phone Details: \n\n{...}"; with an empty
        // box only the details section remains. length() counts spaces, so a blank-but-nonempty
        // comment still leads the text.
        return commentsText.length() > 0 ? commentsText.getText().toString() + "\n\n Phone Details: \n\n" + json : "Phone Details: \n\n" + json;
    }

    private void uploadLog(){
        // Guards the upload so it only proceeds once an address is known, whether from settings or
        // a successful update.
        if (hasEmail) {
            showLoader(IFToolBox.getString(this, R.string.sm_bug_report_sending));
            try {
                String comment = getFormattedComment();
                String serverMode = "Production";
                URL destination = new URL(getString(R.string.bug_report_url));
                File logs = new File(getApplicationContext().getFilesDir(), "logs");
                // Makes sure the directory exists before its files are listed for the archive.
                logs.mkdirs();
                // The zip goes in the logs directory's parent so it is not inside the folder being
                // packed; the name uses whole seconds, e.g. 12345678 ms gives "debug_12345.zip".
                File zip = new File(logs.getParentFile(), "debug_" + System.currentTimeMillis() / 1000 + ".zip");
                ZipUtil.packEntries(logs.listFiles(), zip);
                new Report()
                        .to(destination)
                        .field("id", ApplicationSettings.getParkerId(this))
                        .field("appname", getString(R.string.app_name))
                        .field("servermode", serverMode)
                        .field("comment", comment)
                        .field("whitelabeloperatorid", String.valueOf(ApplicationSettings.getOperatorId(this)))
                        .field("versionnumber", "6.2.2")
                        .field("file", zip)
                        .send(new Callback() {
                            @Override
                            public void onFailure(Call call, IOException e) {
                                e.printStackTrace();
                                onError();
                            }

                            @Override
                            public void onResponse(Call call, Response response) throws IOException {
                                handleReportResponse(response);
                            }
                        });
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        }
    }

    private void handleReportResponse(Response response){
        // Ends the upload loader before either alert is shown.
        this.cancelLoader();
        try {
            // The body is read here only to log it.
            Log.i("LOG_RESPONSE",response.body().string());
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Success offers an OK that dismisses the alert and closes the screen; failure shows an
        // alert with no action, leaving the comment in place for another try.
        if(response.isSuccessful()) {
            IFToolBox.showAlertDialog(this, dialogue,
                    IFToolBox.getString(this, R.string.sm_send_report_success_title),
                    IFToolBox.getString(this, R.string.sm_send_report_success_message),
                    IFToolBox.getString(this, R.string.ok), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialogue.dismiss();
                            safeFinish();
                        }
                    });
        }else {
            PLog.i("Log upload failed.");
            IFToolBox.showAlertDialog(this, dialogue,
                    IFToolBox.getString(this, R.string.sm_send_report_error_title),
                    IFToolBox.getString(this, R.string.sm_send_report_error_message),
                    IFToolBox.getString(this, R.string.ok), null);
        }
       // Closed after both outcomes so the response's resources are released.
       response.close();
    }


    @Override
    public void onMenuIconClicked() {

    }

    @Override
    public void navigateBack() {
        safeFinish();
    }
}
