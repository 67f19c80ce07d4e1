/*
 * Contract for a container of selected Photo items: list them, test, toggle, count and clear the
 * selection.
 */
package com.soldenor.mlplayer.photopicker.event;

import com.soldenor.mlplayer.photopicker.entity.Photo;

import java.util.List;

/**
 * 选择容器接口
 */
public interface Selectable {
    List<Photo> getSelectedPhotos();

    boolean isSelected(Photo photo);

    void toggleSelection(Photo photo);

    int getSelectedItemCount();

    void clearSelection();
}
