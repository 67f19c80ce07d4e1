/*
 * Shows one contact's details as a vertical list and offers call, SMS and chat actions from it.
 * When the activity is ready, the fragment reads a user name or a JID from its arguments, asks
 * CMContacts for that contact and shows a wait indicator. CMContacts reports back through
 * OnUpdateDataFinish, which takes the first loaded contact and calls intDate. intDate turns the
 * contact into CMContactDetailItem rows, and ContactItemAdapter picks a header, content or button
 * layout for each row from which fields are set. The row listeners and the callback share the same
 * contactsItem and cmContacts fields.
 */
package com.soldenor.mlplayer.hudong;

import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.OrientationHelper;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.view.SimpleDraweeView;
import com.soldenor.mlplayer.BaseActivity;
import com.soldenor.mlplayer.BaseFragment;
import com.soldenor.mlplayer.CMGlobal;
import com.soldenor.mlplayer.business.CMContacts;
import com.soldenor.mlplayer.business.IMCommon;
import com.soldenor.mlplayer.business.TContactsItem;
import com.soldenor.mlplayer.ui.recyclerview.XRecyclerView;
import com.soldenor.mlplayer.ui.recyclerview.itemDecoration.DividerItemDecoration;
import com.soldenor.mlplayer.utils.Utils;
import com.soldenor.zyhy.R;

import java.util.ArrayList;
import java.util.List;

public class CMPersonInfoFragment extends BaseFragment implements IMCommon.IMUpdateDataListener {
    /**
     * Bundle keys for the factory arguments. ARGS_TO holds a JID and ARGS_USERNAME holds a user
     * name. When ARGS_BE_CHAT is true, the send-message button closes this screen instead of
     * opening a new chat.
     */
    private final static String ARGS_TO = "ARGS_TO";
    private final static String ARGS_BE_CHAT = "ARGS_BE_CHAT";
    private final static String ARGS_USERNAME="ARGS_USERNAME";
    private ContactItemAdapter mAdapter = null;
    private RecyclerView mList = null;

    /**
     * Read from the arguments in onActivityCreated. Either one may be null, depending on which
     * factory built the fragment.
     */
    String mUserName =null;
    String mJid=null;

    private CMContacts cmContacts = null;
    /**
     * Contact being shown. It is null until OnUpdateDataFinish succeeds. intDate reads every field
     * from it, so intDate must not run while it is null.
     */
    private TContactsItem contactsItem;


    /**
     * One list row. The adapter picks the layout from these fields: a nonzero defImage makes a
     * header row; otherwise a non-null btnClickListener makes a button row; otherwise the row is a
     * content row. Content rows show their phone and SMS buttons only when the matching listener
     * is set.
     */
    public static class CMContactDetailItem {
        public String imageUrl = null;
        public int defImage = 0;

        public String sTitle;
        public String sContent;

        /**
         * 0 leaves the button layout's own background in place.
         */
        public int btnBackground = 0;

        public OnClickListener imageClickListener = null;
        public OnClickListener onClickListener = null;

        public OnClickListener phoneClickListener = null;
        public OnClickListener smsClickListener = null;
        public OnClickListener btnClickListener = null;
    }


    //通过Jid添加
    public static CMPersonInfoFragment newInstance(String to, boolean beChat) {
        // Builds a fragment that looks the contact up by JID, because no user name is stored.
        // Passing true for beChat makes the send-message row finish this screen rather than push a
        // chat.
        CMPersonInfoFragment f = new CMPersonInfoFragment();
        Bundle b = new Bundle();
        b.putString(ARGS_TO, to);
        b.putBoolean(ARGS_BE_CHAT,beChat);
        f.setArguments(b);
        return f;
    }

