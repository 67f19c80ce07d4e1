/*
 * Lists the applications of one CMCategory entry, chosen by the "index" argument, as vertical
 * lists stacked in one layout, with one list per run of consecutive items that share a group ID.
 * Before grouping, child items whose type contains "setting" or "feedback" are removed from the
 * category item itself. Each row shows a title, an icon and a badge: a pending count for survey,
 * exam and train_signin types that hides once the row is clicked, "NEW" for coursewetools until
 * its first click is saved in preferences, and the unread chat count for interaction. Lists
 * refresh on resume and when CMUnDone reports an update, and a click either pushes the matching
 * fragment or launches an external app.
 */
package com.soldenor.mlplayer;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.soldenor.mlplayer.business.CMCategory;
import com.soldenor.mlplayer.business.CMCategoryItem;
import com.soldenor.mlplayer.business.CMMyInfo;
import com.soldenor.mlplayer.business.CMUnDone;
import com.soldenor.mlplayer.business.IMCommon;
import com.soldenor.mlplayer.hudong.CMChatList;
import com.soldenor.mlplayer.ui.recyclerview.XRecyclerView;
import com.soldenor.mlplayer.ui.recyclerview.itemDecoration.DividerItemDecoration;
import com.soldenor.mlplayer.utils.Utils;
import com.soldenor.zyhy.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CMApplicationFragment extends BaseFragment implements IMCommon.IMUpdateDataListener {

	/**
	 * Category entry chosen by index in onCreate. When it is null, onActivityCreated does nothing.
	 */
	private CMCategoryItem mItem = null;
	private List<ApplicationAdapter> mAdapterList = null;
	/**
	 * Mirrors the "app_wt" preference. It stays true until the coursewetools row is first clicked
	 * and drives the "NEW" badge.
	 */
	private boolean mfirst = true;
	private SharedPreferences preference = null;

	CMMyInfo mInfo = CMMyInfo.GetInstance();

	/**
	 * Types clicked during this fragment's life; a true entry hides that type's count badge. The
	 * map is kept in memory only and is created once, so it survives repeated onActivityCreated
	 * calls.
	 */
	HashMap<String, Boolean> clickMap = null;
	LinearLayout contentLayout = null;

	public static CMApplicationFragment newInstance(int index) {
		CMApplicationFragment f = new CMApplicationFragment();
		Bundle bd = new Bundle();
		bd.putInt("index", index);
		f.setArguments(bd);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CMCategory pCat = CMCategory.GetInstance();
		mItem = pCat.get(getArguments().getInt("index"));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.ui_application, container, false);
		return v;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		if (mItem != null) {
			String sTitle = mItem.GetTitle();
			if(clickMap == null){
				clickMap = new HashMap<String, Boolean>();
			}
			setTitle(sTitle);
			setMenu(0);
			if (getActivity() instanceof CMMainUI) {
				// set header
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
			preference = getActivity().getSharedPreferences("wenew", Context.MODE_PRIVATE);
			mfirst = preference.getBoolean("app_wt", true);

			contentLayout = (LinearLayout) getView().findViewById(R.id.contentLayout);
			mAdapterList = new ArrayList<>();

			int count = mItem.GetItemCount();
			// Walks backwards so that Remove(i) cannot shift the indices of items not yet visited.
			// Removal changes the shared category entry, so removed items are already gone on
			// later visits.
			for (int i = count - 1; i >= 0; i--) {
				CMCategoryItem pItem = (CMCategoryItem) mItem.GetItem(i);
				if (pItem != null) {
					String type = pItem.GetType();
					if (type.contains("setting") || type.contains("feedback")) {
						mItem.Remove(i);
					}
				}
			}
			// A new adapter starts at the first item and wherever the group ID differs from the
			// previous item's. For example, group IDs 1,1,2,1 give three lists holding 2, 1 and 1
			// items; only consecutive runs merge.
			for (int i = 0, count1 = mItem.GetItemCount(); i < count1; i++) {
				CMCategoryItem pItem = (CMCategoryItem) mItem.GetItem(i);
				if(mItem != null && i > 0){
					CMCategoryItem prevItem = (CMCategoryItem) mItem.GetItem(i-1);
					int preGroupID = prevItem.GetGroupID();
					if(preGroupID != pItem.GetGroupID()){
						ApplicationAdapter adapter = new ApplicationAdapter(getActivity());
						mAdapterList.add(adapter);
					}
				}else{
					ApplicationAdapter adapter = new ApplicationAdapter(getActivity());
					mAdapterList.add(adapter);
				}
				mAdapterList.get(mAdapterList.size()-1).Add(pItem);
			}


			for (ApplicationAdapter adapter : mAdapterList) {
				// Each adapter gets its own inflated RecyclerView, appended to contentLayout in
				// group order.
				RecyclerView listView = (RecyclerView) LayoutInflater.from(getActivity()).inflate(R.layout.ui_application_list, contentLayout, false);
				listView.setLayoutManager(new LinearLayoutManager(getActivity(),LinearLayoutManager.VERTICAL, false));
				Rect rect = new Rect();
				rect.set(getResources().getDimensionPixelOffset(R.dimen.application_divider_leftmargin),0,0,0);
				listView.addItemDecoration(new DividerItemDecoration(getActivity(), 1,true,true,R.id.text));
				listView.setAdapter(adapter);
				contentLayout.addView(listView);
			}

			// 第一次加载时要更新列表
			CMUnDone unDone = CMUnDone.GetInstance();
			// Registers for update callbacks but fetches only when no data is loaded yet. Existing
			// data is reused, and OnUpdateDataFinish refreshes the lists.
			unDone.SetListener(this);
			if(unDone.size()==0)
				unDone.GetUnDone();


		}
	}

	@Override
	public void onResume() {
		super.onResume();
		notifyDataSetChangedAll();
	}

	public void notifyDataSetChangedAll()
	{
		// These checks make the refresh a no-op before onActivityCreated builds the adapters or
		// after the view is destroyed.
		if(getView() != null && mAdapterList != null && mAdapterList.size()>0){
			for(ApplicationAdapter adapter : mAdapterList){
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Returns true only when PackageManager finds the package; a null or empty name gives false
	 * without a lookup.
	 */
	public boolean checkApkExist(String packageName) {
		if (packageName == null || "".equals(packageName))
			return false;
		try {
			getActivity().getPackageManager().getApplicationInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	@Override
	public void OnUpdateDataProgress(int nPercent) {

	}   

	@Override
	public void OnUpdateDataFinish(int Result)
	{
		if(getView() != null)
		{
			notifyDataSetChangedAll();
		}
	}
		
	
	public static class ViewApp  extends XRecyclerView.ViewHolder {
        TextView txt;
        ImageView icon;
		TextView value;

        public ViewApp(View itemView, XRecyclerView.OnItemClickListener onItemClickListener) {
            super(itemView);
			txt = (TextView) itemView.findViewById(R.id.text);
			icon = (ImageView) itemView.findViewById(R.id.leftimage);
            value = (TextView) itemView.findViewById(R.id.value);
            setOnItemClickListener(onItemClickListener);
        }
    }

	public class ApplicationAdapter extends RecyclerView.Adapter<ViewApp>  implements XRecyclerView.OnItemClickListener{

		private List<CMCategoryItem> appList = null;

		public ApplicationAdapter(Context context) {
			appList = new ArrayList<>();
		}

		/**
		 * Notifies after every add, so rows appear as grouping fills each adapter.
		 */
		public void Add(CMCategoryItem item) {
			appList.add(item);
			notifyDataSetChanged();
		}

		@Override
		public ViewApp onCreateViewHolder(ViewGroup parent, int viewType) {
			View v = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.li_application, parent, false);
			return new ViewApp(v,this);
		}

		@Override
		public void onBindViewHolder(ViewApp holder, int position) {
			CMCategoryItem pItem = (CMCategoryItem) getItem(position);

			String txt = pItem.GetTitle();
			int drawable = Utils.getDrawableId(Utils.DrawType.TypeApp, pItem.GetType());
			String sType = pItem.GetType();

			int undo = 0;
			// The click flag is looked up before sType is null-checked; a HashMap accepts a null
			// key, so this lookup does not fail.
			Boolean b = clickMap.get(sType);
			if(sType != null){
				if(sType.contains("survey")){
					undo = pItem.GetCount();
					if(b!=null && b){
						undo = 0;
					}
				}else if(sType.contains("exam")){
					undo = pItem.GetCount();
					if(b!=null && b){
						undo = 0;
					}
				}else if(sType.contains("coursewetools")){
					if(mfirst){
						// -1 is a marker value that the badge code below shows as "NEW".
						undo = -1;
					}
				}else if(sType.contains("train_signin")){
					undo = pItem.GetCount();
					if(b!=null && b){
						undo = 0;
					}
				}else if(sType.contains("interaction")){
					undo = CMChatList.getInstance().getUnreadCount();
				}
				if (drawable != 0) {
					holder.icon.setImageResource(drawable);
				}
			}


			// A count of 0 hides the badge, -1 shows "NEW", and larger values are capped, so 150
			// shows "99+".
			if (undo == 0) {
				holder.value.setVisibility(View.GONE);
			} else if (undo == -1) {
				holder.value.setText("NEW");
				holder.value.setVisibility(View.VISIBLE);
			} else {
				holder.value.setText(undo > 99 ? "99+" : String.valueOf(undo));
				holder.value.setVisibility(View.VISIBLE);
			}

			holder.txt.setText(txt);
		}

		/**
		 * Refreshes the item through CMCategory on every access, so binding and clicks both see
		 * its state as of that call.
		 */
		public Object getItem(int position) {
			CMCategoryItem item = appList.get(position);
			CMCategory.GetInstance().Refresh(item);
			return item;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getItemCount() {
			return appList.size();
		}

		@Override
		public void onItemClick(View v, int position) {
			CMCategoryItem pItem = (CMCategoryItem) getItem(position);
			if (pItem != null)
			{
				Bundle bd = new Bundle();
				String str = pItem.GetType();
				// Marks the type as clicked before the target is chosen; its badge disappears on
				// the next refresh, such as onResume.
				clickMap.put(str,true);
				BaseFragment fragment = Utils.getFragmentWithFlag(str, pItem);
				if(str.contains("coursewetools"))
				{
					// Package name and action come from properties. When that package is
					// installed, the app is started by that action with the CMGlobal map as
					// extras, and the method returns without pushing a fragment; otherwise
					// CMWeToolsFragment opens with the row title.
					String strpackgagename = CMGlobal.getInstance().readPropertiesURL("wePackage");
					String toWE = CMGlobal.getInstance().readPropertiesURL("weAction");
					// The preference is written only once, but mfirst is cleared on every such
					// click, so the "NEW" badge goes away whichever path follows.
					if (mfirst) {
						preference.edit().putBoolean("app_wt", false).apply();
					}
					mfirst = false;
					if (checkApkExist(strpackgagename)) {
						Intent intent = new Intent(toWE);
						intent.addCategory(Intent.CATEGORY_DEFAULT);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						Map<String, String> map = CMGlobal.getInstance().createMapForWE();
						Bundle bundle = new Bundle();
						bundle.putSerializable("message", (Serializable) map);
						intent.putExtras(bundle);
						intent.putExtra("hasAuth", true);
						startActivity(intent);
						return;
					} else {
						bd.putString("title", pItem.GetTitle());
						fragment = CMWeToolsFragment.newInstance(bd);
					}
				}
				// Types that map to no fragment leave the click with no visible effect apart from
				// the click mark.
				if(fragment!= null){
					((BaseActivity) getActivity()).PushFragmentToDetailsWithPopAll(fragment);
				}
			}
		}
	}

}
