/*
 * Declares the callbacks a player observer implements. CMPlayerUtility's handler dispatches
 * OnError, StateChange, ProgressChange and OnAllCompleted, and none of its cases calls VideoDraw.
 */
package com.soldenor.mlplayer;

/**
 * Observer interface of CMPlayerUtility, the counterpart of business.IMCommon.
 */
public class IMDataInter {
    public interface IMPlayerUtilityObserver {
        public void OnError(int nErrorCode);
        public void StateChange(int nNew, int nOld);
        public void ProgressChange(int nBufPer, int nPlayPos);
        public void OnAllCompleted();
        public void VideoDraw(int[] data, int width, int height);
    }
}
