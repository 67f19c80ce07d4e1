/*
 * Java handle to a native exercise-list entry with category, publish date, train ID, question and
 * completion counts, right and wrong counts and the current index. Each of these has a native
 * getter and setter, and copy and clone are done natively.
 */
package com.soldenor.mlplayer.business;

public class TExerciseListItem extends CMItem {
    /**
     * Passes 0 to CMItem and has native code create the backing entry.
     */
    public TExerciseListItem() {
        super(0);
        nativeConstructor();
    }

    /**
     * Adopts an existing native handle without creating a new entry.
     */
    protected TExerciseListItem(int obj) {
        super(0);
        mNativeObj = obj;
    }

    protected void finalize() throws Throwable {
        nativeDestructor();
    }

    /**
     * Title, description, category, publish date and ID are exposed through these prefixed getters
     * only; this class has no matching prefixed setters.
     */
    public native String GetExerciseListItemTitle();

    public native String GetExerciseListItemPubdate();

    public native String GetExerciseListItemCategory();

    public native String GetExerciseListItemDesc();

    public native String GetExerciseListItemID();


    public native String GetCategory();
    public native String GetPubdate();
    public native int GetQuestioncount();
    public native int GetUsercompletecount();
    public native int GetCompleteCount();
    public native int GetRightCount();
    public native int GetWrongCount();
    public native int GetCurIndex();
    public native String GetTrainID();

    public native boolean SetCategory(String category);
    public native boolean SetPubdate(String pubdate);
    public native boolean SetQuestioncount(int num);
    public native boolean SetUsercompletecount(int num);
    public native boolean SetCompleteCount(int num);
    public native boolean SetRightCount(int num);
    public native boolean SetWrongCount(int num);
    public native boolean SetCurIndex(int num);
    public native boolean SetTrainID(String trainID);

    public native TExerciseListItem CopyFromTExerciseListItem(TExerciseListItem pItem);
    public native CMItem Clone();

    private native void nativeConstructor();
    private native void nativeDestructor();
}
