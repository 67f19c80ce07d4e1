/*
 * Shows the training audit screen as a tab strip over a ViewPager, where each page is a separately
 * loaded list of audit requests that can be agreed or rejected. The outer fragment builds a
 * TabAdapter from the R.array.audit_list title ids. For MODE_VACATE it opens on the second page.
 * Each CMAuditInnerFragment maps its title id to the "apply" or "vacate" type and loads lazily
 * when its page is selected. It passes itself to CustomAdapter as the data listener, the per-item
 * result listener and the toast host. Audit results come back through OnRequestFinish, which
 * rebinds the list.
 */
package com.soldenor.mlplayer.train;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.soldenor.mlplayer.BaseFragment;
import com.soldenor.mlplayer.PageFragment;
import com.soldenor.mlplayer.business.CMTrainAuditList;
import com.soldenor.mlplayer.business.IMCommon;
import com.soldenor.mlplayer.business.TTrainAuditItem;
import com.soldenor.mlplayer.ui.recyclerview.XRecyclerView;
import com.soldenor.mlplayer.ui.smarttablayout.SmartTabLayout;
import com.soldenor.mlplayer.utils.DialogUtils;
import com.soldenor.zyhy.R;

import java.util.ArrayList;
import java.util.List;

public class CMAuditFragment extends BaseFragment {
    public static final String ARGS_MODE		= "ARGS_MODE";
    public static final int MODE_APPLY			= 0;
    public static final int MODE_VACATE 		= 1;

    private SmartTabLayout mRbgTab				= null;
    private ViewPager mViewPager				= null;
    private TabAdapter mAdapter					= null;
    private int mode							= MODE_APPLY;

    /**
     * With no mode given, the screen opens on the apply tab.
     */
    public static CMAuditFragment newInstance() {
        return newInstance(MODE_APPLY);
    }

    /**
     * The mode travels in the arguments Bundle rather than a field, so the Bundle is what onCreate
     * reads the mode back from.
     */
    public static CMAuditFragment newInstance(int mode) {
        Bundle bundle = new Bundle();
        bundle.putInt(ARGS_MODE, mode);

        CMAuditFragment result = new CMAuditFragment();
        result.setArguments(bundle);
        return result;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The tab adapter is built here, before any view exists, and uses the child fragment
        // manager so the page fragments belong to this fragment.
        mAdapter = new TabAdapter(getChildFragmentManager(), getActivity());
        // This relies on the arguments set by newInstance; a missing ARGS_MODE key falls back to
        // MODE_APPLY.
        mode = getArguments().getInt(ARGS_MODE, MODE_APPLY);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.ui_examcenter, container, false);

        mRbgTab = (SmartTabLayout)rootView.findViewById(R.id.radiogroup);
        mViewPager = (ViewPager)rootView.findViewById(R.id.contentViewPagerExam);

        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setTitle(R.string.train_audit_title);
        setLeftBack();
        // The adapter must be set on the pager before setViewPager, because the tab layout reads
        // the pages and titles from the pager's adapter.
        mViewPager.setAdapter(mAdapter);
        mRbgTab.setViewPager(mViewPager);

