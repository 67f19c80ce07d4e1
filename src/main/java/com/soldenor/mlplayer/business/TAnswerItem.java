/*
 * Serves as the Java handle for a native answer record, covering the answer text, answerer
 * details, dates, counters, flags and picture URLs. Each getter and setter goes through native
 * code tied to this object. finalize releases the native side with nativeDestructor.
 */
package com.soldenor.mlplayer.business;

public class TAnswerItem {
    public TAnswerItem() {
        nativeConstructor();
    }

    /**
     * Adopts nObj; nativeConstructor is not called, so no native object is made here.
     */
    protected TAnswerItem(int nObj) {
        mNativeObj = nObj;

    }

    /**
     * This runs for objects from either constructor, including ones built from an adopted nObj.
     */
    protected void finalize() throws Throwable {
        nativeDestructor();
    }

    public native String GetID();
    public native boolean SetID(String ID);

    public native String GetAnswer();
    public native boolean SetAnswer(String Answer);

    public native String GetAnswerer_username();
    public native boolean SetAnswerer_username(String Answerer_username);

    public native String GetAnswerer_fullname();
    public native boolean SetAnswerer_fullname(String Answerer_fullname);

    public native String GetAnswerer_icon();
    public native boolean SetAnswerer_icon(String Answerer_icon);

    public native String GetPubdate();
    public native boolean SetPubdate(String Pubdate);


    public native int GetIsliked();
    public native boolean SetIsliked(int isliked);

    public native boolean GetIsInternalLecturer();
    public native boolean SetIsInternalLecturer(boolean  isInternalLecturer);

    public native int GetPV();
    public native boolean SetPV(int pv);

    public native int GetAnswerflag();
    public native boolean SetAnswerflag(int answerflag);

    public native String GetPic_url();
    public native boolean SetPic_url(String pic_url);

    public native String GetThumburl();
    public native boolean SetThumburl(String thumburl);

    public native String GetAnswerItemID();

    public native String GetAnswerItemFullName();

    public native String GetAnswerItemAnswer();

    public native String GetAnswerItemUserName();

    public native String GetAnswerItemIcon();

    public native String GetAnswerItemThumburl();

    public native String GetAnswerItemPicurl();

    public native String GetAnswerItemPubdate();

    /**
     * Handle for the native object. The adopting constructor sets it directly; otherwise it stays
     * 0 unless native code writes it.
     */
    protected int mNativeObj =0;

    private native void nativeConstructor();
    private native void nativeDestructor();
}
