package alnolor.instasaver.instasave.myview;

import android.content.Context;
import android.view.KeyEvent;
import android.widget.MediaController;

/**
 * MediaController whose back key closes the screen instead of only hiding the controls: while the
 * controls show they take the key events, so back is handed to the DismissCallback.
 */
public class MyController extends MediaController {

    /**
     * Called when back is pressed while the controls are showing.
     */
    public interface DismissCallback {
        void dismiss();
    }

    private DismissCallback callBack;

    public MyController(Context context) {
        super(context);
    }

    public void setCallBack(DismissCallback callBack) {
        this.callBack = callBack;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_UP && callBack != null) {
                callBack.dismiss();
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }
}
