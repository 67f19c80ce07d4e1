/*
 * Shows a group's member list in one of two modes: removing members (select mode 1) or granting
 * and revoking manager rights (select mode 2). The viewer's rank, passed in as "power", decides
 * which row buttons appear. onActivityCreated reads the arguments, then wires the toolbar, the
 * search box and the recycler view; onLoad then asks CMContacts for the room's occupants and shows
 * a wait spinner. When this fragment's update callback fires, addToList copies the loaded contacts
 * into itemList, filtered by the search text and sorted by rank, and the adapter binds only from
 * that list. Kicking a member or changing an admin each uses a fresh TGroupInfoItem with its own
 * listener and reloads the list on success.
 */
package com.soldenor.mlplayer.hudong;

import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.soldenor.mlplayer.BaseActivity;
import com.soldenor.mlplayer.BaseFragment;
import com.soldenor.mlplayer.business.CMContacts;
import com.soldenor.mlplayer.business.IMCommon;
import com.soldenor.mlplayer.business.TContactsItem;
import com.soldenor.mlplayer.business.TGroupInfoItem;
import com.soldenor.mlplayer.ui.ClearEditText;
import com.soldenor.mlplayer.ui.recyclerview.XRecyclerView;
import com.soldenor.mlplayer.utils.DialogUtils;
import com.soldenor.mlplayer.utils.Utils;
import com.soldenor.zyhy.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Acts as the update listener for the occupant request and as the admin-apply listener registered
 * in setAdminManager.
 */
public class CMGroupMemberFragment extends BaseFragment implements IMCommon.IMUpdateDataListener, CMAdminMessageList.IMNotifyApply {

    private ContactsAdapter mAdapter = null;
    XRecyclerView   mList = null;
    ClearEditText mName = null;

    /**
     * 1 means member removal, 2 means manager setup; onActivityCreated and onBindViewHolder branch
     * on these two values only.
     */
    private int mSelectMode = 0;
    private String roomID = null;
    /**
     * The viewer's own rank, read from the "power" argument; 0 hides the edit menu and every
     * remove button.
     */
    private int power = 0;

    private CMContacts cmContacts;

    /**
     * Filtered and sorted copy of cmContacts that the adapter binds from; it is rebuilt in place
     * on every load or keystroke.
     */
    private List<TContactsItem> itemList = null;
    /**
     * True while the toolbar is in delete mode; only then can remove buttons become visible.
     */
    boolean memEdit = false;
    LinearLayout mEditLayout;

    /**
     * The room ID is stored under "mID", and the fourth parameter is not stored in the bundle.
     */
    public static CMGroupMemberFragment newInstance(int selectmode, int isOccupant, String roomID, int flag) {

        CMGroupMemberFragment f = new CMGroupMemberFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("selectmode", selectmode);
        bundle.putInt("power", isOccupant);
        bundle.putString("mID", roomID);
        f.setArguments(bundle);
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


        setLeftBack();
        power = getArguments().getInt("power");
        mSelectMode = getArguments().getInt("selectmode");
        roomID = getArguments().getString("mID");
        // The edit menu appears only for member removal with a nonzero rank; everyone else gets an
        // empty menu.
        if (mSelectMode == 1 && power != 0) {

            setMenu(R.menu.menu_edit);
            setMenuOnClick(new Toolbar.OnMenuItemClickListener() {

                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // Toggles between the delete menu and the complete menu, flipping memEdit so
                    // the rebound rows show or hide their remove buttons.
                    switch (item.getItemId()) {
                        case R.id.menu_complete:
                            setMenu(R.menu.menu_edit);
                            memEdit = false;
                            break;
                        case R.id.menu_deletemember:
                            setMenu(R.menu.menu_complete);
                            memEdit = true;
                            break;
                    }
                    // Rows read memEdit only when they are bound, so a full rebind is needed for
                    // the toggle to show.
                    mAdapter.notifyDataSetChanged();
                    return true;
                }

            });

        } else
            setMenu(0);
        if (mSelectMode == 1)
            setTitle(R.string.groupmenber);
        else
            setTitle(R.string.setgroup_manager);

