/*
 * Plays the video of one FileInfo, using the local file when it exists or otherwise a link chosen
 * by file type, and lets the user toggle the media controller, the screen orientation and mute.
 * initData wires up the views, volume state, controller and player listeners, and then starts
 * playback. onPause and onResume save and restore the playback position, and onPause puts the
 * music stream back to the volume it had when the screen opened. Volume lives in currentVolume
 * plus the User mute flag, and updateVolumeState pushes them to AudioManager. Orientation lives in
 * screenOrientation and is stored in User on pause.
 */
package alnolor.instasaver.instasave.activity;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.bumptech.glide.Glide;

import alnolor.instasaver.instasave.MainTabActivity;
import alnolor.instasaver.instasave.R;
import alnolor.instasaver.instasave.base.BasePreActivity;
import alnolor.instasaver.instasave.common.MyVideoView;
import alnolor.instasaver.instasave.util.ToastUtil;
import alnolor.instasaver.instasave.util.AnalyticsLogger;
import alnolor.instasaver.instasave.util.DebugLog;
import alnolor.instasaver.instasave.vo.FileInfo;
import alnolor.instasaver.instasave.vo.User;

import java.io.File;

import unnamed.AppEventManager;
import unnamed.OrientationSupport;

public class VideoPreActivity extends BasePreActivity implements View.OnClickListener {
    private MyVideoView videoView;
    /**
     * True from initData until the first onResume, so that the resume which follows creation does
     * not restart and seek again.
     */
    private boolean initialLoad;
    /**
     * Playback position in milliseconds, taken on pause and seeked back to on resume.
     */
    private int savedPosition;
    private MediaController mediaController;
    private ImageView orientationButton;
    // screenOrientation: 0 = portrait, 1 = landscape
    private int screenOrientation,originalVolume,maxVolume,volumeStep,currentVolume;
    private ImageView volumeIcon;
    private LinearLayout controlsLayout;
    /**
     * Kept in step by the overridden show and hide of the controller and used by taps on the body
     * to toggle it.
     */
    private boolean controllerVisible;
    /**
     * Set only by the prepared listener, which exists only when orientation switching is enabled.
     * While either is 0, adjustVideoSize does nothing.
     */
    private int videoWidth,videoHeight;
    private AudioManager audioManager;

    /**
     * Fits the video to the screen width in portrait or to the screen height in landscape, keeping
     * its aspect ratio. With a 1080x1920 portrait screen and a 1280x720 video: width 1080, height
     * 720*1080/1280 = 607.5, truncated to 607. The 1.0f forces float division.
     */
    private void adjustVideoSize() {
        if(OrientationSupport.isResizeDisabled(this))
            return;
        if (videoWidth == 0 || videoHeight == 0)
            return;
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int screenWidth = dm.widthPixels, screenHeight = dm.heightPixels;
        DebugLog.logDebug("screenWidth = " + screenWidth + "..." + "screenHeight = " + screenHeight);
        DebugLog.logDebug("videoWidth = " + videoWidth + ".. videoHeight = " + videoHeight);
        if (screenOrientation == 0) {
            ViewGroup.LayoutParams params = videoView.getLayoutParams();
            params.width = screenWidth;
            params.height = (int) (videoHeight * 1.0f * screenWidth / videoWidth);
            videoView.setLayoutParams(params);
        } else {
            ViewGroup.LayoutParams params = videoView.getLayoutParams();
            params.width = (int) (videoWidth * 1.0f * screenHeight / videoHeight);
            params.height = screenHeight;
            videoView.setLayoutParams(params);
        }

    }

    private void updateOrientationIcon() {
        if (screenOrientation == 1) {
            orientationButton.setImageResource(R.mipmap.act_bottom_landscape);
        } else {
            orientationButton.setImageResource(R.mipmap.act_bottom_portrait);
        }
    }

