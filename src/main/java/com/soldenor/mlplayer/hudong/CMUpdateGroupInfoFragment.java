/*
 * Edits a group's name (mode 0) or description (any other mode) and sends the change. The factory
 * arguments carry the screen title, the current text, the mode and the group id. onActivityCreated
 * binds a TGroupInfoItem to that id with this fragment as listener, limits input to 20 or 150
 * characters and keeps a live character counter. The menu action checks the text, sends it through
 * the group item and waits. OnUpdateDataFinish then either sets RESULT_OK and closes the screen,
 * or shows the error.
 */
package com.soldenor.mlplayer.hudong;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.soldenor.mlplayer.BaseActivity;
import com.soldenor.mlplayer.BaseFragment;
import com.soldenor.mlplayer.business.IMCommon;
import com.soldenor.mlplayer.business.TGroupInfoItem;
import com.soldenor.mlplayer.utils.EmojiFilter;
import com.soldenor.zyhy.R;

//修改 群名称 群描述
public class CMUpdateGroupInfoFragment extends BaseFragment implements IMCommon.IMUpdateDataListener {
    /**
     * Input limits in characters. The name allows 20; the description allows 150.
     */
    private final static int MAX_NAME_LENGTH = 20;
    private final static int MAX_DESC_LENGTH = 150;
    private int maxLength = 0;
    private EditText editText;
    private TextView textInfo;
    private int mode;         // 0    修改名称                   1    修改描述


    private TGroupInfoItem infoItem;

    /**
     * string is the current value and is placed in the editor. sid identifies the group being
     * updated.
     */
    public static CMUpdateGroupInfoFragment newInstance(String title, String string, int mode, String sid) {
        CMUpdateGroupInfoFragment f = new CMUpdateGroupInfoFragment();
        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        bundle.putString("update", string);
        bundle.putInt("mode", mode);
        bundle.putString("sid",sid);
        f.setArguments(bundle);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.ui_groupinfo_update, container, false);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setTitle(getArguments().getString("title"));
        setLeftBack();
        setMenu(R.menu.menu_complete);


        mode = getArguments().getInt("mode");

        // group类
        if(infoItem==null)
        {
            infoItem = new TGroupInfoItem();
        }

        // The id must be set before either update call, which the menu handler only makes later.
        // With this fragment as listener, the outcome arrives in OnUpdateDataFinish.
        infoItem.SetID(getArguments().getString("sid"));
        infoItem.SetListener(this, null);


        // editText is assigned further down in this method. The handler only reads it when the
        // menu item is tapped, which happens after that assignment.
        setMenuOnClick(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Empty or whitespace-only text is refused here. Other text is sent
                // trimmed.
                if (editText.getText() == null || editText.getText().toString().trim().length() == 0) {
                    toastShow(String.format(getString(R.string.updategroupinfo),getArguments().getString("title")));
                } else {

                    // Text that contains emoji is refused with the group-name error toast in both
                    // modes.
                    if (EmojiFilter.containsEmoji(editText.getText().toString().trim())) {
                        toastShow(R.string.groupname_error);
                    } else if (mode == 0 && EmojiFilter.containsEmoji(editText.getText().toString())) {
                        toastShow(R.string.groupname_error);
                    } else {

                        if (mode == 0) {
                            infoItem.updateGruopInfoWithName(editText.getText().toString().trim());
                        } else if (mode == 1) {
                            infoItem.updateGruopInfoWithDesc(editText.getText().toString().trim());          // 更新描述
                        }

                        // Paired with cancelWait in OnUpdateDataFinish.
                        startWait();
                    }
                }
                // Returning true marks the menu click as handled.
                return true;
            }
        });

        if (mode == 0)
            maxLength = MAX_NAME_LENGTH;

        else
            maxLength = MAX_DESC_LENGTH;

        editText = (EditText) getView().findViewById(R.id.edit);
        textInfo = (TextView) getView().findViewById(R.id.descInfo);
        // LengthFilter also cuts text passed to setText. For example, a 30-character name given to
        // the factory shows only its first 20 characters.
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
        editText.addTextChangedListener(mEditWatcher);

        // Shows the counter as 0 out of the limit before any text is set.
        textInfo.setText(Html.fromHtml(getString(R.string.content_continue, 0, maxLength)));

        // The watcher is already attached, so this setText updates the counter to the length of
        // the prefilled text.
        editText.setText(getArguments().getString("update"));  // 从上级的text中获取需要更新

    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    private TextWatcher mEditWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Counts characters as they are typed, against maxLength, for example 12 out of 20 in
            // name mode.
            textInfo.setText(Html.fromHtml(getString(R.string.content_continue, s.length(), maxLength)));
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };


    @Override
    public void OnUpdateDataProgress(int nPercent) {

    }

    @Override
    public void OnUpdateDataFinish(int Result) {
        // If the reply arrives after the fragment has left its activity, the wait indicator and
        // messages are skipped.
        if (getActivity() == null)
            return;

        cancelWait();


        // Result 0 is success. The activity result is set to RESULT_OK before finish so the
        // previous screen can detect the change.
        if(Result==0)
        {
            // 成功后返回上一级界面
            toastShow(R.string.succefullupdate);
            ((BaseActivity)getActivity()).setResult(Activity.RESULT_OK);
            finish();
        } else
        {
            showCallbackMsg(Result);

        }




    }
}
