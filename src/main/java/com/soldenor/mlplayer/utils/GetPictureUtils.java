/*
 * Picks one image through the app's photo picker fragment and, when asked, passes it to the system
 * crop activity, reporting the final Photo to an OnSelectPicFinishListener. getPicWithAlbum
 * records whether cropping is wanted and opens the picker under request code 66, with this object
 * as the result listener. onFragmentResult then either reports the picked photo at once or calls
 * cropPhoto, which creates the output file and starts the crop activity under REQUEST_CUT. The
 * REQUEST_CUT branch builds the reported Photo from that output file, so the crop result must be
 * routed to onFragmentResult.
 */
package com.soldenor.mlplayer.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import com.soldenor.mlplayer.BaseActivity;
import com.soldenor.mlplayer.BaseFragment;
import com.soldenor.mlplayer.photopicker.entity.Photo;
import com.soldenor.mlplayer.photopicker.fragment.PhotoPickerFragment;
import com.soldenor.mlplayer.photopicker.utils.ImageCaptureManager;
import com.soldenor.zyhy.R;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.UUID;

public class GetPictureUtils implements BaseActivity.OnFragmentResultListener {

    public static final int REQUEST_CUT = 12;

    /**
     * Holds the most recently picked photo from the picker result.
     */
    Photo photo = null;
    /**
     * Crop target, cleared before each crop, set by cropPhoto and read when the crop result
     * arrives.
     */
    File outPutFile = null;

    /**
     * Read when the picker result arrives, so it reflects the cut argument of the latest
     * getPicWithAlbum call.
     */
    boolean mCut = false;
    Context mCxt = null;

    private OnSelectPicFinishListener mListener = null;

    public interface OnSelectPicFinishListener {
        void selectPicFinish(int requestCode,Photo photo);
    }
    public GetPictureUtils(Context cxt, OnSelectPicFinishListener listener) {
        mCxt = cxt;
        mListener = listener;
    }

    /**
     * mCxt is cast to BaseActivity here, so the constructor's context must be one, or a
     * ClassCastException follows.
     */
    public void getPicWithAlbum(boolean cut) {
        Intent mIntent;
        mIntent = new Intent(Intent.ACTION_GET_CONTENT);
        mIntent.addCategory(Intent.CATEGORY_OPENABLE);
        mIntent.setType("image/*");
        mCut = cut;
        BaseFragment fragment = PhotoPickerFragment.newInstance(true, false, 4, 1);
        ((BaseActivity) mCxt).startDialogFragmentForResult(fragment, 66, this);
    }

    @Override
    public void onFragmentResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 66) {
                if (data != null) {
                    List<Photo> pics = data.getParcelableArrayListExtra("SELECTED_PHOTOS");
                    if (pics.size() > 0){
                        try {
                            photo = pics.get(0);
                            if(mCut){
                                outPutFile = null;
                                File file = new File(photo.getPath());
                                Uri uri;
                                if (Build.VERSION.SDK_INT < 24) {
                                    uri = Uri.fromFile(file);
                                } else {
                                    uri = FileProvider.getUriForFile(mCxt, mCxt.getApplicationContext().getPackageName() + ".provider", file);
                                }
                                cropPhoto(uri);
                                return;
                            }else{
                                if(mListener != null){
                                    mListener.selectPicFinish(requestCode,photo);
                                }
                                return;
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                            // pick pic error
                        }
                    }
                }
                // Reached when the picker returns no data, an empty selection, or cropPhoto throws
                // while preparing its output file; the user then sees the pick-error toast.
                if (mCxt != null)
                    Toast.makeText(mCxt, R.string.getpic_error, Toast.LENGTH_SHORT).show();
            }
            if (requestCode == REQUEST_CUT) {
                if (mListener != null) {
                    // The reported Photo gets a random id (the hash of a random UUID) and the crop
                    // output path, while the photo field still holds the picked original.
                    mListener.selectPicFinish(requestCode, new Photo(UUID.randomUUID().hashCode(), outPutFile.getPath(), true));
                }
            }
        } else {
            // A cancelled crop stays silent while any other non-OK crop result shows the error
            // toast; a picker closed without OK is ignored entirely.
            if (requestCode == REQUEST_CUT) {
                if (resultCode != Activity.RESULT_CANCELED && mCxt != null)
                    Toast.makeText(mCxt, R.string.getpic_error, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * An IOException from creating the output file surfaces before any activity is started. mCxt
     * must be an Activity here. The crop is square (aspect 1:1) at 220 by 220 pixels, and
     * return-data false makes the cropper write a JPEG to the output URI instead of returning the
     * bitmap in the result intent.
     */
    public void cropPhoto(Uri uri) throws IOException {
        outPutFile = ImageCaptureManager.createCropFile();

        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "circle");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 220);
        intent.putExtra("outputY", 220);
        intent.putExtra("return-data", false);

        mCxt.grantUriPermission("com.android.camera", uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);        // 授权限给裁剪处理的应用

        // 权限要跟调用方给的一致
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        Uri outPutUri = Uri.fromFile(outPutFile);
        intent.putExtra("output", outPutUri);
        intent.putExtra("noFaceDetection", true);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        ((Activity) mCxt).startActivityForResult(intent, REQUEST_CUT);
    }
}
