/*
 * Wraps a native survey object. Java calls go straight to native methods, and the native side
 * reports back through the static callback. That callback posts (what, arg1, arg2) to a
 * main-looper Handler, which forwards message 1 or 2 to the update-data listener and 3 to the
 * simple-result listener, and logs any other code. Both listeners are set before registration, and
 * the native object is released in finalize.
 */
package com.soldenor.mlplayer.business;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;

public class CMSurvey {

	private static final String TAG = "CMSurvey-Java";
	
	// register the object into the framework.
	public CMSurvey(IMCommon.IMUpdateDataListener pUpdateDataListener, IMCommon.IMSimpleResultListener pSimpleResultListener)
	{
		m_pListener1 = pUpdateDataListener;
		m_pListener2 = pSimpleResultListener;
		// The weak reference lets the native side reach this object for callbacks without keeping
		// it alive. The listeners are assigned first, so any message sent from here on already has
		// a target.
		nativeConstructor(new WeakReference<CMSurvey>(this));
	}

	protected CMSurvey(int nNativeObj)
	{
	}
	
	// destructor will be called when Java VM is done on the object.
	@Override
	protected void finalize() throws Throwable 
	{
		// The native object is released only when the garbage collector finalizes this wrapper.
		nativeDestructor();
	}
	
	public native void SetAnswer(String strAnswer);
	public native void SetAnswer(int nStatus, boolean bExec);
	public native boolean GetCurIsAchieve();
	public native void GetSurvey(String strSurveyId, String strTrainId);
	public native void GetSurvey(String strSurveyId);
	public native void CommitAnswer();
	public native void CommitAnswerTrainId(String strTrainId);
	public native boolean Prev();
	public native boolean Next();
	public native boolean isFirst();
	public native boolean isLast();
	
	public native int GetCurIndex();
	public native int GetItemOptionCount();
	public native int GetItemCount();
	public native boolean GetCurItem(TSurveyItem pItem);
	public native boolean GetItem(int nIndex, TSurveyItem pItem);
	public native boolean GetItemOption(int nOption, TSurveyOption pOption);
	public native boolean SaveStatus();
	
	public native void Cancel();
	
	/// method of private and protected
	private native void nativeConstructor(Object object);
	private native void nativeDestructor();

	protected int mNativeObj = 0;	// framework object reference.
	private int mJniData = 0;		// save the tag used for framework.
	
	protected IMCommon.IMUpdateDataListener m_pListener1 = null;
	protected IMCommon.IMSimpleResultListener m_pListener2 = null;

	// a handler will convert the message from jni callback into listener.
	private final Handler mHandler = new Handler(Looper.getMainLooper()) 
	{
		// Runs on the main thread, so listeners may touch UI; arg1 is passed through from native
		// unchanged.
		public void handleMessage(Message msg) 
		{
			switch (msg.what) 
	        {
	        case 1:	// update data progress
	        	if(m_pListener1 != null)
	        		m_pListener1.OnUpdateDataProgress(msg.arg1);
	            break;
	        case 2:	// update data finish
		
	        	// No items are copied here; callers read them through native getters such as
	        	// GetCurItem or GetItem.
	        	if(m_pListener1 != null)
	        		m_pListener1.OnUpdateDataFinish(msg.arg1);	        	
	        	break;
	        	
	        case 3:	// request finish
	        	if(m_pListener2 != null)
	        		m_pListener2.OnRequestFinish(msg.arg1);
	        	break;
	        	
	        default:
	        	Log.e(TAG, "[ CMSurvey handleMessage ] Unknown type: " + msg.what);
	        	break;
	        }
		}
	};
	
    /// callback function identified from native message.
    @SuppressWarnings("rawtypes")
	private static void callback(Object ref, int what, int arg1, int arg2) {
    	@SuppressWarnings("unchecked")
		CMSurvey pObj = ((WeakReference<CMSurvey>)ref).get();
        // The referent becomes null once this wrapper is collected, so late native messages are
        // logged and dropped.
        if (pObj == null) {
            Log.e(TAG, "CMSurvey obj from callback is null");
        } else {
        	// Posting hands delivery to the main looper, whichever thread the native side calls
        	// from.
        	Message m = pObj.mHandler.obtainMessage(what, arg1, arg2, null);
            pObj.mHandler.sendMessage(m);
        }
    }
}
