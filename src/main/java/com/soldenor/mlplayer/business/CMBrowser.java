/*
 * Content handler that issues its own native requests (search, training, news, courseware,
 * ordering). It reuses the parent's item list, listeners and message dispatch.
 */
package com.soldenor.mlplayer.business;

import java.lang.ref.WeakReference;

public class CMBrowser extends CMContenthandler {
	private static final String TAG = "CMBrowser-Java";
	
	
	public native boolean RequestPisitionCourse();
	public native boolean RequestTrain(String sessionId, String userId);
	public native boolean Request(String searchKey, String searchValue);
    public native boolean RequestMarkClass(String url);
    public native boolean RequestNewsById(String id);
    public native boolean RequestOrderBy(String order, String orderkey, String url);
    public native boolean RequestCoursewareById(String id);
	
	private int mJniData = 0;

    /**
     * super(0) skips the parent's native setup, so only this class's nativeConstructor runs. The
     * listener goes into the inherited field without a nativeSetListener call.
     */
    public CMBrowser(IMCommon.IMUpdateDataListener pListener) {
    	super(0);
    	m_pListener1 = pListener;
    	nativeConstructor(new WeakReference<CMBrowser>(this));
    }
    
    protected CMBrowser(int nativeObj) {
    	super(0);
    }
    
    private native void nativeConstructor(Object weak_this);
    private native void nativeDestructor();
   
    @Override
    protected void finalize() throws Throwable {
    	nativeDestructor();
    }
}
