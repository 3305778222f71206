/*
 * Runs the signup screen. onCreate binds the fields, filters nickname input and wires the signup
 * and cancel buttons. start() runs off the UI thread: it checks the fields, sends the request,
 * leaves the outcome in errorMessage or response, and then posts RegisterResultRunnable to the UI
 * thread. These fields are package-visible so the helper listeners and runnables can read them.
 */
package com.lannoren.happy2011;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.InputFilter;
import android.widget.DatePicker;
import android.widget.EditText;

import java.util.Locale;
import java.util.Properties;

/**
 * Creates an account on the online store.
 */
public class OSLWRegister extends Activity {

    ProgressDialog progressDialog;
    Runnable signupTask = new RegisterStartRunnable(this);
    /**
     * Empty means no local validation error.
     */
    String errorMessage = "";
    /**
     * Null until a request has been sent, and stays null when a field is empty.
     */
    Properties response;
    EditText nickField;
    EditText passwordField;
    EditText emailField;
    private DatePicker dobPicker;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.register);
        nickField = (EditText) findViewById(R.id.nick);
        nickField.setFilters(new InputFilter[] {new UsernameFilter(this)});
        passwordField = (EditText) findViewById(R.id.password);
        emailField = (EditText) findViewById(R.id.email);
        dobPicker = (DatePicker) findViewById(R.id.dob);
        findViewById(R.id.signup).setOnClickListener(new RegisterClickListener(this));
        findViewById(R.id.cancel).setOnClickListener(new CloseClickListener(this));
    }

    // background part of the signup
    void start() {
        // Both are reset so an earlier attempt's outcome is not read again.
        errorMessage = "";
        response = null;
        String nick = getFieldText(nickField);
        String password = getFieldText(passwordField);
        String email = getFieldText(emailField);
        // The values are trimmed, so a field holding only spaces counts as empty.
        if (nick.length() == 0 || password.length() == 0 || email.length() == 0)
            errorMessage = getString(R.string.fillall);
        else
            response = OSLWPubStore.request(null, OSLWPubStore.url("signup", "u", nick, "p", password, "e", email,
                    "dob", String.format(Locale.US, "%04d-%02d-%02d", dobPicker.getYear(), dobPicker.getMonth() + 1,
                    dobPicker.getDayOfMonth())));
        // The result is posted on both paths, with the validation error and with the server
        // response.
        runOnUiThread(new RegisterResultRunnable(this));
    }

    void showMessage(String message) {
        TagMatcher.showAlert(this, getString(R.string.signup), R.drawable.warning, message);
    }

    static String getFieldText(EditText field) {
        return field.getText().toString().trim();
    }
}
