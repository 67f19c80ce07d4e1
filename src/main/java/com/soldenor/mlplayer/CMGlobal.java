/*
 * Holds app-wide state and helpers for the player app, reached through getInstance, which reads
 * the instance kept on the CMMPlayer application object. Screens hand selected items to each other
 * through the public UI-data holders before a fragment or activity is opened. NavgateItem reads a
 * browser item's flag, model and MIME type and picks a course-info fragment, a web fragment, an
 * audio fragment, the video activity or the Flash activity. Activities register in a weak context
 * stack so KickOut can show a dialog on the newest live one. LogOut, BackToLogin and Exit close
 * the XMPP link, stop CMBackService, reset session data and return to CMLoginUI.
 */
package com.soldenor.mlplayer;

import android.app.Activity;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.soldenor.mlplayer.business.CMContenthandler;
import com.soldenor.mlplayer.business.CMCourseDownload;
import com.soldenor.mlplayer.business.CMExamList;
import com.soldenor.mlplayer.business.CMExerciseList;
import com.soldenor.mlplayer.business.CMGeneral;
import com.soldenor.mlplayer.business.CMSettings;
import com.soldenor.mlplayer.business.CMWrongQuestion;
import com.soldenor.mlplayer.business.TBrowserItem;
import com.soldenor.mlplayer.business.TCoursewareItem;
import com.soldenor.mlplayer.business.TExamListItem;
import com.soldenor.mlplayer.business.TExerciseListItem;
import com.soldenor.mlplayer.business.TMyTrainItem;
import com.soldenor.mlplayer.business.TQAItem;
import com.soldenor.mlplayer.business.TSurveyListItem;
import com.soldenor.mlplayer.business.TTrainApplyItem;
import com.soldenor.mlplayer.business.TTrainSignInItem;
import com.soldenor.mlplayer.hudong.CMChatList;
import com.soldenor.mlplayer.hudong.CMMyGroup;
import com.soldenor.mlplayer.hudong.CMUserList;
import com.soldenor.mlplayer.hudong.XmppConnection;
import com.soldenor.mlplayer.utils.DialogUtils;
import com.soldenor.mlplayer.utils.FileUtils;
import com.soldenor.zyhy.R;

