/*
 * Searches groups by name and lists the matches, opening a group's info dialog when a row is
 * tapped. Each non-empty keystroke sends a search with the raw text, and the keyboard's action key
 * sends a trimmed one. Both go through one CMGroup whose listener is this fragment, and
 * OnUpdateDataFinish refreshes the list. The adapter reads straight from CMGroup with no local
 * copy, so its count and items always match the last result held there. When the group dialog
 * returns OK, the last typed text is searched again.
 */
package com.soldenor.mlplayer.hudong;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.view.SimpleDraweeView;
import com.soldenor.mlplayer.BaseActivity;
import com.soldenor.mlplayer.BaseFragment;
import com.soldenor.mlplayer.CMGlobal;
import com.soldenor.mlplayer.business.CMGroup;
import com.soldenor.mlplayer.business.IMCommon;
import com.soldenor.mlplayer.business.TGroupInfoItem;
import com.soldenor.mlplayer.ui.ClearEditText;
import com.soldenor.mlplayer.ui.recyclerview.XRecyclerView;
import com.soldenor.zyhy.R;

public class CMGroupSearchFragment extends BaseFragment implements IMCommon.IMUpdateDataListener, BaseActivity.OnFragmentResultListener {
    private Button button;
    /**
     * Latest text from onTextChanged, used as the key for the per-keystroke search.
     */
    private CharSequence temp;

    private CMGroup cmGroup = null;
    private ContactsAdapter mAdapter = null;
    private XRecyclerView mList = null;

    private int recentExpertCount = 0;

    LinearLayout mEditLayout;

    ClearEditText mName = null;

    public static CMGroupSearchFragment newInstance() {
        CMGroupSearchFragment f = new CMGroupSearchFragment();
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.ui_group_member, container, false);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Keeps the soft keyboard open so the user can type right away.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        setTitle(R.string.searchgroup);
        setLeftBack();
        setMenu(0);
        mEditLayout = (LinearLayout) getView().findViewById(R.id.editLayout);

        getView().findViewById(R.id.back).setVisibility(View.GONE);
        mName = (ClearEditText) getView().findViewById(R.id.edit);
        mName.setHint(getString(R.string.select_hine_group));
        // An empty trimmed key only shows a toast; otherwise a full search runs.
        mName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                CMGlobal.HideIME(getActivity(), mName);

