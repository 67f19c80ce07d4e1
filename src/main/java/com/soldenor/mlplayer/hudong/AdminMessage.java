package com.soldenor.mlplayer.hudong;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.XmlStringBuilder;

import java.sql.SQLException;

/**
 * A group notice from the admin JID, in a message without body:
 * <custom_content xmlns="xmpp:soldenor" no="101" roomid="" roomjid="" roomname="" fromid=""
 * fromname="" key="" reason=""/>. no is the kind (100 invited, 101 asks to join, 200 created,
 * 201 joined, 202 join failed, 203 kicked, 204 made admin, 205 left, 206 admin cancelled,
 * 207 dissolved); status is kept here: 0 open, 1 group gone, 2 accepted, 3 refused.
 */
@DatabaseTable(tableName = "adminmessages")
public class AdminMessage implements PacketExtension {
    static final String ELEMENT = "custom_content";
    static final String NAMESPACE = "xmpp:soldenor";

    @DatabaseField(generatedId = true)
    int localId;

    @DatabaseField
    public int no;

    @DatabaseField
    public int status;

    @DatabaseField
    public String roomid;

    @DatabaseField
    public String roomjid;

    @DatabaseField
    public String roomname;

    @DatabaseField
    public String fromid;

    @DatabaseField
    public String fromname;

    @DatabaseField
    public String key;

    @DatabaseField
    public String reason;

    AdminMessage() { // for ORMLite and the extension provider
    }

    static Dao<AdminMessage, Integer> dao() throws SQLException {
        return XmppConnection.getInstance().getHelper().getDao(AdminMessage.class);
    }

    public static AdminMessage createToDBWith(AdminMessage msg) {
        try {
            dao().create(msg);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return msg;
    }

    public void Save() {
        try {
            dao().update(this);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the stored row again, so a status saved elsewhere shows.
     */
    public void Refresh() {
        try {
            dao().refresh(this);
        } catch (SQLException e) {
            e.printStackTrace();
        }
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
        xml.attribute("no", String.valueOf(no)).optAttribute("roomid", roomid).optAttribute("roomjid", roomjid)
                .optAttribute("roomname", roomname).optAttribute("fromid", fromid).optAttribute("fromname", fromname)
                .optAttribute("key", key).optAttribute("reason", reason);
        return xml.closeEmptyElement();
    }
}
