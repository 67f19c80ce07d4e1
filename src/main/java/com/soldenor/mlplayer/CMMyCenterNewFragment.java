/*
 * Personal-center screen showing the avatar, full name and a list of profile rows, all read from
 * the shared CMMyInfo instance. Tapping the avatar opens an album picker through GetPictureUtils.
 * selectPicFinish passes the chosen photo to imageUpload, which uploads it with this fragment as
 * the listener. After a successful upload, OnRequestFinish asks myInfo to reload its data, and
 * OnUpdateDataFinish then pushes the new head image to the chat list and redraws the screen. The
 * row titles come from a string-resource array. Only the title and points rows are clickable; each
 * opens a web page in CMWmlMycenterFragment.
 */
package com.soldenor.mlplayer;

import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.soldenor.mlplayer.business.CMGeneral;
import com.soldenor.mlplayer.business.CMMyInfo;
import com.soldenor.mlplayer.business.IMCommon;
import com.soldenor.mlplayer.hudong.CMChatList;
import com.soldenor.mlplayer.photopicker.entity.Photo;
import com.soldenor.mlplayer.ui.recyclerview.XRecyclerView;
import com.soldenor.mlplayer.ui.recyclerview.itemDecoration.DividerItemDecoration;
import com.soldenor.mlplayer.utils.GetPictureUtils;
import com.soldenor.zyhy.R;

import java.io.File;

/**
 * 个人中心界面 点击头像更换头像 点击详情,或点击积分进入对应界面
 *
 */
