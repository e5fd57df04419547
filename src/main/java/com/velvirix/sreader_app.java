/*
 * Enables multidex before other classes load. After the base setup it initializes the two imported
 * social SDKs, TU and CrUtil with the application context.
 */
package com.velvirix;

import android.content.Context;
import android.support.multidex.MultiDex;

import com.facebook.FacebookSdk;
import com.miverix.ExApp;
import com.miverix.crash.CrUtil;
import com.miverix.debug.DebugUtil;
import com.miverix.tracking.TU;
import com.vk.sdk.VKSdk;

public class sreader_app extends ExApp {
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Must run in attachBaseContext, before onCreate, so that classes in secondary dex files
        // can be found.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Context ctx = getApplicationContext();
        FacebookSdk.sdkInitialize(ctx);
        FacebookSdk.setIsDebugEnabled( DebugUtil.isDebugBuild() );
        VKSdk.initialize(ctx);
        TU.init(this);
        CrUtil.init(getApplicationContext());
    }
}
