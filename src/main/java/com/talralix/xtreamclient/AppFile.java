/*
 * Application subclass whose onCreate only calls the superclass and adds nothing.
 */
package com.talralix.xtreamclient;

import android.app.Application;

public class AppFile extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
    }


}
