/*
 * Shows an exhibition map image that can be zoomed and panned, lets the user tap a stand to see
 * its details, and marks the selected stand with a marker view. init reads a map id and an
 * optional partner id from the arguments, loads the map and its stands, and preselects that
 * partner's first stand. It then starts an asynchronous image load; when the bitmap arrives it is
 * displayed and a PhotoViewAttacher is bound to the view. Taps are converted to bitmap pixels and
 * hit-tested against the stand rectangles, and every matrix change repositions the marker.
 * onResume either redraws the existing state or runs init, while update always forces a full init.
 */
package pro.zensatro.cardif.fragments.main;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.List;

import pro.zensatro.cardif.R;
import pro.zensatro.cardif.activities.PartnerActivity;
import pro.zensatro.cardif.fragments.interfaces.UpdateList;
import pro.zensatro.cardif.models.Map;
import pro.zensatro.cardif.models.MapStand;
import pro.zensatro.cardif.models.Partner;
import pro.zensatro.cardif.zensaTroApp;

import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * фрагмент для отображения карты выставочного пространства
 */
public class MapFragment extends Fragment implements UpdateList, PhotoViewAttacher.OnPhotoTapListener, View.OnClickListener, PhotoViewAttacher.OnMatrixChangedListener {

    @Override
    public void update() {
        // Restarts from scratch: selection, bitmap and attacher are cleared and the image is
        // fetched again.
        init();
    }

