/*
 * Exposes a survey list entry kept in native code: every getter, setter, Clone and copy is a
 * native call on the object behind the inherited mNativeObj handle, so the Java side holds no
 * survey fields of its own.
 */
package com.soldenor.mlplayer.business;

public class TSurveyListItem extends CMItem  {
    /**
     * Starts the base with 0 and leaves setting up the native side to nativeConstructor.
     */
    public TSurveyListItem(){
        super(0);
        nativeConstructor();
    }
    /**
     * Adopts a handle that already exists instead of calling nativeConstructor, while finalize
     * still calls nativeDestructor for it.
     */
    protected TSurveyListItem(int nativeObj){ super(0); this.mNativeObj = nativeObj;}
    @Override
    protected void finalize() throws Throwable {
        nativeDestructor();
    }
    private native void nativeConstructor();
    private native void nativeDestructor();
    @Override
    public native CMItem Clone();
    public native String GetSubject();
    public native String GetExpiredate();
    public native boolean GetIscomplete();
    public native int GetInvitecount();
    public native int GetCompletecount();
    public native String GetCompletetime();
    public native int GetQuestioncount();
    public native String GetAnalyze();
    public native TSurveyListItem CopyFromTSurveyListItem(TSurveyListItem pSrc);
    public native boolean SetSubject(String  strSubject);

    public native boolean SetExpiredate(String  strExpiredate);

    public native boolean SetIscomplete(boolean  bValue);

    public native boolean SetInvitecount(int  value);

    public native boolean SetCompletecount(int  value);

    public native boolean SetCompletetime(String  strValue);

    public native boolean SetQuestioncount(int  value);

    public native boolean SetAnalyze(String  strAnalyze);

}
