// Stand-in for the Android Image Cropper library: loads a Uri, rotates and crops a square, only the members this app calls.
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import java.io.InputStream;

public class CropImageView extends ImageView {

    private static final int MAX_SIDE = 2048;

    public interface OnSetImageUriCompleteListener {
        void onSetImageUriComplete(CropImageView view, Uri uri, Exception error);
    }

    private final Paint shade = new Paint();
    private final Paint frame = new Paint(Paint.ANTI_ALIAS_FLAG);
    /** The crop window in bitmap pixels. */
    private final RectF crop = new RectF();
    private Bitmap bitmap;
    private OnSetImageUriCompleteListener listener;
    private float lastX;
    private float lastY;

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.FIT_CENTER);
        shade.setColor(0x99000000);
        frame.setColor(0xFFFFFFFF);
        frame.setStyle(Paint.Style.STROKE);
        frame.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
    }

    public void setOnSetImageUriCompleteListener(OnSetImageUriCompleteListener listener) {
        this.listener = listener;
    }

    /** Decodes the image on a worker thread (scaled down to at most 2048 px a side) and shows it on the main thread. */
    public void setImageUriAsync(final Uri uri) {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap decoded = null;
                Exception error = null;
                try {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    decode(uri, options);
                    options.inJustDecodeBounds = false;
                    options.inSampleSize = 1;
                    while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > MAX_SIDE)
                        options.inSampleSize *= 2;
                    decoded = decode(uri, options);
                    if (decoded == null)
                        error = new IllegalArgumentException("Cannot decode " + uri);
                } catch (Exception e) {
                    error = e;
                }
                final Bitmap result = decoded;
                final Exception failure = error;
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        if (result != null)
                            setBitmap(result);
                        if (listener != null)
                            listener.onSetImageUriComplete(CropImageView.this, uri, failure);
                    }
                });
            }
        }).start();
    }

    private Bitmap decode(Uri uri, BitmapFactory.Options options) throws Exception {
        InputStream in = getContext().getContentResolver().openInputStream(uri);
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            in.close();
        }
    }

    /** Sets the crop window to the largest centred square of the image. */
    public void resetCropRect() {
        if (bitmap == null)
            return;
        float side = Math.min(bitmap.getWidth(), bitmap.getHeight());
        float left = (bitmap.getWidth() - side) / 2;
        float top = (bitmap.getHeight() - side) / 2;
        crop.set(left, top, left + side, top + side);
        invalidate();
    }

    /** Turns the image clockwise by the given degrees; the crop window is reset. */
    public void rotateImage(int degrees) {
        if (bitmap == null)
            return;
        Matrix m = new Matrix();
        m.postRotate(degrees);
        setBitmap(Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true));
    }

    /** The part of the image inside the crop window, or null before an image is loaded. */
    public Bitmap getCroppedImage() {
        if (bitmap == null || crop.isEmpty())
            return null;
        Bitmap cropped = Bitmap.createBitmap(bitmap, Math.round(crop.left), Math.round(crop.top),
                Math.round(crop.width()), Math.round(crop.height()));
        // A window over the whole image yields the shown bitmap itself; the caller may recycle the result.
        return cropped == bitmap ? bitmap.copy(bitmap.getConfig(), false) : cropped;
    }

    private void setBitmap(Bitmap b) {
        bitmap = b;
        setImageBitmap(b);
        resetCropRect();
    }

    /** Dragging moves the crop window within the image. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bitmap == null)
            return false;
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            float scale = getScreenRect(new RectF(0, 0, 1, 1)).width();
            float dx = (event.getX() - lastX) / scale;
            float dy = (event.getY() - lastY) / scale;
            crop.offset(Math.max(-crop.left, Math.min(bitmap.getWidth() - crop.right, dx)),
                    Math.max(-crop.top, Math.min(bitmap.getHeight() - crop.bottom, dy)));
            invalidate();
        }
        lastX = event.getX();
        lastY = event.getY();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap == null || crop.isEmpty())
            return;
        RectF window = getScreenRect(new RectF(crop));
        Path outside = new Path();
        outside.setFillType(Path.FillType.EVEN_ODD);
        outside.addRect(getScreenRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight())), Path.Direction.CW);
        outside.addRect(window, Path.Direction.CW);
        canvas.drawPath(outside, shade);
        canvas.drawRect(window, frame);
    }

    /** Maps a rect in bitmap pixels to view pixels. */
    private RectF getScreenRect(RectF rect) {
        getImageMatrix().mapRect(rect);
        rect.offset(getPaddingLeft(), getPaddingTop());
        return rect;
    }
}
