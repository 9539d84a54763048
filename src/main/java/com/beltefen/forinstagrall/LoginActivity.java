/*
 * Signs the user in with a username and password, or hands off to the WebView login screen. On
 * start it reads the "value" preference. When that is "true", the saved cookie, csrf, user id and
 * session id go into InstaProcess and UserList opens without showing the form. Otherwise the login
 * button checks both fields and the network, then runs the Login task. That task calls
 * InstaProcess.login off the main thread and passes its answer back through the shared resp field.
 * On a "true" answer the session values are saved to preferences, where this activity and
 * SplashActivity read them back.
 */
package com.beltefen.forinstagrall;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

public class LoginActivity extends AppCompatActivity {

    EditText edtUsername, edtPassword;
    TextView txtLogin, txtLoginFb;
    private ProgressDialog progress;
    /**
     * The click handler sets strUsername and strPassword before the Login task starts, and the
     * task reads them. resp carries the task's answer from doInBackground to onPostExecute,
     * because doInBackground returns null.
     */
    String resp, strUsername, strPassword, loginValue;
    /**
     * Assigned in onCreate to the most recently created instance, and cleared when that instance
     * is destroyed.
     */
    public static Activity loginActivity;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        loginActivity = this;

        // LoginWithFB writes "true" under this key once its cookie check passes. The Login task
        // below stores the session values but not this key.
        loginValue = Helper.getStringPreference(LoginActivity.this, "value");

        initview();

        Typeface custom_font = Typeface.createFromAsset(getAssets(), "billabong.ttf");
        TextView title_txt = (TextView) findViewById(R.id.title_txt);
        title_txt.setTypeface(custom_font);

        // Restores the same four values the Login task saves, under the same preference keys, so
        // InstaProcess has a session before UserList starts.
        if (loginValue.equals("true")) {
            InstaProcess.setCookies(Helper.getStringPreference(LoginActivity.this, "cooki"));
            InstaProcess.setCsrf(Helper.getStringPreference(LoginActivity.this, "csrf"), null);
            InstaProcess.setDs_user_id(Helper.getStringPreference(LoginActivity.this, "userid"));
            InstaProcess.setSessionId(Helper.getStringPreference(LoginActivity.this, "sessionid"));

            Intent i = new Intent(LoginActivity.this, UserList.class);
            // finish comes before startActivity so this screen leaves the back stack. The activity
            // is not yet destroyed at this point, so the start still goes through.
            finish();
            startActivity(i);
            overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
        }
    }

    private void initview() {
        getSupportActionBar().hide();
        edtUsername = (EditText) findViewById(R.id.edt_username);
        edtPassword = (EditText) findViewById(R.id.edt_password);
        txtLogin = (TextView) findViewById(R.id.txt_login);
        txtLoginFb = (TextView) findViewById(R.id.txt_login_fb);

        txtLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Only the emptiness check trims, so the stored username and password keep any
                // surrounding spaces. The username is checked first, so when both fields are empty
                // only the username field shows an error.
                if (edtUsername.getText().toString().trim().equals("")) {
                    edtUsername.setError("Enter username");
                } else if (edtPassword.getText().toString().trim().equals("")) {
                    edtPassword.setError("Enter password");
                } else {
                    strUsername = edtUsername.getText().toString();
                    strPassword = edtPassword.getText().toString();
                    // With no network, no task is started and only a toast appears.
                    if (Helper.isNetwork(LoginActivity.this)) {
                        new Login().execute();
                    } else
                        Helper.showToast(LoginActivity.this, getString(R.string.internet_problem), Toast.LENGTH_LONG);
                }
            }
        });

        txtLoginFb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The password form finishes once the WebView screen starts, so pressing back
                // there does not return here.
                Intent in = new Intent(LoginActivity.this, LoginWithFB.class);
                startActivity(in);
                overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
                finish();
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Only the instance held in the static field clears it. An older instance destroyed after
        // a newer one was created leaves the newer reference in place.
        if (loginActivity == this)
            loginActivity = null;
        super.onDestroy();
    }

    private class Login extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The dialog is kept in the outer field so onPostExecute can dismiss it.
            progress = new ProgressDialog(LoginActivity.this);
            progress.setMessage("Loading...");
            progress.setIndeterminate(true);
            progress.show();
        }

        @Override
        protected String doInBackground(String... args) {
            try {
                // If login throws, resp becomes null, so no earlier attempt's outcome is shown.
                // onPostExecute then throws on equals and falls into the catch that shows the
                // generic message.
                resp = InstaProcess.login(strUsername, strPassword);
            } catch (Exception e) {
                e.printStackTrace();
                resp = null;
            }
            // The returned value is not used; onPostExecute reads resp instead.
            return null;
        }

        @Override
        protected void onPostExecute(String result) {

            try {
                // Dismiss runs first, so the dialog closes whatever the answer is, even before the
                // exception a null resp causes.
                progress.dismiss();
                // The switch below has an empty "1.0" case, so only this toast shows.
                if (resp.equals("1.0")) {
                    Helper.showToast(LoginActivity.this, "User not found", Toast.LENGTH_LONG);
                }
                switch (resp) {
                    case "true":

                        // setStringPreference takes the value before the key, as the "value" call
                        // in LoginWithFB shows. These keys match the ones read in onCreate and
                        // SplashActivity.
                        Helper.setStringPreference(LoginActivity.this, InstaProcess.getCookies(), "cooki");
                        Helper.setStringPreference(LoginActivity.this, InstaProcess.getCsrf(), "csrf");
                        Helper.setStringPreference(LoginActivity.this, InstaProcess.getDs_user_id(), "userid");
                        Helper.setStringPreference(LoginActivity.this, InstaProcess.getSessionid(), "sessionid");

                        Helper.showToast(LoginActivity.this, "Login successful", Toast.LENGTH_LONG);

                        // Start a new activity
                        Intent i = new Intent(LoginActivity.this, UserList.class);
                        finish();
                        startActivity(i);
                        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
                        break;
                    case "false":
                        Helper.showToast(LoginActivity.this, "Incorrect Username / Password", Toast.LENGTH_LONG);
                        break;
                    case "1.0":
                        break;
                    // Any answer other than "true", "false" or "1.0" ends here.
                    default:
                        Helper.showToast(LoginActivity.this, "\"Problem occured! Try login/access using Instagram app and then try again\"", Toast.LENGTH_LONG);
                        break;
                }

            } catch (Exception e) {
                Helper.showToast(LoginActivity.this, "\"Problem occured! Try login/access using Instagram app and then try again\"", Toast.LENGTH_LONG);
            }

        }
    }
}
