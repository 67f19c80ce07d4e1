package com.soldenor.mlplayer.hudong;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.soldenor.mlplayer.photopicker.entity.Photo;
import com.soldenor.mlplayer.utils.FileUtils;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.XmlStringBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.UUID;

/**
 * A picture of a chat message: <imageitem xmlns="xmpp:soldenor:image" url="http://..."/>. As the
 * message goes out, the picture is uploaded to the server as a scaled JPEG and the extension names
 * its URL. The sender keeps the picked photo (its JSON) in url and thumbUrl, a receiver the URL.
 */
@DatabaseTable(tableName = "sendphotos")
public class SendPhoto implements PacketExtension {
    static final String ELEMENT = "imageitem";
    static final String NAMESPACE = "xmpp:soldenor:image";
    /**
     * Pictures are scaled down to about this many pixels a side.
     */
    private static final int MAX_SIDE = 800;

    @DatabaseField(generatedId = true)
    int localId;

    @DatabaseField
    public String url = "";

    @DatabaseField
    public String thumbUrl = "";

    /**
     * Where the upload put the picture (a received one is there already); not stored.
     */
    private String uploaded;

    SendPhoto() { // for ORMLite and the extension provider
    }

    SendPhoto(Photo photo) {
        url = thumbUrl = photo.toJson();
    }

    public static SendPhoto createToDBWith(SendPhoto s) {
        if (s.thumbUrl == null || s.thumbUrl.length() == 0)
            s.thumbUrl = s.url;
        try {
            XmppConnection.getInstance().getHelper().getDao(SendPhoto.class).create(s);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return s;
    }

    /**
     * Uploads the file to the server; its URL, or null.
     */
    private static native String upload(String path);

    /**
     * The picture at url scaled into a JPEG in the chat cache, uploaded; its URL, or null.
     */
    private static String send(String url) {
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
        File file = new File(FileUtils.getCacheDirectory(), UUID.randomUUID() + ".jpg");
        file.getParentFile().mkdirs();
        try {
            FileOutputStream out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
            out.close();
            return upload(file.getPath());
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            file.delete();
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
        if (uploaded == null)
            uploaded = url.startsWith("http") ? url : send(url);
        XmlStringBuilder xml = new XmlStringBuilder(this);
        return xml.optAttribute("url", uploaded).closeEmptyElement();
    }
}
