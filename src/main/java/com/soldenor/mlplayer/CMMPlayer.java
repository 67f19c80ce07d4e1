/*
 * Application subclass that performs process-wide setup once at startup: the native library, push
 * and analytics, the cache directory, the CMGlobal instance, the image pipeline, and the database
 * helper handed to the XMPP connection. It also owns a lazily built HTTP caching proxy shared
 * through getProxy, and onTerminate releases the helper and closes the connection.
 */
package com.soldenor.mlplayer;

import android.app.Application;
import android.content.Context;

import cn.jpush.android.api.JPushInterface;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.umeng.analytics.MobclickAgent;
import com.soldenor.mlplayer.hudong.XmppConnection;
import com.soldenor.mlplayer.hudong.db.DatabaseHelper;
import com.soldenor.mlplayer.utils.ConfigConstants;
import com.soldenor.mlplayer.utils.FileUtils;
import com.soldenor.mlplayer.utils.videocache.HttpProxyCacheServer;

public class CMMPlayer extends Application {

    static {
        // Loaded when the class is initialized, so native methods are available before onCreate
        // runs.
        System.loadLibrary("mlplayer-jni");
    }

    public CMGlobal mGlobal;
    private HttpProxyCacheServer proxy;

    @Override
    public void onCreate() {
        super.onCreate();
        JPushInterface.setDebugMode(true);
        JPushInterface.init(this);
        FileUtils.initCacheDirectory(this);
        MobclickAgent.setDebugMode(true);
        // mApp is set before CMGlobal is constructed, so that constructor can already reach the
        // application.
        CMGlobal.mApp = this;
        mGlobal = new CMGlobal();

        Fresco.initialize(this, ConfigConstants.getImagePipelineConfig(this));
        DatabaseHelper helper = OpenHelperManager.getHelper(this, DatabaseHelper.class);
        XmppConnection.getInstance().setHelper(helper);
    }

    @Override
    public void onTerminate() {
        mGlobal = null;
        OpenHelperManager.releaseHelper();
        XmppConnection.getInstance().closeConnection();
        super.onTerminate();
    }

    public static HttpProxyCacheServer getProxy(Context context) {
        CMMPlayer cmmPlayer = (CMMPlayer) context.getApplicationContext();
        // Builds the proxy on first use and reuses it afterwards; the cast assumes the application
        // context is this class.
        return cmmPlayer.proxy == null ? (cmmPlayer.proxy = cmmPlayer.newProxy()) : cmmPlayer.proxy;
    }

    private HttpProxyCacheServer newProxy() {
        // The disk cache is capped at 10 files.
        return new HttpProxyCacheServer.Builder(this)
                .maxCacheFilesCount(10)
                .build();
    }
}
