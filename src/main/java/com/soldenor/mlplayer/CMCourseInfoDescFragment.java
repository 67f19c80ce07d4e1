/*
 * Shows a course's tags and description. The class item comes from newInstance or updateItem, and
 * updateView splits its '|'-separated mark titles and IDs into two arrays that TagAdapter feeds to
 * a FlowLayout, shows an empty-tags text when there are none, and falls back to the justempty
 * string for an empty description. updateItem redraws at once only when the view exists; otherwise
 * onActivityCreated draws once the views are found. Tapping a tag pushes a TagCourseFragment for
 * that tag's title and ID.
 */
package com.soldenor.mlplayer;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.soldenor.mlplayer.business.TClassItem;
import com.soldenor.mlplayer.ui.FlowLayout;
import com.soldenor.zyhy.R;

public class CMCourseInfoDescFragment extends PageFragment {
	/**
	 * Set directly rather than through arguments; while it is null updateView draws nothing.
	 */
	public TClassItem mItem = null;
	FlowLayout tagCloudLayout = null;
	TextView textTagEmpty = null;
	TextView textDesc = null;
	TagAdapter tagAdapter = null;
	private String [] tagTitles = null;
    private String [] tagIds = null;
	
	public static CMCourseInfoDescFragment newInstance(TClassItem item) {
		CMCourseInfoDescFragment f = new CMCourseInfoDescFragment();
		f.mItem = item;
		return f;
	}

	@Override
	protected void onSelected() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.ui_courseinfo_desc, container, false);		
		return v;
	}

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        tagCloudLayout = (FlowLayout) getView().findViewById(R.id.tagLayout);
        textTagEmpty = (TextView) getView().findViewById(R.id.emptyText);
        textDesc = (TextView) getView().findViewById(R.id.desc);
        updateView();
    }

    public void updateItem(TClassItem item) {
        mItem = item;
        if (getView() != null) {
            updateView();
        }
    }
    
    private void updateView() {
        if(mItem != null) {
            // Tag titles and ids are '|'-separated lists
            if(mItem.GetMarkTitle() == null || mItem.GetMarkTitle().length() == 0 ) {
                tagTitles = new String[0];
                tagIds = new String[0];
            } else {
                tagTitles = mItem.GetMarkTitle().split("\\|");
                tagIds = mItem.GetMarkID().split("\\|");
            }
            // The adapter is built once and reads the tag array fields directly, so
            // notifyDataSetChanged is enough to pick up newly split arrays.
            if(tagAdapter == null){
                tagAdapter = new TagAdapter();
            }
            tagCloudLayout.setAdapter(tagAdapter);
            tagAdapter.notifyDataSetChanged();
            if(tagAdapter.getCount() == 0) {
                textTagEmpty.setVisibility(View.VISIBLE);
            }
            else {
                textTagEmpty.setVisibility(View.GONE);
            }
            String desc = mItem.GetDesc();
            if(desc == null || desc.length() == 0) {
                desc = getString(R.string.justempty);
            }
            textDesc.setText(desc);
        }

    }
    public static class ViewHolder {
        TextView textView;
    }
    
    public class TagAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // Titles and IDs must pair up one to one: 3 titles with 2 IDs give no tags at all,
            // which also keeps the click handler from indexing past tagIds.
            return tagTitles.length == tagIds.length ? tagTitles.length : 0;
        }

        @Override
        public Object getItem(int position) {
            return tagTitles;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if(convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.li_courseinfo_tag, parent, false);
                holder = new ViewHolder();
                holder.textView = (TextView) convertView.findViewById(R.id.textView);
                convertView.setTag(holder);
            }else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.textView.setText(tagTitles[position]);
            // A new listener is set on every bind, so a recycled view opens the tag now at this
            // position.
            holder.textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TagCourseFragment fragment = TagCourseFragment.newInstance(tagTitles[position],tagIds[position]);
                    ((BaseActivity)getActivity()).PushFragmentToDetails(fragment);
                }
            });
            return convertView;
        }
        
    }
}
