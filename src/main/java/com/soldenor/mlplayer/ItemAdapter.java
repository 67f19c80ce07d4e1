/*
 * Binds the rows of several content lists to RecyclerView view holders and picks a layout from
 * each item's class and flag. getItemViewType and onCreateViewHolder agree on the type numbers.
 * onBindViewHolder then fills the holder it gets, branching first on the holder's class and then
 * on the item's class. A category row becomes a banner whose ViewPager pages forward on a delayed
 * handler message. The adapter keeps the last banner bound so the screen can start or stop its
 * paging.
 */
package com.soldenor.mlplayer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.soldenor.mlplayer.business.CMCatItem;
import com.soldenor.mlplayer.business.CMContenthandler;
import com.soldenor.mlplayer.business.CMItem;
import com.soldenor.mlplayer.business.TBrowserItem;
import com.soldenor.mlplayer.business.TCoursewareItem;
import com.soldenor.mlplayer.business.TQAItem;
import com.soldenor.mlplayer.ui.FlowLayout;
import com.soldenor.mlplayer.ui.recyclerview.XRecyclerView;
import com.soldenor.mlplayer.ui.smarttablayout.SmartTabLayout;
import com.soldenor.zyhy.R;

/**
 * The shared list adapter of the course, browse, search, QA and shake lists. Rows come from
 * mContenthandler unless a subclass overrides getItemCount and getItem. View types: 1 course, 2
 * other browser item, 3 category shown as an auto-scrolling banner, 4 question, 6 header row that
 * carries only a type, 7 courseware flagged "course".
 */
public class ItemAdapter extends RecyclerView.Adapter<XRecyclerView.ViewHolder> {

	protected Context mContext;
	protected CMContenthandler mContenthandler = null;
	/** The search keyword; it is highlighted in row titles. */
	protected String mStrkey = null;
	/** The last banner bound, which startScroll and cancelScroll drive. */
	private HeadViewHolder mHead = null;

	public ItemAdapter(Context context) {
		mContext = context;
	}

	@Override
	public int getItemCount() {
		// With no content handler set, the list is empty.
		return mContenthandler == null ? 0 : mContenthandler.size();
	}

	public CMItem getItem(int position) {
		return mContenthandler == null ? null : mContenthandler.get(position);
	}

	@Override
	public int getItemViewType(int position) {
		CMItem item = getItem(position);
		// The checks run in order: category gives 3 and question gives 4. A browser item gives 7
		// when its flag is "course" and it is a TCoursewareItem, 1 for any other "course" item,
		// and 2 for any other flag. Everything else, including a null item, gives 6. For example,
		// a TBrowserItem flagged "news" gives 2.
		return item instanceof CMCatItem ? 3 : (item instanceof TQAItem ? 4 :
			(item instanceof TBrowserItem ? (item.GetFlag().equals("course") ? item instanceof TCoursewareItem ? 7 : 1 : 2) : 6));
	}

