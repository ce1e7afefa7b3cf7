package pro.zensatro.cardif.network.callback;

import android.os.Handler;
import android.os.Looper;

import pro.zensatro.cardif.network.callback.error.APIError;

/**
 * Result of one API call. The notify methods may be called from any thread; the callbacks always
 * run on the main thread, so they may touch views.
 */
public abstract class OperationCallback<T> {

    protected abstract void onCompleted(T result);

    protected abstract void onError(Exception error);

    protected abstract void onJsonError(APIError error);

    public void notifyCompleted(final T result) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                onCompleted(result);
            }
        });
    }

    public void notifyError(final Exception error) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                onError(error);
            }
        });
    }

    public void notifyJsonError(final APIError error) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                onJsonError(error);
            }
        });
    }

    private static void runOnMainThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper())
            runnable.run();
        else
            new Handler(Looper.getMainLooper()).post(runnable);
    }
}
