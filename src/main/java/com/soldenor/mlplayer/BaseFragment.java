/*
 * A DialogFragment base class for the app's screens that drives the shared pieces of each screen's
 * inflated layout: title text, tab strip, toolbar navigation and menu, a loading spinner or
 * progress dialog, an empty-state panel, toasts, and a slide-up animation for search.
 * onActivityCreated looks up the toolbar, title bar, loading and empty views by id. The title, tab
 * and left-image views are instead found on first use and cleared in onDestroyView. Methods that
 * look views up call getView(), so they must run only while the fragment has a view. Subclasses
 * inflate a layout containing these ids, call super.onActivityCreated, and then configure the
 * screen through the setters.
 */
package com.soldenor.mlplayer;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.drawee.view.SimpleDraweeView;
import com.soldenor.mlplayer.ui.MaterialProgressDrawable;
import com.soldenor.mlplayer.ui.smarttablayout.SmartTabLayout;
import com.soldenor.mlplayer.utils.DialogUtils;
import com.soldenor.mlplayer.utils.StatusBarUtil;
import com.soldenor.zyhy.R;

public class BaseFragment extends DialogFragment {
    public final static String Tag = BaseFragment.class.getSimpleName();
    private TextView mTitleTextView = null;
    protected SimpleDraweeView mLeftImage = null;

    private LinearLayout mLoading = null;
    protected View mTitleView = null;
    protected Toolbar mToolbar = null;
    protected Dialog mLoadDialog = null;
    private MaterialProgressDrawable mProgress = null;
    /**
     * Filled in onActivityCreated; getEmptyLayout assumes emptyText exists whenever emptyLayout
     * does.
     */
    LinearLayout emptyLayout = null;
    TextView emptyText = null;
    /**
     * A message a subclass may set before calling showCallbackMsg, which shows it and then resets
     * it to null.
     */
    protected String toastStr = null;
    protected SmartTabLayout titleSmart;
    /**
     * View height captured on the first goSearchAnim; 0 means not yet captured, and returnAnim
     * restores this height.
     */
    int contentHeight = 0;

    /**
     * The last toast shown, kept so it can be cancelled and a new message replaces it instead of
     * queueing behind it.
     */
    private Toast mToast = null;

    /**
     * Closes the screen. When CMGlobal reports IsPad, the fragment back stack is popped; otherwise
     * the hosting activity is finished.
     */
    public void finish() {
        if (CMGlobal.getInstance().IsPad()) {
            getFragmentManager().popBackStack();
        } else {
            getActivity().finish();
        }
    }

    /**
     * Finds the title view on first call and caches it. It returns silently if the layout has no
     * titletext. Showing a text title hides the tab strip.
     */
    public void setTitle(CharSequence title) {
        if (mTitleTextView == null) {
            View v = getView().findViewById(R.id.titletext);
            if (v == null) {
                return;
            }
            mTitleTextView = (TextView) v;
        }
        mTitleTextView.setText(title);
        if(titleSmart != null){
            titleSmart.setVisibility(View.GONE);
        }
    }

    /**
     * Acts only if another title setter has already cached the title view; this method does not
     * look it up itself.
     */
    public void setTitleSelected(Boolean select){
        if(mTitleTextView != null){
            mTitleTextView.setSelected(select);
        }
    }

    public void setTitleEnabled(boolean enable){
        if (mTitleTextView == null) {
            View v = getView().findViewById(R.id.titletext);
            if (v == null) {
                return;
            }
            mTitleTextView = (TextView) v;
        }
        mTitleTextView.setEnabled(enable);

    }

    /**
     * Shows the tab strip in the title area, finding it on first use. It does not hide the title
     * text.
     */
    public void setGroupTitleVisible(){
        if(titleSmart == null){
            View v = getView().findViewById(R.id.topSmart);
            if (v == null) {
                return;
            }
            titleSmart = (SmartTabLayout) v;
        }
        titleSmart.setVisibility(View.VISIBLE);
    }


    public void setTitle(int title) {
        setTitle(getActivity().getString(title));
    }

