/*
 * Builds and runs the app's main screen, a bottom tab bar made from the server-supplied category
 * list, a left navigation drawer and a content area that swaps one fragment per tab. During
 * onCreate, each category becomes a radio button whose tag is its category index; checking a
 * button runs UISwitch, which detaches the current fragment and attaches or creates the one for
 * that category. After login it fetches the user's info, and that callback starts the
 * unfinished-item count, the chat list, the drawer refresh broadcast and push alias and tag
 * registration. Binding the download service starts a version check, which can offer and then
 * download an update package.
 */
package com.soldenor.mlplayer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.soldenor.mlplayer.business.CMCategory;
import com.soldenor.mlplayer.business.CMCategoryItem;
import com.soldenor.mlplayer.business.CMGetNewContent;
import com.soldenor.mlplayer.business.CMMyInfo;
import com.soldenor.mlplayer.business.CMSettings;
import com.soldenor.mlplayer.business.CMUnDone;
import com.soldenor.mlplayer.business.CMVersionVerify;
import com.soldenor.mlplayer.business.IMCommon;
import com.soldenor.mlplayer.business.TUnDoneItem;
import com.soldenor.mlplayer.downloader.CMDownload;
import com.soldenor.mlplayer.downloader.CMDownloadService;
import com.soldenor.mlplayer.downloader.Downloader;
import com.soldenor.mlplayer.hudong.CMChatList;
import com.soldenor.mlplayer.hudong.CMInteractiveFragment;
import com.soldenor.mlplayer.hudong.CMMyGroup;
import com.soldenor.mlplayer.phone.PushMessageUtils;
import com.soldenor.mlplayer.train.CMMyTrainListFragment;
import com.soldenor.mlplayer.ui.RadioButtonCustom;
import com.soldenor.mlplayer.utils.DialogUtils;
import com.soldenor.mlplayer.utils.FileUtils;
import com.soldenor.mlplayer.utils.StatusBarUtil;
import com.soldenor.mlplayer.utils.Utils;
import com.soldenor.zyhy.R;

import java.io.File;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jivesoftware.smack.SmackAndroid;

/**
 * Activity that also listens for the unfinished-item update (OnUpdateDataFinish) and for push
 * alias and tag results (gotResult, which ignores them).
 */
public class CMMainUI extends BaseActivity implements IMCommon.IMUpdateDataListener, TagAliasCallback {
    private RadioGroup rbgMenu = null; //底部菜单条
    private CompoundButton butSetting = null; //设置按钮
    private BaseFragment mCurrentFragment = null; //当前底部Fragment
    private Fragment mFragmentCourse = null;    // 课程
    private Fragment mFragmentNews = null; //新闻
    private Fragment mFragmentExam = null; //在线考试
    private Fragment mFragmentQa = null; //在线答疑
    private Fragment mFragmentTrain = null; //我的培训

    private Fragment mFragmentInteration = null; //互动沟通

    private Fragment mFragmentHome = null; //首页

    private Fragment mFragmentApplication = null; //应用

    private Fragment mFragmentSetting = null; //设置

    /**
     * Radio button id from the last checked change; the checked-change listener compares against
     * it so that checking the same button again does not rebuild the page.
     */
    private int lastId = 0;

    /**
     * Set by the first back press and cleared by a timer task 2000 ms later; a second press while
     * it is still true exits the app.
     */
    private Boolean isExit = false;
    private DrawerLayout mDrawerLayout; //左侧抽屉
    private NavigationView drawer_view;
    MainMenuFragment mMenuFragment = null;
    CMMyInfoBroadcasetReceiver receiver = null;
    CMUnDone unDone = null;

