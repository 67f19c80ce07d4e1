/*
 * Holds one chat room's details, gathered from any of four sources: a group info item, a training
 * item, a CMChat, or a Smack multi-user-chat RoomInfo. Each constructor fills only what its source
 * offers, and the other fields keep their defaults: null strings, false flags, zero flag, empty
 * description and subject, and an occupant count of -1. The Parcel constructor and writeToParcel
 * carry room, four of the booleans, description, subject and occupant count. Both must read and
 * write those values in the same order.
 */
package com.soldenor.mlplayer.hudong;

import android.os.Parcel;
import android.os.Parcelable;

import com.soldenor.mlplayer.business.TGroupInfoItem;
import com.soldenor.mlplayer.business.TMyTrainItem;

import org.jivesoftware.smackx.muc.RoomInfo;

public class RoomInfoWrap implements Parcelable {
	public static final Parcelable.Creator CREATOR = new Creator() {
		
		@Override
		public  RoomInfoWrap createFromParcel(Parcel source) {
			return new RoomInfoWrap(source);
		}

		@Override
		public RoomInfoWrap[] newArray(int size) {
			return new RoomInfoWrap[size];
		}
	
	};

    private String roomID;
	private String room;
	/**
	 * Starts as empty rather than null, so callers of the training-item and chat constructors get
	 * "" here.
	 */
	private String description = "";
	private String roomName;
	private String password;
	private String iconUrl;
	private int flag;
    private String subject = "";
    /**
     * Stays -1 when the source gives no count, as with the training-item and CMChat constructors.
     */
    private int occupantsCount = -1;
    private boolean membersOnly;
    private boolean moderated;
    private boolean nonanonymous;
    private boolean passwordProtected;
    private boolean persistent;

	public RoomInfoWrap() {
	}
	
	/**
	 * Reads in exactly the order writeToParcel writes. Each boolean arrives as an int, and any
	 * nonzero value means true. Fields outside the parcel stay null or false after rebuilding.
	 */
	public RoomInfoWrap(Parcel source) {
		room = source.readString();
        this.membersOnly =  source.readInt() != 0;
        this.moderated = source.readInt() != 0;
        this.nonanonymous = source.readInt() != 0;
        this.passwordProtected =  source.readInt() != 0;
		description = source.readString();
        subject = source.readString();
        occupantsCount = source.readInt();
	}

	/**
	 * The group item is the only source that sets iconUrl and flag. Its user count replaces the -1
	 * default.
	 */
	public RoomInfoWrap(TGroupInfoItem info) {
		room= info.GetJID();
		roomID = info.GetID();
		roomName = info.GetName();
		password = info.GetPwd();
		iconUrl = info.GetIconUrl();
		flag = info.GetFlag();
		description = info.GetDescription();
        occupantsCount = info.GetUserCount();
	}
	
	public RoomInfoWrap(TMyTrainItem item) {
		room = item.GetRoomJID();
		roomID = item.GetRoomID();
		roomName = item.GetTitle();
		password = item.GetRoomPwd();
	}
	
	/**
	 * Room jid, id and name come from the chat's target, while the password comes from the chat
	 * itself.
	 */
	public RoomInfoWrap(CMChat chat) {
		room= chat.to.jid;
		roomID = chat.to.id;
		roomName = chat.to.name;
		password = chat.pwd;
	}

    /**
     * Copies the Smack room's features and counts. roomID, roomName, password and iconUrl stay
     * null.
     */
    public RoomInfoWrap(RoomInfo info) {
        room = info.getRoom();
        membersOnly = info.isMembersOnly();
        moderated = info.isModerated();
        nonanonymous = info.isNonanonymous();
        passwordProtected =  info.isPasswordProtected();
        persistent = info.isPersistent();
        description = info.getDescription();
        subject = info.getSubject();
        occupantsCount = info.getOccupantsCount();
    }
	
	public String getRoomID() {
		return roomID;
	}
	
	public void setRoomID(String roomID) {
		this.roomID = roomID;
	}
	
	public String getRoom() {
		return room;
	}
	
	public String getDescription() {
		return description;
	}
	
	public String getRoomName() {
		return roomName;
	}
	
	public String getPassword() {
		return password;
	}
	
	public String getIconUrl() {
		return iconUrl;
	}
	
	public int getFlag() {
		return flag;
	}

    public String getSubject() {
        return subject;
    }

    public int getOccupantsCount() {
        return occupantsCount;
    }

    public boolean isMembersOnly() {
        return membersOnly;
    }

    public boolean isModerated() {
        return moderated;
    }

    public boolean isNonanonymous() {
        return nonanonymous;
    }

    public boolean isPasswordProtected() {
        return passwordProtected;
    }

    public boolean isPersistent() {
        return persistent;
    }

    @Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Booleans are written as 1 or 0. The flags argument is ignored. Any added field must be
	 * appended here and read back at the same position in the Parcel constructor.
	 */
	@Override
	public void writeToParcel(Parcel dest, int arg1) {
		dest.writeString(room);
        dest.writeInt(membersOnly ? 1 : 0) ;
        dest.writeInt(moderated ? 1 : 0);
        dest.writeInt(nonanonymous ? 1 : 0);
        dest.writeInt(passwordProtected  ? 1 : 0);
		dest.writeString(description);
        dest.writeString(subject);
        dest.writeInt(occupantsCount);
	}
}
