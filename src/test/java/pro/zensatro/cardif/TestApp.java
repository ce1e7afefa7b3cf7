package pro.zensatro.cardif;

import static org.robolectric.Shadows.shadowOf;

/** The app as the Robolectric host runs it: the host has no advertising-id service, so binding it fails at once instead of handing Metrica a null binder. */
public class TestApp extends zensaTroApp {
    @Override
    public void onCreate() {
        shadowOf(this).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        super.onCreate();
    }
}
