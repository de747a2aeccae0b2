/*
 * Keeps one shared Settings object in memory and mirrors it to settings.json in a .esigner folder
 * under the user's home directory, using Jackson. Loading happens once when the class is first
 * used: the folder is created if needed, the file is read or replaced by defaults, and
 * validateSettings repairs missing or out-of-range values and writes the file back only when it
 * changed something. The section getters and updateSetting hand out the live object, so changes
 * made by callers are shared at once but reach disk only on the next saveSettings. Failures are
 * printed to standard output and never rethrown.
 */
package com.seltarix.client.helpers;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.Consumer;

public class AppSettings {

    /**
     * Resolved once at class load from the user.home system property; every file path in this
     * class is derived from it.
     */
    private static final String APP_DATA_PATH = Paths.get(System.getProperty("user.home"), ".esigner").toString();
    private static final String SETTINGS_FILE_PATH = Paths.get(APP_DATA_PATH, "settings.json").toString();

    /**
     * Shared by every load and save; INDENT_OUTPUT is enabled in the static block, so the saved
     * file is indented rather than one line.
     */
    private static final ObjectMapper objectMapper = new ObjectMapper();
    /**
     * The single live instance returned to all callers; null only until initialize has assigned
     * it.
     */
    private static Settings currentSettings;

    static {
        objectMapper.enable(SerializationFeature.INDENT_OUTPUT);
        // Runs at class load, so the first access to any member already reads or creates the
        // settings file.
        initialize();
    }

    public static Settings getCurrentSettings() {
        if (currentSettings == null) {
            initialize();
        }
        return currentSettings;
    }

    /**
     * If the section is null, for instance because the JSON held an explicit null for it, a fresh
     * default section is stored and the file is rewritten before the section is returned.
     */
    public static SmartCardSettings getSmartCardSettings() {
        if (currentSettings == null) {
            initialize();
        }
        if (currentSettings.getSmartCardSettings() == null) {
            currentSettings.setSmartCardSettings(new SmartCardSettings());
            saveSettings();
        }
        return currentSettings.getSmartCardSettings();
    }

    public static ServiceSettings getServiceSettings() {
        if (currentSettings == null) {
            initialize();
        }
        if (currentSettings.getServiceSettings() == null) {
            currentSettings.setServiceSettings(new ServiceSettings());
            saveSettings();
        }
        return currentSettings.getServiceSettings();
    }

    public static UISettings getUISettings() {
        if (currentSettings == null) {
            initialize();
        }
        if (currentSettings.getUISettings() == null) {
            currentSettings.setUISettings(new UISettings());
            saveSettings();
        }
        return currentSettings.getUISettings();
    }

    public static SecuritySettings getSecuritySettings() {
        if (currentSettings == null) {
            initialize();
        }
        if (currentSettings.getSecuritySettings() == null) {
            currentSettings.setSecuritySettings(new SecuritySettings());
            saveSettings();
        }
        return currentSettings.getSecuritySettings();
    }

    /**
     * Order matters: the folder must exist before saveSettings can write into it, and validation
     * runs after load or creation so it sees the final object.
     */
    public static void initialize() {
        try {
            Path appDataDir = Paths.get(APP_DATA_PATH);
            if (!Files.exists(appDataDir)) {
                Files.createDirectories(appDataDir);
            }

            File settingsFile = new File(SETTINGS_FILE_PATH);
            if (settingsFile.exists()) {
                // loadSettings catches its own errors and substitutes defaults, so an unreadable
                // file does not reach the catch below; validateSettings then fills the empty audit
                // log path and saves, which overwrites the bad file with defaults.
                loadSettings();
            } else {
                // On first run the file is written twice: here with an empty audit log path, then
                // again by validateSettings after it fills that path in.
                createDefaultSettings();
                saveSettings();
            }

            validateSettings();

        } catch (Exception ex) {
            System.out.println("Error initializing settings: " + ex.getMessage());
            ex.printStackTrace();
            // Reached if the folder cannot be created or another step throws; the defaults stay in
            // memory only, are not validated, and the audit log path stays empty.
            createDefaultSettings();
        }
    }