public class CMMyCenterNewFragment extends BaseFragment implements
        IMCommon.IMUpdateDataListener, IMCommon.IMSimpleResultListener, GetPictureUtils.OnSelectPicFinishListener {
    /**
     * The same instance that GetInstance returns everywhere; this fragment sets itself as listener
     * on it before each request it starts.
     */
    private CMMyInfo myInfo = CMMyInfo.GetInstance();
    private RecyclerView listview;
    private MyCenterAdapter mAdapter = null;
    private SimpleDraweeView headImg;
    TextView textFullName = null;

    public static CMMyCenterNewFragment newInstance() {
        CMMyCenterNewFragment f = new CMMyCenterNewFragment();
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.ui_myinfo_center, container, false);
        return v;
    }

    @Override
    public void onDestroyView() {
        // The picker is dropped with the view; the next avatar tap creates a new one.
        if (mGetPic != null) {
            mGetPic = null;
        }
        // Cancels any request on the shared myInfo before the view goes away; the result callbacks
        // below also check getView() for null.
        if (myInfo != null) {
            myInfo.Cancel();
        }
        // Setting the adapter to null before dropping the reference detaches the RecyclerView from
        // the adapter.
        if (listview != null) {
            listview.setAdapter(null);
            listview = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setLeftBack();
        setTitle(getString(R.string.mycenter1));
        textFullName = (TextView) getView().findViewById(R.id.fullName);
        headImg = (SimpleDraweeView) getView().findViewById(R.id.headimage);

        listview = (RecyclerView) getView().findViewById(R.id.list);
        mAdapter = new MyCenterAdapter();
        listview.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        listview.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL, true, true));
        listview.setAdapter(mAdapter);
        // Fills the name, avatar and rows from whatever myInfo holds at this moment; no fetch is
        // started here.
        updateView();
        headImg.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The picker is created on the first tap and reused afterwards; this fragment
                // receives the chosen photo through selectPicFinish.
                if (mGetPic == null) {
                    mGetPic = new GetPictureUtils(getActivity(),
                            CMMyCenterNewFragment.this);
                }
                mGetPic.getPicWithAlbum(true);
            }
        });
    }

    private GetPictureUtils mGetPic = null;

    public void imageUpload(Photo photo) {
        String path = photo.getPath();
        Log.e("111111", "filepath:" + path + " length:" + new File(path).length());
        // Cancelling first and then setting the listeners ensures that this fragment receives the
        // upload result through OnRequestFinish.
        myInfo.Cancel();
        myInfo.SetListener(CMMyCenterNewFragment.this,
                CMMyCenterNewFragment.this);
        myInfo.UpheadPhoto(path);
        startWait();
    }



    public void updateView() {
        // The avatar is set only once myInfo reports its data as fetched, while the name is set
        // either way.
        if (myInfo.isFetched() && headImg != null) {
            headImg.setImageURI(Uri.parse(myInfo.GetHeadimage()));
        }
        textFullName.setText(CMMyInfo.GetInstance().GetFullName());
        mAdapter.notifyDataSetChanged();
    }

    /**
     * 上传头像操作完返回
     */
    @Override
    public void OnRequestFinish(int Result) {
        // Results that arrive after the view is destroyed are ignored. On success the data is
        // reloaded so that the new head image URL arrives through OnUpdateDataFinish.
        if (getView() != null) {
            if (Result == 0) {
                toastShow(R.string.uploadheadsuccess);
                setMenu(0);
                myInfo.SetListener(this, this);
                myInfo.UpdateData();
            }
            showCallbackMsg(Result);
        }
    }

    /**
     * 更新个人数据回调
     */
    @Override
    public void OnUpdateDataProgress(int nPercent) {

    }

    @Override
    public void OnUpdateDataFinish(int Result) {
        if (getView() != null) {
            // The rows are redrawn even on failure; only a successful update changes the chat-list
            // icon and the avatar.
            mAdapter.notifyDataSetChanged();
            if (Result == 0) {
                CMChatList.getInstance().updateMeIcon(myInfo.GetHeadimage());
                updateView();
            }
            showCallbackMsg(Result);
        }
    }

    @Override
    public void selectPicFinish(int code, Photo photo) {
        imageUpload(photo);
    }

    /**
     * Each row is identified by the string resource id of its title, taken in order from
     * R.array.myinfo_list. The adapter is also the click listener for the clickable rows.
     */
    public class MyCenterAdapter extends RecyclerView.Adapter<ViewApp> implements XRecyclerView.OnItemClickListener {
        private static final int VIEW_TYPE_ENABLE_CLICK = 1;
        private static final int VIEW_TYPE_DISABLE_CLICK = 2;

        int[] titles = null;

        public MyCenterAdapter() {
            // The ids are copied into a plain int array so the TypedArray can be recycled at once;
            // an entry that is not a resource reads as 0.
            TypedArray array = getResources().obtainTypedArray(R.array.myinfo_list);
            titles = new int[array.length()];
            for (int i = 0; i < titles.length; i++) {
                titles[i] = array.getResourceId(i, 0);
            }
            array.recycle();
        }

        @Override
        public ViewApp onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.li_center, parent, false);
            // Only holders of the clickable view type get this adapter as their listener, so taps
            // on other rows do nothing.
            ViewApp holder = new ViewApp(v, viewType == VIEW_TYPE_ENABLE_CLICK ? MyCenterAdapter.this : null);
            return holder;
        }

        @Override
        public void onBindViewHolder(ViewApp holder, int position) {
            int strId = getItem(position);
            holder.txt.setText(strId);
            String value = null;
            // The title id selects which myInfo field is shown. Ids not listed here leave value
            // null, so those rows show the workname fallback text.
            switch (strId) {
                case R.string.gender:
                    value = myInfo.GetSex();
                    break;
                case R.string.jobnum:
                    if (TextUtils.isEmpty(myInfo.GetPosition())) {
                        value = getString(R.string.workname);
                    } else {
                        // Joins position and department, so position "Engineer" with department
                        // "R&D" shows "Engineer(R&D)"; an empty position shows the fallback
                        // instead.
                        value = myInfo.GetPosition() + "(" +
                                myInfo.GetDep() + ")";
                    }
                    break;
                case R.string.mtitle:
                    value = myInfo.GetTitle();
                    break;
                case R.string.credit_d:
                    value = String.valueOf(myInfo.GetCredit());
                    break;
                case R.string.values:
                    value = String.valueOf(myInfo.GetIntegral());
                    break;
                default:
                    break;
            }
            if (TextUtils.isEmpty(value)) {
                holder.value.setText(getString(R.string.workname));
            } else {
                holder.value.setText(value);
            }

            // The arrow appears only on clickable rows. INVISIBLE keeps its space so the value
            // text lines up across all rows.
            if (getItemViewType(position) == VIEW_TYPE_ENABLE_CLICK) {
                holder.right.setVisibility(View.VISIBLE);
            } else {
                holder.right.setVisibility(View.INVISIBLE);
            }
        }

        public int getItem(int position) {
            return titles[position];
        }

        @Override
        public int getItemViewType(int position) {
            int strId = getItem(position);
            // Only the title and points rows are clickable; getItemViewType and onCreateViewHolder
            // rely on this split.
            switch (strId) {
                case R.string.mtitle:
                case R.string.values:
                    return VIEW_TYPE_ENABLE_CLICK;
                default:
                    return VIEW_TYPE_DISABLE_CLICK;
            }
        }

        @Override
        public int getItemCount() {
            return titles.length;
        }

        @Override
        public void onItemClick(View v, int position) {
            int pItem = mAdapter.getItem(position);
            // The title row navigates only when the detail URL is non-empty. The URL passes
            // through FormatUrlBySID before the page is pushed onto the host activity's detail
            // area.
            if (pItem == R.string.mtitle) {
                String strUrl = myInfo.GetDetailUrl();
                String strUrlp = myInfo.GetRankUrl();
                if (!strUrl.equals("")) {
                    CMGeneral wml = new CMGeneral();
                    strUrl = wml.FormatUrlBySID(strUrl);
                    strUrlp = wml.FormatUrlBySID(strUrlp);
                    CMWmlMycenterFragment fragment = CMWmlMycenterFragment.newInstance(strUrl);
                    ((BaseActivity) getActivity()).PushFragmentToDetails(fragment);
                }
            } else if (pItem == R.string.values) {
                // The points row opens its URL with no empty check, after the same FormatUrlBySID
                // step.
                CMGeneral general = new CMGeneral();
                BaseFragment fragment;
                fragment = CMWmlMycenterFragment.newInstance(
                        general.FormatUrlBySID(myInfo.GetIntegralUrl()));
                ((BaseActivity) getActivity()).PushFragmentToDetails(fragment);
            }
        }
    }

    /**
     * Holder for one profile row; a click listener is attached only when one is passed in.
     */
    public static class ViewApp extends XRecyclerView.ViewHolder {
        TextView txt;
        ImageView right;
        TextView value;

        public ViewApp(View itemView, XRecyclerView.OnItemClickListener onItemClickListener) {
            super(itemView);
            txt = ((TextView) itemView.findViewById(R.id.text));
            value = ((TextView) itemView.findViewById(R.id.value));
            right = (ImageView) itemView.findViewById(R.id.rightimage);
            if (onItemClickListener != null) {
                setOnItemClickListener(onItemClickListener);
            }
        }
    }
}
