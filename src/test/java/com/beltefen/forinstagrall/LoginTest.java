/*
 * Robolectric tests for start-up routing, the login form and the web page login. They check
 * results only through side effects: intents queued on the application shadow, toasts, the shared
 * preferences and the static InstaProcess fields. The splash screen is pushed past its delay by
 * idling the main looper for 1500 ms with the storage permissions granted. Login tasks are awaited
 * with waitForStarted and waitForToast.
 */
package com.beltefen.forinstagrall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Jobs 1 to 3: start and routing, the login form, and the web page login. */
public class LoginTest extends StandInTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private SplashActivity splashAfterDelay() {
        // With both permissions already granted, the splash goes straight to its delayed routing
        // instead of asking for them.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        // Advancing the paused looper clock by 1500 ms lets the splash's delayed routing step run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        return splash;
    }

    @Test
    public void startOpensLoginWithoutSessionAndUserListWithOne() {
        // ClipService must already be queued as started before any screen is built.
        assertEquals(ClipService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        SplashActivity splash = splashAfterDelay();
        // With no stored session, routing goes to LoginActivity and the splash finishes.
        assertEquals(LoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());

        // Storing all four keys makes the next start count as logged in, and the splash must copy
        // them into InstaProcess, as checked below.
        Helper.setStringPreference(app, "c=1", "cooki");
        Helper.setStringPreference(app, "tok", "csrf");
        Helper.setStringPreference(app, "7", "userid");
        Helper.setStringPreference(app, "s7", "sessionid");
        splashAfterDelay();
        assertEquals(UserList.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals("c=1 tok 7 s7", InstaProcess.getCookies() + " " + InstaProcess.getCsrf() + " "
                + InstaProcess.getDs_user_id() + " " + InstaProcess.getSessionid());
    }

    @Test
    public void refusedPermissionToastsAndCloses() {
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        // Calls the result directly with both permissions denied; the splash must then toast and
        // finish.
        splash.onRequestPermissionsResult(SplashActivity.REQUEST_HOME_PAGE, new String[2],
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals("Please allow permission to enjoy this app", ShadowToast.getTextOfLatestToast());
        assertTrue(splash.isFinishing());
        // Building the splash without granted permissions makes it ask for them, which Robolectric
        // records as one REQUEST_PERMISSIONS activity, and nothing may follow it.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(app).getNextStartedActivity().getAction());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    private LoginActivity login(String username, String password) {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        login.edtUsername.setText(username);
        login.edtPassword.setText(password);
        // The click returns at once and the login runs in the background, so callers wait for its
        // outcome.
        login.txtLogin.performClick();
        return login;
    }

    @Test
    public void rightPasswordStoresSessionAndOpensUserList() throws Exception {
        login("alice", "alice-pass");
        assertEquals(UserList.class.getName(), waitForStarted().getComponent().getClassName());
        // alice's ds_user_id is "1", and the full cookie string containing sessionid is stored
        // under "cooki".
        assertEquals("1", Helper.getStringPreference(app, "userid"));
        assertFalse(Helper.getStringPreference(app, "sessionid").isEmpty());
        assertTrue(Helper.getStringPreference(app, "cooki").contains("sessionid="));
    }

    @Test
    public void wrongPasswordUnknownUserAndEmptyFields() throws Exception {
        login("alice", "wrong");
        waitForToast("Incorrect Username / Password");
        login("nobody", "x");
        waitForToast("User not found");

        // A password of one space counts as empty: the field shows "Enter password" and no
        // activity is started.
        LoginActivity empty = login("alice", " ");
        assertEquals("Enter password", ((EditText) empty.findViewById(R.id.edt_password)).getError().toString());
        // Idling first lets any late task run before the test checks that nothing was queued.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void storedWebLoginSkipsTheForm() {
        // The value "true" marks a finished web login, so LoginActivity must skip its form, copy
        // userid into InstaProcess and open UserList.
        Helper.setStringPreference(app, "true", "value");
        Helper.setStringPreference(app, "3", "userid");
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        assertTrue(login.isFinishing());
        assertEquals(UserList.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals("3", InstaProcess.getDs_user_id());
    }

    @Test
    public void webLoginStoresTheSessionOnceCookiesHoldOne() throws Exception {
        LoginWithFB page = Robolectric.setupActivity(LoginWithFB.class);
        WebView webView = page.findViewById(R.id.webView);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        String url = "https://www.instagram.com/";

        client.shouldOverrideUrlLoading(webView, "https://play.google.com/store/apps/details?id=com.instagram.android");
        assertEquals("market://details?id=com.instagram.android", shadowOf(app).getNextStartedActivity().getDataString());
        // A Facebook OAuth dialog URL must make the page load the Instagram login page instead.
        client.shouldOverrideUrlLoading(webView, "https://m.facebook.com/v2.2/dialog/oauth?channel=x");
        assertEquals("https://www.instagram.com/accounts/login/", shadowOf(webView).getLastLoadedUrl());

        // A cookie without sessionid and ds_user_id fails validateCookie, so the page stays open.
        CookieManager.getInstance().setCookie(url, "csrftoken=abc");
        client.shouldOverrideUrlLoading(webView, url);
        assertFalse(page.isFinishing());

        // A login call supplies real session cookies, which are copied into the WebView's
        // CookieManager one at a time; splitting on "; " matches how receivedCookies joins them.
        assertEquals("true", InstaProcess.login("bob", "bob-pass"));
        for (String cookie : InstaProcess.getCookies().split("; ")) {
            CookieManager.getInstance().setCookie(url, cookie);
        }
        // Now validateCookie passes: the page must store "true" and bob's userid "2", finish, and
        // open UserList.
        client.shouldOverrideUrlLoading(webView, url);
        assertTrue(page.isFinishing());
        assertEquals("true", Helper.getStringPreference(app, "value"));
        assertEquals("2", Helper.getStringPreference(app, "userid"));
        assertEquals(UserList.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
