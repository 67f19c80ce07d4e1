/*
 * Shows a PopupWindow as a drop-down and fades an optional backdrop view in while it opens and out
 * after it closes. The fades use two 500 ms decelerating animators that are created on first use
 * and then reused. openPopupWindow ends any running close fade, shows the window and starts the
 * open fade. Every dismissal, whether through dismiss() or through an outside touch or the back
 * key, runs the constructor's dismiss handler. That handler ends any running open fade, starts the
 * close fade and then notifies the caller's listener. Animator events are forwarded to the
 * listeners set with setPopOpenAnim and setPopCloseAnim.
 */
package com.soldenor.mlplayer.utils;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.PopupWindow;

public class PopUtils {
    private Context cxt;
    private View popView;
    private PopupWindow popupWindow;
    private View backView;

    /**
     * Both animators run their value from 0 to 1, which drives the backdrop alpha.
     */
    ValueAnimator popCloseAnim = null, popOpenAnim = null;
    /**
     * These are read at each callback, so setting them after the animators exist still takes
     * effect.
     */
    Animator.AnimatorListener onCloseListener = null, onOpenListener = null;

    private PopupWindow.OnDismissListener onDismissListener = null;

    public PopUtils(Context cxt, View popView, View backView) {
        this.cxt = cxt;
        this.popView = popView;
        this.backView = backView;

        // The popup wraps popView's content size. Being focusable and outside-touchable lets an
        // outside touch or the back key dismiss it. The transparent background is set because
        // older platform versions do not dismiss a popup without a background on an outside touch.
        popupWindow = new PopupWindow(popView, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);

        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(0));
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if (PopUtils.this.backView != null) {
                    // The backdrop is disabled while it fades out.
                    PopUtils.this.backView.setEnabled(false);
                }
                // Ending a running open fade jumps it to full alpha and runs its end callbacks
                // first, so the close fade always starts from a fully visible backdrop.
                if (popOpenAnim != null && popOpenAnim.isRunning())
                    popOpenAnim.end();

                if (popCloseAnim == null) {
                    popCloseAnim = ValueAnimator.ofFloat(1);
                    popCloseAnim.setTarget(popupWindow);
                    popCloseAnim.setDuration(500);
                    popCloseAnim.setInterpolator(new DecelerateInterpolator());
                    popCloseAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            float value = ((Float) animation.getAnimatedValue()).floatValue();
                            if (PopUtils.this.backView != null) {
                                // Alpha falls from 1 to 0 as the animated value rises.
                                PopUtils.this.backView.setAlpha(1 - value);
                            }
                        }
                    });
                    popCloseAnim.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            if (PopUtils.this.onCloseListener != null) {
                                PopUtils.this.onCloseListener.onAnimationStart(animation);
                            }
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // After the fade the backdrop is hidden and its enabled state and
                            // alpha are reset, ready for the next open.
                            if (PopUtils.this.backView != null) {
                                PopUtils.this.backView.setVisibility(View.GONE);
                                PopUtils.this.backView.setEnabled(true);
                                PopUtils.this.backView.setAlpha(1);
                            }
                            if (PopUtils.this.onCloseListener != null) {
                                PopUtils.this.onCloseListener.onAnimationEnd(animation);
                            }
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                            if (PopUtils.this.onCloseListener != null) {
                                PopUtils.this.onCloseListener.onAnimationCancel(animation);
                            }
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {
                            if (PopUtils.this.onCloseListener != null) {
                                PopUtils.this.onCloseListener.onAnimationRepeat(animation);
                            }
                        }
                    });
                }
                popCloseAnim.start();

                // The caller is notified right after the close fade starts, not when it finishes.
                if(onDismissListener != null){
                    onDismissListener.onDismiss();
                }
            }
        });

    }

    /**
     * Ending a running close fade runs its end callback, which hides the backdrop and resets its
     * alpha. The open fade's start callback then makes the backdrop visible again, so the old
     * close fade cannot overwrite the new state.
     */
    public void openPopupWindow(View downView, int xOff, int yOff){
        if (popCloseAnim != null && popCloseAnim.isRunning())
            popCloseAnim.end();

        if(popOpenAnim == null){
            popOpenAnim = ValueAnimator.ofFloat(1);
            popOpenAnim.setTarget(popupWindow);
            popOpenAnim.setDuration(500);
            popOpenAnim.setInterpolator(new DecelerateInterpolator());
            popOpenAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float value = ((Float) animation.getAnimatedValue()).floatValue();
                    if(PopUtils.this.backView != null){
                        PopUtils.this.backView.setAlpha(value);
                    }
                }
            });
            popOpenAnim.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    // The backdrop is made visible but stays disabled until the fade-in ends.
                    if (PopUtils.this.backView != null) {
                        PopUtils.this.backView.setVisibility(View.VISIBLE);
                        PopUtils.this.backView.setEnabled(false);
                    }
                    if(PopUtils.this.onOpenListener != null) {
                        PopUtils.this.onOpenListener.onAnimationStart(animation);
                    }
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    if (PopUtils.this.backView != null) {
                        PopUtils.this.backView.setEnabled(true);
                    }
                    if(PopUtils.this.onOpenListener != null) {
                        PopUtils.this.onOpenListener.onAnimationEnd(animation);
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    if(PopUtils.this.onOpenListener != null){
                        PopUtils.this.onOpenListener.onAnimationCancel(animation);
                    }
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                    if(PopUtils.this.onOpenListener != null){
                        PopUtils.this.onOpenListener.onAnimationRepeat(animation);
                    }
                }
            });
        }

        // The window is shown below downView, shifted by xOff and yOff pixels, before the fade
        // begins.
        popupWindow.showAsDropDown(downView, xOff, yOff);
        popOpenAnim.start();
    }

    /**
     * Stores the listener that the close animator forwards its start, end, cancel and repeat
     * events to.
     */
    public void setPopCloseAnim(Animator.AnimatorListener closeAnim){
        this.onCloseListener = closeAnim;
    }

    public void setPopOpenAnim(Animator.AnimatorListener openAnim){
        this.onOpenListener = openAnim;
    }

    /**
     * This goes through the same dismiss handler as an outside touch, so the close fade and the
     * caller's listener run here too.
     */
    public void dismiss(){
        popupWindow.dismiss();
    }

    public void setOnDismissListener(PopupWindow.OnDismissListener listener){
        onDismissListener = listener;
    }

}
