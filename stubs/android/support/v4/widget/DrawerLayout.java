// Stand-in for the support library's DrawerLayout, with only the calls the app makes: a(View)
// closes a drawer, k(View) opens it. A child with a layout_gravity is a drawer; drawers start
// closed.
package android.support.v4.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class DrawerLayout extends FrameLayout {

    public DrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (((LayoutParams) child.getLayoutParams()).gravity != LayoutParams.UNSPECIFIED_GRAVITY)
                a(child);
        }
    }

    /** Closes the drawer. */
    public void a(View drawer) {
        drawer.setVisibility(View.GONE);
    }

    /** Opens the drawer over the content. */
    public void k(View drawer) {
        drawer.setVisibility(View.VISIBLE);
        drawer.bringToFront();
    }
}
