/*
 * Wraps one survey answer option whose ID, text, score and check flag are read and written through
 * native calls; the Java side keeps only the int handle.
 */
package com.soldenor.mlplayer.business;

public class TSurveyOption {
    protected int mNativeObj = 0;

    public TSurveyOption(){
        nativeConstructor();
    }
    /**
     * Adopts an existing handle without calling nativeConstructor.
     */
    protected TSurveyOption(int nativeObj){ mNativeObj = nativeObj; }
    @Override
    protected void finalize() throws Throwable {
        nativeDestructor();
    }
    private native void nativeConstructor();
    private native void nativeDestructor();

    public native String GetID();

    public native String GetText();
    public native String GetScore();
    public native boolean GetCheck();

    public native boolean SetID(String lpszID);
    public native boolean SetText(String lpszText);
    public native boolean SetScore(String lpszScore);
    public native boolean SetCheck(boolean bCheck);
}