        // The search box lives inside editLayout, and its back view is hidden here.
        mEditLayout = (LinearLayout) getView().findViewById(R.id.editLayout);

        mEditLayout.findViewById(R.id.back).setVisibility(View.GONE);
        mName = (ClearEditText) mEditLayout.findViewById(R.id.edit);
        mName.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Refilters the already loaded contacts locally with no new request; passing 0 as
                // the result keeps showCallbackMsg from reporting an error on each keystroke.
                addToList(s.toString(), 0);
            }
        });

        mList = (XRecyclerView) getView().findViewById(R.id.listSearch);
        // Pull-to-refresh is off; more rows come only through onLoadMore.
        mList.setRefreshEnable(false);
        mAdapter = new ContactsAdapter();
        mList.setAdapter(mAdapter, false);
        mList.setmIXListViewListener(mAdapter);
        mList.setShowEmpty(false);
        onLoad();
    }


    /**
     * Reuses one CMContacts per fragment, built with this fragment as its listener argument; a
     * later call (after a kick or admin change) re-requests the same room.
     */
    private void onLoad() {

        if (cmContacts == null) {
            cmContacts = new CMContacts(this);
        }
        cmContacts.SetRequestType(1);
        // The spinner is started only when the request was accepted; otherwise nothing waits for a
        // callback.
        if (cmContacts.RequestOccupantsList(roomID)) {
            mAdapter.notifyDataSetChanged();
            startWait();
        }
    }

    @Override
    public void onDestroyView() {
        // Detaching the adapter and nulling mList lets OnUpdateDataFinish skip the visibility
        // change after the view is gone.
        if (mList != null) {
            mList.setAdapter(null);

            mList = null;
        }
        super.onDestroyView();

        // Cancels any occupant request still in flight once the view is torn down.
        if (cmContacts != null)
            cmContacts.Cancel();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }


    /**
     * Uses a separate TGroupInfoItem so its finish callback stays apart from the occupant-list
     * callback; on success it reloads the whole list.
     */
    public void kickGroupOccupant(String sid) {
        TGroupInfoItem infoItem = new TGroupInfoItem();
        infoItem.SetListener(new IMCommon.IMUpdateDataListener() {
            @Override
            public void OnUpdateDataProgress(int nPercent) {
            }

            @Override
            public void OnUpdateDataFinish(int Result) {
                cancelWait();
                // A null activity means the fragment was detached while the request ran, so no
                // toast or reload is attempted.
                if (getActivity() != null) {
                    if (Result == 0) {
                        toastShow(R.string.remove_groupmem_success);
                        onLoad();

                    }
                }
            }

        }, null);
        infoItem.SetID(roomID);
        infoItem.KickGroupOccupant(sid);
        startWait();
    }


    @Override
    public void OnUpdateDataProgress(int nPercent) {
    }

    /**
     * The filter is the text in the search box, so after any load the list matches what is typed.
     */
    @Override
    public void OnUpdateDataFinish(int Result) {
        if (getActivity() != null) {
            cancelWait();
            // A failed load still runs addToList so the old items are cleared and showCallbackMsg
            // can report the code.
            if (Result == 0 && mList != null) {
                mList.setVisibility(View.VISIBLE);
            }
            addToList(mName == null ? "" : mName.getText().toString(), Result);
        }

    }


    /**
     * Rebuilds itemList from scratch; a null or empty filter keeps every contact. For example,
     * filter "an" keeps only members whose display name contains "an", and the match is
     * case-sensitive.
     */
    private void addToList(String edit, int Result) {
        if (itemList == null)
            itemList = new ArrayList<TContactsItem>();
        itemList.clear();
        // With no CMContacts yet, the count is 0 and the list comes out empty.
        int count = cmContacts == null ? 0 : cmContacts.size();
        for (int i = 0; i < count; i++) {
            TContactsItem item = cmContacts.get(i);
            if (edit != null && !edit.equals("")) {
                if (Utils.splitFromFullname(item.GetName()).contains(edit)) {
                    itemList.add(item);
                }
            } else {
                itemList.add(item);
            }
        }
        // Sorts by rank and then notifies, so the adapter never sees a half-built list.
        Collections.sort(itemList, mCompar);
        mAdapter.notifyDataSetChanged();
        showCallbackMsg(Result);
    }

    /**
     * Orders contacts by GetIsManager, highest first. Values 5, 0, 2 end up as 5, 2, 0, and
     * Collections.sort is stable, so equal ranks keep their loaded order.
     */
    private Comparator<TContactsItem> mCompar = new Comparator<TContactsItem>() {

        @Override
        public int compare(TContactsItem lhs, TContactsItem rhs) {
            return lhs.GetIsManager() > rhs.GetIsManager() ? -1 : lhs.GetIsManager() < rhs.GetIsManager() ? 1 : 0;
        }

    };


    /**
     * Row views for li_groupmember, looked up once per holder.
     */
    public static class ViewHolder extends XRecyclerView.ViewHolder {
        SimpleDraweeView imageView;
        TextView memberName;
        TextView identity;
        Button memberButton;

        public ViewHolder(View itemView) {
            super(itemView);
            imageView = (SimpleDraweeView) itemView
                    .findViewById(R.id.memberimageview);
            memberName = (TextView) itemView.findViewById(R.id.membername);
            identity = (TextView) itemView.findViewById(R.id.identity);
            memberButton = (Button) itemView.findViewById(R.id.memberbutton);
        }
    }

    /**
     * Binds rows from itemList and serves as the recycler's paging listener backed by cmContacts.
     */
    private class ContactsAdapter extends RecyclerView.Adapter<ViewHolder> implements XRecyclerView.IXListViewListener {
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.li_groupmember, parent, false);
            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, final int position) {
            final TContactsItem item = (TContactsItem) getItem(position);

            holder.imageView.setImageURI(Uri.parse(item.GetIcon()), getActivity());
            holder.memberName.setText(Utils.splitFromFullname(item.GetName()));

            // The button's tag carries the member ID that the kick and admin click handlers read
            // back.
            holder.memberButton.setTag(item.GetID());

            // 5 shows the group-owner badge, 2 the manager badge; any other value hides the badge.
            if (item.GetIsManager() == 5) {
                holder.identity.setText(getString(R.string.groupload));
                holder.identity.setVisibility(View.VISIBLE);
                holder.identity.setBackgroundResource(R.drawable.li_identity_bg_owner);
            } else if (item.GetIsManager() == 2) {
                holder.identity.setText(getString(R.string.groupmanager));
                holder.identity.setVisibility(View.VISIBLE);
                holder.identity.setBackgroundResource(R.drawable.li_identity_bg_manager);
            } else {
                holder.identity.setVisibility(View.GONE);
            }

            // Every branch below sets visibility again, because recycled holders keep state from
            // their previous row.
            if (mSelectMode == 1) {
                holder.memberButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        // The ID comes from the tag, but the dialog text uses the captured item's
                        // name.
                        final String id = (String) arg0.getTag();
                        DialogUtils.createAlertDialog(getActivity()).setMessage(Html.fromHtml(getString(R.string.msg_remove_groupmem, Utils.splitFromFullname(item.GetName())))).setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                kickGroupOccupant(id);
                            }
                        }).setNegativeButton(R.string.cancel, null).create().show();
                    }
                });
                holder.memberButton.setTextColor(getResources().getColor(R.color.answersheet_bg_wrong_n));

                // Owner rows never get a remove button. Manager rows get one only when the
                // viewer's rank is 5 and edit mode is on; other rows get one whenever the viewer's
                // rank is nonzero and edit mode is on.
                if (item.GetIsManager() == 5) {
                    holder.memberButton.setVisibility(View.GONE);
                } else if (item.GetIsManager() == 2) {

                    if (power == 5 && memEdit) {
                        holder.memberButton.setText(R.string.remove_member);
                        holder.memberButton.setVisibility(View.VISIBLE);
                    } else
                        holder.memberButton.setVisibility(View.GONE);
                } else {

                    if (power == 0 || !memEdit)
                        holder.memberButton.setVisibility(View.GONE);
                    else {
                        holder.memberButton.setText(R.string.remove_member);
                        holder.memberButton.setVisibility(View.VISIBLE);
                    }
                }

                // The viewer's own row is not clickable; other rows open that member's profile.
                if (!item.GetJid().equals(XmppConnection.getInstance().getMe())) {
                    holder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Re-reads the item at click time from the position captured when the
                            // row was bound.
                            TContactsItem item = (TContactsItem) getItem(position);

                            CMPersonInfoFragment f = CMPersonInfoFragment.newInstance(item.GetJid(), false);
                            ((BaseActivity) getActivity()).PushFragmentToDetails(f);
                        }
                    });
                } else
                    holder.itemView.setOnClickListener(null);
            } else if (mSelectMode == 2) {

                // Owner rows get no button. Manager rows show "cancel manager" and plain members
                // show "set manager", but a viewer of rank 2 sees neither.
                if (item.GetIsManager() == 5) {
                    holder.memberButton.setVisibility(View.GONE);
                } else if (item.GetIsManager() == 2) {

                    if (power == 2) {
                        holder.memberButton.setVisibility(View.GONE);
                    } else {
                        holder.memberButton.setVisibility(View.VISIBLE);
                        holder.memberButton.setText(R.string.cancelmanager);

                        holder.memberButton.setTextColor(getResources().getColor(R.color.answersheet_bg_wrong_n));
                        holder.memberButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                String str = (String) view.getTag();

                                setAdminManager(str, false);
                            }
                        });


                    }
                } else {

                    if (power == 2) {
                        holder.memberButton.setVisibility(View.GONE);
                    } else {
                        holder.memberButton.setText(R.string.settingmanager);
                        holder.memberButton.setVisibility(View.VISIBLE);

                        holder.memberButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                String str = (String) view.getTag();
                                setAdminManager(str, true);
                            }
                        });
                        holder.memberButton.setTextColor(getResources().getColor(R.color.theme_normal));

                    }
                }

                // Rows are not clickable in manager-setup mode.
                holder.itemView.setOnClickListener(null);
                holder.itemView.setClickable(false);
            }
        }

        @Override
        public int getItemCount() {

            // Counts itemList, the filtered list, not cmContacts, so paging only shows up after
            // the next addToList.
            return itemList == null ? 0 : itemList.size();
        }

        public Object getItem(int position) {
            return itemList == null ? null : itemList.get(position);
        }

        @Override
        public void onRefresh() {

        }

        @Override
        public void onLoadMore() {
            if (cmContacts.RequestMore()) {
            }
        }

        @Override
        public boolean hasMore() {
            // False before the first load, while cmContacts is still null.
            return cmContacts != null && !cmContacts.IsEnd();
        }


    }

    /**
     * flag true grants manager rights and false revokes them. The spinner can be cleared either by
     * this listener's finish or by onApply.
     */
    public void setAdminManager(String sid, boolean flag) {
        TGroupInfoItem infoItem = new TGroupInfoItem();
        infoItem.SetID(roomID);
        infoItem.SetListener(new IMCommon.IMUpdateDataListener() {
            @Override
            public void OnUpdateDataProgress(int nPercent) {

            }

            @Override
            public void OnUpdateDataFinish(int Result) {
                cancelWait();
                if (Result == 0) {

                    onLoad();
                } else {
                    cancelWait();
                    if (getActivity() != null) {
                        // Code 8 gets a network-error toast; every other failure goes on to
                        // showCallbackMsg.
                        if (Result == 8)
                            toastShow(R.string.networkerr);
                        else
                            toastStr = getString(R.string.sendfail);

                        showCallbackMsg(Result);
                    }
                }
            }

        }, null);
        if (flag)
            infoItem.SetGroupAdmin(sid);
        else
            infoItem.RemoveGroupAdmin(sid);
        // Registers this fragment so onApply runs when an admin message arrives.
        CMAdminMessageList.getInstance().setNotifyApply(this);
        startWait();
    }

    /**
     * Stops the spinner only while the view still exists.
     */
    @Override
    public void onApply(AdminMessage am) {
        if (getView() != null)
            cancelWait();
    }
}
