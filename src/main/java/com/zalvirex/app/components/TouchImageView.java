package com.zalvirex.app.components;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * ImageView with pinch and double-tap zoom up to a maximum, and panning while zoomed. The image
 * starts fitted to the view and always stays inside its bounds. A long press is a long click;
 * taps reach the listener given to setOnDoubleTapListener.
 */
public class TouchImageView extends ImageView {

    private final Matrix matrix = new Matrix();
    private float zoom = 1f;
    private float maxZoom = 3f;
    private GestureDetector.OnDoubleTapListener doubleTapListener;
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;

    public TouchImageView(Context context) {
        super(context);
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // A pinch belongs to the image, not to a parent pager.
                getParent().requestDisallowInterceptTouchEvent(true);
                zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return doubleTapListener != null && doubleTapListener.onSingleTapConfirmed(e);
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // The listener sees the zoom state from before the tap.
                boolean handled = doubleTapListener != null && doubleTapListener.onDoubleTap(e);
                if (isZoomed()) {
                    resetZoom();
                } else {
                    zoomBy(maxZoom, e.getX(), e.getY());
                }
                return handled;
            }

            @Override
            public boolean onDoubleTapEvent(MotionEvent e) {
                return doubleTapListener != null && doubleTapListener.onDoubleTapEvent(e);
            }

            @Override
            public void onLongPress(MotionEvent e) {
                performLongClick();
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (isZoomed()) {
                    matrix.postTranslate(-distanceX, -distanceY);
                    keepInBounds();
                }
                return true;
            }
        });
    }

    /** Sets the largest zoom, relative to the fitted image. */
    public void setMaxZoom(float maxZoom) {
        this.maxZoom = maxZoom;
    }

    /** Sets the listener the tap callbacks are forwarded to. */
    public void setOnDoubleTapListener(GestureDetector.OnDoubleTapListener listener) {
        doubleTapListener = listener;
    }

    /** Whether the image is zoomed in beyond the fitted size. */
    public boolean isZoomed() {
        return zoom > 1f;
    }

    /** Fits the whole image into the view, centred. */
    public void resetZoom() {
        Drawable drawable = getDrawable();
        if (drawable == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        float scale = Math.min((float) getWidth() / drawable.getIntrinsicWidth(),
                (float) getHeight() / drawable.getIntrinsicHeight());
        matrix.setScale(scale, scale);
        zoom = 1f;
        keepInBounds();
    }

    /** Whether a zoomed image can still pan: direction > 0 towards its right edge, < 0 its left. */
    @Override
    public boolean canScrollHorizontally(int direction) {
        if (!isZoomed()) {
            return false;
        }
        RectF bounds = imageBounds();
        return direction > 0 ? bounds.right > getWidth() + 1 : bounds.left < -1;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        resetZoom();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        return true;
    }

    /** Zooms by factor around (x, y), keeping the zoom within 1..maxZoom. */
    private void zoomBy(float factor, float x, float y) {
        float newZoom = Math.max(1f, Math.min(maxZoom, zoom * factor));
        factor = newZoom / zoom;
        zoom = newZoom;
        matrix.postScale(factor, factor, x, y);
        keepInBounds();
    }

    /** Centres the image where it is smaller than the view and closes gaps at the edges. */
    private void keepInBounds() {
        RectF bounds = imageBounds();
        matrix.postTranslate(fix(bounds.left, bounds.right, getWidth()), fix(bounds.top, bounds.bottom, getHeight()));
        setImageMatrix(matrix);
    }

    private static float fix(float start, float end, float size) {
        if (end - start <= size) {
            return (size - start - end) / 2;
        }
        return start > 0 ? -start : end < size ? size - end : 0;
    }

    private RectF imageBounds() {
        Drawable drawable = getDrawable();
        RectF bounds = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        matrix.mapRect(bounds);
        return bounds;
    }
}
