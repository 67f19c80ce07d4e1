/*
 * Shows one course category as a tabbed pager of course lists above a collapsible grid of its
 * subcategories. The category comes from the CMCategory singleton at the index passed in the
 * arguments. The pager adapter builds one inner list fragment per tab, and those fragments listen
 * to the app bar's offset changes while this fragment is resumed. The grid adapter pads items into
 * rows of three and shows at most four rows until the "more" bar is tapped. Tapping the bar
 * animates the grid height through a small wrapper and switches the adapter's spread flag before
 * growing or after shrinking.
 */
package com.soldenor.mlplayer;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.soldenor.mlplayer.business.CMCategory;
import com.soldenor.mlplayer.business.CMCategoryItem;
import com.soldenor.mlplayer.business.CMMyInfo;
import com.soldenor.mlplayer.train.CMSignInfoFragment;
import com.soldenor.mlplayer.ui.ViewPagerCustom;
import com.soldenor.mlplayer.ui.smarttablayout.SmartTabLayout;
import com.soldenor.zyhy.R;

import java.util.ArrayList;
import java.util.List;

public class CMBrowserCourseFragment extends BaseFragment implements BaseActivity.OnFragmentResultListener {
	
	/**
	 * Position of the category in CMCategory; stays 0 when no arguments were given, since getInt
	 * also defaults to 0.
	 */
	private int index;
	private MyAdapter mAdapter = null;
	/**
	 * Category on screen, looked up by index; its subitems fill the grid and its type is passed to
	 * every tab's list.
	 */
	CMCategoryItem mItem = null;

	private ViewPagerCustom mViewPager = null;
	private SmartTabLayout rbgTab = null;
	
	CateAdapter cateAdapter = null;
	GridView gridView;
	LinearLayout moreLayout = null;
	LinearLayout cateLayout = null;
	AppBarLayout mAppBarLayout = null;
	
	/**
	 * Packs the category index and text into the arguments so they survive fragment recreation;
	 * onCreate reads the index back.
	 */
	public static CMBrowserCourseFragment newInstance(int index, String text) {
		CMBrowserCourseFragment f = new CMBrowserCourseFragment();
	    Bundle bd = new Bundle();
	    bd.putInt("index", index);
	    bd.putString("string", text);
	    f.setArguments(bd);
	    return f;
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    CMCategory pCat = CMCategory.GetInstance();
	    
	    Bundle bd = getArguments();
		if (null != bd) {
			index = bd.getInt("index");
		}
		
		mItem = pCat.get(index);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {		
		View v = inflater.inflate(R.layout.ui_browser_course, container, false);
		return v;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if(mItem == null){
			mItem = CMCategory.GetInstance().get(index);
		}
		
		// Kept across view recreation so the pager reuses its cached page fragments.
		if (null == mAdapter) {
			mAdapter = new MyAdapter(getChildFragmentManager());
		}
		
		setTitle(mItem.GetTitle());
		
		// Under the main screen the left button shows the user's head image and opens the side
		// menu; elsewhere it acts as back.
		if(this.getActivity() instanceof CMMainUI){
			setLeftNaviImg(Uri.parse(CMMyInfo.GetInstance().GetHeadimage()));
			setLeftOnClick(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					((CMMainUI) CMBrowserCourseFragment.this.getActivity()).OpenLeftMenu();
				}
			});
		}else{
			setLeftBack();
		}
				
		mAppBarLayout = (AppBarLayout) getView().findViewById(R.id.appbar);		
		
