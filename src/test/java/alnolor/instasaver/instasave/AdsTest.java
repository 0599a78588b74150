package alnolor.instasaver.instasave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.liulishuo.filedownloader.model.FileDownloadStatus;
import com.zjsoft.baseadlib.AdSdk;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import alnolor.instasaver.instasave.activity.FrequentlyVisitedActivity;
import alnolor.instasaver.instasave.activity.FunnyAdActivity;
import alnolor.instasaver.instasave.activity.HowToActivity;
import alnolor.instasaver.instasave.activity.PromoInshotActivity;
import alnolor.instasaver.instasave.common.AppState;
import alnolor.instasaver.instasave.util.AnalyticsLogger;
import alnolor.instasaver.instasave.util.DownloadManager;
import alnolor.instasaver.instasave.vo.HtmlVo;
import alnolor.instasaver.instasave.vo.User;
import site.SiteServer;
import unnamed.AdManager;
import unnamed.SplashAdManager;
import unnamed.DownloadStatusEvent;
import unnamed.HistoryRepository;

/** The placeholder ads where the code asks for them, none once ads are removed; the two screens. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ActivityController<?>> opened = new ArrayList<>();

    /** The user singleton and the app state outlive a test: each starts from the same values. */
    @Before
    @After
    public void reset() {
        User user = User.getInstance(app);
        user.setRemoveAd(false);
        user.setFirstDownloadRateUs(false);
        user.setLastShowFullAdTime(0);
        user.setEnableGa(true);
        user.setGaErrorTime(0);
        AppState.pendingRate = AppState.pendingAd = AppState.stopped = false;
        AdSdk.calls.clear();
        for (ActivityController<?> controller : opened) {
            controller.pause().stop().destroy();
        }
        opened.clear();
        AdManager.getInstance().releaseActivity(null); // the list makes room for ads again
        SplashAdManager.getInstance().releaseActivity(null); // no splash ad left loaded
    }

    /**
     * A post saved before, with its photo on disk (no download is started here: FileDownloader's
     * state does not carry over to a later test's download).
     */
    private HtmlVo savedPost() throws Exception {
        AppStart.hostServices();
        HtmlVo post = new HtmlVo();
        post.url = "http://127.0.0.1:8765/p/BPier00001/";
        post.imageUrl = "http://127.0.0.1:8765/media/pier.jpg";
        post.username = "sea_walker";
        post.fullname = "Sea Walker";
        File photo = new File(post.getImagePath(app));
        photo.getParentFile().mkdirs();
        Files.write(photo.toPath(), SiteServer.mediaBytes("pier.jpg"));
        HistoryRepository.getInstance().saveHistory(app, post);
        return post;
    }

    /** What DownloadManager posts when a file is complete. */
    private static void downloadFinished() {
        DownloadStatusEvent done = new DownloadStatusEvent();
        done.status = FileDownloadStatus.completed;
        EventBus.getDefault().post(done);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String texts(View view) {
        StringBuilder out = new StringBuilder();
        if (view.isShown() && view instanceof TextView) {
            out.append(((TextView) view).getText()).append('|');
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            out.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out.toString();
    }

    /** The text of a dialog now shown over the activity (then closed), or null. */
    private static String shownDialog(Activity owner) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            Context context = dialog.getContext();
            while (context != owner && context instanceof ContextWrapper) {
                context = ((ContextWrapper) context).getBaseContext();
            }
            if (context == owner && dialog.isShowing()) {
                String text = texts(dialog.getWindow().getDecorView());
                dialog.dismiss();
                return text;
            }
        }
        return null;
    }

    /** Opens a screen; its controller is destroyed after the test, so it hears no later event. */
    private <T extends Activity> T open(Class<T> type) {
        ActivityController<T> controller = Robolectric.buildActivity(type).setup();
        opened.add(controller);
        return controller.get();
    }

    /** Leaves a preview of the list's first row with back; the main screen comes back. */
    private static void leavePreview(ActivityController<? extends Activity> main) throws Exception {
        ListView list = main.get().findViewById(R.id.listView);
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent preview = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ActivityController<? extends Activity> pre = Robolectric.buildActivity(
                Class.forName(preview.getComponent().getClassName()).asSubclass(Activity.class), preview).setup();
        main.pause().stop();
        pre.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        pre.pause().stop().destroy();
        main.restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void downloadDoneListRowPreviewAndExitAds() throws Exception {
        HtmlVo post = savedPost();
        File photo = new File(post.getImagePath(app));
        ActivityController<? extends Activity> main = AppStart.launch();
        // One file downloads while a plain screen (here the promotion) is in front and a link
        // checking screen behind it: one event 2, one "downloaded" toast.
        main.pause();
        open(HowToActivity.class);
        Activity promo = open(PromoInshotActivity.class);
        ShadowToast.reset();
        photo.delete();
        SiteServer site = new SiteServer(Paths.get("stubs/site/posts.txt"));
        try {
            DownloadManager.getInstance().startDownload("http://127.0.0.1:" + site.start(0) + "/media/pier.jpg",
                    photo.getPath(), 0, post, true);
            SavePostTest.waitFor(photo::exists);
            AppStart.runFor(Duration.ofSeconds(1));
        } finally {
            site.stop();
        }
        assertTrue(shownDialog(promo).contains("Ad (event)"));
        assertNull(shownDialog(promo));
        assertEquals(1, ShadowToast.shownToastCount());
        promo.findViewById(R.id.close_iv).performClick();

        main.resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ListView list = main.get().findViewById(R.id.listView);
        assertTrue(texts(list).startsWith("Sea Walker|sea_walker|") && texts(list).contains("Ad (list)"));

        // Five minutes later a user who has not rated leaves a preview of the post: the rate
        // dialog, no ad; once it is answered, leaving a preview brings event 5 on the main screen.
        User.getInstance(app).setLastShowFullAdTime(0);
        leavePreview(main);
        Dialog rate = ShadowDialog.getLatestDialog();
        assertTrue(rate.isShowing() && rate.findViewById(R.id.rate_star_1) != null);
        rate.findViewById(R.id.rate_btn_negative).performClick();
        assertNull(shownDialog(main.get()));
        leavePreview(main);
        assertTrue(shownDialog(main.get()).contains("Ad (event)"));

        main.get().onBackPressed();
        assertTrue(shownDialog(main.get()).contains("Ad (exit)"));
    }

    @Test
    public void splashAdBannerAndReturnFromBackground() {
        User.getInstance(app).setFirstDownloadRateUs(true);
        AppStart.launch();
        assertTrue(AdSdk.calls.contains("request splash"));
        ActivityController<? extends Activity> main = AppStart.launch();
        assertTrue(shownDialog(main.get()).contains("Ad (splash)"));

        Activity frequent = open(FrequentlyVisitedActivity.class);
        assertTrue(texts(frequent.getWindow().getDecorView()).contains("Ad (banner)"));

        User.getInstance(app).setLastShowFullAdTime(0);
        app.sendBroadcast(new Intent("android.intent.action.CLOSE_SYSTEM_DIALOGS").putExtra("reason", "homekey"));
        shadowOf(Looper.getMainLooper()).idle();
        main.pause().stop().restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shownDialog(main.get()).contains("Ad (event)"));
    }

    @Test
    public void noAdsOnceRemoved() throws Exception {
        User.getInstance(app).setRemoveAd(true);
        User.getInstance(app).save(app);
        savedPost();
        ActivityController<? extends Activity> main = AppStart.launch();
        main.pause();
        Activity promo = open(PromoInshotActivity.class);
        downloadFinished();
        assertNull(shownDialog(promo));
        main.resume();
        AppStart.launch();
        Activity frequent = open(FrequentlyVisitedActivity.class);
        main.get().onBackPressed();

        assertTrue(texts(main.get().findViewById(R.id.listView)).startsWith("Sea Walker|sea_walker|"));
        assertFalse(texts(main.get().getWindow().getDecorView()).contains("Ad ("));
        assertFalse(texts(frequent.getWindow().getDecorView()).contains("Ad ("));
        assertNull(shownDialog(main.get()));
        assertTrue(main.get().isFinishing() || shadowOf(main.get()).isTaskMovedToBack());
        for (String call : AdSdk.calls) {
            assertTrue(call, call.startsWith("label") || call.startsWith("init"));
        }
    }

    @Test
    public void funnyAdAndPromotionScreensOpenFromAnIntent() {
        Activity funny = open(FunnyAdActivity.class);
        View frame = funny.findViewById(R.id.funny_ad_container);
        assertTrue(texts(frame).startsWith("Ad placeholder|Close|"));
        ((ViewGroup) ((ViewGroup) frame).getChildAt(0)).getChildAt(1).performClick();
        assertTrue(funny.isFinishing());
        funny = open(FunnyAdActivity.class);
        funny.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(funny.isFinishing());
        funny = open(FunnyAdActivity.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertTrue(funny.isFinishing());

        Activity promo = open(PromoInshotActivity.class);
        promo.findViewById(R.id.promo_thumb_iv).performClick();
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("/store/apps/details", store.getData().getPath());
        assertTrue(promo.isFinishing());
        promo = open(PromoInshotActivity.class);
        promo.findViewById(R.id.close_iv).performClick();
        assertTrue(promo.isFinishing());
    }

    @Test
    public void analyticsFollowTheUsersSwitch() {
        com.zjsoft.firebase_analytics.a.events.clear();
        AnalyticsLogger.logEventWithValue(app, "page", "shown");
        // A crash in the analytics library switches it off for seven days; count events still go.
        User.getInstance(app).setEnableGa(false);
        User.getInstance(app).setGaErrorTime(System.currentTimeMillis());
        AnalyticsLogger.logEventWithValue(app, "page", "hidden");
        AnalyticsLogger.logEvent(app, "Screen");
        AnalyticsLogger.logStartDownload(app);
        assertEquals(Arrays.asList("page: shown", "start_download_file: [null] = [null]"),
                com.zjsoft.firebase_analytics.a.events);
    }
}
