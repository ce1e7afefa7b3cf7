package pro.zensatro.cardif;

import static org.robolectric.Shadows.shadowOf;

/** The app as the Robolectric host runs it: the host has neither the advertising-id service nor Metrica's own, so binding them fails at once instead of handing Metrica a null binder (which it rebinds without end). */
public class TestApp extends zensaTroApp {
    @Override
    public void onCreate() {
        shadowOf(this).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        shadowOf(this).declareActionUnbindable("com.yandex.metrica.IMetricaService");
        super.onCreate();
    }
}