    @Override
    protected void attachBaseContext(final Context newBase) {
        // For AUDIO_SERVICE, returns the service from the application context instead of the
        // activity's base context; other names, and names whose lookup throws, fall through to the
        // base context.
        super.attachBaseContext(new ContextWrapper(newBase) {
            @Override
            public Object getSystemService(String name) {
                try{
                    if (Context.AUDIO_SERVICE.equals(name)) {
                        return getApplicationContext().getSystemService(name);
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
                return super.getSystemService(name);
            }
        });
    }

    @Override
    public int getLayoutResId() {
        return R.layout.activity_video_preview;
    }

    @Override
    public void initView() {
        videoView = findViewById(R.id.video);
    }

    @Override
    public void initData() {
        super.initData();
        initialLoad = true;
        // Without a FileInfo nothing below runs, so audioManager, volumeIcon and mediaController
        // stay null.
        if (fileInfo == null)
            return;
        Uri videoUri = null;
        File localFile = new File(fileInfo.getFilePath());
        if (localFile.exists()) {
            videoUri = Uri.parse(localFile.getAbsolutePath());
        } else {
            int type = fileInfo.getFileType();
            // Type 2 uses the download link and type 1 the video link; any other type leaves
            // videoUri null.
            switch (type) {
                case 2:
                    videoUri = Uri.parse(fileInfo.getDownloadLink());
                    break;
                case 1:
                    videoUri = Uri.parse(fileInfo.getVideoLink());
                    break;
            }
        }

        controlsLayout = findViewById(R.id.controls_layout);
        findViewById(R.id.rl_volume).setOnClickListener(this);
        volumeIcon = findViewById(R.id.img_volume);
        RelativeLayout orientationLayout = findViewById(R.id.rl_bottom);
        orientationLayout.setOnClickListener(this);
        orientationButton = findViewById(R.id.img_orientation);
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        originalVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        currentVolume = originalVolume;
        // Rounds a fifth of the maximum to the nearest integer: max 15 gives 3.5, truncated to 3;
        // max 7 gives 1.9, truncated to 1.
        volumeStep = (int) (maxVolume / 5.0f + 0.5f);
        // A silent stream at start turns the mute flag on, although it is not saved here.
        if (originalVolume <= 0) {
            User.getInstance(VideoPreActivity.this).setMute(true);
        }

        DebugLog.logDebug("maxVolume defaultVolume stepVolume" + maxVolume + " .. " + originalVolume + " .. " + volumeStep);
        // Applies the stored mute flag to the stream without showing the system volume panel.
        updateVolumeState(false);
        //显示播放控制条
        mediaController = new MediaController(this) {
            @Override
            public void hide() {
                try {
                    super.hide();
                    controllerVisible = false;
                    DebugLog.logDebug("controller hide");
                    if (controlsLayout != null) {
                        controlsLayout.setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void show() {
                try {
                    super.show();
                    controllerVisible = true;
                    DebugLog.logDebug("controller show");
                    if (controlsLayout != null) {
                        controlsLayout.setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        videoView.setMediaController(mediaController);

        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                // Loops the video: it rewinds to 1 ms and plays again, and resets the saved
                // position to match.
                savedPosition = 1;
                videoView.seekTo(1);
                videoView.start();
                AnalyticsLogger.logEventWithLabel(VideoPreActivity.this, "VieoPreActivity", "播放视频完成", "");
            }
        });

        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                AnalyticsLogger.logEventWithLabel(VideoPreActivity.this, "videoPreActivity", "视频播放页面-视频播放错误", "");
                ToastUtil.showToast(VideoPreActivity.this, getString(R.string.common_error), Toast.LENGTH_LONG);
                finish();
                // Returning true marks the error as handled, so MediaPlayer does not go on to call
                // the completion listener, which would restart playback on an activity that is
                // finishing.
                return true;
            }
        });
        try{
            videoView.setVideoURI(videoUri);
            videoView.start();
            videoView.requestFocus();
        }catch (Exception e){
            e.printStackTrace();
            AnalyticsLogger.logException(this,"视频播放页面-视频播放错误",e,false);
        }
        findViewById(R.id.rl_body).setOnClickListener(this);
        // When switching is off, the orientation button is hidden and no prepared listener is set,
        // so the video keeps its layout size.
        if (OrientationSupport.isSwitchEnabled(this)) {
            screenOrientation = User.getInstance(this).getScreenOrientation();
            if (screenOrientation == 1) {
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            } else {
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
            updateOrientationIcon();
            orientationLayout.setVisibility(View.VISIBLE);
            // adjustVideoSize can run only once the player knows the video dimensions.
            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    videoWidth = mediaPlayer.getVideoWidth();
                    videoHeight = mediaPlayer.getVideoHeight();
                    adjustVideoSize();
                }
            });
        } else {
            orientationLayout.setVisibility(View.GONE);
        }
        AppEventManager.getInstance().sendEvent(MainTabActivity.getInstanceOrRestart(this), 4);
        AnalyticsLogger.logEventWithLabel(this, "VieoPreActivity", "查看视频", "");
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id) {
            case R.id.rl_body:
                AnalyticsLogger.logEventWithLabel(this, "videoPreActivity", "click video layout", "");
                if (mediaController != null) {
                    try {
                        // Decides from the flag kept by the overridden show and hide, not by
                        // asking the controller.
                        if (controllerVisible) {
                            mediaController.hide();
                        } else {
                            mediaController.show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        AnalyticsLogger.logException(VideoPreActivity.this, "VideoPreActivity/resumeVideo", e, false);
                    }

                }
                break;
            case R.id.rl_bottom:
                AnalyticsLogger.logEventWithLabel(this, "videoPreActivity", "change screen orientation", "");
                // Flips the requested orientation and the stored value; the icon and video size
                // are updated in onConfigurationChanged.
                if (screenOrientation == 1) {
                    this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    screenOrientation = 0;
                } else {
                    this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    screenOrientation = 1;
                }
                break;
            case R.id.rl_volume:
                AnalyticsLogger.logEventWithValue(this, "videoPreActivity", "click mute");
                // The flipped flag is saved at once, then applied to the stream without the volume
                // panel.
                User.getInstance(this).setMute(!User.getInstance(this).isMute());
                User.getInstance(this).save(this);
                updateVolumeState(false);
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // Removes the views from the controller's parent, and each teardown step is wrapped in its
        // own try, so one failure does not stop the rest.
        if (mediaController != null) {
            try {
                ((ViewGroup) mediaController.getParent()).removeAllViews();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        mediaController = null;
        try {
            if (videoView != null) {
                // suspend releases the underlying player; videoView is then nulled, which the
                // delayed runnable in resumePlayback checks for.
                videoView.suspend();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        videoView = null;
        Glide.get(this).clearMemory();
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Any other orientation value leaves screenOrientation as it was.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            screenOrientation = 1;
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            screenOrientation = 0;
        }
        updateOrientationIcon();
        adjustVideoSize();
    }

    @Override
    public String getPageName() {
        return "视频详情页面";
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Back is consumed here: the activity finishes and AppEventManager is told,
                // instead of the default back handling running.
                finish();
                AppEventManager.getInstance().onActivityFinish(this,4);
                return true;
            case KeyEvent.KEYCODE_VOLUME_UP:
                // currentVolume starts at the stream's volume, or at maxVolume/2 from updateVolumeState
                // when that is 0 and unmuted. With max 15 and step 3, 7 goes 10, 13, then 15.
                currentVolume = currentVolume + volumeStep;
                // A maxVolume of 0 skips the clamp.
                if (maxVolume != 0 && currentVolume >= maxVolume) {
                    currentVolume = maxVolume;
                }
                DebugLog.logDebug("key code volume up = " + currentVolume);
                User.getInstance(VideoPreActivity.this).setMute(false);
                User.getInstance(VideoPreActivity.this).save(this);
                updateVolumeState(true);
                AnalyticsLogger.logEventWithLabel(this, "videoPreActivity", "click volume up", "");
                return true;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                // Each press lowers the volume by one step, clamped at 0. With step 3, 4 goes to 1
                // and then to 0, which sets and saves mute, so updateVolumeState drives the stream
                // to 0. The next up press gives 3 and unmutes.
                currentVolume = currentVolume - volumeStep;
                if (currentVolume <= 0) {
                    currentVolume = 0;
                }
                DebugLog.logDebug("key code volume down " + currentVolume);
                if (currentVolume <= 0) {
                    User.getInstance(VideoPreActivity.this).setMute(true);
                    User.getInstance(VideoPreActivity.this).save(this);
                }
                updateVolumeState(true);
                AnalyticsLogger.logEventWithLabel(this, "videoPreActivity", "click volume down", "");
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pauses and records the position first, then returns the music stream to the level it had
        // at start, so that leaving this screen undoes its volume changes.
        savePlaybackPosition();
        try{
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, originalVolume, 0);
        }catch (Exception e){
            e.printStackTrace();
            AnalyticsLogger.logException(VideoPreActivity.this, "VideoPreActivity/onPause/adjustVolume", e, false);
        }
        // The orientation is persisted so that the next visit reopens in the same orientation when
        // switching is enabled.
        User.getInstance(this).setScreenOrientation(screenOrientation);
        User.getInstance(this).save(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The first resume after initData skips this because initData already started playback;
        // later resumes restart and seek to the saved position.
        if (!initialLoad) {
            resumePlayback();
        }
        initialLoad = false;
        // Re-applies this screen's volume after onPause restored the original level.
        updateVolumeState(false);
    }

    public void savePlaybackPosition() {
        try {
            // If the view cannot pause, the position is left as it was.
            if (videoView.canPause()) {
                videoView.pause();
                savedPosition = videoView.getCurrentPosition();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void resumePlayback() {
        try {
            // start runs before seekTo. The later seek moves playback to where onPause stopped it.
            videoView.start();
            videoView.seekTo(savedPosition);
            // handler comes from the base class. After 500 ms the controller is shown, unless the
            // controller or the view has been nulled by onDestroy in the meantime.
            if (handler != null) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (mediaController != null && videoView != null) {
                            try {
                                mediaController.show();
                            } catch (Exception e) {
                                e.printStackTrace();
                                AnalyticsLogger.logException(VideoPreActivity.this, "VideoPreActivity/resumeVideo", e, false);
                            }
                        }
                    }
                }, 500);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * showUi picks the AudioManager flags: FLAG_SHOW_UI for key presses shows the system
     * volume panel, 0 for lifecycle and tap updates does not. Mute sets the stream to 0 without
     * losing currentVolume, so unmuting restores it.
     */
    private void updateVolumeState(boolean showUi) {
        try {
            if (User.getInstance(VideoPreActivity.this).isMute()) {
                volumeIcon.setImageResource(R.mipmap.ic_volume_grey);
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, showUi ? AudioManager.FLAG_SHOW_UI : 0);
            } else {
                volumeIcon.setImageResource(R.mipmap.ic_volume_white);
                // Unmuting from a zero level picks half the maximum, so unmute always makes sound:
                // max 15 gives 7.
                if (currentVolume <= 0) {
                    currentVolume = maxVolume / 2;
                }
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, showUi ? AudioManager.FLAG_SHOW_UI : 0);
            }
        }catch (Exception e){
            e.printStackTrace();
            AnalyticsLogger.logException(VideoPreActivity.this, "VideoPreActivity/setVolumeState", e, false);
        }
    }
}
