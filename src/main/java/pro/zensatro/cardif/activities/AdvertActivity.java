/*
 * Shows one advert, loaded from local storage by the id in the intent's "id" extra, and fills the
 * date, name and description views. On the first opening of an unread advert, it tells the server
 * the advert was read. Only after that call completes does it set the flag on the local copy and
 * save it. An offline device or a failed call leaves the advert unread, so the next opening tries
 * again.
 */
package pro.zensatro.cardif.activities;

import android.os.Bundle;
import android.widget.TextView;

import pro.zensatro.cardif.R;
import pro.zensatro.cardif.Utils;
import pro.zensatro.cardif.models.Advert;
import pro.zensatro.cardif.network.UnfoHTTPClient;
import pro.zensatro.cardif.network.callback.VoidOperationCallback;
import pro.zensatro.cardif.network.callback.error.APIError;
import pro.zensatro.cardif.utils.DateUtils;

public class AdvertActivity extends BaseActivity {

    public static final String EXTRA_ADVERT_ID = "id";

    private Advert advert;
    private TextView textViewDate;
    private TextView textViewName;
    private TextView textViewDesc;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A missing extra gives id 0.
        advert = Advert.getAdvert(getIntent().getIntExtra(EXTRA_ADVERT_ID, 0));


        setTitle(getString(R.string.advert_advert));

        initUI();

        // Adverts already marked read cause no network traffic.
        if (!advert.isReaded()) {
            readAdvert(advert);
        }
    }

    private void initUI() {
        textViewDate = (TextView) findViewById(R.id.text_date);
        textViewName = (TextView) findViewById(R.id.text_name);
        textViewDesc = (TextView) findViewById(R.id.text_desc);
        textViewDate.setText(DateUtils.getStringDateAndTimeAdvertForDate(advert.getDate()));
        textViewName.setText(advert.getName());
        textViewDesc.setText(advert.getDesc());
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_advert;
    }

    @Override
    public void setTitle(CharSequence title) {
        getSupportActionBar().setTitle(title);
    }

    private void readAdvert(final Advert advert) {
        // When offline nothing is sent and no local change is made.
        if (Utils.isOnlineApp(this)) {
            UnfoHTTPClient.getInstance().advertReaded(this, advert.getId(), new VoidOperationCallback() {
                @Override
                protected void onCompleted() {
                    advert.setReaded(true);
                    Advert.update(advert);
                }

                @Override
                protected void onError(Exception error) {
                }

                @Override
                protected void onJsonError(APIError error) {
                }
            });
        }
    }

    /**
     * Reads the id from the loaded advert, so it is valid only after onCreate has run.
     */
    public int getAdvertId() {
        return advert.getId();
    }
}
