/*
 * Reacts to two JPush broadcasts. When a notification arrives, it resets the pending-push state
 * and stores the message as an unread item in CMPushMsg. When the user opens one, it marks that
 * message read and acts on commands whose type does not contain "sms": it starts the login UI with
 * the command parked if the app isn't running, runs it at once if logged in, or parks it
 * otherwise.
 */
package com.soldenor.mlplayer.phone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cn.jpush.android.api.JPushInterface;

import com.soldenor.mlplayer.CMGlobal;
import com.soldenor.mlplayer.CMLoginUI;
import com.soldenor.mlplayer.business.CMPushMsg;

public class JPushNoticeReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {

		if (JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(intent
				.getAction())) {
			//清空下面的参数，标识不是新的推送
			Bundle b =  new Bundle();
			b.putString(PushMessageUtils.CMDTYPE, "");
			b.putString(PushMessageUtils.CMDKEYS, "");
			PushMessageUtils.saveIsPush(false, b);
			
			Bundle bundle = PushMessageUtils.getBundleData(intent);
		
			// getBundleData never returns null, so an item is always added. With no JSON extras,
			// GetPushItem falls back to a timestamp id.
			if(bundle != null){
				CMPushMsg.GetInstance().AddPushMsg(PushMessageUtils.GetPushItem(bundle));
			}
		} else if (JPushInterface.ACTION_NOTIFICATION_OPENED
				.equals(intent.getAction())) {
			
			Bundle bundle = PushMessageUtils.getBundleData(intent);
			if(bundle != null){
				CMPushMsg.GetInstance().SetMsgRead(bundle.getString(PushMessageUtils.CMDID));
			}
			
			// The bundle is never null. cmdType is null only when the notification had no extras,
			// and then nothing more happens.
			String cmdType = bundle.getString(PushMessageUtils.CMDTYPE);
			// This is a substring test, so any type containing "sms" anywhere is skipped.
			if (cmdType != null && !cmdType.contains("sms")) {
				boolean isRun = PushMessageUtils.isAppRun(context);//判断app是否在运行
				if (!isRun) {
					// The command is parked in CMGetNewContent before login starts, so it is there
					// when login finishes. Starting from a receiver context needs
					// FLAG_ACTIVITY_NEW_TASK.
					PushMessageUtils.saveIsPush(true, bundle);
					Intent messgeIntent = new Intent();
					messgeIntent.setClass(context, CMLoginUI.class);
					messgeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(messgeIntent);//启动loginui，loginui在判断，如果登录成功跳转到主页面，否则跳转到登录页面
				}
				else {
					if (CMGlobal.getInstance().mLoginUIData.mblogin) {
						PushMessageUtils.HandleCommand(bundle, context);	
					}
					else {
						// The app is running but logged out, so the command is only parked to be
						// acted on after login.
						PushMessageUtils.saveIsPush(true, bundle);						
					}
				}
			}
		}
	}
}
