/*
 * Tests the path of a post link whose shortcode marks it private: copying it brings a login
 * reminder, the reminder opens a login screen, a sign-in in that screen's WebView stores a cookie,
 * and the post is then fetched and saved to history. Before each test a SiteServer is started from
 * posts.txt, the app is pointed at it, and shared state is reset: the trusted-URL list, the three
 * AppState login flags, and the saved User cookie and private-download flag. The test also
 * subscribes to EventBus so it can count LoginReminderEvent posts. signIn does the browser's part
 * by POSTing the form and copying its Set-Cookie headers into CookieManager, where the login
 * screens' WebViewClient callbacks look for them. nextStarted polls the shadow application through
 * SavePostTest.waitFor for the next started activity and checks its class.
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
import android.content.Context;
import android.content.Intent;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;

import com.liulishuo.filedownloader.FileDownloader;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import alnolor.instasaver.instasave.activity.LoginActivity;
import alnolor.instasaver.instasave.activity.LoginDialogActivity;
import alnolor.instasaver.instasave.activity.OldLoginActivity;
import alnolor.instasaver.instasave.activity.RemindLoginActivity;
import alnolor.instasaver.instasave.activity.SettingActivity;
import alnolor.instasaver.instasave.common.AppState;
import alnolor.instasaver.instasave.util.AppConfig;
import alnolor.instasaver.instasave.util.DownloadHelper;
import alnolor.instasaver.instasave.util.UserLoginManager;
import alnolor.instasaver.instasave.vo.HistoryVo;
import alnolor.instasaver.instasave.vo.Setting;
import alnolor.instasaver.instasave.vo.User;
import site.SiteServer;
import unnamed.FetchManager;
import unnamed.HistoryRepository;
import unnamed.LoginReminderEvent;

/** A private post: the 404, the login reminder, the sign-in on the site's page, the fetch with its cookie. */
@RunWith(RobolectricTestRunner.class)
public class PrivatePostTest {

    /**
     * One application object serves all four tests, so User, AppState and history state persists
     * across them unless the setup resets it.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private SiteServer site;
    private String prefix;
    private String privateLink;

    @Before
    public void startSite() throws Exception {
        site = new SiteServer(Paths.get("stubs/site/posts.txt"));
        prefix = AppStart.pointAt(site);
        // The shortcode here is 25 characters, longer than the default limit of 20, so
        // UserLoginManager.isPostUrlTooLong treats this link as private.
        privateLink = prefix + "/p/BQuietRoomForFriends00004/?utm_source=ig_web_copy_link";
        FetchManager.getInstance().fetch(app, null);
        // Clears the static trusted-URL list so that no list built in an earlier test carries
        // over.
        AppConfig.clearTrustedUrls();
        // All three flags start false: the last test shows that any one of them set to true stops
        // startDefaultLogin from opening a reminder.
        AppState.isLoginPageOpen = AppState.loginPageOpen = AppState.foreground = false;
        // Every test starts signed out, with an empty cookie and private download off, saved to
        // preferences; settingsPrivateSwitch relies on the "off with no cookie" start.
        User.getInstance(app).setUserCookie("");
        User.getInstance(app).setDownloadPrivate(false);
        User.getInstance(app).save(app);
        // Registration is needed for onEvent to count reminder events; the teardown removes it so
        // a finished test object gets no more events.
        EventBus.getDefault().register(this);
    }

    @After
    public void stopSite() {
        site.stop();
        EventBus.getDefault().unregister(this);
        // The downloader's client is static: a later test must bind its own service again.
        FileDownloader.getImpl().unBindService();
    }

    /**
     * Declared volatile because EventBus may post from a background thread while the waitFor
     * lambda reads the count on the test thread.
     */
    private volatile int reminderEvents;

    @Subscribe
    public void onEvent(LoginReminderEvent event) {
        reminderEvents++;
    }

    /**
     * The browser's part of signing in on the site's login page: the form's POST, the cookies it
     * sets kept by CookieManager; returns the page it leads to.
     */
    private static String signIn(String page) throws Exception {
        HttpURLConnection post = (HttpURLConnection) new URL(page).openConnection();
        // Redirects are not followed, so the Set-Cookie headers and the Location of this POST's
        // own response are the ones read.
        post.setInstanceFollowRedirects(false);
        post.setDoOutput(true);
        post.getOutputStream().write("username=a_friend&password=secret".getBytes());
        // Header index 0 is the status line, which has a null key, so the loop starts at 1 and
        // stops at the first missing key.
        for (int i = 1; post.getHeaderFieldKey(i) != null; i++) {
            if (post.getHeaderFieldKey(i).equalsIgnoreCase("Set-Cookie")) {
                CookieManager.getInstance().setCookie(page, post.getHeaderField(i));
            }
        }
        // Location is resolved against the login page, so a relative redirect becomes a full URL
        // that can be passed to onPageFinished.
        return new URL(new URL(page), post.getHeaderField("Location")).toString();
    }

