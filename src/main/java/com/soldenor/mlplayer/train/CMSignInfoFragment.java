/*
 * Shows one training sign-in with its title, time and address, plus a sign-in button whose look
 * and action depend on the item's flag and sign mode. The item is taken from the global train UI
 * data when mode is 0. Otherwise, or when that global item is null, a new TTrainSignInItem is
 * loaded by the id argument. Tapping signs in through SignInTrain, which reports to
 * OnRequestFinish. Scanning starts CaptureActivity for a result that the activity routes back to
 * onFragmentResult. A successful sign-in sets the activity result with the "index" argument and
 * reloads the item, which ends in OnUpdateDataFinish and updateUi.
 */
package com.soldenor.mlplayer.train;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.soldenor.mlplayer.BaseActivity;
import com.soldenor.mlplayer.BaseFragment;
import com.soldenor.mlplayer.CMGlobal;
import com.soldenor.mlplayer.business.IMCommon;
import com.soldenor.mlplayer.business.TTrainSignInItem;
import com.soldenor.mlplayer.zxing.CaptureActivity;
import com.soldenor.zyhy.R;

public class CMSignInfoFragment extends BaseFragment implements IMCommon.IMUpdateDataListener, IMCommon.IMSimpleResultListener, BaseActivity.OnFragmentResultListener {
    /**
     * Request code for the scan activity; onFragmentResult acts only on this code.
     */
    public final static int SCAN_CODE = 2;

    TextView textTitle;
    TextView textSignTime;
    TextView textSignAddr;
    LinearLayout btnSignIn;
    TextView textMySignTime;
    TextView textMsg;
    View content;
    Button btnView;
    private int mode = 0;   // 0：使用全局签到项 其他：按ID加载

    /**
     * Sign-in shown on screen; this fragment is registered as its listener before any request.
     */
    private TTrainSignInItem item = null;

    /**
     * id is used only when the item is loaded by ID, and index is echoed back in the result
     * intent. A nested fragment opened after scanning another sign-in gets mode 1 and index -1.
     */
    public static CMSignInfoFragment newInstance(String id, int mode, int index) {
        CMSignInfoFragment f = new CMSignInfoFragment();
        Bundle bd = new Bundle();
        bd.putString("id", id);
        bd.putInt("mode", mode);
        bd.putInt("index", index);
        f.setArguments(bd);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.ui_train_signin_info, container, false);
        btnView = (Button) v.findViewById(R.id.btnViewSign);

