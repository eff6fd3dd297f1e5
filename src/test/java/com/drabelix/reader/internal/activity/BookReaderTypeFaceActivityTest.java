/*
 * Checks that a failed typeface download shows a failure toast and leaves no font file, and that a
 * second tap on the same row then downloads it. The first attempt fails because the test sets
 * http.proxyPort to 1. The test calls TestSupport.startServer before the retry and again in the
 * finally block, whatever the outcome.
 */
package com.drabelix.reader.internal.activity;

import static com.drabelix.reader.internal.TestSupport.view;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.drabelix.reader.internal.TestSupport;
import com.drabelix.reader.internal.util.DrawableUtil;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BookReaderTypeFaceActivityTest {

    @Test
    public void aFailedDownloadSaysSoAndATapTriesAgain() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // This is the file the row-3 tap is expected to write, so its absence and later presence
        // are what the test checks.
        final File font = new File(DrawableUtil.getTypeFacePath(app, "type_face_kaiti"));
        TestSupport.startServer();
        // nothing listens on port 1: the download fails
        System.setProperty("http.proxyPort", "1");
        try {
            BookReaderTypeFaceActivity faces = Robolectric.buildActivity(BookReaderTypeFaceActivity.class,
                    new Intent(app, BookReaderTypeFaceActivity.class)).setup().get();
            final ListView list = (ListView) view(faces, "list_view");
            // getView builds a fresh row for position 3, and clicking it starts that row's
            // download.
            list.getAdapter().getView(3, null, list).performClick();
            // the screen tells of the end half a second after it
            TestSupport.waitUntil(() -> {
                // Under Robolectric the main looper's clock moves only when the test advances it,
                // so each poll pushes it 500 ms forward to let the delayed toast run.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
                return "字体下载失败".equals(ShadowToast.getTextOfLatestToast());
            });
            // A failed download must leave no partial file behind.
            assertFalse(font.exists());

            TestSupport.startServer();
            // The retry taps the same row again, and the poll ends only once the font exists as a
            // regular file.
            list.getAdapter().getView(3, null, list).performClick();
            TestSupport.waitUntil(() -> font.isFile());
        } finally {
            TestSupport.startServer();
        }
    }
}
