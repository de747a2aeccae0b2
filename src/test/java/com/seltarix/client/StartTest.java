/*
 * Starts the whole service once for all tests, then runs them in a fixed order against that one
 * instance. The settings point the hub at an unreachable address and allow only one page origin.
 * Tests drive the window through Gui and the app-connection server through a small WebSocket
 * client. Later tests rely on what earlier ones left: the open window and dialogs, the running
 * server and finally the cleanup that ends it.
 */
package com.seltarix.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.seltarix.client.helpers.AppSettings;

import java.awt.Frame;
import java.net.URI;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The start as SeltaRixClient.main runs it, through ESignerService.startAsync, with the window
 * and the app-connection server for pages on localhost:8765.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class StartTest {
    /**
     * Matches the only allowed origin set in start, so a Page with this origin is admitted and any
     * other is refused.
     */
    private static final String PAGE = "http://localhost:3000";
    private static ESignerService service;
    private static int shutdowns;
    /**
     * Collects uncaught exceptions from any thread, for example the Swing thread, because they
     * would not fail a test on their own.
     */
    private static final java.util.List<Throwable> failures = new java.util.concurrent.CopyOnWriteArrayList<>();

    @BeforeAll
    static void start() throws Exception {
        Thread.setDefaultUncaughtExceptionHandler((thread, failure) -> failures.add(failure));
        AppSettings.updateSetting(settings -> {
            // Nothing listens on port 1, so the hub connection fails; this is why the start shows
            // "Bağlantı Hatası" and status reports data false.
            settings.setWebSocketUrl("http://localhost:1/signhub");
            settings.getServiceSettings().setAllowedOrigins(new String[]{PAGE});
        });
        // Ending the process is the one step a test can't take.
        service = new ESignerService() {
            @Override
            public void shutdown() {
                shutdowns++;
            }
        };
        // Blocks until the window and server are up or 60 seconds pass; a failure aborts every
        // test in the class.
        service.startAsync().get(60, TimeUnit.SECONDS);
    }

    @AfterAll
    static void stop() throws Exception {
        service.getWebSocketServer().stop();
        // Restores the default settings, so the changed hub URL and origin list do not reach other
        // test classes.
        AppSettings.resetToDefaults();
        Gui.closeDialogs();
    }

    static Dashboard dashboard() {
        // Only displayable frames count, so once the Dashboard has been disposed this returns
        // null.
        return (Dashboard) Arrays.stream(Frame.getFrames()).filter(f -> f instanceof Dashboard && f.isDisplayable())
                .findFirst().orElse(null);
    }

    static class Page extends WebSocketClient {
        /**
         * Messages arrive on the client's own thread, and this queue hands them to the test
         * thread.
         */
        final BlockingQueue<String> answers = new LinkedBlockingQueue<>();

        Page(String origin) throws Exception {
            super(new URI("ws://localhost:8765"), Map.of("Origin", origin));
        }

        /**
         * Takes the next queued message as the answer, so a broadcast that arrives between send
         * and poll would be read as the reply.
         */
        JsonObject ask(String command) throws Exception {
            send(command);
            String answer = answers.poll(10, TimeUnit.SECONDS);
            assertNotNull(answer, "no answer to " + command);
            return JsonParser.parseString(answer).getAsJsonObject();
        }

        @Override
        public void onOpen(ServerHandshake handshake) {
        }

        @Override
        public void onMessage(String message) {
            answers.add(message);
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
        }

        @Override
        public void onError(Exception ex) {
        }
    }

    @Test
    @Order(1)
    void startShowsTheDashboardJoinedToTheController() throws Exception {
        Dashboard dashboard = dashboard();
        assertNotNull(dashboard);
        assertTrue(dashboard.isVisible());
        // Read by reflection to check that the window holds the very controller the service made.
        assertSame(service.getMainController(), Gui.field(dashboard, "controller"));
        // The load step ran: the hub is down, so it says so.
        assertEquals("ESigner servisine bağlanılamadı. Servisin çalıştığından emin olun.",
                Gui.answerDialog("Bağlantı Hatası"));
    }

    @Test
    @Order(2)
    void pagesGetAnswersToTheirCommands() throws Exception {
        Page page = new Page(PAGE);
        assertTrue(page.connectBlocking(10, TimeUnit.SECONDS));

        // Status reports success even when disconnected; the connection state itself is in data,
        // false here.
        JsonObject status = page.ask("status");
        assertTrue(status.get("success").getAsBoolean());
        assertFalse(status.get("data").getAsBoolean());

        assertTrue(page.ask("show").get("success").getAsBoolean());
        // An empty task on the Swing thread runs after every event queued before it, so any
        // exception from that work is already in failures.
        SwingUtilities.invokeAndWait(() -> { });
        assertEquals(java.util.List.of(), failures);

        assertTrue(page.ask("refresh").get("success").getAsBoolean());
        // Polls for up to 50 × 100 ms = 5 seconds, because the refresh finishes after its reply is
        // sent.
        for (int i = 0; i < 50 && Gui.find(dashboard(), JLabel.class,
                l -> l.getText() != null && l.getText().startsWith("Terminaller yenilendi")) == null; i++) {
            Thread.sleep(100);
        }
        assertNotNull(Gui.find(dashboard(), JLabel.class,
                l -> l.getText() != null && l.getText().startsWith("Terminaller yenilendi")));

        // The text after the first space is the argument: "notify Belge hazır" gives the command
        // "notify" and the text "Belge hazır".
        assertTrue(page.ask("notify Belge hazır").get("success").getAsBoolean());
        assertEquals("Belge hazır", Gui.answerDialog("Bildirim"));

        JsonObject unknown = page.ask("sil");
        assertFalse(unknown.get("success").getAsBoolean());
        // The reply for an unknown command is "Bilinmeyen komut: sil", so it names the rejected
        // word.
        assertTrue(unknown.get("message").getAsString().contains("sil"));

        // A lost hub connection reaches the open pages.
        SwingUtilities.invokeAndWait(() -> dashboard().setWebSocketConnectionStatus(false));
        // Not asked for, so it is read straight from the queue as the next message that arrives on
        // this page.
        assertEquals("Sunucu bağlantısı yok", JsonParser.parseString(page.answers.poll(10, TimeUnit.SECONDS))
                .getAsJsonObject().get("message").getAsString());
        page.closeBlocking();
    }

    @Test
    @Order(3)
    void anOriginOutsideTheAllowedListIsRefused() throws Exception {
        // Any origin other than PAGE is refused during the handshake, so connectBlocking returns
        // false.
        Page page = new Page("http://elsewhere.example");
        assertFalse(page.connectBlocking(10, TimeUnit.SECONDS));
    }

    @Test
    @Order(4)
    void startingAgainKeepsTheRunningServer() throws Exception {
        // Returns at once because a server is already running, and pages still connect on the same
        // port.
        service.getWebSocketServer().start();
        Page page = new Page(PAGE);
        assertTrue(page.connectBlocking(10, TimeUnit.SECONDS));
        assertTrue(page.ask("status").get("success").getAsBoolean());
        page.closeBlocking();
    }

    @Test
    @Order(5)
    void aStartWhoseServerCannotListenFails() throws Exception {
        // The first service still holds port 8765, so this start fails and its future completes
        // with an ExecutionException.
        ESignerService second = new ESignerService() {
            @Override
            public void shutdown() {
            }
        };
        assertThrows(ExecutionException.class, () -> second.startAsync().get(60, TimeUnit.SECONDS));
        // Releases the second service's card manager and window, and closes its connection
        // dialogs, so they do not affect the next test.
        second.getMainController().cleanup();
        Gui.closeDialogs();
    }

    @Test
    @Order(6)
    void cleanupTwiceClosesTheWindowOnce() throws Exception {
        // Taken before cleanup, because dashboard() returns null once the window is disposed.
        Dashboard dashboard = dashboard();
        service.getMainController().cleanup();
        // Must not throw when the card is already released and the window already closing.
        service.getMainController().cleanup();
        // Waits up to 5 seconds, because the window closes after cleanup returns.
        for (int i = 0; i < 50 && dashboard.isDisplayable(); i++) {
            Thread.sleep(100);
        }
        assertFalse(dashboard.isDisplayable());
        // The card manager has been released by dispose in cleanup.
        assertFalse(service.getMainController().getSmartCardManager().isInitialized());
        // Closing the window shuts the service down.
        for (int i = 0; i < 50 && shutdowns == 0; i++) {
            Thread.sleep(100);
        }
        // The shutdown counter is only raised by the overridden shutdown, so a positive count
        // proves the window's close reached the service.
        assertTrue(shutdowns > 0);
    }
}
