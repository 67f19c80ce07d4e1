/*
 * Runs the photo picker screen. At start it checks the storage permission, queries MediaStore into
 * photos, and shows them in a grid whose first cell is the camera when showCamera is set. Picks
 * live in selected, which OnItemCheck updates from the grid checkboxes and a preview result
 * replaces wholesale. Results go back through BaseActivity's fragment-result calls: the preview
 * answers under REQUEST_PREVIEW and the camera under REQUEST_CAMERA, and returnPhotos sets the
 * result and finishes. Grid positions are shifted by one whenever the camera cell is shown.
 */
package com.soldenor.mlplayer.photopicker.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.soldenor.mlplayer.BaseActivity;
import com.soldenor.mlplayer.BaseFragment;
import com.soldenor.mlplayer.photopicker.entity.Photo;
import com.soldenor.mlplayer.photopicker.event.OnItemCheckListener;
import com.soldenor.mlplayer.photopicker.event.OnPhotoClickListener;
import com.soldenor.mlplayer.photopicker.utils.ImageCaptureManager;
import com.soldenor.zyhy.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The gallery grid: the device's images from MediaStore, newest first, with a camera cell in
 * front. Checking picks up to maxCount photos (with 1, checking another replaces the pick), a tap
 * opens the photo in ImagePagerFragment, Done returns the picks, and a camera photo is returned
 * at once. The result is RESULT_OK with the parcelable list "SELECTED_PHOTOS".
 */
