/*
 * Manages one group, given its id, the caller's power value and the current verification mode, all
 * passed as arguments through newInstance. The menu rows come from a string array; with power 2
 * only the first and third entries remain. Row 0 opens an invitation picker for result and invites
 * the picked id, showing a wait indicator until onInvited. Row 1 opens the verification picker
 * when power is 2 and the member list otherwise. Row 2 opens the verification picker. A picked
 * verification index is held as pending and sent to the server, and it only becomes the displayed
 * mode once OnUpdateDataFinish reports 0.
 */
package com.soldenor.mlplayer.hudong;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.soldenor.mlplayer.BaseActivity;
import com.soldenor.mlplayer.BaseFragment;
import com.soldenor.mlplayer.business.IMCommon;
import com.soldenor.mlplayer.business.TGroupInfoItem;
import com.soldenor.mlplayer.utils.DialogBotttomUtils;
import com.soldenor.zyhy.R;

public class CMGroupManagerFragment extends BaseFragment implements BaseActivity.OnFragmentResultListener, CMAdminMessageList.IMInviteListener, IMCommon.IMUpdateDataListener {


    /**
     * flag is stored as "nFlag" and later used as an index into the verify string array, so it
     * must be a valid index there.
     */
    public static CMGroupManagerFragment newInstance(String id, int power, int flag){
        CMGroupManagerFragment fm = new CMGroupManagerFragment() ;
        Bundle bd = new Bundle();
        bd.putString("id", id);
        bd.putInt("power", power);
        bd.putInt("nFlag", flag);
        fm.setArguments(bd);
        return fm;
    }
    private int mPower; // 权限
    private String mID; // 分组编号
    private ListView listView;

    public CMGroupManagerFragment(){}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return  inflater.inflate(R.layout.ui_groupmanager, container, false);
    }

    private MyAdapter adapter;
    /**
     * Index into mVerfyStrs shown on the last menu row; it is -1 only until onActivityCreated
     * reads the arguments.
     */
    private int flag=-1; // 此验证模式
    private int mPendingFlag = -1;
    /**
     * Created on the first invite result and reused afterwards, with its id reset to mID each
     * time.
     */
    private TGroupInfoItem mGroup;
    /**
     * The bottom picker dialog is built lazily on first use by initVerfySelect.
     */
    DialogBotttomUtils mVerfySelect = null;
    String[] mVerfyStrs = null;
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setTitle(R.string.group_manager);
        setLeftBack();
        mVerfyStrs = getResources().getStringArray(R.array.verify);
        mID = getArguments().getString("id");
        mPower = getArguments().getInt("power");
        flag = getArguments().getInt("nFlag");

        listView = (ListView) getView().findViewById(R.id.listview);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                BaseFragment fragment;
                // Positions follow the adapter rows. With power 2 there are only two rows, so
                // position 1 is the verification row and case 2 is reachable only with three rows.
                switch (position) {
                    case 0:
                        fragment = CMInvitationMembersFragment.newInstance(2, mPower, mID);
                        ((BaseActivity)getActivity()).startDialogFragmentForResult(fragment, 1, CMGroupManagerFragment.this);
                        break;
                    case 1:
                        if (mPower == 2) {
                            if(mVerfySelect == null)
                                initVerfySelect();
                            mVerfySelect.show();
                        } else {
                            fragment = CMGroupMemberFragment.newInstance(2, mPower, mID, 0);
                            ((BaseActivity)getActivity()).startDialogFragmentForResult(fragment, 2, CMGroupManagerFragment.this);
                        }
                        break;
                    case 2:
                        if(mVerfySelect == null)
                            initVerfySelect();
                        mVerfySelect.show();
                        break;
                }
            }
        });
        adapter = new MyAdapter();
        listView.setAdapter(adapter);
    }

    // invites the member picked in the invitation screen
    @Override
    public void onFragmentResult(int requestCode, int resultCode, Intent data) {
        // Only request 1, the invitation picker, is handled; results for request 2 from the member
        // list fall through unused.
        if(requestCode == 1 && resultCode == Activity.RESULT_OK) {
            String id = data.getStringExtra("id");
            // The listener is set before the invite is sent so onInvited can dismiss the wait
            // indicator started below.
            CMAdminMessageList.getInstance().setInviteListener(this);
            if (mGroup == null)
                mGroup = new TGroupInfoItem();
            mGroup.SetID(mID);
            // The wait indicator is shown only when InviteToGroup returns true.
            if (mGroup.InviteToGroup(id)) {
                startWait();
            }
        }
    }

    @Override
    public void onInvited(AdminMessage msg) {
        cancelWait();
    }

    @SuppressLint("InflateParams")
    private void initVerfySelect() {
        // Inflated with no parent because the list becomes the whole content of the bottom dialog.
        ListView view = (ListView) LayoutInflater.from(getActivity()).inflate(R.layout.pop_verfy_select, null);
        mVerfySelect = new DialogBotttomUtils(getActivity(), view);
        view.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.li_textview, R.id.itemtextview, mVerfyStrs));
        view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(
                    AdapterView<?> parent, View view, int position, long id) {
                // The picked index is sent to the server and becomes the displayed mode once the
                // update succeeds.
                mPendingFlag = position;
                changeInGroup(position);
                mVerfySelect.dismiss();
            }
        });
    }

    private void changeInGroup(int position) {
        TGroupInfoItem item = new TGroupInfoItem();
        item.SetID(mID);
        // Setting this fragment as listener routes the server reply to OnUpdateDataFinish.
        item.SetListener(this, null);
        // The index is sent as its decimal string, for example position 1 becomes "1".
        item.updateGruopInfoWithPermis(""+position);
        startWait();

    }

    @Override
    public void OnUpdateDataProgress(int nPercent) {

    }

    @Override
    public void OnUpdateDataFinish(int Result) {
        cancelWait();
        // Only a zero result commits the pending index and redraws; on failure the old mode stays
        // shown, and the result message appears in both cases.
        if (Result == 0) {
            flag = mPendingFlag;
            adapter.notifyDataSetChanged();
        }
        showCallbackMsg(Result);
    }

    private class MyAdapter extends BaseAdapter {


        public MyAdapter(){
            // Field initializers run before the constructor body, so str is already loaded here; a
            // three-entry array becomes {first, third}.
            if(mPower == 2)
                str = new String[] {str[0], str[2]};
        }
        private String[] str = getResources().getStringArray(R.array.groupmanager);
        @Override
        public int getCount() {
            return str.length;
        }




        @Override
        public Object getItem(int position) {
            return str[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ContentHolder holder = null;

            // Rows are recycled, and the holder kept in the view's tag avoids repeated
            // findViewById calls.
            if (convertView == null) {
                holder = new ContentHolder();
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.li_groupmanager, parent, false);
                holder.textView = (TextView)convertView.findViewById(R.id.textview);
                holder.mTextView = (TextView)convertView.findViewById(R.id.mytextview);
                convertView.setTag(holder);
            } else {
                holder = (ContentHolder)convertView.getTag();
            }
            // the last row shows the current verification mode
            if(getCount() == 1 || position== (getCount() -1)) {
                // The mode label is made visible only on the last row and hidden on the others,
                // since recycled rows may carry a previous state.
                holder.mTextView.setText(mVerfyStrs[flag]);
                holder.mTextView.setVisibility(View.VISIBLE);
            } else {
                holder.mTextView.setVisibility(View.GONE);
            }
            holder.textView.setText(getItem(position).toString());
            return convertView;
        }
        private class ContentHolder {
            TextView textView;
            TextView mTextView;
        }
    }



}
