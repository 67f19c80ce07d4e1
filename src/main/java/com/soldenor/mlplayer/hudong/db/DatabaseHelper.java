/*
 * Opens the app's SQLite file through ORMLite and, when the file is first created, makes one table
 * per entity class listed in TABLES. Callers get DAOs from it, either through the typed getters or
 * through getDao directly, as the message extensions do.
 */
package com.soldenor.mlplayer.hudong.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.soldenor.mlplayer.downloader.Downloader;
import com.soldenor.mlplayer.hudong.AdminMessage;
import com.soldenor.mlplayer.hudong.CMChat;
import com.soldenor.mlplayer.hudong.CMMessage;
import com.soldenor.mlplayer.hudong.CMUser;
import com.soldenor.mlplayer.hudong.SendPhoto;
import com.soldenor.mlplayer.hudong.ShareCourse;
import com.soldenor.mlplayer.hudong.ShareQuestion;

import java.sql.SQLException;

/**
 * The app's database: chat users, chats and their messages with the message attachments, and the
 * download records.
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {
    private static final String DATABASE_NAME = "mlplayer.db";
    private static final int DATABASE_VERSION = 1;
    /**
     * Tables are created in this order. A class added here only gets a table in a freshly created
     * database, because onUpgrade does nothing and the version stays 1.
     */
    private static final Class<?>[] TABLES = {CMUser.class, CMChat.class, AdminMessage.class, ShareCourse.class,
            SendPhoto.class, ShareQuestion.class, CMMessage.class, Downloader.class};

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
        try {
            for (Class<?> table : TABLES)
                TableUtils.createTable(connectionSource, table);
        } catch (SQLException e) {
            // A failed table creation is rethrown unchecked, which aborts opening the database
            // instead of returning a helper with missing tables.
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        // there is only the first version
    }

    public Dao<CMMessage, Integer> getMsgDao() throws SQLException {
        return getDao(CMMessage.class);
    }

    public Dao<Downloader, Integer> getDownloaderDao() throws SQLException {
        return getDao(Downloader.class);
    }
}