                String sKey = mName.getText().toString().trim();
                if (sKey.length() == 0) {

                    toastShow(R.string.search_empty);

                } else
                    RequestSearch();
                return true;
            }
        });
        mName.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                temp = s;
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {


            }

            @Override
            public void afterTextChanged(Editable s) {

                // Searches on every non-empty edit; clearing the box sends no request and leaves
                // the last results showing.
                if (s.length() != 0)
                    QuikeRequestSearch();
            }
        });


        mList = (XRecyclerView) getView().findViewById(R.id.listSearch);
        mList.setVisibility(View.VISIBLE);
        mList.setRefreshEnable(false);
        mAdapter = new ContactsAdapter();

        mList.setAdapter(mAdapter);
        mList.setmIXListViewListener(mAdapter);


        // CMGroup is created once and kept, so its results remain available to the adapter.
        if (cmGroup == null) {
            cmGroup = new CMGroup();
            cmGroup.SetListener(this, null);
        }
    }


    @Override
    public void onDestroyView() {
        // Detaches the adapter and drops the view reference before the view is destroyed.
        if (mList != null) {
            mList.setAdapter(null);
            unregisterForContextMenu(mList);
            mList = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    /**
     * Same empty-key check as the editor action, for a click handler.
     */
    public void onClick(View v) {
        CMGlobal.HideIME(getActivity(), mName);

        String sKey = mName.getText().toString().trim();
        if (sKey.length() == 0) {

            toastShow(R.string.search_empty);

        } else
            RequestSearch();
    }

    /**
     * Uses the trimmed text, unlike QuikeRequestSearch; the spinner starts only if the search was
     * sent.
     */
    private void RequestSearch() {
        String sKey = mName.getText().toString().trim();

        if (cmGroup.SearchGroup(sKey))
            startWait();

        CMGlobal.HideIME(getActivity(), mName);
    }

    /**
     * Sends the untrimmed text from temp, so "abc " and "abc" are searched as different keys.
     */
    private void QuikeRequestSearch() {

        if (cmGroup.SearchGroup(temp.toString()))
            startWait();

    }

    @Override
    public void OnUpdateDataFinish(int Result) {
        // The spinner is stopped before the view check, so it is dismissed even after the view is
        // gone.
        cancelWait();
        if (getView() != null) {
            mList.finishLoad(BaseFragment.EmptyType.Search, Result);

            // Results 0 and 4 both refresh the list; any other code goes to showCallbackMsg. The
            // list is made visible only when CMGroup holds at least one group.
            if (Result == 0 || Result == 4) {
                if (cmGroup != null && cmGroup.size() != 0) {
                    mList.setVisibility(View.VISIBLE);
                }
                mAdapter.notifyDataSetChanged();
            } else
                showCallbackMsg(Result);
        }

    }

    @Override
    public void OnUpdateDataProgress(int nPercent) {
    }


    public static class ViewHolder extends XRecyclerView.ViewHolder {
        SimpleDraweeView image;
        TextView name;
        TextView phone;
        TextView desc;


        public ViewHolder(View itemView) {
            super(itemView);
            image = (SimpleDraweeView) itemView.findViewById(R.id.leftimage);
            name = (TextView) itemView.findViewById(R.id.name);
            phone = (TextView) itemView.findViewById(R.id.phone);
            desc = (TextView) itemView.findViewById(R.id.org_dep);
        }
    }

    /**
     * Binds rows straight from cmGroup and pages through cmGroup.RequestMore.
     */
    private class ContactsAdapter extends RecyclerView.Adapter<ViewHolder> implements XRecyclerView.IXListViewListener {
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.li_contact, parent, false);
            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, final int position) {
            TGroupInfoItem item = (TGroupInfoItem) getItem(position);

            // The default group image is set as the placeholder on every bind, so a recycled row
            // never shows the previous group's icon while loading.
            holder.image.getHierarchy().setPlaceholderImage(getActivity().getResources().getDrawable(R.drawable.image_defgroup_fg), ScalingUtils.ScaleType.FIT_CENTER);
            holder.image.setImageURI(Uri.parse(item.GetIconUrl()), getActivity());
            holder.name.setText(item.GetName());
            holder.desc.setVisibility(View.GONE);


            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Re-reads the group at click time, and the null check skips the dialog when
                    // no group is found.
                    TGroupInfoItem item = (TGroupInfoItem) getItem(position);
                    if (item != null) {
                        CMGroupInfoFragment gcf = CMGroupInfoFragment.newInstance(item.GetID());
                        ((BaseActivity) getActivity()).startDialogFragmentForResult(gcf, 0, CMGroupSearchFragment.this);

                    }
                }
            });
        }

        @Override
        public int getItemCount() {

            // Zero before the first search.
            return cmGroup == null ? 0 : cmGroup.size();
        }

        public Object getItem(int position) {
            return cmGroup == null ? null : cmGroup.get(position);
        }

        @Override
        public void onRefresh() {

        }

        @Override
        public void onLoadMore() {
            if (cmGroup.RequestMore()) {
            }
        }

        @Override
        public boolean hasMore() {
            // No more pages while cmGroup is null or reports its end.
            return cmGroup != null && !cmGroup.IsEnd();
        }


    }

    @Override
    public void onFragmentResult(int requestCode, int resultCode, Intent data) {
        // Only an OK result from the group dialog repeats the last typed search and redraws the
        // list.
        if (resultCode == Activity.RESULT_OK) {
            QuikeRequestSearch();
            mAdapter.notifyDataSetChanged();
        }
    }
}
