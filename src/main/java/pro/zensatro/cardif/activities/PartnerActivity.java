/*
 * Shows one partner's details, looked up by the "id" extra through Partner.getPartner. onCreate
 * sets the action bar title to the partner's name and binds the views, then initUI fills them.
 * Phone, email and web rows are hidden when the value is an empty string; otherwise a tap hands
 * off to the dialer, a mail chooser or the browser. The map button is kept only when MapStand
 * lists at least one stand for this partner, and it opens MapActivity with the partner id under
 * EXTRA_PARTNER_ID.
 */
package pro.zensatro.cardif.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.List;

import pro.zensatro.cardif.R;
import pro.zensatro.cardif.models.MapStand;
import pro.zensatro.cardif.models.Partner;

public class PartnerActivity extends BaseActivity {

    /**
     * Extra key under which MapActivity receives the partner id; this screen itself reads its own
     * id from "id".
     */
    public static final String EXTRA_PARTNER_ID = "partner_id";

    private Partner partner;
    private ImageView imageViewLogo;
    private TextView textViewName;
    private TextView textViewPhone;
    private TextView textViewEmail;
    private TextView textViewWww;
    private LinearLayout linearLayoutPhone;
    private LinearLayout linearLayoutEmail;
    private LinearLayout linearLayoutWww;
    private TextView textViewCaptionAboutCompany;
    private TextView textViewAboutCompany;
    private View mapButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A missing extra yields 0, passed to Partner.getPartner as is; getName() is then called
        // on the result right away.
        partner = Partner.getPartner(getIntent().getIntExtra("id", 0));
        setTitle(partner.getName());

        imageViewLogo = (ImageView)findViewById(R.id.image_logo);
        textViewName = (TextView)findViewById(R.id.text_name);
        textViewPhone = (TextView)findViewById(R.id.text_phone);
        textViewEmail = (TextView)findViewById(R.id.text_email);
        textViewWww = (TextView)findViewById(R.id.text_www);
        linearLayoutPhone = (LinearLayout)findViewById(R.id.ll_phone);
        linearLayoutEmail = (LinearLayout)findViewById(R.id.ll_email);
        linearLayoutWww = (LinearLayout)findViewById(R.id.ll_www);
        textViewCaptionAboutCompany = (TextView)findViewById(R.id.text_caption_about_company);
        textViewAboutCompany = (TextView)findViewById(R.id.text_about_company);
        mapButton = findViewById(R.id.partner_map_button);

        initUI();
    }

    private void initUI() {
        //Logo
        Picasso.with(this).load(partner.getLogo()).into(imageViewLogo, new Callback() {
            @Override
            public void onSuccess() {
                // The logo becomes visible only after Picasso reports a successful load and is
                // hidden on error, so a broken logo URL leaves no empty space.
                imageViewLogo.setVisibility(View.VISIBLE);
            }

            @Override
            public void onError() {
                imageViewLogo.setVisibility(View.GONE);
            }
        });

        //Basic Info
        textViewName.setText(partner.getName());
        // Texts are set even when empty; the matching rows are hidden below instead.
        textViewPhone.setText(partner.getPhone());
        textViewEmail.setText(partner.getEmail());
        textViewWww.setText(partner.getWww());

        if (partner.getPhone().equals("")) {
            linearLayoutPhone.setVisibility(View.GONE);
        } else {
            linearLayoutPhone.setVisibility(View.VISIBLE);
            linearLayoutPhone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // ACTION_DIAL only fills the dialer, e.g. phone "12345" becomes tel:12345; the
                    // call itself is left to the user.
                    Uri number = Uri.parse("tel:" + partner.getPhone());
                    Intent intent = new Intent(Intent.ACTION_DIAL, number);
                    startActivity(intent);
                }
            });
        }

        if (partner.getEmail().equals("")) {
            linearLayoutEmail.setVisibility(View.GONE);
        } else {
            linearLayoutEmail.setVisibility(View.VISIBLE);
            linearLayoutEmail.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", partner.getEmail(), null));
                    startActivity(Intent.createChooser(emailIntent, null));

                }
            });
        }

        if (partner.getWww().equals("")) {
            linearLayoutWww.setVisibility(View.GONE);
        } else {
            linearLayoutWww.setVisibility(View.VISIBLE);
            linearLayoutWww.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    String url = partner.getWww();
                    if (!url.startsWith("http://") && !url.startsWith("https://"))
                        url = "http://" + url;
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(browserIntent);
                }
            });
        }

        textViewAboutCompany.setText(partner.getDesc());
        // The description text is always set; only its caption is hidden when the description is
        // empty.
        if (partner.getDesc().equals("")) {
            textViewCaptionAboutCompany.setVisibility(View.GONE);
        } else {
            textViewCaptionAboutCompany.setVisibility(View.VISIBLE);
        }

        List<MapStand> stands = MapStand.getStandsForPartner(partner.getId());

        // A null list and an empty list are treated the same and hide the map button; the stand
        // list itself is only used for this check.
        if (stands != null && stands.size() > 0) {
            mapButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(PartnerActivity.this, MapActivity.class);
                    intent.putExtra(EXTRA_PARTNER_ID, partner.getId());
                    startActivity(intent);
                }
            });
        } else {
            mapButton.setVisibility(View.GONE);
        }
    }

    @Override
    protected int getLayoutResource() { return R.layout.activity_partner; }

    @Override
    public void setTitle(CharSequence title) {
        getSupportActionBar().setTitle(title);
    }
}
