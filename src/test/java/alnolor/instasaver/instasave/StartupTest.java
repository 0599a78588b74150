/*
 * Runs start-up and background jobs as the launcher would, through AppStart, a local SiteServer
 * and Robolectric shadows, one test per job. The jobs are reaching the main screen through either
 * splash, the new splash's timing, the download service's foreground notification, resuming an
 * unfinished download, the crash log and handler, and the fetch progress dialog. freshInstall
 * resets static fields by reflection so that a test sees a first start; StartupRulesTest imports
 * it and also uses LOG_LINE. The tests that build a site server start it on port 0 and stop it
 * before they end.
 */
package alnolor.instasaver.instasave;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Environment;
import android.os.Looper;
import android.os.PowerManager;

import com.airbnb.lottie.LottieAnimationView;
import com.liulishuo.filedownloader.FileDownloadServiceProxy;
import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.util.FileDownloadHelper;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;

import alnolor.instasaver.instasave.util.CrashHandler;
import alnolor.instasaver.instasave.util.CrashLogger;
import alnolor.instasaver.instasave.util.DownloadHelper;
import alnolor.instasaver.instasave.util.DownloadManager;
import alnolor.instasaver.instasave.util.SplashAdConfig;
import alnolor.instasaver.instasave.util.StorageDirs;
import alnolor.instasaver.instasave.vo.HistoryVo;
import alnolor.instasaver.instasave.vo.HtmlVo;
import alnolor.instasaver.instasave.vo.User;
import site.SiteServer;
import unnamed.SplashAdManager;
import unnamed.HistoryRepository;

/** Start-up and what runs in the background, one test per job, as the launcher starts the app. */
@RunWith(RobolectricTestRunner.class)
public class StartupTest {

    /**
     * One crash log line: date, time with milliseconds, then " I/i: " and the message.
     */
    static final Pattern LOG_LINE = Pattern.compile("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3} I/i: .*");
    private final Application app = RuntimeEnvironment.getApplication();

    /** A first start on this device: the app's cached user, folders, logger and splash state are dropped. */
    static void freshInstall() throws Exception {
        // Each entry names a class, a static field and the value to set. The user, the folder
        // paths and both splash singletons become null, and the logger's initialized flag becomes
        // false.
        for (Object[] f : new Object[][]{{User.class, "user", null}, {StorageDirs.class, "downloadDirPath", null},
                {StorageDirs.class, "crashDirPath", null}, {SplashAdConfig.class, "instance", null}, {SplashAdManager.class, "instance", null},
                {CrashLogger.class, "initialized", false}}) {
            Field field = ((Class<?>) f[0]).getDeclaredField((String) f[1]);
            field.setAccessible(true);
            field.set(null, f[2]);
        }
    }

    @After
    public void dropSettings() {
        System.clearProperty("remote.config.file");
    }

    @Test
    public void bothSplashScreensReachTheMainScreenWithTheDownloadFolder() throws Exception {
        freshInstall();
        AppStart.remote("{\"is_enable_new_splash_page\":\"0\"}");
        assertTrue(AppStart.launch().get() instanceof MainActivity); // first start: the new splash, which fetches "0"
        File folder = new File(Environment.getExternalStorageDirectory(), "InstaSave/InstaDownload");
        // The folder holds a marker file whose content is the package name.
        assertEquals(app.getPackageName(), new String(Files.readAllBytes(new File(folder, "comPopularAppInstaget.txt").toPath())));
        assertEquals(1, User.getInstance(app).getOpenAppTimes());
        assertTrue(AppStart.launch().get() instanceof MainActivity); // next start: the old splash, which counts no opens
        assertEquals(1, User.getInstance(app).getOpenAppTimes());
        assertEquals("InstaDownload", User.getInstance(app).getDownloadDir());
    }

    @Test
    public void theNewSplashPlaysItsAnimationAndWaitsTheRemoteDuration() throws Exception {
        freshInstall();
        AppStart.remote("{\"splash_show_duration\":\"3000\"}");
        AppStart.hostServices();
        // MainTabActivity starts the splash, and that intent is used to build Splash_B_Activity.
        Robolectric.buildActivity(MainTabActivity.class).setup();
        Intent next = shadowOf(app).getNextStartedActivity();
        Activity splash = Robolectric.buildActivity(Splash_B_Activity.class, next).setup().get();
        LottieAnimationView animation = splash.findViewById(R.id.animation_view);
        // At 2700 ms of a 3000 ms duration nothing has been started and the animation is still at
        // 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2700));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(0f, animation.getProgress(), 0f);
        SavePostTest.waitFor(() -> animation.getProgress() > 0); // played from 2800 ms
        // 300 ms more passes the remote duration, and the main screen is started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aDownloadServiceStartedWhileTheAppIsNotInFrontShowsTheNotificationWhileItRuns() throws Exception {
        SiteServer site = new SiteServer(Paths.get("stubs/site/posts.txt"));
        String prefix = "http://127.0.0.1:" + site.start(0);
        // The screen is off, and no download or service is left from before (this sandbox keeps
        // FileDownloader's tasks and connection from earlier tests), so the main screen binds the
        // service anew and FileDownloader starts it in the foreground; the host hands that start on.
        shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(false);
        FileDownloader.getImpl().pauseAll();
        // The proxy's private handler field holds its service connection. Calling
        // onServiceDisconnected drops the connection kept from earlier tests, so launch binds
        // again.
        Field guard = FileDownloadServiceProxy.class.getDeclaredField("handler");
        guard.setAccessible(true);
        ((ServiceConnection) guard.get(FileDownloadServiceProxy.getImpl())).onServiceDisconnected(null);
        AppStart.launch();
        Intent start = shadowOf(app).getNextStartedService();
        // The start must ask for the foreground; passing it to the downloader's service context
        // performs the start the host would.
        assertTrue(start.getBooleanExtra("is_foreground", false));
        ((Service) FileDownloadHelper.getAppContext()).onStartCommand(start, 0, 1);
        File file = new File(StorageDirs.getDownloadDir(app), "pier.jpg");
        DownloadManager.getInstance().startDownload(prefix + "/media/pier.jpg", file.getPath(), 0, null, true);

        ShadowNotificationManager notifications = shadowOf(app.getSystemService(NotificationManager.class));
        // The notification has id 1001, the Downloader channel and the custom download layout, and
        // tapping it opens MainActivity with from set to from_notification.
        Notification shown = notifications.getNotification(1001);
        assertEquals("Downloader", shown.getChannelId());
        assertEquals(R.layout.view_download_notification, shown.contentView.getLayoutId());
        shown.contentIntent.send();
        Intent tap = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("from_notification", tap.getStringExtra("from"));
        // Waits until the file exists and the notification has been removed.
        SavePostTest.waitFor(() -> file.exists() && notifications.size() == 0); // gone once no download runs
        site.stop();
    }

