package alnolor.instasaver.instasave.util;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import alnolor.instasaver.instasave.R;

public class CustomToastHelper {

    public static void showCustomToast(Context context, int messageId, boolean success){
        // Inflated without a parent because the toast owns the view.
        View view = LayoutInflater.from(context).inflate(R.layout.custom_toast_view, null);

        TextView tvMessage = (TextView) view.findViewById(R.id.tvMessage);
        tvMessage.setText(messageId);

        // Failure swaps to the fail background and hides the status view. Success keeps the
        // layout's defaults.
        if(!success){
            view.findViewById(R.id.lay_container).setBackgroundResource(R.drawable.sp_fail);
            view.findViewById(R.id.tvStatus).setVisibility(View.GONE);
        }

        Toast toast = new Toast(context);
        toast.setView(view);
        toast.setDuration(Toast.LENGTH_SHORT);
        // Shown at the top center with no offset.
        toast.setGravity(Gravity.TOP, 0, 0);
        toast.show();
    }


}
