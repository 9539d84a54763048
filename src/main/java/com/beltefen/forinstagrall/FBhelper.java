/*
 * Keeps a context only for the cookie sync setup on older platforms. createCookieManager turns on
 * cookie acceptance for the process-wide CookieManager. validateCookie checks a WebView cookie
 * string by parsing it with InstaProcess.cookieValue.
 */
package com.beltefen.forinstagrall;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

/**
 * Cookie helpers for the web page login of LoginWithFB.
 */
public class FBhelper {

    private final Context context;

    public FBhelper(Context context) {
        this.context = context;
    }

    /**
     * Lets the login page's WebView keep the cookies that the site sets.
     */
    @SuppressWarnings("deprecation")
    public void createCookieManager(Activity activity) {
        // Below Lollipop, CookieSyncManager has to be created before CookieManager is used; from
        // Lollipop on this step is not needed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            CookieSyncManager.createInstance(context);
        }
        CookieManager.getInstance().setAcceptCookie(true);
    }

    /**
     * True when the cookies hold a logged-in session: a sessionid and a ds_user_id.
     */
    public boolean validateCookie(String cookies) {
        // Example: "csrftoken=abc" gives false, "sessionid=s; ds_user_id=2" gives true, and an
        // empty value such as "sessionid=" also gives false.
        return cookies != null
                && !TextUtils.isEmpty(InstaProcess.cookieValue(cookies, "sessionid"))
                && !TextUtils.isEmpty(InstaProcess.cookieValue(cookies, "ds_user_id"));
    }
}
