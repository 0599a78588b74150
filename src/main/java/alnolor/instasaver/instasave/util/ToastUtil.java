package alnolor.instasaver.instasave.util;

import android.content.Context;
import android.os.Build;
import android.widget.Toast;

import unnamed.CompatToast;
import unnamed.ErrorReporter;

public class ToastUtil {

    public static void showToast(Context context, CharSequence text, int duration){
        // A null context shows nothing.
        if(context == null){
            //不展示
            return;
        }
        try {
            //API 25 单独处理
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.N_MR1) {
                CompatToast.makeText(context, text, duration).show();
            } else {

                Toast.makeText(context, text, duration).show();
            }
        } catch (Exception e){
            e.printStackTrace();
            ErrorReporter.getInstance().report(context, e);
        } catch (Error e){
            e.printStackTrace();
            ErrorReporter.getInstance().report(context, e);
        }
    }

}
