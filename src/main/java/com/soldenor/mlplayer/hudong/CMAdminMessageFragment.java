/*
 * Shows the admin messages held by the shared CMAdminMessageList in a list, newest first, and lets
 * the user accept or refuse pending ones. onActivityCreated registers this fragment as the list's
 * update listener, starts a load when needed and builds the adapter. The adapter copies the
 * messages into a sorted snapshot when it is built, so OnUpdateDataFinish builds a new adapter
 * rather than notifying the old one. An accept click starts a TGroupInfoItem request kept in
 * mGItem, with the adapter as its listener; the adapter's finish callback then saves the new
 * status. onDestroy removes the fragment as listener, and onDestroyView cancels any request still
 * pending.
 */
package com.soldenor.mlplayer.hudong;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.soldenor.mlplayer.BaseFragment;
import com.soldenor.mlplayer.business.IMCommon;
import com.soldenor.mlplayer.business.TGroupInfoItem;
import com.soldenor.mlplayer.ui.recyclerview.itemDecoration.DividerItemDecoration;
import com.soldenor.mlplayer.utils.DialogUtils;
import com.soldenor.zyhy.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CMAdminMessageFragment extends BaseFragment implements IMCommon.IMUpdateDataListener {
    CMAdminMessageList messageList;
    private MyAdapter adapter;

    private RecyclerView recyclerView;

    /**
     * The position is kept in the arguments and read back when the user clears the list, as the
     * index of the chat entry to remove from CMChatList.
     */
    public static CMAdminMessageFragment newInstance(int position) {
        CMAdminMessageFragment fragment = new CMAdminMessageFragment();
        Bundle b = new Bundle();
        b.putInt("position", position);
        fragment.setArguments(b);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.ui_group_verifying, container, false);
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setTitle(R.string.adminmessage);
        setLeftBack();
        setMenu(R.menu.menu_clear);

        this.setMenuOnClick(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // The positive button clears both the backing chat and the adapter's snapshot. The
                // adapter is now empty, so its count is 0 and the empty layout is shown.
                DialogUtils.createAlertDialog(getActivity()).setMessage(R.string.clear_adminmsg).setPositiveButton(R.string.empty, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        messageList.Clear();
                        adapter.clear();
                        adapter.notifyDataSetChanged();
                        if (adapter.getItemCount() == 0) {
                            getEmptyLayout(EmptyType.Empty).setVisibility(View.VISIBLE);
                        } else {
                            getEmptyLayout(EmptyType.Empty).setVisibility(View.GONE);
                        }

                        // getArguments() is non-null here only because newInstance always sets a
                        // bundle; creating the fragment another way would throw at this line.
                        CMChatList.getInstance().remove(getArguments().getInt("position"));
                    }
                }).setNegativeButton(R.string.cancel, null).
                        create().show();

                return true;
            }
        });

        // The listener is set before Load so the load's finish callback reaches this fragment.
        // Load runs only if the list is not loaded yet, and the wait indicator shows only when
        // Load returns true; if data is already loaded, the adapter below is built straight from
        // it.
        messageList = CMAdminMessageList.getInstance();
        messageList.SetListener(this);
        if (!messageList.isLoaded() && messageList.Load()) {
            startWait();
        }

        recyclerView = (RecyclerView) getView().findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), 1, true, false));

        // The constructor reads messageList at once, so it holds whatever the chat has now;
        // OnUpdateDataFinish rebuilds it after a load.
        adapter = new MyAdapter();
        recyclerView.setAdapter(adapter);

        getView().post(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    @Override
    public void onDestroy() {
        // The singleton outlives this fragment, so the listener is cleared to stop it calling back
        // into a destroyed fragment.
        if (messageList != null) {
            messageList.SetListener(null);
            messageList = null;
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        // The flag is passed on to the admin chat: true while the fragment is resumed, false after
        // onPause.
        messageList.setFlag(true);
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        super.onResume();
    }

    @Override
    public void onPause() {
        messageList.setFlag(false);
        super.onPause();
    }

    /**
     * 更新进度
     *
     * @param nPercent 进度百分比
     */
    @Override
    public void OnUpdateDataProgress(int nPercent) {
    }

    /**
     * 更新结果
     *
     * @param Result 结果码
     */
    @Override
    public void OnUpdateDataFinish(int Result) {
        // The callback is posted through the list's main-thread handler and can arrive after the
        // fragment is detached, hence the activity check. The adapter is rebuilt rather than
        // notified because it holds a sorted snapshot; nothing happens if no adapter has been
        // created yet.
        if (getActivity() != null) {
            cancelWait();

            if (adapter != null) {
                adapter = new MyAdapter();
                recyclerView.setAdapter(adapter);
            }
        }
    }

    @Override
    public void onDestroyView() {
        // Cancelling the pending accept request stops it from calling back into the adapter once
        // the views are gone.
        if (mGItem != null) {
            mGItem.Cancel();
        }
        mGItem = null;
        super.onDestroyView();
    }

    /**
     * Caches the row views inflated from li_groupverify so onBindViewHolder does not look them up
     * again.
     */
    public static class ContentHolder extends RecyclerView.ViewHolder {
        TextView name;
        Button judge;
        TextView judgeInfo;
        TextView verifyInfo;
        TextView desc;
        Button refuse;

        public ContentHolder(View itemView) {
            super(itemView);
            name = (TextView) itemView.findViewById(R.id.name);
            judge = (Button) itemView.findViewById(R.id.judge);
            judgeInfo = (TextView) itemView.findViewById(R.id.judgeInfo);
            verifyInfo = (TextView) itemView.findViewById(R.id.verifyinfo);
            desc = (TextView) itemView.findViewById(R.id.desc);
            refuse = (Button) itemView.findViewById(R.id.refuse);
        }
    }

    // Newest first; null entries go after non-null ones
    public static class CompareCMMessage implements Comparator<AdminMsg> {
        @Override
        public int compare(AdminMsg lhs, AdminMsg rhs) {
            // Both timestamps must be non-null when both entries are. Equal timestamps give 0, and
            // since Collections.sort is stable, such entries keep the order in which they were
            // loaded.
            int i = -1;
            if (lhs != null && rhs != null) {
                if (lhs.msg.timestamp.after(rhs.msg.timestamp)) {
                    i = -1;
                } else if (lhs.msg.timestamp.before(rhs.msg.timestamp)) {
                    i = 1;
                } else {
                    i = 0;
                }
            } else if (lhs != null && rhs == null) {
                i = -1;
            } else if (lhs == null && rhs != null) {
                i = 1;
            } else {
                i = 0;
            }
            return i;
        }
    }

    public class MyAdapter extends RecyclerView.Adapter<ContentHolder> implements IMCommon.IMUpdateDataListener {
        private List<AdminMsg> msgList = null;

        /**
         * id is the message's index in messageList, set before sorting, so after the sort it no
         * longer matches the adapter position.
         */
        public MyAdapter() {
            msgList = new ArrayList<AdminMsg>();
            int count = messageList.GetItemCount();
            for (int i = 0; i < count; i++) {
                AdminMsg msg = new AdminMsg();
                msg.id = i;
                msg.msg = messageList.GetItemMsg(i);

                msgList.add(msg);
            }

	        Collections.sort(msgList, new CompareCMMessage());
        }

        @Override
        public ContentHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.li_groupverify, parent, false);

            return new ContentHolder(v);
        }

        @Override
        public void onBindViewHolder(ContentHolder holder, int position) {
            // Refresh() is called on every bind, before any field of the message is read.
            AdminMessage message = getItem(position).msg.admin;
            message.Refresh();

            String msgs = CMAdminMessageList.getMessageContent(message, getActivity());

            if (message.fromname == null || message.fromname.length() == 0) {
                holder.name.setVisibility(View.GONE);
            } else {
                holder.name.setVisibility(View.VISIBLE);
                holder.name.setText(message.fromname);
            }
            holder.desc.setText(Html.fromHtml(msgs != null ? msgs : ""));

            // The reason row shows the reason text when there is one. When it is empty, code 101
            // shows a placeholder and every other code hides the row.
            holder.verifyInfo.setVisibility(View.VISIBLE);
            if (message.reason == null || message.reason.equals("")) {
                if (message.no == 101) {
                    holder.verifyInfo.setText(getActivity().getString(R.string.msg_reason) + ":" + getString(R.string.nothing));
                } else {
                    holder.verifyInfo.setVisibility(View.GONE);
                }
            } else {
                holder.verifyInfo.setText(getActivity().getString(R.string.msg_reason) + ":" + message.reason);
            }

            // Status 1 clears the text, 2 and 3 set their labels, and any other status leaves the
            // text as it was.
            switch (message.status) {
                case 1:
                    holder.judgeInfo.setText("");
                    break;
                case 2:
                    holder.judgeInfo.setText(getActivity().getString(R.string.accepted));
                    break;
                case 3:
                    holder.judgeInfo.setText(getActivity().getString(R.string.turned));
                    break;
                default:
                    break;
            }

            // Only codes 100 and 101 show a status text; for all other codes it is blanked.
            if (message.no != 100 && message.no != 101) {
                holder.judgeInfo.setText("");
            }

            // A 100 or 101 message with status 0 is still undecided, so both buttons show and the
            // status text is hidden. The message is set as each button's tag so the shared
            // listener knows which message was clicked.
            if ((message.no == 100 || message.no == 101) && message.status == 0) {
                holder.judge.setVisibility(View.VISIBLE);
                holder.refuse.setVisibility(View.VISIBLE);
                holder.judgeInfo.setVisibility(View.GONE);

                holder.judge.setTag(message);
                holder.judge.setOnClickListener(listener);

                holder.refuse.setTag(message);
                holder.refuse.setOnClickListener(listener);
            } else {
                holder.judge.setVisibility(View.GONE);
                holder.refuse.setVisibility(View.GONE);
                holder.judgeInfo.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public int getItemCount() {
            return msgList.size();
        }

        public AdminMsg getItem(int position) {
            return msgList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        public void clear() {
            if (msgList != null) {
                msgList.clear();
            }
        }

        /**
         * The message whose accept request is in flight; OnUpdateDataFinish reads it to save the
         * outcome.
         */
        private AdminMessage currMsg = null;

        /**
         * One listener serves both buttons: the judge id means accept, and any other view is
         * treated as refuse.
         */
        private View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AdminMessage msg = (AdminMessage) v.getTag();
                if (v.getId() == R.id.judge) {
                    // Any earlier request is cancelled first, so only one accept is in flight and
                    // currMsg matches the request whose result arrives.
                    currMsg = msg;
                    if (mGItem != null) {
                        mGItem.Cancel();
                    }

                    mGItem = new TGroupInfoItem();
                    mGItem.SetListener(MyAdapter.this, null);
                    mGItem.SetID(msg.roomid);

                    boolean boo = false;
                    String str = null;
                    // Code 100 asks to enter the group with the message key (null becomes "");
                    // code 101 accepts the applicant by fromid. If the request returns false, a
                    // failure toast shows and nothing else happens. Otherwise the wait indicator
                    // starts and the button is disabled to block a second click.
                    if (msg.no == 100) {
                        str = getString(R.string.group_fail);
                        boo = mGItem.RequestEnterGroup(msg.key == null ? "" : msg.key);
                    } else if (msg.no == 101) {
                        str = getString(R.string.addgroup_fail);
                        boo = mGItem.AcceptUserApply(msg.fromid);
                    }

                    if (!boo && str != null) {
                        toastShow(str);
                        return;
                    } else {
                        startWait();
                        v.setClickable(false);
                    }
                } else {
                    // Refusing uses a throwaway item with no listener. Only code 101 sends a
                    // refusal; every code is marked status 3 and saved at once, without waiting
                    // for any reply.
                    TGroupInfoItem refuseItem = new TGroupInfoItem();
                    refuseItem.SetListener(null, null);
                    refuseItem.SetID(msg.roomid);
                    if (msg.no == 101) {
                        refuseItem.RefuseUserApply(msg.fromid, "");
                    }

                    if (msg != null) {
                        msg.status = 3;
                        msg.Save();
                    }
                }
                // Rebinding makes the clicked row show its new status and buttons.
                notifyDataSetChanged();
            }
        };

        @Override
        public void OnUpdateDataProgress(int nPercent) {
        }

        @Override
        public void OnUpdateDataFinish(int Result) {
            // Result 0 saves status 2, chooses a success toast by code and flags the group list
            // for refresh. Result -26 saves status 1, which hides the buttons with a blank status.
            // Any other result leaves the status at 0, so the row stays undecided.
            if (getView() != null) {
                cancelWait();

                if (Result == 0) {
                    if (currMsg != null) {
                        currMsg.status = 2;
                        currMsg.Save();
                    }
                    if (currMsg.no == 101) {
                        toastStr = getString(R.string.group_success);
                    } else if (currMsg.no == 100) {
                        toastStr = getString(R.string.addgroup_success);
                    }
                    currMsg = null;

                    notifyDataSetChanged();
                    CMMyGroup.getInstance().setShouldBeRefresh(true);
                } else if (Result == -26) {
                    if (currMsg != null) {
                        currMsg.status = 1;
                        currMsg.Save();
                    }
                    toastStr = getString(R.string.groupinexistence);
                    notifyDataSetChanged();
                } else {
                    notifyDataSetChanged();
                }
                // Called for every result code, after the status handling above.
                showCallbackMsg(Result);
            }
        }
    }

    /**
     * The current accept request, shared by the adapter's click listener and onDestroyView.
     */
    TGroupInfoItem mGItem;


    /**
     * Pairs a chat message with its index in the list at the time the adapter snapshot was taken.
     */
    public static class AdminMsg {
        int id;
        CMMessage msg;
    }
}
