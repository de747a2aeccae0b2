/*
 * Tests AppSettings against its real settings file, checking defaults on first start, repair of
 * invalid values, reload, update, reset and backup. The file is read back through Jackson, so
 * assertions see what was saved and not only the in-memory settings. resetToDefaults after each
 * test writes the defaults back. The next test can therefore start from an existing default file,
 * which the tests that edit saved() rely on.
 */
package com.seltarix.client.helpers;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class AppSettingsTest {
    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * The path as AppSettings reports it when this class loads.
     */
    private static final Path FILE = Paths.get(AppSettings.getSettingsFilePath());

    @AfterEach
    void restoreDefaults() {
        AppSettings.resetToDefaults();
    }

    private static JsonNode saved() throws Exception {
        return MAPPER.readTree(FILE.toFile());
    }

    @Test
    void firstStartWritesDefaults() throws Exception {
        // Deleting the file makes initialize behave as a first start. The JSON keys checked here,
        // including the lower-case "uisettings", are the names as saved.
        Files.deleteIfExists(FILE);
        AppSettings.initialize();

        JsonNode saved = saved();
        assertEquals("http://sign-service.example:8080/signhub", saved.get("webSocketUrl").asText());
        assertEquals("1", saved.get("rootCertVersion").asText());
        assertEquals(8765, saved.get("serviceSettings").get("webSocketPort").asInt());
        assertEquals("*", saved.get("serviceSettings").get("allowedOrigins").get(0).asText());
        assertEquals("tr-TR", saved.get("uisettings").get("language").asText());
        assertTrue(saved.get("securitySettings").get("auditLogPath").asText().endsWith("audit.log"));
    }

    @Test
    void invalidValuesAreRepairedAndSaved() throws Exception {
        // One invalid value per section: an empty URL, a port above 65535, an empty origin list, a
        // negative width, an empty theme, a minimum PIN length above the maximum, zero retries and
        // a null version.
        ObjectNode broken = (ObjectNode) saved();
        broken.put("webSocketUrl", "");
        ((ObjectNode) broken.get("serviceSettings")).put("webSocketPort", 70000).putArray("allowedOrigins");
        ((ObjectNode) broken.get("uisettings")).put("windowWidth", -5).put("theme", "");
        ((ObjectNode) broken.get("securitySettings")).put("minPinLength", 10).put("maxPinLength", 5);
        ((ObjectNode) broken.get("smartCardSettings")).put("retryAttempts", 0);
        broken.putNull("rootCertVersion");
        MAPPER.writeValue(FILE.toFile(), broken);

        AppSettings.reloadSettings();

        // Both the in-memory settings and the rewritten file must hold the repaired values. Most
        // fall back to their defaults. The PIN range is instead repaired by raising the maximum to
        // the minimum of 10.
        for (Settings settings : new Settings[]{AppSettings.getCurrentSettings(), MAPPER.readValue(FILE.toFile(), Settings.class)}) {
            assertEquals("http://sign-service.example:8080/signhub", settings.getWebSocketUrl());
            assertEquals("1", settings.getRootCertVersion());
            assertEquals(8765, settings.getServiceSettings().getWebSocketPort());
            assertArrayEquals(new String[]{"*"}, settings.getServiceSettings().getAllowedOrigins());
            assertEquals(800, settings.getUISettings().getWindowWidth());
            assertEquals("Light", settings.getUISettings().getTheme());
            assertEquals(10, settings.getSecuritySettings().getMaxPinLength());
            assertEquals(3, settings.getSmartCardSettings().getRetryAttempts());
        }
    }

    @Test
    void reloadReadsTheFileAndBrokenJsonFallsBackToDefaults() throws Exception {
        ObjectNode edited = (ObjectNode) saved();
        edited.put("webSocketUrl", "http://localhost:9/signhub");
        MAPPER.writeValue(FILE.toFile(), edited);
        AppSettings.reloadSettings();
        assertEquals("http://localhost:9/signhub", AppSettings.getCurrentSettings().getWebSocketUrl());

        // Unparsable JSON falls back to the defaults rather than keeping the URL loaded just
        // before.
        Files.writeString(FILE, "{ not json");
        AppSettings.reloadSettings();
        assertEquals("http://sign-service.example:8080/signhub", AppSettings.getCurrentSettings().getWebSocketUrl());
    }

    @Test
    void updateAppliesValidatesAndSaves() throws Exception {
        // The updater changes the current settings, which are then validated and saved. The new
        // version "7" is kept, while the invalid port -1 is repaired to 8765 in the file.
        AppSettings.updateSetting(settings -> {
            settings.setRootCertVersion("7");
            settings.getServiceSettings().setWebSocketPort(-1);
        });
        assertEquals("7", saved().get("rootCertVersion").asText());
        assertEquals(8765, saved().get("serviceSettings").get("webSocketPort").asInt());

        // An updater that throws doesn't pass the exception to the caller, and it leaves the
        // earlier settings in place.
        AppSettings.updateSetting(settings -> {
            throw new IllegalStateException("boom");
        });
        assertEquals("7", AppSettings.getCurrentSettings().getRootCertVersion());
    }

    @Test
    void resetAndMissingSectionsGiveDefaults() throws Exception {
        // The getter answers a null section with a default one. The URL change below is made in
        // memory only, and resetToDefaults must then put the default back into the file.
        AppSettings.getCurrentSettings().setServiceSettings(null);
        assertEquals("ESigner Service", AppSettings.getServiceSettings().getServiceName());
        AppSettings.getCurrentSettings().setWebSocketUrl("http://elsewhere/signhub");

        AppSettings.resetToDefaults();
        assertEquals("http://sign-service.example:8080/signhub", saved().get("webSocketUrl").asText());
    }

    @Test
    void backupIsMadeOnceAndNotOverwritten() throws Exception {
        // The backup sits next to the settings file with ".backup" appended. The first call copies
        // the content and returns true; a second call returns false and leaves the existing backup
        // as it is.
        Path backup = Paths.get(AppSettings.getSettingsFilePath() + ".backup");
        Files.deleteIfExists(backup);
        assertTrue(AppSettings.backupSettings());
        assertEquals(Files.readString(FILE), Files.readString(backup));
        assertFalse(AppSettings.backupSettings());
    }
}
