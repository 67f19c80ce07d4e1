/*
 * Carries a shared course card inside a chat message. toXML writes the fields as attributes of an
 * empty element, and the ExtensionProvider in XmppConnection reads them back into the public
 * fields of the same names. createToDBWith stores a card in its ORMLite table.
 */
package com.soldenor.mlplayer.hudong;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.XmlStringBuilder;

import java.sql.SQLException;

/**
 * A shared course or courseware card:
 * <browseitem xmlns="xmpp:soldenor:share" sid="" title="" image="" model="0"/>.
 * model 0 opens the course page, any other the item's page.
 */
@DatabaseTable(tableName = "sharecourses")
public class ShareCourse implements PacketExtension {
    static final String ELEMENT = "browseitem";
    static final String NAMESPACE = "xmpp:soldenor:share";

    @DatabaseField(generatedId = true)
    int localId;

    @DatabaseField
    public String sid;

    @DatabaseField
    public String title;

    @DatabaseField
    public String image = "";

    @DatabaseField
    public int model;

    ShareCourse() { // for ORMLite and the extension provider
    }

    /**
     * Inserts the card through the DAO of the helper that XmppConnection holds, and ORMLite fills
     * localId. A failed insert is only logged and the same object is returned, so callers can't
     * tell it from a success.
     */
    public static ShareCourse createToDBWith(ShareCourse s) {
        try {
            XmppConnection.getInstance().getHelper().getDao(ShareCourse.class).create(s);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return s;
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
        // optAttribute leaves out a null sid, title or image. model is always written as a decimal
        // string, which the provider turns back into an int.
        xml.optAttribute("sid", sid).optAttribute("title", title).optAttribute("image", image)
                .attribute("model", String.valueOf(model));
        return xml.closeEmptyElement();
    }
}
