/*
 * Shrinks the activity's content view while the soft keyboard covers part of the window, and
 * restores its first measured height when the keyboard closes. attach registers a global layout
 * listener on the first child of android.R.id.content. On each layout pass whose visible height
 * has changed, it compares the window's visible height with the root view's height and rewrites
 * the content's layout height.
 */
package alnolor.instasaver.instasave.util;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Build;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

/**
 * 视图适配器
 *
 * @Description 软键盘弹起后，根据可见区域调整内容布局的高度；键盘收起后恢复原高度
 */
public class KeyboardResizer {
    private View contentView;
    private FrameLayout.LayoutParams contentParams;
    private int fullHeight;
    private int lastVisibleHeight;
    private int statusBarHeight;
    private boolean firstLayout = true;

    private KeyboardResizer(Activity activity) {
        int resourceId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        statusBarHeight = activity.getResources().getDimensionPixelSize(resourceId);

        FrameLayout content =  activity.findViewById(android.R.id.content);
        contentView = content.getChildAt(0);

        contentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                if(firstLayout) {
                    // The height at the first layout pass, before any keyboard, is the one
                    // restored when the keyboard closes.
                    fullHeight = contentView.getHeight();
                    firstLayout = false;
                }
                resizeContent();
            }
        });

        // The cast relies on the content child's parent being the FrameLayout found at
        // android.R.id.content.
        contentParams = (FrameLayout.LayoutParams) contentView.getLayoutParams();
    }

    private void resizeContent() {

        int visibleHeight = getVisibleHeight();

        // lastVisibleHeight starts at 0, so the first pass always runs; the requestLayout below
        // causes another layout pass, which then exits here.
        if (visibleHeight == lastVisibleHeight) {
            return;
        }

        View rootView = contentView.getRootView();
        int totalHeight = rootView.getHeight();
        int heightDiff = totalHeight - visibleHeight;

        // 如果大于整个页面高度的1/4,则视为键盘弹出了
        if (heightDiff > totalHeight / 4) {
            // Example: root 1920 and visible 1000 give a difference of 920, above 480, so on
            // KitKat or later with a 63-pixel status bar the content becomes 1063 tall.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                contentParams.height = totalHeight - heightDiff + statusBarHeight;// 补上状态栏高度
            } else {
                contentParams.height = totalHeight - heightDiff;
            }
        } else {
            contentParams.height = fullHeight;
        }

        contentView.requestLayout();
        lastVisibleHeight = visibleHeight;
    }

    public static void attach(Activity activity) {
        new KeyboardResizer(activity);
    }

    private int getVisibleHeight() {
        Rect r = new Rect();
        contentView.getWindowVisibleDisplayFrame(r);
        return r.bottom - r.top;
    }
}
