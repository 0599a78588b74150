package alnolor.instasaver.instasave.util;

import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.readystatesoftware.systembartint.SystemBarTintManager;

public class StatusBarHelper {

    private static StatusBarHelper instance;

    private StatusBarHelper(){}

    public static StatusBarHelper getInstance(){
        /*单例*/
        if(instance == null){
            synchronized (StatusBarHelper.class){
                if (instance == null){
                    instance = new StatusBarHelper();
                }
            }
        }
        return instance;
    }

    /**
     * colorId is a color resource id. API 21 and up set the color directly. API 19–20 make the bar
     * translucent and pass the color to SystemBarTintManager. Lower versions change nothing.
     */
    public void setStatusBarColor(Activity activity, int colorId){
        int apiVersion = Build.VERSION.SDK_INT;
        if (apiVersion >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = activity.getWindow();
            window.setStatusBarColor(activity.getResources().getColor(colorId));
        } else if (apiVersion >= Build.VERSION_CODES.KITKAT) {
            Window window = activity.getWindow();
            window.addFlags(
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            SystemBarTintManager tintManager = new SystemBarTintManager(activity);
            tintManager.setStatusBarTintEnabled(true);
            tintManager.setStatusBarTintResource(colorId);
        }
    }

    public void setLightStatusBar(Activity activity){

        // This replaces all other system UI visibility flags instead of adding to them.
        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    }
}
