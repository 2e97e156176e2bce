/*
 * Covers the SDK's direct posts to the stub server: a user profile sent as its raw body, a server
 * error passed to the listener, and a log upload as multipart with a toast for each outcome. The
 * log test writes a file under the app's files folder and checks its length after each attempt.
 */
package com.welbezo.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.welbezo.SdkHarness;
import com.welbezo.WelbeZoApplication;
import com.welbezo.service.api.OnyxServerException;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;

public class PostsTest extends SdkHarness {

    @Test
    public void userProfileIsPosted() {
        manager.sendGenericUserProfile("{\"gender\":\"f\",\"age\":30}");
        assertTrue(await(() -> !server.received("/metrics").isEmpty()));
        // The profile string is the whole body, unchanged.
        assertEquals("{\"gender\":\"f\",\"age\":30}", server.received("/metrics").get(0).body);
        // Idling gives any late error time to arrive before checking that none did.
        host.idle(200);
        assertTrue(errors.isEmpty());
    }

    @Test
    public void serverErrorBodyReachesTheListener() {
        manager.sendGenericUserProfile("not json");
        // The stub server refuses the non-JSON body, and its message reaches the listener as an
        // OnyxServerException under NETWORK_IO.
        assertTrue(await(() -> !errors.isEmpty()));
        assertEquals(WelbeZoApplication.NETWORK_IO, (int) errors.get(0));
        assertTrue(exceptions.get(0) instanceof OnyxServerException);
        assertTrue(exceptions.get(0).getMessage().contains("malformed body"));
    }

    @Test
    public void logsAreUploadedAsMultipartThenTheFileIsEmptiedOrAFailureIsToasted() throws Exception {
        File dir = new File(app.getFilesDir(), "logs");
        dir.mkdirs();
        File log = new File(dir, "app.log");
        try (FileWriter writer = new FileWriter(log)) {
            writer.write("line 1\nline 2\n");
        }

        // A missing file fails before any request is sent.
        manager.sendLogs("Alice", dir.getAbsolutePath(), "missing.log");
        assertTrue(await(() -> "Logs not sent. Please try again later.".equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(server.received("/logs").isEmpty());

        manager.sendLogs("Alice", dir.getAbsolutePath(), "app.log");
        assertTrue(await(() -> "Logs sent successfully!".equals(ShadowToast.getTextOfLatestToast())));
        String body = server.received("/logs").get(0).body;
        assertTrue(body.contains("name=\"reporter\"") && body.contains("Alice"));
        assertTrue(body.contains("filename=\"app.log\"") && body.contains("line 2"));
        // After a successful upload the file is emptied, not deleted.
        assertEquals(0, log.length());

        try (FileWriter writer = new FileWriter(log)) {
            writer.write("line 3\n");
        }
        server.stop();
        manager.sendLogs("Alice", dir.getAbsolutePath(), "app.log");
        assertTrue(await(() -> "Logs not sent. Please try again later.".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals(7, log.length());
    }
}
