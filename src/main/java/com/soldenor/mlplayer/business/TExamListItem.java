/*
 * Java handle to a native exam-list entry holding category, dates, scores, ranking link, question
 * and completion counts, timing, current position and completion flags. Each field is read and
 * written through a native getter and setter pair, and the setters report their result as a
 * boolean. CopyFromTExamListItem and Clone copy entries on the native side. The public constructor
 * creates the native entry, the protected one wraps an existing handle, and finalize destroys it.
 */
package com.soldenor.mlplayer.business;

public class TExamListItem extends CMItem {
    /**
     * Passes 0 to CMItem, then has native code create the backing entry.
     */
    public TExamListItem() {
        super(0);
        nativeConstructor();
    }

    /**
     * Stores an existing native handle directly; nativeConstructor is not called, so no new native
     * entry is created.
     */
    protected TExamListItem(int obj) {
        super(0);
        mNativeObj = obj;
    }

    /**
     * Runs for either constructor once the garbage collector finds the wrapper unreachable.
     */
    protected void finalize() throws Throwable {
        nativeDestructor();
    }
    
    public native String GetCategory();
    public native String GetPubdate();
    public native String GetDstime();
    public native String GetExpireDate();
    public native String GetCompletetime();
    public native String GetTimes();
    public native String GetTestscores();
    public native String GetRankurl();
    public native int GetQuestioncount();
    public native int GetRequirecount();
    public native int GetFullmark();
    public native int GetPassmark();
    public native int GetDuration();
    public native int GetRemainTime();
    public native int GetRanking();
    public native int GetEnableExam();
    public native int GetUsercompletecount();
    public native int GetUncompletecount();
    public native int GetTotalNumber();
    public native int GetCurrNumber();
    public native int GetCurrIndex();
    public native boolean GetIsCompleted();
    public native boolean GetViewAnswer();

    public native boolean SetCategory(String category);
    public native boolean SetPubdate(String pubdate);
    public native boolean SetCompletetime(String completetime);
    public native boolean SetTimes(String times);
    public native boolean SetTestscores(String testscores);
    public native boolean SetRankurl(String rankurl);
    public native boolean SetDstime(String rankurl);
    public native boolean SetExpireDate(String rankurl);
    public native boolean SetQuestioncount(int num);
    public native boolean SetRequirecount(int num);
    public native boolean SetFullmark(int num);
    public native boolean SetPassmark(int num);
    public native boolean SetDuration(int num);
    public native boolean SetRemainTime(int num);
    public native boolean SetRanking(int num);
    public native boolean SetEnableExam(int num);
    public native boolean SetUsercompletecount(int num);
    public native boolean SetUncompletecount(int num);
    public native boolean SetTotalNumber(int num);
    public native boolean SetCurrNumber(int num);
    public native boolean SetCurrIndex(int num);
    public native boolean SetIsCompleted(boolean bCompleted);
    public native boolean SetViewAnswer(boolean bAnswer);

    /**
     * Takes another wrapper as the source; the copying itself happens natively.
     */
    public native TExamListItem CopyFromTExamListItem(TExamListItem pItem);
    public native CMItem Clone();

    private native void nativeConstructor();
    private native void nativeDestructor();
}
