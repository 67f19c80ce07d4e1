/*
 * Fragment that lists the courseware items of one CMCourseInfo in an XRecyclerView and opens the
 * tapped item through CMGlobal.NavgateItem. The course and the isFromTrain flag are set by
 * newInstance, and the list is built in onActivityCreated. The Result field carries the load
 * outcome: updateCourseInfo pushes it to the list at once if the view exists, and otherwise
 * onActivityCreated applies it later. Video and audio items first show a confirmation dialog when
 * CMGlobal.CurrentType() is positive and not 3.
 */
package com.soldenor.mlplayer;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.soldenor.mlplayer.business.CMCourseInfo;
import com.soldenor.mlplayer.business.TCoursewareItem;
import com.soldenor.mlplayer.ui.recyclerview.XRecyclerView;
import com.soldenor.mlplayer.ui.recyclerview.itemDecoration.DividerItemDecoration;
import com.soldenor.mlplayer.utils.DialogUtils;
import com.soldenor.mlplayer.utils.Utils;
import com.soldenor.zyhy.R;

public class CMCourseInfoWareFragment extends PageFragment {

	CMCourseInfo mCourseInfo = null;
	CourseInfoAdapter mAdapter = null;
	XRecyclerView mListView = null;
	/**
	 * Load outcome passed to finishLoad; the default of 10 keeps onActivityCreated from calling
	 * finishLoad until updateCourseInfo stores a value of zero or less.
	 */
	int Result = 10;

	boolean isFromTrain = false;

	/**
	 * Fields are assigned directly on the new instance rather than through an arguments Bundle.
	 */
	public static CMCourseInfoWareFragment newInstance(CMCourseInfo courseInfo, boolean isFromTrain) {

		CMCourseInfoWareFragment f = new CMCourseInfoWareFragment();
		f.mCourseInfo = courseInfo;
		f.isFromTrain = isFromTrain;
		return f;
	}

