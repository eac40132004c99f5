/*
 * Keeps the first child of a dialog's webViewFrameLayout sized to the visible part of the window,
 * so content stays above the soft keyboard. The private constructor registers a global layout
 * listener on that child. On each layout pass the listener compares the usable height (visible
 * frame minus topHeight) with the last one, and only a change resets the child's layout height and
 * requests a new layout. The listener holds the only reference to the instance made by
 * assistActivity.
 */
package com.ixlanor.base;

import android.app.Dialog;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.juncheng.unityandroidbase.R;

public class AndroidBug5497Workaround {

    private View mChildOfContent;
    /**
     * Starts at 0, so the first layout pass with a nonzero usable height always applies a height.
     */
    private int usableHeightPrevious;
    private FrameLayout.LayoutParams frameLayoutParams;

    private int topHeight;

    public static void assistActivity (Dialog p, int top) {
        new AndroidBug5497Workaround(p, top);
    }

    private AndroidBug5497Workaround(Dialog p, int top) {
        this.topHeight = top;

        FrameLayout content = p.findViewById(R.id.webViewFrameLayout);
        // The frame layout must already have a child at index 0 when assistActivity is called.
        mChildOfContent = content.getChildAt(0);
        mChildOfContent.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        possiblyResizeChildOfContent();
                    }
                });
        frameLayoutParams = (FrameLayout.LayoutParams) mChildOfContent
                .getLayoutParams();
    }

    private void possiblyResizeChildOfContent() {
        int usableHeightNow = computeUsableHeight();
        if (usableHeightNow != usableHeightPrevious) {
            int usableHeightSansKeyboard = mChildOfContent.getRootView().getHeight();
            // Example: root 2000, topHeight 100 and visible frame 1100 give usable 1000 and
            // difference 1000, above 500, so the height becomes 1000. With the keyboard gone,
            // visible 2000 gives usable 1900 and difference 100, so the height becomes 2000 - 100
            // = 1900.
            int heightDifference = usableHeightSansKeyboard - usableHeightNow;
            // more than a quarter hidden: treat it as the soft keyboard being shown
            if (heightDifference > (usableHeightSansKeyboard / 4)) {
                frameLayoutParams.height = usableHeightSansKeyboard
                        - heightDifference;
            } else {
                frameLayoutParams.height = usableHeightSansKeyboard - this.topHeight;
            }
            mChildOfContent.requestLayout();
            usableHeightPrevious = usableHeightNow;
        }
    }

    private int computeUsableHeight() {
        Rect r = new Rect();
        mChildOfContent.getWindowVisibleDisplayFrame(r);
        return (r.bottom - r.top) - this.topHeight;
    }

}