public class PhotoPickerFragment extends BaseFragment implements BaseActivity.OnFragmentResultListener,
        OnItemCheckListener, OnPhotoClickListener {

    /**
     * Argument keys. newInstance writes them and onCreate reads them back.
     */
    private static final String ARG_SHOW_CAMERA = "SHOW_CAMERA";
    private static final String ARG_SHOW_GIF = "SHOW_GIF";
    private static final String ARG_COLUMNS = "COLUMNS";
    private static final String ARG_MAX_COUNT = "MAX_COUNT";

    // REQUEST_CAMERA also asks for the camera permission, PERMISSION_STORAGE for the images
    private static final int REQUEST_PREVIEW = 1;
    private static final int REQUEST_CAMERA = 2;
    private static final int PERMISSION_STORAGE = 3;

    private boolean showCamera;
    private boolean showGif;
    private int columns;
    private int maxCount;

    private final ArrayList<Photo> photos = new ArrayList<Photo>();
    /**
     * Not final, because a preview result swaps in a whole new list. The grid's selected.contains
     * depends on Photo.equals.
     */
    private ArrayList<Photo> selected = new ArrayList<Photo>();
    private PhotoGridAdapter mAdapter;
    private MenuItem menuDoneItem;
    /**
     * Set just before the camera intent starts, and read when its result comes back.
     */
    private File mCameraFile;

    public static PhotoPickerFragment newInstance(boolean showCamera, boolean showGif, int columns, int maxCount) {
        PhotoPickerFragment f = new PhotoPickerFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_SHOW_CAMERA, showCamera);
        args.putBoolean(ARG_SHOW_GIF, showGif);
        args.putInt(ARG_COLUMNS, columns);
        args.putInt(ARG_MAX_COUNT, maxCount);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        showCamera = args.getBoolean(ARG_SHOW_CAMERA);
        showGif = args.getBoolean(ARG_SHOW_GIF);
        // columns must be positive, since the grid adapter divides the screen width by it.
        columns = args.getInt(ARG_COLUMNS);
        maxCount = args.getInt(ARG_MAX_COUNT);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.ui_photo_picker, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setLeftBack();
        setTitle(R.string.picker_photo_title);
        setMenu(R.menu.menu_picker_picker);
        // Looked up after setMenu has inflated the menu. updateDone uses menuDoneItem, so it can
        // only run after this.
        menuDoneItem = mToolbar.getMenu().findItem(R.id.done);
        updateDone();
        setMenuOnClick(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.done) {
                    // Returns the selected list itself, not a copy.
                    returnPhotos(selected);
                }
                return true;
            }
        });

        RecyclerView list = (RecyclerView) getView().findViewById(R.id.photoList);
        list.setLayoutManager(new GridLayoutManager(getActivity(), columns));
        mAdapter = new PhotoGridAdapter();
        list.setAdapter(mAdapter);

        // Images load at once only when storage access is granted. Otherwise the answer arrives in
        // onRequestPermissionsResult under PERMISSION_STORAGE.
        String permission = storagePermission();
        if (ContextCompat.checkSelfPermission(getActivity(), permission) == PackageManager.PERMISSION_GRANTED) {
            loadPhotos();
        } else {
            requestPermissions(new String[]{permission}, PERMISSION_STORAGE);
        }
    }

    private static String storagePermission() {
        // From API level 33, images need READ_MEDIA_IMAGES; older versions use
        // READ_EXTERNAL_STORAGE.
        return Build.VERSION.SDK_INT >= 33 ? Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.READ_EXTERNAL_STORAGE;
    }

    private void loadPhotos() {
        // Cleared first, so loading again after a permission grant doesn't duplicate entries.
        photos.clear();
        // Without showGif the query excludes the image/gif MIME type; with it there is no filter.
        String selection = showGif ? null : MediaStore.Images.Media.MIME_TYPE + "!=?";
        String[] selectionArgs = showGif ? null : new String[]{"image/gif"};
        Cursor cursor = getActivity().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA},
                selection, selectionArgs, MediaStore.Images.Media.DATE_ADDED + " DESC");
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    // Column 1 is DATA, the file path, and column 0 the id. Rows without a path
                    // are skipped.
                    String path = cursor.getString(1);
                    if (path != null) {
                        photos.add(new Photo(cursor.getInt(0), path));
                    }
                }
            } finally {
                cursor.close();
            }
        }
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // A denial of either request only shows the error toast. A granted camera request calls
        // openCamera again, which now passes its check.
        if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            toastShow(R.string.getpic_error);
        } else if (requestCode == REQUEST_CAMERA) {
            openCamera();
        } else {
            loadPhotos();
        }
    }

    private void openCamera() {
        // Without the camera permission it asks and returns, and onRequestPermissionsResult calls
        // back here once it is granted.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
            return;
        }
        try {
            mCameraFile = ImageCaptureManager.createImageFile();
            // The file is shared through a FileProvider whose authority is the package name plus
            // ".provider", so a provider must be declared under that authority. The grant flags
            // let the camera app write to it.
            Uri uri = FileProvider.getUriForFile(getActivity(), getActivity().getApplicationContext().getPackageName() + ".provider", mCameraFile);
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            ((BaseActivity) getActivity()).startFragmentForResult(intent, REQUEST_CAMERA, this);
        } catch (IOException | ActivityNotFoundException e) {
            // no storage for the photo, or no camera app
            e.printStackTrace();
            toastShow(R.string.getpic_error);
        }
    }

    @Override
    public void onFragmentResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CAMERA) {
            // A missing or empty file means the camera app wrote nothing, so nothing returns. A
            // taken photo bypasses selected and returns alone, with the path's hash as its id.
            if (resultCode == Activity.RESULT_OK && mCameraFile != null && mCameraFile.length() > 0) {
                ArrayList<Photo> taken = new ArrayList<Photo>();
                taken.add(new Photo(mCameraFile.getPath().hashCode(), mCameraFile.getPath()));
                returnPhotos(taken);
            }
        } else if (requestCode == REQUEST_PREVIEW && data != null) {
            // The preview reports its picks either way. RESULT_OK means Done was pressed there,
            // and any other result keeps picking here.
            ArrayList<Photo> picks = data.getParcelableArrayListExtra("SELECTED_PHOTOS");
            if (resultCode == Activity.RESULT_OK) {
                returnPhotos(picks);
            } else if (picks != null) {
                // Back from the preview keeps what was picked there.
                selected = picks;
                // Redraws the checkboxes and the Done title for the picks that came back.
                mAdapter.notifyDataSetChanged();
                updateDone();
            }
        }
    }

    private void returnPhotos(ArrayList<Photo> picks) {
        // Puts the picks in the result Intent under SELECTED_PHOTOS, then closes this fragment.
        Intent intent = new Intent();
        intent.putParcelableArrayListExtra("SELECTED_PHOTOS", picks);
        ((BaseActivity) getActivity()).setFragmentResult(Activity.RESULT_OK, intent);
        finish();
    }

    /**
     * Done is enabled with at least one pick; its title shows the count and maxCount.
     */
    private void updateDone() {
        menuDoneItem.setEnabled(selected.size() > 0);
        // Example: with 2 picked and maxCount 9, the title is picker_done_with_count filled with 2
        // and 9. With none, the item is disabled and its title is blank.
        menuDoneItem.setTitle(selected.size() > 0 ? getString(R.string.picker_done_with_count, selected.size(), maxCount) : "");
    }

    /**
     * selectedItemCount is the count before this check. Example with maxCount 3 and 3 picked:
     * checking a fourth shows the tip and returns false. With maxCount 1, checking another drops
     * the old pick first. An uncheck always succeeds.
     */
    @Override
    public boolean OnItemCheck(int position, Photo photo, boolean isCheck, int selectedItemCount) {
        if (!isCheck) {
            selected.remove(photo);
        } else if (selectedItemCount < maxCount) {
            selected.add(photo);
        } else if (maxCount == 1) {
            selected.clear();
            selected.add(photo);
        } else {
            toastShow(getString(R.string.picker_over_max_count_tips, maxCount));
            return false;
        }
        updateDone();
        return true;
    }

    @Override
    public void onClick(View v, int position, boolean showCamera) {
        // When the camera cell is shown it sits at position 0, so the photo index is one less. A
        // negative index means the camera cell was tapped.
        int index = showCamera ? position - 1 : position;
        if (index < 0) {
            openCamera();
        } else {
            // The preview gets the full photo list, the tapped index, the current picks and
            // maxCount, and answers under REQUEST_PREVIEW.
            ImagePagerFragment f = ImagePagerFragment.newInstanceChoise(photos, index, selected, maxCount);
            ((BaseActivity) getActivity()).startDialogFragmentForResult(f, REQUEST_PREVIEW, this);
        }
    }

    class PhotoGridAdapter extends RecyclerView.Adapter<PhotoGridAdapter.PhotoHolder> {

        class PhotoHolder extends RecyclerView.ViewHolder {
            SimpleDraweeView photo;
            CheckBox check;

            PhotoHolder(View itemView) {
                super(itemView);
                photo = (SimpleDraweeView) itemView.findViewById(R.id.photo);
                check = (CheckBox) itemView.findViewById(R.id.check);
            }
        }

        /**
         * Cell side in pixels, the screen width divided by columns, e.g. 1080 / 3 = 360. It is
         * also the decode size of each thumbnail.
         */
        private final int size = getResources().getDisplayMetrics().widthPixels / columns;

        @Override
        public PhotoHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.li_photo_picker, parent, false);
            // The height is set to the width share, so cells are square.
            v.getLayoutParams().height = size;
            return new PhotoHolder(v);
        }

        @Override
        public void onBindViewHolder(final PhotoHolder holder, int position) {
            // The position is read at click time with getAdapterPosition, so a recycled holder
            // uses its current position.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PhotoPickerFragment.this.onClick(v, holder.getAdapterPosition(), showCamera);
                }
            });
            // Holders are recycled between the camera cell and photo cells, so both branches set
            // the scale type and the checkbox visibility.
            if (showCamera && position == 0) {
                holder.photo.getHierarchy().setActualImageScaleType(ScalingUtils.ScaleType.CENTER_INSIDE);
                holder.photo.setActualImageResource(android.R.drawable.ic_menu_camera);
                holder.check.setVisibility(View.GONE);
                return;
            }
            final Photo photo = photos.get(showCamera ? position - 1 : position);
            holder.photo.getHierarchy().setActualImageScaleType(ScalingUtils.ScaleType.CENTER_CROP);
            holder.photo.setController(Fresco.newDraweeControllerBuilder()
                    .setImageRequest(ImageRequestBuilder.newBuilderWithSource(Uri.fromFile(new File(photo.getPath())))
                            .setResizeOptions(new ResizeOptions(size, size)).build())
                    .setOldController(holder.photo.getController())
                    .build());
            holder.check.setVisibility(View.VISIBLE);
            // The checked state is restored from selected on every bind, never kept in the holder.
            holder.check.setChecked(selected.contains(photo));
            holder.check.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // isChecked already holds the state the click toggled to, and selected.size()
                    // is the count before it.
                    OnItemCheck(holder.getAdapterPosition(), photo, holder.check.isChecked(), selected.size());
                    // Redrawn so a replaced or refused pick shows its real state.
                    notifyDataSetChanged();
                }
            });
        }

        @Override
        public int getItemCount() {
            // Adds one item for the camera cell when it is shown.
            return photos.size() + (showCamera ? 1 : 0);
        }
    }
}