    @Test
    public void aDownloadLeftUnfinishedResumesAtTheMainScreensStart() throws Exception {
        SiteServer site = new SiteServer(Paths.get("stubs/site/posts.txt"));
        HtmlVo post = new HtmlVo();
        post.url = "https://www.instagram.com/p/BUnfinished/";
        post.imageUrl = "http://127.0.0.1:" + site.start(0) + "/media/pier.jpg";
        // Only the history row is saved, as though the app died before the download finished.
        HistoryRepository.getInstance().saveHistory(app, post); // the row is saved, then the app is gone
        AppStart.hostServices();
        Robolectric.buildActivity(MainActivity.class).setup();
        // The test waits for getBackInt1 to become 2 and then compares the saved file's bytes with
        // the served media.
        SavePostTest.waitFor(() -> row(post.url).getBackInt1() == 2);
        site.stop();
        assertArrayEquals(SiteServer.mediaBytes("pier.jpg"), Files.readAllBytes(Paths.get(DownloadHelper.getFilePath(app, row(post.url)))));
    }

    private HistoryVo row(String url) {
        // Searches the first 100 history rows; a missing URL fails the test with the URL as the
        // message.
        for (HistoryVo vo : HistoryRepository.getInstance().getHistoryPage(app, 100, 0)) {
            if (url.equals(vo.getUrl())) {
                return vo;
            }
        }
        throw new AssertionError(url);
    }

    @Test
    public void theCrashLogHoldsTheLinesLoggedAndTheHandlerHandsOn() throws Exception {
        freshInstall();
        AppStart.launch();
        CrashLogger.log(app, "by the test");
        String[] lines = new String(Files.readAllBytes(new File(StorageDirs.getCrashDir(app), "crash.log").toPath())).split("\n");
        // The first line must match the format, and the last must end with the test's message.
        assertTrue(lines[0], LOG_LINE.matcher(lines[0]).matches());
        assertTrue(lines[lines.length - 1].endsWith(" I/i: by the test"));

        Thread.UncaughtExceptionHandler installed = Thread.getDefaultUncaughtExceptionHandler();
        assertTrue(installed instanceof CrashHandler);
        Throwable[] handedOn = new Throwable[1];
        // A test handler replaces the default one so that CrashHandler's hand-on can be seen;
        // finally puts the installed handler back.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn[0] = e);
        try {
            SecurityException crash = new SecurityException("denied");
            // A SecurityException whose only frame is the analytics Tracker's send. The handler
            // must pass it on, store 1000 under anr_tracker and turn GA off.
            crash.setStackTrace(new StackTraceElement[]{new StackTraceElement("com.google.android.gms.analytics.Tracker", "send", "Tracker.java", 1)});
            new CrashHandler(app).uncaughtException(Thread.currentThread(), crash);
            assertEquals(crash, handedOn[0]);
            assertEquals(1000, CrashHandler.getPrefs(app).getInt("anr_tracker", 0));
            assertFalse(User.getInstance(app).isEnableGa());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(installed);
        }
    }

    @Test
    public void theFetchProgressShowsUntilTheRowIsAddedOrTheFetchFails() throws Exception {
        SiteServer site = new SiteServer(Paths.get("stubs/site/posts.txt"));
        String prefix = AppStart.pointAt(site);
        ActivityController<? extends Activity> controller = AppStart.launch();
        // One post that exists and one that does not; in both cases the progress dialog shows and
        // then closes.
        for (String post : new String[]{"/p/BWaves0002/", "/p/BNoSuch999/"}) {
            AppStart.copy(prefix + post);
            // Pausing and resuming brings the main screen back to the front after the link has
            // been copied.
            controller.pause().resume();
            Dialog progress = ShadowDialog.getLatestDialog();
            assertTrue(progress instanceof ProgressDialog && progress.isShowing());
            SavePostTest.waitFor(() -> !progress.isShowing());
        }
        site.stop();
        // Only the existing post ends up recorded as downloaded.
        assertTrue(HistoryRepository.getInstance().isDownloaded(app, prefix + "/p/BWaves0002/"));
    }
}
