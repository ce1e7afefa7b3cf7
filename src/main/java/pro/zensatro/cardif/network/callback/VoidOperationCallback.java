package pro.zensatro.cardif.network.callback;

/**
 * An OperationCallback for calls that return nothing but their status.
 */
public abstract class VoidOperationCallback extends OperationCallback<Void> {

    protected abstract void onCompleted();

    @Override
    protected void onCompleted(Void result) {
        onCompleted();
    }

    public void notifyCompleted() {
        notifyCompleted(null);
    }
}
