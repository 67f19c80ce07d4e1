/*
 * Static helpers that build and show AlertDialog-based dialogs: a progress dialog, a grid picker
 * over a caller-supplied RecyclerView adapter, a share dialog with an image, title, optional
 * description and text box, and a reason-input dialog. The two text-input dialogs return their
 * EditText rather than the dialog, so the caller's button listeners read what the user typed
 * through that reference. Both post a task that hides the soft keyboard once the input view is
 * attached.
 */
package com.soldenor.mlplayer.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.view.SimpleDraweeView;
import com.soldenor.mlplayer.CMBrowserCourseDetailFragment;
import com.soldenor.mlplayer.CMBrowserCourseFragment1;
import com.soldenor.mlplayer.ui.ProgressDialog;
import com.soldenor.zyhy.R;

public class DialogUtils {

    public static final int SHOW_DIALOG_TIME = 30 * 60;

    /**
     * Returns a fresh builder bound to the context; the caller sets the content and shows it.
     */
    public static AlertDialog.Builder createAlertDialog(Context cxt) {
        return new AlertDialog.Builder(cxt);
    }

    /**
     * Touches outside the dialog are turned off after creation, so even with enableCancel true a
     * stray tap outside never cancels it.
     */
    public static ProgressDialog showProgressDialog(Context cxt, String message, boolean enableCancel, DialogInterface.OnCancelListener cancelListeners) {
        ProgressDialog dialog = ProgressDialog.show(cxt, null, message, false, enableCancel, cancelListeners);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    /**
     * Lays the adapter's items out in a grid of col columns; col must be at least 1, since
     * GridLayoutManager rejects a span count below one.
     */
    public static void createRecyclerDialog(final Context cxt, RecyclerView.Adapter adapter, int col) {
        AlertDialog.Builder builder = new AlertDialog.Builder(cxt);
        View v = LayoutInflater.from(cxt).inflate(R.layout.dialog_recycler, null);
        RecyclerView recyclerView = (RecyclerView) v.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new GridLayoutManager(cxt, col));
        recyclerView.setAdapter(adapter);

        builder.setView(v);
        // The dialog is created before it is shown so that it can be handed to the adapter; only
        // the two course-fragment CateAdapter types receive it, and any other adapter gets no
        // reference to it.
        Dialog dialog = builder.create();
        if (adapter instanceof CMBrowserCourseDetailFragment.CateAdapter) {
            ((CMBrowserCourseDetailFragment.CateAdapter) adapter).setCateDialog(dialog);
        }
        if (adapter instanceof CMBrowserCourseFragment1.CateAdapter) {
            ((CMBrowserCourseFragment1.CateAdapter) adapter).setCateDialog(dialog);
        }
        dialog.show();
    }

    /**
     * imageUrl may be null, which leaves the fit-centred defImageID placeholder in place. A null
     * or empty desc hides the description line instead of leaving a blank gap. The dialog itself
     * is not returned, so it closes only through its buttons or the usual cancel gestures.
     */
    public static EditText createShareDialog(final Context cxt, String imageUrl, int defImageID, String title, String desc, DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener negativeListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(cxt);
        View v = LayoutInflater.from(cxt).inflate(R.layout.dialog_share, null);
        SimpleDraweeView imageView = (SimpleDraweeView) v.findViewById(R.id.shareImage);
        imageView.getHierarchy().setPlaceholderImage(cxt.getResources().getDrawable(defImageID), ScalingUtils.ScaleType.FIT_CENTER);
        if (imageUrl != null) {
            imageView.setImageURI(Uri.parse(imageUrl), cxt);
        }

        TextView textTitle = (TextView) v.findViewById(R.id.shareTitle);
        TextView textDesc = (TextView) v.findViewById(R.id.shareDesc);

        textTitle.setText(title);
        if(TextUtils.isEmpty(desc)) {
            textDesc.setVisibility(View.GONE);
        } else {
            textDesc.setText(desc);
            textDesc.setVisibility(View.VISIBLE);
        }

        final EditText editText = (EditText)v.findViewById(R.id.editText);
        // View.post defers the call until the view is attached to the shown dialog's window, when
        // getWindowToken returns the token the input method manager needs.
        editText.post(new Runnable() {
            public void run() {
                InputMethodManager imm = (InputMethodManager) cxt.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(editText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        });
        // The content is inset by dialog_space_leftright on both sides and dialog_space_top at the
        // top, with no bottom inset; the caller's listeners run on the send and cancel buttons.
        builder.setMessage(cxt.getString(R.string.share))
                .setView(v, cxt.getResources().getDimensionPixelOffset(R.dimen.dialog_space_leftright)
                        , cxt.getResources().getDimensionPixelOffset(R.dimen.dialog_space_top)
                        , cxt.getResources().getDimensionPixelOffset(R.dimen.dialog_space_leftright)
                        , 0)
                .setPositiveButton(R.string.menusend, positiveListener)
                .setNegativeButton(R.string.cancel, negativeListener);
        final Dialog dialog = builder.create();
        dialog.show();
        return editText;
    }

    /**
     * Shorthand for mode 0, which shows the audit-reject title.
     */
    public static EditText createAuditRejectDialog(final Context cxt, DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener negativeListener) {
        return createAuditRejectDialog(0, cxt, positiveListener, negativeListener);
    }

    /**
     * mode 1 selects train_vacate_edit_title; any other value, including 0, selects the
     * audit-reject title. The inflated layout's root must itself be an EditText, because it is
     * cast directly and used as the whole dialog body.
     */
    public static EditText createAuditRejectDialog(final int mode, final Context cxt, DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener negativeListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(cxt);

        final EditText editText = (EditText) LayoutInflater.from(cxt).inflate(R.layout.dialog_audit_reject, null);
        editText.post(new Runnable()
        {
            public void run()
            {
                InputMethodManager imm = (InputMethodManager) cxt.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(editText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        });
        builder.setMessage(mode == 1 ? R.string.train_vacate_edit_title : R.string.audit_reject_edit_title)
                .setView(editText, cxt.getResources().getDimensionPixelOffset(R.dimen.dialog_space_leftright)
                        , cxt.getResources().getDimensionPixelOffset(R.dimen.dialog_space_top)
                        , cxt.getResources().getDimensionPixelOffset(R.dimen.dialog_space_leftright)
                        , 0)
                .setPositiveButton(R.string.dialog_commit, positiveListener)
                .setNegativeButton(R.string.cancel, negativeListener);
        // builder.show() creates and shows the dialog in one step, so, as with the share dialog,
        // only the EditText is handed back.
        builder.show();
        return editText;
    }
}
