/*
 * Checks start-up rules one at a time under Robolectric: which splash MainTabActivity opens, how
 * the download folder is picked or moved, how remote reads fall back to defaults, what the stored
 * user keeps across starts, and how the crash log prunes old files and obeys its remote switch.
 * Most tests call freshInstall first to drop cached singletons. They then seed remote settings
 * through fetched, which writes the JSON and runs a fetch so later reads see it. dropSettings
 * clears the remote.config.file property after each test.
 */
package alnolor.instasaver.instasave;

import static alnolor.instasaver.instasave.StartupTest.freshInstall;
import static alnolor.instasaver.instasave.AppStart.remote;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import alnolor.instasaver.instasave.util.AppConfig;
import alnolor.instasaver.instasave.util.CrashLogger;
import alnolor.instasaver.instasave.util.RatePrefs;
import alnolor.instasaver.instasave.util.SplashAdConfig;
import alnolor.instasaver.instasave.util.StorageDirs;
import alnolor.instasaver.instasave.vo.User;
import unnamed.FetchManager;
import unnamed.RemoteConfig;

/** The rules start-up rests on: the splash choice, the download folder, remote defaults, the log. */
@RunWith(RobolectricTestRunner.class)
public class StartupRulesTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void dropSettings() {
        System.clearProperty("remote.config.file");
    }

    /** Settings fetched on an earlier start. */
    private void fetched(String json) throws Exception {
        remote(json);
        // Running the fetch stores the JSON as fetched settings, so later reads behave as on a
        // start after an earlier fetch.
        FetchManager.getInstance().fetch(app, null);
    }

    @Test
    public void theLauncherOpensTheOldSplashOnlyWhenTheRemoteSwitchIsNotOne() throws Exception {
        freshInstall();
        // A missing or empty switch opens Splash_B_Activity, while "0" and "2" open
        // SplashActivity; each case's JSON is the assertion message.
        String[][] cases = {{"{}", "Splash_B_Activity"}, {"{\"is_enable_new_splash_page\":\"\"}", "Splash_B_Activity"},
                {"{\"is_enable_new_splash_page\":\"0\"}", "SplashActivity"}, {"{\"is_enable_new_splash_page\":\"2\"}", "SplashActivity"}};
        for (String[] c : cases) {
            fetched(c[0]);
            Robolectric.buildActivity(MainTabActivity.class).setup();
            assertEquals(c[0], MainTabActivity.class.getPackage().getName() + "." + c[1],
                    shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        }
        // With the restart extra the splash is skipped and no activity is started.
        Robolectric.buildActivity(MainTabActivity.class, new Intent().putExtra("restart", true)).setup();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void aUserWhoRatedBeforeIsNoNewUserAndTheOldFolderMovesToAFreeName() throws Exception {
        freshInstall();
        // A rate count above zero marks an existing user, whose old folder is then migrated.
        new RatePrefs(app).setRateCount(1);
        File root = new File(Environment.getExternalStorageDirectory(), "InstaSave");
        // InstaDownload already exists, so the moved folder takes the first free suffixed name,
        // InstaDownload_0, and a.jpg moves with it while download disappears.
        new File(root, "InstaDownload").mkdirs();
        File old = new File(root, "download");
        old.mkdirs();
        Files.write(new File(old, "a.jpg").toPath(), new byte[]{1});
        AppStart.launch();
        assertEquals("InstaDownload_0", User.getInstance(app).getDownloadDir());
        assertTrue(new File(root, "InstaDownload_0/a.jpg").exists());
        assertFalse(old.exists());
    }

    @Test
    public void aNewUserOnTheOldSplashKeepsTheFolderThatHoldsTheMarker() throws Exception {
        freshInstall();
        fetched("{\"is_enable_new_splash_page\":\"0\"}");
        File root = new File(Environment.getExternalStorageDirectory(), "InstaSave");
        new File(root, "InstaDownload").mkdirs();
        new File(root, "Mine").mkdirs();
        // A folder holding the marker file with the package name is taken as the app's own, so
        // this new user on the old splash keeps Mine instead of InstaDownload.
        Files.write(new File(root, "Mine/comPopularAppInstaget.txt").toPath(), app.getPackageName().getBytes());
        AppStart.launch();
        assertEquals("Mine", User.getInstance(app).getDownloadDir());
    }

    @Test
    public void remoteReadsTakeTheCallersDefaultsForWhatWasNotFetchedOrIsNoNumber() throws Exception {
        freshInstall();
        // Before any fetch the config JSON is empty, and each read returns its caller's default:
        // splash switches on, 2000 ms duration, shortcode length 20.
        assertEquals("", RemoteConfig.getConfigJson(app));
        assertTrue(AppConfig.isEnableNewSplashPage(app) && AppConfig.isEnableSplashAd(app) && SplashAdConfig.getInstance().shouldShowSplash(app));
        assertEquals(2000, AppConfig.getSplashShowDuration(app));
        assertEquals(20, AppConfig.getPrivateShortcodeLength(app));
        // "soon" is no number, so the duration stays at 2000, while "30" is read as 30. An
        // is_enable_splash_ad of "0" turns off the app switch and the splash ad config despite
        // show_splash 1.
        fetched("{\"is_enable_splash_ad\":\"0\",\"splash_show_duration\":\"soon\",\"private_shortcode_length\":\"30\",\"splashAd\":{\"show_splash\":1}}");
        assertTrue(AppConfig.isEnableNewSplashPage(app));
        assertFalse(AppConfig.isEnableSplashAd(app) || SplashAdConfig.getInstance().shouldShowSplash(app));
        assertEquals(2000, AppConfig.getSplashShowDuration(app));
        assertEquals(30, AppConfig.getPrivateShortcodeLength(app));
        fetched("not settings"); // an unreadable answer keeps what was fetched before
        assertEquals(30, AppConfig.getPrivateShortcodeLength(app));
    }

    @Test
    public void whatTheUserSavedIsReadBackAtTheNextStart() throws Exception {
        freshInstall();
        User user = User.getInstance(app);
        user.setDebugEnable(true);
        user.setEnableFrequentlyVisited(true);
        user.setLastRequestFullAdTime(1234L);
        user.save(app);
        // freshInstall drops the cached user, so the next reads come from what save stored.
        freshInstall();
        assertTrue(AppConfig.isEnableFrequentlyVisited(app));
        assertEquals(1234L, User.getInstance(app).getLastRequestFullAdTime());
    }

    @Test
    public void theCrashLogDropsFilesOverThreeDaysOldAndWritesNothingWithRemoteLogOff() throws Exception {
        freshInstall();
        AppStart.hostServices();
        File dir = new File(StorageDirs.getCrashDir(app));
        File old = new File(dir, "old.log");
        File recent = new File(dir, "recent.log");
        // Three days in milliseconds. old is set one minute past that age and recent one minute
        // inside it, so the limit is checked from both sides.
        long threeDays = 3 * 24 * 3600 * 1000L;
        for (File file : new File[]{old, recent}) {
            Files.write(file.toPath(), new byte[]{1});
        }
        old.setLastModified(System.currentTimeMillis() - threeDays - 60000);
        recent.setLastModified(System.currentTimeMillis() - threeDays + 60000);
        CrashLogger.log(app, "first");
        assertFalse(old.exists());
        assertTrue(recent.exists());
        File log = new File(dir, "crash.log");
        String[] lines = new String(Files.readAllBytes(log.toPath())).split("\n");
        // The newest line must match LOG_LINE and end with the message that was logged.
        assertTrue(lines[lines.length - 1], StartupTest.LOG_LINE.matcher(lines[lines.length - 1]).matches() && lines[lines.length - 1].endsWith("I/i: first"));
        // A use_log of "0" stops further writes to crash.log.
        fetched("{\"use_log\":\"0\"}");
        CrashLogger.log(app, "second");
        assertFalse(new String(Files.readAllBytes(log.toPath())).contains("second"));
    }
}
