/*
 * Login screen activity: it restores the saved enterprise ID and username, validates the three
 * fields, and passes them to a CMLogin built with this activity, whose result arrives in OnLogin.
 * A success code (0), or an existing session found once permission request 2 is granted, leads to
 * gotoLoading. In the we_login mode that returns RESULT_OK to the caller; otherwise it opens a
 * loading dialog fragment under REQUEST_CODE_LOADING. The typed values are copied into CMGlobal's
 * mLoginUIData before every attempt. A layout listener keeps the scroll view sized to the visible
 * window so the form stays above the soft keyboard.
 */
package com.soldenor.mlplayer;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.soldenor.mlplayer.business.CMEnterpriseInfo;
import com.soldenor.mlplayer.business.CMFavorites;
import com.soldenor.mlplayer.business.CMGeneral;
import com.soldenor.mlplayer.business.CMLogin;
import com.soldenor.mlplayer.business.CMSettings;
import com.soldenor.mlplayer.business.IMCommon;
import com.soldenor.mlplayer.business.TADImages;
import com.soldenor.mlplayer.phone.DetailActivity;
import com.soldenor.mlplayer.utils.DialogUtils;
import com.soldenor.mlplayer.utils.FileUtils;
import com.soldenor.mlplayer.utils.PermissionUtils;
import com.soldenor.mlplayer.utils.StatusBarUtil;
import com.soldenor.zyhy.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

public class CMLoginUI extends BaseActivity implements IMCommon.IMLoginListener {
    private CMGeneral general;

    private EditText mEditEid = null;
    private EditText mEditUsername = null;
    private EditText mEditPassword = null;
    LinearLayout mainLayout = null;
    ScrollView scrollView = null;
    View mLineEid;

    private Button mBtnLogin = null;
    /**
     * True when started with the we_login extra; then gotoLoading only returns RESULT_OK to the
     * caller instead of opening the loading fragment.
     */
    private boolean isWeAuth = false;

    private CMLogin mLogin = null;
    private String mType = "loginbind";
    /**
     * Height difference from the first layout change under 200 px, taken as the gap that is not
     * keyboard; on Lollipop and later it is added back to the scroll view height.
     */
    private int statusHeight = 0;

    public static final int REQUEST_CODE_LOADING = 10;
    final static int mTimeout = 60;
    /**
     * Set only by the login button path; OnLogin dismisses it when non-null.
     */
    private Dialog mDialog = null;

