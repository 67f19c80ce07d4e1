/*
 * Backs a ViewPager of full-screen images. Each page is a new Fresco view built in instantiateItem
 * and removed in destroyItem, and the page view itself is the key object. The list is kept by
 * reference, so the host edits it and calls notifyDataSetChanged. getItemPosition then makes every
 * page be rebuilt.
 */
package com.soldenor.mlplayer.photopicker.adapter;

import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.soldenor.mlplayer.photopicker.entity.Photo;

import java.io.File;
import java.util.ArrayList;

/**
 * The pages of the full-screen image viewer: one image per photo, a local file or a URL, the
 * low-quality path shown first where the photo has one.
 */
public class PhotoPagerAdapter extends PagerAdapter {

    private final ArrayList<Photo> mPhotos;

    public PhotoPagerAdapter(ArrayList<Photo> photos) {
        mPhotos = photos;
    }

    private static Uri toUri(String path) {
        // A path starting with a slash is a local file and becomes a file URI. Anything else, such
        // as an http URL, is parsed as given.
        return path.startsWith("/") ? Uri.fromFile(new File(path)) : Uri.parse(path);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Photo photo = mPhotos.get(position);
        SimpleDraweeView view = new SimpleDraweeView(container.getContext());
        view.getHierarchy().setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER);
        // Large local photos are decoded at screen size.
        DisplayMetrics dm = container.getResources().getDisplayMetrics();
        ImageRequest request = ImageRequestBuilder.newBuilderWithSource(toUri(photo.getPath()))
                .setResizeOptions(new ResizeOptions(dm.widthPixels, dm.heightPixels)).build();
        // The low-resolution request shows until the full image arrives. With no low path it is
        // null and only the full request runs. Passing the old controller lets Fresco reuse it.
        view.setController(Fresco.newDraweeControllerBuilder()
                .setLowResImageRequest(photo.getLowPath() == null ? null : ImageRequest.fromUri(toUri(photo.getLowPath())))
                .setImageRequest(request)
                .setOldController(view.getController())
                .build());
        container.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        // A null list counts as no pages.
        return mPhotos == null ? 0 : mPhotos.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    /**
     * Pages are rebuilt after the host removes or restores a photo.
     */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }
}
