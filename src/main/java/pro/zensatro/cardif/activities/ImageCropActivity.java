/*
 * Crops an image given as the intent's data Uri and writes a 200 by 200 JPEG thumbnail of the crop
 * back over that same Uri. onCreate first decodes the image once to check that it can be read,
 * then hands the Uri to the CropImageView for asynchronous loading. The Done button takes the
 * crop, shrinks it, saves it and returns RESULT_OK with the Uri under MediaStore.EXTRA_OUTPUT.
 * Cancel, a failed crop or a failed write return RESULT_CANCELED instead.
 */
package pro.zensatro.cardif.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.IOException;
import java.io.OutputStream;

import pro.zensatro.cardif.R;

/**
 * Activity for original image crop.
 */
public class ImageCropActivity extends BaseActivity {
  public static final int REQUEST_CROP = 666;

  private CropImageView cropImageView;
  private Uri sourceUri;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    initViews();

    sourceUri = getIntent().getData();
    try {
      // Throws IOException when the Uri can't be read, which ends the activity below; a null
      // result loads nothing into the view.
      final Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), sourceUri);
      if (bitmap != null) {
        cropImageView.setOnSetImageUriCompleteListener(new CropImageView.OnSetImageUriCompleteListener() {
          @Override
          public void onSetImageUriComplete(CropImageView view, Uri uri, Exception error) {
            view.resetCropRect();
            // This bitmap only proved that the Uri decodes; the view decodes its own copy from the
            // Uri, so the first one is freed once loading is done.
            bitmap.recycle();
          }
        });
        cropImageView.setImageUriAsync(sourceUri);
      }
    } catch (IOException e) {
      finish();
      e.printStackTrace();
    }
  }

  private void initViews() {
    cropImageView = (CropImageView) findViewById(R.id.cropImageView);

    findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        setResult(RESULT_CANCELED);
        finish();
      }
    });

    findViewById(R.id.btn_done).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Without a source Uri the Done button does nothing.
        if (sourceUri != null) {
          Bitmap bitmap = null;

          try {
            // An out-of-memory crop leaves bitmap null, so the branch below also cancels after
            // this toast.
            bitmap = cropImageView.getCroppedImage();
          } catch (OutOfMemoryError e) {
            Toast.makeText(ImageCropActivity.this, "out of memory exception", Toast.LENGTH_SHORT).show();
          }

          if (bitmap == null) {
            Toast.makeText(ImageCropActivity.this, R.string.crop__loading_error, Toast.LENGTH_SHORT).show();
            setResult(RESULT_CANCELED);
            finish();
            return;
          }

          OutputStream os = null;

          try {
            // Opened on the source Uri itself, so the caller's image is replaced by the result.
            os = getContentResolver().openOutputStream(sourceUri);
            if (os != null) {
              // The crop result is recycled here; bitmap now holds the thumbnail
              bitmap = ThumbnailUtils.extractThumbnail(bitmap, 200, 200, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
              // Quality 90 of 100. The thumbnail is scaled to cover 200 by 200 and then cut from
              // the center, so a 400 by 300 crop becomes 267 by 200 before it is trimmed to 200 by
              // 200.
              bitmap.compress(Bitmap.CompressFormat.JPEG, 90, os);
            } else {
              throw new IOException("No output stream");
            }
          } catch (Exception e) {
            e.printStackTrace();
            Log.e("Cannot open file: " + sourceUri, String.valueOf(e));
            Toast.makeText(ImageCropActivity.this, String.valueOf(e), Toast.LENGTH_SHORT).show();
            // Nothing was written, so the caller gets no image.
            setResult(RESULT_CANCELED);
            finish();
            return;
          } finally {
            try {
              // Runs on the success path and also after the catch block's return, so the stream is
              // closed and the thumbnail freed either way.
              if (os != null)
                os.close();
              if (!bitmap.isRecycled())
                bitmap.recycle();
            } catch (Exception e) {
              e.printStackTrace();
              Log.e("Cannot close file: " + sourceUri, String.valueOf(e));
              Toast.makeText(ImageCropActivity.this, String.valueOf(e), Toast.LENGTH_SHORT).show();
            }
          }

          // The result carries the same Uri the caller passed in.
          setResult(RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, sourceUri));
          finish();
        }
      }
    });

    findViewById(R.id.btn_rotate_left).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Turning 270 degrees in the direction that the right button turns 90 gives a quarter turn
        // the other way.
        cropImageView.rotateImage(270);
      }
    });

    findViewById(R.id.btn_rotate_right).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        cropImageView.rotateImage(90);
      }
    });
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
    setResult(RESULT_CANCELED);
  }

  @Override
  protected int getLayoutResource() {
    return R.layout.activity_image_crop;
  }
}