        btnView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // item is non-null here, because the button stays hidden until updateUi shows it
                // for a signed-in class teacher.
                BaseFragment fragment = CMSignFormFragment.newInstance(item.GetID(), item.GetTitle());
                ((BaseActivity) getActivity()).PushFragmentToDetails(fragment);
            }
        });

        return v;

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mode = getArguments().getInt("mode", 0);
        setLeftBack();
        setTitle(getString(R.string.train_signin_info));
        textTitle = (TextView) getView().findViewById(R.id.title);
        textSignTime = (TextView) getView().findViewById(R.id.signtime);
        textSignAddr = (TextView) getView().findViewById(R.id.singaddress);
        btnSignIn = (LinearLayout) getView().findViewById(R.id.btn_singin);
        textMySignTime = (TextView) getView().findViewById(R.id.my_signin_time);
        textMsg = (TextView) getView().findViewById(R.id.text_msg);
        content = getView().findViewById(R.id.content);


        // Hidden until updateUi runs, so nothing shows before data is ready or when no id is
        // given.
        content.setVisibility(View.GONE);

        // The scan menu item is added only in updateUi. Registering this fragment as the
        // activity's listener before startActivityForResult is what routes the scan result to
        // onFragmentResult.
        setMenuOnClick(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                Intent intent = new Intent(getActivity(), CaptureActivity.class);
                Bundle bd = new Bundle();
                bd.putInt("mode", 0);
                bd.putString("id", CMSignInfoFragment.this.item.GetID());
                intent.putExtras(bd);
                ((BaseActivity) getActivity()).setmFragListener(CMSignInfoFragment.this);
                ((BaseActivity) getActivity()).startActivityForResult(intent, SCAN_CODE);
                return true;
            }
        });

        // If the global item is null, mode 0 falls through to loading by ID like any other mode.
        if (mode == 0) {
            item = CMGlobal.getInstance().mTrainUIData.signinItem;
        }
        if (item == null) {
            item = new TTrainSignInItem();
            // 获取数据
            String id = getArguments().getString("id");
            // With no ID, no request is made and the content stays hidden.
            if (id == null || id.length() == 0) {
                return;
            }
            item.SetID(id);
            item.SetListener(this, this);
            loadTrainInfo();
        } else {
            item.SetListener(this, this);
            updateUi();
        }
    }

    @Override
    public void onDestroyView() {
        // Cancels any pending request, so its callback does not arrive for a destroyed view.
        if (item != null) {
            item.Cancel();
        }
        super.onDestroyView();
    }

    private void loadTrainInfo() {
        // The wait dialog is shown only when RequestInfo reports that a request was started.
        if (item.RequestInfo()) {
            startWait();
        }
    }

    /**
     * Chooses one of three states by flag: "nosignin" allows signing, "signin" shows the sign-in
     * time, and any other value shows the ended text.
     */
    private void updateUi() {

        content.setVisibility(View.VISIBLE);
        setMenu(R.menu.menu_scan);
        textTitle.setText(item.GetTitle());
        textSignTime.setText(item.GetTime());
        textSignAddr.setText(item.GetAddress());
        // Hidden by default; only the signed-in state re-shows it for a class teacher.
        btnView.setVisibility(View.GONE);
        if (item.GetFlag().equals("nosignin")) {
            // 未签到
            textMySignTime.setVisibility(View.GONE);

            int signMode = item.GetMode(); // 0：签到 其他：仅扫码签到

            SpannableStringBuilder oneStyle;
            // Mode 0 signs in on tap. Any other mode opens the scanner with the same extras as the
            // scan menu item.
            if (signMode == 0) {
                String str = getString(R.string.signin) + " ";
                oneStyle = new SpannableStringBuilder(str);
                btnSignIn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (item.SignInTrain()) {
                            startWait(getString(R.string.signin_being), new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    item.Cancel();
                                }
                            });
                        }
                    }
                });
                // Clears any QR icon left over from an earlier call of updateUi.
                textMsg.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            } else {
                String str = getString(R.string.train_signin_onlyscan) + " ";
                oneStyle = new SpannableStringBuilder(str);

                textMsg.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_qrcode , 0, 0, 0);
                btnSignIn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getActivity(), CaptureActivity.class);
                        Bundle bd = new Bundle();
                        bd.putInt("mode", 0);
                        bd.putString("id", CMSignInfoFragment.this.item.GetID());
                        intent.putExtras(bd);
                        ((BaseActivity) getActivity()).setmFragListener(CMSignInfoFragment.this);
                        ((BaseActivity) getActivity()).startActivityForResult(intent, SCAN_CODE);
                    }
                });
            }

            // The sign-in count is appended after the label in a smaller text size, so both parts
            // share one TextView.
            SpannableStringBuilder twoStyle = new SpannableStringBuilder(getString(R.string.train_signin_num, item.GetSignInNum()));
            twoStyle.setSpan(new AbsoluteSizeSpan(getResources().getDimensionPixelOffset(R.dimen.text_small_less)), 0, twoStyle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            oneStyle.append(twoStyle);
            textMsg.setText(oneStyle);
            textMsg.setTextColor(getResources().getColor(R.color.white));
            // Re-enabled here because an earlier signed-in or ended state may have disabled it.
            btnSignIn.setEnabled(true);
        } else if (item.GetFlag().equals("signin")) {
            // 已签到
            btnSignIn.setEnabled(false);
            textMsg.setTextColor(getResources().getColor(R.color.state_success));
            textMsg.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_success, 0, 0, 0);
            textMsg.setText(R.string.train_signin_success);
            textMySignTime.setVisibility(View.VISIBLE);
            textMySignTime.setText(getString(R.string.train_signin_time) + item.GetSignInTime());

            // 班主任可查看签到表
            if (item.GetIsClassTeacher()) {
                btnView.setVisibility(View.VISIBLE);
            }
        } else {
            // 已结束
            btnSignIn.setEnabled(false);
            textMsg.setTextColor(getResources().getColor(R.color.text_light));
            textMsg.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            textMsg.setText(R.string.train_signin_end);
        }
    }

    @Override
    public void OnRequestFinish(int Result) {
        if (getView() == null) {
            return;
        }
        cancelWait();
        // On success, the caller gets the index so it can update that entry, and the item is
        // reloaded to show the signed-in state. The negative codes only select a toast text for
        // showCallbackMsg.
        if (Result == 0) {
            toastShow(R.string.train_signin_success);
            Intent intent = new Intent();
            intent.putExtra("index", getArguments().getInt("index"));
            ((BaseActivity) getActivity()).setResult(Activity.RESULT_OK, intent);
            loadTrainInfo();
        } else if (Result == -30) {
            toastStr = getString(R.string.train_signin_nostart);
        } else if (Result == -31) {
            toastStr = getString(R.string.train_signin_end);
        } else if (Result == -32) {
            toastStr = getString(R.string.train_signin_cancel);
        } else if (Result == -33) {
            toastStr = getString(R.string.train_not_belong);
        } else if (Result == -26) {
            toastStr = getString(R.string.train_not_exist);
        } else if (Result == -14) {
            // 重复签到
            toastStr = getString(R.string.train_signin_repet);
        }
        showCallbackMsg(Result);
    }

    @Override
    public void OnUpdateDataProgress(int nPercent) {
    }

    @Override
    public void OnUpdateDataFinish(int Result) {
        if (getView() == null) {
            return;
        }
        cancelWait();
        // Codes 4, -33 and -26 all show the same not-exist text; only 0 redraws the screen.
        if (Result == 0) {
            updateUi();
        } else if (Result == 4) {
            toastStr = getString(R.string.train_not_exist);
        } else if (Result == -33) {
            toastStr = getString(R.string.train_not_exist);
        } else if (Result == -26) {
            toastStr = getString(R.string.train_not_exist);
        }
        showCallbackMsg(Result);
    }

    @Override
    public void onFragmentResult(int requestCode, int resultCode, Intent data) {
        // 通过扫码签到
        if (requestCode == SCAN_CODE && resultCode == Activity.RESULT_OK) {
            // data is assumed non-null on RESULT_OK. The scanned sign-in ID decides whether this
            // screen reloads or a new one opens.
            String signId = data.getStringExtra("signId");
            // 签到的是当前活动，重新加载
            if (item.GetID().equals(signId)) {
                Intent intent = new Intent();
                intent.putExtra("index", getArguments().getInt("index"));
                ((BaseActivity) getActivity()).setResult(Activity.RESULT_OK, intent);

                // Listener is set again before reloading, so the callback reaches this fragment.
                item.SetListener(this, this);
                loadTrainInfo();
                return;
            } else {    // 签到的是其他活动，打开该活动的签到信息
                Intent intent = new Intent();
                // -2 tells the caller a different sign-in was signed. The new fragment is given
                // mode 1, so it loads by the scanned ID instead of the global item.
                intent.putExtra("index", -2);
                ((BaseActivity) getActivity()).setResult(Activity.RESULT_OK, intent);
                CMSignInfoFragment f = CMSignInfoFragment.newInstance(signId, 1, -1);
                ((BaseActivity) getActivity()).PushFragmentToDetails(f);
            }
        }
    }
}
