/*
 * Static helpers for a learning app's screens: turning dates into short labels relative to now,
 * cutting a bitmap into a circle, mapping menu flag strings to fragments and icon resources,
 * sizing a ListView to its rows, loading animated images, reading integer settings, splitting a
 * teacher title off a display name, checking password rules and picking courseware icons. The
 * methods keep no mutable state; they share only the constant format patterns and the teacher
 * regex. splitFromFullname builds its result from cutFromFullName, and getFragmentWithFlag and
 * getDrawableId switch on the same flag strings, so a new flag usually needs a case in both.
 */
package com.soldenor.mlplayer.utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.soldenor.mlplayer.BaseFragment;
import com.soldenor.mlplayer.CMBrowserNewFragment;
import com.soldenor.mlplayer.CMContactsFragment;
import com.soldenor.mlplayer.CMCourseDownloadFragment;
import com.soldenor.mlplayer.CMExamCenterFragment;
import com.soldenor.mlplayer.CMFavoriteFragment;
import com.soldenor.mlplayer.CMMyStatisticFragment;
import com.soldenor.mlplayer.CMPushMsgFragment;
import com.soldenor.mlplayer.CMQAListFragment;
import com.soldenor.mlplayer.CMRecentContentFragment;
import com.soldenor.mlplayer.CMShakeFragment;
import com.soldenor.mlplayer.CMStatisticFragment;
import com.soldenor.mlplayer.CMSurveyReportFragment;
import com.soldenor.mlplayer.CMTaskListFragment;
import com.soldenor.mlplayer.CMWmlMycenterFragment;
import com.soldenor.mlplayer.business.CMGeneral;
import com.soldenor.mlplayer.business.CMItem;
import com.soldenor.mlplayer.business.CMSettings;
import com.soldenor.mlplayer.hudong.CMInteractiveFragment;
import com.soldenor.mlplayer.train.CMApplyListFragment;
import com.soldenor.mlplayer.train.CMAuditFragment;
import com.soldenor.mlplayer.train.CMSignListFragment;
import com.soldenor.zyhy.R;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Utils {
	/**
	 * Matches the literal "level:teacher:" and then one or more characters up to, but not
	 * including, the next closing parenthesis.
	 */
	private static String teacherRegex="level:teacher:[^\\)]{1,}";

	// 在一个当前日历中设置的时间
	// 年-月-日 时:分 --
	public static final String YEAR_TO_MIN = "yyyy-MM-dd kk:mm";
	// 月-日 时:分
	public static final String MON_TO_MIN = "MM-dd kk:mm";
	// 星期（全称） 时:分
	public static final String WEEK_TO_MIN = "EEEE kk:mm";
	// 时:分
	public static final String HOUR_TO_MIN = "kk:mm";
	// 年-月-日
	public static final String YEAR_TO_DAY = "yyyy-MM-dd";

	/**
	 * 按与当前时间的远近格式化显示时间
	 * 
	 * @param date
	 */
	public static String showTimeCompareNow(Date date, Context cxt) {
		Calendar c2 = Calendar.getInstance();
		c2.setTime(date);
		Calendar cNow = Calendar.getInstance();
		Date now = new Date();
		cNow.setTime(now);

		// 不同年格式：2014-7-18 21:38
		// 同年：7-18 21:38
		// 最近一星期：星期五（全称） 21:38
		// 昨天：昨天 21:38
		// 当天：21:38
		String dateFormat;
		String prefix = "";
		// Branches are tested in order, so the first match wins; a different year always gives the
		// full date, even when the date is only one day before now.
		if (cNow.get(Calendar.YEAR) != c2.get(Calendar.YEAR)) {
			dateFormat = YEAR_TO_MIN;
		} else if (cNow.get(Calendar.DAY_OF_YEAR) - c2.get(Calendar.DAY_OF_YEAR) > 7) {
			dateFormat = MON_TO_MIN;
		} else if (cNow.get(Calendar.DAY_OF_YEAR) - c2.get(Calendar.DAY_OF_YEAR) > 1) {
			dateFormat = WEEK_TO_MIN;
		} else if (cNow.get(Calendar.DAY_OF_YEAR) != c2.get(Calendar.DAY_OF_YEAR)) {
			dateFormat = HOUR_TO_MIN;
			// The localized yesterday word is joined straight onto the time with no separator
			// added here, so any spacing must come from the string resource.
			prefix = cxt.getString(R.string.yesterday);
		} else {
			dateFormat = HOUR_TO_MIN;
		}
		return prefix + DateFormat.format(dateFormat, date).toString();
	}
	
	/**
	 * 按与当前时间的远近格式化显示时间，昨天只显示"昨天"
	 * 
	 * @param date
	 */
	public static String timeShowCompareNowMain(Date date, Context cxt) {
		Calendar c2 = Calendar.getInstance();
		c2.setTime(date);
		Calendar cNow = Calendar.getInstance();
		Date now = new Date();
		cNow.setTime(now);

		// 不同年格式：2014-7-18 21:38
		// 同年：7-18 21:38
		// 最近一星期：星期五（全称） 21:38
		// 昨天：昨天
		// 当天：21:38
		String dateFormat;
		// Same chain of tests as showTimeCompareNow; only the yesterday branch differs.
		if (cNow.get(Calendar.YEAR) != c2.get(Calendar.YEAR)) {
			dateFormat = YEAR_TO_MIN;
		} else if (cNow.get(Calendar.DAY_OF_YEAR) - c2.get(Calendar.DAY_OF_YEAR) > 7) {
			dateFormat = MON_TO_MIN;
		} else if (cNow.get(Calendar.DAY_OF_YEAR) - c2.get(Calendar.DAY_OF_YEAR) > 1) {
			dateFormat = WEEK_TO_MIN;
		} else if (cNow.get(Calendar.DAY_OF_YEAR) != c2.get(Calendar.DAY_OF_YEAR)) {
			// Returns just the localized word, with no time, unlike showTimeCompareNow.
			return cxt.getString(R.string.yesterday);
		} else {
			dateFormat = HOUR_TO_MIN;
		}
		return DateFormat.format(dateFormat, date).toString();
	}
	
	/**
	 * return date1与date2是否同一年
	 * */
	public static boolean compileWithYear(String date1,String date2){
		// Stays false when either string fails to parse, so an unparsable date reads as a
		// different year.
		boolean ret=false;
		// Parsing reads only the leading year-month-day part, so inputs that carry a time after
		// the date still parse.
		SimpleDateFormat sdf=new SimpleDateFormat(YEAR_TO_DAY);
		try {
			Date d1=sdf.parse(date1);
			Date d2=sdf.parse(date2);
			Calendar c1=Calendar.getInstance();
			c1.setTime(d1);
			Calendar c2=Calendar.getInstance();
			c2.setTime(d2);
			if(c1.get(Calendar.YEAR)==c2.get(Calendar.YEAR))
				ret=true;
		} catch (ParseException e) {
			e.printStackTrace();
		}	
		
		return ret;
	}
	public static Bitmap getRoundedBitmap(Bitmap bmp, Context cxt) {

		if (bmp == null) {
			return null;
		}
		// The toolbar icon height dimension, in pixels, fixes both sides of the square that the
		// source is scaled to before cropping.
		int nHeight = cxt.getResources().getDimensionPixelOffset(
				R.dimen.toolbar_icon_height);

		Bitmap src = Bitmap.createScaledBitmap(bmp, nHeight, nHeight, true);
		Bitmap bitmap = Bitmap.createBitmap(src.getWidth(), src.getHeight(),
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		Paint paint = new Paint();
		Rect rect = new Rect(0, 0, src.getWidth(), src.getHeight());
		RectF rectF = new RectF(rect);
		// Since the scaled source is square, a corner radius of half the width turns the rounded
		// rectangle into a circle; integer division runs first, so a 49-pixel side gives a radius
		// of 24.
		float roundPx = src.getWidth() / 2;
		paint.setAntiAlias(true);
		canvas.drawRoundRect(rectF, roundPx, roundPx, paint);
		// SRC_IN keeps source pixels only where the circle was already drawn, so the order
		// matters: the mask must be drawn before the bitmap.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(src, rect, rect, paint);
		return bitmap;

	}
	/**
	 * 打开APK程序代码
	 * @param file 文件名
	 * @param cxt 上下文
	 */
	public static void openApkfile(File file, Context cxt) {
		// FileOpenUtils builds the view intent for the file; this method only launches it with the
		// given context.
		Intent intent = FileOpenUtils.openFileIntent(file, cxt);
		cxt.startActivity(intent);
	}

	public static BaseFragment getFragmentWithFlag(String flag, CMItem item) {
		BaseFragment fragment = null;
		// A switch on a null string throws NullPointerException; an unknown flag falls to default
		// and the method returns null, so callers must check the result.
		switch (flag) {
		case "postscourses":
		case "postcourses":
			fragment = CMBrowserNewFragment.newInstance(
					-2,
					item.GetTitle());
			break;
		case "mytask":
			fragment = CMTaskListFragment.newInstance(item.GetTitle());
			break;
		case "collect":
			fragment = CMFavoriteFragment.newInstance(item.GetTitle());
			break;
		case "learnrecord":
			fragment = CMRecentContentFragment.newInstance(item.GetTitle());
			break;
		case "download":
			fragment = CMCourseDownloadFragment.newInstance(item.GetTitle());
			break;
		case "mysignin":
			// This case and the train cases below do not read the item, unlike most others, which
			// dereference it for the title.
			fragment = CMSignListFragment.newInstance(new Bundle());
			break;
		case "contacts":
			Bundle bd1=new Bundle();
			bd1.putString("title", item.GetTitle());
			fragment = CMContactsFragment.newInstance(bd1,0);
			break;
		case "qa":
			fragment = CMQAListFragment.newInstance(CMQAListFragment.TYPE_ALL,null,item.GetTitle());
			break;
		case "myqa":
			fragment =CMQAListFragment.newInstance(CMQAListFragment.TYPE_MYQA,null,item.GetTitle());
			break;
		case "train":
			// "train" and "train_apply" create the same list with argument 0, while "mytrain"
			// passes 1.
			fragment = CMApplyListFragment.newInstance(0);
			break;
		case "train_apply":
			fragment = CMApplyListFragment.newInstance(0);
			break;
		case "mytrain":
			fragment = CMApplyListFragment.newInstance(1);
			break;
		case "train_signin":
			Bundle bd=new Bundle();
			bd.putString("title", item.GetTitle());
			fragment = CMSignListFragment.newInstance(bd);
			break;
		case "interaction":
			fragment = CMInteractiveFragment.newInstance(0, null);
			break;
		case "courseshake":
			Bundle bd2=new Bundle();
			bd2.putString("title", item.GetTitle());
			fragment = CMShakeFragment.newInstance(bd2);
			break;
		case "survey":
			Bundle bd3=new Bundle();
			bd3.putString("title", item.GetTitle());
			fragment = CMSurveyReportFragment.newInstance(bd3);
			break;
		case "creditstore":
			// The credit store opens a web page whose URL CMGeneral rewrites with FormatUrlBySID
			// before it is handed to the fragment.
			CMGeneral cmg = new CMGeneral();
			fragment = CMWmlMycenterFragment.newInstance(cmg.FormatUrlBySID(item
					.GetUrl()));
			break;
		case "exam":
			Bundle bd4=new Bundle();
			bd4.putString("title", item.GetTitle());
			fragment = CMExamCenterFragment.newInstance(-10, bd4);
			break;
		case "staticinfo":
			fragment = CMStatisticFragment.newInstance(item.GetTitle());
			break;
		case "mystaticinfo":
			fragment = CMMyStatisticFragment.newInstance(item.GetTitle());
			break;
		case "pushmsg":
			fragment = CMPushMsgFragment.newInstance(item.GetTitle());
			break;
		case "trainaudit":
			fragment = CMAuditFragment.newInstance();
			break;
		default:
			break;
		}
		
		return fragment;
	}
	
	/**
	 * Chooses which icon set getDrawableId returns for a flag: the TypeApp, TypeMenu or TypeHome
	 * variant.
	 */
	public enum DrawType{
		TypeApp,
		TypeMenu,
		TypeHome
	}
	/**
	 * 获取图片资源ID
	 * @param drawType 图片类型
	 * @param flag 图片标记
	 * @return 返回资源ID
	 */
	public static int getDrawableId(DrawType drawType, String flag) {
		int id = 0;
		// A null flag throws NullPointerException; an unknown flag, or a flag with no icon for the
		// requested type, returns 0, so callers should treat 0 as no icon.
		switch (flag) {
		case "postscourses":
		case "postcourses": {
			// Empty branches leave id at 0 for that type.
			if (drawType == DrawType.TypeApp) {
			} else if (drawType == DrawType.TypeMenu) {
				id = R.drawable.left_menu_workcouser;
			} else {
				id = R.drawable.ic_home_workcouser;
			}
		}
			break;
		// This flag has an icon but no case in getFragmentWithFlag, so opening it there yields
		// null.
		case "coursewetools":
			if (drawType == DrawType.TypeApp) {
				id = R.drawable.menu_we;
			} else if (drawType == DrawType.TypeMenu) {

			} else {

			}
			break;
		case "mytask":
			if (drawType == DrawType.TypeApp) {

			} else if (drawType == DrawType.TypeMenu) {

			} else {
				id = R.drawable.ic_home_task;
			}
			break;
		case "collect":
			if (drawType == DrawType.TypeApp) {

			} else if (drawType == DrawType.TypeMenu) {
				id = R.drawable.left_menu_favorite;
			} else {
				id = R.drawable.ic_home_fav;
			}
			break;
		case "learnrecord":
			if (drawType == DrawType.TypeApp) {

			} else if (drawType == DrawType.TypeMenu) {
				id = R.drawable.left_menu_recent;
			} else {
				id = R.drawable.ic_home_recent;
			}
			break;
		case "download":
			if (drawType == DrawType.TypeApp) {
			} else if (drawType == DrawType.TypeMenu) {
				id = R.drawable.left_menu_download;
			} else {
				id = R.drawable.ic_home_download;
			}
			break;
		case "mysignin":
			if (drawType == DrawType.TypeApp) {
			} else if (drawType == DrawType.TypeMenu) {
				id = R.drawable.left_menu_mysignin;
			} else {
				id = R.drawable.ic_home_mysignin;
			}
			break;
		case "contacts":
			if (drawType == DrawType.TypeApp) {
				id = R.drawable.menu_contact;
			} else if (drawType == DrawType.TypeMenu) {

			} else {
				id = R.drawable.ic_home_contact;
			}
			break;
		case "qa":
			if (drawType == DrawType.TypeApp) {
				id = R.drawable.menu_qa;
			} else if (drawType == DrawType.TypeMenu) {

			} else {
				id = R.drawable.ic_home_qa;
			}
			break;
		case "myqa":
			if (drawType == DrawType.TypeApp) {

			} else if (drawType == DrawType.TypeMenu) {
				id = R.drawable.left_menu_myqa;
			} else {
				id = R.drawable.ic_home_myqa;
			}
			break;
		case "train":
		case "mytrain":
			if (drawType == DrawType.TypeApp) {
				id = R.drawable.menu_app_train;
			} else if (drawType == DrawType.TypeMenu) {
				id = R.drawable.left_menu_train;
			} else {
				id = R.drawable.ic_home_train;
			}
			break;
		case "train_apply":
			if (drawType == DrawType.TypeApp) {
				id = R.drawable.menu_apply;
			} else if (drawType == DrawType.TypeMenu) {

			} else {
				id = R.drawable.ic_home_apply;
			}
			break;
		case "train_signin":
			if (drawType == DrawType.TypeApp) {
				id = R.drawable.menu_signin;
			} else if (drawType == DrawType.TypeMenu) {

			} else {
				id = R.drawable.ic_home_signin;
			}
			break;
		case "interaction":
			if (drawType == DrawType.TypeApp) {
				id = R.drawable.menu_app_interaction;
			} else if (drawType == DrawType.TypeMenu) {

			} else {
				id = R.drawable.ic_home_interaction;
			}
			break;
		case "courseshake":
			if (drawType == DrawType.TypeApp) {
				id = R.drawable.menu_shake;
			} else if (drawType == DrawType.TypeMenu) {

			} else {

			}
			break;
		case "survey":
			if (drawType == DrawType.TypeApp) {
				id = R.drawable.menu_survey;
			} else if (drawType == DrawType.TypeMenu) {

			} else {
				id = R.drawable.ic_home_survey;
			}
			break;
		case "creditstore":
			if (drawType == DrawType.TypeApp) {
			} else if (drawType == DrawType.TypeMenu) {

			} else {
				id = R.drawable.ic_home_store;
			}
			break;
		case "exam":
			if (drawType == DrawType.TypeApp) {
				id = R.drawable.menu_exam;
			} else if (drawType == DrawType.TypeMenu) {

			} else {
				id = R.drawable.ic_home_exam;
			}
			break;
		case "staticinfo":
			if (drawType == DrawType.TypeApp) {
				id = R.drawable.menu_app_statistic;
			} else if (drawType == DrawType.TypeMenu) {

			} else {

			}
			break;
		case "mystaticinfo":
			if (drawType == DrawType.TypeApp) {

			} else if (drawType == DrawType.TypeMenu) {
				id = R.drawable.left_menu_mystaticinfo;
			} else {

			}
			break;
		case "pushmsg":
			if (drawType == DrawType.TypeApp) {
			} else if (drawType == DrawType.TypeMenu) {

			} else {
				id = R.drawable.ic_home_msg;
			}
			break;
		case "trainaudit":
			if (drawType == DrawType.TypeApp) {
				id = R.drawable.menu_audit;
			} else if (drawType == DrawType.TypeMenu) {

			} else {

			}
			break;
		default:
			break;
		}
		return id;
	}
	/**
	 * 动态改变ListView的高度
	 * @param listView
	 */
	public static void setListViewHeightBasedOnChildren(ListView listView) {
        // 获取ListView对应的Adapter
        ListAdapter listAdapter = listView.getAdapter();  
        if (listAdapter == null) {
            return;
        }
 
        int totalHeight = 0;
        ViewGroup.LayoutParams params=null;
        // 根据ListView宽度生成测量规格
        int width=View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.UNSPECIFIED);
        View view=null;
        // The previous row view is passed back to the adapter as the view to reuse, so rows are
        // measured one after another rather than all kept.
        for (int i = 0; i < listAdapter.getCount(); i++) { // listAdapter.getCount()返回数据项的数目
        	view= listAdapter.getView(i, view, listView);
            if (i == 0) // 第一个子项设置布局参数
                view.setLayoutParams(new ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT)); // 设置子项布局参数
            // A height spec of 0 is UNSPECIFIED mode, letting each row report its full natural
            // height.
            view.measure(width, 0); // 计算子项View的宽高
            totalHeight += view.getMeasuredHeight(); // 累加listView中视图的高
        }
        params = listView.getLayoutParams();
        // 最后得到整个ListView完整显示需要的高度
        params.height = totalHeight + (listView.getDividerHeight() * Math.max(0, listAdapter.getCount() - 1));   
        listView.setLayoutParams(params);
	}
	/**
	 * 设置Gif图片
	 * @param gifImg
	 * @param gifLink
	 */
	public static void SetAutoGifUrl(SimpleDraweeView gifImg, Uri gifLink) {
		// Animations start by themselves once the image has loaded, with no extra call on the
		// view.
		DraweeController draController = Fresco.newDraweeControllerBuilder()
				.setUri(gifLink)
				.setAutoPlayAnimations(true).build();
		gifImg.setController(draController);
	}
	
	public static int getConfigInt(String key,int defValue){
		int ret=defValue;
		try {
			// Any failure, including a missing key or a value that is not a whole number, is
			// caught below; for example, "15" yields 15 and "abc" logs the error and yields
			// defValue.
			String sRet =CMSettings.GetInstance().GetConfig(key);
			ret=Integer.valueOf(sRet);
		} catch (Exception e) {
			Log.e("GetConfigInt", "get "+key+" config failed.\n"+e.toString());
			ret=defValue;
		}
		return ret;
	}
	
	/**
	 * 裁切老师后面的内容，全称名后肯能有老师 格式如下：
	 * 某某 某某(level:teacher:英语老师) 或 某某(level:teacher:英语老师)
	 * 
	 * @param fullname 全称名
	 * @return 返回字符串数据。String1:名字 String2:老师名
	 */
	public static String[] cutFromFullName(String fullname){
		 Pattern p = Pattern.compile(teacherRegex);
	     Matcher m = p.matcher(fullname);
	     String teacher=null;
	     String[] ret=new String[2];
	     
	     // Only the first match is used; further teacher tags in the same name are ignored.
	     if(m.find()){
        	 teacher=m.group();
	     }
	     
	     if(teacher!=null){
	    	 // The slice ends one character before the match to drop the opening parenthesis; for
	    	 // example, "Tom(level:teacher:Math)" yields "Tom" and "Math".
	    	 int index=fullname.lastIndexOf(teacher);
	    	 ret[0]=fullname.substring(0, index-1);
	    	 // Takes the third colon-separated part only, so "level:teacher:a:b" yields "a"; when
	    	 // there is no match ret[1] stays null.
	    	 ret[1]=teacher.split(":")[2];
	     }else{
	    	 ret[0]=fullname;
	     }
	     
	     return ret;
	}
	/**
	 * 密码须为数字、字母组合，且不能有4位连续递增、递减或相同的字符
	 * @param context
	 * @param ed password
	 * @return message ;"" if OK
	 */
	public static String cheakPassWord(Context context,EditText ed){
		// Returns the empty string when the password passes, or a localized rule message when it
		// fails.
		String message = "";
		String password = ed.getText().toString().trim();
		boolean ABC = false;
		boolean number = false;
		// Character.isLetter also accepts non-ASCII letters, so any letter plus any digit
		// satisfies the mix rule.
		for (int i = 0; i < password.length(); i++) {
			if (Character.isLetter(password.charAt(i))) {
				ABC = true;
				break;
				
			}
		}
		for (int i = 0; i < password.length(); i++) {
			if (Character.isDigit(password.charAt(i))) {
				number = true;
				break;
				
			}
		}
		if (ABC && number) {
			boolean flag = true;// 为false表示存在连续字符
			// Passwords shorter than 4 characters skip the sequence test and pass if they mix
			// letters and digits.
			if (password.length() >= 4) {
				int flag1 = 0;
		    	int flag2 = 0;
		    	int flag3 = 0;
				// Each counter counts consecutive steps between adjacent characters, rising by 1
				// each time, falling by 1 each time or staying equal, and resets to 0 when the run
				// breaks; three steps in a row mean four characters.
				for (int i = 0; i < password.length() - 1; i++) {
					char c1 = password.charAt(i);
					int b1 = (int) c1;
					char c2 = password.charAt(i + 1);
					int b2 = (int) c2;
					if (b2 - b1 == 1) {// 递增
						flag1++;
					} else {
						flag1 = 0;
					}
					if (b1 - b2 == 1) {//递减
						flag2++;
					} else {
						flag2 = 0;
					}
					if (b1 == b2) {
						flag3++;
					} else {
						flag3 = 0;
					}
					// For example, "ab1234" reaches three rising steps at '1' to '2' to '3' to '4'
					// and fails, while "aaa1" has only two equal steps and passes.
					if (flag1 >= 3 || flag3 >= 3 || flag2 >= 3) {
						
						flag = false;
					
						break;
					}
				}

				if (flag) {
					message="";
					return message;
				}

				else {
					message = context.getString(R.string.changepwd_tis_rule);
					return message;
				}
			} else {
				message = "";
				return message;
			}
		} else {
			message = context.getString(R.string.changepwd_tis_combine);
			return message;
		}
	}
	
	/**
	 * 裁切名字并去掉后面老师名
	 * @param fullname
	 */
    public static String splitFromFullname(String fullname){
    	// Rebuilds the name without the "level:teacher:" prefix, so "Tom(level:teacher:Math)"
    	// becomes "Tom(Math)"; a name without a tag comes back unchanged.
    	String[] strs=cutFromFullName(fullname);
    	return strs[0]+(strs[1]!=null?("("+strs[1]+")"):"");
    }
    
    public static int getCourseWareType(String sType){
 		int draw=R.drawable.ic_coursetext;
 		//网站ppt+字符串
 		String strPpt="text/ppt+";
 		
 		// The fixed types are matched ignoring case, and "text/ppt+" only as a whole string; a
 		// null type throws NullPointerException here.
 		if(sType.equalsIgnoreCase("text/html")){
 			draw=R.drawable.ic_coursetext;
 		}else if(sType.equalsIgnoreCase("text/we")){
 			draw=R.drawable.ic_coursewe;
 		}else if(sType.equalsIgnoreCase("text/ppt")){
 			draw=R.drawable.ic_course_ppt;
 		}else if(sType.equalsIgnoreCase(strPpt)){
 			draw=R.drawable.ic_course_ppt_;
 		}
 		else if(sType.equalsIgnoreCase("text/pdf")){
 			draw = R.drawable.ic_course_pdf;
 		}
 		else if(sType.contains("audio")){
 			draw=R.drawable.ic_courseaudio;
 		}else if(sType.contains("video")){
 			draw=R.drawable.ic_coursevideo;
 		}
 		return draw;
    }
}
