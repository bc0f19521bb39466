package com.lanvatia.utils;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView the user can pinch to zoom (1x to 5x) and drag while zoomed. It keeps the scale
 * type of its layout until the first pinch; a new image, or zooming back to 1x, returns to it.
 */
public class TouchImageView extends ImageView {

    private static final float MAX_SCALE = 5f;

    private final Matrix matrix = new Matrix();
    private ScaleGestureDetector scaleDetector;
    private ScaleType baseScaleType;
    private float scale = 1f;
    private float lastX, lastY;

    public TouchImageView(Context context) {
        super(context);
        init(context);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TouchImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        baseScaleType = getScaleType();
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                if (getScaleType() != ScaleType.MATRIX) {
                    // Starts from where the layout's scale type put the image.
                    matrix.set(getImageMatrix());
                    setScaleType(ScaleType.MATRIX);
                }
                return true;
            }

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float factor = Math.max(1f / scale, Math.min(detector.getScaleFactor(), MAX_SCALE / scale));
                scale *= factor;
                matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                setImageMatrix(matrix);
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                if (scale <= 1.01f) {
                    reset();
                }
            }
        });
    }

    private void reset() {
        scale = 1f;
        setScaleType(baseScaleType);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // Also called by ImageView's constructor, before init.
        if (baseScaleType != null) {
            reset();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            lastX = event.getX();
            lastY = event.getY();
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE && event.getPointerCount() == 1
                && !scaleDetector.isInProgress() && scale > 1f) {
            matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
            setImageMatrix(matrix);
            lastX = event.getX();
            lastY = event.getY();
        } else if (event.getActionMasked() == MotionEvent.ACTION_POINTER_UP) {
            // The finger left on the screen continues the drag from where it is.
            int rest = event.getActionIndex() == 0 ? 1 : 0;
            lastX = event.getX(rest);
            lastY = event.getY(rest);
        }
        return true;
    }
}
