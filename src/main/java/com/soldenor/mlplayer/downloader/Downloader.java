/*
 * Persists one download per URL in the downloads table through ORMLite and carries the same fields
 * across processes as a Parcelable. getOrCreateFromDB is the entry point: it fetches or inserts
 * the row for a URL, then normalizes its state. It discards a completed file that cannot be
 * confirmed and demotes an interrupted download to paused. refresh and update reload or save a
 * record through the same DAO. Only the seven database fields travel in a Parcel; notificationId,
 * builder and listener stay local to the object.
 */
package com.soldenor.mlplayer.downloader;

import android.app.Notification;
import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.table.DatabaseTable;
import com.soldenor.mlplayer.hudong.XmppConnection;
import com.soldenor.mlplayer.utils.FileUtils;

import java.io.File;
import java.sql.SQLException;

@DatabaseTable(tableName = "downloads")
public class Downloader implements Parcelable {
    /**
     * status holds one of these codes, or -1 for a record that has never run or was reset.
     */
    public static final int STATE_COMPLETE = 0;
    public static final int STATE_PAUSE = 1;
    public static final int STATE_CANCEL = 2;
    public static final int STATE_FAIL = 3;
    public static final int STATE_DOWNING = 4;
    // ----Database Fields --------------------------------
    @DatabaseField(generatedId = true)
    public int id;
    @DatabaseField(canBeNull = false)
    public String downUrl;
    @DatabaseField(canBeNull = true)
    public long currSize = 0;
    @DatabaseField(canBeNull = true)
    public long totalSize = 0;
    @DatabaseField(canBeNull = true)
    public String filename = null;
    @DatabaseField(canBeNull = true)
    public String suffix = null;
    @DatabaseField(canBeNull = true)
    public int status = -1;
    // ----END Database Fields --------------------------------

    public int notificationId = 0;
    public Notification.Builder builder = null;
    public IDownloadCallback listener = null;

    /**
     * Receives the per-download events that CMDownload forwards from the service, plus that
     * service's connect and disconnect events.
     */
    public interface OnDownloadListener {
        public void onStart(int id);

        public void onProgress(int id, int progress, long speed, long completedSize, long totalSize);

        public void onPause(int id);

        public void onCancel(int id);

        public void onFail(int id);

        public void onSuccess(int id, String filePath);

        public void onServiceConnected();

        public void onServiceDisconnected();

        public void onDowning(int id);
    }

    public Downloader() {
    }

    public Downloader(String url) {
        this.downUrl = url;
    }

    /**
     * Returns the first row whose downUrl equals url, inserting a fresh one when none exists;
     * dao.create fills in the generated id. On SQLException the stack trace is printed and the
     * method returns null, or the row fetched before the failure.
     */
    public static Downloader getOrCreateFromDB(String url, String strMD5) {
        Downloader downloader = null;
        try {
            Dao<Downloader, Integer> dao = XmppConnection.getInstance()
                    .getHelper().getDownloaderDao();
            QueryBuilder<Downloader, Integer> queryBuilder = dao.queryBuilder();
            queryBuilder.where().eq("downUrl", url);
            PreparedQuery<Downloader> pq = queryBuilder.prepare();
            downloader = dao.queryForFirst(pq);

            if (downloader == null) {
                downloader = new Downloader(url);
                dao.create(downloader);
            } 
            // A completed record is kept only when strMD5 is non-empty and the file in the app
            // update dir has that MD5. With a null or empty strMD5, or a missing file, it is
            // reset. Example: filename "a" and suffix "zip" check a.zip in that dir.
            if (downloader.status == STATE_COMPLETE && downloader.filename != null&& downloader.filename.length()>0) {
                File newFile = new File(FileUtils.getAppUpdateDir(),downloader.filename + "." + downloader.suffix);
                if(strMD5!=null&&strMD5.length()!=0&&newFile.exists()){
                    String oldMD5 = FileUtils.getFileMD5(newFile);
                    if( !oldMD5.equals(strMD5)){
                        resetDownloader(downloader);
                    }
                }
                else {
                    resetDownloader(downloader);
                }
                dao.update(downloader);
            }
            // A row still marked downing is saved as paused, so callers get a resumable state
            // rather than an active one.
            if(downloader.status == Downloader.STATE_DOWNING){
                downloader.status = Downloader.STATE_PAUSE;
                dao.update(downloader);
            }
            
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return downloader;
    }

    /**
     * Deletes the file and clears the fields that describe it, leaving downUrl and totalSize
     * untouched. It writes nothing to the database, so the caller must update the row afterwards.
     */
    private static void resetDownloader(Downloader downloader) {
        File newFile = new File(FileUtils.getAppUpdateDir(),downloader.filename + "." + downloader.suffix);
        if(newFile.exists()){
            newFile.delete();
        }
        downloader.filename = null; 
        downloader.suffix = null; 
        downloader.status = -1;
        downloader.currSize = 0;
    }

    /**
     * Overwrites the object's fields with the stored row that has the same id.
     */
    public static void refresh(Downloader downloader) {
        try {
            Dao<Downloader, Integer> dao = XmppConnection.getInstance()
                    .getHelper().getDownloaderDao();
            dao.refresh(downloader);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public static void update(Downloader downloader) {
        try {
            Dao<Downloader, Integer> dao = XmppConnection.getInstance()
                    .getHelper().getDownloaderDao();
            dao.update(downloader);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Values are read back by position, so this write order must match the read order in
        // CREATOR exactly.
        dest.writeInt(id);
        dest.writeString(downUrl);
        dest.writeLong(currSize);
        dest.writeLong(totalSize);
        dest.writeString(filename);
        dest.writeString(suffix);
        dest.writeInt(status);
    }

    public static final Parcelable.Creator<Downloader> CREATOR = new Parcelable.Creator<Downloader>() {
        public Downloader createFromParcel(Parcel source) {
            Downloader downloader = new Downloader();
            downloader.id = source.readInt();
            downloader.downUrl = source.readString();
            downloader.currSize = source.readLong();
            downloader.totalSize = source.readLong();
            downloader.filename = source.readString();
            downloader.suffix = source.readString();
            downloader.status = source.readInt();
            return downloader;
        }

        public Downloader[] newArray(int size) {
            return new Downloader[size];
        }

    };
}
