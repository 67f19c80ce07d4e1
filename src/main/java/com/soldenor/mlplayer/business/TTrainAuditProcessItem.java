/*
 * Holds an audit process record (state, auditor ID, name, department, time, reason and a train or
 * apply ID) in a native object reached through the inherited mNativeObj; all access is native,
 * with no listeners or requests.
 */
package com.soldenor.mlplayer.business;

public class TTrainAuditProcessItem extends CMItem {
    public TTrainAuditProcessItem(){
        super(0);
        nativeConstructor();
    }
    /**
     * Adopts an existing handle without calling nativeConstructor, while finalize still calls
     * nativeDestructor.
     */
    protected TTrainAuditProcessItem(int nativeObj){ super(0); this.mNativeObj = nativeObj;}
    @Override
    protected void finalize() throws Throwable {
        nativeDestructor();
    }
    private native void nativeConstructor();
    private native void nativeDestructor();
    @Override
    public native CMItem Clone();
    public native int GetState();
    public native String GetAuditUID();
    public native String GetAuditName();
    /**
     * One field serves as either a train ID or an apply ID; nothing here says which.
     */
    public native String GetTrainIDorApplyID();
    public native String GetAuditDep();
    public native String GetAuditTime();
    public native String GetReason();
    public native TTrainAuditProcessItem CopyFromTTrainAuditProcessItem(TTrainAuditProcessItem pSrc);
    public native boolean SetState(int nVal);
    public native boolean SetAuditUID(String strUID);
    public native boolean SetTrainIDorApplyID(String strTrainIDorApplyID);
    public native boolean SetAuditName(String strName);
    public native boolean SetAuditDep(String strDep);
    public native boolean SetAuditTime(String strTime);
    public native boolean SetReason(String strReason);

}
