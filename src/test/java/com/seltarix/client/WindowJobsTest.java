/*
 * Drives the Dashboard window as a user would, against the shared hub from TestCards, locating
 * Swing components by type, button text or field name. window() prepares a qualified RSA card,
 * trusts the test root in RootCerts, places a request under code 222222 in the hub's requests
 * folder, points the settings at the hub and opens the window. The tests run in a fixed @Order
 * because each relies on state left by the one before, such as the connection from the first.
 * Button clicks are posted with invokeLater so the test thread is not blocked by a modal dialog a
 * click opens.
 */
package com.seltarix.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.seltarix.client.helpers.AppSettings;
import com.seltarix.client.helpers.WebSocketHelper;
import com.seltarix.client.logger.LogEntry;

import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The hub jobs as a user runs them from the window, against the hub stand-in.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class WindowJobsTest {
    /**
     * Where the result sent for code 222222 ends up. hubResult() waits for it and then deletes it,
     * so each result is read only once.
     */
    private static final Path RESULT = TestCards.HUB_DATA.resolve("results").resolve("222222.json");
    private static Dashboard dashboard;

    @BeforeAll
    static void window() throws Exception {
        TestCards.makeQualifiedCard("sign-rsa.p12");
        TestCards.trustRoot(Paths.get("RootCerts"));
        // The request the hub serves for code 222222: a CAdES signature over inline data,
        // timestamped through the hub's own timestamp URL.
        Files.writeString(TestCards.HUB_DATA.resolve("requests").resolve("222222.json"),
                "{\"id\":3,\"digitKey\":\"222222\",\"type\":\"Cades\",\"requestType\":\"Data\",\"data\":\"Onay\","
                        + "\"timeStamp\":{\"url\":\"" + TestCards.timeStampUrl() + "\",\"userId\":1,\"password\":\"p\"}}");
        String hubUrl = TestCards.hub().hubUrl();
        // Points the app at the hub, then drops any existing connection, so the dashboard load in
        // the first test starts disconnected and must pass through the connecting state.
        AppSettings.updateSetting(settings -> settings.setWebSocketUrl(hubUrl));
        WebSocketHelper.disconnectAsync().join();
        SwingUtilities.invokeAndWait(() -> {
            dashboard = new Dashboard(new ESignerService() {
                @Override
                public void shutdown() {
                }
            });
            dashboard.setVisible(true);
        });
    }

    @AfterAll
    static void close() throws Exception {
        // Disposes the window on the EDT, disconnects and resets the settings, so later test
        // classes start from the default URL and settings file.
        SwingUtilities.invokeAndWait(dashboard::dispose);
        WebSocketHelper.disconnectAsync().join();
        AppSettings.resetToDefaults();
    }

    /**
     * Matches the button text exactly, including a leading space as in " Sunucuya Bağlan". The
     * method returns before the click runs, so callers must wait on its effects, usually through a
     * dialog.
     */
    static void click(String text) {
        JButton button = Gui.find(dashboard, JButton.class, b -> text.equals(b.getText()));
        SwingUtilities.invokeLater(button::doClick);
    }

    /**
     * The code goes into the text field found by an always-true filter, and then the "⬇" button is
     * pressed.
     */
    static void enterCode(String code) throws Exception {
        SwingUtilities.invokeAndWait(() -> Gui.find(dashboard, JTextField.class, f -> true).setText(code));
        click("⬇");
    }

    /**
     * Polls up to 100 times at 100 ms, about 10 s. If no result has appeared by then, readString
     * throws and the test fails. Deleting the file keeps the next call from reading the same
     * result again.
     */
    static JsonObject hubResult() throws Exception {
        for (int i = 0; i < 100 && !Files.exists(RESULT); i++) {
            Thread.sleep(100);
        }
        JsonObject result = JsonParser.parseString(Files.readString(RESULT)).getAsJsonObject();
        Files.delete(RESULT);
        return result;
    }

    @Test
    @Order(1)
    void loadAndConnectButtonReachTheRunningHub() throws Exception {
        // Looked up by field name, so renaming that dashboard field breaks this lookup.
        JLabel status = (JLabel) Gui.field(dashboard, "connectionStatusLabel");
        dashboard.dashboardLoad();
        boolean connecting = false;
        // Waits, for at most 300 × 50 ms = 15 s, until the label has shown "Bağlanıyor..." and
        // then changed. Requiring the connecting text first keeps a label text left over from
        // before the load from ending the wait early.
        for (int i = 0; i < 300 && !(connecting && !"Bağlanıyor...".equals(status.getText())); i++) {
            connecting |= "Bağlanıyor...".equals(status.getText());
            Thread.sleep(50);
        }
        assertEquals("Bağlı", status.getText());
        assertTrue(WebSocketHelper.isConnected);

        // Disconnecting first means the connect button must open a new connection; its outcome is
        // read from the "Bağlantı Kontrol" dialog.
        WebSocketHelper.disconnectAsync().join();
        click(" Sunucuya Bağlan");
        assertEquals("Bağlantı başarıyla oluşturuldu", Gui.answerDialog("Bağlantı Kontrol"));
        assertTrue(WebSocketHelper.isConnected);
    }

    @Test
    @Order(2)
    void aDownloadedRequestIsSignedWithThePinPad() throws Exception {
        // Called directly before reading slotComboBox. The card written in window() is then
        // selected by its file name, and leftover dialogs are closed so the code prompts below are
        // the next ones answered.
        dashboard.completeVersionControl();
        @SuppressWarnings("unchecked")
        JComboBox<String> slots = (JComboBox<String>) Gui.field(dashboard, "slotComboBox");
        SwingUtilities.invokeAndWait(() -> slots.setSelectedItem("sign-rsa.p12"));
        Gui.closeDialogs();

        // Three codes in turn: five digits is refused with a 6-digit warning, an unknown six-digit
        // code gives an error that names it, and 222222 loads the request.
        enterCode("22222");
        assertEquals("Lütfen 6 haneli bir kod girin.", Gui.answerDialog("Uyarı"));
        enterCode("999999");
        assertTrue(Gui.answerDialog("Hata").contains("999999"));
        enterCode("222222");
        Gui.answerDialog("Başarılı");

        // Four 9s are a wrong PIN. Signing fails with a message mentioning PIN, and the hub still
        // receives a result with success false, which hubResult consumes.
        for (String key : new String[]{"9", "9", "9", "9", "İmzala"}) {
            click(key);
        }
        assertTrue(Gui.answerDialog("İmzalama Hatası").contains("PIN"));
        assertFalse(hubResult().get("success").getAsBoolean());

        // After "C", the PIN 1234 from TestCards is keyed in. Signing then succeeds, the hub
        // records success, and the signed file name it reports must exist under Signed in the
        // working directory.
        for (String key : new String[]{"C", "1", "2", "3", "4", "İmzala"}) {
            click(key);
        }
        assertEquals("Belge başarıyla imzalandı!", Gui.answerDialog("Başarılı"));
        JsonObject signed = hubResult();
        assertTrue(signed.get("success").getAsBoolean());
        String fileName = signed.getAsJsonObject("data").get("signedFileName").getAsString();
        assertTrue(Files.exists(Paths.get("Signed", fileName)));

        // The test switches to tab 0 and back to tab 1 before reading signedFilesListBox. The new
        // file must then appear as a line ending in " - " followed by its name.
        SwingUtilities.invokeAndWait(() -> {
            JTabbedPane tabs = Gui.find(dashboard, JTabbedPane.class, t -> true);
            tabs.setSelectedIndex(0);
            tabs.setSelectedIndex(1);
        });
        @SuppressWarnings("unchecked")
        JListBox<String> signedList = (JListBox<String>) Gui.field(dashboard, "signedFilesListBox");
        assertTrue(signedList.getData().stream().anyMatch(line -> line.endsWith(" - " + fileName)));
    }

    @Test
    @Order(3)
    void theStartupChoiceIsConfirmedOnlyOnceSaved() throws Exception {
        @SuppressWarnings("unchecked")
        JComboBox<String> startOption = (JComboBox<String>) Gui.field(dashboard, "startOptionCombobox");
        // Puts a plain file named Library in the home folder so adding the startup entry fails.
        // Choosing option 1 must show the "Hata" error, and a second later no "Uygulama Başlangıç"
        // confirmation may be shown. The finally removes the file even when an assertion fails,
        // since it lies in the real home folder.
        Path library = Paths.get(System.getProperty("user.home"), "Library");
        Files.createDirectories(library.getParent());
        Files.writeString(library, "not a folder");
        try {
            SwingUtilities.invokeLater(() -> startOption.setSelectedIndex(1));
            assertTrue(Gui.answerDialog("Hata").startsWith("Başlangıç ayarı eklenirken hata oluştu"));
            Thread.sleep(1000);
            assertNull(Gui.shownDialog("Uygulama Başlangıç"));
        } finally {
            Files.delete(library);
        }
        // With the blocking file gone, option 2 is saved and only then confirmed.
        SwingUtilities.invokeLater(() -> startOption.setSelectedIndex(2));
        assertEquals("Seçilen tercih kaydedildi", Gui.answerDialog("Uygulama Başlangıç"));
    }

    @Test
    @Order(4)
    void aClosedLogDetailsDialogIsReleased() throws Exception {
        @SuppressWarnings("unchecked")
        JListBox<LogEntry> logs = (JListBox<LogEntry>) Gui.field(dashboard, "logListBox");
        // Opens the third tab and selects the first log entry. A synthetic double click, with
        // click count 2 at 5,5, is then posted with invokeLater so the details dialog opens
        // without blocking the test thread.
        SwingUtilities.invokeAndWait(() -> {
            Gui.find(dashboard, JTabbedPane.class, t -> true).setSelectedIndex(2);
            logs.setSelectedIndex(0);
        });
        SwingUtilities.invokeLater(() -> logs.dispatchEvent(new MouseEvent(logs, MouseEvent.MOUSE_CLICKED,
                System.currentTimeMillis(), 0, 5, 5, 2, false)));
        JDialog details = Gui.shownDialog("Günlük Detayları");
        // Polls up to 100 × 50 ms for the "Günlük Detayları" dialog to show.
        for (int i = 0; i < 100 && details == null; i++) {
            Thread.sleep(50);
            details = Gui.shownDialog("Günlük Detayları");
        }
        assertNotNull(details);
        JDialog closed = details;
        // Sends WINDOW_CLOSING as the window manager would. isDisplayable being false afterwards
        // shows the dialog was disposed, not merely hidden; the check runs on the EDT after the
        // event is handled.
        SwingUtilities.invokeAndWait(() -> closed.dispatchEvent(new WindowEvent(closed, WindowEvent.WINDOW_CLOSING)));
        SwingUtilities.invokeAndWait(() -> assertFalse(closed.isDisplayable()));
    }
}