    private static void loadSettings() {
        try {
            File settingsFile = new File(SETTINGS_FILE_PATH);
            currentSettings = objectMapper.readValue(settingsFile, Settings.class);

            // Jackson returns null rather than throwing when the file holds only the JSON literal
            // null, so this turns that case into the default fallback below.
            if (currentSettings == null) {
                throw new RuntimeException("Failed to deserialize settings");
            }

            System.out.println("Settings loaded successfully");
        } catch (Exception ex) {
            System.out.println("Error loading settings: " + ex.getMessage());
            ex.printStackTrace();
            createDefaultSettings();
        }
    }

    /**
     * Writes the whole object, replacing the file; an IOException is only printed, so callers
     * cannot tell whether the write succeeded.
     */
    public static void saveSettings() {
        try {
            if (currentSettings == null) {
                System.out.println("Cannot save null settings");
                return;
            }

            File settingsFile = new File(SETTINGS_FILE_PATH);
            objectMapper.writeValue(settingsFile, currentSettings);

            System.out.println("Settings saved successfully");
        } catch (IOException e) {
            System.out.println("Error saving settings: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Replaces the shared instance entirely, so objects earlier obtained from the section getters
     * no longer belong to the current settings.
     */
    private static void createDefaultSettings() {
        currentSettings = new Settings();

        currentSettings.setWebSocketUrl("http://sign-service.example:8080/signhub");
        currentSettings.setRootCertVersion("1");

        currentSettings.setServiceSettings(new ServiceSettings());

        currentSettings.setSmartCardSettings(new SmartCardSettings());

        currentSettings.setUISettings(new UISettings());

        currentSettings.setSecuritySettings(new SecuritySettings());

        System.out.println("Default settings created");
    }

    /**
     * Each check repairs one field in place and sets needsSave, so the file is written at most
     * once per call and not at all when nothing was wrong.
     */
    private static void validateSettings() {
        boolean needsSave = false;

        if (currentSettings == null) {
            // Returns without saving, so defaults created here exist only in memory.
            createDefaultSettings();
            return;
        }

        if (currentSettings.getWebSocketUrl() == null || currentSettings.getWebSocketUrl().isEmpty()) {
            currentSettings.setWebSocketUrl("http://sign-service.example:8080/signhub");
            needsSave = true;
        }

        if (currentSettings.getRootCertVersion() == null) {
            currentSettings.setRootCertVersion("1");
            needsSave = true;
        }

        if (currentSettings.getServiceSettings() == null) {
            currentSettings.setServiceSettings(new ServiceSettings());
            needsSave = true;
        } else {
            ServiceSettings ss = currentSettings.getServiceSettings();

            // Accepts only the valid TCP port range 1 to 65535; 0, negatives and 70000 all become
            // 8765.
            if (ss.getWebSocketPort() <= 0 || ss.getWebSocketPort() > 65535) {
                ss.setWebSocketPort(8765);
                needsSave = true;
            }

            if (ss.getLogLevel() == null || ss.getLogLevel().isEmpty()) {
                ss.setLogLevel("Information");
                needsSave = true;
            }

            if (ss.getAllowedOrigins() == null || ss.getAllowedOrigins().length == 0) {
                // An empty or missing origin list becomes a single wildcard entry.
                ss.setAllowedOrigins(new String[]{"*"});
                needsSave = true;
            }

            if (ss.getServiceName() == null || ss.getServiceName().isEmpty()) {
                ss.setServiceName("ESigner Service");
                needsSave = true;
            }

            if (ss.getServiceDescription() == null || ss.getServiceDescription().isEmpty()) {
                ss.setServiceDescription("Digital signature service with WebSocket support");
                needsSave = true;
            }
        }

        if (currentSettings.getSmartCardSettings() == null) {
            currentSettings.setSmartCardSettings(new SmartCardSettings());
            needsSave = true;
        } else {
            SmartCardSettings scs = currentSettings.getSmartCardSettings();

            if (scs.getDefaultTimeout() <= 0) {
                scs.setDefaultTimeout(90000);
                needsSave = true;
            }

            if (scs.getRetryAttempts() <= 0) {
                scs.setRetryAttempts(3);
                needsSave = true;
            }

            if (scs.getCardDetectionInterval() <= 0) {
                scs.setCardDetectionInterval(2000);
                needsSave = true;
            }

            if (scs.getPreferredReader() == null) {
                // Only null is replaced; an empty string is kept as a valid value.
                scs.setPreferredReader("");
                needsSave = true;
            }
        }

        if (currentSettings.getUISettings() == null) {
            currentSettings.setUISettings(new UISettings());
            needsSave = true;
        } else {
            UISettings ui = currentSettings.getUISettings();

            if (ui.getTheme() == null || ui.getTheme().isEmpty()) {
                ui.setTheme("Light");
                needsSave = true;
            }

            if (ui.getLanguage() == null || ui.getLanguage().isEmpty()) {
                ui.setLanguage("tr-TR");
                needsSave = true;
            }

            if (ui.getWindowWidth() <= 0) {
                ui.setWindowWidth(800);
                needsSave = true;
            }

            if (ui.getWindowHeight() <= 0) {
                ui.setWindowHeight(600);
                needsSave = true;
            }
        }

        if (currentSettings.getSecuritySettings() == null) {
            currentSettings.setSecuritySettings(new SecuritySettings());
            needsSave = true;
        } else {
            SecuritySettings sec = currentSettings.getSecuritySettings();

            if (sec.getSessionTimeout() <= 0) {
                sec.setSessionTimeout(3600000);
                needsSave = true;
            }

            if (sec.getMaxPinAttempts() <= 0) {
                sec.setMaxPinAttempts(3);
                needsSave = true;
            }

            if (sec.getAuditLogPath() == null || sec.getAuditLogPath().isEmpty()) {
                // Builds the path from the data folder, so with defaults the audit log sits next
                // to settings.json.
                sec.setAuditLogPath(Paths.get(APP_DATA_PATH, "audit.log").toString());
                needsSave = true;
            }

            if (sec.getMinPinLength() <= 0) {
                sec.setMinPinLength(4);
                needsSave = true;
            }

            // Runs after the minimum check so it compares against a positive minimum. Example: min
            // 10, max 6 resets max to 10, never below the minimum.
            if (sec.getMaxPinLength() <= 0 || sec.getMaxPinLength() < sec.getMinPinLength()) {
                // With a minimum of 4 and a maximum of 0, this sets max(8, 4) = 8.
                sec.setMaxPinLength(Math.max(8, sec.getMinPinLength()));
                needsSave = true;
            }
        }

        if (needsSave) {
            saveSettings();
        }
    }

    /**
     * Re-reads the file without the folder and existence checks of initialize; a missing file
     * makes loadSettings fall back to defaults, and validateSettings then saves them, recreating
     * the file if the folder exists.
     */
    public static void reloadSettings() {
        loadSettings();
        validateSettings();
    }

    /**
     * Saves without validating, so the written defaults carry an empty audit log path until the
     * next validateSettings run.
     */
    public static void resetToDefaults() {
        createDefaultSettings();
        saveSettings();
    }

    /**
     * The action edits the live object, then validation runs before saving, so an invalid change
     * is corrected before it is written; setting the port to 70000 saves 8765. If the action
     * throws, its partial changes stay in memory unsaved.
     */
    public static void updateSetting(Consumer<Settings> updateAction) {
        try {
            if (currentSettings == null) {
                initialize();
            }

            updateAction.accept(currentSettings);
            validateSettings();
            saveSettings();

        } catch (Exception ex) {
            System.out.println("Error updating setting: " + ex.getMessage());
            ex.printStackTrace();
        }
    }

    public static String getSettingsFilePath() {
        return SETTINGS_FILE_PATH;
    }

    public static String getAppDataPath() {
        return APP_DATA_PATH;
    }

    public static boolean settingsFileExists() {
        return new File(SETTINGS_FILE_PATH).exists();
    }

    /**
     * The backup name is fixed, and Files.copy without a replace option throws if the target
     * exists, so a second backup returns false, as does a missing settings file.
     */
    public static boolean backupSettings() {
        try {
            String backupPath = SETTINGS_FILE_PATH + ".backup";
            Files.copy(Paths.get(SETTINGS_FILE_PATH), Paths.get(backupPath));
            System.out.println("Settings backup created: " + backupPath);
            return true;
        } catch (Exception ex) {
            System.out.println("Error creating settings backup: " + ex.getMessage());
            return false;
        }
    }
}
