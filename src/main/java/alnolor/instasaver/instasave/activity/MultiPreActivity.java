/*
 * Shows a downloaded post in a ViewPager of MediaPageFragment pages and wires the header, caption,
 * share, repost, delete and home actions around it. initData reads the post from the intent and
 * builds one FileInfo and one fragment per page, in two lists kept at the same index. It then
 * attaches the adapter, reads the music stream volume and pushes it into the video pages.
 * Selecting a page swaps the inherited fileInfo, pauses the videos and starts the chosen page. The
 * volume keys move mCurrentVolume in steps and applyVolume forwards it, while onPause writes the
 * starting level back to the stream. EventBus close events, and deletion events for this post,
 * finish the screen.
 */
package alnolor.instasaver.instasave.activity;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.google.android.material.tabs.TabLayout;

import de.hdodenhof.circleimageview.CircleImageView;

import alnolor.instasaver.instasave.MainTabActivity;
import alnolor.instasaver.instasave.R;
import alnolor.instasaver.instasave.base.BasePreActivity;
import alnolor.instasaver.instasave.common.AppState;
import alnolor.instasaver.instasave.util.AnalyticsLogger;
import alnolor.instasaver.instasave.util.CustomToastHelper;
import alnolor.instasaver.instasave.util.DebugLog;
import alnolor.instasaver.instasave.util.DownloadHelper;
import alnolor.instasaver.instasave.util.ShareHelper;
import alnolor.instasaver.instasave.util.StoragePermissions;
import alnolor.instasaver.instasave.util.UserLoginManager;
import alnolor.instasaver.instasave.vo.FileInfo;
import alnolor.instasaver.instasave.vo.Note;
import alnolor.instasaver.instasave.vo.User;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import unnamed.AppEventManager;
import unnamed.CloseEvent;
import unnamed.DownloadDeletedEvent;
import unnamed.MediaPageFragment;
import unnamed.MultiPagerAdapter;

/**
 * Preview screen for one downloaded post. postInfo is the whole post from the intent; fileInfo
 * tracks the page now shown and is what share, repost and home act on. When the type is 8 there is
 * one page per note, otherwise a single page.
 */
public class MultiPreActivity extends BasePreActivity implements View.OnClickListener{

    /**
     * Music stream handle, obtained in initData after the fragments exist and used again in
     * onPause to restore the stream level.
     */
    private AudioManager mAudioManager;
    /**
     * Stream volume read once in initData; onPause writes it back to the music stream every time
     * the screen is paused.
     */
    private int mOriginalVolume;
    /**
     * Working level moved by the volume keys and handed to the video pages. It stays within
     * 0..mMaxVolume, although the upper clamp is skipped when mMaxVolume is 0.
     */
    private int mCurrentVolume;
    private int mMaxVolume;
    /**
     * Key step of about a fifth of the maximum: with a maximum of 15 it is (int)(3.0 + 0.5) = 3,
     * so five presses go from 0 to the top.
     */
    private int mVolumeStep;

    private ViewPager viewPager;
    private TabLayout tabLayout;
    private CircleImageView avatarImage;
    private TextView nameText;

    private TextView titleText;
    private Button copyCaptionButton;
    private Button copyTagsButton;

    /**
     * The whole post as received; its type and noteArray decide how many pages exist. For type 8,
     * fragment index i matches noteArray index i, which the index loops below rely on.
     */
    private FileInfo postInfo;
    private MediaPageFragment pageFragment;
    /**
     * Next index handed to MediaPageFragment.newInstance; after initData it equals the page count.
     */
    private int pageIndex = 0;
    /**
     * Per-page FileInfo in the same order as fragments; onPageSelected picks fileInfo from here by
     * position.
     */
    private ArrayList<FileInfo> fileInfos = new ArrayList<>();
    private ArrayList<Fragment> fragments = new ArrayList<>();

