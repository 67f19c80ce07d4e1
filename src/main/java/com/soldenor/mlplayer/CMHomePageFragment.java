/*
 * Shows a home screen built from a CMHomePage list inside an XRecyclerView, with a toolbar
 * offering course search and QR scanning. RecyclerAdpater flattens the page list into rows: a
 * banner pager driven by MyAdapter, icon grids driven by ContentAdapter, and, for each "list"
 * section, a title row followed by one row per child. Pulling to refresh calls CMHomePage.Request,
 * and the page reports back through OnUpdateDataFinish, which ends the loading state and, on
 * success, forgets which grid cells were tapped. Push-message updates redraw the unread badges
 * while the fragment is resumed, because it holds the CMPushMsg listener only between onResume and
 * onPause.
 */
package com.soldenor.mlplayer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.soldenor.mlplayer.business.CMCatItem;
import com.soldenor.mlplayer.business.CMHomePage;
import com.soldenor.mlplayer.business.CMItem;
import com.soldenor.mlplayer.business.CMMyInfo;
import com.soldenor.mlplayer.business.CMPushMsg;
import com.soldenor.mlplayer.business.IMCommon;
import com.soldenor.mlplayer.business.TBrowserItem;
import com.soldenor.mlplayer.train.CMApplyInfoFragment;
import com.soldenor.mlplayer.train.CMSignInfoFragment;
import com.soldenor.mlplayer.ui.recyclerview.XRecyclerView;
import com.soldenor.mlplayer.utils.Utils;
import com.soldenor.mlplayer.zxing.CaptureActivity;
import com.soldenor.zyhy.R;

import java.util.HashMap;

public class CMHomePageFragment extends BaseFragment implements BaseActivity.OnFragmentResultListener, IMCommon.IMUpdateDataListener {

    /**
     * Request code passed with grid-cell fragments opened for result; onFragmentResult redraws the
     * list when it comes back so badge counts are current.
     */
    final static public int REQUEST_CODE_CONTENT = 10;
    /**
     * Kept across view re-creation because onActivityCreated builds it only when null, so
     * returning to this fragment reuses the loaded page instead of requesting again.
     */
    CMHomePage mHomePage = null;
    String mTitle = null;
    XRecyclerView recyclerView = null;
    RecyclerAdpater mAdapter = null;
    /**
     * Maps an item flag to true once that grid cell has been tapped, which hides its unread badge.
     * The map is cleared after a refresh that finishes with result 0, so badges can reappear.
     */
    HashMap<String, Boolean> clickMap = null;
    /**
     * True until the first OnUpdateDataFinish arrives while the view exists; onRefresh uses it to
     * choose request type 1 for the first load and 0 afterwards.
     */
    boolean loadFirst = true;
    /**
     * Registered with CMPushMsg in onResume and removed in onPause; when a push update finishes it
     * redraws the rows so the "pushmsg" cell shows the new unread count.
     */
    private IMCommon.IMUpdateDataListener mPushMsgListener = new IMCommon.IMUpdateDataListener() {
        @Override
        public void OnUpdateDataProgress(int nPercent) {

        }

        @Override
        public void OnUpdateDataFinish(int Result) {
            // Skips the redraw when the view has been destroyed but the callback still arrives.
            if (getView() != null) {
                if (mAdapter != null) {
                    mAdapter.notifyDataSetChanged();
                }
            }
        }
    };

