/*
 * Shrinks an activity's content view while the soft keyboard covers part of the window, and puts
 * the view back to its first measured height afterwards. The private constructor reads the status
 * bar height, takes the first child of android.R.id.content and registers a global layout
 * listener. Each layout pass calls adjustContentHeight, which compares the visible window frame
 * with the root view height. The only entry point is assistActivity, and it needs the activity's
 * content view to be set already so that the content frame has a first child.
 */
package alnolor.instasaver.instasave.activity;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Build;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

/**
 * 用于解决键盘弹出之后，输入框被键盘挡住的问题
 */

public class KeyboardResizeHelper {
    /**
     * Starts at 0, so the first layout pass with a nonzero visible height always runs the
     * adjustment.
     */
    private int lastUsableHeight;
    private final FrameLayout.LayoutParams contentLayoutParams;
    private int normalHeight;
    private boolean firstLayout = true;
    private View contentView;
    private int statusBarHeight;

    private KeyboardResizeHelper(Activity activity) {
        int resourceId = activity.getResources().getIdentifier("status_bar_height",
                "dimen", "android");
        statusBarHeight = activity.getResources().getDimensionPixelSize(resourceId);
        contentView = ((FrameLayout) activity.findViewById(android.R.id.content)).getChildAt(0);
        contentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Captures the height from the first layout, before any keyboard resize,
                        // as the height to restore.
                        if (firstLayout) {
                            normalHeight = contentView.getHeight();
                            firstLayout = false;
                        }
                        adjustContentHeight();
                    }
                });
        contentLayoutParams = (FrameLayout.LayoutParams) contentView.getLayoutParams();
    }

    private void adjustContentHeight() {
        int currentUsableHeight = computeVisibleHeight();
        // Skips any layout pass whose visible height is unchanged, so the requestLayout below does
        // not keep retriggering itself.
        if (currentUsableHeight != lastUsableHeight) {
            int usableHeightSansKeyboard = contentView.getRootView().getHeight();
            int heightDifference = usableHeightSansKeyboard - currentUsableHeight;
            // A gap over a quarter of the root height counts as the keyboard being open. With root
            // 2000 and visible 1200, the gap is 800, which is over 500, so the height becomes 1200
            // (plus the status bar height on KITKAT and later). With visible 1950, the gap is 50
            // and normalHeight is restored.
            if (heightDifference > (usableHeightSansKeyboard / 4)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
                    contentLayoutParams.height = usableHeightSansKeyboard - heightDifference + statusBarHeight;

                }else{
                    contentLayoutParams.height = usableHeightSansKeyboard - heightDifference;
                }
            } else {
                contentLayoutParams.height = normalHeight;
            }
            contentView.requestLayout();
            lastUsableHeight = currentUsableHeight;
        }
    }

    public static void assistActivity(Activity activity) {
        // No reference is returned; the instance lives on through the layout listener registered
        // on the view tree.
        new KeyboardResizeHelper(activity);
    }

    private int computeVisibleHeight() {
        Rect r = new Rect();
        contentView.getWindowVisibleDisplayFrame(r);
        return (r.bottom - r.top);
    }
}