    /**
     * Pushes mCurrentVolume to each video page and calls updateMuteState(true) on it. For type 8
     * only notes whose isVideo is true are touched, for type 1 only page 0, and other types get
     * nothing.
     */
    private void applyVolume() {
        int newVolume = mCurrentVolume;
        // 8: 多资源, 1: 视频
        if (postInfo.getFileType() == 8) {
            for (int i = 0; i < postInfo.noteArray.size(); ++i) {
                if (postInfo.noteArray.get(i).isVideo()) {
                    ((MediaPageFragment) fragments.get(i)).setVolume(newVolume);
                    ((MediaPageFragment) fragments.get(i)).updateMuteState(true);
                }
            }
        } else if (postInfo.getFileType() == 1) {
            ((MediaPageFragment) fragments.get(0)).setVolume(newVolume);
            ((MediaPageFragment) fragments.get(0)).updateMuteState(true);
        }
    }

    /**
     * Asks for confirmation. Yes deletes the inherited currentFileInfo through DownloadHelper,
     * clears AppState.previewOpen and closes the screen; no only dismisses the dialog.
     */
    private void showDeleteDialog() {

        // No dialog is built once the screen is finishing, and any exception while building or
        // showing it is printed rather than thrown.
        if (!isFinishing()) {
            try {
                AlertDialog.Builder builder = new AlertDialog.Builder(MultiPreActivity.this);
                builder.setMessage(getString(R.string.delete_video1));
                builder.setPositiveButton(getString(R.string.str_yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        DownloadHelper.deleteDownload(MultiPreActivity.this, currentFileInfo, true);
                        AppState.previewOpen = false;
                        finish();

                    }
                });

                builder.setNegativeButton(getString(R.string.str_no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                AlertDialog dialog = builder.create();
                dialog.show();

                // getButton returns the buttons only after show has created them, so the colours
                // are set last.
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(0xff8d43ff);
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(0xff8d43ff);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    @Override
    public void initData() {
        super.initData();

        // Marks the preview as open for the rest of the app, and flags a pending rating prompt
        // when User.isFirstDownloadRateUs is false.
        AppState.previewOpen = true;
        if (!User.getInstance(this).isFirstDownloadRateUs()) {
            AppState.pendingRate = true;
        }

        // EventBus throws if the same subscriber registers twice, so registration is guarded;
        // onDestroy unregisters.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        postInfo = (FileInfo) getIntent().getSerializableExtra("fileInfo");
        // Without the post there is nothing to show, so the event is logged and the screen closes
        // before any page is built.
        if (postInfo == null) {
            AnalyticsLogger.logEventWithValue(this, "查看预览参数为null", "查看多资源");
            finish();
            return;
        }

        // Type 8 gets one FileInfo per note, with the note's own path, links and type (1 for
        // video, 0 for image). Download link, tags, title, date and username are copied from the
        // post, so share, repost and home on any page use post-level data.
        if (postInfo.getFileType() == 8) {
            for (Note note : postInfo.noteArray) {
                FileInfo info = new FileInfo();
                info.setFilePath(note.isVideo() ? note.getVideoPath(this) : note.getImagePath(this));
                info.setVideoLink(note.getVideoUrl());
                info.setImageLink(note.getImageUrl());
                info.setFileType(note.isVideo() ? 1 : 0);
                info.setDownloadLink(postInfo.getDownloadLink());

                info.setHashTag(postInfo.getHashTag());
                info.setTitle(postInfo.getTitle());
                info.setDate(postInfo.getDate());
                info.setUsername(postInfo.getUsername());

                fileInfos.add(info);
                // pageIndex++ numbers the pages 0, 1, 2 ... in note order.
                pageFragment = MediaPageFragment.newInstance(pageIndex++);
                pageFragment.setFileInfo(info);
                // mCurrentVolume and mMaxVolume are still 0 here because the audio fields are read
                // further down; the loop after that reading sets the real values.
                pageFragment.setVolume(mCurrentVolume);
                pageFragment.setMaxVolume(mMaxVolume);
                pageFragment.setTotalCount(postInfo.noteArray.size());
                fragments.add(pageFragment);
            }
            // Passing true lets the tab dots follow later adapter changes, which matters because
            // the adapter is attached only below.
            tabLayout.setupWithViewPager(viewPager, true);
        } else {
            // Any other type is a single page built from the inherited fileInfo as it stands after
            // super.initData, with tabs hidden and playback looping.
            tabLayout.setVisibility(View.GONE);
            fileInfos.add(fileInfo);
            pageFragment = MediaPageFragment.newInstance(pageIndex++);
            pageFragment.setFileInfo(fileInfo);
            pageFragment.setLooping(true);
            pageFragment.setVolume(mCurrentVolume);
            pageFragment.setMaxVolume(mMaxVolume);
            fragments.add(pageFragment);
        }

        MultiPagerAdapter adapter = new MultiPagerAdapter(getSupportFragmentManager(), fragments);
        viewPager.setAdapter(adapter);
        // Keeps up to ten pages on each side alive, so the fragments reached by index in the page
        // and volume loops keep their views.
        viewPager.setOffscreenPageLimit(10);

        // The first page starts as current, so share, repost and home act on it until the user
        // swipes.
        fileInfo = fileInfos.get(0);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                fileInfo = fileInfos.get(position);
                if (postInfo.getFileType() == 8) {
                    for (int i = 0; i < postInfo.noteArray.size(); ++i) {
                        if (postInfo.noteArray.get(i).isVideo() && (((MediaPageFragment) fragments.get(i)).getVideoView() != null) && (((MediaPageFragment) fragments.get(i)).getMediaController() != null)) {
                            ((MediaPageFragment) fragments.get(i)).updateMuteState(false);
                            if (((MediaPageFragment) fragments.get(i)).getVideoView() != null)
                                ((MediaPageFragment) fragments.get(i)).getVideoView().pause();
                            if (((MediaPageFragment) fragments.get(i)).getMediaController() != null)
                                ((MediaPageFragment) fragments.get(i)).getMediaController().hide();
                        }
                        if (position == i) {
                            if (((MediaPageFragment) fragments.get(i)).getVideoView() != null)
                                ((MediaPageFragment) fragments.get(i)).getVideoView().start();
                            if (((MediaPageFragment) fragments.get(i)).getMediaController() != null)
                                ((MediaPageFragment) fragments.get(i)).getMediaController().show();

                        }
                    }
                }
                ((MediaPageFragment) fragments.get(position)).getPageIndicator().setText((position + 1) + "/" + postInfo.noteArray.size());
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // The avatar is loaded as a bitmap and wrapped in a circular RoundedBitmapDrawable before
        // it is set on the view.
        Glide.with(this).load(postInfo.getProfilePicUrl()).asBitmap().centerCrop().into(new BitmapImageViewTarget(avatarImage) {
            @Override
            protected void setResource(Bitmap resource) {
                RoundedBitmapDrawable circularBitmapDrawable =
                        RoundedBitmapDrawableFactory.create(getResources(), resource);
                circularBitmapDrawable.setCircular(true);
                avatarImage.setImageDrawable(circularBitmapDrawable);
            }
        });

        // The full name is preferred; an empty or null one falls back to the username.
        if (!TextUtils.isEmpty(postInfo.getFullname()))
            nameText.setText(postInfo.getFullname());
        else
            nameText.setText(postInfo.getUsername());
        titleText.setText(postInfo.getTitle());

        avatarImage.setOnClickListener(this);
        nameText.setOnClickListener(this);
        copyCaptionButton.setOnClickListener(this);
        // An empty caption hides the title view, while the copy button still gets its listener.
        if (TextUtils.isEmpty(postInfo.getTitle()))
            titleText.setVisibility(View.GONE);
        copyTagsButton.setOnClickListener(this);

        AppEventManager.getInstance().register(this);

        // Makes the music stream the one the system adjusts for this screen, the same stream read
        // here and restored in onPause.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        mMaxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        mOriginalVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        mCurrentVolume = mOriginalVolume;
        // Rounds max/5 to the nearest whole number: a maximum of 25 gives 5, and 7 gives (int)(1.4
        // + 0.5) = 1.
        mVolumeStep = (int) (mMaxVolume / 5.0f + 0.5f);
        // A silent stream at start marks the user as muted; the flag is set here but not saved.
        if (mOriginalVolume <= 0) {
            User.getInstance(this).setMute(true);
        }

        DebugLog.logDebug("maxVolume defaultVolume stepVolume" + mMaxVolume + " .. " + mOriginalVolume + " .. " + mVolumeStep);

        // The pages were built before the volume was known, so each video page (or page 0 for
        // other types) now gets the real current and maximum volume and updateMuteState(false).
        if (postInfo.getFileType() == 8) {
            for (int i = 0; i < postInfo.noteArray.size(); ++i) {
                if (postInfo.noteArray.get(i).isVideo()) {
                    ((MediaPageFragment) fragments.get(i)).setVolume(mCurrentVolume);
                    ((MediaPageFragment) fragments.get(i)).setMaxVolume(mMaxVolume);
                    ((MediaPageFragment) fragments.get(i)).updateMuteState(false);
                }
            }
        } else {
            ((MediaPageFragment) fragments.get(0)).setVolume(mCurrentVolume);
            ((MediaPageFragment) fragments.get(0)).setMaxVolume(mMaxVolume);
            ((MediaPageFragment) fragments.get(0)).updateMuteState(false);

        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        DebugLog.logDebug("ASD");
    }

    @Override
    public void initView() {
        // Only looks up views and attaches the delete, home, share and repost listeners; the rest
        // are set in initData once the post is known. The caption button uses the prev_button id
        // and the tags button uses next_button, matching the onClick cases.
        viewPager = (ViewPager) findViewById(R.id.view_pager2);
        tabLayout = (TabLayout) findViewById(R.id.tab_layout);

        avatarImage = (CircleImageView) findViewById(R.id.avatar_image);
        nameText = (TextView) findViewById(R.id.name_text);

        copyCaptionButton = (Button) findViewById(R.id.prev_button);
        titleText = (TextView) findViewById(R.id.title_text);
        copyTagsButton = (Button) findViewById(R.id.next_button);

        findViewById(R.id.delete_button).setOnClickListener(this);
        findViewById(R.id.home_button).setOnClickListener(this);

        findViewById(R.id.share_button).setOnClickListener(this);
        findViewById(R.id.repost_button).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.avatar_image:
            case R.id.name_text:
                // Avatar and name open the poster's profile, built from the post's username.
                if (postInfo != null)
                    ShareHelper.openInstagramUrl(this, "https://www.instagram.com/" + postInfo.getUsername());
                break;
            case R.id.delete_button:
                // A true result opens the dialog at once; otherwise it opens from
                // onPermissionGranted. Either way the tap is logged once.
                if (StoragePermissions.requestStoragePermission(MultiPreActivity.this, new StoragePermissions.PermissionCallback() {
                    @Override
                    public void onPermissionGranted() {
                        AnalyticsLogger.logEventWithLabel(MultiPreActivity.this, getPageName(), "删除按钮", "");
                        showDeleteDialog();
                    }
                })) {


                    AnalyticsLogger.logEventWithLabel(MultiPreActivity.this, getPageName(), "删除按钮", "");
                    showDeleteDialog();
                }
                break;

            case R.id.share_button:
                // Shares the current page, not the whole post.
                ShareHelper.shareFile(this, fileInfo);
                break;
            case R.id.repost_button:
                // A non-empty caption, built with the poster's name, is copied to the clipboard
                // before sharing, and the same caption is built again as the share text. Types 1
                // and 2 are shared as video.
                if (!TextUtils.isEmpty(fileInfo.getTitle())) {
                    String caption = ShareHelper.buildRepostCaption(this, fileInfo.getUsername(), fileInfo.getTitle());
                    ShareHelper.copyToClipboard(this, "title", caption);
                    CustomToastHelper.showCustomToast(this, R.string.label_caption_copied_to_clipboard, true);
                }
                ShareHelper.shareMedia(this, fileInfo.getFilePath(), fileInfo.getFileType() == 1 || fileInfo.getFileType() == 2, ShareHelper.buildRepostCaption(this, fileInfo.getUsername(), fileInfo.getTitle()));
                break;
            case R.id.prev_button:
                copyCaption();
                break;
            case R.id.home_button:
                if (fileInfo != null) {
                    // When UserLoginManager judges the download link too long, the profile URL is
                    // opened instead; otherwise the post link itself is opened.
                    if(UserLoginManager.isPostUrlTooLong(this, fileInfo.getDownloadLink())){
                        ShareHelper.openInstagramUrl(this, "https://www.instagram.com/" + fileInfo.getUsername());
                        break;
                    }
                    ShareHelper.openInstagramUrl(this, fileInfo.getDownloadLink());
                }

                break;
            case R.id.next_button:
                copyHashTags();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Unregisters from EventBus and drops Glide's memory cache of the images shown here.
        EventBus.getDefault().unregister(this);
        Glide.get(this).clearMemory();
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(CloseEvent e) {
        finish();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(DownloadDeletedEvent e) {
        String downloadLink = e.downloadLink;
        // Only a deletion of this same post closes the preview; an empty link never matches.
        if (!TextUtils.isEmpty(downloadLink) && downloadLink.equals(postInfo.getDownloadLink())) {
            finish();
        }
    }

    @Override
    public int getLayoutResId() {
        return R.layout.activity_multi_pre;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        DebugLog.logDebug("ASD");
        switch (keyCode) {
            // Volume keys return true, which stops the default key handling; mCurrentVolume moves
            // by one step and goes to the pages. With a maximum of 15 and a step of 3, 13 up
            // becomes 16, clamped to 15.
            case KeyEvent.KEYCODE_VOLUME_UP:
                mCurrentVolume += mVolumeStep;
                if (mMaxVolume != 0) {
                    if (mCurrentVolume >= mMaxVolume)
                        mCurrentVolume = mMaxVolume;
                }

                DebugLog.logDebug("key code volume up = " + mCurrentVolume);

                // Any press up clears the mute flag and saves it.
                User.getInstance(this).setMute(false);
                User.getInstance(this).save(this);
                applyVolume();
                AnalyticsLogger.logEventWithLabel(this, "videoPreActivity", "click volume up", "");
                return true;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                // Down clamps at 0, e.g. 2 minus a step of 3 gives 0, and only reaching 0 saves
                // the user as muted.
                mCurrentVolume -= mVolumeStep;
                if (mCurrentVolume <= 0)
                    mCurrentVolume = 0;

                DebugLog.logDebug("key code volume down " + mCurrentVolume);
                if (mCurrentVolume <= 0) {
                    User.getInstance(this).setMute(true);
                    User.getInstance(this).save(this);
                }
                applyVolume();
                AnalyticsLogger.logEventWithLabel(this, "videoPreActivity", "click volume down", "");
                return true;
            case KeyEvent.KEYCODE_BACK: {
                // Back tells the main tab screen with event 5 unless a rating prompt is pending,
                // then finishes and still falls through to the default key handling.
                if (!AppState.pendingRate) {
                    AppEventManager.getInstance().sendEvent(MainTabActivity.getInstanceOrRestart(MultiPreActivity.this), 5);
                }
                finish();
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public String getPageName() {
        return "多图查看页面";
    }

    @Override
    public void onPause() {
        super.onPause();

        // Hides the media controllers of the video pages, then writes the starting volume back to
        // the music stream; a failure there is logged, not thrown.
        if (postInfo.getFileType() == 8) {
            for (int i = 0; i < postInfo.noteArray.size(); ++i) {
                if (postInfo.noteArray.get(i).isVideo() && (((MediaPageFragment) fragments.get(i)).getMediaController() != null)) {
                    ((MediaPageFragment) fragments.get(i)).getMediaController().hide();
                }
            }
        } else if (postInfo.getFileType() == 1) {
            if (((MediaPageFragment) fragments.get(0)).getMediaController() != null) {
                ((MediaPageFragment) fragments.get(0)).getMediaController().hide();
            }
        }

        try {
            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mOriginalVolume, 0);

        } catch (Exception e) {
            e.printStackTrace();
            AnalyticsLogger.logException(this, "VideoPreActivity/onPause/adjustVolume", e, false);
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-applies mCurrentVolume to the video pages with updateMuteState(false) when the screen
        // returns; types other than 8 and 1 are left alone.
        if (postInfo.getFileType() == 8) {
            for (int i = 0; i < postInfo.noteArray.size(); ++i) {
                if (postInfo.noteArray.get(i).isVideo()) {
                    ((MediaPageFragment) fragments.get(i)).setVolume(mCurrentVolume);
                    ((MediaPageFragment) fragments.get(i)).updateMuteState(false);
                }
            }
        } else if (postInfo.getFileType() == 1) {
            ((MediaPageFragment) fragments.get(0)).setVolume(mCurrentVolume);
            ((MediaPageFragment) fragments.get(0)).updateMuteState(false);
        }

    }


}