    //通过Username添加 beChat固定为false
    public static CMPersonInfoFragment newInstanceUserName(String username)
    {
        // ARGS_TO is not stored, so mJid stays null. onActivityCreated then requests the contact
        // by user name, and uses the JID request only if the name is empty.
        CMPersonInfoFragment f = new CMPersonInfoFragment();
        Bundle b = new Bundle();
        b.putString(ARGS_USERNAME, username);
        b.putBoolean(ARGS_BE_CHAT,false);
        f.setArguments(b);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View v = inflater.inflate(R.layout.ui_personinfo, container, false);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        /* 获取传递过来的用户名*/
        mUserName  = getArguments().getString(ARGS_USERNAME,null);

        /* 获取传递过来的Jid */
         mJid = getArguments().getString(ARGS_TO,null);



        setLeftBack();
        setMenu(0);
        setTitle(R.string.mycenter1);

        // Vertical, non-reversed list. Its rows only appear after intDate fills the adapter.
        mList = (RecyclerView) getView().findViewById(R.id.list);
        mList.addItemDecoration(new DividerItemDecoration(getActivity(),
                1, true, true));
        mList.setLayoutManager(new LinearLayoutManager(getActivity(), OrientationHelper.VERTICAL, false));

        mAdapter = new ContactItemAdapter();
        mList.setAdapter(mAdapter);


        // CMContacts is given this fragment, which implements IMUpdateDataListener.
        // OnUpdateDataFinish later reads the result back from it with get(0).
        cmContacts = new CMContacts(this);

        /* contactsItem为空*/
        if(null==contactsItem)
        {
            // 优先使用用户名请求
            if(!TextUtils.isEmpty(mUserName))
            {
                // TextUtils.isEmpty treats null and "" alike. For example, a fragment built with
                // newInstance has no user name, so mUserName is null and the JID branch runs.
                cmContacts.RequestByUserName(mUserName);
            } else
            {
                // 否则通过Jid请求
                cmContacts.RequestByJid(mJid);
            }

            // Paired with cancelWait in OnUpdateDataFinish, which runs whether the request
            // succeeds or fails.
            startWait();

        } else{
            // 已有联系人信息,直接显示
            intDate();

        }

        // Hidden unless the "hasInvi" property reads "true". Boolean.parseBoolean returns false
        // for null or any other text, so a missing property also hides the button.
        Button btnSend = (Button)getView().findViewById(R.id.save);
        boolean hasInvi = Boolean.parseBoolean(CMGlobal.getInstance().readPropertiesURL("hasInvi"));
        if(!hasInvi)
        {
            btnSend.setVisibility(View.GONE);
        }
    }

    /**
     * Rebuilds every row from contactsItem in a fixed order: header, email, mobile, phone, short
     * number, then the send-message button. Clearing first keeps repeated calls from duplicating
     * rows. Empty or null values show the justempty text and get no call listener, so the adapter
     * hides their buttons.
     */
    private void intDate()
    {
        mAdapter.clear();

        // The nonzero defImage is what makes the adapter render this row with the header layout.
        CMContactDetailItem item = new CMContactDetailItem();
        item.imageUrl = contactsItem.GetIcon();
        item.defImage = R.drawable.image_defuser_fg ;
        item.sTitle = Utils.splitFromFullname(contactsItem.GetName());
        item.sContent = getString(R.string.personinfo_dep) + contactsItem.GetDep();
        mAdapter.add(item);

        item = new CMContactDetailItem();
        item.sTitle = getString(R.string.mail);
        String email = contactsItem.GetEmail();
        if (email == null || email.equals("")) {
            email = getString(R.string.justempty);
        }
        item.sContent = email;
        mAdapter.add(item);

        item = new CMContactDetailItem();

        // Only a non-empty mobile number gets both call and SMS buttons. Both listeners read the
        // number from contactsItem again at click time rather than using this local, which may
        // have been replaced by the justempty text.
        String moble = contactsItem.GetMobilenumber();
        if (moble != null && !moble.equals("")) {
            item.phoneClickListener = new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (null != cmContacts && null != contactsItem) {
                        // Each call or SMS first records the contact as a recent contact, then
                        // hands the number to CMGlobal.
                        cmContacts.addRecentContact(contactsItem);
                    }

                    CMGlobal.getInstance().MakeCall(getActivity(), contactsItem.GetMobilenumber());
                }
            };
            item.smsClickListener = new OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (null != cmContacts && null != contactsItem) {
                        cmContacts.addRecentContact(contactsItem);
                    }

