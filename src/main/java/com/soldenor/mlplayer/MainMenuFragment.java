/*
 * Builds a menu as a RecyclerView whose first row is a profile header and whose other rows are the
 * children of the category item picked by the "index" argument. onCreate looks up that item.
 * onActivityCreated wires the setting and feedback buttons, attaches MenuAdapter and draws it.
 * When binding, the adapter reads the shared CMMyInfo, CMCourseDownload and CMFavorites
 * singletons. updateUndo starts a CMMyInfo refresh with this fragment as listener, and
 * OnUpdateDataFinish redraws the list, refreshes the activity's left image and registers the push
 * alias and tags with JPush.
 */
package com.soldenor.mlplayer;

import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.facebook.drawee.view.SimpleDraweeView;
import com.soldenor.mlplayer.business.CMCategory;
import com.soldenor.mlplayer.business.CMCategoryItem;
import com.soldenor.mlplayer.business.CMCourseDownload;
import com.soldenor.mlplayer.business.CMFavorites;
import com.soldenor.mlplayer.business.CMMyInfo;
import com.soldenor.mlplayer.business.IMCommon;
import com.soldenor.mlplayer.ui.recyclerview.XRecyclerView;
import com.soldenor.mlplayer.utils.Utils;
import com.soldenor.zyhy.R;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Implements the data listener so that CMMyInfo can report back to this fragment when a refresh
 * started by updateUndo ends.
 */
public class MainMenuFragment extends BaseFragment implements IMCommon.IMUpdateDataListener {
    /**
     * Shared profile data. It is assigned in onActivityCreated, read when the header is bound, and
     * asked to cancel in onDestroyView.
     */
    CMMyInfo mInfo = null;
    /**
     * Category whose children fill every row after the header. If it is null, getItemCount reports
     * the header row alone.
     */
    private CMCategoryItem mItem = null;
    RecyclerView mRecyclerView = null;
    MenuAdapter mAdapter = null;

