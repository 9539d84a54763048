/*
 * Shows a full-screen splash, then routes either to login or straight to the user list. If storage
 * read and write permissions are both missing, it asks for them and waits for the answer in
 * onRequestPermissionsResult. Otherwise a Runnable posted with a 1500 ms delay does the routing.
 * In both paths an empty stored "userid" opens LoginActivity. A non-empty one loads the saved
 * cookie, csrf, user id and session id into InstaProcess and opens UserList. A refused permission
 * shows a toast and finishes the splash.
 */
package com.beltefen.forinstagrall;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.WindowManager;
import android.widget.Toast;

public class SplashActivity extends AppCompatActivity {

    String loginValue;
    /**
     * Runs the delayed start of the next screen. Cleared in onDestroy, so leaving the splash
     * early starts nothing.
     */
    Handler handler = new Handler();

    /**
     * Request code for the permission dialog, matched again in onRequestPermissionsResult.
     */
    public static int REQUEST_HOME_PAGE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_splash);

        loginValue = Helper.getStringPreference(SplashActivity.this, "value");

        // Both checks must fail for the request to be made. If either permission is already
        // granted, the timed path runs without asking.
        if ((ContextCompat.checkSelfPermission(SplashActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) &&
                (ContextCompat.checkSelfPermission(SplashActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {

            ActivityCompat.requestPermissions(SplashActivity.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_HOME_PAGE);

        } else {

            int SPLASH_TIME_OUT = 1500;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {

                    // A non-empty "userid" counts as a saved session; the Login task in
                    // LoginActivity writes this key after a successful login.
                    if (Helper.getStringPreference(SplashActivity.this, "userid").equals("")) {
                        Intent i = new Intent(SplashActivity.this, LoginActivity.class);
                        finish();
                        startActivity(i);
                        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
                    } else {

                        InstaProcess.setCookies(Helper.getStringPreference(SplashActivity.this, "cooki"));
                        InstaProcess.setCsrf(Helper.getStringPreference(SplashActivity.this, "csrf"), null);
                        InstaProcess.setDs_user_id(Helper.getStringPreference(SplashActivity.this, "userid"));
                        InstaProcess.setSessionId(Helper.getStringPreference(SplashActivity.this, "sessionid"));

                        Intent i = new Intent(SplashActivity.this, UserList.class);
                        finish();
                        startActivity(i);
                        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
                    }
                }
            }, SPLASH_TIME_OUT);
        }
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        try {
            if (requestCode == REQUEST_HOME_PAGE) {
                // Indexes 0 and 1 follow the order of the requested array: read, then write. If
                // the request is interrupted the arrays can be empty, so indexing throws and the
                // catch below shows its toast.
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {

                    if (Helper.getStringPreference(SplashActivity.this, "userid").equals("")) {
                        Intent i = new Intent(SplashActivity.this, LoginActivity.class);
                        finish();
                        startActivity(i);
                        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
                    } else {

                        InstaProcess.setCookies(Helper.getStringPreference(SplashActivity.this, "cooki"));
                        InstaProcess.setCsrf(Helper.getStringPreference(SplashActivity.this, "csrf"), null);
                        InstaProcess.setDs_user_id(Helper.getStringPreference(SplashActivity.this, "userid"));
                        InstaProcess.setSessionId(Helper.getStringPreference(SplashActivity.this, "sessionid"));

                        Intent i = new Intent(SplashActivity.this, UserList.class);
                        finish();
                        startActivity(i);
                    }

                } else {
                    Helper.showToast(SplashActivity.this, "Please allow permission to enjoy this app", Toast.LENGTH_LONG);
                    // Without both grants the splash closes instead of routing on.
                    finish();
                }
            }
        } catch (Exception e) {
            Helper.showToast(SplashActivity.this, "Please allow permission to enjoy this app, try later or restart app", Toast.LENGTH_LONG);
        }
    }
}
