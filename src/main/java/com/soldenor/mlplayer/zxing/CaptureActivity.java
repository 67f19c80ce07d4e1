/*
 * Reads a QR code from the camera preview and signs in to the training it names. The camera
 * delivers one preview frame at a time through a one-shot callback. Each frame is decoded on the
 * decode thread, and the text is posted back to the main thread. A blank result asks for the next
 * frame. The first readable text closes the camera and starts a TTrainSignInItem request, whose
 * listener call ends the screen. mCamera and mSignIn act as gates: once a sign-in has started the
 * camera is never reopened, and once the camera is closed a late decode result is dropped.
 */
package com.soldenor.mlplayer.zxing;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.soldenor.mlplayer.BaseActivity;
import com.soldenor.mlplayer.business.IMCommon;
import com.soldenor.mlplayer.business.TTrainSignInItem;
import com.soldenor.zyhy.R;

import java.io.IOException;
import java.util.List;

/**
 * The QR scanner of the training sign-in. Camera preview frames are decoded on a worker thread;
 * the code's text is the sign-in's ID. The scanner signs in to it, then returns RESULT_OK with
 * the extra "signId" when the user is signed in (now or before); other results are shown and
 * close the scanner without a result.
 */
public class CaptureActivity extends BaseActivity implements SurfaceHolder.Callback, Camera.PreviewCallback,
        IMCommon.IMSimpleResultListener {

    /**
     * Request code sent with the camera permission request in onCreate.
     */
    private static final int PERMISSION_CAMERA = 1;

    private Camera mCamera = null;
    /**
     * Read when the camera opens; gives the width and height used to decode every frame.
     */
    private Camera.Size mPreviewSize = null;
    /**
     * Non-null only while the surface exists. startPreview needs both this and mCamera, so
     * whichever of surfaceCreated and openCamera comes second starts the preview.
     */
    private SurfaceHolder mHolder = null;
    private HandlerThread mDecodeThread;
    private Handler mDecodeHandler;
    /**
     * Created with the activity on the main thread, so posts to it run there, where the camera and
     * views may be touched.
     */
    private final Handler mHandler = new Handler();
    /**
     * Used only on the decode thread, one frame at a time, and reset after each frame.
     */
    private final QRCodeReader mReader = new QRCodeReader();

    /**
     * Set once a code has been read. It keeps openCamera from reopening on resume and is cancelled
     * if the screen is destroyed first.
     */
    private TTrainSignInItem mSignIn = null;
    private String mSignId = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ui_capture);
        setTitle(R.string.train_signin_onlyscan);
        setLeftBack();
        initLoading();

        ((SurfaceView) findViewById(R.id.preview)).getHolder().addCallback(this);
        // The decode thread lives from create to destroy, across any pause and resume.
        mDecodeThread = new HandlerThread("decode");
        mDecodeThread.start();
        mDecodeHandler = new Handler(mDecodeThread.getLooper());

        // Without the permission, openCamera in onResume returns early; the camera opens from
        // onRequestPermissionsResult once the user grants it.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, PERMISSION_CAMERA);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty grantResults, as when the request is interrupted, counts as a denial and closes
        // the screen.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            openCamera();
        } else {
            Toast.makeText(this, R.string.camera_error, Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        openCamera();
    }

    @Override
    protected void onPause() {
        // Released before super.onPause so the camera is free while paused. A frame still being
        // decoded is then ignored by onDecoded, because mCamera is null.
        closeCamera();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // quit drops decode tasks that are still queued.
        mDecodeThread.quit();
        if (mSignIn != null) {
            mSignIn.Cancel();
        }
        super.onDestroy();
    }

    /**
     * Opens the back camera while the screen is shown, not yet signing in, with the permission.
     */
    private void openCamera() {
        if (mCamera != null || mSignIn != null
                || ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        Camera.CameraInfo info = new Camera.CameraInfo();
        // Falls back to camera 0 when no camera faces back.
        int id = 0;
        // Scans from the highest index down, so the last back-facing camera in the list is chosen.
        for (int i = Camera.getNumberOfCameras() - 1; i >= 0; i--) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                id = i;
                break;
            }
        }
        try {
            mCamera = Camera.open(id);
        } catch (RuntimeException e) {
            mCamera = null;
        }
        if (mCamera == null) {
            Toast.makeText(this, R.string.camera_error, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        Camera.getCameraInfo(id, info);
        // getRotation returns 0 to 3, so this gives the display rotation in degrees: 0, 90, 180 or
        // 270.
        int degrees = getWindowManager().getDefaultDisplay().getRotation() * 90;
        // Example: a back sensor at 90 with the display at 0 gives (90-0+360)%360 = 90. A front
        // sensor at 270 with the display at 0 gives (360-270)%360 = 90, the front case
        // compensating for the mirror.
        mCamera.setDisplayOrientation(info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT
                ? (360 - (info.orientation + degrees) % 360) % 360 : (info.orientation - degrees + 360) % 360);
        Camera.Parameters parameters = mCamera.getParameters();
        List<String> modes = parameters.getSupportedFocusModes();
        // Continuous focus is set only when the camera lists it; otherwise the default focus mode
        // stays.
        if (modes != null && modes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            mCamera.setParameters(parameters);
        }
        // Read after setParameters so it is the size the camera will actually deliver.
        mPreviewSize = mCamera.getParameters().getPreviewSize();
        startPreview();
    }

    private void startPreview() {
        if (mCamera != null && mHolder != null) {
            try {
                mCamera.setPreviewDisplay(mHolder);
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }
            mCamera.startPreview();
            // A one-shot callback delivers exactly one frame; onDecoded asks for the next one only
            // after a failed decode.
            mCamera.setOneShotPreviewCallback(this);
        }
    }

    private void closeCamera() {
        if (mCamera != null) {
            // The callback is cleared before stopping, so no frame arrives for a released camera.
            mCamera.setOneShotPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mHolder = holder;
        startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The camera stays open. The preview restarts from surfaceCreated if the surface comes
        // back.
        mHolder = null;
        if (mCamera != null) {
            mCamera.stopPreview();
        }
    }

    /**
     * One frame at a time: the next is asked for only after this one failed to decode.
     */
    @Override
    public void onPreviewFrame(final byte[] data, Camera camera) {
        // Copied on the main thread so the worker decodes with this frame's size.
        final int width = mPreviewSize.width;
        final int height = mPreviewSize.height;
        mDecodeHandler.post(new Runnable() {
            @Override
            public void run() {
                final String text = decode(data, width, height);
                // Back on the main thread, because onDecoded touches the camera and starts the
                // sign-in.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onDecoded(text);
                    }
                });
            }
        });
    }

    /**
     * The luminance plane of an NV21 frame is its first width x height bytes. Null when the frame
     * holds no readable QR code.
     */
    private String decode(byte[] data, int width, int height) {
        try {
            // The crop is the whole frame with no mirroring. For example, a 1280x720 frame is read
            // as its first 921600 bytes.
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
            return mReader.decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
        } catch (ReaderException e) {
            return null;
        } catch (IllegalArgumentException e) {
            // A frame that does not match the source's size checks is treated like one with no
            // code.
            return null;
        } finally {
            // Runs on every path, so the reader's state never carries over to the next frame.
            mReader.reset();
        }
    }

    private void onDecoded(String text) {
        // The screen was paused, or a code was already taken, while the frame was decoded.
        if (mCamera == null) {
            return;
        }
        // Blank or whitespace-only text also asks for the next frame.
        if (text == null || text.trim().length() == 0) {
            mCamera.setOneShotPreviewCallback(this);
            return;
        }
        // The camera closes before the request, so no further frames are decoded while signing in.
        closeCamera();
        mSignId = text.trim();
        mSignIn = new TTrainSignInItem();
        mSignIn.SetListener(null, this);
        mSignIn.SetID(mSignId);
        // When SignInTrain returns false no reply will come, so the screen ends at once as if the
        // network were down (-1).
        if (mSignIn.SignInTrain()) {
            startWait();
        } else {
            OnRequestFinish(-1);
        }
    }

    @Override
    public void OnRequestFinish(int Result) {
        cancelWait();
        // 0 is a new sign-in and -14 means the user had already signed in. Both return RESULT_OK
        // with the ID.
        if (Result == 0 || Result == -14) {
            Toast.makeText(this, Result == 0 ? R.string.train_signin_success : R.string.train_signin_repet, Toast.LENGTH_SHORT).show();
            Intent intent = new Intent();
            intent.putExtra("signId", mSignId);
            setResult(RESULT_OK, intent);
        } else {
            int msg;
            switch (Result) {
                case -30:
                    msg = R.string.train_signin_nostart;
                    break;
                case -31:
                    msg = R.string.train_signin_end;
                    break;
                case -32:
                    msg = R.string.train_signin_cancel;
                    break;
                case -33:
                    msg = R.string.train_not_belong;
                    break;
                // Codes -26 and 4 show the same not-exist message.
                case -26:
                case 4:
                    msg = R.string.train_not_exist;
                    break;
                case -1:
                    msg = R.string.netdisconnect;
                    break;
                default:
                    msg = R.string.networkerr;
                    break;
            }
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
        }
        // Every result closes the scanner. Only 0 and -14 set a result.
        finish();
    }
}