import java.io.File;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class CMGlobal {
	/**
	 * Set by getCurrLang to "en", "zh-Hans" or "zh-Hant"; any other locale leaves the earlier
	 * value, null at first.
	 */
	public static String mCurrLang;
	/**
	 * Screen size in pixels, filled by getScreenSize; both stay 0 until it has been called.
	 */
	public static int mWidth;
	public static int mHeight;
	/**
	 * Must be set before getInstance or any method that reads files, services or assets is called.
	 */
	public static Application mApp = null;
	public final CMLoginUIData mLoginUIData = new CMLoginUIData();
	public final CMBrowserUIData mBrowserUIData = new CMBrowserUIData();
	public final CMWmlUIData mWmlUIData = new CMWmlUIData();
	public final CMFlashUIData mFlashUIData = new CMFlashUIData();
	public final CMPlayUIData mPlayUIData = new CMPlayUIData();
	public final CMEaxmExeciseData mExamExeciseUIData = new CMEaxmExeciseData();
	public final CMTrainUIData mTrainUIData = new CMTrainUIData();
	public final CMQaUIData mQaUIData = new CMQaUIData();
	/**
	 * Version-check result; LogOut, BackToLogin and Exit reset its newVerion flag.
	 */
	public final CMUmengUpdateData cmUmengUpdateData = new CMUmengUpdateData(); // 友盟自动更新的一些信息
	public BaseFragment mDetailFragment;
	/**
	 * Built with a do-nothing observer so the utility exists from construction, before any screen
	 * supplies its own callbacks.
	 */
	private final CMPlayerUtility mPlayerUtility = new CMPlayerUtility(new CMNullOberser());
	private boolean mPlayerRunning = false;
	private String m_sUpdateUrl = new String();
	private ConnectivityManager mConnMgr = null;
	/**
	 * Computed once when the instance is built; CurrentType reads it to decide whether to scan
	 * every network.
	 */
	private final boolean mOphone = BeOphone();
	private Handler mHandler = null;
	/**
	 * Stack of registered contexts, newest last; weak references keep it from holding finished
	 * activities in memory.
	 */
	private ArrayList<WeakReference<Context>> mContextList = new ArrayList<WeakReference<Context>>();
	/**
	 * The single kick-out dialog; KickOut checks it so only one is shown at a time.
	 */
	AlertDialog mLogotDialog = null;
	/**
	 * Loaded lazily by readPropertiesURL on first use.
	 */
	public Properties mProper = null;
	/**
	 * Static, so the wrong-question data outlives any one screen until replaced through
	 * setCMWrongQuestion.
	 */
	private static CMWrongQuestion cmWrongQuestions; // 当前页面的错题内容
	
	/**
	 * Casts the application to CMMPlayer, so mApp must already hold that application object.
	 */
	public static synchronized CMGlobal getInstance() {
		return ((CMMPlayer)mApp).mGlobal;
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		DeleteTempFiles();
	}

	/**
	 * Deletes the direct entries of the tmp folder under the app's files directory; a missing
	 * folder or a null listing is skipped.
	 */
	private void DeleteTempFiles() {
		String spath = mApp.getFilesDir() + "/tmp/";
		File f = new File(spath);
		if (f.exists()) {
			File[] mfiles = f.listFiles();
			if (mfiles != null) {
				for (int i = 0; i < mfiles.length; i++) {
					mfiles[i].delete();
				}
			}
		}
	}

	public CMPlayerUtility GetPlayUtility() {
		return mPlayerUtility;
	}

	public Application GetApplication() {
		return mApp;
	}

	/**
	 * Returns the app's private files path, or an empty string when the folder is missing and
	 * cannot be created.
	 */
	public String GetDataDir() {
		String sFilePath = mApp.getFilesDir().getPath();
		File f = new File(sFilePath);
		if (!f.exists()) {
			if (!f.mkdirs()) {
				sFilePath = "";
			}
		}

		return sFilePath;
	}

	/**
	 * Same rule as GetDataDir for the tmp subfolder; the returned path ends in a slash, so callers
	 * append file names directly.
	 */
	public String GetTempDir() {
		String sTempPath = mApp.getFilesDir() + "/tmp/";
		File f = new File(sTempPath);
		if (!f.exists()) {
			if (!f.mkdirs()) {
				sTempPath = "";
			}
		}

		return sTempPath;
	}

	/**
	 * Opens the dialer with the number filled in rather than placing the call; a device without a
	 * dialer is ignored.
	 */
	public void MakeCall(Activity act, String sNumber) {
		try {
			Intent it = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", sNumber, null));
			act.startActivity(it);
		} catch (ActivityNotFoundException e) {

		}
	}

	/**
	 * Opens an SMS composer addressed to the number; no handler means nothing happens.
	 */
	public void OpenSMSG(Activity act, String sNumber) {
		try {
			Intent it = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("sms", sNumber, null));
			act.startActivity(it);
		} catch (ActivityNotFoundException e) {

		}
	}

	/**
	 * Defaults fromTrain to false.
	 */
	public void OpenWebBrowser(Context act, String sTitle, String sUrl, String sType, String sFlag, String sClassId, String sClasswareId,
			String sClasswareDate, Boolean sClasswareIsrate, int sClasswarePv, String orientation) {
		OpenWebBrowser(act, sTitle, sUrl, sType, sFlag, sClassId, sClasswareId, sClasswareDate, sClasswareIsrate, sClasswarePv, orientation, false);
	}

	/**
	 * Builds a CMWmlFragment from the courseware id, the URL rewritten by FormatUrlBySID, the type
	 * and fromTrain. An Activity context is cast to BaseActivity and gets the fragment with the
	 * requested orientation; any other context is cast to CMBackService and gets it in its details
	 * area.
	 */
	public void OpenWebBrowser(Context act, String sTitle, String sUrl, String sType, String sFlag, String sClassId, String sClasswareId,
			String sClasswareDate, Boolean sClasswareIsrate, int sClasswarePv, String orientation, boolean fromTrain) {
		CMGeneral wml = new CMGeneral();
		CMWmlFragment fragment = CMWmlFragment.newInstance(sClasswareId, wml.FormatUrlBySID(sUrl), null, sType, fromTrain);

		if (act instanceof Activity) {
			((BaseActivity) act).PushFragmentTo(fragment, null, 0, orientation);
		}
		else {
			((CMBackService) act).PushFragmentToDetails(fragment);
		}
	}

	public String GetUpdateUrl() {
		return m_sUpdateUrl;
	}

	public void SetUpdateUrl(String sUpdateUrl) {
		m_sUpdateUrl = sUpdateUrl;
	}

	/**
	 * Turns a source string into a stable file name: the MD5 hash of src plus "." and ext, e.g.
	 * ext "jpg" gives "<hash>.jpg"; a null or empty ext gives the bare hash.
	 */
	public String GetTempFileName(String src, String ext) {
		MD5 md5 = new MD5();
		String ret = md5.getMD5ofStr(src);

		if (ext != null && ext.length() > 0) {
			ret += ".";
			ret += ext;
		}

		return ret;

	}

	/**
	 * Returns true only when the reflective lookup succeeds: on SDK level 2 the class
	 * android.net.DataConnection must exist, on other levels NetworkInfo must declare getApType.
	 * Any exception, including a failed parse of the SDK string, yields false.
	 */
	private boolean BeOphone() {
		boolean isOphone = false;
		try {
			if (Integer.valueOf(Build.VERSION.SDK).intValue() == 2) {
				Class.forName("android.net.DataConnection");
			}
			else {
				@SuppressWarnings("unused")
				final Class<?> network = Class.forName("android.net.NetworkInfo");
				@SuppressWarnings("unused")
				final Method md = network.getDeclaredMethod("getApType");
			}
			isOphone = true;
		} catch (Exception e) {
			isOphone = false;
		}

		return isOphone;
	}

	/**
	 * Classifies the connection: 0 none, 3 Wi-Fi, 1 a mobile link whose extra info is one of the
	 * four WAP names (case-insensitive), 2 any other mobile link. Example: a connected mobile
	 * network reporting "CMWAP" returns 1. With no active network and mOphone set, the first
	 * connected entry from getAllNetworkInfo is classified the same way.
	 */
	public int CurrentType() {
		int i = 0;
		// The connectivity service is fetched once and cached.
		if (mConnMgr == null) {
			mConnMgr = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
		}

		final NetworkInfo nInfo = mConnMgr.getActiveNetworkInfo();
		if ((nInfo != null) && (nInfo.isConnected())) {
			if (nInfo.getType() == ConnectivityManager.TYPE_WIFI) {
				i = 3;
			}
			else {
				final String s = nInfo.getExtraInfo();
				boolean bCMWap = false;
				if ((s != null) && (s.equalsIgnoreCase("cmwap") || s.equalsIgnoreCase("ctwap") || s.equalsIgnoreCase("uniwap") || s.equalsIgnoreCase("3gwap"))) {
					bCMWap = true;
				}

				if (bCMWap) {
					i = 1;
				}
				else {
					i = 2;
				}
			}
		}
		else {
			if (mOphone) {
				final NetworkInfo[] netInfos = mConnMgr.getAllNetworkInfo();
				if (netInfos != null) {
					for (final NetworkInfo netInfo : netInfos) {
						if (netInfo.isConnected()) {
							final String s = netInfo.getExtraInfo();
							i = ((s != null) && (s.equalsIgnoreCase("cmwap") || s.equalsIgnoreCase("ctwap") || s.equalsIgnoreCase("uniwap") || s
									.equalsIgnoreCase("3gwap"))) ? 1 : 2;
							return i;
						}
					}
				}
			}
		}
		return i;
	}

	/**
	 * Returns the JVM proxy as host:port, the raw value when the host is empty, or null when no
	 * proxy host is set.
	 */
	public static String CurrentProxy() {
		String s1 = System.getProperty("http.proxyHost");

		if (s1 != null) {
			if (s1.length() > 0) {
				s1 += ":" + System.getProperty("http.proxyPort");
			}
		}
		return s1;
	}
	
	/**
	 * Defaults fromTrain to false.
	 */
	public void NavgateItem(Context act, TBrowserItem item, int coursepos)
	{
		NavgateItem(act, item, coursepos, false);
	}

	/**
	 * Nothing happens for a null item or an empty flag. A negative coursepos only takes the
	 * course-info path for a course item with model 0.
	 */
	public void NavgateItem(Context act, TBrowserItem item, int coursepos, boolean fromTrain) {
		if (item != null) {
			String sFlag = item.GetFlag(); //item的标识
			if (sFlag != null && sFlag.length() > 0) 
			{
				String sTitle = null; //item项的title
				String sUrl = null; //item项的url
				String sType = null; //item项的类型
				String sClassId = null;
				String sClasswareId = null; //item的id
				String sClasswareDate = null; //item项的时间
				int sClasswarePv = 0;
				boolean sClasswareIsrate = false; //item项是否可以评分
				String orientation = null;
				// coursepos -1 opens course info with the item's own model; -2 forces model 3 and
				// needs an Activity context. Other negative values only store the item and return.
				if (sFlag.equalsIgnoreCase("course") && item.GetModel() == 0 && coursepos < 0) {
					if (coursepos < 0)
					{
						// Stored before the fragment is created so the course-info screen can read
						// the selected item.
						getInstance().mBrowserUIData.item = item;
						if(coursepos == -1)
						{
							CMCourseInfoFragment fragment = CMCourseInfoFragment.newInstance(-1, item.GetID(), item.GetModel());

							if (act instanceof Activity == false) {
								((CMBackService) act).PushFragmentToDetails(fragment);
							}
							else {
								((BaseActivity) act).PushFragmentToDetails(fragment, null);
							}
						}
						else if(coursepos == -2)
						{
							CMCourseInfoFragment fragment = CMCourseInfoFragment.newInstance(-2, item.GetID(), 3);
								((BaseActivity) act).PushFragmentToDetails(fragment, null);
						}
						
						return;
					}
				}
				else {
					// Reached for every non-course-info case, so title, URL, type and id are
					// always filled before the type dispatch below.
					sTitle = item.GetTitle();
					sUrl = item.GetUrl();
					sType = item.GetType();
					sClasswareId = item.GetID();

					if (sFlag.equals("course")) {
						// Course items are cast to TCoursewareItem here, so a flag of exactly
						// "course" must come with that subclass.
						sClassId = ((TCoursewareItem) item).GetSetID();
						orientation = ((TCoursewareItem) item).GetOrientation();//方向是PORTRAIT还是LANDSCAPE

						sClasswareDate = item.GetPubdate();
						sClasswareIsrate = item.GetIsRated();
						sClasswarePv = item.GetVC();
					}
				}

				//item项是html或者text
				if (sType.equalsIgnoreCase("text/html") || sType.equalsIgnoreCase("text/vnd.wap.wml") || sType.contains("text")) {
					if (sFlag.equalsIgnoreCase("course") && item.GetModel() == 1) 
					{//课程
						mWmlUIData.item = (TCoursewareItem) item;
						mWmlUIData.bool = ((TCoursewareItem) item).GetIsRated();
						if (CMCourseDownload.GetInstance().IsDonwloaded((TCoursewareItem) item)) 
						{//已下载
							String sEntryfilepath = CMCourseDownload.GetInstance().GetEntryFilePath(item.GetID());
							//获取本地下载的入口文件地址
							sUrl = "file://" + getInstance().GetDataDir() + "/dld/download/" + sClasswareId + "/" + sEntryfilepath;
						}

					}
					else if (!sFlag.equalsIgnoreCase("course")) 
					{
						mWmlUIData.item = item;
					}
					OpenWebBrowser(act, sTitle, sUrl, sType, sFlag, sClassId, sClasswareId, sClasswareDate, sClasswareIsrate, sClasswarePv, orientation, fromTrain);
				}
				//音频item
				else if (sType.contains("audio/mp3")) 
				{
					if (sFlag.equalsIgnoreCase("course") && item.GetModel() == 1) {
						mWmlUIData.item = (TCoursewareItem) item;
						mWmlUIData.bool = ((TCoursewareItem) item).GetIsRated();
					}
					//是否下载
					if (item instanceof TCoursewareItem && CMCourseDownload.GetInstance().IsDonwloaded((TCoursewareItem) item)) 
					{
						String path = CMCourseDownload.GetInstance().GetLocalFilePath(sClasswareId);
						// When the downloaded path is empty, the remote URL is played unchanged,
						// without FormatUrlBySID.
						if (!TextUtils.isEmpty(path)) 
						{
							sUrl = "file://" + path;
						}
					
					}
					else 
					{
						CMGeneral wml = new CMGeneral();
						sUrl = wml.FormatUrlBySID(sUrl);
					}
					BaseFragment fragment = CMWareAudioFragment.newInstance(sClasswareId, sUrl, sTitle, fromTrain);

					// Non-activity contexts are treated as CMBackService, matching OpenWebBrowser.
					if (act instanceof Activity == false) {
						((CMBackService) act).PushFragmentToDetails(fragment);
					}
					else {
						((BaseActivity) act).PushFragmentTo(fragment, null, 0, orientation);
					}
				}
				else if (sType.equalsIgnoreCase("video/3mv") || sType.equalsIgnoreCase("audio/3ma") || sType.equalsIgnoreCase("audio/aac") || sType.equalsIgnoreCase("video/mp4")) {//视频
					//判断为课程
					if (sFlag.equalsIgnoreCase("course") && item.GetModel() == 1) {
						mPlayUIData.item = (TCoursewareItem) item;
						mWmlUIData.bool = ((TCoursewareItem) item).GetIsRated();
					}
					//加载CMVideoUI界面
					Intent result = new Intent();
					result.setClass(act, CMVideoUI.class);
					result.putExtra("url", sUrl);
					result.putExtra("type", sType);
					result.putExtra("title", sTitle);
					result.putExtra("fromTrain", fromTrain);
					//是否下载
					if (item instanceof TCoursewareItem && CMCourseDownload.GetInstance().IsDonwloaded((TCoursewareItem) item)) {
						// A filename extra is only added for downloaded courseware; the courseware
						// id is passed as its value.
						result.putExtra("filename", sClasswareId);
					}
					
					// Starting an activity from a non-activity context requires
					// FLAG_ACTIVITY_NEW_TASK, or Android throws.
					if(act instanceof Activity == false)
						result.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					act.startActivity(result);
				}
				//Flash
				else if (sType.equalsIgnoreCase("application/x-shockwave-flash")) {
					// The Flash activity opens only if the Flash player package is installed;
					// otherwise a short notice is shown.
					if (IsFlashEnabled()) {
						mFlashUIData.item = item;
						Intent result = new Intent();

						result.putExtra("com.soldenor.mlplayer.CMWmlUI.title", sTitle);
						CMGeneral wml = new CMGeneral();
						sUrl = wml.FormatUrlBySID(sUrl);
						result.putExtra("com.soldenor.mlplayer.CMWmlUI.url", sUrl);
						result.putExtra("com.soldenor.mlplayer.CMWmlUI.type", sType);
						result.setClass(act, CMFlashUI.class);
						act.startActivity(result);
					}
					else {
						Toast.makeText(act, mApp.getString(R.string.notflash), Toast.LENGTH_SHORT).show();
					}

				}
				else 
				{
					// Any other MIME type gets an unsupported-type notice.
					Toast.makeText(act, mApp.getString(R.string.nottype), Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	/**
	 * Empties both the tmp folder and the IM chat cache, then returns whatever
	 * CMGeneral.ClearCache reports.
	 */
	public boolean ClearCache() {
		String spath = GetTempDir();
		File fTemp = new File(spath);
		FileUtils.deleteFile(fTemp);
		FileUtils.deleteFile(FileUtils.getCacheDirectory()); // 清空im聊天的缓存目录
		return new CMGeneral().ClearCache();
	}

	/**
	 * Sums the byte sizes of the tmp folder and the IM cache and formats the total; GetTempDir
	 * creates tmp first if it is missing.
	 */
	public String getCacheSize() {
		String spath = GetTempDir();
		File fTemp = new File(spath);
		long size = FileUtils.getFileSize(fTemp);
		File file = FileUtils.getCacheDirectory();
		return FileUtils.FormetFileSize(size + FileUtils.getFileSize(file));

	}

	public static int GetPlatID() {
		return 33;
	}

	static boolean IsPlat() {
		return true;
	}

	public boolean IsPad() {
		return false;
	}

	/**
	 * Frees the bitmap behind a button's background at once; the button must not be drawn again
	 * afterwards, since Android rejects drawing a recycled bitmap.
	 */
	public static void RecycleBmp(Button but) {
		if (but != null) {
			Drawable d = but.getBackground();
			if (d instanceof BitmapDrawable) {
				BitmapDrawable bd = (BitmapDrawable) d;
				Bitmap bmp = bd.getBitmap();
				bmp.recycle();
			}
		}

	}

	/**
	 * Uses the default display's deprecated width and height getters and writes them into the
	 * static fields.
	 */
	public static void getScreenSize() {
		WindowManager wm = (WindowManager) mApp.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		mWidth = display.getWidth();
		mHeight = display.getHeight();
	}

	/**
	 * The "en" test runs first, so any locale string containing "en" is reported as English.
	 */
	public static void getCurrLang() {
		String locale = Locale.getDefault().toString();
		if (locale.contains("en"))
			mCurrLang = "en";
		else if (locale.contains("zh_CN")) {
			mCurrLang = "zh-Hans";
		}
		else if (locale.contains("zh_TW")) {
			mCurrLang = "zh-Hant";
		}
	}

	/**
	 * Base64-decodes the message and decrypts it with DES in CBC mode. The key's UTF-8 bytes serve
	 * as both key and IV, so they must be exactly 8 bytes long; otherwise the key spec or cipher
	 * init throws. The result is decoded with the platform default charset.
	 */
	public static String decrypt(String message, String key) throws Exception {
		byte[] bytesrc = convertHexString(message);
		Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
		DESKeySpec desKeySpec = new DESKeySpec(key.getBytes("UTF-8"));
		SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
		SecretKey secretKey = keyFactory.generateSecret(desKeySpec);
		IvParameterSpec iv = new IvParameterSpec(key.getBytes("UTF-8"));
		cipher.init(Cipher.DECRYPT_MODE, secretKey, iv);
		byte[] retByte = cipher.doFinal(bytesrc);
		return new String(retByte);
	}

	/**
	 * Decodes Base64 text; no hex parsing happens here.
	 */
	public static byte[] convertHexString(String ss) {
		return Base64.decode(ss);
	}

	/**
	 * Masks each byte with 0xFF so negative bytes are not sign-extended, and pads to two digits:
	 * byte -1 gives "ff", byte 10 gives "0a".
	 */
	public static String toHexString(byte[] b) {
		StringBuffer hexString = new StringBuffer();
		for (int i = 0; i < b.length; i++) {
			String plainText = Integer.toHexString(0xFF & b[i]);
			if (plainText.length() < 2) {
				plainText = "0" + plainText;
			}
			hexString.append(plainText);
		}

		return hexString.toString();
	}

	/**
	 * Checks for the Flash player package; PackageManager throws NameNotFoundException when it is
	 * not installed.
	 */
	public static boolean IsFlashEnabled() {
		PackageManager packageManager = mApp.getPackageManager();

		try {
			packageManager.getPackageInfo("com.adobe.flashplayer", PackageManager.GET_SERVICES);
			return true;
		}
		catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * Called as a screen becomes current. The Handler is created on the first call, bound to the
	 * calling thread's looper, and KickOut needs it to exist.
	 */
	public void AddCurContext(Context context) {
		mContextList.add(new WeakReference<Context>(context));
		if (mHandler == null) {
			mHandler = new Handler();
		}
	}

	/**
	 * Scans from the newest entry and removes only the first reference to this context, so a
	 * context registered twice stays once.
	 */
	public void DelCurContext(Context context) {
		ListIterator<WeakReference<Context>> iterator = mContextList.listIterator(mContextList.size());
		while (iterator.hasPrevious()) {
			WeakReference<Context> weakRef = iterator.previous();
			if (weakRef.get() == context) {
				iterator.remove();
				break;
			}
		}
	}

	/**
	 * Full logout: clears the session id, marks mLogout so the login screen knows the user chose
	 * to leave, and empties the group and user lists. CLEAR_TOP removes every activity above an
	 * existing login screen.
	 */
	public void LogOut(Context con) {
		XmppConnection.getInstance().closeConnection();
		Intent result = new Intent();
		result.setClass(con, CMBackService.class);
		con.stopService(result);

		mLoginUIData.mLogout = true;
		CMSettings.GetInstance().LogoutWithClearSid();
		getInstance().cmUmengUpdateData.newVerion = false;
		CMMyGroup.getInstance().clear();
		CMUserList.getInstance().clear();
		
		result = new Intent();
		result.setClass(con, CMLoginUI.class);
		result.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		con.startActivity(result);
	}

	/**
	 * Like LogOut but leaves mLogout false and keeps the group and user lists.
	 */
	public void BackToLogin(Context con) {
		XmppConnection.getInstance().closeConnection();
		Intent result = new Intent();
		result.setClass(con, CMBackService.class);
		con.stopService(result);

		mLoginUIData.mLogout = false;
		getInstance().cmUmengUpdateData.newVerion = false;
		CMSettings.GetInstance().LogoutWithClearSid();
		
		result = new Intent();
		result.setClass(con, CMLoginUI.class);
		result.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		con.startActivity(result);
	}

	/**
	 * Posts to the handler so the dialog is built on the thread that registered the contexts,
	 * whichever thread reports the kick-out.
	 */
	public void KickOut() {
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				Context acon = null;
				try {
					// Walks back from the newest entry to the first context not yet
					// garbage-collected.
					ListIterator<WeakReference<Context>> iterator = mContextList.listIterator(mContextList.size());

					while (iterator.hasPrevious()) {
						WeakReference<Context> weakRef = iterator.previous();
						acon = weakRef.get();
						if (acon != null) {
							break;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (acon != null) {
					final Context con = acon;

					// A dialog that is no longer showing is dropped so a new one can be created.
					if (mLogotDialog != null) {
						if (!mLogotDialog.isShowing()) {
							mLogotDialog = null;
						}
					}

					if (mLogotDialog == null || !mLogotDialog.isShowing()) {
						// Not cancelable, so the user can only confirm, which logs out through the
						// same context.
						mLogotDialog = DialogUtils.createAlertDialog(con).setMessage(R.string.kickout)
								.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {
										LogOut(con);
										dialog.dismiss();
										mLogotDialog = null;
									}
								}).setCancelable(false).create();

						mLogotDialog.show();
					}
				}
			}
		});
	}

	/**
	 * Uses Logout instead of LogoutWithClearSid, also closes the chat list, and reuses the
	 * stop-service intent, retargeting it at CMLoginUI with exitflag set for the login screen.
	 */
	public void Exit(Context con) {
		XmppConnection.getInstance().closeConnection();
		Intent result = new Intent();
		result.setClass(con, CMBackService.class);
		con.stopService(result);

		getInstance().cmUmengUpdateData.newVerion = false;
		mLoginUIData.mLogout = false;
		CMSettings.GetInstance().Logout();
		CMChatList.getInstance().Close();
		CMMyGroup.getInstance().clear();
		CMUserList.getInstance().clear();

		result.setClass(con, CMLoginUI.class);
		result.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		result.putExtra("exitflag", true);
		con.startActivity(result);
	}

	/**
	 * Hides the soft keyboard through reflection on InputMethodManager; any failure, including a
	 * null field, is swallowed.
	 */
	@SuppressWarnings("unchecked")
	public static void HideIME(Context con, EditText edt) {
		try {
			final Class impmclass = Class.forName("android.view.inputmethod.InputMethodManager");
			final Object inputmethodmanager = con.getSystemService(Context.INPUT_METHOD_SERVICE);
			final Method hideSoftInputFromWindow = impmclass.getDeclaredMethod("hideSoftInputFromWindow", IBinder.class, int.class);
			hideSoftInputFromWindow.invoke(impmclass.cast(inputmethodmanager), edt.getWindowToken(), 0);

		} catch (Exception e) {
		}

	}

	/**
	 * Calls overridePendingTransition reflectively; getMethod finds public and inherited methods,
	 * and a missing method is ignored.
	 */
	public static void overridePendingTransition(Activity act, int enterAnim, int exitAnim) {
		try {
			final Class<?> clazz = act.getClass();
			final Method overridePendingTransition = clazz.getMethod("overridePendingTransition", new Class[] { int.class, int.class });

			overridePendingTransition.invoke(act, enterAnim, exitAnim);

		} catch (Exception e) {

		}
	}

	/**
	 * Above SDK level 10, sets the view's layer type to 1, software rendering, through reflection;
	 * failures are ignored.
	 */
	@SuppressWarnings("unchecked")
	public static void DisableHardwareAccelerate(View v) {
		if (Integer.valueOf(Build.VERSION.SDK).intValue() > 10) {
			try {
				final Class VFViewClass = Class.forName("android.view.View");
				final Method setLayerType = VFViewClass.getDeclaredMethod("setLayerType", new Class[] { int.class, Paint.class });

				setLayerType.invoke(v, 1, null);
			} catch (Exception e) {
			}
		}

	}
	
	/**
	 * Loads cfg.properties from assets on first call. The stream is closed even when load fails.
	 * Because mProper is set before loading, a failed load leaves an empty or partial set that
	 * later calls reuse. Missing keys and errors return null.
	 */
	public String readPropertiesURL(String key) {
		String value = null;
		try {
			if (mProper == null) {
				mProper = new Properties();
				InputStream in = mApp.getAssets().open("cfg.properties");
				try {
					mProper.load(in);
				} finally {
					in.close();
				}
			}
			if (mProper.containsKey(key)) {
				value = mProper.getProperty(key);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return value;
	}
	
	/**
	 * Packs the current user name, session id, server URL and customer from CMSettings under fixed
	 * keys.
	 */
	public Map<String, String> createMapForWE() {
		Map<String, String> map = new HashMap<String, String>();
		map.put("username", CMSettings.GetInstance().GetUserName());
		map.put("sessionid", CMSettings.GetInstance().GetSID());
		map.put("dns", CMSettings.GetInstance().GetServerUrl());
		map.put("customer", CMSettings.GetInstance().GetCustomer());
		return map;
	}
	
	/**
	 * Inner classes below are plain holders; one instance of each lives in the final fields above,
	 * and screens overwrite their members.
	 */
	public class CMUmengUpdateData {
		boolean newVerion = false;//是否有新版本
		String downUrl = null;//新版本的下载地址
		String versionCode = null;//版本码
		String versionNode = null;//版本信息
	}

	public class CMLoginUIData //登陆UI
	{
		public boolean mblogin = false;
		public boolean mLogout = false;
		public boolean mAutoLogin = false;
		public boolean mHasNewVersion = false;
		public String mEid = null;
		public String mUserName = null;
		public String mPassWord = null;
		public String mSmsCode = null;
		public String mAdertUrl = null;
	}

	public class CMContentUIData //取得内容的UI
	{
		public boolean m_bNeedUpdate = false;
		public String m_sDes = null;
		public String m_sUrl = null;
		public String m_sContent = null;
	}

	public class CMBrowserUIData //浏览UI
	{
		public String sFlag = null;
		public String sIMFlag = null;
		public int nIMPos = 0;
		public TBrowserItem item = null;
		public CMContenthandler browser = null;
		public int nPos = 0;
	}

	public class CMWmlUIData //Wml的UI，WML全称Wireless Markup Language（无线标记语言）
	{
		public TBrowserItem item = null;
		public boolean bool = false;
	}

	public class CMFlashUIData //Flash的UI
	{
		public TBrowserItem item = null;
	}

	public class CMPlayUIData //播放的UI
	{
		public TBrowserItem item = null;
	}

	public class CMEaxmExeciseData //考试和练习数据
	{
		public CMExerciseList exexiselist = null;
		public CMExamList examelist = null;
		public TExerciseListItem exciseitem = null;
		public TExamListItem examitem = null;
		public TSurveyListItem surveyitem = null;
		public int examcount = 0;
		public int examduration = 0;
	}

	public class CMTrainUIData //培训的UI
	{
		public TTrainApplyItem applyItem = null;
		public TTrainSignInItem signinItem = null;
		public TMyTrainItem mytrainItem = null;
	}

	public class CMQaUIData //互动问答UI
	{
		public TQAItem item = null;
	}

	/**
	 * Empty callbacks, so CMPlayerUtility can be built before a real observer exists.
	 */
	public static class CMNullOberser implements IMDataInter.IMPlayerUtilityObserver {

		@Override
		public void OnError(int nErrorCode) {
		}

		@Override
		public void StateChange(int nNew, int nOld) {
		}

		@Override
		public void ProgressChange(int nBufPer, int nPlayPos) {
		}

		@Override
		public void OnAllCompleted() {
		}

		@Override
		public void VideoDraw(int[] data, int width, int height) {

		}
	}

	public static void setCMWrongQuestion(CMWrongQuestion cmWrongQuestion)
	{
		cmWrongQuestions = cmWrongQuestion;
	}
	
	public static CMWrongQuestion getCmWrongQuestion()
	{
		return cmWrongQuestions;
	}
}
