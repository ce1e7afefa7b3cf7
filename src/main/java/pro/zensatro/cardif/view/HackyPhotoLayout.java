/*
 * A FrameLayout that runs the default touch interception but reports no interception whenever that
 * default call throws any Exception. Both constructors only pass through to FrameLayout.
 */
package pro.zensatro.cardif.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

class HackyPhotoLayout extends FrameLayout {

    public HackyPhotoLayout(Context context) {
        super(context);
    }

    public HackyPhotoLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Only Exception subclasses are caught here; Errors still propagate.
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (Exception ignored) {
            // Errors from the default interception are swallowed; the event is not intercepted
            return false;
        }
    }

}