	@Override
	public XRecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		// Types 1, 2 and 7 all fall to the default and share the course row layout.
		switch (viewType) {
		case 3:
			return new HeadViewHolder(inflater.inflate(R.layout.list_header_browser, parent, false));
		case 4:
			return new XRecyclerView.ViewHolder(inflater.inflate(R.layout.li_qalist, parent, false));
		case 6:
			return new XRecyclerView.ViewHolder(inflater.inflate(R.layout.li_home_bottom_head, parent, false));
		default:
			return new CourseViewHolder(inflater.inflate(R.layout.li_new_browser, parent, false));
		}
	}

	@Override
	public void onBindViewHolder(XRecyclerView.ViewHolder holder, int position) {
		CMItem item = getItem(position);
		if (item == null)
			return;
		if (holder instanceof HeadViewHolder) {
			bindHead((HeadViewHolder) holder, (CMCatItem) item);
		} else if (holder instanceof CourseViewHolder) {
			CourseViewHolder h = (CourseViewHolder) holder;
			TBrowserItem bitem = (TBrowserItem) item;
			h.leftimage.setImageURI(Uri.parse(bitem.GetThumbs()));
			h.title.setText(highlight(bitem.GetTitle()));
			h.vc.setText(String.valueOf(bitem.GetVC()));
			h.comment.setText(String.valueOf(bitem.GetCommentcount()));
			h.desc.setAdapter(new TagAdapter(mContext, bitem.GetMarkTitle()));
			// The listener looks the item up again from the position it receives at click time
			// instead of keeping the bound item. It ignores anything that is not a browser item.
			holder.setOnItemClickListener(new XRecyclerView.OnItemClickListener() {
				@Override
				public void onItemClick(View childView, int pos) {
					CMItem clicked = getItem(pos);
					if (clicked instanceof TBrowserItem)
						SelectItem((TBrowserItem) clicked);
				}
			});
		} else if (item instanceof TQAItem) {
			TQAItem qa = (TQAItem) item;
			View v = holder.itemView;
			((SimpleDraweeView) v.findViewById(R.id.headimage)).setImageURI(Uri.parse(qa.GetQuestioner_icon()));
			((TextView) v.findViewById(R.id.name)).setText(qa.GetIsanonymity()
					? mContext.getString(R.string.anonymit) : qa.GetQuestioner_fullname());
			((TextView) v.findViewById(R.id.question)).setText(questionText(qa));
			((TextView) v.findViewById(R.id.date)).setText(qa.GetPubdate());
			((TextView) v.findViewById(R.id.answercount)).setText(
					mContext.getString(R.string.answerda) + " " + qa.GetAnswercount());
		} else {
			// Header rows show a localised label for course, qa and news, and the raw type string
			// for any other type.
			TextView text = (TextView) holder.itemView.findViewById(R.id.textView);
			String type = item.GetType();
			text.setText("course".equals(type) ? mContext.getString(R.string.search_course)
					: "qa".equals(type) ? mContext.getString(R.string.search_qa)
					: "news".equals(type) ? mContext.getString(R.string.search_news) : type);
		}
	}

	/**
	 * The row-click action of browser items.
	 */
	public void SelectItem(TBrowserItem item) {
		CMGlobal.getInstance().NavgateItem(mContext, item, -1);
	}

	/**
	 * Pending message 0 is removed before a new one is queued, so only one step is ever pending
	 * and repeated calls do not make the banner page faster.
	 */
	public void startScroll() {
		if (mHead != null) {
			mHead.viewHandler.removeMessages(0);
			mHead.viewHandler.sendEmptyMessageDelayed(0, HeadViewHolder.SCROLL_DELAY);
		}
	}

	public void cancelScroll() {
		if (mHead != null) {
			mHead.viewHandler.removeMessages(0);
		}
	}

	/**
	 * Each bind builds a fresh MyAdapter, so the page cache starts empty. Index 0 passed to
	 * setHeadItem queues the first automatic step on the holder's handler. The page listener
	 * restarts that delay and updates the title on every page change.
	 */
	private void bindHead(final HeadViewHolder holder, final CMCatItem head) {
		final MyAdapter adapter = new MyAdapter(mContext);
		adapter.setHeadItem(head, holder.mFlipper, 0, holder.viewHandler);
		holder.mFlipper.setAdapter(adapter);
		holder.mHeadRadio.setViewPager(holder.mFlipper);
		holder.mHeadRadio.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				adapter.setWhat(position);
				holder.mHeadTitle.setText(head.GetItem(position).GetTitle());
			}
		});
		// The listener fires only when the page changes, so the first title is set here. An empty
		// category leaves the title untouched.
		if (adapter.getCount() > 0)
			holder.mHeadTitle.setText(head.GetItem(0).GetTitle());
		mHead = holder;
	}

	/** Colours each occurrence of the search keyword. */
	private CharSequence highlight(String text) {
		if (text == null || mStrkey == null || mStrkey.length() == 0)
			return text;
		SpannableString s = new SpannableString(text);
		String lower = text.toLowerCase();
		String key = mStrkey.toLowerCase();
		// Both strings are lower-cased so the match ignores case. The search resumes after the end
		// of each match, so matches never overlap. For the key "ja" in "Java ja", the spans cover
		// 0-2 and 5-7.
		for (int i = lower.indexOf(key); i >= 0; i = lower.indexOf(key, i + key.length())) {
			s.setSpan(new ForegroundColorSpan(mContext.getResources().getColor(R.color.theme_normal)),
					i, i + key.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return s;
	}

	/** A rewarded question starts with the reward icon and its value, as on the detail page. */
	private CharSequence questionText(TQAItem qa) {
		CharSequence question = highlight(qa.GetQuestion());
		if (qa.GetValue() <= 0)
			return question;
		// The first three characters are a placeholder that the icon span covers. With a value of
		// 5 the text reads "img 5  " followed by the question.
		SpannableString s = new SpannableString("img " + qa.GetValue() + "  " + question);
		s.setSpan(new MyIm(mContext, R.drawable.ic_rewardintegral), 0, 3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return s;
	}

	/**
	 * The banner row: a pager of images, its page indicator and the title of the current page.
	 * viewHandler pages forward on its message 0.
	 */
	public static class HeadViewHolder extends XRecyclerView.ViewHolder {
		static final int SCROLL_DELAY = 4000;

		public ViewPager mFlipper;
		public SmartTabLayout mHeadRadio;
		public TextView mHeadTitle;
		/**
		 * Created without a Looper argument, this handler runs on the Looper of the thread that
		 * builds the holder. It only advances the page: the next step is queued by
		 * MyAdapter.setWhat or startScroll.
		 */
		public final Handler viewHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				PagerAdapter adapter = mFlipper.getAdapter();
				// A banner that left the window stops paging.
				if (adapter != null && adapter.getCount() > 1 && mFlipper.getWindowToken() != null) {
					// The modulo wraps the last page back to the first, so with 3 pages, page 2
					// goes to 0. A single page or a detached pager is left alone.
					mFlipper.setCurrentItem((mFlipper.getCurrentItem() + 1) % adapter.getCount());
				}
			}
		};

		public HeadViewHolder(View itemView) {
			super(itemView);
			mFlipper = (ViewPager) itemView.findViewById(R.id.mFlipper);
			mHeadRadio = (SmartTabLayout) itemView.findViewById(R.id.mHeadRadio);
			mHeadTitle = (TextView) itemView.findViewById(R.id.mHeadTitle);
		}
	}

	public static class CourseViewHolder extends XRecyclerView.ViewHolder {
		public SimpleDraweeView leftimage;
		public TextView title;
		public TextView vc;
		public TextView comment;
		public FlowLayout desc;

		public CourseViewHolder(View itemView) {
			super(itemView);
			leftimage = (SimpleDraweeView) itemView.findViewById(R.id.leftimage);
			title = (TextView) itemView.findViewById(R.id.title);
			vc = (TextView) itemView.findViewById(R.id.vc);
			comment = (TextView) itemView.findViewById(R.id.comment);
			desc = (FlowLayout) itemView.findViewById(R.id.desc);
		}
	}

	/**
	 * The banner pages, one image per child of mHeadItem. Each page view is built once per position
	 * and kept in simpleDraweeViews. Any page change restarts the automatic paging delay.
	 */
	public static class MyAdapter extends PagerAdapter {
		protected Context cxt;
		protected CMCatItem mHeadItem = null;
		protected SimpleDraweeView[] simpleDraweeViews = new SimpleDraweeView[0];
		private ViewPager mFlipper = null;
		private Handler mHandler = null;

		public MyAdapter(Context context) {
			cxt = context;
		}

		/**
		 * The page cache is reallocated when the category, the pager or the item count differs
		 * from before. setWhat restarts the paging delay whatever index is passed to it.
		 */
		public void setHeadItem(CMCatItem headItem, ViewPager flipper, int currentIndex, Handler handler) {
			// The cached pages belong to one pager and one list of items.
			if (headItem != mHeadItem || flipper != mFlipper
					|| simpleDraweeViews.length != headItem.GetItemCount()) {
				simpleDraweeViews = new SimpleDraweeView[headItem.GetItemCount()];
			}
			mHeadItem = headItem;
			mFlipper = flipper;
			mHandler = handler;
			setWhat(currentIndex);
		}

		public void setWhat(int position) {
			if (mHandler != null) {
				mHandler.removeMessages(0);
				mHandler.sendEmptyMessageDelayed(0, HeadViewHolder.SCROLL_DELAY);
			}
		}

		@Override
		public int getCount() {
			return mHeadItem == null ? 0 : simpleDraweeViews.length;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, final int position) {
			// A page view is built the first time its position is shown and reused afterwards.
			// destroyItem takes it out of the container but leaves it cached, so it can be added
			// back.
			SimpleDraweeView imgView = simpleDraweeViews[position];
			if (imgView == null) {
				imgView = (SimpleDraweeView) LayoutInflater.from(cxt).inflate(R.layout.list_header_image, container, false);
				imgView.setAspectRatio(1.88f);
				imgView.setImageURI(Uri.parse(mHeadItem.GetItem(position).GetImage()));
				imgView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						CMItem item = mHeadItem.GetItem(position);
						TBrowserItem bitem;
						// A banner entry that is not a browser item is copied into a new
						// TBrowserItem, because NavgateItem takes one.
						if (item instanceof TBrowserItem) {
							bitem = (TBrowserItem) item;
						} else {
							bitem = new TBrowserItem();
							bitem.CopyFromCMItem(item);
						}
						CMGlobal.getInstance().NavgateItem(cxt, bitem, -1);
					}
				});
				simpleDraweeViews[position] = imgView;
			}
			container.addView(imgView);
			return imgView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}

	/**
	 * The tag chips of a row, from a '|'-separated list of mark titles.
	 */
	public static class TagAdapter extends BaseAdapter {
		private Context mContext;
		private String[] mTags;

		public TagAdapter(Context context, String markTitle) {
			mContext = context;
			// The '|' is escaped because on its own it means alternation in a regex.
			// "Java|Android" gives two tags. split drops trailing empty strings, so "a|b|" also
			// gives two, while null or empty input gives none.
			mTags = markTitle == null || markTitle.length() == 0 ? new String[0] : markTitle.split("\\|");
		}

		@Override
		public int getCount() {
			return mTags.length;
		}

		@Override
		public Object getItem(int position) {
			return mTags[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(R.layout.li_courseinfo_tag, parent, false);
			}
			((TextView) convertView.findViewById(R.id.textView)).setText(mTags[position]);
			return convertView;
		}
	}

	/**
	 * An inline icon centred on the line's text.
	 */
	public static class MyIm extends ImageSpan {
		public MyIm(Context context, int resourceId) {
			super(context, resourceId);
		}

		@Override
		public void draw(Canvas canvas, CharSequence text, int start, int end, float x,
				int top, int y, int bottom, Paint paint) {
			Drawable d = getDrawable();
			Paint.FontMetricsInt fm = paint.getFontMetricsInt();
			// Because ascent is negative, (descent + ascent) / 2 is the middle of the text
			// relative to the baseline y, and half of the bounds bottom is subtracted to centre
			// the icon there. With ascent -20, descent 6 and bottom 24, transY is y - 19, so the
			// icon spans y - 19 to y + 5.
			int transY = y + (fm.descent + fm.ascent) / 2 - d.getBounds().bottom / 2;
			// save and restore keep the translation from carrying over into later drawing on the
			// same canvas.
			canvas.save();
			canvas.translate(x, transY);
			d.draw(canvas);
			canvas.restore();
		}
	}
}
