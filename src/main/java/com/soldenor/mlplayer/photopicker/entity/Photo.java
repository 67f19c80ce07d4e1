/*
 * Holds one picker image by id, path, optional low-quality path and the isSuch flag, and moves it
 * between components either as a Parcelable or as a JSON string. Equality and hashing use only the
 * id, so two Photo objects with different paths but the same id count as the same item in lists
 * and sets.
 */
package com.soldenor.mlplayer.photopicker.entity;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Photo Entity
 */
public class Photo implements Parcelable {

    private int id;//图片Id
    private String path;//图片path
    private String lowPath;//低质量图片path
    private boolean isSuch = false;//是否为gif

    public Photo() {
    }

    @Override
    public boolean equals(Object o) {
        // A non-Photo or null argument gives false; a Photo with the same id gives true whatever
        // its paths and flags.
        boolean ret=true;
        if (this != o) {
            if (!(o instanceof Photo)) {
                ret = false;
            } else {
                Photo photo = (Photo) o;
                if (this.id != photo.id) {
                    ret=false;
                }
            }
        }
        //比较id即可
        return ret;
    }

    public Photo(int id, String path) {
        this.id = id;
        this.path = path;
        // path must be non-null here; the check is case-sensitive, so "a/b.gif" sets isSuch but
        // "a/b.GIF" leaves it false.
        if(path.endsWith(".gif"))
            isSuch = true;
    }

    public Photo(int id, String path, boolean isSuch) {
        this.id = id;
        this.path = path;
        this.isSuch = isSuch;
    }


    public Photo(int id, String path, String lowPath, boolean isSuch) {
        this.id = id;
        this.path = path;
        this.isSuch = isSuch;
        this.lowPath = lowPath;
    }

    @Override
    public int hashCode() {
        //根据id作为hash值
        return id;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setSuch(boolean such) {
        isSuch = such;
    }

    public boolean isSuch() {
        return isSuch;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Fields are written in the order id, path, lowPath, isSuch as 1 or 0; createFromParcel
        // must read them back in exactly this order.
        out.writeInt(id);
        out.writeString(path);
        out.writeString(lowPath);
        out.writeInt(isSuch?1:0);
    }

    public static final Creator<Photo> CREATOR = new Creator<Photo>() {

        @Override
        public Photo createFromParcel(Parcel source) {

            Photo entity = new Photo();
            entity.id = source.readInt();
            entity.path = source.readString();
            entity.lowPath = source.readString();
            entity.isSuch = source.readInt()==1?true:false;

            return entity;
        }

        @Override
        public Photo[] newArray(int size) {
            return new Photo[size];
        }
    };

    /**
     * lowPath is not written, so a Photo rebuilt by getPhotoFromJson has a null lowPath; if a put
     * fails, the partly filled object is still returned as text.
     */
    public String toJson() {
        JSONObject jb = new JSONObject();
        try {
            jb.put("id", id);
            jb.put("path", path);
            jb.put("issuch", isSuch);
        } catch (JSONException e) {
            return jb.toString();
        }
        return jb.toString();
    }

    /**
     * Returns null when str is not valid JSON, lacks any of the id, path and issuch keys, or holds
     * values that cannot be read as int, string and boolean.
     */
    public static Photo getPhotoFromJson(String str) {
        JSONObject jb = null;
        try {
            jb = new JSONObject(str);
        } catch (JSONException e) {
            return null;
        }
        try {
            Photo userinfo = new Photo();
            userinfo.setId(jb.getInt("id"));
            userinfo.setPath(jb.getString("path"));
            userinfo.setSuch(jb.getBoolean("issuch"));
            return userinfo;
        } catch (JSONException e) {
            return null;
        }
    }

    public String getLowPath() {
        return lowPath;
    }

    public void setLowPath(String lowPath) {
        this.lowPath = lowPath;
    }
}
