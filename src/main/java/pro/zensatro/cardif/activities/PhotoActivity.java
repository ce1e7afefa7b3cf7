/*
 * Shows a full-screen image from the "photo" URL extra and closes when it is tapped. An empty URL
 * closes the screen before anything loads.
 */
package pro.zensatro.cardif.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import pro.zensatro.cardif.R;

public class PhotoActivity extends BaseActivity {

    private ImageView imageViewPhoto;
    private String photoURL;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        imageViewPhoto = (ImageView)findViewById(R.id.image_photo);

        photoURL = getIntent().getStringExtra("photo");
        // finish() alone would not stop the rest of onCreate, so the return keeps initUI from
        // loading an empty URL.
        if (photoURL.equals("")) {
            finish();
            return;
        }

        initUI();
    }

    private void initUI() {
        // No placeholder or error image is set, so the view stays as the layout defines it until
        // the load finishes.
        Picasso.with(this).load(photoURL).into(imageViewPhoto);
        imageViewPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    @Override
    protected int getLayoutResource() { return R.layout.activity_photo; }

}
