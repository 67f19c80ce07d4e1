/*
 * Callback for a click on the photo view at a given position.
 */
package com.soldenor.mlplayer.photopicker.event;

import android.view.View;

/**
 * 图片点击事件
 */
public interface OnPhotoClickListener {
    void onClick(View v, int position, boolean showCamera);
}
