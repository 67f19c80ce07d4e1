/*
 * Binds to CMDownloadService and relays download work and events between a caller and that service
 * over an AIDL interface. The constructor builds the ServiceConnection, whose onServiceConnected
 * stores the IDownloadToService proxy in mService and sets isConnected. bindService must run
 * first, because no query or start call can reach the service before that. Lookups return null
 * until connected. startDownload and resumeDownload pass the shared mCallback stub, so every event
 * the service reports reaches the one OnDownloadListener given at construction.
 */
package com.soldenor.mlplayer.downloader;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

public class CMDownload {
    private Context mCxt;
    private ServiceConnection mServiceConnection;
    /**
     * Set only by the connection callback and cleared by onServiceDisconnected or unBindService;
     * both getDownload overloads check it before touching mService.
     */
    private boolean isConnected = false;
    /**
     * True from the bindService request onward, even before the connection arrives, so
     * unBindService can release a bind that is still pending.
     */
    private boolean isBound = false;
    private Downloader.OnDownloadListener mDownloadListener = null;

    public CMDownload(Context cxt, Downloader.OnDownloadListener listener) {
        mServiceConnection = null;
        this.mCxt = cxt;
        mDownloadListener = listener;
        mServiceConnection = new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                isConnected = true;
                mService = IDownloadToService.Stub.asInterface(service);
                if (mDownloadListener != null) {
                    mDownloadListener.onServiceConnected();
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                isConnected = false;
                if (mDownloadListener != null) {
                    mDownloadListener.onServiceDisconnected();
                }
            }
        };
    }

    /**
     * Asks the service for the record matching the URL; returns null when not yet connected or
     * when the remote call throws.
     */
    public Downloader getDownload(String downUrl) {
        Downloader downloader = null;
        if(isConnected){
            try {
                downloader = mService.findDownloader(downUrl);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return downloader;
    }
    /**
     * Same as the single-argument lookup but sends an expected MD5 along with the URL.
     */
    public Downloader getDownload(String downUrl, String md5) {
        Downloader downloader = null;
        if(isConnected){
            try {
                downloader = mService.findDownloaderWithMD5(downUrl, md5);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return downloader;
    }

    public boolean IsConnected(){
        return isConnected;
    }
    public void bindService() {
        mCxt.bindService(new Intent(mCxt, CMDownloadService.class), mServiceConnection,
                Context.BIND_AUTO_CREATE);
        isBound = true;
    }

    public void unBindService() {
        // Only unbinds while bound.
        if(isBound){
            // State is cleared here by hand because unbinding does not deliver
            // onServiceDisconnected, so the listener hears nothing about this disconnect.
            isBound = false;
            isConnected = false;
            mService = null;
            mCxt.unbindService(mServiceConnection);
        }
    }

    /**
     * One stub shared by every download started through this object; each method forwards the same
     * id and values to the listener and does nothing when no listener was given.
     */
    private IDownloadCallback mCallback = new IDownloadCallback.Stub() {

        @Override
        public void onStart(int id) throws RemoteException {
            if (mDownloadListener != null) mDownloadListener.onStart(id);
        }

        @Override
        public void onProgress(int id, int progress, long speed, long completedSize, long totalSize)
                throws RemoteException {
            if (mDownloadListener != null) mDownloadListener.onProgress(id, progress, speed, completedSize, totalSize);
        }

        @Override
        public void onPause(int id) throws RemoteException {
            if (mDownloadListener != null) mDownloadListener.onPause(id);
        }

        @Override
        public void onCancel(int id) throws RemoteException {
            if (mDownloadListener != null) mDownloadListener.onCancel(id);
        }

        @Override
        public void onFail(int id) throws RemoteException {
            if (mDownloadListener != null) mDownloadListener.onFail(id);
        }

        @Override
        public void onSuccess(int id, String filePath) throws RemoteException {
            if (mDownloadListener != null) mDownloadListener.onSuccess(id, filePath);
        }

        @Override
        public void onDowning(int id) throws RemoteException {
            if (mDownloadListener != null) mDownloadListener.onDowning(id);
        }
    };

    IDownloadToService mService = null;

    /**
     * Call only after onServiceConnected has set mService. A RemoteException is printed and
     * swallowed, so any failure reaches the caller only through the callback.
     */
    public void startDownload(String downloadUrl) {
        try {
            mService.startDownload(downloadUrl, mCallback);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same precondition and error handling as startDownload; progress is reported through the same
     * shared callback.
     */
    public void resumeDownload(String url) {
        try {
            mService.resumeDownload(url, mCallback);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

    }

}
