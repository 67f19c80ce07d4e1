package com.soldenor.mlplayer.photopicker.event;

import com.soldenor.mlplayer.photopicker.entity.Photo;

/**
 * 选择事件
 */
public interface OnItemCheckListener {
    /**
     * @param position item position
     * @param photo item photo
     * @param isCheck item check or not
     * @param selectedItemCount current amount of selected items
     * @return true to select, false not to select
     */
    boolean OnItemCheck(int position, Photo photo, final boolean isCheck, final int selectedItemCount);
}
