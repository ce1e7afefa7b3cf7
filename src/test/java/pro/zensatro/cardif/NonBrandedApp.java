package pro.zensatro.cardif;

/** The app as a build with no branding event (branding id 0) runs it. */
public class NonBrandedApp extends TestApp {
    @Override
    public int getBrendingEventId() {
        return 0;
    }
}
