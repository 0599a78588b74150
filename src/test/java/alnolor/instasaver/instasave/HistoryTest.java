/*
 * Drives the saved-posts list on the main screen and the image, video and multi-item preview
 * screens under Robolectric, against a local site server that reads its posts from a file. Each
 * test gets a fresh server and reset static state from startSite. It then either saves posts
 * through the clipboard with open or writes rows straight into HistoryRepository, and finds rows
 * in the list by caption with row and captions. Taps and clicks go through helpers that clear the
 * record of started screens, idle the main looper and return the next started Intent, so each
 * check sees only what that action started. Downloads run on background threads, so their results
 * are polled with SavePostTest.waitFor rather than read at once.
 */
package alnolor.instasaver.instasave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.liulishuo.filedownloader.FileDownloadServiceProxy;
import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.services.BaseFileServiceUIGuard;
import com.liulishuo.filedownloader.model.FileDownloadStatus;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import alnolor.instasaver.instasave.activity.ImagePreActivity;
import alnolor.instasaver.instasave.activity.MultiPreActivity;
import alnolor.instasaver.instasave.activity.VideoPreActivity;
import alnolor.instasaver.instasave.common.RoundProgressBar;
import alnolor.instasaver.instasave.common.ZoomImageView;
import alnolor.instasaver.instasave.util.AppConfig;
import alnolor.instasaver.instasave.util.DownloadHelper;
import alnolor.instasaver.instasave.util.ShareHelper;
import alnolor.instasaver.instasave.util.StorageDirs;
import alnolor.instasaver.instasave.vo.FileInfo;
import alnolor.instasaver.instasave.vo.HistoryVo;
import alnolor.instasaver.instasave.vo.HtmlVo;
import alnolor.instasaver.instasave.vo.Note;
import alnolor.instasaver.instasave.vo.NoteInfo;
import alnolor.instasaver.instasave.vo.User;
import site.SiteServer;
import unnamed.HistoryFragment;
import unnamed.HistoryRepository;
import unnamed.MediaPageFragment;

