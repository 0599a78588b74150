/*
 * Shows a login-reminder screen with an avatar, full name and username taken from a serialized
 * LoginInfo extra. It offers two buttons: one starts a login screen and closes this one, the other
 * only closes it. initData writes straight into the fields that initView binds, so initView has to
 * run first. Page opening, each button and the back key are logged under one analytics page label.
 * Resuming sets the shared AppState.foreground flag and destroying clears it.
 */
package alnolor.instasaver.instasave.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import de.hdodenhof.circleimageview.CircleImageView;

import alnolor.instasaver.instasave.R;
import alnolor.instasaver.instasave.base.BaseActivity;
import alnolor.instasaver.instasave.common.AppState;
import alnolor.instasaver.instasave.util.AnalyticsLogger;
import alnolor.instasaver.instasave.util.AppConfig;
import alnolor.instasaver.instasave.vo.LoginInfo;

import org.greenrobot.eventbus.EventBus;

import unnamed.LoginReminderEvent;

public class RemindLoginActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Null until initView binds it, and read only in initData.
     */
    private CircleImageView avatarView;
    private TextView fullNameView;
    private TextView usernameView;

    /**
     * Lets the window extend into the display cutout on the short edges and makes the status bar translucent.
     */
    public static void enableDisplayCutout(Activity activity) {
        // A failure is printed rather than thrown, so initData carries on. Below Android P the
        // window is left unchanged, because the cutout mode field exists only from that level.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                final WindowManager.LayoutParams attributes = activity.getWindow().getAttributes();
                attributes.layoutInDisplayCutoutMode =
                        WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                // The attributes object is edited in place, but only setAttributes hands it back
                // to the window so that the new cutout mode takes effect.
                activity.getWindow().setAttributes(attributes);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Opens the Instagram login page
    private void openLoginPage() {
        Intent loginIntent;
        // The config flag chooses between two login screens, and both receive the same 'url' and
        // 'isDownload' extras.
        if (AppConfig.isEnableNewLogin(this)) {
            loginIntent = new Intent(this, LoginDialogActivity.class);
        } else {
            loginIntent = new Intent(this, OldLoginActivity.class);
        }
        loginIntent.putExtra("url", AppConfig.getLoginUrl(this));
        loginIntent.putExtra("isDownload", true);
        startActivity(loginIntent);
    }

    @Override
    public void initView() {
        avatarView = findViewById(R.id.civ_avatar);
        fullNameView = findViewById(R.id.tv_fullname);
        usernameView = findViewById(R.id.tv_username);
    }

    @Override
    public void initData() {
        enableDisplayCutout(this);
        AnalyticsLogger.logEventWithValue(this, "登录提醒页-B", "页面打开");
        Intent intent = getIntent();
        // The extra may be absent. A null is replaced by a LoginInfo with an empty URL and
        // username and the default full-name string, so the views below never get null from a
        // missing extra.
        LoginInfo loginInfo = (LoginInfo) intent.getSerializableExtra("LoginInfo");
        if (loginInfo == null) {
            loginInfo = new LoginInfo();
            loginInfo.setProfileUrl("");
            loginInfo.setFullname(getString(R.string.default_full_name));
            loginInfo.setUsername("");
        }
        final String profile = loginInfo.getProfileUrl();
        // An empty URL skips Glide, so the avatar keeps the image the layout gives it. With a URL,
        // the default profile drawable shows while loading and on failure.
        if (!TextUtils.isEmpty(profile)) {
            Glide.with(this)
                    .load(profile)
                    .asBitmap()
                    .placeholder(R.drawable.ic_default_profile)
                    .error(R.drawable.ic_default_profile)
                    .into(avatarView);
        }

        fullNameView.setText(loginInfo.getFullname());
        usernameView.setText(loginInfo.getUsername());

        findViewById(R.id.btn_instagram).setOnClickListener(this);
        findViewById(R.id.btn_placeholder).setOnClickListener(this);

        // Posted on the default EventBus once per initData call, after the views are filled.
        EventBus.getDefault().post(new LoginReminderEvent());
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Logged after super.onBackPressed. This activity is still passed as the logger's context.
        AnalyticsLogger.logEventWithValue(this, "登录提醒页-B", "Click physical key");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_instagram:
                AnalyticsLogger.logEventWithValue(this, "登录提醒页-B", "Click Instagram");
                openLoginPage();
                // Finishing after startActivity takes the reminder off the back stack, so pressing
                // back in the login screen does not return here.
                finish();
                break;
            case R.id.btn_placeholder:
                AnalyticsLogger.logEventWithValue(this, "登录提醒页-B", "Click PlaceholderView");
                finish();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The flag is cleared only on destroy, not on pause, so it stays true while this screen is
        // paused but still alive.
        AppState.foreground = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppState.foreground = true;
    }

    @Override
    public int getLayoutResId() {
        return R.layout.activity_remind_login;
    }
}