    private View.OnClickListener mLoginListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Checks run in order: an empty enterprise ID is reported first, then an empty
            // username or password, and only a fully filled form starts a login.
            if (mEditEid.getText().toString().length() == 0) {
                Toast.makeText(CMLoginUI.this, getText(R.string.eidempty).toString(),
                        Toast.LENGTH_SHORT).show();
            } else if (mEditUsername.getText().toString().length() == 0
                    || mEditPassword.getText().toString().length() == 0) {
                Toast.makeText(CMLoginUI.this,
                        getText(R.string.userorpassempty).toString(),
                        Toast.LENGTH_SHORT).show();
            } else {
                // The dialog is cancelable; cancelling it aborts the request in flight through
                // CancelLogin.
                mDialog = DialogUtils.showProgressDialog(CMLoginUI.this,
                        getString(R.string.logining), true,
                        new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                mLogin.CancelLogin();
                            }
                        });
                StartLoading(true);
            }
        }
    };

    /**
     * Set in onDestroy; gotoLoading consumes it by resetting it to false and skips the loading
     * screen once.
     */
    boolean isCancel = false;

    private int mCurrent = 0;
    private Timer mTimer = new Timer();
    private TimerTask mTaskCount = null;
    private Handler mHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An intent that only brought an existing task to the front closes this new instance
        // instead of building a second form.
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            finish();
        } else {

            setContentView(R.layout.ui_login);
            // Runs before any CMSettings values are read below, so upgraded settings are already
            // in place when the fields are prefilled.
            checkCfg();
            if (general == null) {
                general = new CMGeneral();
            }

            Bundle bd = getIntent().getExtras();
            if (bd != null) {
                // An exitflag extra closes the screen immediately, before any login objects or
                // views are set up.
                if (bd.getBoolean("exitflag", false)) {
                    finish();
                    return;
                }
                isWeAuth = bd.getBoolean("we_login", false);
            }

            if (mLogin == null)
                mLogin = new CMLogin(this);

            mainLayout = (LinearLayout) findViewById(R.id.mainLayout);

            // Resize the scroll view to the visible area when the keyboard shows or hides
            mainLayout.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            // r will be populated with the coordinates of your
                            // view that area still visible.
                            Rect r = new Rect();
                            mainLayout.getWindowVisibleDisplayFrame(r);

                            int usableHeightNow = (r.bottom - r.top);

                            // usableHeightPrevious starts at 0, so the first layout always enters
                            // this block; later it runs only when the visible height changes, as
                            // when the keyboard opens or closes.
                            if (usableHeightNow != usableHeightPrevious) {
                                int usableHeightSansKeyboard = mainLayout.getRootView()
                                        .getHeight();
                                int heightDifference = usableHeightSansKeyboard
                                        - usableHeightNow; // 方案一获取的键盘高度
                                // Example: root height 1920 and visible height 1845 give 75, under
                                // 200, so statusHeight becomes 75; a later keyboard layout with
                                // visible height 1100 gives 820, which is not recorded.
                                if(heightDifference < 200){
                                    if(statusHeight == 0)
                                        statusHeight = heightDifference;
                                }

                                // Continuing the example, on Lollipop and later the scroll view
                                // gets 75 + 1100 = 1175 with the keyboard up and 1920 without it;
                                // older versions use the visible height alone.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                    scrollView.getLayoutParams().height = statusHeight + usableHeightNow;
                                }else{
                                    scrollView.getLayoutParams().height = usableHeightNow;
                                }

                                // This listener consumes every touch, so the user cannot drag the
                                // scroll view; it is positioned only by the smoothScrollTo below.
                                scrollView.setOnTouchListener(new View.OnTouchListener() {
                                    @Override
                                    public boolean onTouch(View v, MotionEvent event) {
                                        return true;
                                    }
                                });

                                mainLayout.requestLayout();

                                usableHeightPrevious = usableHeightNow;

                                // Posted so the scroll runs after the requested layout; scrolling
                                // to the child's full measured height brings the end of the
                                // content into view.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.smoothScrollTo(0, scrollView.getChildAt(0).getMeasuredHeight());
                                    }
                                });
                            }
                        }
                    });

            // Assigned after the listener is registered; the listener only fires on a later layout
            // pass, when this field is already set.
            scrollView = (ScrollView) findViewById(R.id.scrollView);

            Button passButton = (Button) findViewById(R.id.password);
            Button serviceButton = (Button) findViewById(R.id.service);

            passButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.setClass(CMLoginUI.this, DetailActivity.class);
                    BaseFragment fragment = null;
                    // Picks the SMS recovery fragment when enabled, otherwise the plain one;
                    // DetailActivity gets it through CMGlobal.mDetailFragment, with its hashCode
                    // sent as the hash extra.
                    if (general.SmsFindPasswordEnabled()) {
                        fragment = CMSMSRetrievePasswordFragment.newInstance();
                    } else {
                        fragment = CMFindPasswordFragment.newInstance();
                    }
                    intent.putExtra("hash", fragment.hashCode());
                    CMGlobal.getInstance().mDetailFragment = fragment;
                    startActivity(intent);
                }
            });

            serviceButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    CMServiceAndSupportFragment fragment = CMServiceAndSupportFragment
                            .newInstance();

                    Intent intent = new Intent();
                    intent.setClass(CMLoginUI.this, DetailActivity.class);
                    intent.putExtra("hash", fragment.hashCode());
                    CMGlobal.getInstance().mDetailFragment = fragment;
                    startActivity(intent);
                }
            });

            CMGlobal gl = CMGlobal.getInstance();

            mEditEid = (EditText) findViewById(R.id.EditEid);
            mEditUsername = (EditText) findViewById(R.id.EditUsername);
            mEditPassword = (EditText) findViewById(R.id.EditPassword);
            mLineEid = findViewById(R.id.lineEid);

            mEditPassword
                    .setOnEditorActionListener(new TextView.OnEditorActionListener() {
                        @Override
                        public boolean onEditorAction(TextView v, int actionId,
                                KeyEvent event) {
                            boolean handled = false;
                            // Send, Done or a hardware Enter key-down all submit; unlike the login
                            // button this path opens no progress dialog and reports any empty
                            // field with the username-or-password message.
                            if (actionId == EditorInfo.IME_ACTION_SEND
                                    || actionId == EditorInfo.IME_ACTION_DONE
                                    || ((event != null
                                    && KeyEvent.KEYCODE_ENTER == event
                                    .getKeyCode()) && (KeyEvent.ACTION_DOWN == event
                                    .getAction()))) {
                                if (mEditEid.getText().toString().length() > 0
                                        && mEditUsername.getText().toString()
                                        .length() > 0
                                        && mEditPassword.getText().toString()
                                        .length() > 0) {
                                    StartLoading(true);
                                } else {
                                    Toast.makeText(CMLoginUI.this, getText(R.string.userorpassempty).toString(),
                                            Toast.LENGTH_SHORT).show();
                                }
                                // The action is consumed even when validation fails, so the editor
                                // does not apply its default handling.
                                handled = true;
                            }
                            return handled;
                        }
                    });

            mBtnLogin = (Button) findViewById(R.id.BtnLogin);
            mBtnLogin.setOnClickListener(mLoginListener);

            // The return value is discarded; the call only makes sure the favorites instance
            // exists.
            CMFavorites.GetInstance();

            // A stored session ID with no real username is logged out here, before the permission
            // check below can lead to inspectSID.
            if (TextUtils.isEmpty(CMSettings.GetInstance().GetRealUsername())
                    && general.IsSidExist()) {
                CMSettings.GetInstance().LogoutWithClearSid();
            }

            // Both branches prefill the enterprise ID and username from settings; after a logout
            // the password field is also emptied.
            if (!gl.mLoginUIData.mLogout) {
                mEditEid.setText(CMSettings.GetInstance().GetCustomer());
                mEditUsername.setText(CMSettings.GetInstance().GetUserName());
            } else {
                mEditEid.setText(CMSettings.GetInstance().GetCustomer());
                mEditUsername.setText(CMSettings.GetInstance().GetUserName());
                mEditPassword.setText("");
            }

            if (mLogin == null)
                mLogin = new CMLogin(this);
            // Requests enterprise info for the prefilled ID at startup; the result is not read in
            // this class.
            CMEnterpriseInfo item = new CMEnterpriseInfo();
            item.SetID(mEditEid.getText().toString());
            mLogin.GetEnterpriseInfo(item);


            // A non-empty enterpriseId property fixes the enterprise ID: it overwrites the field
            // and hides it with its divider, leaving only username and password to type.
            String enterpriseId = CMGlobal.getInstance().readPropertiesURL("enterpriseId");
            if (enterpriseId != null && enterpriseId.length() > 0) {
                mEditEid.setText(enterpriseId);
                mEditEid.setVisibility(View.GONE);
                mLineEid.setVisibility(View.GONE);
            }
            // The session check depends on this request: inspectSID runs only from
            // onPermissionGranted.
            inspectPermission();
        }
    }

    @Override
    protected void onDestroy() {
        // Marks the screen as gone, so a gotoLoading reached afterwards returns without starting
        // the loading fragment.
        isCancel = true;

        if (mLogin != null && mLogin.IsRunning()) {
            mLogin.CancelLogin();
        }
        // Timer.cancel ends the timer's thread; mTimer cannot take new tasks afterwards.
        mTimer.cancel();

        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * 加载资料
     */
    private void StartLoading(boolean isLogin) {
        // Hides the keyboard for all three fields before work starts, so it does not cover the
        // progress dialog or the next screen.
        CMGlobal.HideIME(this, mEditEid);
        CMGlobal.HideIME(this, mEditUsername);
        CMGlobal.HideIME(this, mEditPassword);
        CMGlobal gl = CMGlobal.getInstance();
        gl.mLoginUIData.mEid = mEditEid.getText().toString();
        gl.mLoginUIData.mUserName = mEditUsername.getText().toString();
        gl.mLoginUIData.mPassWord = mEditPassword.getText().toString();

        // true performs a network login whose outcome comes back through OnLogin; false skips the
        // network and goes straight to gotoLoading, as for a resumed session.
        if (isLogin) {
            mLogin.Login(mEditEid.getText().toString(), mEditUsername.getText().toString(), mEditPassword
                    .getText().toString(), "", false, "");
        } else {
            gotoLoading(false);
        }

    }

    /**
     * 监听页面跳转
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_CODE_LOADING) {
            // The form may have been hidden by inspectSID; it is shown again whenever the loading
            // fragment returns, whatever the result code.
            mainLayout.setVisibility(View.VISIBLE);
            if (resultCode != RESULT_OK) {
                if (general.SmsFindPasswordEnabled() && mLogin.isFirstLogin(mEditUsername.getText().toString())) {
                }
            }
        } else if (requestCode == 101) {
            // Returning from a screen opened with request code 101 runs the permission check
            // again.
            inspectPermission();
        }
    }

    /**
     * 加载页面
     */
    private void gotoLoading(boolean retLogin) {
        // In the we_login mode the caller only needs the success result, so no data is loaded and
        // no loading fragment is opened.
        if (isWeAuth) {
            setResult(RESULT_OK);

            finish();
        } else {
            if (isCancel) {
                isCancel = false;
                return;
            }

            // Local data is loaded before the fragment opens; retLogin tells it whether a network
            // login just finished (true from LoginResult, false from inspectSID).
            mLogin.LoadFromDbs();

            CMLoadingFragment fragment = CMLoadingFragment.newInstance(retLogin);
            startDialogFragmentForResult(fragment, REQUEST_CODE_LOADING, null);
        }
    }

    /**
     * 监听登录
     */
    @Override
    public void OnLogin(int Result, int HasNewVersion) {
        // The progress dialog is closed first, whatever the result, so it never stays up after a
        // reply.
        if (mDialog != null) {
            mDialog.dismiss();
        }

        LoginResult(Result);
    }

    /**
     * @param Result 登录
     */
    private void LoginResult(int Result) {
        String sInfo = null;

        // Negative codes are login refusals or failures, 1 and 2 are network error and timeout,
        // and 0 is success; each failure picks one message for the toast below.
        switch (Result) {
            case -3:
                sInfo = getText(R.string.versionerror).toString();
                break;
            case -5:
                sInfo = getText(R.string.smscode_error).toString();
                // SMS-code and certificate failures also clear the stored cer value, so the next
                // attempt does not send it again.
                CMSettings.GetInstance().setCer("");
                break;
            case -6:
                sInfo = getString(R.string.cer_error);
                CMSettings.GetInstance().setCer("");
                break;
            case -10:
                sInfo = getText(R.string.userorpasserror).toString();
                break;
            case -12:
                sInfo = getText(R.string.userusing).toString();
                break;
            case -13:
                sInfo = getText(R.string.userdisabled).toString();
                break;
            case -1:
                /**
                 * 没有网络
                 */
                sInfo = getText(R.string.netdisconnect).toString();
                break;
            case 1:
                sInfo = getText(R.string.networkerr).toString();
                break;
            case 2:
                sInfo = getText(R.string.nettimeout).toString();
                break;
            case 0:
                // The first image item, when mLogin exists, becomes the advert URL in mLoginUIData
                // before the loading screen opens.
                TADImages mImages = new TADImages();

                if (mLogin != null) {
                    mLogin.GetImagesItem(0, mImages);
                }
                CMGlobal.getInstance().mLoginUIData.mAdertUrl = mImages.GetImage();
                gotoLoading(true);
                // The password-change flag is saved for later screens: GetChangepwd returning 0
                // stores ischange false, and any other value, such as 1, stores true.
                int temp = mLogin.GetChangepwd();
                SharedPreferences spf = getSharedPreferences("changepwd", MODE_PRIVATE);
                SharedPreferences.Editor editor = spf.edit();
                if (temp == 0) {
                    editor.putBoolean("ischange", false);
                } else {
                    editor.putBoolean("ischange", true);
                }
                editor.apply();
                break;
            default:
                break;
        }

        // Codes not listed, and success, set no message, so no toast is shown.
        if (sInfo != null) {
            Toast.makeText(this, sInfo, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void OnSMSCode(int Result) {
        // Zero means success and stays silent; any failure re-enables SMS code input and chooses a
        // message: -35 wrong credentials, -28 no bound phone, any other code a generic
        // authentication error.
        if (Result != 0) {
            EnableSMSCode(true);
            if (Result == -35) {
                Toast.makeText(this, getString(R.string.userorpasserror), Toast.LENGTH_SHORT).show();
            } else if (Result == -28) {
                /**
                 * 该项操作未绑定手机
                 */
                Toast.makeText(this, getString(R.string.nobingingphone), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, getString(R.string.authwrong), Toast.LENGTH_SHORT).show();
            }
        }
    }

    public void EnableSMSCode(boolean b) {

    }

    @Override
    public void onBackPressed() {
        // Back leaves through CMGlobal.Exit instead of only finishing this activity.
        CMGlobal.getInstance().Exit(this);
    }

    // Re-applies the bundled settings file when the stored config version differs
    private void checkCfg() {
        SharedPreferences settings = getSharedPreferences("cat_info",
                MODE_PRIVATE);
        // The stored LastVersion is compared with this literal; a missing or different value, as
        // on first install, triggers one upgrade, and later starts match and skip it.
        String version = "1.1.2";
        String old = settings.getString("LastVersion", null);
        if (old == null || !version.equals(old)) {
            SharedPreferences.Editor editor = settings.edit();
            // The version is saved before the resource is read; read errors below are swallowed,
            // and Upgrade receives whatever text was collected.
            editor.putString("LastVersion", version);
            editor.apply();

            StringBuffer fileContent = new StringBuffer("");
            InputStream is = getResources().openRawResource(R.raw.mlplayer);
            byte[] buffer = new byte[1024];
            int n = 0;
            try {
                while ((n = (is.read(buffer))) != -1) {
                    fileContent.append(new String(buffer, 0, n));
                }
            } catch (IOException e) {
            } finally {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
            CMSettings.GetInstance().Upgrade(fileContent.toString());
        }
    }

    @Override
    protected void setStatusBar() {
        StatusBarUtil.setTranslucent(this, 0);
    }

    /**
     * Visible window height from the last handled layout change; 0 until the first layout pass.
     */
    private int usableHeightPrevious;

    private void inspectPermission() {
        // Request code 2 ties this call to the matching case in mPermissionGrant; the system's
        // answer arrives in onRequestPermissionsResult.
        PermissionUtils.requestPermission(this, 2, mPermissionGrant);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Forwards the answer to PermissionUtils, which reports grant or denial through
        // mPermissionGrant.
        PermissionUtils.requestPermissionsResult(this, requestCode, permissions, grantResults, mPermissionGrant);
    }

    private PermissionUtils.PermissionGrant mPermissionGrant = new PermissionUtils.PermissionGrant() {
        @Override
        public void onPermissionGranted(int requestCode) {
            switch (requestCode) {
                case 2:
                    // Besides the session check, the cache directory is initialized again now that
                    // the permission is granted.
                    inspectSID();
                    FileUtils.initCacheDirectory(CMLoginUI.this);
                    break;
            }
        }

        @Override
        public void onPermissionDenied() {
            // A denial closes the whole app through CMGlobal.Exit.
            CMGlobal.getInstance().Exit(CMLoginUI.this);
        }
    };

    private void inspectSID() {
        // With an existing session the form is hidden and loading starts without a network login;
        // posting defers StartLoading until the current callback has returned.
        if (general.IsSidExist()) {
            mainLayout.setVisibility(View.GONE);
            mainLayout.post(new Runnable() {
                @Override
                public void run() {
                    StartLoading(false);
                }
            });
        }
    }

}