    /**
     * The drawable goes at the end (right) of the title text; passing 0 removes it.
     */
    public void setTitleDrawable(int drawble) {
        if (mTitleTextView == null) {
            View v = getView().findViewById(R.id.titletext);
            if (v == null) {
                return;
            }
            mTitleTextView = (TextView) v;
        }
        mTitleTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, drawble,
                0);
    }

    public void setTitleOnclickListener(View.OnClickListener clickListener) {
        if (mTitleTextView == null) {
            View v = getView().findViewById(R.id.titletext);
            if (v == null) {
                return;
            }
            mTitleTextView = (TextView) v;
        }
        mTitleTextView.setOnClickListener(clickListener);
    }

    /**
     * The icon is set first because setLeftNaviImg hides the left image, so setLeftOnClick then
     * attaches the listener to the toolbar navigation button.
     */
    public void setLeftBack() {
        setLeftNaviImg(R.drawable.top_but_back_fg);
        setLeftOnClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    public void setLeftNavNone(){
        setLeftNaviImg(0);
        setLeftOnClick(null);
    }

    /**
     * Hides the left image so only one left control shows. A resid of 0 clears the navigation
     * icon. Nothing happens when the layout has no toolbar.
     */
    public void setLeftNaviImg(int resid) {
        if (mToolbar != null) {
            if (mLeftImage != null) {
                mLeftImage.setVisibility(View.GONE);
            }
            if (resid == 0) {
                mToolbar.setNavigationIcon(null);
            } else {
                mToolbar.setNavigationIcon(resid);
            }
        }
    }

    /**
     * Clears the toolbar icon and shows the URI in the left image instead. Because setLeftOnClick
     * routes by that image's visibility, call this before setting the listener.
     */
    public void setLeftNaviImg(Uri uri) {
        if (mToolbar != null) {
            setLeftNaviImg(0);
            if (mLeftImage == null) {
                View v = getView().findViewById(R.id.leftImage);
                if (v == null) {
                    return;
                }
                mLeftImage = (SimpleDraweeView) v;
            }
            mLeftImage.setVisibility(View.VISIBLE);
            mLeftImage.setImageURI(uri);
        }
    }

    /**
     * Sends the listener to the left image while it is visible, otherwise to the toolbar's
     * navigation button.
     */
    public void setLeftOnClick(View.OnClickListener listener) {
        if (mToolbar != null) {
            if (mLeftImage != null && mLeftImage.getVisibility() == View.VISIBLE) {
                mLeftImage.setOnClickListener(listener);
            } else {
                mToolbar.setNavigationOnClickListener(listener);
            }
        }
    }

    public void setMenu(int menuId) {
        if (mToolbar != null) {
            // Clearing first makes each call replace the menu; a menuId of 0 leaves it empty.
            mToolbar.getMenu().clear();
            if (menuId != 0) {
                mToolbar.inflateMenu(menuId);
            }
        }
    }

    public void setMenuOnClick(Toolbar.OnMenuItemClickListener onMenuItemClickListener) {
        if (mToolbar != null) {
            mToolbar.setOnMenuItemClickListener(onMenuItemClickListener);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Draws without the dialog frame; theme 0 keeps the default theme.
        setStyle(STYLE_NO_FRAME, 0);
    }

    @Override
    public void onDestroyView() {
        // Drops the views found on first use so they are looked up again in the next view. The
        // toolbar and loading views are reassigned in onActivityCreated.
        titleSmart = null;
        mTitleView = null;
        mTitleTextView = null;
        mLeftImage = null;
        super.onDestroyView();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setStatusBar();
        // The loading panel is optional; the spinner drawable is built only when the layout
        // provides it.
        mLoading = (LinearLayout) getView().findViewById(R.id.dialog_view);
        if (mLoading != null) {
            ImageView loading = (ImageView) mLoading.findViewById(R.id.loadView);
            mProgress = new MaterialProgressDrawable(getActivity(), loading);
            mProgress.updateSizes(0);
            loading.setImageDrawable(mProgress);
        }

        emptyLayout = (LinearLayout) getView().findViewById(R.id.emptyLayout);
        emptyText = (TextView) getView().findViewById(R.id.emptyText);

        mTitleView = getView().findViewById(R.id.titlebar);
        mToolbar = (Toolbar) getView().findViewById(R.id.toolbar);
    }

    /**
     * Colors the status bar with the theme color unless the host activity is a CMMainUI.
     */
    protected void setStatusBar(){
        if (!(getActivity() instanceof CMMainUI)) {
            StatusBarUtil.setColor(getActivity(), getResources().getColor(R.color.theme_normal));
        }
    }

    /**
     * Empty hook for subclasses.
     */
    public void selectFirstOfList() {

    }

    /**
     * Called once goSearchAnim's slide-up animation ends.
     */
    public interface OnSearchClick {
        void searchClick();
    }

    /**
     * Train has no case in getEmptyLayout, so it leaves the panel's text and icon as they were.
     */
    public enum EmptyType {Search, Empty, Network, Web, Train}

    /**
     * Sets the empty panel's text and icon for the given type and returns it without changing its
     * visibility, so the caller shows it. It returns null if the layout has none. Clickability is
     * reset on every call, and only Web makes the panel clickable, with a tap calling
     * emptyRefresh.
     */
    protected LinearLayout getEmptyLayout(EmptyType emptyType) {
        if (emptyLayout != null) {
            emptyLayout.setClickable(false);
            switch (emptyType) {
                case Network:
                    emptyText.setText(R.string.justempty_network);
                    emptyText.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.image_empty_network, 0, 0);
                    break;
                case Search:
                    emptyText.setText(R.string.empty_search);
                    emptyText.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.image_empty_search, 0, 0);
                    break;
                case Web:
                    emptyText.setText(R.string.web_interd);
                    emptyText.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.but_webrefresh_fg, 0, 0);
                    emptyLayout.setClickable(true);
                    emptyLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            emptyRefresh();
                        }
                    });
                    break;
                case Empty:
                    emptyText.setText(R.string.contacts_search_fail);
                    emptyText.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.image_empty_normal, 0, 0);
                    break;
                default:
                    break;
            }

        }
        return emptyLayout;
    }

    /**
     * By default, hides the panel; subclasses can override it to reload content.
     */
    protected void emptyRefresh() {
        if (emptyLayout != null) {
            emptyLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Maps a result code to a toast. Codes -1 and 2 set fixed messages, and the other listed codes
     * add none. Any unlisted code falls back to the network-error text unless toastStr was already
     * set. Because the listed codes keep a preset toastStr, that message is still shown.
     */
    protected void showCallbackMsg(int result) {
        switch (result) {
            case -32:
            case -17:
            case -30:
            case -31:
            case -26:
            case -33:
            case -38:
            case -34:
                break;
            case 0:
                break;
            case -1:
                toastStr = getString(R.string.netdisconnect);
                break;
            case -14:
                break;
            case 2:
                toastStr = getString(R.string.networkerr);
                break;
            case 100:
                break;
            case 4:
                break;
            default:
                if (toastStr == null)
                    toastStr = getString(R.string.networkerr);
                break;
        }
        if (toastStr != null) {
            toastShow(toastStr);
        }
        toastStr = null;
    }

    /**
     * Shows the inline spinner; does nothing if the layout has no loading panel.
     */
    public void startWait() {
        if (mLoading != null) {
            mLoading.setVisibility(View.VISIBLE);
            mProgress.start();
        }
    }

    /**
     * Dismisses any showing dialog first so only one progress dialog is tracked in mLoadDialog.
     */
    public void startWait(String msg, DialogInterface.OnCancelListener onCancelListener) {
        if (mLoadDialog != null && mLoadDialog.isShowing()) {
            mLoadDialog.dismiss();
        }
        mLoadDialog = DialogUtils.showProgressDialog(getActivity(), msg, true, onCancelListener);
    }

    /**
     * Hides both kinds of wait indicator, whichever was used.
     */
    public void cancelWait() {
        if (mLoading != null) {
            mLoading.setVisibility(View.GONE);
            mProgress.stop();
        }
        if (mLoadDialog != null) {
            mLoadDialog.dismiss();
        }
    }

    /**
     * Returning false reports the back press as not handled; subclasses return true to consume it.
     */
    public boolean onBackPressed() {
        return false;
    }

    /**
     * Grows the view by the title bar's height and slides it up by that amount over 200 ms, so the
     * title leaves the screen and the content fills the gap. For example, with content 1000 and a
     * title of 100, the view becomes 1100 tall and is translated to -100. The callback runs when
     * the animation ends.
     */
    public void goSearchAnim(final OnSearchClick onSearchClick) {
        if (getView() != null) {
            if (contentHeight == 0) {
                contentHeight = getView().getHeight();
            }
            if (mTitleView != null) {
                ViewGroup.LayoutParams params = getView().getLayoutParams();
                params.height = contentHeight + mTitleView.getHeight();
                getView().setLayoutParams(params);
                AnimatorSet set = new AnimatorSet();
                set.playTogether(ObjectAnimator.ofFloat(getView(), "translationY", -mTitleView.getHeight()));
                set.setDuration(200).start();
                set.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        if (onSearchClick != null) {
                            onSearchClick.searchClick();
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }
                });
            }
        }
    }

    public void returnAnim() {
        // Runs only after goSearchAnim has grown the view. It slides the view back to 0 over 300
        // ms, then restores the stored height (1100 back to 1000 in the example).
        if (getView() != null && contentHeight != 0 && getView().getHeight() > contentHeight) {
            AnimatorSet set = new AnimatorSet();
            set.playTogether(ObjectAnimator.ofFloat(getView(), "translationY", 0));
            set.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // The view may have been destroyed during the animation.
                    if (getView() != null) {
                        ViewGroup.LayoutParams params = getView().getLayoutParams();
                        params.height = contentHeight;
                        getView().setLayoutParams(params);
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }
            });
            set.setDuration(300).start();
        }
    }

    /**
     * Cancels the previous toast so rapid calls do not stack up.
     */
    public void toastShow(CharSequence str) {
        if (mToast != null) {
            mToast.cancel();
        }
        mToast = Toast.makeText(getActivity(), str, Toast.LENGTH_SHORT);
        mToast.show();
    }

    public void toastShow(int strId) {
        if (mToast != null) {
            mToast.cancel();
        }
        mToast = Toast.makeText(getActivity(), strId, Toast.LENGTH_SHORT);
        mToast.show();
    }
}
