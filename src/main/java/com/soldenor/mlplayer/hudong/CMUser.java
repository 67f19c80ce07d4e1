package com.soldenor.mlplayer.hudong;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.soldenor.mlplayer.business.TContactsItem;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smack.util.XmlStringBuilder;

import java.sql.SQLException;

/**
 * A chat partner, one row per JID; the other side of a group chat is its room. Each message carries
 * the sender as the extension <userinfo xmlns="xmpp:soldenor" id="" name="" portrait=""/>, so
 * receivers learn the sender's id, name and portrait. CMUserList holds one shared instance per JID.
 */
@DatabaseTable(tableName = "users")
public class CMUser implements PacketExtension {
    static final String ELEMENT = "userinfo";
    static final String NAMESPACE = "xmpp:soldenor";

    @DatabaseField(id = true)
    public String jid;

    @DatabaseField
    public String id;

    @DatabaseField
    public String name;

    @DatabaseField
    public String portrait = "";

    CMUser() { // for ORMLite and the extension provider
    }

    CMUser(String jid, String id, String name, String portrait) {
        this.jid = JIDNormalize(jid);
        this.id = id;
        this.name = name;
        this.portrait = portrait;
    }

    /**
     * The bare JID. In a room the nickname is the member's own JID, so "room@conference/li@host/x"
     * gives "li@host".
     */
    public static String JIDNormalize(String jid) {
        String nick = StringUtils.parseResource(jid);
        return StringUtils.parseBareAddress(nick.indexOf('@') > 0 ? nick : jid);
    }

    static Dao<CMUser, String> dao() throws SQLException {
        return XmppConnection.getInstance().getHelper().getDao(CMUser.class);
    }

    /**
     * The shared instance for the JID, read from the database or, for a JID never met, created with
     * the JID's user part as name.
     */
    public static synchronized CMUser getOrCreateFromDB(String jid) {
        jid = JIDNormalize(jid);
        CMUser user = CMUserList.getInstance().getItem(jid);
        if (user != null)
            return user;
        try {
            user = dao().queryForId(jid);
            if (user == null) {
                user = new CMUser(jid, null, StringUtils.parseName(jid), "");
                dao().create(user);
            }
        } catch (SQLException e) {
            e.printStackTrace();
            if (user == null)
                user = new CMUser(jid, null, StringUtils.parseName(jid), "");
        }
        CMUserList.getInstance().add(user);
        return user;
    }

    /**
     * The shared instance for user.jid, updated with the values that user has and stored.
     */
    public static CMUser getOrCreateFromDB(CMUser user) {
        CMUser known = getOrCreateFromDB(user.jid);
        if (user.id != null)
            known.id = user.id;
        if (user.name != null && user.name.length() > 0)
            known.name = user.name;
        if (user.portrait != null)
            known.portrait = user.portrait;
        try {
            dao().update(known);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return known;
    }

    public static CMUser getOrCreateFromDB(TContactsItem item) {
        return getOrCreateFromDB(new CMUser(item.GetJid(), item.GetID(), item.GetName(), item.GetIcon()));
    }

    @Override
    public boolean equals(Object o) {
        return (o instanceof CMUser) && jid != null && jid.equalsIgnoreCase(((CMUser) o).jid);
    }

    @Override
    public int hashCode() {
        return jid == null ? 0 : jid.toLowerCase().hashCode();
    }

    @Override
    public String toString() {
        return jid;
    }

    @Override
    public String getElementName() {
        return ELEMENT;
    }

    @Override
    public String getNamespace() {
        return NAMESPACE;
    }

    @Override
    public CharSequence toXML() {
        XmlStringBuilder xml = new XmlStringBuilder(this);
        xml.optAttribute("id", id).optAttribute("name", name).optAttribute("portrait", portrait);
        return xml.closeEmptyElement();
    }
}