    /**
     * Bundle key for the map id; partner_id is a second, optional key read in init.
     */
    public static final String EXTRA_MAP_ID = "map_id";
    private ImageView imageView;
    private PhotoViewAttacher attacher;
    private ViewGroup infoLayout;
    private TextView infoPlaceTextView;
    private TextView infoTitleTextView;
    private TextView infoGroupTextView;
    private View infoButton;
    /**
     * Becomes true once init has found arguments and started the image load; from then on onResume
     * only redraws instead of reloading.
     */
    private boolean isInit;
    private Map map;
    private List<MapStand> mapStands;
    private Bitmap srcBitmap;
    private ImageView marker;
    private MapStand selectedStand;
    /**
     * Picasso holds its target weakly, so the pending load is kept here until it arrives.
     */
    private Target target;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        ViewGroup viewGroup = (ViewGroup) inflater.inflate(R.layout.fragment_map, null);
        imageView = (ImageView) viewGroup.findViewById(R.id.map_image);
        infoLayout = (ViewGroup) viewGroup.findViewById(R.id.map_info_layout);
        infoPlaceTextView = (TextView) viewGroup.findViewById(R.id.map_info_place);
        infoTitleTextView = (TextView) viewGroup.findViewById(R.id.map_info_title);
        infoGroupTextView = (TextView) viewGroup.findViewById(R.id.map_info_group);
        infoButton = viewGroup.findViewById(R.id.map_info_button);
        marker = (ImageView) viewGroup.findViewById(R.id.map_marker);
        // The info panel is the only click target, and onClick acts only when the selected stand
        // has a partner record.
        infoLayout.setOnClickListener(this);
        // A new view needs its own attacher, bound when the map is drawn into it.
        attacher = null;
        marker.setVisibility(View.INVISIBLE);
        return viewGroup;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (isInit) {
            updateMap();
        } else {
            init();
        }
    }

    private void init() {
        isInit = false;
        selectedStand = null;
        srcBitmap = null;
        attacher = null;
        // Without arguments nothing is loaded and isInit stays false, so every resume tries init
        // again.
        if (getArguments() != null) {
            int mapId = getArguments().getInt(EXTRA_MAP_ID);
            // Bundle.getInt returns 0 when the key is missing, so a bundle without EXTRA_MAP_ID
            // asks for map 0.
            map = Map.getEventMap(mapId);
            mapStands = MapStand.getMapStands(map.getId());

            // выбор стенда компании по переданному идентификатору
            if (getArguments() != null && getArguments().containsKey("partner_id")) {
                int partnerId = getArguments().getInt("partner_id");

                // The break ends the search at the first stand of that partner.
                for (MapStand mapStand : mapStands) {
                    if (mapStand.getPartnerId() == partnerId) {
                        selectedStand = mapStand;
                        break;
                    }
                }
            }

            // isInit is set before the bitmap arrives. A resume during the load therefore calls
            // updateMap, which draws nothing until srcBitmap is set but still shows the panel for
            // a preselected stand; the marker is positioned only once the attacher exists.
            isInit = true;
            String urlString = zensaTroApp.getBaseUrl() + "/" + map.getImage();
            Picasso.with(getContext()).load(urlString).into(target = new Target() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                    // The bitmap is kept as the unmodified source: drawMapStands displays a copy
                    // of it, and onPhotoTap scales taps by its size.
                    srcBitmap = bitmap;
                    updateMap();
                }

                // On failure nothing is drawn and isInit stays true, so only update can start the
                // load again.
                @Override
                public void onBitmapFailed(Drawable errorDrawable) {
                }

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {
                }
            });
        }
    }

    private void updateMap() {
        drawMapStands();
        updateSelectedStand();
    }

    private void drawMapStands() {
        if (srcBitmap != null) {
            // A mutable ARGB_8888 copy is the one displayed, so the loaded source bitmap is never
            // changed.
            Bitmap fullMapBitmap = srcBitmap.copy(Bitmap.Config.ARGB_8888, true);

            imageView.setImageBitmap(fullMapBitmap);
            // Created once per loaded image and view; init and onCreateView clear it so the next
            // load or view binds a new one.
            if (attacher == null) {
                attacher = new PhotoViewAttacher(imageView);
                attacher.setOnPhotoTapListener(this);
                attacher.setOnMatrixChangeListener(this);
            }
        }
    }

    private void updateSelectedStand() {
        // With no selection both the marker and the panel are hidden; the panel uses GONE so that
        // it frees its layout space.
        if (selectedStand == null) {
            marker.setVisibility(View.INVISIBLE);
            infoLayout.setVisibility(View.GONE);
        } else {
            marker.setVisibility(View.VISIBLE);
            updateMarkerPosition();
            infoLayout.setVisibility(View.VISIBLE);
            infoPlaceTextView.setText(selectedStand.getStandNum());
            Partner partner = Partner.getPartner(selectedStand.getPartnerId());
            // A stand with no partner record shows its own name centred across the row, with the
            // group line and details button hidden. A stand with a partner shows the partner's
            // name and group, plus the button.
            if (partner == null) {
                infoTitleTextView.setText(selectedStand.getName());
                LinearLayout.LayoutParams viewGroupLayoutParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                );
                viewGroupLayoutParams.weight = 1;
                viewGroupLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
                infoTitleTextView.setLayoutParams(viewGroupLayoutParams);
                infoGroupTextView.setVisibility(View.GONE);
                infoButton.setVisibility(View.GONE);
            } else {
                infoTitleTextView.setText(partner.getName());
                infoGroupTextView.setText(partner.getGroupName());
                LinearLayout.LayoutParams viewGroupLayoutParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                );
                viewGroupLayoutParams.weight = 1;
                viewGroupLayoutParams.gravity = Gravity.NO_GRAVITY;
                infoTitleTextView.setLayoutParams(viewGroupLayoutParams);
                infoGroupTextView.setVisibility(View.VISIBLE);
                infoButton.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onPhotoTap(View view, float xNorm, float yNorm) {
        // The attacher reports taps as fractions of the image, so they are scaled to source-bitmap
        // pixels; for example, xNorm 0.25 on a 2000-pixel-wide map gives x = 500.
        float x = xNorm * srcBitmap.getWidth();
        float y = yNorm * srcBitmap.getHeight();
        // The selection is cleared first, so a tap outside every stand deselects.
        selectedStand = null;

        for (MapStand stand : mapStands) {
            int x1 = stand.getX();
            int x2 = stand.getX() + stand.getWidth();
            int y1 = stand.getY();
            int y2 = stand.getY() + stand.getHeight();

            // The bounds are exclusive, so a tap exactly on a stand's edge misses it; where stands
            // overlap, the first in list order wins.
            if (x1 < x && x < x2 && y1 < y && y < y2) {
                selectedStand = stand;
                break;
            }
        }

        updateSelectedStand();
    }

    private void updateMarkerPosition() {
        if (selectedStand != null && attacher != null) {
            // Stand coordinates are in bitmap pixels; the display matrix's scale and translation
            // map them to view pixels as view = bitmap * scale + translation.
            Matrix matrix = attacher.getImageMatrix();
            float[] values = new float[9];
            matrix.getValues(values);
            float sx = values[Matrix.MSCALE_X];
            float sy = values[Matrix.MSCALE_Y];
            float dx = values[Matrix.MTRANS_X];
            float dy = values[Matrix.MTRANS_Y];

            if (marker.getMeasuredWidth() == 0) {
                marker.setTranslationX(0);
                marker.setTranslationY(0);
            }

            // The offsets are in bitmap pixels: the marker is centred over the stand and raised by
            // 90% of its height, and both halvings use integer division. Example: stand x 100 and
            // width 40, marker 30x50, scale 2, dx 10. Then markerDx = 20 - 15/2 = 12.5 and tx =
            // (100 + 12.5) * 2 + 10 = 235, so the marker spans 235 to 265, centred on the stand
            // centre at 250. With markerDy = -22.5, the marker's bottom sits 5 view pixels below
            // the stand's top.
            float markerDx = selectedStand.getWidth() / 2 - (marker.getMeasuredWidth() / 2) / sx;
            float markerDy = -marker.getMeasuredHeight() / sy * 0.9f;

            float tx = (selectedStand.getX() + markerDx) * sx + dx;
            float ty = (selectedStand.getY() + markerDy) * sy + dy;

            marker.setTranslationX(tx);
            marker.setTranslationY(ty);
        }
    }

    @Override
    public void onOutsidePhotoTap() {

    }

    @Override
    public void onClick(View view) {
        if (view == infoLayout && selectedStand != null) {
            Partner partner = Partner.getPartner(selectedStand.getPartnerId());
            if (partner != null) {
                Intent intent = new Intent(getContext(), PartnerActivity.class);
                intent.putExtra("id", partner.getId());
                startActivity(intent);
            }
        }
    }

    @Override
    public void onMatrixChanged(RectF rect) {
        // Every zoom or pan moves the marker, so it stays pinned to the selected stand.
        updateMarkerPosition();
    }
}
