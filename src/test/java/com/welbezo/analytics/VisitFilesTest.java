/*
 * Checks how visit timings saved as files are handled: files left from an ended process are
 * uploaded or deleted when the beacon service starts, and live visits that are persisted stay on
 * disk without an upload. The test writes three visit files directly through TimingsMetrics,
 * starts the service, then runs a PersistTimings task by hand against a fresh AnalyticsManager.
 */
package com.welbezo.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Environment;

import com.welbezo.SdkHarness;
import com.welbezo.model.analytics.Timing;
import com.welbezo.model.analytics.TimingsMetrics;
import com.welbezo.service.SyviBex;

import org.junit.Test;

import java.io.File;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;

public class VisitFilesTest extends SdkHarness {

    private static File visit(TimingsMetrics metrics) {
        // Visit files sit in the external storage's BeaconsData folder, named by the metrics id
        // plus ".visit".
        return new File(Environment.getExternalStorageDirectory() + File.separator + "BeaconsData", metrics.getId() + ".visit");
    }

    private static boolean isOpen(File file) throws Exception {
        // Lists this process's descriptors in the Linux /proc/self/fd folder and resolves each
        // link, so the file counts as open if any descriptor points at its canonical path.
        try (DirectoryStream<Path> descriptors = Files.newDirectoryStream(Paths.get("/proc/self/fd"))) {
            for (Path descriptor : descriptors) {
                if (descriptor.toFile().getCanonicalFile().equals(file.getCanonicalFile())) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void endedVisitsAreUploadedAndEmptyOrCorruptedOnesDeleted() throws Exception {
        TimingsMetrics ended = new TimingsMetrics(UUID);
        ended.addTimingForBeacon(beacon(1, NEAR), new Timing(2, new Date()));
        ended.saveData();
        // saveData must have closed the file by the time it returns.
        assertFalse(isOpen(visit(ended)));
        TimingsMetrics empty = new TimingsMetrics(UUID);
        empty.saveData();
        TimingsMetrics corrupted = new TimingsMetrics(UUID);
        corrupted.addTimingForBeacon(beacon(2, NEAR), new Timing(3, new Date()));
        corrupted.saveData();
        byte[] bytes = Files.readAllBytes(visit(corrupted).toPath());
        // Keeping half the bytes, e.g. 100 of 200, leaves a file that no longer reads as a whole
        // visit.
        Files.write(visit(corrupted).toPath(), Arrays.copyOf(bytes, bytes.length / 2));
        // Reading the ended file back shows it is intact before the service sees it.
        assertEquals(1, TimingsMetrics.loadData(visit(ended).getName()).getBeaconTimings().size());

        // The service's analytics check the visit files as soon as it starts.
        app.startService(new Intent(app, SyviBex.class));
        assertTrue(await(() -> !visit(ended).exists() && !visit(empty).exists() && !visit(corrupted).exists()));
        // Only the ended visit is posted; the empty and the truncated files are deleted without an
        // upload.
        assertEquals(1, server.received("/metrics").size());
        assertTrue(server.received("/metrics").get(0).body.contains("\"id\":\"" + ended.getId() + "\""));

        // Every minute the live visits are saved, and kept.
        AnalyticsManager analytics = new AnalyticsManager(syviBex());
        host.idle(300);
        TimingsMetrics live = new TimingsMetrics(UUID);
        live.addTimingForBeacon(beacon(1, NEAR), new Timing(1, new Date()));
        // A mutable copy, since Collections.singletonMap returns an immutable map.
        new PersistTimings(new HashMap<>(Collections.singletonMap(UUID, live)), analytics).run();
        host.idle(300);
        assertTrue(visit(live).exists());
        // The count staying at 1 shows that persisting live visits saves them without posting.
        assertEquals(1, server.received("/metrics").size());
        assertFalse(TimingsMetrics.loadData(visit(live).getName()).getBeaconTimings().isEmpty());
    }
}
