/*
 * Exercises WebSocketHelper's static connection against the shared hub from TestCards, with every
 * exchange handled by the client's own code. A Dashboard subclass turns completeDownload and
 * completeVersionControl into queue entries, so the test thread can wait for the callbacks the
 * helper makes. hubWithData gives the hub the test root, version 5 and a request under code 123456
 * before anything connects. connect() reconnects before a test only when the static isConnected
 * flag is false, because connectsOnlyToARunningHub ends with a failed connect.
 */
package com.seltarix.client.helpers;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;
import com.seltarix.client.Dashboard;
import com.seltarix.client.ESignerService;
import com.seltarix.client.TestCards;
import com.seltarix.client.dtos.CompleteSign;
import com.seltarix.client.dtos.FunctionResultWithData;
import com.seltarix.client.dtos.SignParameter;
import com.seltarix.client.enums.SignTypeEnum;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * WebSocketHelper against the hub stand-in, each exchange through the client's own handlers.
 */
class WebSocketHelperTest {
    /**
     * Static and shared by all tests; filled by the callbacks on whatever thread the helper uses.
     * poll with a timeout waits for an entry.
     */
    private static final BlockingQueue<FunctionResultWithData<SignParameter>> downloads = new LinkedBlockingQueue<>();
    private static final BlockingQueue<Boolean> versionChecks = new LinkedBlockingQueue<>();
    private static Dashboard dashboard;
    private static String hubUrl;

    @BeforeAll
    static void hubWithData() throws Exception {
        hubUrl = TestCards.hub().hubUrl();
        TestCards.trustRoot(TestCards.HUB_DATA.resolve("RootCerts"));
        // The root certificate version the hub offers. It differs from the client's saved "1", so
        // a check leads to a download.
        Files.writeString(TestCards.HUB_DATA.resolve("version.txt"), "5");
        Files.writeString(TestCards.HUB_DATA.resolve("requests").resolve("123456.json"),
                "{\"id\":9,\"digitKey\":\"123456\",\"type\":\"Cades\",\"requestType\":\"Data\",\"data\":\"Merhaba\","
                        + "\"timeStamp\":{\"url\":\"" + TestCards.timeStampUrl() + "\",\"userId\":1,\"password\":\"p\"}}");
        // Built on the EDT. Only the two callbacks are replaced, so their results go to the queues
        // instead of updating the window.
        SwingUtilities.invokeAndWait(() -> dashboard = new Dashboard(new ESignerService()) {
            @Override
            public void completeDownload(FunctionResultWithData<SignParameter> response) {
                downloads.add(response);
            }

            @Override
            public void completeVersionControl() {
                versionChecks.add(true);
            }
        });
    }

    @AfterAll
    static void disconnect() {
        WebSocketHelper.disconnectAsync().join();
        SwingUtilities.invokeLater(dashboard::dispose);
    }

    @BeforeEach
    void connect() {
        // Keeps an open connection across tests rather than reconnecting each time.
        if (!WebSocketHelper.isConnected) {
            WebSocketHelper.connectAsync(hubUrl, dashboard).join();
        }
    }

    @Test
    void connectsOnlyToARunningHub() throws Exception {
        assertTrue(WebSocketHelper.isConnected);
        assertTrue(WebSocketHelper.ensureConnectionAsync().join());

        // Connecting again replaces the open connection: a message of the hub is handled once.
        WebSocketHelper.connectAsync(hubUrl, dashboard).join();
        // Cleared after reconnecting so that only the message sent next is counted. One entry
        // within 10 s, followed by none in the next second, is how a duplicate delivery would
        // show.
        downloads.clear();
        TestCards.hub().sendToClients("SetSignParameter", "{\"success\":false,\"message\":\"bir kez\"}");
        assertNotNull(downloads.poll(10, TimeUnit.SECONDS));
        assertNull(downloads.poll(1, TimeUnit.SECONDS));
        assertTrue(WebSocketHelper.isConnected);

        // Nothing is expected to listen on port 1, so the connect fails. The join wraps the
        // failure in CompletionException, and isConnected ends false.
        assertThrows(CompletionException.class,
                () -> WebSocketHelper.connectAsync("http://localhost:1/signhub", dashboard).join());
        assertFalse(WebSocketHelper.isConnected);
    }

