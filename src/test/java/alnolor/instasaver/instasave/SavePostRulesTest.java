/*
 * Checks, one at a time, the rules the copied-link job relies on against the local SiteServer:
 * HtmlParser on both the HTML page and its ?__a=1 JSON form, AppConfig.isTrustedUrl matching,
 * HistoryRepository finding a saved link despite a different query, and PageDownloader on a post
 * the site lacks. Each test starts the site from posts.txt, points the app at it, runs a
 * FetchManager fetch, clears the trusted-URL list and calls AppStart.hostServices before the test
 * body runs.
 */
package alnolor.instasaver.instasave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import alnolor.instasaver.instasave.util.AppConfig;
import alnolor.instasaver.instasave.util.HtmlParser;
import alnolor.instasaver.instasave.util.PageDownloader;
import alnolor.instasaver.instasave.vo.HtmlVo;
import site.SiteServer;
import unnamed.FetchManager;
import unnamed.HistoryRepository;

/** The rules the copied-link job rests on: parsing, the trusted prefixes, duplicates, a 404. */
@RunWith(RobolectricTestRunner.class)
public class SavePostRulesTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private SiteServer site;
    private String prefix;

    @Before
    public void startSite() throws Exception {
        site = new SiteServer(Paths.get("stubs/site/posts.txt"));
        prefix = AppStart.pointAt(site);
        FetchManager.getInstance().fetch(app, null);
        AppConfig.clearTrustedUrls();
        AppStart.hostServices();
    }

    @After
    public void stopSite() {
        site.stop();
    }

    /**
     * Reads the whole response as UTF-8; an error status such as 404 makes openStream throw, which
     * fails the test.
     */
    private String get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void parsesThePageAndTheJsonFormOfAMultiItemPost() throws Exception {
        String url = prefix + "/p/BTrail0003/";
        HtmlVo page = new HtmlParser(app, url, get(url), false).parse();
        HtmlVo json = new HtmlParser(app, url, get(url + "?__a=1"), true).parse();
        // The page parse and the JSON parse must agree: type 8, three items with the second a
        // video, the same username and the same hashtags.
        for (HtmlVo vo : new HtmlVo[]{page, json}) {
            assertEquals(8, vo.getType());
            assertEquals(3, vo.noteArray.size());
            assertTrue(vo.noteArray.get(1).isVideo());
            assertEquals("hill_runner", vo.username);
            assertEquals("#hills #trail", vo.hashTag);
        }
        HtmlVo video = new HtmlParser(app, prefix + "/p/BWaves0002/", get(prefix + "/p/BWaves0002/"), false).parse();
        // A single-video post parses to type 1 with its media URL under the prefix.
        assertEquals(1, video.getType());
        assertEquals(prefix + "/media/waves.mp4", video.videoUrl);
        // parse() starts the posts' downloads too: they end here, not in the next test's app.
        AppStart.runFor(Duration.ofSeconds(3));
    }

    @Test
    public void onlyTrustedPrefixesAreFetched() {
        assertTrue(AppConfig.isTrustedUrl(app, "https://www.instagram.com/p/abc/"));
        assertTrue(AppConfig.isTrustedUrl(app, prefix + "/p/abc/"));
        // The bare prefix, with no path, is accepted.
        assertTrue(AppConfig.isTrustedUrl(app, prefix));
        // Adding "0" after the prefix still starts with the prefix as text, yet it is rejected, so
        // a bare string-prefix test would not pass this check.
        assertFalse(AppConfig.isTrustedUrl(app, prefix + "0/p/abc/"));
        // A host that only begins with the trusted host name is rejected as well.
        assertFalse(AppConfig.isTrustedUrl(app, "https://www.instagram.com.example.org/p/abc/"));
    }

    @Test
    public void aLinkSavedBeforeIsFoundWhateverItsTrackingPart() {
        HtmlVo vo = new HtmlVo();
        vo.url = "https://www.instagram.com/p/abc/?utm_source=ig_web_copy_link";
        vo.imageUrl = prefix + "/media/pier.jpg";
        HistoryRepository.getInstance().saveHistory(app, vo);
        // The row was saved with one utm_source and is found with another, so the query part does
        // not affect the duplicate lookup.
        assertTrue(HistoryRepository.getInstance().isDownloaded(app, "https://www.instagram.com/p/abc/?utm_source=ig_web_button_share_sheet"));
        assertTrue(HistoryRepository.getInstance().isDownloaded(app, vo.url));
        // A different shortcode is not found.
        assertFalse(HistoryRepository.getInstance().isDownloaded(app, "https://www.instagram.com/p/abd/"));
    }

    @Test
    public void aPostTheSiteDoesNotHaveEndsInAToast() throws Exception {
        new PageDownloader().downloadPage(app, prefix + "/p/BNoSuch999/");
        // Gives the background download two seconds to fail and post its toast.
        AppStart.runFor(Duration.ofSeconds(2));
        assertEquals(app.getString(R.string.unable_to_download_media), ShadowToast.getTextOfLatestToast());
        // A failed download leaves no history row.
        assertEquals(0, HistoryRepository.getInstance().getHistoryPage(app, 8, 0).size());
    }
}
