/*
 * Base for list adapters whose last row is a "load more" footer. Subclasses say whether more data
 * exists and fetch it in RequestMore, while this class draws the footer and a loading placeholder.
 * getView returns the footer for the last position while hasMoredata is true, returns the
 * placeholder when mbLoading is set, and returns null in every other case. mInflater starts null
 * and this class only reads it, so a subclass must assign it before getView runs.
 */
package com.soldenor.mlplayer;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.soldenor.mlplayer.business.CMSettings;
import com.soldenor.zyhy.R;

public abstract class MoreAdapter extends BaseAdapter {

    protected LayoutInflater mInflater = null;
    /**
     * This class only reads this flag. It blocks repeated RequestMore calls and switches the
     * footer between spinner and button.
     */
    public boolean mbLoading = false;

    abstract public boolean hasMoredata();

    abstract public void RequestMore();

    /**
     * One ViewMore is shared across calls. Each newly inflated footer rebinds its fields, so
     * UpdateMoreView acts on the latest footer.
     */
    private final ViewMore more = new ViewMore();


    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        Object tag = null;
        if (convertView != null) {
            tag = convertView.getTag();
        }
        String tagName = new String();
        if (tag != null) {
            tagName = tag.getClass().getSimpleName();
        }
        View view = null;

        // The last position counts as the footer only while hasMoredata() is true.
        if (hasMoredata() && position == getCount() - 1) {
            // A new footer is inflated unless the recycled view carries a tag whose class is named
            // MoreHolder.
            if (convertView == null || !tagName.equalsIgnoreCase("MoreHolder")) {
                convertView = mInflater.inflate(R.layout.list_more, parent, false);
                more.pbar = (ProgressBar) convertView.findViewById(R.id.MoreProgress);
                more.txt = (TextView) convertView.findViewById(R.id.MoreText);
                more.Btnmore = (Button) convertView.findViewById(R.id.Btnmore);
                more.Btnmore.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (!mbLoading) {
                            RequestMore();
                        }
                    }
                });
                convertView.setTag(more);
            }
            // With auto-load enabled, just showing the footer requests more data, unless a load is
            // already running.
            if (CMSettings.GetInstance().GetAutoLoadMore() && !mbLoading) {
                RequestMore();
            }
            UpdateMoreView();
            view = convertView;
        } else if (mbLoading) {
            // Reuses a view already tagged ViewFirstLoading; otherwise the loading layout is
            // inflated and tagged.
            if (convertView != null && tagName.equalsIgnoreCase("ViewFirstLoading")) {
                ViewFirstLoading tagLoad = (ViewFirstLoading) convertView.getTag();
            } else {
                convertView = mInflater.inflate(R.layout.list_loading, parent, false);
                final ViewFirstLoading viewLoad = new ViewFirstLoading();
                viewLoad.pbar = (ProgressBar) convertView.findViewById(R.id.LoadProgress);
                viewLoad.txt = (TextView) convertView.findViewById(R.id.LoadText);
                convertView.setTag(viewLoad);
            }
            view = convertView;
        }
        return view;
    }

    /**
     * While loading, the spinner and loading text show and the button hides. When idle, only the
     * button shows.
     */
    private void UpdateMoreView() {
        if (mbLoading) {
            more.pbar.setVisibility(View.VISIBLE);
            more.txt.setVisibility(View.VISIBLE);
            more.txt.setText(CMGlobal.getInstance().GetApplication().getString(R.string.loading));
            more.Btnmore.setVisibility(View.GONE);
        } else {
            more.pbar.setVisibility(View.GONE);
            more.txt.setVisibility(View.GONE);
            more.Btnmore.setVisibility(View.VISIBLE);
        }
    }

    static class ViewFirstLoading {
        ProgressBar pbar;
        TextView txt;
    }

    static class ViewMore {
        ProgressBar pbar;
        TextView txt;
        Button Btnmore;
    }
}
