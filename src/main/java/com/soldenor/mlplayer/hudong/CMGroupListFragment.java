/*
 * Shows the user's groups from the CMMyGroup singleton in a refreshable list, with a search header
 * at adapter position 0 and one row per group after it. The parent fragment's arguments give a
 * mode. In mode 0, tapping a group opens its chat. In any other mode it opens a share dialog built
 * from those arguments, and confirming it opens the chat with the arguments and the typed text.
 * The fragment registers as CMMyGroup's listener in onActivityCreated and clears it in onDestroy,
 * so results of requestGroupList come back through updateFinish, which stops the refresh, rebinds
 * the list and toggles the empty hint. onResume requests the list when nothing is cached or the
 * cache is flagged stale.
 */
package com.soldenor.mlplayer.hudong;

import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.soldenor.mlplayer.BaseActivity;
import com.soldenor.mlplayer.BaseFragment;
import com.soldenor.mlplayer.PageFragment;
import com.soldenor.mlplayer.business.TGroupInfoItem;
import com.soldenor.mlplayer.ui.recyclerview.XRecyclerView;
import com.soldenor.mlplayer.utils.DialogUtils;
import com.soldenor.zyhy.R;

public class CMGroupListFragment extends PageFragment implements CMMyGroup.MyGroupListener,
        CMAdminMessageList.IMNotifyApply{
    /**
     * Search bar inflated from the header layout in onActivityCreated, with its own click handler;
     * the list's header row is built separately by HeadHolder.
     */
    private LinearLayout layout;

    public static CMGroupListFragment newInstance() {
        CMGroupListFragment fragment = new CMGroupListFragment();

        return fragment;
    }

    public CMGroupListFragment() {

    }

    /**
     * Created only when null in onActivityCreated, so the same adapter is reused when the view is
     * recreated while the fragment lives on.
     */
    MyListAdapter mAdapter = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.ui_interactivelist, container, false);
        return v;
    }

    XRecyclerView mListView = null;
    TextView textView = null;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // getParentFragment() is dereferenced without a check, so this fragment must be hosted
        // inside a parent; mode stays 0 when the parent has no arguments.
        if (getParentFragment().getArguments() != null) {
            mode = getParentFragment().getArguments().getInt("mode");
        }
        mListView = (XRecyclerView) getView().findViewById(R.id.list);
        textView = (TextView) getView().findViewById(R.id.browser_nullp);
        // Mode 0 shows the plain "no groups" hint; any other mode shows the share-target hint
        // text.
        if (mode == 0) {
            textView.setText(getString(R.string.group_nothing));
        } else {
            textView.setText(getString(R.string.chat_nothing1));
        }
        textView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.list_groupempty_fg, 0, 0);
        mListView.removeItemDecoration();
        // The list's built-in empty view is turned off because updateFinish shows or hides
        // textView itself.
        mListView.setShowEmpty(false);

        layout = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.ui_interactive_search_top, mListView, false).findViewById(R.id.messageSearch);
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((CMInteractiveFragment)getParentFragment()).goSearchAnim(new BaseFragment.OnSearchClick() {
                    @Override
                    public void searchClick() {
                        CMInteractiveSearchFragment fragment = CMInteractiveSearchFragment.newInstance(0, null);
                        ((BaseActivity)getActivity()).PushFragmentToDialogs(fragment);
                    }
                });
            }
        });
        if (mAdapter == null) {
            mAdapter = new MyListAdapter();
        }

        // Registering here makes updateFinish receive the results of every requestGroupList call,
        // including the ones from onResume and refreshList.
        CMMyGroup.getInstance().setListener(this);
        // The adapter doubles as the refresh listener, so pull-to-refresh lands in
        // MyListAdapter.onRefresh.
        mListView.setmIXListViewListener(mAdapter);

        mListView.setAdapter(mAdapter);
    }

    @Override
    public void onDestroy() {
        // Drops the singletons' references to this fragment so later callbacks do not reach a
        // destroyed fragment.
        CMAdminMessageList.getInstance().setNotifyApply(null);
        CMMyGroup.getInstance().setListener(null);

        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        if (mListView != null) {
            // Detaching the adapter releases the old view hierarchy while mAdapter itself survives
            // for the next onCreateView.
            mListView.setAdapter((RecyclerView.Adapter) null);
            mListView = null;
        }

        super.onDestroyView();
    }

    @Override
    public void onResume() {
        // isresume gates refreshList, so outside callers can only trigger a reload while this page
        // is resumed.
        isresume = true;
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
        // Skips the network call when groups are already cached and not marked stale; the notify
        // above still redraws from the cache.
        if (CMMyGroup.getInstance().size() == 0 || CMMyGroup.getInstance().isShouldBeRefresh()) {
            CMMyGroup.getInstance().requestGroupList();
        }

        super.onResume();
    }

    public class MyListAdapter extends RecyclerView.Adapter<XRecyclerView.ViewHolder> implements XRecyclerView.IXListViewListener {
        /**
         * Position 0 is always the head type and every other position is content, as decided in
         * getItemViewType.
         */
        public static final int VIEW_TYPE_CONTENT = 1;
        public static final int VIEW_TYPE_HEAD = 2;
        /**
         * Holds the input field of the most recent share dialog; it is overwritten on each share
         * click and read by that dialog's confirm handler.
         */
        EditText editText = null;

        @Override
        public XRecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
            XRecyclerView.ViewHolder holder = null;
            if (viewType == VIEW_TYPE_CONTENT) {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.li_group, parent, false);
                holder = new ContentHolder(v);
            } else {
                // The header is inflated with mListView only for layout parameters; it is not
                // attached, and RecyclerView adds it itself.
                View layout = LayoutInflater.from(getActivity()).inflate(R.layout.ui_interactive_search_top, mListView, false);
                holder = new HeadHolder(layout);
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(XRecyclerView.ViewHolder holder, final int position) {
            if (holder instanceof ContentHolder) {

                ContentHolder contentHolder = (ContentHolder)holder;

                // position 0 is the search header
                final TGroupInfoItem item = (TGroupInfoItem)getItem(position - 1);

                contentHolder.textView.setText(item.GetName());
                contentHolder.leftImg.setImageURI(Uri.parse(item.GetIconUrl()), getActivity());
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The item is fetched again at click time because the list may have been
                        // reloaded since binding; a null result makes the click do nothing.
                        final TGroupInfoItem infoItem = (TGroupInfoItem) getItem(position - 1);
                        CMChatFragment fragment = null;
                        if (infoItem != null) {
                            if (mode == 0) {
                                RoomInfoWrap infoWrap = new RoomInfoWrap(infoItem);
                                fragment = CMChatFragment.newInstance(1, null, infoWrap);
                                ((BaseActivity)getActivity()).PushFragmentToDetails(fragment);
                            } else {
                                String title, desc, imagestr;
                                boolean isQAShare;
                                // The dialog fields come from the parent's arguments: desc falls
                                // back to "question", and title falls back to the qadetail string
                                // formatted with "name". The presence of "qaimage" selects the QA
                                // placeholder image and shows desc.
                                Bundle bd = getParentFragment().getArguments();
                                imagestr = bd.getString("image");
                                if (bd.containsKey("desc")){
                                    desc = bd.getString("desc");
                                } else {
                                    desc = bd.getString("question");
                                }
                                if (bd.containsKey("title")) {
                                    title = bd.getString("title");
                                } else {
                                    title = getString(R.string.qadetail, bd.getString("name"));
                                }
                                isQAShare = bd.containsKey("qaimage");
                                editText = DialogUtils.createShareDialog(getActivity(), imagestr,
                                        isQAShare ? R.drawable.image_chatqashare_fg : R.drawable.image_defcoursebig_fg,
                                        title,
                                        isQAShare ? desc : null,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // On confirm, the chat fragment's own arguments are
                                                // extended with all of the parent's arguments plus
                                                // "content", then finish() is called.
                                                if (editText != null) {
                                                    CMChatFragment fragment = CMChatFragment.newInstance(1, null, new RoomInfoWrap(infoItem));
                                                    Bundle bundle = fragment.getArguments();
                                                    Bundle parentBd = getParentFragment().getArguments();
                                                    bundle.putAll(parentBd);
                                                    bundle.putString("content",
                                                            editText.getText().toString().equalsIgnoreCase("") || editText.getText() == null ? "" : editText.getText().toString());
                                                    ((BaseActivity)getActivity()).PushFragmentToDetails(fragment);
                                                    finish();
                                                }
                                            }
                                        },
                                        null);

                            }
                        }
                    }
                });
            }
        }

        @Override
        public int getItemCount() {
            // The extra slot is the search header, so with zero groups the count is 1, which
            // updateFinish treats as empty.
            return CMMyGroup.getInstance().size() + 1;
        }

        @Override
        public int getItemViewType(int position) {
            if (position == 0)
                return VIEW_TYPE_HEAD;
            return VIEW_TYPE_CONTENT;
        }

        public Object getItem(int position) {
            return CMMyGroup.getInstance().getItem(position);
        }

        @Override
        public void onRefresh() {
            // When requestGroupList reports that no request was started, the refresh indicator is
            // stopped at once with 0; otherwise updateFinish stops it later.
            if(!CMMyGroup.getInstance().requestGroupList()) {
                mListView.finishLoad(0);
            }
        }

        @Override
        public void onLoadMore() {

        }

        /**
         * The list is loaded whole, so paging is disabled and onLoadMore has nothing to do.
         */
        @Override
        public boolean hasMore() {
            return false;
        }

        public class HeadHolder extends XRecyclerView.ViewHolder {
            LinearLayout layout = null;


            public HeadHolder(View itemView) {
                super(itemView);
                layout = (LinearLayout) itemView.findViewById(R.id.messageSearch);
                layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        ((CMInteractiveFragment)getParentFragment()).goSearchAnim(new BaseFragment.OnSearchClick() {
                            @Override
                            public void searchClick() {
                                CMInteractiveSearchFragment fragment = null;
                                // Mode 0 opens a plain search dialog. Any other mode passes the
                                // parent's arguments to search mode 1 and starts it for result
                                // with request code 1, delivered to the parent
                                // CMInteractiveFragment.
                                if (mode == 0) {
                                    fragment =  CMInteractiveSearchFragment.newInstance(0, null);
                                    ((BaseActivity)getActivity()).PushFragmentToDialogs(fragment);
                                } else {
                                    Bundle bundle = getParentFragment().getArguments();
                                    fragment =  CMInteractiveSearchFragment.newInstance(1, bundle);
                                    ((BaseActivity)getActivity()).startFragmentForResultToDialogs(fragment, 1, (CMInteractiveFragment)getParentFragment());
                                }
                            }
                        });
                    }
                });
            }
        }

        public class ContentHolder extends XRecyclerView.ViewHolder {

           SimpleDraweeView leftImg;
            TextView textView;

            public ContentHolder(View itemView) {
                super(itemView);
                leftImg = (SimpleDraweeView) itemView.findViewById(R.id.defaultimage);
                textView = (TextView) itemView.findViewById(R.id.textview);
            }
        }
    }

    @Override
    public void onApply(AdminMessage adminMessage) {
        if (getActivity() == null)
            return;
    }

    @Override
    protected void onSelected() {
    }

    @Override
    public void updateFinish(int Result) {
        // The group list callback can arrive after the view is gone, so it returns early then.
        if(getView() == null)
            return;
        if(mAdapter != null && mListView != null) {
            // Result is passed to the list so it can end its refresh state before the rows are
            // rebound.
            mListView.finishLoad(Result);
            mAdapter.notifyDataSetChanged();

            // only the search header left: show the empty hint
            if (mAdapter.getItemCount() == 1) {
                textView.setVisibility(View.VISIBLE);
            } else {
                textView.setVisibility(View.GONE);
            }
        }
        // The result message is shown only while CMChatList reports a connection.
        if(CMChatList.getInstance().isConnected)
            showCallbackMsg(Result);
    }

    /**
     * Returns true when a request was issued, not when it succeeded; the outcome still arrives via
     * updateFinish.
     */
    public boolean refreshList() {
        if (!isresume || getView() == null)
            return false;
        CMMyGroup.getInstance().requestGroupList();
        return true;
    }

    boolean isresume = false;
    @Override
    public void onPause() {
        isresume = false;
        super.onPause();
    }

    /**
     * 0 means normal group browsing; any other value means picking a group to share into, read
     * from the parent's "mode" argument.
     */
    int mode = 0;
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if(isVisibleToUser) {
            // While visible, this page records itself as the parent's current inner fragment so
            // the parent can direct actions to it.
            if (getParentFragment() != null && getParentFragment() instanceof CMInteractiveFragment)
                ((CMInteractiveFragment)getParentFragment()).currentInnerFragment = this;
        }
    }

    @Override
    public void selectFirstOfList() {
        super.selectFirstOfList();
        if (mListView != null) {
            if (mAdapter.getItemCount() > 0) {
                // Position 0 is the search header, so this scrolls to the very top.
                mListView.smoothScrollToPosition(0);
            }
        }
    }
}