/** The history list and the preview screens, with posts saved from the site's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

    /**
     * Captions of the three posts in the site's posts file; rows are matched by these exact
     * strings, and the hashtag part of a caption, such as "#sea #morning", is what the
     * hashtag-copy actions must put on the clipboard.
     */
    private static final String PIER = "Morning at the pier #sea #morning", WAVES = "Waves all day #waves",
            TRAIL = "Three views from the trail #hills #trail";
    /**
     * The Robolectric application; the clipboard, the started screens and the repository are all
     * read through it.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private SiteServer site;
    private String prefix;
    /**
     * Set by launch; the row helpers use main, so launch or open must run before any of them.
     */
    private ActivityController<? extends Activity> controller;
    private Activity main;

    @Before
    public void startSite() throws Exception {
        // A fresh site for each test, stopped again in stopSite; pointAt aims the app at it and
        // returns the address prefix that every post link is built on.
        site = new SiteServer(Paths.get("stubs/site/posts.txt"));
        prefix = AppStart.pointAt(site);
        // Static list in AppConfig, emptied so that addresses recorded by an earlier test do not
        // carry over into this one.
        AppConfig.clearTrustedUrls();
        // the download folder and the file provider's roots are kept in statics; this test's
        // storage is a new one
        Field folder = StorageDirs.class.getDeclaredField("downloadDirPath"), roots = FileProvider.class.getDeclaredField("sCache");
        folder.setAccessible(true);
        // Setting the field to null drops the previous test's folder path.
        folder.set(null, null);
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // so is the downloader's link to its service, which went with the test that bound it
        if (FileDownloader.getImpl().isServiceConnected()) {
            Field link = FileDownloadServiceProxy.class.getDeclaredField("handler");
            Method release = BaseFileServiceUIGuard.class.getDeclaredMethod("releaseConnect", boolean.class);
            link.setAccessible(true);
            release.setAccessible(true);
            release.invoke(link.get(FileDownloadServiceProxy.getImpl()), false);
        }
    }

    @After
    public void stopSite() {
        // Stops the site's HTTP server so the next test can start its own.
        site.stop();
    }

    /** Opens the app. */
    private void launch() {
        controller = AppStart.launch();
        main = controller.get();
    }

    /** Opens the app and saves each post by copying its link, as a user does. */
    private void open(String... codes) throws Exception {
        launch();
        for (String code : codes) {
            // Copying a post link and then pausing and resuming the screen is the user's path of
            // switching back to the app after copying.
            AppStart.copy(prefix + "/p/" + code + "/");
            controller.pause().resume();
            // Each code must show up as the newest row on the first page of 8, with getBackInt1 at
            // 2, before the next code is copied, so the rows end up in copy order, newest first.
            SavePostTest.waitFor(() -> {
                List<HistoryVo> rows = HistoryRepository.getInstance().getHistoryPage(main, 8, 0);
                return !rows.isEmpty() && rows.get(0).getUrl().contains(code) && rows.get(0).getBackInt1() == 2;
            });
        }
    }

    private String clipboard() {
        return ShareHelper.readClipboard(app);
    }

    private static void idle() {
        // Runs the main-looper tasks that fall due within one second of simulated time, so posted
        // UI updates happen before the next check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * Finds the ListView inside whichever of the main screen's fragments is a HistoryFragment, and
     * fails the test if there is none.
     */
    private ListView list() {
        for (Fragment f : ((FragmentActivity) main).getSupportFragmentManager().getFragments()) {
            if (f instanceof HistoryFragment) {
                return f.getView().findViewById(R.id.listView);
            }
        }
        throw new AssertionError("no history page");
    }

    /** The shown row (laid out by the list) with this caption, or null. */
    private View row(String caption) {
        ListView list = list();
        // Measuring and laying out at 1080 by 20000 pixels gives the list room to create a child
        // view for each row these tests hold, since getChildAt only sees children that have been
        // laid out.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        for (int i = 0; i < list.getChildCount(); i++) {
            View view = list.getChildAt(i);
            // Rows whose bottom_container is not visible are not counted as real rows, both here
            // and in captions.
            if (view.findViewById(R.id.bottom_container).getVisibility() == View.VISIBLE
                    && caption.equals(text(view, R.id.txt_item_desc))) {
                return view;
            }
        }
        return null;
    }

    /** The captions of the real rows, top down. */
    private List<String> captions() {
        ListView list = list();
        List<String> captions = new ArrayList<>();
        // Unlike row, this asks the adapter for a fresh view at each position, so rows below the
        // laid-out area are counted too, in adapter order.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View view = list.getAdapter().getView(i, null, list);
            if (view.findViewById(R.id.bottom_container).getVisibility() == View.VISIBLE) {
                captions.add(text(view, R.id.txt_item_desc));
            }
        }
        return captions;
    }

    private static String toast() {
        // Reads the latest toast's text from the tvMessage view inside its custom layout.
        return text(ShadowToast.getLatestToast().getView(), R.id.tvMessage);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Taps the row with this caption; returns the screen it started, if any. */
    private Intent tap(String caption) {
        // Cleared first, so getNextStartedActivity returns a screen started by this tap, or null
        // if there is none.
        shadowOf(app).clearNextStartedActivities();
        ListView list = list();
        View view = row(caption);
        // The click goes to the list with the row's own position, the way a real tap reaches the
        // list's item listener.
        list.performItemClick(view, list.getPositionForView(view), 0);
        idle();
        return shadowOf(app).getNextStartedActivity();
    }

    private Intent click(View view) {
        shadowOf(app).clearNextStartedActivities();
        view.performClick();
        idle();
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * Reads up to 100 history rows and builds the FileInfo for the first row whose title equals
     * the caption; null means the post is no longer in the history, which the delete checks rely
     * on.
     */
    private FileInfo saved(String caption) {
        for (HistoryVo vo : HistoryRepository.getInstance().getHistoryPage(app, 100, 0)) {
            if (caption.equals(vo.getTitle())) {
                return DownloadHelper.getFileInfo(app, vo);
            }
        }
        return null;
    }

    /** Before a preview starts: the phone's music volume at 3 and the user not muted. */
    private AudioManager phoneAtVolumeThree(ActivityController<?> preview) {
        // Sets the volume before setup runs the preview's start-up, so the later checks can tell
        // that playback kept the phone's level.
        AudioManager audio = (AudioManager) preview.get().getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        User.getInstance(app).setMute(false);
        return audio;
    }

    @Test
    public void rowsOpenTheirPreviewWhereTheUserPagesPlaysAndActs() throws Exception {
        open("BPier00001", "BWaves0002", "BTrail0003");
        assertEquals(List.of(TRAIL, WAVES, PIER), captions());
        View trailRow = row(TRAIL), wavesRow = row(WAVES);
        assertEquals("Hill Runner", text(trailRow, R.id.txt_item_fullname));
        assertEquals(View.VISIBLE, trailRow.findViewById(R.id.img_video).getVisibility());
        assertEquals(View.VISIBLE, trailRow.findViewById(R.id.share).getVisibility());
        assertEquals(View.VISIBLE, wavesRow.findViewById(R.id.image_item_play).getVisibility());
        // the thumbnail switches to centre-crop once the saved image is loaded into it
        SavePostTest.waitFor(() -> ((ImageView) row(PIER).findViewById(R.id.image_item_icon)).getScaleType() == ImageView.ScaleType.CENTER_CROP
                && ((ImageView) row(PIER).findViewById(R.id.img_item_weibo_avatar)).getDrawable() instanceof RoundedBitmapDrawable);
        // without the storage permission a tap asks for it, and the grant opens the post
        String[] storage = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // With the permissions denied, the tap goes to the permission request instead of a
        // preview, and that request is the started Intent checked next.
        shadowOf(app).denyPermissions(storage);
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", tap(PIER).getAction());
        shadowOf(app).grantPermissions(storage);
        // Robolectric does not answer a permission request by itself, so the grant is delivered to
        // the main screen by hand; the result opens the pier post as a type-0 FileInfo, the type
        // the image preview test below also uses.
        main.onRequestPermissionsResult(12, storage, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals(0, ((FileInfo) shadowOf(app).getNextStartedActivity().getSerializableExtra("fileInfo")).getFileType());
        // The waves and trail rows both open the multi-item preview.
        assertEquals(MultiPreActivity.class.getName(), tap(WAVES).getComponent().getClassName());
        Intent intent = tap(TRAIL);
        assertEquals(MultiPreActivity.class.getName(), intent.getComponent().getClassName());

        // The preview is built from the exact Intent that the trail row started, so it gets the
        // same extras.
        ActivityController<MultiPreActivity> preview = Robolectric.buildActivity(MultiPreActivity.class, intent);
        AudioManager audio = phoneAtVolumeThree(preview);
        MultiPreActivity pre = preview.setup().get();
        idle();
        List<Fragment> pages = pre.getSupportFragmentManager().getFragments();
        // One fragment for each item of the trail post, three in all; the page at index 1 holds
        // the video.
        assertEquals(3, pages.size());
        MediaPageFragment videoPage = (MediaPageFragment) pages.get(1);
        assertEquals("1/3", ((MediaPageFragment) pages.get(0)).getPageIndicator().getText().toString());
        ((ViewPager) pre.findViewById(R.id.view_pager2)).setCurrentItem(1);
        idle();
        assertEquals("2/3", videoPage.getPageIndicator().getText().toString());
        assertTrue(videoPage.getVideoView().isPlaying());
        // the video plays at the volume the phone had
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // The mute button flips the stored user flag from whatever it was.
        boolean mute = User.getInstance(pre).isMute();
        videoPage.getView().findViewById(R.id.rl_mute).performClick();
        assertEquals(!mute, User.getInstance(pre).isMute());
        // As these checks trace it, each volume key moves the music stream by 3: one press up from
        // 3 gives 6 and clears mute, and two presses down give 0, at which point the user counts
        // as muted again.
        pre.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, null);
        assertFalse(User.getInstance(pre).isMute());
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        pre.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, null);
        pre.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, null);
        assertTrue(User.getInstance(pre).isMute());
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // The video page's share view opens the full video preview with a type-1 FileInfo, the
        // type the video preview test below also uses.
        Intent video = click(videoPage.getView().findViewById(R.id.tv_share));
        assertEquals(VideoPreActivity.class.getName(), video.getComponent().getClassName());
        assertEquals(1, ((FileInfo) video.getSerializableExtra("fileInfo")).getFileType());

        // On this screen the prev and next buttons copy the caption and the hashtags, as the
        // clipboard checks show.
        click(pre.findViewById(R.id.prev_button));
        assertEquals(TRAIL, clipboard());
        click(pre.findViewById(R.id.next_button));
        assertEquals("#hills #trail", clipboard());
        assertEquals(Intent.ACTION_CHOOSER, click(pre.findViewById(R.id.share_button)).getAction());
        // Clearing the clipboard first shows that the repost itself puts the caption back on it.
        AppStart.copy("");
        // the repost goes to the photo app, or to its store page where it is missing
        assertEquals(Intent.ACTION_VIEW, click(pre.findViewById(R.id.repost_button)).getAction());
        assertEquals(TRAIL, clipboard());
        assertEquals(pre.getString(R.string.label_caption_copied_to_clipboard), toast());
        // The avatar and the home button both open a link view.
        assertEquals(Intent.ACTION_VIEW, click(pre.findViewById(R.id.avatar_image)).getAction());
        assertEquals(Intent.ACTION_VIEW, click(pre.findViewById(R.id.home_button)).getAction());

        // Read before the delete, because afterwards saved(TRAIL) is null and the notes' paths can
        // no longer be reached.
        FileInfo trail = saved(TRAIL);
        click(pre.findViewById(R.id.delete_button));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(pre.getString(R.string.delete_video1), text(dialog.getWindow().getDecorView(), android.R.id.message));
        // Confirming deletes each item's file, video or image by note, removes the history row and
        // closes the preview.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(pre.isFinishing());
        for (Note note : trail.noteArray) {
            assertFalse(new File(note.isVideo() ? note.getVideoPath(app) : note.getImagePath(app)).exists());
        }
        assertNull(saved(TRAIL));
        assertEquals(List.of(WAVES, PIER), captions());
    }

    @Test
    public void videoAndImagePreviewsShowTheFile() throws Exception {
        // A type-1 FileInfo with an mp4 path goes to the video preview; the file is written first
        // from the site's media, so the player has a real file.
        FileInfo info = new FileInfo();
        info.setFileType(1);
        info.setFilePath(new File(app.getFilesDir(), "waves.mp4").getPath());
        Files.write(Paths.get(info.getFilePath()), SiteServer.mediaBytes("waves.mp4"));
        ActivityController<VideoPreActivity> preview = Robolectric.buildActivity(VideoPreActivity.class,
                new Intent(app, VideoPreActivity.class).putExtra("fileInfo", info));
        AudioManager audio = phoneAtVolumeThree(preview);
        VideoPreActivity video = preview.setup().get();
        android.widget.VideoView view = video.findViewById(R.id.video);
        // The shadow view records the path it was given, which must be the FileInfo's path
        // unchanged.
        assertEquals(info.getFilePath(), shadowOf(view).getVideoURIString());
        assertTrue(view.isPlaying());
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC)); // the phone's volume
        // Tapping the body brings up the playback controls.
        video.findViewById(R.id.rl_body).performClick();
        assertEquals(View.VISIBLE, video.findViewById(R.id.controls_layout).getVisibility());
        boolean mute = User.getInstance(video).isMute();
        video.findViewById(R.id.rl_volume).performClick();
        assertEquals(!mute, User.getInstance(video).isMute());
        // Only a change in the requested orientation is checked, not which way it turns.
        int orientation = video.getRequestedOrientation();
        video.findViewById(R.id.rl_bottom).performClick();
        assertTrue(orientation != video.getRequestedOrientation());

        // The same FileInfo is reused with type 0 and a jpg for the image preview, whose zoom view
        // gets its picture asynchronously, hence the wait.
        info.setFileType(0);
        info.setFilePath(new File(app.getFilesDir(), "pier.jpg").getPath());
        Files.write(Paths.get(info.getFilePath()), SiteServer.mediaBytes("pier.jpg"));
        ImagePreActivity image = Robolectric.buildActivity(ImagePreActivity.class,
                new Intent(app, ImagePreActivity.class).putExtra("fileInfo", info)).setup().get();
        SavePostTest.waitFor(() -> ((ZoomImageView) image.findViewById(R.id.zoom_image_view)).getDrawable() != null);
    }

    @Test
    public void rowShareAndMenuActOnTheSavedPostAndClearAllEmptiesTheList() throws Exception {
        open("BPier00001", "BWaves0002");
        // Clearing the clipboard lets the next check prove that the row's share icon copied the
        // caption.
        AppStart.copy("");
        assertEquals(Intent.ACTION_VIEW, click(row(WAVES).findViewById(R.id.share)).getAction());
        assertEquals(WAVES, clipboard());
        assertEquals(main.getString(R.string.title_copyed), toast());

        // The indexes passed to pick below follow this order, so reordering the menu would send
        // each check to a different action.
        String[] actions = {"Delete", "Copy caption", "Share", "Repost", "Copy hashtags", "Open post"};
        AlertDialog menu = menu(PIER);
        for (int i = 0; i < actions.length; i++) {
            assertEquals(actions[i], menu.getListView().getAdapter().getItem(i).toString());
        }
        assertEquals(actions.length, menu.getListView().getAdapter().getCount());
        // Index 4 copies the hashtags, index 1 the whole caption.
        pick(menu, 4);
        assertEquals("#sea #morning", clipboard());
        pick(menu(PIER), 1);
        assertEquals(PIER, clipboard());
        assertEquals(Intent.ACTION_CHOOSER, pick(menu(PIER), 2).getAction());
        assertEquals(Intent.ACTION_VIEW, pick(menu(PIER), 3).getAction());
        assertEquals(Intent.ACTION_VIEW, pick(menu(WAVES), 5).getAction());
        // The saved file's path is read before the delete removes the row.
        File pier = new File(saved(PIER).getFilePath());
        pick(menu(PIER), 0);
        assertFalse(pier.exists());
        assertEquals(List.of(WAVES), captions());

        File waves = new File(saved(WAVES).getFilePath());
        // The left button asks for confirmation before the whole history is cleared.
        main.findViewById(R.id.left_btn).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Clearing runs off the main thread, so the test waits for the repository to be empty and
        // then idles so the list redraws.
        SavePostTest.waitFor(() -> HistoryRepository.getInstance().getHistoryPage(app, 8, 0).isEmpty());
        idle();
        assertEquals(List.of(), captions());
        // clearing the history keeps an image or video post's saved file (deleteDownload's false)
        assertTrue(waves.exists());
        // The empty view sits beside the list in the same parent, and its open button starts a
        // link view.
        View empty = ((View) list().getParent()).findViewById(R.id.empty);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(Intent.ACTION_VIEW, click(empty.findViewById(R.id.btnOpen)).getAction());
    }

    @Test
    public void theListLoadsPagesOfEightAsItIsScrolledToItsEndAndANewRowGoesOnTop() throws Exception {
        for (int i = 1; i <= 10; i++) {
            // Ten rows are written straight to the repository; the 2 ms sleep between saves keeps
            // them in a fixed order, so the list shows post 10 first.
            HistoryRepository.getInstance().saveHistory(app, post("post " + i, prefix + "/media/" + i + ".jpg"));
            Thread.sleep(2);
        }
        launch();
        // Only the first page of 8 loads at start.
        assertEquals(List.of("post 10", "post 9", "post 8", "post 7", "post 6", "post 5", "post 4", "post 3"), captions());
        AbsListView.OnScrollListener scroll = shadowOf(list()).getOnScrollListener();
        int count = list().getAdapter().getCount();
        // Three visible rows out of count, starting from the top, is not the end of the list, so
        // going idle loads nothing and 8 rows stay.
        scroll.onScroll(list(), 0, 3, count);
        scroll.onScrollStateChanged(list(), AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        assertEquals(8, captions().size());
        // A row saved while the list is open goes on top once the looper runs.
        HistoryRepository.getInstance().saveHistory(app, post("post 11", prefix + "/media/11.jpg"));
        idle();
        assertEquals("post 11", captions().get(0));
        for (int page = 1; page <= 2; page++) {
            count = list().getAdapter().getCount();
            // A first visible row of 0 with all count rows visible is the end of the list: the
            // first pass loads the remaining rows, and the second finds no more and must leave the
            // 11 rows unchanged, with no repeats.
            scroll.onScroll(list(), 0, count, count);
            scroll.onScrollStateChanged(list(), AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
            assertEquals(List.of("post 11", "post 10", "post 9", "post 8", "post 7", "post 6", "post 5", "post 4",
                    "post 3", "post 2", "post 1"), captions());
        }
    }

    @Test
    public void aTapRefetchesAMissingFileOrPausesItsDownloadAndAMultiItemRowSumsItsItems() throws Exception {
        open("BPier00001");
        // Deleting the saved file and then tapping its row must fetch the file again rather than
        // open a preview.
        File pier = new File(saved(PIER).getFilePath());
        assertTrue(pier.delete());
        tap(PIER);
        SavePostTest.waitFor(pier::exists);

        // a slow site: 300 of a file's 1200 bytes come at once, the rest once released
        CountDownLatch release = new CountDownLatch(1);
        Map<String, Integer> hits = new ConcurrentHashMap<>();
        // Port 0 lets the system pick a free port, which is read back below into host.
        HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        slow.createContext("/", exchange -> {
            // Without a Range header the whole 1200 bytes go out with status 200; with one, only
            // the asked span goes out, with 206 and a Content-Range, and only such requests are
            // counted in hits, by path.
            String range = exchange.getRequestHeaders().getFirst("Range");
            int from = 0, to = 1199;
            if (range != null) {
                hits.merge(exchange.getRequestURI().getPath(), 1, Integer::sum);
                // For "bytes=300-", substring(6) leaves "300-", and the split with limit -1 keeps
                // the empty end as "", so from is 300 and to stays 1199.
                String[] span = range.substring(6).split("-", -1);
                from = Integer.parseInt(span[0]);
                to = span[1].isEmpty() ? to : Integer.parseInt(span[1]);
                exchange.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + to + "/1200");
            }
            exchange.sendResponseHeaders(range == null ? 200 : 206, to + 1 - from);
            // The first write ends at byte 300 at most: a whole-file request gets 300 bytes and
            // then waits for the rest, while a request from 300 gets 0 bytes before the wait and
            // 900 after the release.
            int split = Math.min(Math.max(from, 300), to + 1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[split - from]);
                out.flush();
                if (split <= to) {
                    // Waits up to 30 seconds for the test to release the rest.
                    release.await(30, TimeUnit.SECONDS);
                    out.write(new byte[to + 1 - split]);
                }
            } catch (Exception e) {
                // the app paused the download and closed the connection
            }
        });
        // A thread pool lets the requests for several files block on the latch at the same time.
        slow.setExecutor(Executors.newCachedThreadPool());
        slow.start();
        String host = "http://127.0.0.1:" + slow.getAddress().getPort();
        ShadowStatFs.registerStats("/", 1000, 1000, 1000);
        // Row two has two items, a.jpg and b.jpg, on the slow host; a.jpg's file is written whole
        // beforehand, so only b.jpg has to come from the site.
        HtmlVo two = post("two", host + "/a.jpg");
        NoteInfo notes = new NoteInfo();
        for (String name : new String[]{"/a.jpg", "/b.jpg"}) {
            Note note = new Note();
            note.setImageUrl(host + name);
            notes.noteArray.add(note);
        }
        two.noteArray = notes.noteArray;
        two.videoUrl = notes.toString();
        Files.write(Paths.get(notes.noteArray.get(0).getImagePath(app)), new byte[1200]);
        // Saved through main so the open list picks the rows up; the idle then lets them show
        // above the pier row.
        HistoryRepository.getInstance().saveHistory(main, post("one", host + "/one.jpg"));
        HistoryRepository.getInstance().saveHistory(main, two);
        idle();
        assertEquals(List.of("two", "one", PIER), captions());

        // Tapping a row whose file is missing starts its download, and both downloads then wait on
        // the latch after their first 300 bytes.
        tap("one");
        tap("two");
        // one: 300 of 1200 bytes; two: its first item is there (half), its second a quarter in
        SavePostTest.waitFor(() -> "25%".equals(text(row("one"), R.id.txt_item_count))
                && "62%".equals(text(row("two"), R.id.txt_item_count)));
        // For one, 300 of 1200 bytes is 25; for two, 1200 plus 300 of 2400 bytes is 62.5, shown as
        // 62; the progress rings hold the same numbers.
        assertEquals(25, ((RoundProgressBar) row("one").findViewById(R.id.progress)).getProgress());
        assertEquals(62, ((RoundProgressBar) row("two").findViewById(R.id.progress)).getProgress());
        FileInfo one = saved("one");
        // A second tap on a row whose download is running pauses it, and the status icon then
        // takes the place of the progress ring.
        tap("one");
        SavePostTest.waitFor(() -> FileDownloader.getImpl().getStatus(one.getImageLink(), one.getFilePath()) == FileDownloadStatus.paused);
        assertEquals(View.GONE, row("one").findViewById(R.id.progress).getVisibility());
        assertEquals(View.VISIBLE, row("one").findViewById(R.id.item_status_icon).getVisibility());
        // A third tap resumes the download; only then is the latch released, so every waiting
        // response can finish.
        tap("one");
        release.countDown();
        SavePostTest.waitFor(() -> saved("one").getDownloadState() == 2 && saved("two").getDownloadState() == 2);
        slow.stop(0);
        assertEquals(1200, new File(one.getFilePath()).length());
        assertEquals(1200, new File(notes.noteArray.get(1).getImagePath(app)).length());
        // b.jpg was asked for with a Range header, while a.jpg, already whole on disk, never was.
        assertFalse(hits.containsKey("/a.jpg"));
        assertTrue(hits.containsKey("/b.jpg"));
    }

    /**
     * Builds a minimal post whose page link is the image link with /media/ swapped for /p/, under
     * a fixed username.
     */
    private HtmlVo post(String title, String image) {
        HtmlVo vo = new HtmlVo();
        vo.title = title;
        vo.url = image.replace("/media/", "/p/");
        vo.imageUrl = image;
        vo.username = "someone";
        return vo;
    }

    /**
     * Opens a row's menu through its menu icon and returns that dialog; the test opens it anew for
     * each pick.
     */
    private AlertDialog menu(String caption) {
        row(caption).findViewById(R.id.menu).performClick();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Clicks a menu entry by position and returns the screen it started, if any.
     */
    private Intent pick(AlertDialog menu, int item) {
        shadowOf(app).clearNextStartedActivities();
        menu.getListView().performItemClick(null, item, 0);
        idle();
        return shadowOf(app).getNextStartedActivity();
    }
}