    /**
     * Passes the title through the arguments Bundle so it is read back in onCreate; a null title
     * falls back to the homepage string later.
     */
    public static CMHomePageFragment newInstance(String title) {
        CMHomePageFragment f = new CMHomePageFragment();

        Bundle bd = new Bundle();
        bd.putString("title", title);
        f.setArguments(bd);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bd = getArguments();
        if(bd != null) {
            mTitle = bd.getString("title");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.ui_homepage_layout, container, false);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Inside the main screen the left button shows the user's head image and opens the side
        // menu; hosted anywhere else it becomes a back button.
        if (getActivity() instanceof CMMainUI) {

            setLeftNaviImg(Uri.parse(CMMyInfo.GetInstance().GetHeadimage()));
            setLeftOnClick(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((CMMainUI) getActivity()).OpenLeftMenu();
                }
            });
        } else {
            setLeftBack();
        }

        if (mTitle != null) {
            setTitle(mTitle);
        }else{
            setTitle(getString(R.string.homepage));
        }

        setMenu(R.menu.menu_browser_course);
        setMenuOnClick(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.menu_search: {
                        // Opens a course search and pops everything above it in the details area.
                        CMSearchListFragment fragment = CMSearchListFragment.newInstance(CMSearchListFragment.SEARCH_TYPE_COURSE, null, false);
                        ((BaseActivity) getActivity()).PushFragmentToDetailsWithPopAll(fragment);
                    }
                    break;
                    case R.id.menu_qrcode:
                        /*
                         * 启动二维码扫描界面
                         */
                        Intent intent = new Intent(getActivity(), CaptureActivity.class);
                        Bundle bd = new Bundle();
                        // The scanner is launched with request code 2 and this fragment is
                        // registered as the result listener first, so the scan result reaches
                        // onFragmentResult.
                        bd.putInt("mode", 0);
                        intent.putExtras(bd);
                        ((BaseActivity) getActivity()).setmFragListener(CMHomePageFragment.this);
                        ((BaseActivity) getActivity()).startActivityForResult(intent, 2);
                        break;
                }

                return true;
            }
        });

        // The map, page and adapter are each created only if null, so they survive onDestroyView
        // and onActivityCreated running again on the same instance.
        if (clickMap == null) {
            clickMap = new HashMap<>();
        }

        recyclerView = (XRecyclerView) getView().findViewById(R.id.homeRecyclerView);
        if (mHomePage == null) {
            mHomePage = new CMHomePage();
        }
        // Re-registers this fragment as the page's listener on every view creation so completion
        // callbacks drive the current view.
        mHomePage.SetListener(CMHomePageFragment.this);

        if (mAdapter == null) {
            mAdapter = new RecyclerAdpater();
        }
        recyclerView.setAdapter(mAdapter);
        // The adapter also serves as the pull-to-refresh and load-more listener, so refreshData
        // ends up in RecyclerAdpater.onRefresh.
        recyclerView.setmIXListViewListener(mAdapter);

        // Loads automatically only when no data is held yet. Posting to the recycler view defers
        // refreshData until after the view is attached and laid out.
        if (mHomePage.size() == 0) {
            recyclerView.post(new Runnable() {
                @Override
                public void run() {
                    recyclerView.refreshData();
                }
            });
        }

    }

    @Override
    public void selectFirstOfList() {
        super.selectFirstOfList();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

    }

    @Override
    public void onResume() {
        super.onResume();

        // Taking the push listener here and redrawing picks up unread counts that changed while
        // the fragment was paused.
        CMPushMsg.GetInstance().SetListener(mPushMsgListener);
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mAdapter != null) {
            mAdapter.cancelScroll();
        }
        // Dropping the listener stops push updates from touching this fragment while it is not
        // visible.
        CMPushMsg.GetInstance().SetListener(null);
    }

    @Override
    public void onFragmentResult(int requestCode, int resultCode, Intent data) {
        // A grid-cell fragment returned, and the tapped cell may have changed counts or read
        // state.
        if (requestCode == REQUEST_CODE_CONTENT) {
            mAdapter.notifyDataSetChanged();
        }

        // A successful scan carries a "signId" extra, which opens the sign-in detail fragment. A
        // cancelled scan does nothing.
        if (requestCode == 2) { // qr info return
            if (resultCode == Activity.RESULT_OK) {
                CMSignInfoFragment f = CMSignInfoFragment.newInstance(data.getStringExtra("signId"), 1, -1);
                ((BaseActivity) getActivity()).PushFragmentToDetails(f);
            }
        }
    }

    @Override
    public void OnUpdateDataProgress(int nPercent) {

    }

    /**
     * Completion callback from CMHomePage. It is ignored once the view is gone, because
     * recyclerView and the toast would belong to a destroyed view.
     */
    @Override
    public void OnUpdateDataFinish(int Result) {
        if (getView() != null) {
            loadFirst = false;
            // Only a successful load, result 0, resets tapped-cell tracking, so failed refreshes
            // keep badges hidden for cells already opened.
            if (Result == 0) {
                clickMap.clear();
            }

            // Ends the refresh or load-more spinner and shows a message for the result code.
            recyclerView.finishLoad(Result);
            showCallbackMsg(Result);
        }
    }


    /**
     * Grid adapter for one "grid" section: each cell is a child of the CMCatItem given to the
     * constructor, showing its image, title and optional unread badge.
     */
    public class ContentAdapter extends BaseAdapter {
        private CMCatItem mTopItem = null;

        public ContentAdapter(CMCatItem topItem) {
            mTopItem = topItem;
        }

        @Override
        public int getCount() {
            return mTopItem.GetItemCount();
        }

        @Override
        public Object getItem(int position) {
            return mTopItem.GetItem(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            DetailHolder holder;

            // View-holder pattern: the child views are looked up once per inflated cell and reused
            // through the view's tag.
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.li_home_content_detail, parent, false);
                holder = new DetailHolder();

                holder.imageView = (SimpleDraweeView) convertView.findViewById(R.id.imageView);
                holder.unRead = (TextView) convertView.findViewById(R.id.sessionnum);
                holder.textTitle = (TextView) convertView.findViewById(R.id.textView);

                convertView.setTag(holder);
            } else {
                holder = (DetailHolder) convertView.getTag();
            }

            CMItem item = (CMItem) getItem(position);
            holder.imageView.setImageURI(Uri.parse(item.GetImage()), getActivity());
            holder.textTitle.setText(item.GetTitle());

            // Only category children can carry a badge; plain items always hide it.
            if (item instanceof CMCatItem) {
                int count = 0;
                Boolean b = clickMap.get(item.GetFlag());
                // Push-message cells take their count from CMPushMsg and ignore clickMap, so their
                // badge stays until the unread count drops to zero. Other cells use their own
                // count and hide the badge once tapped.
                if (item.GetFlag().contains("pushmsg")) {
                    count = CMPushMsg.GetInstance().GetUnReadCount();
                    b = false;
                } else {
                    count = ((CMCatItem) item).GetCount();
                }

                if (count > 0 && (b == null || !b)) {
                    holder.unRead.setVisibility(View.VISIBLE);
                    // The badge is capped for width, so a count of 150 shows "99+" while 7 shows
                    // "7".
                    if (count > 99) {
                        holder.unRead.setText("99+");
                    } else {
                        holder.unRead.setText("" + count);
                    }
                } else {
                    holder.unRead.setVisibility(View.GONE);
                }

            } else {
                holder.unRead.setVisibility(View.GONE);
            }

            return convertView;
        }

        class DetailHolder {
            SimpleDraweeView imageView;
            TextView unRead;
            TextView textTitle;
        }
    }

    /**
     * Banner pager adapter that builds one image page per child of the head item and opens the
     * matching detail screen when a banner is tapped.
     */
    public static class MyAdapter extends ItemAdapter.MyAdapter {

        public MyAdapter(Context context) {
            super(context);
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {

            final CMItem item = mHeadItem.GetItem(position);
            // Page views are cached per position in the inherited simpleDraweeViews array, so the
            // image URL and the 1.88 aspect ratio are set only when a page is first inflated.
            SimpleDraweeView imgView = simpleDraweeViews[position];
            if (imgView == null) {
                imgView = (SimpleDraweeView) LayoutInflater.from(cxt).inflate(R.layout.list_header_image, container, false);

                imgView.setAspectRatio(1.88f);
                String imageUrl = item.GetImage();
                imgView.setImageURI(Uri.parse(imageUrl), container.getContext());

                simpleDraweeViews[position] = imgView;
            }

            ((ViewPager) container).addView(imgView);

            // The click listener is reattached every time a page is instantiated and reads the
            // item at click time.
            imgView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CMItem aitem = mHeadItem.GetItem(position);
                    String flag = aitem.GetFlag();

                    BaseFragment fragment = null;
                    // The flag is matched by substring, and the checks run in this order, so the
                    // first kind it contains wins. Each branch clears the shared CMGlobal UI data
                    // for that kind before opening the detail fragment, and an unmatched flag
                    // opens nothing.
                    if (flag.contains("course")) {
                        CMGlobal.getInstance().mBrowserUIData.item = null;
                        fragment = CMCourseInfoFragment.newInstance(-1, aitem.GetID(), 1);
                    } else if (flag.contains("news")) {
                        fragment = CMWmlFragment.newInstance(aitem.GetID(), null, null, "news");
                    } else if (flag.contains("exam")) {
                        CMGlobal.getInstance().mExamExeciseUIData.examelist = null;
                        CMGlobal.getInstance().mExamExeciseUIData.examitem = null;
                        fragment = CMSurveyMedelFragment.newInstance(1, 3, aitem.GetID(), null);
                    } else if (flag.contains("survey")) {
                        CMGlobal.getInstance().mExamExeciseUIData.surveyitem = null;
                        fragment = CMSurveyMedelFragment.newInstance(1, 1, aitem.GetID(), null);
                    } else if (flag.contains("exercise")) {
                        CMGlobal.getInstance().mExamExeciseUIData.exciseitem = null;
                        fragment = CMSurveyMedelFragment.newInstance(1, 2, aitem.GetID(), null);
                    } else if (flag.contains("qa")) {
                        CMGlobal.getInstance().mQaUIData.item = null;
                        fragment = CMQDetailFragment.newInstance(aitem.GetID());
                    } else if (flag.contains("train")) {
                        CMGlobal.getInstance().mTrainUIData.mytrainItem = null;
                        fragment = CMApplyInfoFragment.newInstance(item.GetID(), 1, -1);
                    }

                    if (fragment != null) {
                        ((BaseActivity) cxt).PushFragmentToDetailsWithPopAll(fragment);
                    }
                }
            });

            return imgView;
        }
    }

    /**
     * Row holder for the title of a "list" section.
     */
    public static class BottomHeadHolder extends XRecyclerView.ViewHolder {
        TextView textView = null;

        public BottomHeadHolder(View itemView) {
            super(itemView);
            textView = (TextView) itemView.findViewById(R.id.textView);
        }
    }

    /**
     * Row holder for a "grid" section; its GridView gets a new ContentAdapter on each bind.
     */
    public static class ContentHolder extends XRecyclerView.ViewHolder {
        GridView gridView = null;

        public ContentHolder(View itemView) {
            super(itemView);
            gridView = (GridView) itemView.findViewById(R.id.gridView);
        }
    }

    /**
     * Turns the nested home page into a flat row list and serves as pull-to-refresh listener. A
     * page of [banner(3 children), grid(8), list(2)] becomes 5 rows: banner, grid, list title,
     * list child 0, list child 1.
     */
    public class RecyclerAdpater extends RecyclerView.Adapter<XRecyclerView.ViewHolder> implements XRecyclerView.IXListViewListener {

        public static final int VIEW_TYPE_HEAD = 1;
        public static final int VIEW_TYPE_CONTENT = 2;
        public static final int VIEW_TYPE_BOTTOM_HEAD = 3;
        public static final int VIEW_TYPE_BOTTOM_COURSE = 4;
        public static final int VIEW_TYPE_BOTTOM_UNKNOW = 5;

        /**
         * Current banner page, kept in the adapter so a rebound banner row returns to the page the
         * user left it on.
         */
        int mHeadIndex = 0;
        /**
         * One banner pager adapter is created lazily and reused for every bind of the banner row,
         * keeping its cached page views.
         */
        private MyAdapter headAdapter = null;

        @Override
        public XRecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view;
            XRecyclerView.ViewHolder holder;
            switch (viewType) {
                case VIEW_TYPE_HEAD:
                    view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_header_browser, parent, false);
                    holder = new ItemAdapter.HeadViewHolder(view);
                    break;
                case VIEW_TYPE_CONTENT:
                    view = LayoutInflater.from(parent.getContext()).inflate(R.layout.li_home_content, parent, false);
                    holder = new ContentHolder(view);
                    break;
                case VIEW_TYPE_BOTTOM_HEAD:
                    view = LayoutInflater.from(parent.getContext()).inflate(R.layout.li_home_bottom_head, parent, false);
                    holder = new BottomHeadHolder(view);
                    break;
                case VIEW_TYPE_BOTTOM_COURSE:
                    view = LayoutInflater.from(parent.getContext()).inflate(R.layout.li_new_browser, parent, false);
                    holder = new ItemAdapter.CourseViewHolder(view);
                    break;
                // Unknown flags reuse the course row layout, so children of a "list" section
                // without the "course" flag still render as course rows.
                default:
                    view = LayoutInflater.from(parent.getContext()).inflate(R.layout.li_new_browser, parent, false);
                    holder = new ItemAdapter.CourseViewHolder(view);
                    break;

            }

            return holder;
        }

        public void startScroll() {
        }

        public void cancelScroll() {
        }

        @Override
        public void onBindViewHolder(final XRecyclerView.ViewHolder holder, final int position) {
            if (holder != null) {
                if (holder instanceof ItemAdapter.HeadViewHolder) {
                    // Binding the banner row points the shared pager adapter at the current head
                    // item and restores the page saved in mHeadIndex.
                    final CMCatItem headitem = (CMCatItem) getItem(position);
                    final ItemAdapter.HeadViewHolder headHolder = (ItemAdapter.HeadViewHolder) holder;

                    if (headAdapter == null) {
                        headAdapter = new MyAdapter(getActivity());
                    }
                    headAdapter.setHeadItem(headitem, headHolder.mFlipper, mHeadIndex, headHolder.viewHandler);
                    headHolder.mFlipper.setAdapter(headAdapter);
                    headHolder.mHeadRadio.setViewPager(headHolder.mFlipper);
                    headHolder.mHeadRadio.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                        @Override
                        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                        }

                        @Override
                        public void onPageSelected(int position) {
                            headAdapter.setWhat(position);
                            mHeadIndex = position;
                            headHolder.mHeadTitle.setText(headitem.GetItem(mHeadIndex).GetTitle());
                        }

                        @Override
                        public void onPageScrollStateChanged(int state) {
                        }
                    });

                    // Selecting a page and reading a title need at least one banner; with no pages
                    // both steps are skipped.
                    if (headAdapter.getCount() > 0) {
                        headHolder.mFlipper.setCurrentItem(mHeadIndex);
                        headHolder.mHeadTitle.setText(headitem.GetItem(mHeadIndex).GetTitle());
                    }
                } else if (holder instanceof ContentHolder) {
                    final CMCatItem headitem = (CMCatItem) getItem(position);
                    final ContentHolder contentHolder = (ContentHolder) holder;
                    // Each bind gets a fresh ContentAdapter so a recycled row never shows another
                    // section's cells.
                    contentHolder.gridView.setAdapter(new ContentAdapter(headitem));
                    contentHolder.gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            ContentAdapter contentAdapter = (ContentAdapter) parent.getAdapter();
                            CMItem item = (CMItem) contentAdapter.getItem(position);

                            if (item != null) {
                                // Marks the flag as tapped before opening, which hides its badge
                                // on the next redraw. The fragment is opened for result with
                                // REQUEST_CODE_CONTENT so the list refreshes when it closes.
                                clickMap.put(item.GetFlag(), true);
                                BaseFragment fragment = Utils.getFragmentWithFlag(item.GetFlag(), item);
                                if (fragment != null) {
                                    ((BaseActivity) getActivity()).startDialogFragmentForResult(fragment, REQUEST_CODE_CONTENT, CMHomePageFragment.this);
                                }
                            }
                        }
                    });

                } else if (holder instanceof BottomHeadHolder) {

                    CMItem bottomHeadItem = getItem(position);
                    BottomHeadHolder bottomHeadHolder = (BottomHeadHolder) holder;

                    bottomHeadHolder.textView.setText(bottomHeadItem.GetTitle());

                } else if (holder instanceof ItemAdapter.CourseViewHolder) {
                    final CMItem aItem = getItem(position);
                    final ItemAdapter.CourseViewHolder contentHolder = (ItemAdapter.CourseViewHolder) holder;

                    TBrowserItem item = null;

                    // Rows may hold plain CMItems; these are copied into a new TBrowserItem so the
                    // course fields can be read the same way.
                    if (aItem instanceof TBrowserItem) {
                        item = (TBrowserItem) aItem;
                    } else {
                        item = new TBrowserItem();
                        item.CopyFromCMItem(aItem);
                    }

                    item.Refresh();

                    contentHolder.leftimage.setImageURI(Uri.parse(item.GetThumbs()));
                    contentHolder.title.setText(item.GetTitle());
                    contentHolder.vc.setText(String.valueOf(item.GetVC()));
                    contentHolder.comment.setText(String.valueOf(item.GetCommentcount()));

                    contentHolder.desc.setAdapter(new ItemAdapter.TagAdapter(((ItemAdapter.CourseViewHolder) holder).itemView.getContext(), item.GetMarkTitle()));

                    // The click looks the item up again from the bound position and wraps it the
                    // same way before navigating.
                    holder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                            final CMItem aItem = getItem(position);
                            TBrowserItem item = null;

                            if (aItem instanceof TBrowserItem) {
                                item = (TBrowserItem) aItem;
                            } else {
                                item = new TBrowserItem();
                                item.CopyFromCMItem(aItem);
                            }

                            CMGlobal.getInstance().NavgateItem(getActivity(), item, -1);
                        }
                    });

                }
            }
        }

        /**
         * Counts one row per item, skipping any category with no children, plus one row for each
         * child of a "list" category; an empty "list" adds nothing.
         */
        @Override
        public int getItemCount() {

            int count = 0;

            for (int i = 0; i < mHomePage.size(); i++) {
                CMItem item = mHomePage.get(i);

                if (item instanceof CMCatItem && ((CMCatItem) item).GetFlag().equals("list")) {
                    count += ((CMCatItem) item).GetItemCount();
                }

                if (item instanceof CMCatItem && ((CMCatItem) item).GetItemCount() == 0) {

                } else {
                    count += 1;
                }
            }

            return count;
        }

        /**
         * Walks the page in the same order as getItemCount. count ends as the row index after the
         * current item's own row, and "list" children occupy the following rows. Tracing the
         * example above for position 3: banner gives count 1, grid 2, list title 3; the child
         * range 3 to 4 holds position 3, giving child 3 - 3 = 0. It returns null past the last
         * row.
         */
        public CMItem getItem(final int position) {

            int count = 0;

            for (int i = 0; i < mHomePage.size(); i++) {
                CMItem item = mHomePage.get(i);

                if (item instanceof CMCatItem && ((CMCatItem) item).GetItemCount() == 0) {

                } else {
                    count += 1;

                }

                if (position == count - 1) {
                    return mHomePage.get(i);
                }


                if (item instanceof CMCatItem && ((CMCatItem) item).GetFlag().equals("list")) {
                    int childcount = ((CMCatItem) item).GetItemCount();

                    // Here count points at the first child row, so position - count is the child
                    // index.
                    if (count - 1 < position && position <= (count + childcount) - 1) {
                        return ((CMCatItem) item).GetItem(position - count);
                    }

                    count += ((CMCatItem) item).GetItemCount();
                }
            }
            return null;

        }

        @Override
        public int getItemViewType(int position) {
            CMItem item = getItem(position);
            // Rows take their view type from the item's own flag, so a "list" category yields its
            // title row and its children are typed by their own flags.
            switch (item.GetFlag()) {
                case "banner":
                    return VIEW_TYPE_HEAD;
                case "grid":
                    return VIEW_TYPE_CONTENT;
                case "list":
                    return VIEW_TYPE_BOTTOM_HEAD;
                case "course":
                    return VIEW_TYPE_BOTTOM_COURSE;
                default:
                    return VIEW_TYPE_BOTTOM_UNKNOW;
            }
        }

        @Override
        public void onRefresh() {
            // The first load uses request type 1 and later pull-to-refresh loads use 0; loadFirst
            // is cleared by OnUpdateDataFinish.
            if (loadFirst) {
                mHomePage.SetRequestType(1);
            } else {
                mHomePage.SetRequestType(0);
            }

            mHomePage.Request();
        }

        @Override
        public void onLoadMore() {
            mHomePage.RequestMore();
        }

        /**
         * Reports no further pages, so onLoadMore is not expected to be triggered by the list.
         */
        @Override
        public boolean hasMore() {
            return false;
        }
    }
}