    @Test
    void signParametersOfACodeReachTheDashboard() throws Exception {
        // The result reaches the dashboard through completeDownload, not through the returned
        // future, so the test waits on the queue. Values come back as stored in 123456.json,
        // including the timestamp URL.
        WebSocketHelper.getSignParameterAsync("123456").join();
        FunctionResultWithData<SignParameter> found = downloads.poll(10, TimeUnit.SECONDS);
        assertNotNull(found);
        assertTrue(found.getSuccess());
        assertEquals(SignTypeEnum.Cades, found.getData().getType());
        assertEquals("Merhaba", found.getData().getData());
        assertEquals(TestCards.timeStampUrl(), found.getData().getTimeStamp().getUrl());

        // An unknown code still answers through the same callback, with success false and the code
        // in the message.
        WebSocketHelper.getSignParameterAsync("654321").join();
        FunctionResultWithData<SignParameter> missing = downloads.poll(10, TimeUnit.SECONDS);
        assertFalse(missing.getSuccess());
        assertTrue(missing.getMessage().contains("654321"));
    }

    @Test
    void newRootCertificatesAreWrittenAndTheirVersionSaved() throws Exception {
        // Removes the installed root and any licence file, and sets the saved version to "1" so
        // the hub's "5" counts as new.
        Path root = Paths.get("RootCerts", "test-root.crt");
        Files.deleteIfExists(root);
        Files.deleteIfExists(Paths.get("lisans.xml"));
        AppSettings.updateSetting(settings -> settings.setRootCertVersion("1"));
        versionChecks.clear();

        // A certificate that can't be saved keeps the old version.
        Files.createDirectories(root);
        // A directory stands where test-root.crt would be written, so the write fails.
        // completeVersionControl is still called, which is what the poll waits for. The finally
        // removes the directory so the next check can write the file.
        try {
            WebSocketHelper.getRootCertificateVersionAsync().join();
            assertNotNull(versionChecks.poll(10, TimeUnit.SECONDS));
            assertEquals("1", AppSettings.getCurrentSettings().getRootCertVersion());
        } finally {
            Files.delete(root);
        }

        // This time the file must hold exactly the DER bytes trustRoot gave the hub. Version "5"
        // must be saved both in memory and in the settings file, which writes a space on each side
        // of the colon.
        WebSocketHelper.getRootCertificateVersionAsync().join();

        assertNotNull(versionChecks.poll(10, TimeUnit.SECONDS));
        assertArrayEquals(TestCards.root().getEncoded(), Files.readAllBytes(root));
        assertEquals("5", AppSettings.getCurrentSettings().getRootCertVersion());
        assertTrue(Files.readString(Paths.get(AppSettings.getSettingsFilePath())).contains("\"rootCertVersion\" : \"5\""));
        // The hub refuses the licence: nothing is written.
        assertFalse(Files.exists(Paths.get("lisans.xml")));

        // Same version again: no download, the check completes at once.
        WebSocketHelper.getRootCertificateVersionAsync().join();
        assertNotNull(versionChecks.poll(10, TimeUnit.SECONDS));
    }

    @Test
    void aCertificateNameLeadingOutsideRootCertsIsRefused() throws Exception {
        Path inside = Paths.get("RootCerts", "inside.crt");
        Files.deleteIfExists(inside);
        // The ../ name would land in the working directory, one level above RootCerts. It is sent
        // first, so waiting for inside.crt, sent second, gives it time to be handled before
        // outside.crt is checked.
        TestCards.hub().sendToClients("ReceiveRootCertificate", "{\"fileName\":\"../outside.crt\",\"fileBase64\":\"AAAA\"}");
        TestCards.hub().sendToClients("ReceiveRootCertificate", "{\"fileName\":\"inside.crt\",\"fileBase64\":\"AAAA\"}");
        for (int i = 0; i < 100 && !Files.exists(inside); i++) {
            Thread.sleep(100);
        }
        assertTrue(Files.exists(inside));
        assertFalse(Files.exists(Paths.get("outside.crt")));
        Files.delete(inside);
    }

    @Test
    void theSignedResultIsStoredByTheHub() throws Exception {
        // The hub stores a completed signature as results/<digitKey>.json. The JSON built here
        // with Gson must come back unchanged, so the helper passes the string on as given.
        Path stored = TestCards.HUB_DATA.resolve("results").resolve("123456.json");
        Files.deleteIfExists(stored);
        FunctionResultWithData<CompleteSign> result = new FunctionResultWithData<>();
        result.setSuccess(true);
        result.setData(new CompleteSign());
        result.getData().setDigitKey("123456");
        result.getData().setSignedHash("AAEC");
        String json = new Gson().toJson(result);

        WebSocketHelper.completeSignatureAsync(json).join();
        for (int i = 0; i < 100 && !Files.exists(stored); i++) {
            Thread.sleep(100);
        }
        assertEquals(json, Files.readString(stored));

        // A failure of the hub method reaches the caller.
        assertThrows(CompletionException.class, () -> WebSocketHelper.completeSignatureAsync("{}").join());
    }
}
