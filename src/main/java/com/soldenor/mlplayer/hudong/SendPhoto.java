package com.soldenor.mlplayer.hudong;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.soldenor.mlplayer.photopicker.entity.Photo;
import com.soldenor.mlplayer.utils.FileUtils;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smack.util.XmlStringBuilder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.UUID;

/**
 * A picture, sent inside the message: <imageitem xmlns="xmpp:soldenor:image" data="JPEG, base64"/>.
 * The sender keeps the picked photo (its JSON) in url and thumbUrl; a receiver writes the picture
 * into the chat cache and keeps that file's path there.
 */
@DatabaseTable(tableName = "sendphotos")
public class SendPhoto implements PacketExtension {
    static final String ELEMENT = "imageitem";
    static final String NAMESPACE = "xmpp:soldenor:image";
    /**
     * Pictures are scaled down to about this many pixels a side, to keep the stanza small.
     */
    private static final int MAX_SIDE = 800;

    @DatabaseField(generatedId = true)
    int localId;

    @DatabaseField
    public String url = "";

    @DatabaseField
    public String thumbUrl = "";

    /**
     * The picture as it travels; not stored.
     */
    public String data;

    SendPhoto() { // for ORMLite and the extension provider
    }

    SendPhoto(Photo photo) {
        url = thumbUrl = photo.toJson();
    }

    public static SendPhoto createToDBWith(SendPhoto s) {
        if (s.data != null) {
            File file = new File(FileUtils.getCacheDirectory(), UUID.randomUUID() + ".jpg");
            file.getParentFile().mkdirs();
            try {
                FileOutputStream out = new FileOutputStream(file);
                out.write(StringUtils.decodeBase64(s.data));
                out.close();
                s.url = s.thumbUrl = file.getPath();
            } catch (IOException e) {
                e.printStackTrace();
            }
            s.data = null;
        }
        try {
            XmppConnection.getInstance().getHelper().getDao(SendPhoto.class).create(s);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return s;
    }

    /**
     * The picture at url as a scaled JPEG in base64, or null when it can't be read.
     */
    private static String encode(String url) {
        Photo photo = Photo.getPhotoFromJson(url);
        String path = photo != null ? photo.getPath() : url;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = Math.max(1, (Math.max(options.outWidth, options.outHeight) + MAX_SIDE - 1) / MAX_SIDE);
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null)
            return null;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
        return StringUtils.encodeBase64(out.toByteArray());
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
        if (data == null)
            data = encode(url);
        XmlStringBuilder xml = new XmlStringBuilder(this);
        return xml.optAttribute("data", data).closeEmptyElement();
    }
}
