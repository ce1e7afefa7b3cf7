// Stand-in for the TSnackbar library: a banner shown at the top of the screen, only the members this app calls.
package com.androidadvance.topsnackbar;

import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public class TSnackbar {

    private static final Handler handler = new Handler(Looper.getMainLooper());

    private final ViewGroup parent;
    private final TextView view;
    private int duration;
    private final Runnable hide = new Runnable() {
        @Override
        public void run() {
            dismiss();
        }
    };

    private TSnackbar(ViewGroup parent, CharSequence text, int duration) {
        this.parent = parent;
        this.duration = duration;
        view = new TextView(parent.getContext());
        view.setId(pro.zensatro.cardif.R.id.snackbar_text);
        view.setText(text);
        view.setTextColor(0xFFFFFFFF);
        view.setBackgroundColor(0xFF323232);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        int pad = (int) (16 * parent.getResources().getDisplayMetrics().density);
        view.setPadding(pad, pad, pad, pad);
    }

    /** The banner goes into the nearest FrameLayout at or above the given view. */
    public static TSnackbar make(View view, CharSequence text, int duration) {
        // This stub stops at the nearest FrameLayout; the library prefers a CoordinatorLayout or
        // the window's content frame and keeps walking up past other FrameLayouts.
        View v = view;
        while (!(v instanceof FrameLayout) && v.getParent() instanceof View)
            v = (View) v.getParent();
        return new TSnackbar((ViewGroup) v, text, duration);
    }

    public TSnackbar setDuration(int duration) {
        this.duration = duration;
        return this;
    }

    public View getView() {
        return view;
    }

    public boolean isShown() {
        return view.getParent() != null;
    }

    /** -2 stays until dismissed, -1 is short, 0 is long, a positive value is milliseconds. */
    public void show() {
        onMain(new Runnable() {
            @Override
            public void run() {
                if (view.getParent() == null)
                    parent.addView(view, new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
                handler.removeCallbacks(hide);
                if (duration != -2)
                    handler.postDelayed(hide, duration == -1 ? 1500 : duration == 0 ? 2750 : duration);
            }
        });
    }

    public void dismiss() {
        onMain(new Runnable() {
            @Override
            public void run() {
                handler.removeCallbacks(hide);
                if (view.getParent() != null)
                    parent.removeView(view);
            }
        });
    }

    private static void onMain(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper())
            r.run();
        else
            handler.post(r);
    }
}
