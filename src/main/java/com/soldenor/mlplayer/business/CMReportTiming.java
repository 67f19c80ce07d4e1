/*
 * Singleton over a native timing and report object that has no Java-side state and no event
 * callback. GetInstance creates it on first use. After construction, every operation, including
 * Append, StartTiming and StopTiming, is a native call whose result comes straight back to the
 * caller.
 */
package com.soldenor.mlplayer.business;

public class CMReportTiming {

	protected int mNativeObj = 0;

    /**
     * Assigned once by GetInstance and returned unchanged after that.
     */
    private static CMReportTiming gCMReportTiming = null;

	public static CMReportTiming GetInstance()
	{
		if (gCMReportTiming == null)
		{
		    gCMReportTiming = new CMReportTiming();
		}
		return gCMReportTiming;
	} 
	
    protected CMReportTiming()
	{
		nativeConstructor();
	}

	/**
	 * Skips nativeConstructor and ignores its argument.
	 */
	protected CMReportTiming(int nativeObj)
	{
	}

	/**
	 * Releases the native peer when the object is collected.
	 */
	@Override
	protected void finalize() throws Throwable
	{
		nativeDestructor();
	}

	private native void nativeConstructor();
	private native void nativeDestructor();

	public native void SetRequestType(int nType);
	
	public native void Remove(int nIndex);
		
	public native boolean Update(CMItem pItem);
	public native boolean Refresh(CMItem pItem);
	
	public native boolean Append(TReportCoursewareItem pItem);

	public native boolean GetItem(int nIndex, CMItem pItem);
	public native CMItem GetItem(int nIndex);
	public native int GetItemCount();
	
	public native boolean IsRefresh();
	public native boolean IsEnd();
	public native boolean IsRunning();

	public native boolean RequestMore();
	public native void Cancel();
	
	public native boolean StartTiming();
	
	public native boolean StopTiming();
}
