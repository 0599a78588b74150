package unnamed;

import android.content.Context;
import android.widget.Toast;

/**
 * Toast maker ToastUtil uses on API 25; the caller already catches what show() throws there.
 */
public class CompatToast {

    public static Toast makeText(Context context, CharSequence text, int duration) {
        return Toast.makeText(context, text, duration);
    }
}
