/*
 * Robolectric tests for the service that downloads an app upgrade from the server. Each test marks
 * external storage as mounted, starts the service with a `url` extra and polls until it stops
 * itself. The success case checks the progress notification, the installer intent and the saved
 * file, and that the notification is removed. The failure case checks the error toast and that no
 * installer is started.
 */
package com.drabelix.reader.internal.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.drabelix.reader.internal.TestSupport;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UpgradeAPKServiceTest {

    @BeforeClass
    public static void startServer() throws Exception {
        TestSupport.startServer();
    }

    @Test
    public void downloadsTheApkAndOffersToInstallIt() throws Exception {
        // The download is saved on external storage, so it must be reported as mounted before the
        // service starts.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Intent start = new Intent().putExtra("url", "http://api.reader.example/download/reader-1.1.apk");
        // `startCommand(0, 1)` delivers the start intent carrying the URL, as the system would.
        UpgradeAPKService service = Robolectric.buildService(UpgradeAPKService.class, start).create().startCommand(0, 1).get();
        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        // The progress notification is expected to be up right after the command, before the
        // download has finished.
        assertNotNull("progress notification", shadowOf(manager).getNotification(10001));

        // The download runs in the background and the service stops itself when done, so that stop
        // is what the test waits for.
        TestSupport.waitUntil(() -> shadowOf(service).isStoppedBySelf());
        Intent install = shadowOf(service).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        File apk = new File(install.getData().getPath());
        // The file always lands at a fixed path under the external storage root, whatever name the
        // URL gives it.
        assertEquals(new File(Environment.getExternalStorageDirectory(), "ktreader/ktreader-up.apk"), apk);
        assertTrue(apk.length() > 0);
        // The progress notification is cancelled once the download completes.
        assertNull(shadowOf(manager).getNotification(10001));
    }

    @Test
    public void aFailedDownloadSaysSoAndOffersNothing() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // This URL is expected to fail on the test server.
        Intent start = new Intent().putExtra("url", "http://api.reader.example/download/gone.apk");
        UpgradeAPKService service = Robolectric.buildService(UpgradeAPKService.class, start).create().startCommand(0, 1).get();

        TestSupport.waitUntil(() -> shadowOf(service).isStoppedBySelf());
        assertEquals("更新下载失败", ShadowToast.getTextOfLatestToast());
        // After a failure, no installer activity is started.
        assertNull(shadowOf(service).getNextStartedActivity());
    }
}
