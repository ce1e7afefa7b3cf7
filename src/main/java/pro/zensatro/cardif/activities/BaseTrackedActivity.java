/*
 * On every resume, reports the screen name supplied by the subclass to the app's own tracker. It
 * also sends a "Window" event with that name to AppMetrica.
 */
package pro.zensatro.cardif.activities;

import android.os.Bundle;

import com.yandex.metrica.YandexMetrica;

import java.util.HashMap;
import java.util.Map;

import pro.zensatro.cardif.zensaTroApp;

public abstract class BaseTrackedActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        zensaTroApp.getInstance().trackScreenView(getSimpleName());
        Map<String, Object> eventAttributes = new HashMap<>();
        // A null name becomes "unknown" only for the AppMetrica event; trackScreenView above
        // receives it unchanged.
        eventAttributes.put("name",  getSimpleName() == null ? "unknown" : getSimpleName());
        YandexMetrica.reportEvent("Window", eventAttributes);
    }

    protected abstract String getSimpleName();
}
