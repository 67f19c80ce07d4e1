package com.soldenor.mlplayer.photopicker.widget.zoomable;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.view.MotionEvent;

/** Controls transformation to be applied on an image. */
public interface ZoomableController {

    /** Listener to be called when the transformation changes. */
    public interface Listener {
        /**
         * Called whenever the transformation changes.
         *
         * @param transform current transformation
         */
        public void onTransformChanged(Matrix transform);
    }

    /** Sets the zoomable transformation listener. */
    public void setListener(Listener listener);

    /** Gets whether zooming is enabled. */
    public boolean isEnabled();

    /** Enables zooming. */
    public void setEnabled(boolean enabled);

    /** Returns whether the current transformation is the identity. */
    public boolean isIdentity();

    /**
     * Updates image bounds.
     *
     * @param imageBounds image bounds in local hierarchy coordinate system
     */
    public void setImageBounds(RectF imageBounds);

    /**
     * Updates view bounds.
     *
     * @param viewBounds view bounds in local hierarchy coordinate system
     */
    public void setViewBounds(RectF viewBounds);

    /**
     * Returns current transformation matrix.
     */
    public Matrix getTransform();

    /**
     * Notifies the controller of the received touch event.
     *
     * @param event touch event to process
     * @return whether the touch event was handled
     */
    public boolean onTouchEvent(MotionEvent event);

    /**
     * Gets current scale factor.
     */
    public float getScaleFactor();

    /**
     * Gets whether the current transformation was corrected by the controller.
     */
    public boolean wasTransformCorrected();

}
