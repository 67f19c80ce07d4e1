/*
 * Lists recently browsed items grouped by publish date, with each row drawn as a head, normal or
 * cut row, a date label, an optional year header and a spacer line. MyAdapter creates
 * CMRecentContent lazily on the first refresh and passes itself as listener; Update loads,
 * RequestMore pages, and OnUpdateDataFinish ends loading and reports the result. A row's type
 * comes from comparing its publish date with the previous row's, and binding uses the type and the
 * next row's date to pick spacing. onDestroyView cancels the handler's pending work.
 */
package com.soldenor.mlplayer;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.soldenor.mlplayer.business.CMContenthandler;
import com.soldenor.mlplayer.business.CMRecentContent;
import com.soldenor.mlplayer.business.IMCommon;
import com.soldenor.mlplayer.business.TBrowserItem;
import com.soldenor.mlplayer.ui.FlowLayout;
import com.soldenor.mlplayer.ui.recyclerview.XRecyclerView;
import com.soldenor.mlplayer.utils.Utils;
import com.soldenor.zyhy.R;

import java.text.SimpleDateFormat;
import java.util.Date;

public class CMRecentContentFragment extends BaseFragment {
	private MyAdapter mAdapter = null;
	private XRecyclerView mlistView = null;
	/**
	 * Stays null until the first refresh calls LoadData, so getItemCount is 0 and hasMore is false
	 * before then.
	 */
	private CMContenthandler mContenthandler = null;

	public static CMRecentContentFragment newInstance(String title) {
		CMRecentContentFragment f = new CMRecentContentFragment();
		Bundle b = new Bundle();
		b.putString("title", title);
		f.setArguments(b);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.ui_recycler, container, false);

		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		Bundle extras = getArguments();
		if (extras != null) {
			setTitle(extras.getString("title"));
		}
		// 通用变量
		setLeftBack();
		setMenu(0);
		if (mAdapter == null) {
			mAdapter = new MyAdapter();
		}

