// Stand-in for the PhotoView library: zoom and pan of an ImageView with tap callbacks, only the members this app calls.
package uk.co.senab.photoview;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

public class PhotoViewAttacher implements View.OnTouchListener, View.OnLayoutChangeListener {

    private static final float MAX_SCALE = 3f;

    public interface OnPhotoTapListener {
        /** x and y are the tap position inside the drawable, from 0 to 1. */
        void onPhotoTap(View view, float x, float y);

        void onOutsidePhotoTap();
    }

    public interface OnMatrixChangedListener {
        void onMatrixChanged(RectF rect);
    }

    private final ImageView imageView;
    /** base fits the drawable centred in the view; supp holds the user's zoom and pan on top. */
    private final Matrix base = new Matrix();
    private final Matrix supp = new Matrix();
    private final GestureDetector gestures;
    private final ScaleGestureDetector scaler;
    private OnPhotoTapListener tapListener;
    private OnMatrixChangedListener matrixListener;

    public PhotoViewAttacher(ImageView imageView) {
        this.imageView = imageView;
        imageView.setScaleType(ImageView.ScaleType.MATRIX);
        imageView.setOnTouchListener(this);
        imageView.addOnLayoutChangeListener(this);
        gestures = new GestureDetector(imageView.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                RectF rect = getDisplayRect();
                if (tapListener == null || rect == null)
                    return false;
                if (rect.contains(e.getX(), e.getY()))
                    tapListener.onPhotoTap(PhotoViewAttacher.this.imageView,
                            (e.getX() - rect.left) / rect.width(), (e.getY() - rect.top) / rect.height());
                else
                    tapListener.onOutsidePhotoTap();
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // On a double tap this stub jumps straight to a scale of 3, or back to the fit
                // once the zoom is 2 or more, with no animation. PhotoView instead steps through
                // its minimum, medium and maximum scales with an animated zoom.
                float scale = getScale();
                if (scale < 2f)
                    supp.postScale(MAX_SCALE / scale, MAX_SCALE / scale, e.getX(), e.getY());
                else
                    supp.reset();
                apply();
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                // A drag only moves the image here. Unlike PhotoView, no fling carries it on after
                // the finger lifts.
                supp.postTranslate(-dx, -dy);
                apply();
                return true;
            }
        });
        scaler = new ScaleGestureDetector(imageView.getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float scale = getScale();
                float factor = Math.max(1f / scale, Math.min(MAX_SCALE / scale, detector.getScaleFactor()));
                supp.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                apply();
                return true;
            }
        });
        update();
    }

    public void setOnPhotoTapListener(OnPhotoTapListener listener) {
        tapListener = listener;
    }

    public void setOnMatrixChangeListener(OnMatrixChangedListener listener) {
        matrixListener = listener;
    }

    /** The matrix the image is drawn with now: the fit plus the user's zoom and pan. */
    public Matrix getImageMatrix() {
        Matrix m = new Matrix(base);
        m.postConcat(supp);
        return m;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The parent is always told not to intercept, so it never takes over the drag. PhotoView
        // by default lets the parent take it over when the image is already at an edge, as a pager
        // needs.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN && v.getParent() != null)
            v.getParent().requestDisallowInterceptTouchEvent(true);
        scaler.onTouchEvent(event);
        if (!scaler.isInProgress())
            gestures.onTouchEvent(event);
        return true;
    }

    @Override
    public void onLayoutChange(View v, int l, int t, int r, int b, int oldL, int oldT, int oldR, int oldB) {
        if (r - l != oldR - oldL || b - t != oldB - oldT)
            update();
    }

    private void update() {
        Drawable d = imageView.getDrawable();
        if (d == null || imageView.getWidth() == 0 || imageView.getHeight() == 0)
            return;
        base.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
                new RectF(0, 0, imageView.getWidth(), imageView.getHeight()), Matrix.ScaleToFit.CENTER);
        supp.reset();
        apply();
    }

    private float getScale() {
        float[] v = new float[9];
        supp.getValues(v);
        return v[Matrix.MSCALE_X];
    }

    private RectF getDisplayRect() {
        Drawable d = imageView.getDrawable();
        if (d == null)
            return null;
        RectF rect = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        getImageMatrix().mapRect(rect);
        return rect;
    }

    /** Keeps the image on screen (centred along a side smaller than the view), then shows it. */
    private void apply() {
        RectF r = getDisplayRect();
        if (r == null)
            return;
        supp.postTranslate(fit(r.left, r.right, imageView.getWidth()), fit(r.top, r.bottom, imageView.getHeight()));
        imageView.setImageMatrix(getImageMatrix());
        if (matrixListener != null)
            matrixListener.onMatrixChanged(getDisplayRect());
    }

    private static float fit(float start, float end, int size) {
        if (end - start <= size)
            return (size - (end - start)) / 2 - start;
        if (start > 0)
            return -start;
        return end < size ? size - end : 0;
    }
}