    /**
     * Stores the category position under "index". onCreate reads it back, so it relies on this
     * argument being present.
     */
    public static MainMenuFragment newInstance(int index) {
        MainMenuFragment fragment = new MainMenuFragment();
        Bundle args = new Bundle();
        args.putInt("index", index);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        CMCategory pCat = CMCategory.GetInstance();
        // Resolved once per creation. A null result leaves the list with only the header row.
        mItem = pCat.get(getArguments().getInt("index"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.ui_main_left_menu, container, false);
        return v;
    }

    @Override
    public void onDestroyView() {
        // Asks CMMyInfo to cancel its work before the views are released.
        if (mInfo != null) {
            mInfo.Cancel();
        }
        super.onDestroyView();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Must be set before updateView below, because binding the header row reads mInfo.
        mInfo = CMMyInfo.GetInstance();
        mRecyclerView = (RecyclerView) getView().findViewById(R.id.recyclerView);
        getView().findViewById(R.id.setting).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                BaseFragment fragment = CMSettingFragment.newInstance(getString(R.string.setting));
                ((BaseActivity) getActivity()).PushFragmentToDetails(fragment);
            }
        });
        getView().findViewById(R.id.feedback).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                BaseFragment fragment = CMFeedbackFragment.newInstance(new Bundle());
                ((BaseActivity) getActivity()).PushFragmentToDetails(fragment);
            }

        });

        // Built after the click handlers and before updateView, which calls notifyDataSetChanged
        // on this adapter.
        mAdapter = new MenuAdapter();
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        mRecyclerView.setAdapter(mAdapter);
        updateView();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Starts a refresh only when none is running. The fragment is registered as listener first, so
     * OnUpdateDataFinish receives the result.
     */
    public void updateUndo() {
        if (!CMMyInfo.GetInstance().IsRunning()) {
            CMMyInfo.GetInstance().SetListener(this, null);
            CMMyInfo.GetInstance().UpdateData();
        }
    }

    /**
     * Rebinds every row, so the header and all badge counts are read again from the singletons.
     */
    public void updateView() {
        mAdapter.notifyDataSetChanged();

    }
    /**
     * Holder for item rows. headLine, bottomLine and normalLine are separators that
     * onBindViewHolder shows or hides as groups change.
     */
    public static class ViewApp extends XRecyclerView.ViewHolder {

        TextView txt;
        ImageView icon;
        TextView value;
        View headLine;
        View bottomLine;
        View normalLine;

        public ViewApp(View itemView, XRecyclerView.OnItemClickListener onItemClickListener) {
            super(itemView);

            txt = (TextView) itemView.findViewById(R.id.text);
            icon = (ImageView) itemView.findViewById(R.id.leftimage);
            value = (TextView) itemView.findViewById(R.id.value);
            headLine = itemView.findViewById(R.id.headLine);
            bottomLine = itemView.findViewById(R.id.bottomLine);
            normalLine = itemView.findViewById(R.id.normalLine);

            setOnItemClickListener(onItemClickListener);
        }

    }

    @Override
    public void OnUpdateDataProgress(int nPercent) {
    }

    /**
     * Does nothing once the view is gone, so late callbacks touch no views. The Result code is not
     * inspected.
     */
    @Override
    public void OnUpdateDataFinish(int Result) {
        if(getView() != null){
            updateView();
            ((CMMainUI) getActivity()).updateleftImage();

            String strAlias = CMMyInfo.GetInstance().GetUid();
            String strTags = CMMyInfo.GetInstance().GetTags();

            // The push alias is sent only when it differs from the stored one and is non-empty.
            // Tags are compared and sent on their own, also when the alias is unchanged.
            if (!CMMyInfo.GetInstance().CompareAlias() && strAlias != null && strAlias.length() != 0) {
                // The alias is sent only if it passes isValidTagAndAlias. The activity is passed
                // as the JPush callback.
                if (strAlias.equals("") || isValidTagAndAlias(strAlias)) {
                    JPushInterface.setAliasAndTags(getActivity().getApplicationContext(), strAlias, null, (CMMainUI) getActivity());
                }
            }
                    if (!CMMyInfo.GetInstance().CompareTags() && strTags != null && strTags.length() != 0) {
                        // Tags are split on '|' and kept in order without duplicates. For example,
                        // "a|b|a" becomes the set {a, b}.
                        String[] sArray = strTags.split("\\|");
                        Set<String> tagSet = new LinkedHashSet<String>();

                        for (String sTagItme : sArray) {
                            // A single invalid tag returns from the whole method, so no tags are
                            // sent at all.
                            if (!isValidTagAndAlias(sTagItme)) {
                                return;
                            }
                            tagSet.add(sTagItme);
                        }

                        JPushInterface.setAliasAndTags(getActivity().getApplicationContext(), null, tagSet, (CMMainUI) getActivity());
                    }
        }

    }

    /**
     * Matches only CJK ideographs from U+4E00 to U+9FA5, ASCII digits, letters, underscore and
     * hyphen. Because of {0,}, the empty string matches too. The pattern is compiled again on
     * every call.
     */
    public boolean isValidTagAndAlias(String value) {
        Pattern pattern = Pattern.compile("^[\u4E00-\u9FA50-9a-zA-Z_-]{0,}$");

        Matcher matcher = pattern.matcher(value);

        return matcher.matches();

    }

    /**
     * Row 0 is the profile header. Row p > 0 shows child p - 1 of mItem, and every method here
     * applies that same offset of one.
     */
    public class MenuAdapter extends RecyclerView.Adapter<XRecyclerView.ViewHolder> {

        /**
         * ITEM_HEAD and ITEM_NORMAL both create ViewApp rows from the same layout. Separators and
         * margins are set at bind time, not by view type.
         */
        public static final int VIEW_TYPE_HEAD = 1;
        public static final int VIEW_TYPE_ITEM_HEAD = 2;
        public static final int VIEW_TYPE_ITEM_NORMAL = 3;

        private XRecyclerView.OnItemClickListener onHeadItemClickListener;
        private XRecyclerView.OnItemClickListener onItemClickListener;

        public MenuAdapter() {
            // A click on the header opens the personal-center fragment; the position is not used.
            onHeadItemClickListener = new XRecyclerView.OnItemClickListener() {
                @Override
                public void onItemClick(View v, int position) {
                    BaseFragment fragment = CMMyCenterNewFragment.newInstance();
                    ((BaseActivity) v.getContext()).PushFragmentToDetails(fragment);
                }
            };
            onItemClickListener = new XRecyclerView.OnItemClickListener() {
                @Override
                public void onItemClick(View v, int position) {
                    // Subtracts one for the header row. A null child is ignored, and so is a type
                    // for which Utils returns no fragment.
                    CMCategoryItem item = (CMCategoryItem) mItem.GetItem(position - 1);
                    if (item != null) {
                        BaseFragment fragment = Utils.getFragmentWithFlag(item.GetType(),item);
                        if (fragment != null)
                            ((BaseActivity) v.getContext()).PushFragmentToDetails(fragment);
                    }
                }
            };
        }

        @Override
        public XRecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            XRecyclerView.ViewHolder holder;
            // Only VIEW_TYPE_HEAD gets its own layout. Both item types fall through to
            // li_main_head.
            if (viewType == VIEW_TYPE_HEAD) {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.ui_main_left_menu_head, parent, false);
                holder = new HeadViewHolder(v, onHeadItemClickListener);
            } else {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.li_main_head, parent, false);
                holder = new ViewApp(v, onItemClickListener);
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(XRecyclerView.ViewHolder holder, int position) {
            if (holder instanceof HeadViewHolder) {
                // Until CMMyInfo reports its data as fetched, the header keeps whatever its layout
                // shows.
                if(CMMyInfo.GetInstance().isFetched()){
                    HeadViewHolder headHolder = (HeadViewHolder) holder;
                    headHolder.headImg.setImageURI(Uri.parse(mInfo.GetHeadimage()), MainMenuFragment.this.getActivity());
                    headHolder.textName.setText(mInfo.GetFullName());
                    int credit = mInfo.GetCredit();
                    String strCredit;
                    // Credit above 100000 shows as "100000+", while exactly 100000 still shows the
                    // number itself.
                    if (credit > 100000) {
                        strCredit = "100000+";
                    } else {
                        strCredit = String.valueOf(credit);
                    }
                    headHolder.textcredit.setText(getString(R.string.credit_menu, strCredit));
                    // The bar covers only the current level. For example, min 200, next 500 and
                    // value 350 give max 300 and progress 150, while the text reads "350/500".
                    headHolder.myRankBar.setMax(mInfo.GetNextvalue() - mInfo.GetCurrentminvalue());
                    headHolder.myRankBar.setProgress(mInfo.GetValue() - mInfo.GetCurrentminvalue());
                    headHolder.rankBarText.setText(String.valueOf(mInfo.GetValue()) + "/" + String.valueOf(mInfo.GetNextvalue()));
                    headHolder.textJobTitle.setText(getString(R.string.job_title, mInfo.GetTitle()));
                }
            } else {
                ViewApp viewApp = (ViewApp) holder;
                int index = position - 1;
                CMCategoryItem pItem = (CMCategoryItem) mItem.GetItem(index);
                int drawId = Utils.getDrawableId(Utils.DrawType.TypeMenu, pItem.GetType());
                int count = 0;
                // Only these four types can get a count. learnrecord and any other type stay at 0,
                // which hides the badge below.
                switch (pItem.GetType()) {
                    case "postscourses":
                        count = mInfo.GetPositionCourseCount();
                        break;
                    case "learnrecord":
                        count = 0;
                        break;
                    case "download":
                        count = CMCourseDownload.GetInstance().GetItemCount();
                        break;
                    case "collect":
                        count = CMFavorites.GetInstance().GetTotalCount();
                        break;
                }
                if (drawId != 0) {
                    viewApp.icon.setImageResource(drawId);
                }

                // The badge shows "(n)" for 1 to 99 and "(99+)" above 99; a count of 0 or less
                // hides it.
                if (count > 0) {
                    if (count > 99) {
                        viewApp.value.setText("(99+)");
                    } else {
                        viewApp.value.setText("(" + count + ")");
                    }
                    viewApp.value.setVisibility(View.VISIBLE);
                } else {
                    viewApp.value.setVisibility(View.GONE);
                }

                viewApp.txt.setText(pItem.GetTitle());
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) viewApp.itemView.getLayoutParams();
                // Reset to 0 on every bind because holders are recycled. Only a row that starts a
                // new group gets padding_normal as its top margin.
                int margin = 0;
                // The first child shows no top separator. Later children show one only when their
                // group ID differs from the previous child's.
                if (index - 1 >= 0) {
                    CMCategoryItem prevItem = (CMCategoryItem) mItem.GetItem(index - 1);
                    if (prevItem.GetGroupID() == pItem.GetGroupID()) {
                        viewApp.headLine.setVisibility(View.GONE);
                    } else {
                        viewApp.headLine.setVisibility(View.VISIBLE);
                        margin = viewApp.itemView.getContext().getResources().getDimensionPixelOffset(R.dimen.padding_normal);
                    }
                } else {
                    viewApp.headLine.setVisibility(View.GONE);
                }
                params.setMargins(0, margin, 0, 0);
                // The last child, and the last child of each group, show bottomLine. A row
                // followed by a row of the same group shows normalLine instead.
                if (index + 1 < mItem.GetItemCount()) {
                    CMCategoryItem prevItem = (CMCategoryItem) mItem.GetItem(index + 1);
                    if (prevItem.GetGroupID() == pItem.GetGroupID()) {
                        viewApp.bottomLine.setVisibility(View.GONE);
                        viewApp.normalLine.setVisibility(View.VISIBLE);
                    } else {
                        viewApp.bottomLine.setVisibility(View.VISIBLE);
                        viewApp.normalLine.setVisibility(View.GONE);
                    }
                } else {
                    viewApp.bottomLine.setVisibility(View.VISIBLE);
                    viewApp.normalLine.setVisibility(View.GONE);
                }
            }
        }

        @Override
        public int getItemCount() {
            // One row for the header plus one for each child of mItem.
            int totalCount = 1;
            if (mItem != null) {
                totalCount += mItem.GetItemCount();
            }
            return totalCount;
        }

        @Override
        public int getItemViewType(int position) {
            int viewType;
            // An item row is ITEM_HEAD when its group differs from the previous child's group. The
            // first child is always ITEM_NORMAL.
            if (position == 0) {
                viewType = VIEW_TYPE_HEAD;
            } else {
                int dataIndex = position - 1;
                CMCategoryItem pItem = (CMCategoryItem) mItem.GetItem(dataIndex);
                if (dataIndex > 0) {
                    CMCategoryItem prevItem = (CMCategoryItem) mItem.GetItem(dataIndex - 1);
                    int preGroupID = prevItem.GetGroupID();
                    if (preGroupID != pItem.GetGroupID()) {
                        viewType = VIEW_TYPE_ITEM_HEAD;
                    } else {
                        viewType = VIEW_TYPE_ITEM_NORMAL;
                    }
                } else {
                    viewType = VIEW_TYPE_ITEM_NORMAL;
                }
            }
            return viewType;
        }
    }

    /**
     * Holds the header's avatar, name, credit, rank bar, rank text and job title views. Its click
     * listener ignores the position.
     */
    public static class HeadViewHolder extends XRecyclerView.ViewHolder {
        SimpleDraweeView headImg = null;
        TextView textName = null;
        ProgressBar myRankBar = null;
        TextView rankBarText = null;
        TextView textJobTitle = null;
        TextView textcredit = null;

        public HeadViewHolder(View itemView, XRecyclerView.OnItemClickListener onItemClickListener) {
            super(itemView);

            textcredit = (TextView) itemView.findViewById(R.id.textcredit);
            headImg = (SimpleDraweeView) itemView.findViewById(R.id.headimage);
            textName = (TextView) itemView.findViewById(R.id.name);
            myRankBar = (ProgressBar) itemView.findViewById(R.id.myprbar_a);
            rankBarText = (TextView) itemView.findViewById(R.id.my_text_bar);
            textJobTitle = (TextView) itemView.findViewById(R.id.jobTitle);

            setOnItemClickListener(onItemClickListener);
        }
    }
}
