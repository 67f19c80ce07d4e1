/*
 * Shows a two-page tab screen whose first page is the chat list and whose second is the group
 * list. A single pager adapter, made once per fragment instance in onCreate, creates each page
 * fragment lazily and caches it. The view pieces are wired up in onActivityCreated and released in
 * onDestroyView. The "mode" argument decides whether the toolbar gets an add menu or a back
 * button. The add menu toggles a popup whose entries push the group-create or group-search
 * screens. A successful share result finishes the screen.
 */
package com.soldenor.mlplayer.hudong;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.soldenor.mlplayer.BaseActivity;
import com.soldenor.mlplayer.BaseFragment;
import com.soldenor.mlplayer.CMGlobal;
import com.soldenor.mlplayer.CMMainUI;
import com.soldenor.mlplayer.PopAdapterRight;
import com.soldenor.mlplayer.ui.ViewPagerCustom;
import com.soldenor.mlplayer.ui.recyclerview.XRecyclerView;
import com.soldenor.mlplayer.utils.PopUtils;
import com.soldenor.zyhy.R;

import java.util.ArrayList;

public class CMInteractiveFragment extends BaseFragment implements ViewPager.OnPageChangeListener,BaseActivity.OnFragmentResultListener{
    public BaseFragment currentInnerFragment = null;
    private MyAdapter mAdapter = null;
    private ViewPagerCustom mViewPager = null;
    /**
     * Index of the page last selected, kept current by onPageSelected.
     */
    private int mCurCheckPosition = 0;
    private PopUtils popUtils = null;
    private View title = null;
    ViewGroup mPopBack = null;
    /**
     * Popup offsets in pixels, computed on the first toggle and then reused; 0 means "not yet
     * computed".
     */
    int xoff = 0;
    int yoff = 0;
    /**
     * Request code that onFragmentResult compares against to detect a finished share.
     */
    public static final int REQUEST_CODE_TOSHARE = 1;
    /**
     * Writes "mode" into the caller's bundle when one is given, so any extra keys travel with it;
     * otherwise a new bundle holds only the mode.
     */
    public static CMInteractiveFragment newInstance(int mode, Bundle bd) {	
    	
    	CMInteractiveFragment f = new CMInteractiveFragment();
    	
        if (bd != null) {
        	bd.putInt("mode", mode);
        	f.setArguments(bd);
        } else {
        	Bundle b = new Bundle();
        	b.putInt("mode", mode);
        	f.setArguments(b);
        }

        return f;
    }
		
    
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Built in onCreate, not in onCreateView, so the same adapter and its cached pages outlive
        // view recreation; the child fragment manager nests the pages inside this fragment.
        mAdapter = new MyAdapter(getChildFragmentManager());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        
    	View v = inflater.inflate(R.layout.ui_interaction, container, false);
    	return v;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) 
    {
        super.onActivityCreated(savedInstanceState);
        
        // Mode 0 gets the add menu; any other mode gets no menu and a back button instead.
        if(getArguments().getInt("mode")==0)
        {
        	setMenu(R.menu.menu_add);        	
        	setMenuOnClick(new Toolbar.OnMenuItemClickListener()
        	{
	            public boolean onMenuItemClick(MenuItem m) {            	
	            	togglePopMenu();
	                return true;
	            }
        	});
        }else
        {
        	setMenu(0);
        	setLeftBack();
        }
        
        // Outside CMMainUI the back button is added whatever the mode, so a mode-0 screen hosted
        // elsewhere shows both the menu and back.
        if(!(getActivity() instanceof CMMainUI))
        	setLeftBack();
		
        title = getView().findViewById(R.id.titlebar);
        
        mPopBack = (ViewGroup)getView().findViewById(R.id.layoutCategory);
        mViewPager = (ViewPagerCustom) getView().findViewById(R.id.contentViewPagerQA);
        mViewPager.setOnPageChangeListener(this);		
        setGroupTitleVisible();
        mViewPager.setAdapter(mAdapter);
        titleSmart.setViewPager(mViewPager);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        
        // Detaching the adapter and dropping these references lets the destroyed view be released;
        // onActivityCreated rebuilds all of them when the view returns.
        if (mViewPager != null) {
        	mViewPager.setAdapter(null);
        	mViewPager = null;
        }
        titleSmart = null;
    }
    
    @Override
    public void onResume() {
        super.onResume();
        
        returnAnim();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
    
    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {		
    	mCurCheckPosition = position;
    }

    /**
     * Caches page fragments by position in mFragments; position 0 is the chat list and every other
     * position is the group list.
     */
    private class MyAdapter extends FragmentPagerAdapter {
        public ArrayList<Fragment> mFragments = new ArrayList<Fragment>();
        public MyAdapter(FragmentManager fm) {
            super(fm);
        }
        
        private Fragment newItem(int position) {

        	Fragment fg;
            if (position == 0) {

                fg = CMChatListFragment.newInstance();
                
            } else {
            	fg = CMGroupListFragment.newInstance();
            }
            
            return fg;
        }

        @Override
        public Fragment getItem(int position) {

            Fragment f;
            
            // A cached, non-null fragment is reused. Otherwise the list is padded with nulls up to
            // the position. For example, on an empty cache getItem(1) yields [null, null], then
            // the group list is stored at index 1.
            if (mFragments.size() > position) {
                f = mFragments.get(position);
                if (f != null) {
                    return f;
                }
            }
            
            while (mFragments.size() <= position) {
            	mFragments.add(null);
            }
            
            f = newItem(position);
            mFragments.set(position, f);

            return f;
        }

        @Override
        public int getCount() {
            // The page count is fixed at two, matching newItem and getPageTitle.
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
        	
        	return position == 0 ? getString(R.string.message) : getString(R.string.group);
        }
    }


    /**
     * Builds the popup and its list only on the first call and reuses them afterwards. Clicking
     * create-group or search-group pushes that screen. Any other entry only dismisses the popup.
     * popUtils is assigned after the listener is made but before any item can be clicked.
     */
    @SuppressLint("InflateParams")
    private void togglePopMenu() {
		if (popUtils == null) {
			View v = LayoutInflater.from(getActivity()).inflate(R.layout.pop_right, null);
			final RecyclerView listView = (RecyclerView) v.findViewById(R.id.listview);
			listView.setAdapter(new PopAdapterRight(getActivity(), R.array.pop_intera_list, listView, new XRecyclerView.OnItemClickListener() {
				
				@Override
				public void onItemClick(View parent, int position) {
					PopAdapterRight.PopItem item = (PopAdapterRight.PopItem) ((PopAdapterRight)listView.getAdapter()).getItem(position);
					BaseFragment fr = null;
					switch (item.titleId) {
					case R.string.creategroup:
						fr = CMGroupCreateFragment.newInstance();
						((BaseActivity)getActivity()).PushFragmentToDetails(fr);
						break;
					case R.string.selectgroup:
						fr = CMGroupSearchFragment.newInstance();
						((BaseActivity)getActivity()).PushFragmentToDetails(fr);
						break;
					default:
						break;
					}
					popUtils.dismiss();					
				}
			}));

			popUtils = new PopUtils(getActivity(), v, mPopBack);
		}
		
		// Places the popup's right edge the right margin away from the screen edge. With width
		// 1080, popup width 400 and margin 20, xoff = 660. CMGlobal.getScreenSize() runs before
		// mWidth is read.
		if (xoff == 0) {
			CMGlobal.getScreenSize();
			xoff = CMGlobal.mWidth - getResources().getDimensionPixelSize(R.dimen.pop_right_width) - getResources().getDimensionPixelSize(R.dimen.pop_right_margin_right);
		}
		
		if (yoff == 0) {
			yoff = getResources().getDimensionPixelSize(R.dimen.pop_right_margin_top);
		}
		
		// Anchored to the title bar using the cached offsets.
		popUtils.openPopupWindow(title, xoff, yoff);
    }
    

	@Override
	public void onFragmentResult(int requestCode, int resultCode, Intent data) {
		// Only an OK result for the share request closes this screen; other results are ignored.
		if(resultCode==Activity.RESULT_OK&&requestCode==REQUEST_CODE_TOSHARE)//分享成功的话
		{
			finish();
		}
	}

}
