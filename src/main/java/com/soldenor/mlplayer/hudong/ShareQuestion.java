/*
 * Carries a shared question card in a chat message. toXML writes qaid, question and questioner as
 * attributes of an empty element, and XmppConnection's ExtensionProvider sets the public fields
 * back from them. createToDBWith keeps a card in its ORMLite table.
 */
package com.soldenor.mlplayer.hudong;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.XmlStringBuilder;

import java.sql.SQLException;

/**
 * A shared question card: <qaitem xmlns="xmpp:soldenor:qa" qaid="" question="" questioner=""/>.
 */
@DatabaseTable(tableName = "sharequestions")
public class ShareQuestion implements PacketExtension {
    static final String ELEMENT = "qaitem";
    static final String NAMESPACE = "xmpp:soldenor:qa";

    @DatabaseField(generatedId = true)
    int localId;

    @DatabaseField
    public String qaid;

    @DatabaseField
    public String question;

    @DatabaseField
    public String questioner;

    ShareQuestion() { // for ORMLite and the extension provider
    }

    /**
     * Inserts through the DAO of the shared helper, and ORMLite fills localId. An SQLException is
     * only logged, and the object comes back unchanged either way.
     */
    public static ShareQuestion createToDBWith(ShareQuestion s) {
        try {
            XmppConnection.getInstance().getHelper().getDao(ShareQuestion.class).create(s);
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
        // A null field is left out of the element, so a receiver keeps that field null.
        xml.optAttribute("qaid", qaid).optAttribute("question", question).optAttribute("questioner", questioner);
        return xml.closeEmptyElement();
    }
}
