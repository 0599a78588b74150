/*
 * Shows one page of a media pager and ties video playback to the fragment lifecycle and pager
 * visibility. onCreateView picks image or video by file type and prefers a local file over the
 * remote link; the page at index 0 starts by itself after a delay, while other pages start only
 * when resumePlayback runs while visibleToUser is set. onPause stores the playback position, and
 * onResume restores it through resumePlayback on every resume except the first after view
 * creation. Mute state is read from and saved to the shared User object and applied by
 * updateMuteState.
 */
package unnamed;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;

import alnolor.instasaver.instasave.R;
import alnolor.instasaver.instasave.common.ZoomImageView;
import alnolor.instasaver.instasave.myview.MyController;
import alnolor.instasaver.instasave.util.DebugLog;
import alnolor.instasaver.instasave.util.ShareHelper;
import alnolor.instasaver.instasave.vo.FileInfo;
import alnolor.instasaver.instasave.vo.User;

import java.io.File;

/**
 * One pager page that shows an image (type 0 or 3) in a ZoomImageView or a video (type 1 or 2) in
 * a VideoView. fileInfo, totalCount, looping and the volumes must be set through the setters before
 * the view is created.
 */
public class MediaPageFragment extends Fragment implements View.OnClickListener {

    private FileInfo fileInfo;
    private int totalCount;
    private ImageView muteIcon;
    private TextView pageIndicator;
    private ZoomImageView zoomImageView;
    /**
     * viewCreated is set by onCreateView and cleared by the next onResume, so that first resume
     * skips resumePlayback.
     */
    private boolean looping = false, viewCreated;
    /**
     * savedPosition is the playback time in milliseconds recorded by onPause and restored by
     * resumePlayback; volume and maxVolume feed updateMuteState when sound is on.
     */
    private int savedPosition = 0, volume = 0, maxVolume = 0;
    private LinearLayout container, controlsLayout;
    private RelativeLayout muteLayout;
    private VideoView videoView;
    /**
     * Updated by setUserVisibleHint only once videoView exists, and read after the delay in
     * resumePlayback to choose between playing and pausing.
     */
    private boolean visibleToUser = false;
    private MyController mediaController;
    private AudioManager audioManager;

    public VideoView getVideoView() {
        return videoView;
    }

