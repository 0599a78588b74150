/*
 * Drives the copied-link job end to end: launches the main screen, copies a post link, pauses and
 * resumes, then waits until history holds one row whose getBackInt1 is 2 before checking the title
 * and that the saved file's bytes equal pier.jpg. waitFor is also used by PrivatePostTest to wait
 * on background work.
 */
package alnolor.instasaver.instasave;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import alnolor.instasaver.instasave.util.DownloadHelper;
import alnolor.instasaver.instasave.vo.FileInfo;
import alnolor.instasaver.instasave.vo.HistoryVo;
import site.SiteServer;
import unnamed.HistoryRepository;

/** The copied-link job end to end, against the site's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SavePostTest {

    private SiteServer site;
    private String prefix;

    @Before
    public void startSite() throws Exception {
        site = new SiteServer(Paths.get("stubs/site/posts.txt"));
        prefix = AppStart.pointAt(site);
    }

    @After
    public void stopSite() {
        site.stop();
    }

    /** Runs the main looper until the condition holds, for at most 20 s. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Each round advances the main looper's clock by 100 ms and sleeps 100 ms of real time so
        // background threads also progress; 200 rounds × 100 ms gives the 20 s limit.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        // If the condition never held within the limit, this assertion fails the test.
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void copiedLinkIsSavedToHistoryAndDownloaded() throws Exception {
        ActivityController<? extends Activity> controller = AppStart.launch();
        Activity main = controller.get();
        AppStart.copy(prefix + "/p/BPier00001/");
        // The pause and resume lead the main screen to act on the copied link.
        controller.pause().resume();

        // Waits for exactly one row and for its getBackInt1 to reach 2 before the file is read.
        waitFor(() -> HistoryRepository.getInstance().getHistoryPage(main, 8, 0).size() == 1
                && HistoryRepository.getInstance().getHistoryPage(main, 8, 0).get(0).getBackInt1() == 2);
        HistoryVo row = HistoryRepository.getInstance().getHistoryPage(main, 8, 0).get(0);
        assertEquals("Morning at the pier #sea #morning", row.getTitle());
        FileInfo file = DownloadHelper.getFileInfo(main, row);
        assertArrayEquals(SiteServer.mediaBytes("pier.jpg"), Files.readAllBytes(Paths.get(file.getFilePath())));
    }
}