                    CMGlobal.getInstance().OpenSMSG(getActivity(), contactsItem.GetMobilenumber());
                }
            };
        } else {
            moble = getString(R.string.justempty);

        }


        item.sTitle = getString(R.string.mobilenum);
        item.sContent = moble;
        mAdapter.add(item);

        item = new CMContactDetailItem();
        // The landline row gets a call button but never an SMS button.
        String phone = contactsItem.GetPhonenumber();
        if (phone != null && !phone.equals("")) {
            item.phoneClickListener = new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (null != cmContacts && null != contactsItem) {
                        cmContacts.addRecentContact(contactsItem);
                    }

                    CMGlobal.getInstance().MakeCall(getActivity(), contactsItem.GetPhonenumber());
                }
            };
        } else {
            phone = getString(R.string.justempty);

        }
        item.sTitle = getString(R.string.phone);
        item.sContent = phone;
        mAdapter.add(item);

        item = new CMContactDetailItem();
        // The short-number row works like the landline row: call only, and only when the number is
        // non-empty.
        String shortNum = contactsItem.GetShortnumber();
        if (shortNum != null && !shortNum.equals("")) {
            item.phoneClickListener = new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (null != cmContacts && null != contactsItem)
                        cmContacts.addRecentContact(contactsItem);
                    CMGlobal.getInstance().MakeCall(getActivity(), contactsItem.GetShortnumber());
                }
            };
        } else {
            shortNum = getString(R.string.justempty);
        }
        item.sTitle = getString(R.string.shortNum);
        item.sContent = shortNum;
        mAdapter.add(item);

        // No defImage but a btnClickListener, so getItemViewType returns VIEW_TYPE_BOTTOM and the
        // title becomes the button text.
        item = new CMContactDetailItem();
        item.sTitle = getString(R.string.send_msg);
        item.btnClickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                // When ARGS_BE_CHAT is true, the screen simply finishes. Otherwise the listener
                // calls CMUser.getOrCreateFromDB with the contact and adds it as a recent contact
                // only if cmContacts does not already hold it. It then pushes a chat fragment for
                // the contact's JID onto the activity's detail area.
                if (getArguments().getBoolean(ARGS_BE_CHAT) == true) {
                    finish();
                } else {// 跳转到ChatFragment
                    CMUser.getOrCreateFromDB(contactsItem);

                    if (!cmContacts.isAdded(contactsItem))
                        cmContacts.addRecentContact(contactsItem);

                    CMChatFragment f = CMChatFragment.newInstance(0, contactsItem.GetJid(), null);
                    ((BaseActivity) getActivity()).PushFragmentToDetails(f);
                }
            }
        };
        mAdapter.add(item);



        // A full refresh, because the whole row list was replaced.
        mAdapter.notifyDataSetChanged();
        // Runs a relayout after the current frame. The fragment's view may be gone by the time
        // this runs, hence the getView null check.
        mList.post(new Runnable() {
            @Override
            public void run() {
                if(getView()!=null)
                {
                    mList.requestLayout();
                }
            }
        });
    }

    /**
     * Holds the detail rows and maps each one to one of three layouts. Rows are only changed
     * through clear and add, and the caller must call notifyDataSetChanged afterward.
     */
    public static class ContactItemAdapter extends RecyclerView.Adapter<XRecyclerView.ViewHolder> {
        public static final int VIEW_TYPE_HEAD = 1; // header
        public static final int VIEW_TYPE_BOTTOM = 3; //footer
        public static final int VIEW_TYPE_CONTENT = 2;
        /**
         * Row data, separate from the fragment's RecyclerView field of the same name.
         */
        List<CMContactDetailItem> mList = null;

        public ContactItemAdapter() {
            mList = new ArrayList<CMContactDetailItem>();

        }

        public void clear() {
            mList.clear();
        }

        public void add(CMContactDetailItem item) {
            mList.add(item);
        }

        /**
         * Throws IndexOutOfBoundsException for a position outside the list.
         */
        public CMContactDetailItem getItem(int position) {
            return mList.get(position);
        }

        @Override
        public XRecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            XRecyclerView.ViewHolder holder = null;
            View v = null;

            if (viewType == VIEW_TYPE_HEAD) {
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.li_info_head, parent, false);
                holder = new HeadViewHolder(v);
            } else if (viewType == VIEW_TYPE_BOTTOM) {
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.li_info_bottom, parent, false);
                holder = new BottomViewHolder(v);
            } else {
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.li_info_content, parent, false);
                holder = new ContentViewHolder(v);
            }

            return holder;
        }

        @Override
        public int getItemViewType(int position) {
            CMContactDetailItem item = getItem(position);
            // The order of checks matters: a row with both a defImage and a btnClickListener is
            // treated as a header.
            if (item.defImage != 0) {
                return VIEW_TYPE_HEAD;
            } else if (item.btnClickListener != null) {
                return VIEW_TYPE_BOTTOM;
            } else {
                return VIEW_TYPE_CONTENT;
            }
        }

        @Override
        public void onBindViewHolder(XRecyclerView.ViewHolder holder, int position) {
            CMContactDetailItem item = getItem(position);

            // The holder's class decides the binding. It always matches the view type that
            // getItemViewType gave for the same row.
            if (holder instanceof HeadViewHolder) {
                HeadViewHolder vholder = (HeadViewHolder) holder;
                vholder.textTitle.setText(item.sTitle);
                vholder.textDetail.setText(item.sContent);

                // A row without onClickListener is not clickable and hides its arrow.
                if (item.onClickListener == null) {
                    vholder.itemView.setClickable(false);
                    vholder.arrowRight.setVisibility(View.GONE);
                } else {
                    vholder.itemView.setClickable(true);
                    vholder.itemView.setOnClickListener(item.onClickListener);

                }

                if (item.imageClickListener != null) {
                    vholder.imageView.setClickable(true);
                    vholder.imageView.setOnClickListener(item.imageClickListener);
                } else {
                    vholder.imageView.setClickable(false);
                }

                // The defImage drawable is fit-centered as a placeholder, shown until the image at
                // imageUrl loads.
                vholder.imageView.getHierarchy().setPlaceholderImage(vholder.itemView.getContext().getResources().getDrawable(item.defImage),
                        ScalingUtils.ScaleType.FIT_CENTER);
                vholder.imageView.setImageURI(Uri.parse(item.imageUrl), vholder.itemView.getContext());

            } else if (holder instanceof BottomViewHolder) {
                BottomViewHolder vholder = (BottomViewHolder) holder;
                vholder.button.setText(item.sTitle);

                if (item.btnBackground != 0) {
                    vholder.button.setBackgroundResource(item.btnBackground);
                }
                vholder.button.setOnClickListener(item.btnClickListener);

            } else {
                ContentViewHolder vholder = (ContentViewHolder) holder;
                vholder.textTitle.setText(item.sTitle);
                vholder.textDetail.setText(item.sContent);

                if (item.onClickListener == null) {
                    vholder.itemView.setClickable(false);
                    vholder.arrowRight.setVisibility(View.GONE);
                } else {
                    vholder.itemView.setClickable(true);
                    vholder.itemView.setOnClickListener(item.onClickListener);

                }

                // Visibility is set in both branches because holders are recycled. A holder reused
                // from a row with buttons must hide them again.
                if (item.phoneClickListener != null) {
                    vholder.btnPhone.setVisibility(View.VISIBLE);
                    vholder.btnPhone.setOnClickListener(item.phoneClickListener);
                } else {
                    vholder.btnPhone.setVisibility(View.GONE);
                }

                if (item.smsClickListener != null) {
                    vholder.btnSms.setVisibility(View.VISIBLE);
                    vholder.btnSms.setOnClickListener(item.smsClickListener);
                } else {
                    vholder.btnSms.setVisibility(View.GONE);
                }
            }
        }

        @Override
        public int getItemCount() {
            return mList.size();
        }

        public static class BottomViewHolder extends XRecyclerView.ViewHolder {
            /**
             * Bound to the same R.id.save view id that the fragment layout uses for its own
             * button.
             */
            Button button = null;

            public BottomViewHolder(View itemView) {
                super(itemView);
                this.button = (Button) itemView.findViewById(R.id.save);
            }
        }

        public static class ContentViewHolder extends XRecyclerView.ViewHolder {
            TextView textTitle;
            TextView textDetail;
            ImageView arrowRight;
            ImageButton btnPhone;
            ImageButton btnSms;

            public int itemHeight = 0;

            public ContentViewHolder(View itemView) {
                super(itemView);
                this.textTitle = (TextView) itemView.findViewById(R.id.textTitle);
                this.textDetail = (TextView) itemView.findViewById(R.id.textDetail);
                this.arrowRight = (ImageView) itemView.findViewById(R.id.arrowRight);
                this.btnPhone = (ImageButton) itemView.findViewById(R.id.phone);
                this.btnSms = (ImageButton) itemView.findViewById(R.id.sms);
            }
        }

        public static class HeadViewHolder extends XRecyclerView.ViewHolder {
            TextView textTitle;
            TextView textDetail;
            SimpleDraweeView imageView;
            ImageView arrowRight;

            public HeadViewHolder(View itemView) {
                super(itemView);
                this.textTitle = (TextView) itemView.findViewById(R.id.textTitle);
                this.textDetail = (TextView) itemView.findViewById(R.id.textDetail);
                this.imageView = (SimpleDraweeView) itemView.findViewById(R.id.imageView);
                this.arrowRight = (ImageView) itemView.findViewById(R.id.arrowRight);

            }
        }

    }

    /**
     * Progress is ignored. Only the finish callback changes the screen.
     */
    @Override
    public void OnUpdateDataProgress(int nPercent) {

    }

    @Override
    public void OnUpdateDataFinish(int Result) {
        // The callback may arrive after the fragment has left its activity. In that case no UI
        // work is done, including cancelWait.
        if(getActivity()==null)
            return;
        cancelWait();

        // Result 0 means success, and the first contact loaded by cmContacts becomes the one
        // shown. showCallbackMsg then reports the result code in every case.
        if (Result == 0) {
            /* 赋值*/
               contactsItem = cmContacts.get(0);

               intDate();
        }

        showCallbackMsg(Result);
    }
}