    public void resumePlayback() {
        try {
            // Seeks at once, then decides after 500 ms. For index 0 the first block pauses and
            // hides, but if the page is also visible the second block starts it again, so
            // visibility decides the final state.
            videoView.seekTo(savedPosition);

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // onDestroy sets videoView to null, so a view destroyed during the delay is
                    // skipped here.
                    if (mediaController != null && videoView != null) {
                        try {
                            if (getArguments().getInt("index") == 0) {
                                updateMuteState(false);
                                videoView.pause();
                                mediaController.hide();
                            }
                            if (visibleToUser) {
                                updateMuteState(false);
                                videoView.start();
                                mediaController.show();
                            } else {
                                videoView.pause();
                                mediaController.hide();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }, 500);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.rl_back) {
            getActivity().finish();
        } else if (id == R.id.tv_share) {
            if (fileInfo!= null) ShareHelper.openVideoPreview(getContext(), fileInfo);
        } else if (id == R.id.rl_mute) {
            // Flips the saved mute flag in User, persists it, then applies it to the stream volume
            // and the icon.
            User.getInstance(getContext()).setMute(!User.getInstance(getContext()).isMute());
            User.getInstance(getContext()).save(getContext());
            updateMuteState(false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        DebugLog.logDebug("ASD1108-" + visibleToUser + " " + getArguments().getInt("index"));

        // Inflated without a parent, so layout parameters from the pager container are not applied
        // to the root view.
        View root = inflater.inflate(R.layout.view_photo, null);
        viewCreated = true;

        if (getActivity() == null || fileInfo == null) {
            getActivity().finish();
            return root;
        }

        Uri videoUri = null;
        root.findViewById(R.id.rl_back).setOnClickListener(this);
        root.findViewById(R.id.tv_share).setOnClickListener(this);

        pageIndicator = (TextView) root.findViewById(R.id.tv_page_indicator);

        // A looping page hides the counter; otherwise it starts at 1 of totalCount.
        if (looping) {
            pageIndicator.setVisibility(View.GONE);
        } else {
            pageIndicator.setText("1/" + totalCount);
        }

        muteLayout = (RelativeLayout) root.findViewById(R.id.rl_mute);
        muteLayout.setOnClickListener(this);
        muteIcon = (ImageView) root.findViewById(R.id.iv_mute);

        zoomImageView = (ZoomImageView) root.findViewById(R.id.siv_image_detail);
        // Hardware volume keys then adjust the music stream, the same stream updateMuteState sets.
        getActivity().setVolumeControlStream(AudioManager.STREAM_MUSIC);
        audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);

        videoView = (VideoView) root.findViewById(R.id.video_view);
        controlsLayout = (LinearLayout) root.findViewById(R.id.controls_layout);
        mediaController = new MyController(getContext());
        // The controller's dismiss callback closes the whole activity.
        mediaController.setCallBack(new MyController.DismissCallback() {
            @Override
            public void dismiss() {
                getActivity().finish();
            }
        });

        // file type 0 (3 by link) is an image, 1 (2 by link) a video
        if (fileInfo.getFileType() == 1 || fileInfo.getFileType() == 2) {
            // Only video pages get the controller attached, so image pages show no playback
            // controls.
            videoView.setMediaController(mediaController);
        }

        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                try {
                    if (videoView != null && mediaController != null) {
                        // At the end, a looping page starts again; otherwise it seeks to 1 ms and
                        // shows the controller.
                        if (looping) {
                            videoView.start();
                        } else {
                            videoView.seekTo(1);
                            mediaController.show();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        container = (LinearLayout) root.findViewById(R.id.ll_container);
        // All optional views start hidden and the switch reveals only those for the file type; a
        // type other than 0 to 3 leaves all of them hidden.
        zoomImageView.setVisibility(View.GONE);
        controlsLayout.setVisibility(View.GONE);
        muteLayout.setVisibility(View.GONE);

        switch (fileInfo.getFileType()) {
            case 0:
            case 3:
                zoomImageView.setVisibility(View.VISIBLE);
                Glide.with(getContext()).load(fileInfo.getFilePath()).into(zoomImageView);
                break;

            case 1:
            case 2:
                muteLayout.setVisibility(View.VISIBLE);
                File file = new File(fileInfo.getFilePath());

                // A file on disk is preferred; otherwise type 1 plays the video link and type 2
                // the download link.
                if (file.exists()) {
                    videoUri = Uri.parse(file.getAbsolutePath());
                } else {
                    switch (fileInfo.getFileType()) {
                        case 1:
                            videoUri = Uri.parse(fileInfo.getVideoLink());
                            break;

                        case 2:
                            videoUri = Uri.parse(fileInfo.getDownloadLink());
                            break;
                    }
                }

                try {
                    videoView.setVideoURI(videoUri);
                    // The controls row appears 300 ms after the URI is set.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                controlsLayout.setVisibility(View.VISIBLE);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }, 300);

                    // Only the first page starts by itself, 600 ms after creation; other pages
                    // wait until resumePlayback finds them visible.
                    if (getArguments().getInt("index") == 0) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    if (mediaController != null) {
                                        updateMuteState(false);
                                        if (videoView != null) videoView.start();
                                        if (mediaController != null) mediaController.show();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }, 600);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }

        // Applies the saved mute state once the icon and AudioManager exist; image pages also
        // reach this call and set the stream volume.
        updateMuteState(false);
        return root;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dropping the view references makes the delayed runnables that check videoView skip their
        // work; Glide's memory cache is cleared as well.
        zoomImageView = null;
        if (container != null) container.removeAllViews();
        container = null;
        videoView = null;
        Glide.get(getContext()).clearMemory();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The position is recorded only when the view can pause; otherwise savedPosition keeps its
        // earlier value.
        if (videoView != null && videoView.canPause()) {
            videoView.pause();
            savedPosition = videoView.getCurrentPosition();
        }
        if (mediaController != null) mediaController.hide();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!viewCreated) resumePlayback();
        viewCreated = false;
        updateMuteState(false);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Can run before onCreateView; updateMuteState then does nothing because the icon and
        // AudioManager are still null.
        updateMuteState(false);
        DebugLog.logDebug("ASD" + getArguments().getInt("index") + isVisibleToUser);

        // Visibility reported before the view exists is not stored, so visibleToUser keeps its
        // earlier value.
        if (videoView == null) return;

        if (isVisibleToUser) {
            visibleToUser = true;
        } else {
            visibleToUser = false;
        }
    }

    /**
     * The index argument is read throughout the fragment; index 0 marks the page that plays by
     * itself.
     */
    public static MediaPageFragment newInstance(int index) {

        MediaPageFragment mediaPageFragment = new MediaPageFragment();

        Bundle bundle = new Bundle();
        bundle.putInt("index", index);

        mediaPageFragment.setArguments(bundle);

        return mediaPageFragment;
    }

    public MyController getMediaController() {
        return mediaController;
    }

    public void setMaxVolume(int maxVolume) {
        this.maxVolume = maxVolume;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    public void setVolume(int volume) {
        this.volume = volume;
    }

    /**
     * Sets the device-wide music stream volume, not only this player's: 0 when muted, otherwise
     * the stored volume. isTouch adds FLAG_SHOW_UI to show the system volume panel; every call
     * shown passes false.
     */
    public void updateMuteState(boolean isTouch) {
        try {
            if (User.getInstance(getContext()).isMute()) {
                if (muteIcon != null && audioManager != null) {
                    muteIcon.setImageResource(R.drawable.mute_off);
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, isTouch ? AudioManager.FLAG_SHOW_UI : 0);
                }
            } else {
                if (muteIcon != null && audioManager != null) {
                    muteIcon.setImageResource(R.drawable.mute_on);
                    // without a stored volume, fall back to half of the maximum
                    if (volume <= 0) {
                        // Integer division: a maximum of 15 gives 7. The fallback is written back
                        // to volume, so later calls reuse it.
                        volume = maxVolume / 2;
                    }
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, isTouch ? AudioManager.FLAG_SHOW_UI : 0);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setFileInfo(FileInfo fileInfo) {
        this.fileInfo = fileInfo;
    }

    public void setLooping(boolean looping) {
        this.looping = looping;
    }

    public TextView getPageIndicator() {
        return pageIndicator;
    }
}