		setMenu(R.menu.menu_browser_new);
		setMenuOnClick(new Toolbar.OnMenuItemClickListener() {
			
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				switch (item.getItemId()) {
				case R.id.menu_search: {
					// 搜索
					CMSearchListFragment fragment = CMSearchListFragment.newInstance(CMSearchListFragment.SEARCH_TYPE_COURSE, null, true);
					((BaseActivity)getActivity()).PushFragmentToDetailsWithPopAll(fragment);
				}
					break;
				default:
					break;
				}
				return true;
			}
		});

		mViewPager = (ViewPagerCustom) getView().findViewById(R.id.contentViewPagerCourse);
		mViewPager.setAdapter(mAdapter);
		
		// The tab strip takes its titles from the pager's adapter, so the adapter has to be set on
		// the pager first.
		rbgTab = (SmartTabLayout)getView().findViewById(R.id.radiogroup);
		rbgTab.setViewPager(mViewPager);
		
		moreLayout = (LinearLayout)getView().findViewById(R.id.bottomLayout);
		cateLayout = (LinearLayout)getView().findViewById(R.id.cateLayout);
		gridView = (GridView)getView().findViewById(R.id.gridView);
		cateAdapter = new CateAdapter(getActivity());
		gridView.setAdapter(cateAdapter);
		
		android.view.ViewGroup.LayoutParams lyParams = gridView.getLayoutParams();
		// Starts collapsed; getMinViewHeight also clears the adapter's spread flag when every item
		// fits in four rows, so it must run before spread is read below.
		lyParams.height = cateAdapter.getMinViewHeight();		
		
		if (cateAdapter.getCount() == 0) {
			cateLayout.setVisibility(View.GONE);
		} else {
			cateLayout.setVisibility(View.VISIBLE);
		}
		
		// The more bar appears only when the items need more than four rows, e.g. 14 items need 5
		// rows, so spread stays true.
		if(cateAdapter.spread){
			moreLayout.setVisibility(View.VISIBLE);
		}else{
			moreLayout.setVisibility(View.GONE);;
		}
				
		moreLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {				
				// The bar's selected state serves as the expanded flag. Expanding sets isSpread
				// and refreshes first, so the extra cells exist while the grid grows; collapsing
				// animates first and drops them in onAnimationEnd.
				if (!moreLayout.isSelected()) {
					moreLayout.setSelected(true);		        
					cateAdapter.isSpread = true;
					cateAdapter.notifyDataSetChanged();
					performAnimate(cateAdapter.getMaxViewHeight(), gridView);		        
				} else {
					performAnimate(cateAdapter.getMinViewHeight(), gridView);
					moreLayout.setSelected(false);
				}		
			}
		});
	}
	
	/**
	 * Animates the view's layout height from its current layout-params height to toHeight over 500
	 * ms. ObjectAnimator drives the "height" property through ViewWrapper.setHeight, and because
	 * the start value is passed explicitly, no getter is consulted.
	 */
	private void performAnimate(int toHeight, final View v) {
		ViewWrapper wrapper = new ViewWrapper(v);
		ObjectAnimator animator = ObjectAnimator.ofInt(wrapper, "height", v.getLayoutParams().height, toHeight).setDuration(500);
		animator.setInterpolator(new DecelerateInterpolator(1.2f));
		animator.addListener(new Animator.AnimatorListener() {

			@Override
			public void onAnimationStart(Animator animation) {
				// Disabling the bar stops taps until the animation ends or is cancelled, so a
				// second toggle cannot start mid-animation.
				moreLayout.setEnabled(false);
			}
			
			@Override
			public void onAnimationRepeat(Animator animation) {}
			
			@Override
			public void onAnimationEnd(Animator animation) {
				// Selected means the grid just expanded; otherwise it has finished shrinking, so
				// the cells beyond twelve can now be dropped and the label reset.
				if(moreLayout.isSelected()){
					((TextView)moreLayout.getChildAt(0)).setText(R.string.cate_put);
				}else{
					cateAdapter.isSpread = false;
					cateAdapter.notifyDataSetChanged();
					((TextView)moreLayout.getChildAt(0)).setText(R.string.cate_more);
				}
				moreLayout.setEnabled(true);
			}
			
			@Override
			public void onAnimationCancel(Animator animation) {
				// On cancel the height jumps straight to the target, so the grid never stays at an
				// in-between size.
				moreLayout.setEnabled(true);
				v.getLayoutParams().height = toHeight;
				v.requestLayout();
			}
		});
		animator.start();
	}
	
	/**
	 * The pages are fixed by resources: titles come from the tab_course typed array, and each
	 * inner fragment gets the tag from tab_course_tag at the same position.
	 */
	private class MyAdapter extends FragmentPagerAdapter {
		private ArrayList<Fragment> mFragments = new ArrayList<Fragment>();
		
		List<Integer> titleList = null;
		String[] titleTag = null;
		public MyAdapter(FragmentManager fm) {
			super(fm);
			titleList = new ArrayList<Integer>();
			TypedArray array = getResources()
					.obtainTypedArray(R.array.tab_course);
			int count = array.length();
			for (int i = 0; i < count; i++) {
				// Stores resource ids, which getPageTitle resolves to text; an entry that is not a
				// resource gives 0.
				titleList.add(array.getResourceId(i, 0));
			}
			array.recycle();
			
			titleTag = getResources().getStringArray(R.array.tab_course_tag);
		}

		private CMBrowserNewFragment.CMBrowserInnerFragment newItem(int position) {
			CMBrowserNewFragment.CMBrowserInnerFragment fg = CMBrowserNewFragment.CMBrowserInnerFragment.newInstanceOrder(CMBrowserCourseFragment.this, mItem.GetType(), "all", index, titleTag[position]);
			return fg;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return getString(titleList.get(position));
		}
		
		@Override
		public Fragment getItem(int position) {
			// Caches each page so onResume and onDestroyView get back the same instances when they
			// register and unregister listeners.
			if (mFragments.size() > position) {
				Fragment f = mFragments.get(position);
				if (null != f) {
					return f;
				}
			}

			// Pads the list with nulls so set(position) works; e.g. asking for page 2 on an empty
			// list adds three slots.
			while (mFragments.size() <= position) {
				mFragments.add(null);
			}

			// FragmentPagerAdapter tags the fragments it adds with this pattern, so a page the
			// child fragment manager restored is reused instead of duplicated.
			Fragment f = getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.contentViewPagerCourse + ":" + getItemId(position));
			if (null == f) {
				f = newItem(position);
			}
			mFragments.set(position, f);

			return f;
		}

		@Override
		public int getCount() {
			return titleList.size();
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {			
			super.destroyItem(container, position, object);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();

		for(int i = 0; i < mAdapter.getCount(); ++i){
			// Registers every page as an app bar offset listener, creating any page not yet built;
			// the cast holds for pages that newItem builds.
			mAppBarLayout.addOnOffsetChangedListener(((CMBrowserNewFragment.CMBrowserInnerFragment)mAdapter.getItem(i)));
		}
	}

	@Override
	public void onDestroyView() {
		// The adapter is detached before the listeners are removed; getItem still answers from its
		// cache, so the same instances are unregistered.
		if (null != mViewPager) {
			mViewPager.setAdapter(null);
			mViewPager = null;
		}
		
		for(int i = 0; i < mAdapter.getCount(); ++i){
			mAppBarLayout.removeOnOffsetChangedListener(((CMBrowserNewFragment.CMBrowserInnerFragment)mAdapter.getItem(i)));
		}

		super.onDestroyView();
	}
	
	/**
	 * Grid of the category's subitems in DEF_COL columns, collapsed to DEF_ROW rows unless
	 * isSpread is set. spread records whether collapsing is needed at all, and isSpread whether
	 * the grid is currently expanded.
	 */
	public class CateAdapter extends BaseAdapter{
		public static final int DEF_ROW = 4;
		public static final int DEF_COL = 3;
		private boolean spread = true;
		int defaultHeight = 0;
		
		public CateAdapter(Context cxt){
			defaultHeight = cxt.getResources().getDimensionPixelOffset(R.dimen.li_course_cate_height);
		}
		
		@Override
        public int getCount() {
			int count = mItem.GetItemCount();
            // Rounds the item count up to full rows of three, or caps it at twelve when collapsed:
            // 7 items give 9 cells, while 14 give 12 collapsed and 15 expanded.
            return isSpread || count <= DEF_COL * DEF_ROW ? (count / DEF_COL + (count % DEF_COL > 0 ? 1 : 0)) * DEF_COL : DEF_COL * DEF_ROW;
        }

        @Override
        public Object getItem(int position) {
            return mItem.GetItem(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
        	ViewHolder holder = null;
            if (null == convertView) {
            	holder = new ViewHolder();
            	convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.li_course_cate_normal, parent, false);
                holder.line = convertView.findViewById(R.id.line1);
                holder.textView = (TextView) convertView.findViewById(R.id.textView);
                convertView.setTag(holder);
            }else{
            	holder = (ViewHolder)convertView.getTag();
            }
            
            // Padding cells past the real items are blank and disabled; enabled cells open the
            // course detail for this category index and cell position.
            if(position < mItem.GetItemCount()){
	            CMCategoryItem pItem = (CMCategoryItem) getItem(position);
	            holder.textView.setText(pItem.GetTitle());
	            convertView.setEnabled(true);
	            convertView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						CMCategoryItem item = (CMCategoryItem) getItem(position);
						if (item != null) {
							CMBrowserCourseDetailFragment fragment = CMBrowserCourseDetailFragment.newInstance(index, position);
							((BaseActivity)getActivity()).PushFragmentToDetails(fragment);
						}
					}
				});
            }else{
            	holder.textView.setText("");
            	convertView.setEnabled(false);
            }
            
            // Hides the divider on the last cell of each three-column row.
            if((position + 1) % 3 == 0){
            	holder.line.setVisibility(View.INVISIBLE);
            }else{
            	holder.line.setVisibility(View.VISIBLE);
            }            
            return convertView;
        }
        
        boolean isSpread = false;
        /**
         * Height of at most four rows: 7 items give 3 rows and three times the row height, while
         * 14 items give 5 rows capped at 4. Clears spread when no cap is needed.
         */
        public int getMinViewHeight() {
        	int count = mItem.GetItemCount();
			int rows = count % DEF_COL == 0 ? count / DEF_COL : count / DEF_COL + 1;
			int height;
			if (rows <= DEF_ROW) {
				height = defaultHeight * rows;
				spread = false;
			} else {
				height = defaultHeight * DEF_ROW;
			}

			return height;        
        }
        
        /**
         * Height for all rows of getCount(), so it is the full height only once isSpread is set;
         * with 14 items that is 15 cells and 5 rows.
         */
        public int getMaxViewHeight() {
        	int count = getCount();
			int rows = count % DEF_COL == 0 ? count / DEF_COL : count / DEF_COL + 1;
			return defaultHeight * rows;
        }
    }	
	
	/**
	 * Gives ObjectAnimator setters on the view's layout params; each set requests a new layout so
	 * the change shows on screen.
	 */
	private static class ViewWrapper{
		private View mWrapper = null;
		
		public ViewWrapper(View v){
			mWrapper = v;
		}
		
		public int getWidth(){
			return mWrapper.getLayoutParams().width;
		}
		
		public void setWidth(int width){
			mWrapper.getLayoutParams().width = width;
			mWrapper.requestLayout();
		}
		
		public int getHeight(){
			return mWrapper.getLayoutParams().width;
		}
		
		public void setHeight(int height){
			mWrapper.getLayoutParams().height = height;
			mWrapper.requestLayout();
		}
	}
	
	public static class ViewHolder {
		TextView textView = null;
		View line = null;
	}

	/**
	 * Request code 2 returns a sign-in id; a non-empty id opens its sign info page in the details
	 * area.
	 */
	@Override
	public void onFragmentResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
    	case 2: {
    		if (resultCode == Activity.RESULT_OK) {
        		String id = data.getStringExtra("signId");
        		if(id != null && id.length() != 0){
        			CMSignInfoFragment f = CMSignInfoFragment.newInstance(id, 1, -1);
                    ((BaseActivity)getActivity()).PushFragmentToDetails(f);
        		}        		
        	}
    	}
    	break;
    	}	
	}
}
