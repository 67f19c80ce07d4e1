/*
 * Helpers for JPush notification data. An intent's JSON extras become a Bundle keyed cmdtype,
 * cmdkeys, cmdid and pushmsg. That Bundle is converted to and from TPushItem, parked as pending
 * state in CMGetNewContent, or handed to TransitionActivity to run. Survey, exam and Q&A items are
 * packed into Bundles flagged isPush, and a survey Bundle can be turned back into an item. Other
 * helpers read manifest meta-data, check for a running task of this package and store a user id
 * from a JSON reply.
 */
package com.soldenor.mlplayer.phone;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import cn.jpush.android.api.JPushInterface;

import com.soldenor.mlplayer.business.CMGetNewContent;
import com.soldenor.mlplayer.business.TExamListItem;
import com.soldenor.mlplayer.business.TPushItem;
import com.soldenor.mlplayer.business.TQAItem;
import com.soldenor.mlplayer.business.TSurveyListItem;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PushMessageUtils {
	public  static final String PAGNAME = "com.soldenor.mlplayer.CMMainUI";
	public  static final String PAGNAME_D = "com.soldenor.mlplayer.phone.DetailActivity";
	public  static final String CMDTYPE = "cmdtype";
	public  static final String CMDKEYS = "cmdkeys";
	public  static final String CMDID = "cmdid";
	public  static final String PUSHMSG = "pushmsg";
	
	/**
	 * Returns null for a null context or key, an unknown package, no meta-data, or a key missing
	 * or not stored as a string.
	 */
	public static String getMetaValue(Context context, String metaKey) {
		Bundle metaData = null;
		String apiKey = null;
		if (context == null || metaKey == null) {
			return apiKey;
		}
		try {
			ApplicationInfo ai = context.getPackageManager()
					.getApplicationInfo(context.getPackageName(),
							PackageManager.GET_META_DATA);
			if (null != ai) {
				metaData = ai.metaData;
			}
			if (null != metaData) {
				apiKey = metaData.getString(metaKey);
			}
		} catch (PackageManager.NameNotFoundException e) {

		}
		return apiKey;
	}

	public static boolean isAppRun(Context ctx) {
		boolean isAppRunning = false;
		ActivityManager am = (ActivityManager) ctx.getSystemService(
				Context.ACTIVITY_SERVICE);
		// Scans up to 100 tasks and reports true as soon as one has a base activity from this
		// package.
		List<ActivityManager.RunningTaskInfo> list = am.getRunningTasks(100);
		String MY_PKG_NAME = ctx.getPackageName();
		for (ActivityManager.RunningTaskInfo info : list) {
			if (info.baseActivity.getPackageName().equals(MY_PKG_NAME)) {
				isAppRunning = true;
				break;
			}
		}
		return isAppRunning;
	}
	
	/**
	 * 获取intent对应得扩展内容
	 */
	public static Bundle getBundleData(Intent intent) {
		Bundle bundle = new Bundle();
		// EXTRA_EXTRA holds the custom fields as a JSON string, and EXTRA_ALERT holds the
		// notification text.
		String jsonString = intent.getStringExtra(JPushInterface.EXTRA_EXTRA);
		String msg = intent.getStringExtra(JPushInterface.EXTRA_ALERT);
		// Without extras, or if the JSON fails to parse, an empty bundle comes back. Missing keys
		// become "" through optString. For example, {"cmdtype":"exam","cmdkeys":"42","id":"7"}
		// with alert "New exam" gives cmdtype exam, cmdkeys 42, cmdid 7 and pushmsg New exam.
		if (jsonString != null) {
			JSONObject jsonObject;
			try {
				jsonObject = new JSONObject(jsonString);
				bundle.putString(CMDTYPE, jsonObject.optString(CMDTYPE));
				bundle.putString(CMDKEYS, jsonObject.optString(CMDKEYS));
				bundle.putString(CMDID, jsonObject.optString("id"));
				bundle.putString(PUSHMSG, msg);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return bundle;
	}

	/**
	 * Expects {"response_params":{"user_id":...}}. On any JSON error an empty user_id is still
	 * written, replacing the stored one.
	 */
	public static void saveParams(String content, Context context) {
		String user_id = "";
		try {
			JSONObject jo = new JSONObject(content);
			JSONObject paramsJsonObject = jo.getJSONObject("response_params");
			user_id = paramsJsonObject.getString("user_id");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("user_id", user_id);
		editor.commit();
	}
	
	/**
	 * The cmdkeys value is passed to Set_cmdID, so the pending id CMGetNewContent holds is the key
	 * list, not cmdid.
	 */
	public static void saveIsPush(boolean isPush,Bundle bundle){
		CMGetNewContent.GetInstance().Set_isPush(isPush);
		CMGetNewContent.GetInstance().Set_cmdtype(bundle.getString(PushMessageUtils.CMDTYPE));
		CMGetNewContent.GetInstance().Set_cmdID(bundle.getString(PushMessageUtils.CMDKEYS));
	}
	
	/**
	 * Returns silently for null arguments or an empty or missing cmdtype. Otherwise the whole
	 * bundle goes to TransitionActivity under "bundle" in a new task.
	 */
	public static void HandleCommand(Bundle bundle,Context context){
		if(bundle == null || context == null)
			return;
		String typeValue = bundle.getString(PushMessageUtils.CMDTYPE);
		if(typeValue == null || typeValue.equals(""))
			return;
		
		Intent resIntent = new Intent();
		resIntent.setClass(context, TransitionActivity.class);
		resIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		resIntent.putExtra("bundle", bundle);
		context.startActivity(resIntent);
	}
	
	/**
	 * Survey bundles use type 1. Exam-only fields are filled with 0, "" or false so both kinds
	 * share one key set.
	 */
	public static Bundle TSurveyListItemToBundle(TSurveyListItem item){
		Bundle b =  new Bundle();
		b.putBoolean("isPush", true);
		b.putInt("type", 1);
		b.putString("id", item.GetID());
		b.putString("title", item.GetTitle());
		b.putString("desc", item.GetDesc());
		b.putString("date", item.GetExpiredate());
		b.putString("category", "");
		b.putInt("vitecount", item.GetInvitecount());
		b.putInt("completecount", item.GetCompletecount());
		b.putInt("questioncount", 0);
		b.putInt("time", 0);
		b.putInt("fullmark", 0);
		b.putInt("passmark", 0);
		b.putBoolean("iscomplete", false);
		b.putString("url", "");
		return b;
	}
	
	/**
	 * Reads back only the six survey fields that TSurveyListItemToBundle takes from the item.
	 */
	public static TSurveyListItem BundleToTSurveyListItem(Bundle b){
		TSurveyListItem item = new TSurveyListItem();
		item.SetID(b.getString("id"));
		item.SetTitle(b.getString("title"));
		item.SetDesc(b.getString("desc"));
		item.SetExpiredate(b.getString("date"));
		item.SetInvitecount(b.getInt("vitecount"));
		item.SetCompletecount(b.getInt("completecount"));
		return item;
	}
	
	public static Bundle TExamListItemToBundle(TExamListItem item){
		Bundle b =  new Bundle();
		b.putBoolean("isPush", true);
		// Exam bundles use type 3.
		b.putInt("type", 3);
		b.putString("id", item.GetID());
		b.putString("title", item.GetTitle());
		b.putString("desc", item.GetDesc());
		b.putString("date", item.GetPubdate());
		b.putString("category", item.GetCategory());
		// The shared slots hold different values here: vitecount holds the user completion count
		// and completecount holds the required count.
		b.putInt("vitecount", item.GetUsercompletecount());
		b.putInt("completecount", item.GetRequirecount());
		b.putInt("questioncount", item.GetQuestioncount());
		b.putInt("time", item.GetDuration());
		b.putInt("fullmark", item.GetFullmark());
		b.putInt("passmark", item.GetPassmark());
		// True whenever current equals total, so an exam at 0 of 0 also counts as complete.
		b.putBoolean("iscomplete", item.GetCurrNumber()==item.GetTotalNumber()?true:false);
		b.putString("url", item.GetRankurl());
		return b;
	}
	
	/**
	 * Fields are gathered in a second bundle and merged in. No "type" key is set, so
	 * getInt("type") on the result gives 0.
	 */
	public static Bundle TQaListItemToBundle(TQAItem item){
		Bundle b =  new Bundle();
		b.putBoolean("isPush", true);
		Bundle bd = new Bundle();
		bd.putString("qaimage", item.GetThumburl());
		bd.putString("qaimagetwo", item.GetPic_url());
		bd.putString("questionid", item.GetID());
		bd.putString("questioner", item.GetQuestioner_username());
		bd.putString("icon", item.GetQuestioner_icon());
		bd.putString("name", item.GetQuestioner_fullname());
		bd.putString("question", item.GetQuestion());
		bd.putInt("pv", item.GetPV());
		bd.putInt("count", item.GetAnswercount());
		bd.putInt("value", item.GetValue());
		bd.putString("pubdate", item.GetPubdate());
		bd.putInt("attention", item.GetAttention());
		bd.putString("category", item.GetQcategorytitle());
		b.putAll(bd);
		return b;
	}
	
	public static TPushItem  GetPushItem(Bundle bundle){
		TPushItem item = new TPushItem();
		// When cmdid is empty or missing, the id falls back to the current time in milliseconds.
		// Two such items built in the same millisecond get the same id.
		item.SetID(TextUtils.isEmpty(bundle.getString(PushMessageUtils.CMDID)) ? String.valueOf(System.currentTimeMillis()) : bundle.getString(PushMessageUtils.CMDID));
		item.SetMsg(bundle.getString(PushMessageUtils.PUSHMSG));
		item.SetType(bundle.getString(PushMessageUtils.CMDTYPE));
		item.SetKey(bundle.getString(PushMessageUtils.CMDKEYS));
		item.SetPubDate(System.currentTimeMillis()+"");
		item.SetIsRead(false);
		return item;
	}
	
	/**
	 * Reverses GetPushItem for the four routing fields, leaving out pubDate and read state. The
	 * result suits HandleCommand and saveIsPush.
	 */
	public static Bundle GetBundle(TPushItem item){
		Bundle bundle = new Bundle();
		bundle.putString(PushMessageUtils.CMDTYPE,item.GetType());
		bundle.putString(PushMessageUtils.CMDKEYS,item.GetKey());
		bundle.putString(PushMessageUtils.CMDID,item.GetID());
		bundle.putString(PushMessageUtils.PUSHMSG,item.GetMsg());
		return bundle;
	}
}
