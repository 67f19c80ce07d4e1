/*
 * Keeps the server's list of my groups in a CMGroup, created on the first request, with this
 * object as its listener. After a successful load each listed group is handed to
 * CMChatList.joinGroup and the refresh flag is cleared, then the single listener hears the result
 * code. Other screens set the flag to ask for a reload, and clear drops the list.
 */
package com.soldenor.mlplayer.hudong;

import com.soldenor.mlplayer.business.CMGroup;
import com.soldenor.mlplayer.business.IMCommon;
import com.soldenor.mlplayer.business.TGroupInfoItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The groups I am in, as the server lists them. Their rooms are joined, so group messages come in
 * while the chat is not open.
 */
public class CMMyGroup implements IMCommon.IMUpdateDataListener {
    private static CMMyGroup pTHIS = null;

    public static CMMyGroup getInstance() {
        if (pTHIS == null)
            pTHIS = new CMMyGroup();

        return pTHIS;
    }

    public interface MyGroupListener {
        void updateFinish(int Result);
    }

    private MyGroupListener mListener = null;
    private CMGroup mGroups = null;
    /**
     * Set when a change (joined, left, renamed) makes the list old.
     */
    private boolean mShouldBeRefresh = false;

    private CMMyGroup() {
    }

    public void setListener(MyGroupListener l) {
        mListener = l;
    }

    public boolean requestGroupList() {
        // After clear the next request builds a fresh CMGroup.
        if (mGroups == null) {
            mGroups = new CMGroup();
            mGroups.SetListener(this, null);
        }
        return mGroups.RequestMyGroupList();
    }

    @Override
    public void OnUpdateDataProgress(int nProgress) {
    }

    @Override
    public void OnUpdateDataFinish(int nResult) {
        if (nResult == IMCommon.TResult.ESuccess) {
            mShouldBeRefresh = false;
            // joinGroup only queues the join on the connection's executor, so this loop returns at
            // once.
            for (int i = 0; i < size(); i++)
                CMChatList.getInstance().joinGroup(getItem(i));
        }
        if (mListener != null)
            mListener.updateFinish(nResult);
    }

    public void setShouldBeRefresh(boolean b) {
        mShouldBeRefresh = b;
    }

    public boolean isShouldBeRefresh() {
        return mShouldBeRefresh;
    }

    public int size() {
        // Zero before the first request or after clear, so loops here and getGroupList find
        // nothing.
        return mGroups == null ? 0 : mGroups.size();
    }

    public TGroupInfoItem getItem(int index) {
        // Call only with size() above zero and index below it.
        return mGroups.get(index);
    }

    /**
     * My groups whose name holds key.
     */
    public List<TGroupInfoItem> getGroupList(String key) {
        List<TGroupInfoItem> list = new ArrayList<TGroupInfoItem>();
        for (int i = 0; i < size(); i++) {
            String name = getItem(i).GetName();
            // The match is case-sensitive, unnamed groups are skipped, and an empty key matches
            // every named group.
            if (name != null && name.contains(key))
                list.add(getItem(i));
        }
        return list;
    }

    public void clear() {
        mGroups = null;
        mShouldBeRefresh = false;
    }
}
