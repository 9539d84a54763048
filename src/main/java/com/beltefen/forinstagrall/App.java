/*
 * Application subclass that starts ClipService when the process is created, keeps a static
 * reference for getApp(), and lazily builds one shared FBhelper.
 */
package com.beltefen.forinstagrall;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

public class App extends Application {

    private FBhelper fBhelper;
    private static App myApplication;
    public static App getApp() {
        return myApplication;

    }


    @Override
    public void onCreate() {
        super.onCreate();

       startService(new Intent(this,ClipService.class) );
        // Assigned after startService, so getApp() returns null until onCreate reaches this line.
        myApplication = this;
    }



    /**
     * Synchronized so concurrent first calls still build only one FBhelper from the application
     * context.
     */
    public synchronized FBhelper getHelper() {
        if (fBhelper == null) {
            fBhelper = new FBhelper(getApplicationContext());
        }
        return fBhelper;
    }


    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }

}
