/*
 * Maps a Smack XMPP Message to a row of the ORMLite "messages" table. The constructor resolves the
 * sender CMUser, picks the chat, takes the time from the delay extension or the current time, and
 * for bodyless messages stores the first custom extension it finds. createToDBWith persists the
 * result, updating an existing row with the same msgId instead of adding a second one. equals
 * compares only msgId.
 */
package com.soldenor.mlplayer.hudong;

import android.text.TextUtils;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.List;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.delay.packet.DelayInfo;

@DatabaseTable(tableName = "messages")
public class CMMessage {
	
	@DatabaseField(generatedId = true)
	public int id; //本地
	
	/**
	 * The constructor treats 2 as a group-chat message sent by the local user.
	 */
	@DatabaseField(canBeNull = false)
	public int isSend; //本地
	
	/**
	 * Packet ID, or the current milliseconds as text when the packet has none; used as the
	 * duplicate key in createToDBWith and in equals.
	 */
	@DatabaseField(canBeNull = true)
	public String msgId;
	
	@DatabaseField(canBeNull = true, foreign = true)
	public CMChat chat;
	
	@DatabaseField(canBeNull = false, foreign = true , foreignAutoRefresh = true)
	public CMUser who; // == the contact who sent the message
	
	@DatabaseField(canBeNull = true, defaultValue = "")
	public String body;
	
	/**
	 * Stored as a date string.
	 */
	@DatabaseField(dataType = DataType.DATE_STRING)
	public Date timestamp;
	
	@DatabaseField(canBeNull = true, foreign = true , foreignAutoRefresh = true)
	public AdminMessage admin;
	
	@DatabaseField(canBeNull = true, foreign = true , foreignAutoRefresh = true)
	public ShareCourse share;
	
	@DatabaseField(canBeNull = true, foreign = true , foreignAutoRefresh = true)
	public SendPhoto send;
	
	@DatabaseField(canBeNull = true, foreign = true , foreignAutoRefresh = true)
	public ShareQuestion shareQA;
	
	/**
	 * On SQLException the trace is printed and msg is returned as it stands: null if the failure
	 * came before construction, otherwise an instance that may not be stored.
	 */
	public static CMMessage createToDBWith(Message item, int isSend) {
		
		CMMessage msg = null;
		
		try {
			Dao<CMMessage, Integer> dao = XmppConnection.getInstance().getHelper().getMsgDao();
			msg = new CMMessage(item, isSend);
			
			if (msg.msgId != null) {
				// 已存在
				List<CMMessage> lists = dao.queryForEq("msgId", msg.msgId);
				// Reusing the stored id makes update overwrite that row, and copying its timestamp
				// keeps the first-recorded time.
				if (lists.size() > 0) {
					// 先保持其ID。
					msg.id = lists.get(0).id;
					// 保留其时间戳
					msg.timestamp = lists.get(0).timestamp;
					dao.update(msg);
					return msg;
				}
			}			
			
			dao.create(msg);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		return msg;
	}
	
	public CMMessage(Message item, int isSend) {
				
		
		// The sender's "userinfo" extension gets the normalized From address as its jid; a
		// non-empty id means it is resolved from that object, otherwise the user is looked up by
		// From.
		CMUser from = (CMUser) item.getExtension("userinfo", "xmpp:soldenor");
			
		if (from != null) {
			
			from.jid = CMUser.JIDNormalize(item.getFrom());
			
			if (from.id != null && from.id.length() > 0) {
				from = CMUser.getOrCreateFromDB(from);
			} else
				from = CMUser.getOrCreateFromDB(item.getFrom());
			
		} else
			from = CMUser.getOrCreateFromDB(item.getFrom());
		
		
	
		
		this.isSend = isSend;
		
		msgId = (TextUtils.isEmpty(item.getPacketID()) ? String.valueOf(System.currentTimeMillis()) : item.getPacketID());
		
	
		// In group chat the chat is keyed by the To address, or by the bare From address when
		// isSend is 2; one-to-one messages key it by recipient when the sender's jid contains the
		// local user, otherwise by sender.
		if (item.getType() == Message.Type.groupchat) {
			
			//isSend == 2 MUC中的自己发的消息 /不包括其他人回复的自己的消息
			if (isSend != 2)
				chat = CMChatList.getInstance().getOrCreateChat(item.getTo());
			else
				chat = CMChatList.getInstance().getOrCreateChat(StringUtils.parseBareAddress(item.getFrom()));
				
			
		} else {
			
			// 若是自己发的
			if (from.jid.contains(XmppConnection.getInstance().getMe()))
				chat = CMChatList.getInstance().getOrCreateChat(item.getTo());
			else
				chat = CMChatList.getInstance().getOrCreateChat(from);
		}
		
		who = from;
		
		body = item.getBody();
		
		DelayInfo delayInfo = (DelayInfo) item.getExtension("delay", "urn:xmpp:delay");
		
		// The delay extension carries the original send time; messages without one get the current
		// time.
		timestamp = (delayInfo == null) ? new Timestamp(new Date().getTime()) : delayInfo.getStamp();
		// 非聊天消息的解析
		if (item.getBody() == null || item.getBody().equals("")) {
			// Extensions are tried in the order admin, share course, photo, QA, and only the first
			// found is stored, so at most one of these four fields is set.
			AdminMessage extAdmin = (AdminMessage) item.getExtension("custom_content", "xmpp:soldenor");
			if (extAdmin != null) { // admin message
				this.admin = AdminMessage.createToDBWith(extAdmin);
			}
			else{
				
				ShareCourse extShare = (ShareCourse) item.getExtension("browseitem", "xmpp:soldenor:share");
				
				if (extShare != null) { // share message
					this.share = ShareCourse.createToDBWith(extShare);
				}
				else{
					
					SendPhoto extSend = (SendPhoto) item.getExtension("imageitem", "xmpp:soldenor:image");
					
					if (extSend != null) { // photo message
						this.send = SendPhoto.createToDBWith(extSend);
					}
					else{
						
						ShareQuestion extshareaQA = (ShareQuestion) item.getExtension("qaitem", "xmpp:soldenor:qa");
						
						if (extshareaQA != null) {
							this.shareQA = ShareQuestion.createToDBWith(extshareaQA);
						}
					}
				}
			}
		}
	}
	
	/**
	 * ORMLite builds instances through this no-argument constructor.
	 */
	CMMessage() { // for ORMLite
	}
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append(id).append(" ").append(chat).append(" ").append(who)
			.append(" ").append(body).append(" ").append(timestamp);
		return builder.toString();
	}
	
	@Override
	public boolean equals(Object o) {
		return (o instanceof CMMessage) && ((CMMessage) o).msgId.equals(msgId);
	}
	
}