		// 页面变量
		mlistView = (XRecyclerView) getView().findViewById(R.id.xRecyclerView);
		mlistView.addItemDecoration(null);
		mlistView.setAdapter(mAdapter);
		mlistView.setmIXListViewListener(mAdapter);
		mlistView.setEnableAnim(false);
		// Posted so the first refresh runs after layout; the null check skips it if the view was
		// destroyed first.
		getView().post(new Runnable() {
			@Override
			public void run() {
				if (mlistView != null) {
					mlistView.refreshData();
				}
			}
		});
	}

	@Override
	protected void emptyRefresh() {
		super.emptyRefresh();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Cancels the handler's outstanding request once the view is torn down.
		if (mContenthandler != null) {
			mContenthandler.Cancel();
		}
	}

	public class MyAdapter extends RecyclerView.Adapter<ViewHolder> implements
			IMCommon.IMUpdateDataListener, XRecyclerView.IXListViewListener {

		/**
		 * Row kinds returned by getItemViewType; onCreateViewHolder picks a layout for each.
		 */
		public static final int VIEW_TYPE_HEAD = 1;
		public static final int VIEW_TYPE_NORMAL = 2;
		public static final int VIEW_TYPE_CUT = 3;
		// 当前时间
		private String[] date = null;

		/**
		 * Splits today's yyyy-MM-dd into year, month and day strings once, so "today" and
		 * "yesterday" are measured from when the adapter was built.
		 */
		public MyAdapter() {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			date = sdf.format(new Date()).split("-");
		}

		/**
		 * The cast holds because LoadData is the only place that assigns the handler, and it
		 * always assigns a CMRecentContent.
		 */
		public void LoadData() {
			if (mContenthandler == null) {
				mContenthandler = new CMRecentContent(this);
			}

			CMRecentContent mRecent = (CMRecentContent) mContenthandler;
			mRecent.Update();
		}

		// Create new views
		@Override
		public ViewHolder onCreateViewHolder(ViewGroup parent,
				int viewType) {
			// create a new view

			View view;
			// Any type other than head or normal gets the cut layout.
			if (viewType == VIEW_TYPE_HEAD) {
				view = LayoutInflater
						.from(parent.getContext())
						.inflate(R.layout.li_course_recent_head, parent, false);
			} else if (viewType == VIEW_TYPE_NORMAL) {
				view = LayoutInflater.from(parent.getContext()).inflate(
						R.layout.li_course_recent, parent, false);
			} else {
				view = LayoutInflater.from(parent.getContext()).inflate(
						R.layout.li_course_recent_cut, parent, false);
			}
			ViewHolder vh = new ViewHolder(view, viewType);
			return vh;
		}

		public TBrowserItem getItem(int position) {
			return (TBrowserItem) mContenthandler.get(position);
		}

		/**
		 * Row 0 is always a head; a later row becomes a head when Utils.compileWithYear returns
		 * false for it and the previous row, and otherwise it is normal if both date strings are
		 * equal and cut if they differ.
		 */
		@Override
		public int getItemViewType(int position) {
			int itemViewType = VIEW_TYPE_HEAD;
			if (position != 0) {
				String datePrev = getItem(position - 1).GetPubdate();
				String dateLater = getItem(position).GetPubdate();
				if (Utils.compileWithYear(datePrev, dateLater)) {
					itemViewType = datePrev.equals(dateLater) ? VIEW_TYPE_NORMAL
							: VIEW_TYPE_CUT;
				}
			}
			return itemViewType;
		}

		// Replace the contents of a view (invoked by the layout manager)
		@Override
		public void onBindViewHolder(ViewHolder holder, final int position) {

			final TBrowserItem item = getItem(position);
			holder.titlename.setText(item.GetTitle());

			int viewType = getItemViewType(position);

			if (viewType == VIEW_TYPE_NORMAL) {
				holder.textdate.setText("");
			} else {
				// A date with exactly three dash-separated parts gets a formatted label; any other
				// shape is shown as stored.
				String[] strings = item.GetPubdate().split("-");
				if (strings.length == 3) {
					SpannableString spannableString = null;
					// Only dates in today's year and month can read as today or yesterday; for
					// example, today's day "15" and an item day "14" give 15 - 14 = 1, so it shows
					// yesterday.
					if (strings[0].equals(date[0])
							&& strings[1].equals(date[1])) {
						if (strings[2].equals(date[2])) {
							spannableString = new SpannableString(
									getString(R.string.today));
						} else if (Integer.parseInt(date[2])
								- Integer.parseInt(strings[2]) == 1) {
							spannableString = new SpannableString(
									getString(R.string.yesterday));
						}
					}
					// Any other date shows day, then month, then the month word, and only the day
					// digits get the subhead style; parts "x", "03", "07" give "0703" with the
					// style on the first two characters.
					if (spannableString == null) {
						spannableString = new SpannableString(strings[2]
								+ strings[1] + getString(R.string.month));
						spannableString
								.setSpan(new TextAppearanceSpan(getActivity(),
										R.style.text_subhead), 0,
										strings[2].length(),
										Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
					} else {
						// A today or yesterday label gets the subhead style across its whole
						// length.
						spannableString
								.setSpan(new TextAppearanceSpan(getActivity(),
										R.style.text_subhead), 0,
										spannableString.length(),
										Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
					}
					holder.textdate.setText(spannableString);
				} else {
					holder.textdate.setText(item.GetPubdate());
				}
			}

			// 设置年份
			if (viewType == VIEW_TYPE_HEAD) {
				if (position == 0) {
					holder.yearLayout.setVisibility(View.GONE);
				} else {
					holder.yearLayout.setVisibility(View.VISIBLE);
					holder.textYear.setText(item.GetPubdate().split("-")[0]
							+ getString(R.string.year));
				}
			}

			// 设置下边线高度 和间距
			ViewGroup.LayoutParams params = holder.line.getLayoutParams();
			// When the next row passes compileWithYear with this one, the line gets the standard
			// height and the row has no bottom margin; the last row, or one followed by a new
			// head, gets a type-dependent line height (0 for head) and a padding_normal bottom
			// margin.
			if (position != getItemCount() - 1
					&& Utils.compileWithYear(item.GetPubdate(),
							getItem(position + 1).GetPubdate())) {

				params.height = getActivity().getResources()
						.getDimensionPixelOffset(R.dimen.recent_line_height);
				((ViewGroup.MarginLayoutParams) holder.itemView
						.getLayoutParams()).setMargins(0, 0, 0, 0);
			} else {
				int height = 0;
				if (viewType == VIEW_TYPE_NORMAL) {
					height = getActivity().getResources()
							.getDimensionPixelOffset(
									R.dimen.recent_line_height_normal);
				} else if (viewType == VIEW_TYPE_CUT) {
					height = getActivity().getResources()
							.getDimensionPixelOffset(
									R.dimen.recent_line_height_cut);
				}
				// 设置发行年行间距
				params.height = height;
				((ViewGroup.MarginLayoutParams) holder.itemView
						.getLayoutParams()).setMargins(0, 0, 0,
						getActivity().getResources().getDimensionPixelOffset(
								R.dimen.padding_normal));
			}
			holder.line.setLayoutParams(params);

			// Fills the tag strip from the item's mark titles.
			holder.flowLayout.setAdapter(new ItemAdapter.TagAdapter(
					holder.itemView.getContext(), item.GetMarkTitle()));

			holder.contentLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Looks the item up again at click time and navigates only when one is found,
					// passing -1 as the last argument.
					TBrowserItem item = getItem(position);
					if (item != null) {
						CMGlobal.getInstance().NavgateItem(getActivity(), item,
								-1);
					}
				}
			});

		}

		/**
		 * Zero until LoadData has created the handler.
		 */
		public int getItemCount() {
			return mContenthandler == null ? 0 : mContenthandler.size();
		}

		@Override
		public void OnUpdateDataProgress(int nPercent) {

		}

		/**
		 * Ignores results that arrive after the view is gone; otherwise ends the list's loading
		 * state and shows the result message.
		 */
		public void OnUpdateDataFinish(int Result) {
			if (getView() == null) {
				return;
			}
			mlistView.finishLoad(Result);
			showCallbackMsg(Result);
		}

		@Override
		public void onRefresh() {

			LoadData();
		}

		@Override
		public void onLoadMore() {
			// Pages on the same handler that the first refresh created.
			CMRecentContent mBrowser = (CMRecentContent) mContenthandler;
			mBrowser.RequestMore();
		}

		@Override
		public boolean hasMore() {
			// Reports no more pages until a handler exists and it says the list has not ended.
			return mContenthandler != null && !mContenthandler.IsEnd();
		}

	}

	/**
	 * yearLayout and textYear are found only in layouts that contain them and stay null otherwise;
	 * binding touches them only for head rows.
	 */
	public static class ViewHolder extends XRecyclerView.ViewHolder {
		public TextView titlename, textdate;
		int viewType = 0;
		ViewGroup pointLayout = null;
		ViewGroup contentLayout = null;

		FlowLayout flowLayout = null;
		LinearLayout yearLayout = null;
		TextView textYear = null;
		View line = null;

		public ViewHolder(View itemView, int viewType) {
			super(itemView);
			titlename = (TextView) itemView.findViewById(R.id.textname);
			textdate = (TextView) itemView.findViewById(R.id.textdate);
			pointLayout = (ViewGroup) itemView.findViewById(R.id.pointLayout);
			contentLayout = (ViewGroup) itemView
					.findViewById(R.id.contentLayout);
			flowLayout = (FlowLayout) itemView.findViewById(R.id.flowLayout);
			View view = itemView.findViewById(R.id.yearLayout);
			if (view != null) {
				yearLayout = (LinearLayout) view;
			}
			view = itemView.findViewById(R.id.textYear);
			if (view != null) {
				textYear = (TextView) view;
			}
			line = itemView.findViewById(R.id.line);
			this.viewType = viewType;
		}

	}
}
