package pro.zensatro.cardif.fragments.interfaces;

/**
 * Lets a caller reload a fragment's displayed data on demand.
 */
public interface UpdateList {
    /**
     * обновление данных в представлении(списке) до актуального состояния.
     */
    void update();
}
