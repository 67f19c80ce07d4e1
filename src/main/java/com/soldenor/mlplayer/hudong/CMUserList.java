package com.soldenor.mlplayer.hudong;

import java.util.HashMap;
import java.util.Map;

/**
 * The users met in this session, one shared CMUser per JID. CMUser.getOrCreateFromDB fills it.
 */
public class CMUserList {
    private static CMUserList pTHIS = null;

    public static synchronized CMUserList getInstance() {
        if (pTHIS == null)
            pTHIS = new CMUserList();

        return pTHIS;
    }

    private final Map<String, CMUser> mUsers = new HashMap<String, CMUser>();

    private CMUserList() {
    }

    /**
     * Null for a JID not met yet.
     */
    public synchronized CMUser getItem(String jid) {
        return mUsers.get(jid);
    }

    synchronized void add(CMUser user) {
        mUsers.put(user.jid, user);
    }

    public synchronized void clear() {
        mUsers.clear();
    }
}