    /**
     * Child positions in rbgMenu for the interaction and app buttons, and the category index of
     * the "mycenter" entry; -1 means that entry is absent. A child position can differ from the
     * category index because "mycenter" adds no button. For categories [home, mycenter, app],
     * appIndex is 1 and centerIndex is 1.
     */
    int interIndex = -1;
    int appIndex = -1;
    int centerIndex = -1;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ui_main);
        SmackAndroid.init(this);
        // Login state lives in the global singleton; without it nothing below runs and control
        // returns to the login screen.
        if(!CMGlobal.getInstance().mLoginUIData.mblogin)
        {//前面已经登录过，所以此时不太可能出现，防止特殊情况，如退出程序后又回到了主页面且未登录
            CMGlobal.getInstance().BackToLogin(this);
        }
        else {
            //加入底部菜单栏
            rbgMenu = (RadioGroup) this.findViewById(R.id.menu);
            // The listener is attached before any buttons exist, so the performClick further down
            // already goes through it and opens the first page.
            rbgMenu.setOnCheckedChangeListener(mMenuCheckedChangeListener);
            CMCategory pCategory = CMCategory.GetInstance();
            // With no category list there are no tabs, so the whole bar is hidden and none of the
            // setup below it runs.
            if (pCategory == null) {
                rbgMenu.setVisibility(View.GONE);
            } else {
                int count = pCategory.size();
                int drawable = 0;
                for (int i = 0; i < count; i++) {
                    CMCategoryItem pItem = pCategory.get(i);
                    if (pItem != null) {
                        drawable = 0;
                        String sType = pItem.GetType();
                        // Types are matched by substring in this order, and the first match
                        // chooses the icon. A type that matches none keeps drawable 0 and gets a
                        // button with no top icon.
                        if (sType.contains("course")) {
                            drawable = R.drawable.bot_menu_course;
                        } else if (sType.contains("news")) {
                            drawable = R.drawable.bot_menu_news;
                        } else if (sType.contains("app")) {
                            drawable = R.drawable.bot_menu_app;
                        } else if(sType.contains("mycenter")){
                            // The personal-center entry gets no tab; only its index is kept, so
                            // the drawer menu can be built for it in initView.
                            centerIndex = i;
                            continue;
                        }else if (sType.contains("interaction")) {
                            drawable = R.drawable.bot_menu_interaction;
                        } else if (sType.contains("exam")) {
                            drawable = R.drawable.bot_menu_exam;
                        } else if (sType.contains("train")) {
                            drawable =R.drawable.bot_menu_train;
                        }else if(sType.contains("home")){
                            drawable = R.drawable.bot_menu_home;
                        }

                        RadioButtonCustom rb = (RadioButtonCustom) LayoutInflater.from(this).inflate(R.layout.ui_main_radio, rbgMenu, false);
                        RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, 1);
                        rb.setLayoutParams(params);
                        // The tag stores the category index i, not the child position, because
                        // UISwitch looks the item up with CMCategory.get(index).
                        rb.setTag(i);
                        if (drawable != 0) {
                            rb.setCompoundDrawablesWithIntrinsicBounds(0, drawable, 0, 0);
                        }

                        rb.setText(pItem.GetTitle());
                        rbgMenu.addView(rb);

                        //获取“应用”的索引值,给它一个tip
                        if (sType.contains("app")) {
                            // The new button is the last child, so childCount - 1 is its position,
                            // which the bubble updates use later.
                            appIndex = rbgMenu.getChildCount() - 1;
                        }
                        //获取“互动”的索引值,给它一个信息数目
                        else if (sType.contains("interaction")) {
                            interIndex = rbgMenu.getChildCount() - 1;
                        }
                    }
                }
                // Selecting the first button fires the checked-change listener and UISwitch, which
                // sets mCurrentFragment before anything else uses it. The double-tap click
                // listeners are only added later, so this click does not count toward a double
                // tap.
                rbgMenu.getChildAt(0).performClick();

                //获取未完成数目
                unDone = CMUnDone.GetInstance();
                // The activity itself is the listener, so the unfinished-item result arrives in
                // OnUpdateDataFinish below and updates the app tab bubble.
                unDone.SetListener(this);

                //获取我的信息
                CMMyInfo mInfo = CMMyInfo.GetInstance();
                mInfo.SetListener(new IMCommon.IMUpdateDataListener() {
                    @Override
                    public void OnUpdateDataProgress(int nPercent) {
                    }

                    @Override
                    public void OnUpdateDataFinish(int Result) {
                        // Unfinished items, the chat listener and the chat list are only loaded
                        // after a successful info fetch. The head image refresh and the broadcast
                        // below run whatever the result.
                        if (Result == 0) {
                            unDone.GetUnDone();
                            setInfoListener(); //刷新通知数目
                            CMChatList.getInstance().Load();
                        }
                        // updateleftImage uses mCurrentFragment, so it relies on the first tab
                        // having already been set up by the performClick above.
                        updateleftImage();
                        //广播通知
                        Intent intent = new Intent();
                        intent.setAction(getString(R.string.info_broad_action));
                        // CMMyInfoBroadcasetReceiver, registered in initView, receives this action
                        // and refreshes the drawer menu.
                        sendBroadcast(intent);

                        // 别名 合法字符为数字 字母 下划线 中划线 汉字
                        String strAlias = CMMyInfo.GetInstance().GetUid();
                        //标签 合法字符为数字 字母 下划线 中划线 汉字 | 为标签间的分隔符
                        String strTags = CMMyInfo.GetInstance().GetTags();

                        CMChatList.getInstance().updateMeIcon(CMMyInfo.GetInstance().GetHeadimage());
                        //别名变化且不为空时设置别名
                        if (!CMMyInfo.GetInstance().CompareAlias() && strAlias != null && strAlias.length() != 0 && (strAlias.equals("") || isValidTagAndAlias(strAlias))) {
                            JPushInterface.setAliasAndTags(getApplicationContext(), strAlias, null, CMMainUI.this);
                        }
                            //如果标签变化
                            if (!CMMyInfo.GetInstance().CompareTags() && strTags != null && strTags.length() != 0) {
                                //分解标签
                                String[] sArray = strTags.split("\\|");
                                Set<String> tagSet = new LinkedHashSet<String>();
                                for (String sTagItme : sArray) {
                                    // One invalid tag returns from the whole callback, so none of
                                    // the tags are sent in that case.
                                    if (!isValidTagAndAlias(sTagItme)) {
                                        return;
                                    }
                                    tagSet.add(sTagItme);
                                }
                                //调用JPush API设置标签
                                JPushInterface.setAliasAndTags(getApplicationContext(), null, tagSet, CMMainUI.this);
                            }
                    }
                }, null);
                // Starts the info fetch; its result arrives in the listener set just above.
                mInfo.UpdateData(); //更新信息
                initView();
                initEvents();
                setDoubleClickListener();
                // The service is started before it is bound so that it keeps running on its own.
                // onServiceConnected in onDownloadListener then starts the version check.
                startService(new Intent(this, CMDownloadService.class));
                cmDownload = new CMDownload(this,onDownloadListener);
                cmDownload.bindService();

                // Runs last, so the reset-password page is pushed on top of the fully built main
                // screen.
                checkChangePwd();
            }
        }
    }

    /**
     * The flag is read from the "changepwd" preferences and defaults to false, so the reset page
     * only opens after something has stored ischange as true.
     */
    private void checkChangePwd() {
        //重设密码流程
        SharedPreferences sp = getSharedPreferences("changepwd", 0);
        boolean ischange = sp.getBoolean("ischange", false);
        if (ischange) {
            CMResetPasswordFragment resetPwdFragment = CMResetPasswordFragment.newInstance();
            PushFragmentToDetails(resetPwdFragment);
        }
    }

    /**
     * 打开侧边栏菜单
     */
    public void OpenLeftMenu() {
        mDrawerLayout.openDrawer(Gravity.START);
    }

    /**
     * lastViewId and selectFirstItem drive the double-tap detection in setDoubleClickListener.
     * mTimer runs both 2000 ms reset tasks and is cancelled in onDestroy.
     */
    int lastViewId = -1;
    boolean selectFirstItem = false;
    Timer mTimer = new Timer();

    private void initEvents() {
        mDrawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerStateChanged(int newState) {
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                // The unfinished counts in the drawer are refreshed each time it opens, not only
                // when the counts change.
                if(mMenuFragment!=null){
                    mMenuFragment.updateUndo();
                }
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                if (CMSettings.GetInstance().GetShake() &&
                        mCurrentFragment instanceof CMBrowserCourseFragment) {
                }
            }
        });
    }
    /**
     * The drawer menu fragment is placed into the NavigationView container and gets centerIndex
     * for the personal-center entry. The info broadcast receiver is registered here and
     * unregistered in onDestroy.
     */
    private void initView() {
        drawer_view = (NavigationView) findViewById(R.id.drawer_view);
        mMenuFragment = MainMenuFragment.newInstance(centerIndex);
        FragmentManager fg = getSupportFragmentManager();
        FragmentTransaction ft = fg.beginTransaction();
        ft.replace(R.id.drawer_view, mMenuFragment);
        ft.commit();

        //左侧抽屉
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer);
        //注册广播
        IntentFilter intentFilter = new IntentFilter(getString(R.string.info_broad_action));
        receiver = new CMMyInfoBroadcasetReceiver();
        registerReceiver(receiver, intentFilter);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Until the user info has been fetched there is nothing to show, so the menu and head
        // image are refreshed only after that.
        if(CMMyInfo.GetInstance().isFetched()){
            mMenuFragment.updateView();
            updateleftImage();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, so a push tapped while the activity was in the background is also
        // handled when it comes back to the front.
        isPush();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    //设置子页面
    boolean UISwitch(int index) {
        boolean bOK = false;
        // PopFragments runs first, so any detail pages pushed over the current tab are cleared
        // before the tab changes.
        PopFragments();
        CMCategory pCategory = CMCategory.GetInstance();
        CMCategoryItem pItem = pCategory.get(index);
        if (pItem != null && pItem.GetID() != null && pItem.GetID().length() != 0) {
            // A still-checked settings button is unchecked, so it does not stay selected alongside
            // the new tab.
            if (butSetting != null && butSetting.isChecked() == true) {
                butSetting.setChecked(false);
            }
            CMGlobal gl = CMGlobal.getInstance();
            String sType = "setting";
            String title = "";
            if (pItem != null) {
                sType = pItem.GetType();
                title = pItem.GetTitle();
            }
            gl.mBrowserUIData.sFlag = sType;
            FragmentManager fg = getSupportFragmentManager();
            FragmentTransaction ft = fg.beginTransaction();
            Fragment frag = null;
            String sTag = makeFragmentName(R.id.content, sType);
            // Looking the fragment up by tag means a fragment the FragmentManager already holds is
            // reattached rather than created again.
            frag = fg.findFragmentByTag(sTag);

            //关闭切换动画
            ft.setTransition(FragmentTransaction.TRANSIT_NONE);

            // Detach keeps the old fragment in the manager, so it is found by the same tag when
            // its tab is selected again.
            if (frag != mCurrentFragment) {
                if (mCurrentFragment != null) {
                    ft.detach(mCurrentFragment);
                }
            }

            if (frag != null) {
                ft.attach(frag);

            } else {
                frag = getItem(index, sType, title);
                if (frag != null) {
                    ft.add(R.id.content, frag, sTag);
                }
            }
            // The cast requires every fragment that getItem returns to extend BaseFragment.
            mCurrentFragment = (BaseFragment) frag;
            // Committing while allowing state loss lets a tab switch go through even after the
            // activity state has been saved, without throwing.
            ft.commitAllowingStateLoss();
            CMMainUI.logHeap(this.getClass());
            bOK = true;
        }
        return bOK;
    }

    private RadioGroup.OnCheckedChangeListener mMenuCheckedChangeListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            if (lastId != checkedId) {
                lastId = checkedId;
                // The button's tag holds the category index set in onCreate.
                int index = (Integer) ((RadioButtonCustom) group.findViewById(checkedId)).getTag();
                UISwitch(index);
            }
        }
    };

    private void exitClickAgain() {
        if (!isExit) {
            isExit = true;
            Toast.makeText(this, getString(R.string.backpressagain), Toast.LENGTH_SHORT).show();
            // TimerTask.run executes on the Timer's own thread, which is where isExit is cleared.
            mTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    isExit = false;
                }
            }, 2000);
        } else {
            CMGlobal.getInstance().Exit(this);
        }
    }

    @Override
    public void onBackPressed() {
        FragmentManager mgr = getSupportFragmentManager();
        int nCount = mgr.getBackStackEntryCount();
        // Pushed detail pages are popped first. With none left, an open drawer is closed, and only
        // then does the two-press exit apply.
        if (nCount > 0) {
            super.onBackPressed();
        } else {
            if (mDrawerLayout.isDrawerOpen(drawer_view)) {
                mDrawerLayout.closeDrawer(Gravity.START);
            } else{
                exitClickAgain();
            }
        }
    }

    //进入页面
    public Fragment getItem(int index, String sType, String title) {
        Fragment fg = null;
        if (index == -1) {
            if (mFragmentSetting == null) {
                mFragmentSetting = CMSettingFragment.newInstance(getString(R.string.setting));
            }
            fg = mFragmentSetting;
        } else if (sType.contains("app")) {
            // Opening the application page clears the bubble on its tab button.
            if(appIndex>=0) {
                RadioButtonCustom rb = (RadioButtonCustom) rbgMenu.getChildAt(appIndex);
                rb.setBubbleGone();
            }
            if (mFragmentApplication == null) {
                mFragmentApplication = CMApplicationFragment.newInstance(index);
            }
            fg = mFragmentApplication;

        } else if (sType.contains("im")) {
            if (mFragmentQa == null) {
                mFragmentQa = CMQAListFragment.newInstance(CMQAListFragment.TYPE_ALL, null, null);
            }
            fg = mFragmentQa;

        } else if (sType.contains("news")) {
            // The field names are crossed over here: news is cached in mFragmentCourse and course
            // in mFragmentNews. Both are only read in these branches.
            if (mFragmentCourse == null) {
                mFragmentCourse = CMBrowserNewFragment.newInstance(index, "news");
            }
            fg = mFragmentCourse;

        } else if (sType.contains("course")) {
            if (mFragmentNews == null) {
                mFragmentNews = CMBrowserCourseFragment.newInstance(index, "course");
            }
            fg = mFragmentNews;

        } else if (sType.contains("exam")) {
            if (mFragmentExam == null) {
                mFragmentExam = CMExamCenterFragment.newInstance(index, new Bundle());
            }
            fg = mFragmentExam;

        }  else if (sType.contains("qa")) {
            if (mFragmentQa == null) {
                mFragmentQa = CMQAListFragment.newInstance(CMQAListFragment.TYPE_ALL, null, null);
            }
            fg = mFragmentQa;
        } else if(sType.contains("interaction")) {
            if (mFragmentInteration == null) {
                mFragmentInteration = CMInteractiveFragment.newInstance(0,null);
            }
            fg = mFragmentInteration;
        }else if(sType.contains("train")) {
            if (mFragmentTrain == null) {
                mFragmentTrain = CMMyTrainListFragment.newInstance();
            }
            fg = mFragmentTrain;
        }else if(sType.contains("home")){
            if(mFragmentHome == null){
                mFragmentHome = CMHomePageFragment.newInstance(title);
            }
            fg = mFragmentHome;
        }

        return fg;
    }

    //设置fragment名称
    private static String makeFragmentName(int viewId, String sType) {
        return "main:" + "content" + ":" + viewId + ":" + sType;
    }

    //清理内存
    public static void logHeap(Class clazz) {
        // Only asks the VM for a garbage collection, which it may ignore. The class argument is
        // not used.
        System.gc();
    }

    CMDownload cmDownload;
    @Override
    protected void onDestroy() {
        // The order of these steps mirrors setup: unregister the receiver, unbind and release the
        // download objects, stop the started service, then cancel the pending reset tasks on
        // mTimer.
        if (receiver != null) {
            unregisterReceiver(receiver);
        }
        if (cmDownload!=null)
            cmDownload.unBindService();


        cmDownload = null;
        mDownloader = null;
        stopService(new Intent(this, CMDownloadService.class));
        mTimer.cancel();
        super.onDestroy();
    }

    public boolean isValidTagAndAlias(String s) {
        // Matches only strings made entirely of characters in the Chinese range U+4E00 to U+9FA5,
        // digits, ASCII letters, underscore and hyphen. The pattern is compiled again on each
        // call.
        Pattern p = Pattern.compile("^[\u4E00-\u9FA50-9a-zA-Z_-]{0,}$");
        Matcher m = p.matcher(s);
        return m.matches();
    }

    //进入推送操作
    public void isPush() {
        CMGetNewContent Info = CMGetNewContent.GetInstance();
        // The command type and keys are passed to the push handler. Saving false with blank values
        // afterwards keeps the same push from being handled again on the next onStart.
        if (Info.Get_isPush() == true) {//点击相应推送推送消息  进入相应页面
            Bundle bundle = new Bundle();
            bundle.putString("cmdtype", CMGetNewContent.GetInstance().Get_cmdtype());
            bundle.putString("cmdkeys", CMGetNewContent.GetInstance().Get_cmdID());
            PushMessageUtils.HandleCommand(bundle, this);//处理消息
            bundle.putString("cmdtype", "");
            bundle.putString("cmdkeys", "");
            PushMessageUtils.saveIsPush(false, bundle);
        }
    }

    @Override
    public void gotResult(int arg0, String arg1, Set<String> arg2) {

    }

    class CMMyInfoBroadcasetReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context arg0, Intent arg1) {
            mMenuFragment.updateView();
        }

    }

    /**
     * Shows the unread chat count on the interaction button, capped as text so that 150 shows
     * "99+" and 5 shows "5". A count of zero or less hides the bubble. The application page is
     * then told to refresh as well.
     */
    public void updateInfoCount() {
        int count = CMChatList.getInstance().getUnreadCount();
        if(interIndex >=0) {
            RadioButtonCustom rb = (RadioButtonCustom) rbgMenu.getChildAt(interIndex);
            if (count > 0) {
                rb.setBubbleNumber(count > 99 ? "99+" : ""+count);
            } else {
                rb.setBubbleGone();
            }
        }
        if (mCurrentFragment instanceof CMApplicationFragment) {
            ((CMApplicationFragment) mCurrentFragment).notifyDataSetChangedAll();
        }
    }

    private CMChatList.IMChatListListener infoListener = new CMChatList.IMChatListListener() {
        @Override
        public void onLoaded(int Result) {
            // After a successful load, the group list is requested only when none is held yet.
            if (Result == 0 && CMMyGroup.getInstance().size() == 0) {
                CMMyGroup.getInstance().requestGroupList();
            }
            updateInfoCount();
        }

        @Override
        public void onMessageChanged(int Result) {
            updateInfoCount();
        }
    };

    /**
     * Called from the info callback after a successful fetch, so chat list events reach
     * infoListener.
     */
    public void setInfoListener() {
        CMChatList.getInstance().SetListener(infoListener);
    }

    /**
     * A first tap on any tab arms selectFirstItem for 2000 ms. Another tap within that window on
     * the view with the same id as the last tap tells the current news or interaction page's inner
     * list to select its first item. lastViewId is updated on every tap.
     */
    private void setDoubleClickListener() {
        int childCount = rbgMenu.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View view = rbgMenu.getChildAt(i);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!selectFirstItem) {
                        selectFirstItem = true;
                        mTimer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                selectFirstItem = false;
                            }
                        }, 2000);
                    } else if (v.getId() == lastViewId){
                        BaseFragment mInnerFragment = null;
                        if (mCurrentFragment instanceof CMBrowserNewFragment) {
                            mInnerFragment = ((CMBrowserNewFragment) mCurrentFragment).currentInnerFragment;
                        } else if (mCurrentFragment instanceof CMInteractiveFragment){
                            mInnerFragment = ((CMInteractiveFragment) mCurrentFragment).currentInnerFragment;
                        }
                        if(mInnerFragment!=null) {
                            mInnerFragment.selectFirstOfList();
                        }
                    }
                    lastViewId = v.getId();
                }
            });
        }
    }


    @Override
    public void OnUpdateDataProgress(int nPercent) {

    }

    @Override
    public void OnUpdateDataFinish(int Result) {
        // Only items whose type contains train_signin, exam or survey are counted. For exam 2 plus
        // survey 1, num is 3.
        int count = unDone.size();
        int num = 0;
        for(int i= 0; i<count; i++){
            TUnDoneItem item = unDone.get(i);
            String type = item.GetType();
            if(type.contains("train_signin") || type.contains("exam") || type.contains("survey")){
                num += item.GetItemCount();
            }
        }

        if(appIndex >=0) {
            RadioButtonCustom rb = (RadioButtonCustom) rbgMenu.getChildAt(appIndex);
            if (num > 0) {
                // Any positive total shows the app tab bubble with empty text rather than the
                // count.
                rb.setBubbleNumber("");
            } else {
                rb.setBubbleGone();
            }
        }
    }

    public void updateleftImage() {
        // Parses the head image string from the user info into a Uri and hands it to the current
        // page's left navigation image.
        mCurrentFragment.setLeftNaviImg(Uri.parse(CMMyInfo.GetInstance().GetHeadimage()));
    }

    @Override
    protected void setStatusBar() {
        // Colors the status bar with the theme color for the drawer layout.
        StatusBarUtil.setColorForDrawerLayout(this,(DrawerLayout) findViewById(R.id.drawer), getResources().getColor(R.color.theme_normal), 0);
    }

    //以下为app更新检测
    CMVersionVerify versionVerify = null; //版本验证

    /**
     * The downloader is looked up once and then reused. If the lookup gives null nothing happens.
     * A status of 0 calls onSuccess directly, which opens the file if it exists; any other status
     * starts the download through cmDownload.
     */
    private void startDownload(String downUrl) {
        if(mDownloader == null) {
            mDownloader = cmDownload.getDownload(downUrl,null);
        }
        if(mDownloader == null) {
            return;
        }
        if(mDownloader.status == 0){
            onDownloadListener.onSuccess(mDownloader.id,"");
        }else{
            cmDownload.startDownload(downUrl);
        }
    }

    Downloader mDownloader = null;
    private Downloader.OnDownloadListener onDownloadListener = new Downloader.OnDownloadListener() {
        @Override
        public void onStart(int id) {

        }

        @Override
        public void onProgress(int id, int progress, long speed, long completedSize, long totalSize) {

        }

        @Override
        public void onPause(int id) {

        }

        @Override
        public void onCancel(int id) {

        }

        @Override
        public void onFail(int id) {

        }

        @Override
        public void onSuccess(int id,String filePath) {
            // The package path is built from the app update directory plus the downloader's
            // filename and suffix, not from the filePath argument, and the file is opened only if
            // it exists.
            File file = new File(FileUtils.getAppUpdateDir(),mDownloader.filename + "." + mDownloader.suffix);
            if(file.exists()) {
                Utils.openApkfile(file, CMMainUI.this);
            }
        }

        @Override
        public void onDowning(int id) {

        }

        @Override
        public void onServiceConnected() {
            // The update flag is cleared before each check and set again only if the check returns
            // a non-empty download URL.
            CMGlobal.getInstance().cmUmengUpdateData.newVerion = false;
            versionVerify = new CMVersionVerify(new IMCommon.IMUpdateDataListener() {
                @Override
                public void OnUpdateDataProgress(int nPercent) {

                }

                @Override
                public void OnUpdateDataFinish(int Result) {
                    if (Result == 0) {
                        String downUrl = versionVerify.GetDownUrl();
                        if (!TextUtils.isEmpty(downUrl)) {
                            CMGlobal.getInstance().cmUmengUpdateData.newVerion = true;
                            CMGlobal.getInstance().cmUmengUpdateData.downUrl = downUrl;
                            CMGlobal.getInstance().cmUmengUpdateData.versionCode = versionVerify.GetVerCode();
                            CMGlobal.getInstance().cmUmengUpdateData.versionNode = versionVerify.GetVerNode();

                            //已忽略的版本不再提示
                            SharedPreferences ignore_update = getSharedPreferences("ignore_update", MODE_PRIVATE);
                            String ignore_version = ignore_update.getString("ignore_version", null);
                            // A version code equal to the one stored as ignored in the
                            // "ignore_update" preferences shows no dialog, though the global
                            // update data above is still filled in.
                            if (!versionVerify.GetVerCode().equals(ignore_version)) {
                                DialogUtils.createAlertDialog(CMMainUI.this).setTitle(R.string.has_update).setMessage(getString(R.string.we_version, versionVerify.GetVerCode()) + "\n\n" + getString(R.string.version_desc) + "\n"
                                        + versionVerify.GetVerNode())
                                        .setNegativeButton(R.string.cancel_update, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                //取消更新，不干别的
                                                dialog.dismiss();
                                            }
                                        }).setPositiveButton(R.string.confirm_update, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        //非wifi时先提示，wifi可用则直接下载
                                        if(CMGlobal.getInstance().CurrentType() != 3){
                                            DialogUtils.createAlertDialog(CMMainUI.this).setMessage(R.string.down_without_wifi).setNegativeButton(R.string.cancel,null).setPositiveButton(R.string.we_resume, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    startDownload(CMGlobal.getInstance().cmUmengUpdateData.downUrl);
                                                }
                                            }).show();
                                        }else {
                                            startDownload(CMGlobal.getInstance().cmUmengUpdateData.downUrl);
                                        }
                                    }
                                }).show();
                            }
                        }
                    }
                }
            });
            // Starts the request; its result arrives in the OnUpdateDataFinish just above.
            versionVerify.GetVersionMsg();
        }

        @Override
        public void onServiceDisconnected() {

        }
    };

}