    /**
     * Returns null instead of throwing while the file is missing, so a waitFor condition that
     * compares the bytes stays false until the download lands.
     */
    private static byte[] read(String path) {
        try {
            return Files.readAllBytes(Paths.get(path));
        } catch (Exception e) {
            return null;
        }
    }

    private Intent nextStarted(Class<?> type) throws InterruptedException {
        Intent[] next = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so the one-slot array keeps the
        // first intent found and later polls do not discard it.
        SavePostTest.waitFor(() -> next[0] != null || (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(type.getName(), next[0].getComponent().getClassName());
        return next[0];
    }

    @Test
    public void aPrivatePostIsSavedAfterTheReminderAndTheSignIn() throws Exception {
        ActivityController<? extends Activity> main = AppStart.launch();
        AppStart.copy(privateLink);
        // Pausing and resuming the main screen after the copy is what leads to the reminder that
        // nextStarted waits for.
        main.pause().resume();
        ActivityController<RemindLoginActivity> reminder = Robolectric.buildActivity(RemindLoginActivity.class,
                nextStarted(RemindLoginActivity.class)).setup();
        // With an empty cookie, the reminder shows the default user name string.
        assertEquals(app.getString(R.string.deflult_user_name), ((TextView) reminder.get().findViewById(R.id.tv_fullname)).getText().toString());
        reminder.get().findViewById(R.id.btn_instagram).performClick();
        Intent login = nextStarted(LoginDialogActivity.class);
        // Tapping the sign-in button both starts the login dialog and finishes the reminder.
        assertTrue(reminder.get().isFinishing());
        reminder.pause().stop().destroy();
        main.pause();
        ActivityController<LoginDialogActivity> loginScreen = Robolectric.buildActivity(LoginDialogActivity.class, login).setup();
        WebView web = loginScreen.get().findViewById(R.id.web_view);
        // The login dialog loads the site's /accounts/login/ page under the same prefix.
        assertEquals(prefix + "/accounts/login/", shadowOf(web).getLastLoadedUrl());

        // Another copy of the private link while the login screen is open brings no second reminder.
        loginScreen.pause();
        // Same shortcode with a different utm_source, so it counts as the same private post.
        AppStart.copy(prefix + "/p/BQuietRoomForFriends00004/?utm_source=ig_web_button_share_sheet");
        main.resume();
        int seen = reminderEvents;
        // The event still arrives, which shows the link was handled; the loop below then drains
        // every queued start and checks none of them is a reminder.
        SavePostTest.waitFor(() -> reminderEvents > seen);
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
            assertFalse(next.getComponent().getClassName().endsWith("RemindLoginActivity"));
        }
        main.pause();
        loginScreen.resume();

        // The cookies set by signIn are now in CookieManager, so finishing the page it redirects
        // to is what completes the login.
        shadowOf(web).getWebViewClient().onPageFinished(web, signIn(shadowOf(web).getLastLoadedUrl()));
        assertTrue(loginScreen.get().isFinishing());
        // Signing in through this screen also turns private download on.
        assertTrue(User.getInstance(app).isDownloadPrivate());
        main.resume();
        // The history row and its file.
        HistoryVo[] row = new HistoryVo[1];
        byte[] room = SiteServer.mediaBytes("room.jpg");
        // Waits until the newest history row has the private post's title and its saved file holds
        // the same bytes as room.jpg; read returns null until the file exists.
        SavePostTest.waitFor(() -> !HistoryRepository.getInstance().getHistoryPage(app, 8, 0).isEmpty()
                && (row[0] = HistoryRepository.getInstance().getHistoryPage(app, 8, 0).get(0)).getTitle().equals("Friends only #private")
                && Arrays.equals(read(DownloadHelper.getFileInfo(app, row[0]).getFilePath()), room));
    }

    @Test
    public void loginActivityOpensItsUrlAndKeepsTheSession() throws Exception {
        ActivityController<LoginActivity> screen = Robolectric.buildActivity(LoginActivity.class,
                new Intent(app, LoginActivity.class).putExtra("url", prefix + "/accounts/login/")).setup();
        WebView web = screen.get().findViewById(R.id.web_view);
        assertEquals(prefix + "/accounts/login/", shadowOf(web).getLastLoadedUrl());
        // LoginActivity reacts to onLoadResource instead of onPageFinished, so that callback is
        // used here with the page after the sign-in.
        shadowOf(web).getWebViewClient().onLoadResource(web, signIn(shadowOf(web).getLastLoadedUrl()));
        assertTrue(screen.get().isFinishing());
        assertTrue(User.getInstance(app).isDownloadPrivate());
        HttpURLConnection fetch = (HttpURLConnection) new URL(prefix + "/p/BQuietRoomForFriends00004/?__a=1").openConnection();
        // Sending only the saved cookie must be enough to get the private post's JSON, which names
        // room.jpg.
        fetch.setRequestProperty("Cookie", User.getInstance(app).getUserCookie());
        assertTrue(new String(fetch.getInputStream().readAllBytes()).contains("room.jpg"));
    }

    @Test
    public void settingsPrivateSwitch() throws Exception {
        ActivityController<SettingActivity> settings = Robolectric.buildActivity(SettingActivity.class).setup();
        ListView list = settings.get().findViewById(R.id.lv_content);
        int row = 0;
        // Finds the private-download row by its title id; if no row has it, getItem runs past the
        // end and the test fails.
        while (((Setting) list.getAdapter().getItem(row)).getTitleId() != R.string.download_private_video) {
            row++;
        }
        Setting item = (Setting) list.getAdapter().getItem(row);
        // Off with no cookie: the login screen, for no download.
        list.performItemClick(null, row, 0);
        Intent login = nextStarted(LoginDialogActivity.class);
        // The default of true makes a missing extra fail as well; from settings the login is not
        // tied to a download.
        assertFalse(login.getBooleanExtra("isDownload", true));
        assertFalse(item.isSwitch());
        settings.pause();
        ActivityController<LoginDialogActivity> loginScreen = Robolectric.buildActivity(LoginDialogActivity.class, login).setup();
        WebView web = loginScreen.get().findViewById(R.id.web_view);
        shadowOf(web).getWebViewClient().onPageFinished(web, signIn(shadowOf(web).getLastLoadedUrl()));
        assertTrue(loginScreen.get().isFinishing());
        // A login started for no download opens no further screen once it finishes.
        assertNull(shadowOf(app).getNextStartedActivity());
        settings.resume();
        // On return to settings, the switch reflects the new cookie.
        assertTrue(item.isSwitch());
        // On turns off; off with a cookie turns on; each state saved.
        for (boolean on : new boolean[]{false, true}) {
            AppStart.runFor(Duration.ofSeconds(1));
            list.performItemClick(null, row, 0);
            assertEquals(on, item.isSwitch());
            // Each tap's state is checked in the user_info JSON that is saved in the instaget
            // preferences.
            assertTrue(app.getSharedPreferences("instaget", Context.MODE_PRIVATE).getString("user_info", "").contains("\"download_private\":" + on));
        }
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void rulesOfThePrivateLinkTheCookieAndTheReminder() throws Exception {
        // A private link: its /p/ part is longer than remote private_shortcode_length (20 by default).
        assertTrue(UserLoginManager.isPostUrlTooLong(app, privateLink));
        // The bare shortcode is exactly 20 characters and is not too long, so only a length
        // strictly above the limit counts; a /reel/ path is never checked.
        assertFalse(UserLoginManager.isPostUrlTooLong(app, prefix + "/p/BQuietRoomForFriends/"));
        assertFalse(UserLoginManager.isPostUrlTooLong(app, prefix + "/reel/BQuietRoomForFriends00004/"));
        AppStart.setRemote(app, "{\"private_shortcode_length\":\"9\"}");
        // With the remote limit set to 9, the 10-character shortcode BPier00001 now counts as
        // private.
        assertTrue(UserLoginManager.isPostUrlTooLong(app, prefix + "/p/BPier00001/"));

        // The login screens take a page's cookies only when they hold both sessionid and ds_user_id.
        for (Class<? extends Activity> type : new Class[]{LoginDialogActivity.class, OldLoginActivity.class}) {
            User.getInstance(app).setUserCookie("");
            ActivityController<? extends Activity> screen = Robolectric.buildActivity(type,
                    new Intent(app, type).putExtra("url", prefix + "/accounts/login/").putExtra("isDownload", false)).setup();
            WebView web = screen.get().findViewById(R.id.web_view);
            // sessionid alone is not enough: the screen stays open and no cookie is stored.
            CookieManager.getInstance().setCookie(prefix + "/", "sessionid=s1; Path=/");
            shadowOf(web).getWebViewClient().onPageFinished(web, prefix + "/");
            assertFalse(screen.get().isFinishing());
            assertEquals("", User.getInstance(app).getUserCookie());
            CookieManager.getInstance().setCookie(prefix + "/", "ds_user_id=7; Path=/");
            shadowOf(web).getWebViewClient().onPageFinished(web, prefix + "/");
            assertTrue(screen.get().isFinishing());
            // Once ds_user_id is also set, the whole cookie string from CookieManager is saved,
            // with both pairs joined by "; ".
            assertEquals("sessionid=s1; ds_user_id=7", User.getInstance(app).getUserCookie());
            screen.pause().stop().destroy();
        }

        // A reminder opens unless a login screen or a reminder is already open.
        UserLoginManager.startDefaultLogin(app);
        // With all three flags false, which the setup guarantees, a reminder starts.
        assertEquals(RemindLoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        for (int open = 0; open < 3; open++) {
            // Each pass sets exactly one flag to true, so each flag on its own is shown to block
            // the reminder; the setup clears them again before the next test.
            AppState.isLoginPageOpen = open == 0;
            AppState.loginPageOpen = open == 1;
            AppState.foreground = open == 2;
            UserLoginManager.startDefaultLogin(app);
            assertNull(shadowOf(app).getNextStartedActivity());
        }
    }
}