	@Override
	protected void onSelected() {

	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.ui_courseinfo_ware, container, false);
		return v;
	}

	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);

		// listview
		mListView = (XRecyclerView)getView().findViewById(R.id.list);
		// Dividers are inset on both sides by the normal padding dimension.
		mListView.addItemDecoration(new CourseInfoWareDivider(getActivity(), getResources().getDimensionPixelOffset(R.dimen.padding_normal)));
		mAdapter = new CourseInfoAdapter();
		mListView.setRefreshEnable(false);
		mListView.setAdapter(mAdapter);
		// Applies a result that updateCourseInfo stored before the view existed.
		if (Result <= 0) {
			mListView.finishLoad(Result);
		}
	}

	public void updateCourseInfo(int Result, boolean isFromTrain) {

		this.Result = Result;
		// Before onActivityCreated the adapter is null, so only the fields are stored here and the
		// list catches up when it is built.
		if (mAdapter != null && getView() != null) {
			mAdapter.notifyDataSetChanged();
			mListView.finishLoad(this.Result);
		}
		this.isFromTrain = isFromTrain;
	}

	public void onResume() {

		super.onResume();

		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
	}

	public class CourseInfoAdapter extends RecyclerView.Adapter<ViewHolder> {

		private XRecyclerView.OnItemClickListener onItemClickListener = null;

		public CourseInfoAdapter() {

			onItemClickListener = new XRecyclerView.OnItemClickListener() {
				@Override
				public void onItemClick(final View v, final int position) {

					// The position is the adapter position, which indexes mCourseInfo directly; a
					// null item is ignored.
					final TCoursewareItem item = mCourseInfo.get(position);

					if (item != null) {
						// media over a metered connection asks for confirmation first
						if ((item.GetType().contains("video") || item.GetType().contains("audio")) &&
								CMGlobal.getInstance().CurrentType() != 3 && CMGlobal.getInstance().CurrentType() > 0) {

							DialogUtils.createAlertDialog(v.getContext())
									.setMessage(R.string.play_without_wifi)
									.setPositiveButton(R.string.player_continue, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {

											// The list is refreshed before navigating, and the
											// dialog's cancel button does nothing.
											notifyDataSetChanged();
											CMGlobal gl = CMGlobal.getInstance();
											gl.NavgateItem(getActivity(), item, position, isFromTrain);
										}
									})
									.setNegativeButton(R.string.cancel, null)
									.create()
									.show();
						}
						else {

							CMGlobal gl = CMGlobal.getInstance();
							gl.NavgateItem(getActivity(), item, position, isFromTrain);
						}
					}
				}
			};
		}

		@Override
		public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

			// inflate an item view
			View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.li_courseinfo, parent, false);

			return new ViewHolder(v, onItemClickListener);
		}

		@Override
		public void onBindViewHolder(ViewHolder holder, int position) {

			TCoursewareItem item = mCourseInfo.get(position);

			if (item.GetIsLearned()) {
				holder.textlearned.setText(getString(R.string.courese_learned));
			}
			else {
				// The text is cleared because recycled holders may still show the label from an
				// earlier learned item.
				holder.textlearned.setText("");
			}

			String sType = item.GetType();
			int draw = Utils.getCourseWareType(sType);

			holder.right.setImageResource(draw);
			// The order shown is one-based, so position 0 displays "1".
			holder.textOrder.setText(String.valueOf(position + 1));

			holder.title.setText(item.GetTitle());
		}

		@Override
		public int getItemCount() {

			// With no course set, the list is empty.
			return mCourseInfo == null ? 0 : mCourseInfo.size();
		}

		public TCoursewareItem getItem(int position) {

			return mCourseInfo.get(position);
		}
	}

	static public class ViewHolder extends XRecyclerView.ViewHolder {

		ImageView right;
		TextView title;
		TextView textlearned;
		TextView textOrder;

		public ViewHolder(View itemView, XRecyclerView.OnItemClickListener onItemClickListener) {

			super(itemView);

			right = (ImageView)itemView.findViewById(R.id.rightimage);
			title = (TextView)itemView.findViewById(R.id.title);
			textlearned = (TextView)itemView.findViewById(R.id.textlearn);
			textOrder = (TextView)itemView.findViewById(R.id.orderNum);

			setOnItemClickListener(onItemClickListener);
		}
	}

	/**
	 * Horizontal divider whose ends are inset by dimenPadding; for example, with a width of 400,
	 * no parent padding and an inset of 16, it spans x from 16 to 384.
	 */
	public static class CourseInfoWareDivider extends DividerItemDecoration {

		int dimenPadding = 0;

		public CourseInfoWareDivider(Context context, int dimenPadding) {

			super(context, 1, true, false);
			this.dimenPadding = dimenPadding;
		}

		@Override
		public void drawVertical(Canvas c, RecyclerView parent) {

			final int left = parent.getPaddingLeft() + dimenPadding;
			final int right = parent.getWidth() - parent.getPaddingRight() - dimenPadding;

			int childCount = parent.getChildCount();
			for (int i = 0; i < childCount; i++) {
				final View child = parent.getChildAt(i);
				// The line under the last visible child is skipped unless the footer flag is set.
				if (mFootVisible || i != childCount - 1) {
					final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
					// With the header flag set, an extra line is drawn just above the first child,
					// ending at its top margin.
					if (i == 0 && mHeadVisible) {
						final int top = child.getTop() - params.topMargin;
						final int bottom = top - mDivider.getIntrinsicHeight();
						mDivider.setBounds(left, bottom, right, top);
						mDivider.draw(c);
					}
					final int top = child.getBottom() + params.bottomMargin;
					final int bottom = top + mDivider.getIntrinsicHeight();
					mDivider.setBounds(left, top, right, bottom);
					mDivider.draw(c);
				}
			}
		}
	}
}