        // MODE_VACATE selects index 1, the second entry of R.array.audit_list. Any other mode
        // value leaves the pager on index 0.
        if (mode == MODE_VACATE) {
            mViewPager.setCurrentItem(1);
        }
    }

    /**
     * Each page of the pager. Loading is deferred until the page is selected, and the list is
     * reloaded only while it is empty.
     */
    public static class CMAuditInnerFragment extends PageFragment implements IMCommon.IMUpdateDataListener, IMCommon.IMSimpleResultListener{
        public static final String ARGS_TITLE_ID	= "ARGS_TITLE_ID";

        private String mType						= null;

        private XRecyclerView mRecyclerView			= null;
        private CustomAdapter customAdapter			= null;

        // Set when the page is selected before its view exists, so loading happens later.
        private boolean mNeedLoad					= false;

        public static CMAuditInnerFragment newInstance (int titleID) {
            Bundle bundle = new Bundle();
            bundle.putInt(ARGS_TITLE_ID, titleID);

            CMAuditInnerFragment result = new CMAuditInnerFragment();
            result.setArguments(bundle);
            return result;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Only the train_audit_apply title id gives "apply". Every other id, including the
            // default 0 for a missing argument, gives "vacate".
            if (getArguments().getInt(ARGS_TITLE_ID, 0) == R.string.train_audit_apply)
                mType = "apply";
            else
                mType = "vacate";
        }

        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.list, container, false);
            mRecyclerView = (XRecyclerView)rootView.findViewById(R.id.list);

            return rootView;
        }

        @Override
        public void onActivityCreated(@Nullable Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

            // The fragment is passed three times: as the list's update listener, as each item's
            // result listener, and as the BaseFragment used for toasts.
            customAdapter = new CustomAdapter(mType, this, this.getActivity(), this, this);
            mRecyclerView.setAdapter(customAdapter);
            mRecyclerView.setmIXListViewListener(customAdapter);

            // If onSelected ran before the view or adapter existed, the load it asked for is done
            // now. It is posted so the refresh runs after the view is attached, and getView is
            // checked again because the view may be gone by the time the runnable runs.
            if(mNeedLoad && customAdapter.getItemCount() <= 0) {
                mNeedLoad = false;
                getView().post(new Runnable() {
                    @Override
                    public void run() {
                        if (getView() != null ) {
                            mRecyclerView.refreshData();
                        }
                    }
                });
            }
        }

        @Override
        protected void onSelected() {
            // The pager may select a page whose view or adapter is not yet built. In that case the
            // request is remembered and onActivityCreated carries it out.
            if (getView() == null || customAdapter == null) {
                mNeedLoad = true;
                return;
            }

            // A page that already holds items is not reloaded when it is selected again.
            if (customAdapter.getItemCount() == 0) {
                mNeedLoad = false;
                getView().post(new Runnable() {
                    @Override
                    public void run() {
                        mRecyclerView.refreshData();
                    }
                });
            }
        }

        @Override
        public void OnUpdateDataProgress(int nPercent) {

        }

        @Override
        public void OnUpdateDataFinish(int Result) {
            // Callbacks that arrive after the view is destroyed are dropped. Otherwise the result
            // is handed to finishLoad and shown as a message.
            if ( getView() != null ) {
                mRecyclerView.finishLoad(Result);
                showCallbackMsg(Result);
            }
        }

        @Override
        public void OnRequestFinish(int Result) {
            if (getView() != null) {
                // A Result of 0 counts as success and gets the commit toast. Any Result still
                // reaches showCallbackMsg.
                if (Result == 0)
                    toastShow(R.string.commit_success);

                // Rebinding every row re-enables the buttons that were disabled on click and
                // redraws each row from its item's current state.
                customAdapter.notifyDataSetChanged();
                showCallbackMsg(Result);
            }
        }

        public static class ViewHolder extends XRecyclerView.ViewHolder {
            ImageView imageState = null;
            TextView textTrainTitle = null;
            TextView textTrainTime = null;
            TextView textPerson = null;
            TextView textDep = null;
            TextView textTime = null;
            LinearLayout layoutReason = null;
            TextView textReason = null;
            LinearLayout layoutBtn = null;
            Button btnAgree = null;
            Button btnReject = null;
            LinearLayout layoutRejectReason = null;
            TextView textRejectReason = null;
            // Receives clicks of both the agree and the reject button.
            XRecyclerView.OnItemClickListener onAgreeClickListener = null;

            public ViewHolder(View itemView, final XRecyclerView.OnItemClickListener onAgreeClickListener) {
                super(itemView);

                imageState = (ImageView)itemView.findViewById(R.id.imageState);
                textTrainTitle = (TextView)itemView.findViewById(R.id.textTrainTitle);
                textTrainTime = (TextView)itemView.findViewById(R.id.textTrainTime);
                textPerson = (TextView)itemView.findViewById(R.id.textPerson);
                textDep = (TextView)itemView.findViewById(R.id.textDep);
                textTime = (TextView)itemView.findViewById(R.id.textTime);
                layoutReason = (LinearLayout)itemView.findViewById(R.id.layoutReason);
                textReason = (TextView)itemView.findViewById(R.id.textReason);
                layoutBtn = (LinearLayout)itemView.findViewById(R.id.layoutBtn);
                btnAgree = (Button)itemView.findViewById(R.id.btnAgree);
                btnReject = (Button)itemView.findViewById(R.id.btnReject);
                layoutRejectReason = (LinearLayout)itemView.findViewById(R.id.layoutRejectReason);
                textRejectReason = (TextView)itemView.findViewById(R.id.textRejectReason);

                this.onAgreeClickListener = onAgreeClickListener;
                btnAgree.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The position is read when the click happens, not when the row is bound,
                        // so it stays correct after rows move.
                        onAgreeClickListener.onItemClick(v, getAdapterPosition());
                    }
                });
                btnReject.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onAgreeClickListener.onItemClick(v, getAdapterPosition());
                    }
                });
            }
        }

        public static class CustomAdapter extends RecyclerView.Adapter<ViewHolder> implements XRecyclerView.IXListViewListener{
            /**
             * Holds the rows for this page's type. getItemCount and hasMore read from it.
             */
            CMTrainAuditList auditList			= null;
            private String mType				= null;
            int marginTop						= 0;

            XRecyclerView.OnItemClickListener onItemClickListener = null;
            /**
             * Holds the text field of the most recent reject dialog. The dialog's positive-click
             * handler reads the reason from it.
             */
            EditText editText					= null;
            BaseFragment fragment				= null;

            public CustomAdapter(String type, IMCommon.IMUpdateDataListener updateDataListener, Context context, final IMCommon.IMSimpleResultListener simpleResultListener, final BaseFragment fragment) {
                auditList = new CMTrainAuditList();
                auditList.SetListener(updateDataListener);
                mType = type;
                marginTop = context.getResources().getDimensionPixelOffset(R.dimen.padding_normal);
                this.fragment = fragment;

                onItemClickListener = new XRecyclerView.OnItemClickListener() {
                    @Override
                    public void onItemClick(final View v, int position) {
                        // The item's own listener is set to the fragment before auditing, so this
                        // item's result comes back through OnRequestFinish.
                        final TTrainAuditItem item = auditList.get(position);
                        item.SetListener(simpleResultListener);
                        switch (v.getId()) {
                            case R.id.btnAgree:
                                // The agree button is disabled at once to block repeated taps. A
                                // later rebind re-enables it.
                                v.setEnabled(false);
                                item.Audit(true,"");
                                break;
                            case R.id.btnReject:
                                // Rejecting needs a non-empty reason entered in the dialog.
                                editText = DialogUtils.createAuditRejectDialog(v.getContext(), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        String editStr = editText.getText().toString().trim();

                                        if (TextUtils.isEmpty(editStr)) {
                                            fragment.toastShow(R.string.train_vacate_edit_empty);
                                        }
                                        else {
                                            // Only a non-empty trimmed reason disables the button
                                            // and sends the rejection. An empty reason just shows
                                            // a toast and leaves both buttons usable.
                                            v.setEnabled(false);
                                            item.Audit(false,editStr);
                                        }
                                    }
                                }, null);
                                break;
                        }
                    }
                };
            }

            private void loadData() {
                // The request uses the page type, "apply" or "vacate". Results come back through
                // the update listener given to the constructor.
                auditList.RequesList(mType);
            }

            @Override
            public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.li_audit, parent, false);
                return new ViewHolder(view,onItemClickListener);
            }

            @Override
            public void onBindViewHolder(final ViewHolder holder, final int position) {
                // getItem also calls Refresh on the item each time a row is bound.
                TTrainAuditItem item = getItem(position);

                // State 0 shows the agree and reject buttons. State 1 shows the pass icon. State 2
                // shows the reject icon and the reject reason. There is no default case, so a row
                // with any other state keeps the visibilities left over from the item the recycled
                // holder showed before.
                switch (item.GetState()) {
                    case 0:
                        holder.layoutBtn.setVisibility(View.VISIBLE);
                        holder.layoutRejectReason.setVisibility(View.GONE);
                        holder.imageState.setVisibility(View.GONE);
                        break;
                    case 1:
                        holder.layoutBtn.setVisibility(View.GONE);
                        holder.layoutRejectReason.setVisibility(View.GONE);
                        holder.imageState.setVisibility(View.VISIBLE);
                        holder.imageState.setImageResource(R.drawable.ic_pass);
                        break;
                    case 2:
                        holder.layoutBtn.setVisibility(View.GONE);
                        holder.layoutRejectReason.setVisibility(View.VISIBLE);
                        holder.textRejectReason.setText(item.GetRejectReason());
                        holder.imageState.setVisibility(View.VISIBLE);
                        holder.imageState.setImageResource(R.drawable.ic_reject);
                        break;

                }

                // Only the "vacate" type shows the reason block, filled from GetDesc. For "apply"
                // rows the block is hidden.
                if (mType.equals("apply")) {
                    holder.layoutReason.setVisibility(View.GONE);
                }
                else {
                    holder.layoutReason.setVisibility(View.VISIBLE);
                }

                // Both buttons are re-enabled on every bind. Without this, a recycled holder whose
                // button was disabled after a click would show it disabled for a different item.
                holder.btnReject.setEnabled(true);
                holder.btnAgree.setEnabled(true);

                holder.textTrainTitle.setText(item.GetApplyTitle());
                holder.textTrainTime.setText(item.GetApplyTime());
                holder.textPerson.setText(item.GetApplicantName());
                holder.textDep.setText(item.GetApplicantDep());
                holder.textTime.setText(item.GetAppliedTime());
                holder.textReason.setText(item.GetDesc());

                // The first row has no top margin and every later row gets padding_normal. Both
                // branches are needed because holders are recycled between positions.
                if (position != 0) {
                    ((RecyclerView.LayoutParams) holder.itemView.getLayoutParams()).topMargin = marginTop;
                }
                else {
                    ((RecyclerView.LayoutParams) holder.itemView.getLayoutParams()).topMargin = 0;
                }
            }

            public TTrainAuditItem getItem(int position) {
                TTrainAuditItem item = auditList.get(position);

                item.Refresh();

                return item;
            }

            @Override
            public int getItemCount() {
                return auditList.size();
            }

            @Override
            public void onRefresh() {
                loadData();
            }

            @Override
            public void onLoadMore() {
                // Loading more extends the existing list rather than replacing it.
                auditList.RequestMore();
            }

            @Override
            public boolean hasMore() {
                // Paging continues as long as the list does not report that it has reached its
                // end.
                return !auditList.IsEnd();
            }
        }
    }

    /**
     * Supplies the pages and titles for the pager. The page count is fixed by the entries of
     * R.array.audit_list.
     */
    public static class TabAdapter extends FragmentPagerAdapter {
        private List<Fragment> fragList		= null;
        // Title string resource ids of the tabs.
        private List<Integer> ids			= null;
        private Context context				= null;

        public TabAdapter(FragmentManager fm, Context context) {
            super(fm);
            fragList = new ArrayList<>();
            ids = new ArrayList<>();
            TypedArray menuArray;

            menuArray = context.getResources().obtainTypedArray(R.array.audit_list);
            final int count = menuArray.length();

            for (int i = 0; i < count; ++i) {
                // An entry that is not a resource gives the default 0, which the inner fragment
                // treats as the vacate type.
                final int strID = menuArray.getResourceId(i, 0);
                ids.add(strID);
            }

            this.context = context;
            // The TypedArray is recycled only after every id has been copied into ids, so nothing
            // reads it after it is released.
            menuArray.recycle();
        }

        @Override
        public Fragment getItem(int position) {
            // Pages are kept in fragList and built once per position. A cached non-null fragment
            // is returned as is.
            if (fragList.size() > position) {
                Fragment f = fragList.get(position);

                if (f != null)
                    return f;
            }

            // The list is padded with nulls until the position is a valid index. For example, a
            // request for position 2 on an empty list adds three nulls and then sets index 2.
            while (fragList.size() <= position) {
                fragList.add(null);
            }

            Fragment f = newItem(position);
            fragList.set(position, f);

            return f;
        }

        private Fragment newItem(int position) {
            // The tab's title id decides the inner fragment's type, so the order of
            // R.array.audit_list sets which page is apply and which is vacate.
            Fragment f = CMAuditInnerFragment.newInstance(ids.get(position));

            return f;
        }

        @Override
        public int getCount() {
            return ids.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The title is resolved from the same id that built the page, so the tab label and the
            // page type always match.
            return context.getResources().getString(ids.get(position));
        }
    }

}
