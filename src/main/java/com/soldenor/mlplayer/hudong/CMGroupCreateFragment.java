/*
 * Shows a form for a new group's name and description and, when the toolbar's complete item is
 * tapped, asks a TGroupInfoItem to create the group. The fragment is that item's listener, so the
 * server's answer comes back through OnUpdateDataFinish, which closes the wait, reports the
 * result, and on success marks "my groups" old and closes the screen.
 */
package com.soldenor.mlplayer.hudong;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.soldenor.mlplayer.BaseFragment;
import com.soldenor.mlplayer.business.IMCommon;
import com.soldenor.mlplayer.business.TGroupInfoItem;
import com.soldenor.mlplayer.utils.EmojiFilter;
import com.soldenor.zyhy.R;

//创建群组: 群名称 群描述
public class CMGroupCreateFragment extends BaseFragment implements IMCommon.IMUpdateDataListener {

    private EditText editName;
    private EditText editDesc;
    private TGroupInfoItem infoItem;

    public static CMGroupCreateFragment newInstance() {
        return new CMGroupCreateFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.ui_group_create, container, false);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setTitle(R.string.creategroup);
        setLeftBack();
        setMenu(R.menu.menu_complete);

        // The item is created only once per fragment instance, so a second onActivityCreated
        // reuses it and only sets the listener again.
        if (infoItem == null) {
            infoItem = new TGroupInfoItem();
        }
        infoItem.SetListener(this, null);

        editName = (EditText) getView().findViewById(R.id.groupName);
        editDesc = (EditText) getView().findViewById(R.id.groupDesc);

        setMenuOnClick(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Both fields are trimmed, so a name of only spaces counts as empty and shows the
                // hint toast.
                String name = editName.getText().toString().trim();
                String desc = editDesc.getText().toString().trim();
                if (name.length() == 0) {
                    toastShow(String.format(getString(R.string.updategroupinfo), getString(R.string.groupname)));
                } else if (EmojiFilter.containsEmoji(name) || EmojiFilter.containsEmoji(desc)) {
                    toastShow(R.string.groupname_error);
                } else if (infoItem.CreateGroup(name, desc)) {
                    // Closed by cancelWait in OnUpdateDataFinish.
                    startWait();
                }
                // True marks the click as handled on every path, including the refused ones.
                return true;
            }
        });
    }

    @Override
    public void OnUpdateDataProgress(int nPercent) {

    }

    @Override
    public void OnUpdateDataFinish(int Result) {
        // The result can arrive after the fragment is detached.
        if (getActivity() == null)
            return;

        cancelWait();
        if (Result == 0) {
            // The name is read again from the field, trimmed as it was when sent.
            toastShow(String.format(getString(R.string.group_created), editName.getText().toString().trim()));
            // The new group shows up in "my groups" on their next load.
            CMMyGroup.getInstance().setShouldBeRefresh(true);
            finish();
        } else {
            // Any nonzero result goes to showCallbackMsg and the form stays open for another try.
            showCallbackMsg(Result);
        }
    }
}
