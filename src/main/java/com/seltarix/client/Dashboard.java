/*
 * Builds and runs the main window of a smart-card signing client: a five-tab Swing frame with a
 * status bar, whose buttons start network, card and file work and report back through dialogs and
 * labels. Slow work runs on a cached thread pool, and results return to the event dispatch thread
 * through SwingUtilities.invokeLater; the public methods near the end take that same hop before
 * touching components. The handlers share the downloaded SignParameter, the PIN typed on the
 * on-screen keypad, the SmartCardManager, the executor and a cleanup flag. A sign runs in this
 * order: main builds the frame and calls dashboardLoad, which connects the WebSocket and loads
 * terminals; a six-digit code requests parameters; completeDownload stores them; four or more PIN
 * digits enable signing; and signButtonClick hands the result to WebSocketHelper. Quitting from
 * the close button, keyboard shortcuts, the menus or the macOS Dock all go through one
 * confirmation dialog, then cleanup and System.exit.
 */
package com.seltarix.client;

import com.google.gson.Gson;
import com.seltarix.client.constants.AppConstants;
import com.seltarix.client.dtos.CompleteSign;
import com.seltarix.client.dtos.FunctionResultWithData;
import com.seltarix.client.dtos.SignParameter;
import com.seltarix.client.helpers.AppSettings;
import com.seltarix.client.helpers.WebSocketHelper;
import com.seltarix.client.logger.LogEntry;
import com.seltarix.client.logger.LogManager;
import com.seltarix.client.logger.Logger;
import com.seltarix.client.signengine.ISignEngine;
import com.seltarix.client.signengine.SignEngineHelper;
import com.seltarix.client.signengine.SmartCardManager;
import com.seltarix.client.ui.AboutPanel;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.RenderingHints;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * PD Signer Client Dashboard with macOS-style UI - Java Swing Version
 */
public class Dashboard extends JFrame {

    /**
     * Shared accent colour, built from the RGB parts in AppConstants. The tab background, status
     * bar, main buttons, the about label and the gradient of the drawn fallback icon all use it.
     */
    private static final Color PRIMARY_COLOR = new Color(AppConstants.COLOR_PRIMARY_R, AppConstants.COLOR_PRIMARY_G,
            AppConstants.COLOR_PRIMARY_B);

    // Main UI Components
    private JTabbedPane tabControl;
    /**
     * One panel per tab. The create* methods fill these fields in initializeComponent, and each
     * must exist before its addTab call there.
     */
    private JPanel mainPanel, signPanel, logPanel, settingsPanel, aboutPanel;
    /**
     * statusLabel holds the bottom-left message written by updateStatusMessage. The two connection
     * fields are the coloured dot and its text on the right, and both are set only through
     * updateConnectionStatus.
     */
    private JLabel statusLabel, connectionStatusLabel, connectionStatusIndicator;

    // Connection Status Labels
    private JLabel serverConnectionLabel, appConnectionLabel, smartCardLabel, certificateLabel, licenseFileLabel,
            applicationVersionLabel, aboutUsVersionLabel;
    /**
     * Fixed captions beside the value labels above. Only the value labels change at runtime.
     */
    private JLabel serverConnectionTitle, appConnectionTitle, smartCardTitle, certificateTitle, licenseFileTitle,
            applicationVersionTitle;

    // Signing Components
    private JTextField digitKeyTextBox;
    /**
     * Disabled while a parameter download or a sign is in progress, through setDownloadState and
     * setSigningState.
     */
    private JButton downloadButton;
    /**
     * Indeterminate bar shared by downloading and signing, so whichever state ends first hides it.
     */
    private JProgressBar signProgressBar;
    /**
     * Its model is replaced with the real terminal names whenever terminals are listed. The
     * selected index is the slot number passed to SmartCardManager.initSmartCardManager.
     */
    private JComboBox<String> slotComboBox;
    /**
     * Built in createPinButtons, which the constructor calls after initializeComponent;
     * enablePinButtons walks its children.
     */
    private JPanel pinButtonsPanel;
    /**
     * Shows one bullet per entered digit and never the digits themselves.
     */
    private JLabel pinDisplayLabel;
    /**
     * Enabled by updatePinDisplay only when a parameter is loaded and the PIN has at least four
     * digits.
     */
    private JButton signButton;

    // File Management
    private JListBox<String> signedFilesListBox;
    /**
     * Holder for the keypad. createSignPanel creates it empty and createPinButtons adds the grid,
     * so that order of calls is required.
     */
    private JPanel pinGroup;

    // Logging
    private JListBox<LogEntry> logListBox;

    // Settings
    private JComboBox<String> serverOptionCombobox, startOptionCombobox;

    // Business Logic
    private MainController controller; // Optional
    /**
     * Stopped, shut down and set to null in cleanup; after that, handlers that read it fail.
     */
    private ESignerService eSignerService; // Direct dependency
    /**
     * Null until a successful download in completeDownloadInternal. resetForNextOperation sets it
     * back to null after a successful sign, and signButtonClick refuses to start while it is null.
     */
    private SignParameter parameter = null;
    /**
     * Null until completeVersionControlInternal or the refresh button assigns it. While it is
     * null, slot changes are ignored and refreshTerminalsInternal does nothing.
     */
    private SmartCardManager smartCard = null;
    /**
     * Filled only by the keypad handlers, capped at six characters, and emptied after a successful
     * sign or by the C key.
     */
    private String currentPin = "";

    // Threading
    private ExecutorService executor = Executors.newCachedThreadPool();
    private String toBeSignedFilesPath = Paths.get(System.getProperty("user.dir"), "ToBeSigned").toString();
    /**
     * Folder listed by loadSignedFiles and used to resolve a double-clicked name. With a working
     * directory of /opt/app it is /opt/app/Signed.
     */
    private String signedFilesPath = Paths.get(System.getProperty("user.dir"), "Signed").toString();

    // Shutdown management
    private volatile boolean isCleanupDone = false;

    // System tray icon that shows desktop notifications, made on first use
    private TrayIcon notificationIcon;

    /**
     * Constructor for Dashboard
     * 
     * @param eSignerService Required service dependency - ensures proper service
     *                       access
     */
    public Dashboard(ESignerService eSignerService) {
        // Store the service reference first
        this.eSignerService = eSignerService;

        // Setup macOS integration before components
        setupMacProperties();

        // Initialize UI components
        initializeComponent();
        // Must follow initializeComponent, because it adds the keypad to pinGroup, which
        // createSignPanel creates there.
        createPinButtons();

        // Set default settings
        serverOptionCombobox.setSelectedIndex(0);
        // The server box has a single entry; it is selected and then locked so it cannot be
        // changed.
        serverOptionCombobox.setEnabled(false);

        // Set application version
        String version = this.getClass().getPackage().getImplementationVersion();
        // getImplementationVersion reads the jar manifest and returns null when there is none, for
        // example when run from class folders, so a fixed version is shown instead.
        if (version == null)
            version = "1.0.8.0";
        // The same version text goes to the home tab value and the about tab heading; a version of
        // 2.1.0 makes the heading end in v2.1.0.
        applicationVersionLabel.setText(version);
        aboutUsVersionLabel.setText("PD Signer Client v" + version);

        // Setup shutdown listener
        addWindowListener(new WindowAdapter() {
            // Because the default close operation is DO_NOTHING_ON_CLOSE, the close button only
            // reaches this listener and the window stays open unless the dialog is confirmed.
            @Override
            public void windowClosing(WindowEvent e) {
                // Opens the same Yes/No confirmation used by the menus and shortcuts.
                dashboardFormClosing();
            }

            // windowClosed fires after dispose, for example from safeCloseInternal, which does not
            // go through performApplicationShutdown.
            @Override
            public void windowClosed(WindowEvent e) {
                // Releases resources when the frame was disposed without the shutdown path; the
                // flag check inside prevents a second run.
                dashboardFormClosed();
            }
        });
    }

    // Sets macOS system properties and handlers before UI initialization
    private void setupMacProperties() {
        // System properties for macOS
        System.setProperty("apple.laf.useScreenMenuBar", "true");
        // These apple.* keys are read by the macOS Java runtime and have no effect on other
        // systems.
        System.setProperty("apple.awt.application.name", "PD Signer Client");
        System.setProperty("apple.awt.application.appearance", "system");
        // Allows the native full-screen window mode on macOS.
        System.setProperty("apple.awt.enableFullScreenWindow", "true");
        // The macOS application API is reached by reflection so the class loads and runs where
        // that API is absent.
        try {
            // On other systems, or where the class cannot be loaded or accessed, this throws and
            // the catch below only prints a message.
            Class<?> applicationClass = Class.forName("com.apple.eawt.Application");
            // getApplication is static, hence the null target.
            Object application = applicationClass.getMethod("getApplication").invoke(null);
            // Routes the system About menu entry to the about tab.
            setupMacAboutHandler(application, applicationClass);
            // Routes system quit requests to the confirmation dialog.
            setupMacQuitHandler(application, applicationClass);
        } catch (Exception e) {
            // Any failure here only disables macOS integration; the window still opens.
            System.err.println("Mac integration not available: " + e.getMessage());
        }
    }

    /**
     * Registers a dynamic proxy as the about handler, so no compile-time dependency on the macOS
     * classes is needed.
     */
    private void setupMacAboutHandler(Object application, Class<?> applicationClass) {
        // Class lookup, proxy creation and registration all happen inside this try, so a failure
        // at any step is reported the same way.
        try {
            Class<?> aboutHandlerClass = Class.forName("com.apple.eawt.AboutHandler");
            // The proxy implements the single handler interface through an invocation handler
            // lambda.
            Object aboutHandler = Proxy.newProxyInstance(
                    aboutHandlerClass.getClassLoader(),
                    new Class[] { aboutHandlerClass },
                    (proxy, method, args) -> {
                        // Only the handleAbout call is acted on; every other call reaching the
                        // proxy returns null.
                        if ("handleAbout".equals(method.getName())) {
                            // The system calls the handler off the event dispatch thread, so tab
                            // changes are queued onto it.
                            SwingUtilities.invokeLater(() -> {
                                // Index 4 is the about tab because it is the fifth addTab call in
                                // initializeComponent; reordering tabs changes this target.
                                tabControl.setSelectedIndex(4); // About tab
                                this.toFront();
                            });
                        }
                        // The handler methods return void, so null is returned.
                        return null;
                    });
            // setAboutHandler is looked up by name with the handler interface as its parameter
            // type.
            applicationClass.getMethod("setAboutHandler", aboutHandlerClass)
                    .invoke(application, aboutHandler);
        } catch (Exception e) {
            // Failure only leaves the default About behaviour in place.
            System.err.println("Could not set Mac about handler: " + e.getMessage());
        }
    }

    /**
     * Same proxy technique as the about handler, applied to the quit request.
     */
    private void setupMacQuitHandler(Object application, Class<?> applicationClass) {
        try {
            // Set up the quit handler to override the default
            Class<?> quitHandlerClass = Class.forName("com.apple.eawt.QuitHandler");

            // The proxy is registered below with setQuitHandler.
            Object quitHandler = Proxy.newProxyInstance(
                    quitHandlerClass.getClassLoader(),
                    new Class[] { quitHandlerClass },
                    (proxy, method, args) -> {
                        // Quit requests from the system menu or the dock are routed to the same
                        // confirmation dialog as the window close button. The dialog decides:
                        // Yes exits through System.exit, and No cancels the system's quit request
                        // through its QuitResponse, so later quits, logout or shutdown go on.
                        if ("handleQuitRequestWith".equals(method.getName())) {
                            // Called when Cmd+Q is pressed or Quit is selected from the Dock menu
                            SwingUtilities.invokeLater(() -> {
                                // The dialog is modal. On Yes, performApplicationShutdown calls
                                // System.exit and the code below never runs.
                                dashboardFormClosing();

                                // performQuit is not called; reached only when the quit was declined
                                try {
                                    // In handleQuitRequestWith the second argument is the
                                    // QuitResponse; the length check guards against a call that
                                    // carries fewer arguments.
                                    if (args != null && args.length > 1) {
                                        // args[1] should be the QuitResponse
                                        Object quitResponse = args[1];
                                        // Looks up cancelQuit by class name and invokes it
                                        // reflectively on the response object.
                                        Class.forName("com.apple.eawt.QuitResponse")
                                                .getMethod("cancelQuit").invoke(quitResponse);
                                    }
                                } catch (Exception e) {
                                    // If cancelling fails, the warning is the only trace.
                                    Logger.warning("Could not handle QuitResponse: " + e.getMessage());
                                }
                            });
                        }
                        // The interface methods return void.
                        return null;
                    });

            // Installing the handler makes the system send Quit requests here.
            applicationClass.getMethod("setQuitHandler", quitHandlerClass)
                    .invoke(application, quitHandler);
            // Logged only after setQuitHandler returned without an exception.
            Logger.info("Mac quit handler installed successfully");

        } catch (Exception e) {
            // Without the handler, a system quit request does not pass through the confirmation
            // dialog.
            Logger.warning("Could not set Mac quit handler: " + e.getMessage());
        }
    }

    // Mac-specific menu setup
    private void setupMacMenus() {
        // os.name is lowercased and searched for "mac", so any macOS name matches and other
        // systems skip the menu bar entirely.
        if (System.getProperty("os.name").toLowerCase().contains("mac")) {
            // Any exception while building the menus is caught and logged below.
            try {
                // Create native-style menus for Mac
                JMenuBar menuBar = new JMenuBar();

                // File menu
                JMenu fileMenu = new JMenu("Dosya");
                // Quit item bound to Command+Q.
                JMenuItem quitItem = new JMenuItem("Çıkış");
                // META_DOWN_MASK is the Command key on macOS.
                quitItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Q, KeyEvent.META_DOWN_MASK));
                // Quit goes through the confirmation dialog rather than exiting directly.
                quitItem.addActionListener(e -> dashboardFormClosing());
                // The file menu holds only the quit item.
                fileMenu.add(quitItem);
                // The file menu is added first, so it is the leftmost menu.
                menuBar.add(fileMenu);

                // Window menu
                JMenu windowMenu = new JMenu("Pencere");
                // Minimise item bound to Command+M.
                JMenuItem minimizeItem = new JMenuItem("Küçült");
                // Command+M, matching the usual macOS minimise shortcut.
                minimizeItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_M, KeyEvent.META_DOWN_MASK));
                // ICONIFIED minimises the frame; toFrontInternal reverses it with NORMAL.
                minimizeItem.addActionListener(e -> setState(JFrame.ICONIFIED));
                // Close item bound to Command+W.
                JMenuItem closeItem = new JMenuItem("Kapat");
                // Command+W, matching the usual macOS close shortcut.
                closeItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_W, KeyEvent.META_DOWN_MASK));
                // Closing the window means quitting, so this also asks for confirmation.
                closeItem.addActionListener(e -> dashboardFormClosing());
                // Minimise is listed first in the window menu.
                windowMenu.add(minimizeItem);
                // A separator divides minimise from close.
                windowMenu.addSeparator();
                // Close is the last item of the window menu.
                windowMenu.add(closeItem);
                // The window menu sits to the right of the file menu.
                menuBar.add(windowMenu);

                // With apple.laf.useScreenMenuBar set to true, this bar is shown in the screen's
                // top menu bar instead of inside the window.
                setJMenuBar(menuBar);

            } catch (Exception e) {
                // Menu setup failures are logged and the window still works.
                Logger.warning("Could not setup Mac menus: " + e.getMessage());
            }
        }
    }

    /**
     * Set application icons for different sizes
     */
    private void setupApplicationIcon() {
        // Tries three sources in order: sized resource files, then one base image scaled up and
        // down, then an icon drawn in code. A later source is used only if the earlier ones gave
        // nothing.
        try {
            // Collects icons from smallest to largest, so the last entry is the largest;
            // setupMacDockIcon depends on that.
            List<Image> iconImages = new ArrayList<>();

            // Try to load multiple icon sizes
            String[] iconSizes = { "16", "32", "48", "64", "128", "256", "512" };
            // File names are built as /icons/app-icon-<size>.png, for example
            // /icons/app-icon-32.png.
            String iconBaseName = "/icons/app-icon";

            // Load icons at different sizes
            for (String size : iconSizes) {
                // Missing files return null and are skipped, so any subset of sizes is accepted.
                Image icon = loadIconFromResources(iconBaseName + "-" + size + ".png");
                // Only loaded images are collected, so the list order stays smallest to largest.
                if (icon != null) {
                    // If sizes 16, 32 and 48 are found, the list holds three images.
                    iconImages.add(icon);
                }
            }

            // If no specific sizes found, try single large icon
            if (iconImages.isEmpty()) {
                // Fallback used only when none of the sized files exist.
                Image singleIcon = loadIconFromResources("/icons/app-icon.png");
                // If this base image is also missing, the drawn icon below is used.
                if (singleIcon != null) {
                    // The original image goes first, followed by nine scaled copies, ten entries
                    // in all.
                    iconImages.add(singleIcon);

                    // Create scaled versions
                    iconImages.addAll(createScaledIcons(singleIcon));
                }
            }

            // If still no icon, create a default one
            if (iconImages.isEmpty()) {
                // The drawn 128-pixel icon is the last resort.
                Image defaultIcon = createDefaultIcon();
                // createDefaultIcon returns null if drawing failed.
                if (defaultIcon != null) {
                    // The drawn icon plus its nine scaled copies gives ten entries.
                    iconImages.add(defaultIcon);
                    iconImages.addAll(createScaledIcons(defaultIcon));
                }
            }

            // If every source failed, no icon is set and the platform default stays.
            if (!iconImages.isEmpty()) {
                // Set the icon images for the frame
                setIconImages(iconImages);

                // The count is the number of list entries, including scaled copies.
                Logger.info("Application icons set successfully (" + iconImages.size() + " sizes)");

                // Additional Mac-specific dock icon handling
                setupMacDockIcon(iconImages);
            }

        } catch (Exception e) {
            // Reached when an unexpected exception occurs while loading; it tries once more with
            // the drawn icon only.
            Logger.warning("Could not set application icon: " + e.getMessage());

            // Try to create and set a default icon
            try {
                // A fresh drawn icon is tried here, independent of whatever the failed attempt
                // produced.
                Image defaultIcon = createDefaultIcon();
                // A null result means drawing also failed and nothing is set.
                if (defaultIcon != null) {
                    // A single icon is set here, not a list of sizes.
                    setIconImage(defaultIcon);
                    // Wrapped in a one-element list because setupMacDockIcon takes the last entry
                    // of a list.
                    setupMacDockIcon(Collections.singletonList(defaultIcon));
                }
            } catch (Exception ex) {
                // Both the loading and the fallback have failed at this point.
                Logger.error("Could not set default icon: " + ex.getMessage());
            }
        }
    }

    /**
     * Initialize all UI components
     */
    private void initializeComponent() {
        // Basic form setup
        setTitle("PD Signer Client");
        // The close button must not close the window on its own; windowClosing asks for
        // confirmation first.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        // Icons are set before sizing, so they are ready when the frame is first shown.
        setupApplicationIcon();

        // Responsive window size
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        // Width is 800 or 80% of the screen width, whichever is smaller; on a 1280-pixel-wide
        // screen that is 800, on a 900-pixel one it is 720.
        int width = Math.min(800, (int) (screenSize.width * 0.8));
        // Height follows the same rule: a 700-pixel-high screen gives min(600, 560) = 560.
        int height = Math.min(600, (int) (screenSize.height * 0.8));
        // Fixed size from the two values above, instead of pack.
        setSize(width, height);
        // A null reference centres the frame on the screen.
        setLocationRelativeTo(null);

        // Re-apply the current look and feel
        try {
            // Setting the current look and feel again leaves it unchanged.
            UIManager.setLookAndFeel(UIManager.getLookAndFeel());
        } catch (Exception e) {
            // Failure only prints a message; the UI is built regardless.
            System.err.println("Could not set look and feel: " + e.getMessage());
        }

        // Create tabbed pane with modern styling
        tabControl = new JTabbedPane();

        // Create all panels
        createMainPanel();
        // Creates pinGroup, which createPinButtons fills later in the constructor.
        createSignPanel();
        // Builds the log list whose data refreshLogs loads when the log tab is opened.
        createLogPanel();
        // Creates both settings combo boxes, which the constructor adjusts afterwards.
        createSettingsPanel();
        // Creates aboutUsVersionLabel, which the constructor overwrites with the version.
        createAboutPanel();

        // loadIcon returns null for a missing resource, and addTab accepts a null icon, so tabs
        // still appear.
        Icon homeIcon = loadIcon("/icons/home.png");
        // Icon for the signing tab.
        Icon signIcon = loadIcon("/icons/sign.png");
        // Icon for the log tab.
        Icon logIcon = loadIcon("/icons/log.png");
        // Icon for the settings tab.
        Icon settingsIcon = loadIcon("/icons/settings.png");
        // Icon for the about tab.
        Icon aboutIcon = loadIcon("/icons/about.png");

        // Add tabs with Turkish names
        tabControl.addTab("Anasayfa", homeIcon, mainPanel);
        // The order of these calls fixes tab indexes 0 to 4, which getTabName and the about
        // handler depend on.
        tabControl.addTab("İmzala", signIcon, signPanel);
        // Index 2: selecting it makes tabControlSelectedIndexChanged reload the logs.
        tabControl.addTab("Loglar", logIcon, logPanel);
        // Index 3, the settings tab.
        tabControl.addTab("Ayarlar", settingsIcon, settingsPanel);
        // Index 4, the tab the macOS About menu switches to.
        tabControl.addTab("Hakkımızda", aboutIcon, aboutPanel);

        // Style the tabs for Mac
        tabControl.setFont(new Font("Segoe UI", Font.BOLD, 14));
        // Places the tabs along the top edge.
        tabControl.setTabPlacement(JTabbedPane.TOP);

        // Mac-style tab appearance
        tabControl.setForeground(Color.DARK_GRAY);
        // Whether the background colour is visible depends on the look and feel.
        tabControl.setBackground(PRIMARY_COLOR);

        // Apply Mac-style UI properties
        UIManager.put("TabbedPane.selected", new Color(200, 200, 255));
        // UIManager values are global defaults, read when a component's UI delegate is installed,
        // so they do not restyle tabControl, which already exists.
        UIManager.put("TabbedPane.contentAreaColor", Color.WHITE);

        // Layout
        setupLayout();

        // Installs the macOS menu bar; on other systems it does nothing.
        setupMacMenus();

        // Global keyboard shortcuts
        setupKeyboardShortcuts();

        // Event handlers
        tabControl.addChangeListener(e -> tabControlSelectedIndexChanged());
    }

    /**
     * Resolves the path against the classpath; the leading slash makes it absolute rather than
     * relative to this class's package.
     */
    private static Icon loadIcon(String path) {
        // getResource returns null when the resource does not exist.
        URL iconURL = Dashboard.class.getResource(path);
        System.out.println("Icon path: " + path);
        System.out.println("Icon URL: " + iconURL); // <-- debug
        // Returns null rather than an empty icon when the resource is missing.
        return iconURL != null ? new ImageIcon(iconURL) : null;
    }

    /**
     * Set up macOS dock menu with standard options
     */
    private void setupMacDockMenu(Object application, Class<?> applicationClass) {
        // Called only from setupMacDockIcon, which passes in the reflectively obtained application
        // object.
        try {
            // Create a popup menu for the dock
            PopupMenu dockMenu = new PopupMenu();

            // Add "Show PD Signer" option
            MenuItem showMenuItem = new MenuItem("PD Signer'ı Göster");
            // The Dock menu handler is an AWT listener; the window changes are queued onto the
            // event dispatch thread.
            showMenuItem.addActionListener(e -> {
                // Queued onto the event dispatch thread before the window is touched.
                SwingUtilities.invokeLater(() -> {
                    // toFront is overridden in this class to take the EDT hop and un-minimise
                    // itself.
                    this.toFront();
                    // setVisible and NORMAL restore a hidden or minimised frame.
                    this.setVisible(true);
                    // NORMAL undoes a minimise done through the window menu.
                    this.setState(JFrame.NORMAL);
                });
            });

            // Add "Quit" option
            MenuItem quitMenuItem = new MenuItem("Çıkış");
            // Dock Quit uses the same confirmation as every other quit path.
            quitMenuItem.addActionListener(e -> {
                SwingUtilities.invokeLater(() -> {
                    // Shows the confirmation dialog on the event dispatch thread.
                    dashboardFormClosing();
                });
            });

            // Add items to dock menu
            dockMenu.add(showMenuItem);
            // A separator divides the two entries.
            dockMenu.addSeparator();
            // The Dock menu holds exactly these two entries.
            dockMenu.add(quitMenuItem);

            // Set the dock menu
            applicationClass.getMethod("setDockMenu", PopupMenu.class)
                    .invoke(application, dockMenu);

            // Logged only after setDockMenu returned normally.
            Logger.info("macOS dock menu set successfully");

        } catch (Exception e) {
            // Logged at debug level only; a missing Dock menu has no other effect.
            Logger.debug("Could not set macOS dock menu: " + e.getMessage());
        }
    }

    /**
     * Set macOS dock icon
     */
    private void setupMacDockIcon(List<Image> iconImages) {
        // Only macOS has a Dock, so other systems return at once.
        if (!System.getProperty("os.name").toLowerCase().contains("mac")) {
            return;
        }

        // Callers pass a non-empty list, so the index below is at least zero.
        try {
            // Use the last icon in the list for the dock
            Image dockIcon = iconImages.get(iconImages.size() - 1);

            // Use reflection to access Mac-specific APIs
            Class<?> applicationClass = Class.forName("com.apple.eawt.Application");
            // Fetches the shared application object the same way as setupMacProperties.
            Object application = applicationClass.getMethod("getApplication").invoke(null);

            // Set dock icon
            applicationClass.getMethod("setDockIconImage", Image.class)
                    .invoke(application, dockIcon);

            // Logged only after setDockIconImage returned normally.
            Logger.info("macOS dock icon set successfully");

            // Also try to set dock menu
            setupMacDockMenu(application, applicationClass);

        } catch (Exception e) {
            // On failure the Dock keeps its default icon and no Dock menu is added.
            Logger.warning("Could not set macOS dock icon: " + e.getMessage());
        }
    }

    /**
     * Load icon from application resources
     */
    private Image loadIconFromResources(String resourcePath) {
        // Tries three ways to find the resource; the first that succeeds wins, and null means none
        // found it.
        try {
            // Try from application classpath (for packaged apps)
            InputStream iconStream = this.getClass().getResourceAsStream(resourcePath);
            // getResourceAsStream returns null when the resource is absent, which moves on to the
            // next lookup.
            if (iconStream != null) {
                // ImageIO.read returns null for data it cannot decode, so an unreadable file also
                // counts as not found.
                BufferedImage bufferedImage = ImageIO.read(iconStream);
                // Closes the stream once the image is read.
                iconStream.close();
                return bufferedImage;
            }

            // Try as a resource URL
            URL iconUrl = this.getClass().getResource(resourcePath);
            // URL lookup for the same path.
            if (iconUrl != null) {
                return ImageIO.read(iconUrl);
            }

            // Try from ClassLoader system resources
            iconStream = ClassLoader.getSystemResourceAsStream(resourcePath.substring(1)); // Remove leading slash
            // The system class loader takes names without a leading slash, so /icons/app-icon.png
            // was looked up as icons/app-icon.png.
            if (iconStream != null) {
                BufferedImage bufferedImage = ImageIO.read(iconStream);
                iconStream.close();
                return bufferedImage;
            }

            // Every lookup missed, so callers move to their next fallback.
            return null;

        } catch (IOException e) {
            // Read failures are logged at debug level and treated like a missing file.
            Logger.debug("Could not load icon from " + resourcePath + ": " + e.getMessage());
            return null;
        }
    }

    /**
     * Create a default application icon programmatically
     */
    private Image createDefaultIcon() {
        // Draws the fallback icon in memory so the window always has a chance of getting an icon
        // even with no resources bundled.
        try {
            // All coordinates below are in a 128 by 128 pixel square.
            int size = 128; // Base size for the icon
            // ARGB keeps the area outside the rounded square transparent.
            BufferedImage icon = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
            // A graphics context on the new image; it is disposed once drawing ends.
            Graphics2D g2d = icon.createGraphics();

            // Enable antialiasing
            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            // Text anti-aliasing smooths the drawn letters.
            g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

            // Create modern gradient background
            GradientPaint gradient = new GradientPaint(
                    0, 0, PRIMARY_COLOR,
                    size, size, new Color(30, 60, 150));
            // The gradient runs diagonally from the accent colour at the top-left to a darker blue
            // at the bottom-right.
            g2d.setPaint(gradient);

            // Draw rounded rectangle background
            int padding = 8;
            // A padding of 8 gives a 112-pixel square starting at (8, 8) with 16-pixel corner
            // arcs.
            g2d.fillRoundRect(padding, padding, size - (padding * 2), size - (padding * 2), 16, 16);

            // Add subtle border
            g2d.setColor(new Color(255, 255, 255, 100));
            // A 2-pixel stroke draws the half-transparent white outline.
            g2d.setStroke(new BasicStroke(2));
            // The outline uses the same rectangle and corner arcs as the fill.
            g2d.drawRoundRect(padding, padding, size - (padding * 2), size - (padding * 2), 16, 16);

            // Draw "PD" text
            g2d.setColor(Color.WHITE);
            // 48-point bold text sized to fit the 112-pixel square.
            Font font = new Font("SansSerif", Font.BOLD, 48);
            // The font must be set before getFontMetrics so the measurements match what is drawn.
            g2d.setFont(font);

            // Metrics are taken after setFont so they describe the font actually drawn.
            FontMetrics fm = g2d.getFontMetrics();
            // The two letters drawn in the middle of the icon.
            String text = "PD";
            // Used to centre the text horizontally.
            int textWidth = fm.stringWidth(text);
            // Full line height, used to centre the text vertically.
            int textHeight = fm.getHeight();

            // Horizontal centring: a text 60 pixels wide starts at x = (128 - 60) / 2 = 34.
            int x = (size - textWidth) / 2;
            // drawString places text by its baseline, so the ascent is added to the centred top
            // edge; a height of 57 and ascent of 45 give y = 35 + 45 = 80.
            int y = (size - textHeight) / 2 + fm.getAscent();
            // Draws the text at the baseline computed above.
            g2d.drawString(text, x, y);

            // Add document icon in top-right corner
            g2d.setColor(new Color(255, 255, 255, 180));
            // 20-pixel page shape in the top-right corner.
            int docSize = 20;
            // 12 pixels from the right edge: x = 128 - 20 - 12 = 96, so it spans x 96 to 116.
            int docX = size - docSize - 12;
            // 12 pixels from the top edge.
            int docY = 12;

            // Draw document shape
            g2d.fillRect(docX, docY, docSize, docSize);
            // The page outline is drawn in the accent colour over the white fill.
            g2d.setColor(PRIMARY_COLOR);
            // Same rectangle as the fill, so the outline encloses it.
            g2d.drawRect(docX, docY, docSize, docSize);

            // Add lines to document
            g2d.setStroke(new BasicStroke(1));
            // The lower line sits 6 pixels above the page bottom (y 26) and runs from x 99 to 113.
            g2d.drawLine(docX + 3, docY + docSize - 6, docX + docSize - 3, docY + docSize - 6);
            // The upper line sits 4 pixels above the lower one, at y 22.
            g2d.drawLine(docX + 3, docY + docSize - 10, docX + docSize - 3, docY + docSize - 10);

            // Releases the graphics context; the image stays usable.
            g2d.dispose();
            // The finished 128-pixel icon.
            return icon;

        } catch (Exception e) {
            // Any drawing failure gives null, which callers check.
            Logger.error("Could not create default icon: " + e.getMessage());
            return null;
        }
    }

    /**
     * Create scaled versions of an icon
     */
    private List<Image> createScaledIcons(Image baseIcon) {
        // Returns scaled copies only, not the base image itself.
        List<Image> scaledIcons = new ArrayList<>();
        // Nine target sizes, so at most nine entries are returned.
        int[] sizes = { 16, 24, 32, 48, 64, 96, 128, 256, 512 };

        for (int size : sizes) {
            try {
                // getScaledInstance returns an image that is scaled when it is drawn, not right
                // away.
                Image scaledIcon = baseIcon.getScaledInstance(size, size, Image.SCALE_SMOOTH);
                scaledIcons.add(scaledIcon);
            } catch (Exception e) {
                // A failed size is skipped and the rest are still produced.
                Logger.debug("Could not create scaled icon of size " + size + ": " + e.getMessage());
            }
        }

        // Holds up to nine images, one per size that succeeded.
        return scaledIcons;
    }

    /**
     * Setup keyboard shortcuts
     */
    private void setupKeyboardShortcuts() {
        // Cmd+Q to quit (Mac standard)
        KeyStroke quitKeyStroke;
        // Command on macOS and Control elsewhere, so Q quits with each platform's usual modifier.
        if (System.getProperty("os.name").toLowerCase().contains("mac")) {
            // Command+Q on macOS.
            quitKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_Q, KeyEvent.META_DOWN_MASK);
        } else {
            // Control+Q on other systems.
            quitKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_Q, KeyEvent.CTRL_DOWN_MASK);
        }

        // WHEN_IN_FOCUSED_WINDOW fires the binding whichever component inside the frame has focus.
        getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(quitKeyStroke, "quit");
        // The action name "quit" links the key binding to this action.
        getRootPane().getActionMap().put("quit", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Opens the confirmation dialog; nothing closes unless the user answers Yes.
                dashboardFormClosing();
            }
        });

        // Escape key also asks to close the application
        KeyStroke escapeKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
        // Escape anywhere in the window also opens the quit confirmation.
        getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(escapeKeyStroke, "escape");
        // The action name "escape" links the Escape key to this action.
        getRootPane().getActionMap().put("escape", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Same effect as the quit shortcut: the confirmation dialog.
                dashboardFormClosing();
            }
        });
    }

    /**
     * Create main panel with connection status information
     */
    private void createMainPanel() {
        // Buttons on the left, status rows in the centre.
        mainPanel = new JPanel(new BorderLayout());

        // Left side - Control buttons
        JPanel leftPanel = new JPanel();
        // Stacks the buttons vertically.
        leftPanel.setLayout(new BoxLayout(leftPanel, BoxLayout.Y_AXIS));
        // Titled border around the button column.
        leftPanel.setBorder(BorderFactory.createTitledBorder("Kontrol Merkezi"));
        // BorderLayout WEST uses only the preferred width, so the column is 400 pixels wide and
        // the zero height is ignored.
        leftPanel.setPreferredSize(new Dimension(400, 0));

        // Create macOS-style buttons
        JButton connectServerButton = createMacStyledButton(" Sunucuya Bağlan", new Color(34, 139, 34),
                "/icons/link.png");
        // The icon paths passed here must exist; createMacStyledButton builds each ImageIcon from
        // the resource URL.
        JButton connectAppButton = createMacStyledButton(" Uygulama Bağlantısı Oluştur", PRIMARY_COLOR,
                "/icons/checked.png");
        // The three grey buttons share one colour.
        JButton refreshSmartCardButton = createMacStyledButton(" Akıllı Kart Yenile", new Color(105, 105, 105),
                "/icons/smartcard.png");
        // Grey button for certificate update.
        JButton updateCertificateButton = createMacStyledButton(" Sertifika Güncelle", new Color(105, 105, 105),
                "/icons/download.png");
        // Grey button for the license file.
        JButton updateLicenseButton = createMacStyledButton(" Lisans Dosyası Güncelle", new Color(105, 105, 105),
                "/icons/downloading.png");
        // Update check button in the accent colour.
        JButton updateButton = createMacStyledButton(" Güncelleme Kontrol", PRIMARY_COLOR,
                "/icons/changes.png");

        // Add action listeners
        connectServerButton.addActionListener(e -> connectServerButtonClick());
        // Each button maps to one handler below; most of them run their work on the executor.
        connectAppButton.addActionListener(e -> connectAppButtonClick());
        // The card refresh runs on the event dispatch thread.
        refreshSmartCardButton.addActionListener(e -> refreshSmartCardButtonClick());
        // Certificate update handler.
        updateCertificateButton.addActionListener(e -> updateCertificateButtonClick());
        // License update handler.
        updateLicenseButton.addActionListener(e -> updateLicenseButtonClick());
        // Update check handler.
        updateButton.addActionListener(e -> updateButtonClick());

        // Add buttons to left panel with spacing
        leftPanel.add(Box.createVerticalStrut(10));
        // Gaps of 10 pixels above the first button and 8 pixels between buttons.
        leftPanel.add(connectServerButton);
        // 8-pixel gap.
        leftPanel.add(Box.createVerticalStrut(8));
        // Second button.
        leftPanel.add(connectAppButton);
        // 8-pixel gap.
        leftPanel.add(Box.createVerticalStrut(8));
        // Third button.
        leftPanel.add(refreshSmartCardButton);
        // 8-pixel gap.
        leftPanel.add(Box.createVerticalStrut(8));
        // Fourth button.
        leftPanel.add(updateCertificateButton);
        // 8-pixel gap.
        leftPanel.add(Box.createVerticalStrut(8));
        // Fifth button.
        leftPanel.add(updateLicenseButton);
        // 8-pixel gap.
        leftPanel.add(Box.createVerticalStrut(8));
        // Last button.
        leftPanel.add(updateButton);
        // The glue takes up leftover height so the buttons stay at the top.
        leftPanel.add(Box.createVerticalGlue());

        // Right side - Information panel
        JPanel rightPanel = new JPanel();
        // Status rows are stacked vertically.
        rightPanel.setLayout(new BoxLayout(rightPanel, BoxLayout.Y_AXIS));
        // Titled border around the status rows.
        rightPanel.setBorder(BorderFactory.createTitledBorder("Genel Bilgiler"));

        // One font is shared by all twelve labels of the status rows.
        Font labelFont = new Font("SF Pro Text", Font.PLAIN, 14);

        // Create title labels
        serverConnectionTitle = createInfoLabel("Sunucu Bağlantısı:", labelFont);
        // Caption for the app connection row.
        appConnectionTitle = createInfoLabel("Uygulama Bağlantısı:", labelFont);
        // Caption for the card count row.
        smartCardTitle = createInfoLabel("Akıllı Kart:", labelFont);
        // Caption for the certificate row.
        certificateTitle = createInfoLabel("Sertifika Versiyonu:", labelFont);
        // Caption for the license row.
        licenseFileTitle = createInfoLabel("Lisans Dosyası:", labelFont);
        // Caption for the version row.
        applicationVersionTitle = createInfoLabel("Uygulama Versiyonu:", labelFont);

        // Create value labels
        serverConnectionLabel = createInfoLabel("Var", labelFont);
        // The value labels start with placeholder text that the handlers overwrite.
        appConnectionLabel = createInfoLabel("Var", labelFont);
        // For example, the refresh button writes "2 adet" when two terminals are found.
        smartCardLabel = createInfoLabel("1 adet", labelFont);
        // Overwritten by dashboardLoad and the certificate button.
        certificateLabel = createInfoLabel("Güncel", labelFont);
        // Overwritten by the license button.
        licenseFileLabel = createInfoLabel("2", labelFont);
        // The constructor replaces this with the manifest version or its fallback.
        applicationVersionLabel = createInfoLabel("1.0.8.0", labelFont);

        // Create panels for each info row
        JPanel serverConnectionPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 26));
        // Each row is a left-aligned FlowLayout whose 26-pixel vertical gap gives it its height.
        serverConnectionPanel.setBackground(Color.LIGHT_GRAY);
        // Caption first.
        serverConnectionPanel.add(serverConnectionTitle);
        // 10-pixel gap between caption and value.
        serverConnectionPanel.add(Box.createHorizontalStrut(10));
        // Value second.
        serverConnectionPanel.add(serverConnectionLabel);

        // Each of the following rows repeats the server row's layout, gaps and background.
        JPanel appConnectionPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 26));
        // Grey background like the server row.
        appConnectionPanel.setBackground(Color.LIGHT_GRAY);
        // Caption first.
        appConnectionPanel.add(appConnectionTitle);
        // 10-pixel gap.
        appConnectionPanel.add(Box.createHorizontalStrut(10));
        // Value second.
        appConnectionPanel.add(appConnectionLabel);

        // Card count row, same pattern.
        JPanel smartCardPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 26));
        // Grey background.
        smartCardPanel.setBackground(Color.LIGHT_GRAY);
        // Caption first.
        smartCardPanel.add(smartCardTitle);
        // 10-pixel gap.
        smartCardPanel.add(Box.createHorizontalStrut(10));
        // Value second.
        smartCardPanel.add(smartCardLabel);

        // Certificate row, same pattern.
        JPanel certificatePanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 26));
        // Grey background.
        certificatePanel.setBackground(Color.LIGHT_GRAY);
        // Caption first.
        certificatePanel.add(certificateTitle);
        // 10-pixel gap.
        certificatePanel.add(Box.createHorizontalStrut(10));
        // Value second.
        certificatePanel.add(certificateLabel);

        // License row, same pattern.
        JPanel licenseFilePanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 26));
        // Grey background.
        licenseFilePanel.setBackground(Color.LIGHT_GRAY);
        // Caption first.
        licenseFilePanel.add(licenseFileTitle);
        // 10-pixel gap.
        licenseFilePanel.add(Box.createHorizontalStrut(10));
        // Value second.
        licenseFilePanel.add(licenseFileLabel);

        // Version row, same pattern.
        JPanel applicationVersionPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 26));
        // Grey background.
        applicationVersionPanel.setBackground(Color.LIGHT_GRAY);
        // Caption first.
        applicationVersionPanel.add(applicationVersionTitle);
        // 10-pixel gap.
        applicationVersionPanel.add(Box.createHorizontalStrut(10));
        // Value second.
        applicationVersionPanel.add(applicationVersionLabel);

        // Add info panels to right panel
        rightPanel.add(Box.createVerticalStrut(10));
        // Rows are separated by 9-pixel struts, with 10 pixels above the first one.
        rightPanel.add(serverConnectionPanel);
        // 9-pixel gap.
        rightPanel.add(Box.createVerticalStrut(9));
        // App connection row.
        rightPanel.add(appConnectionPanel);
        // 9-pixel gap.
        rightPanel.add(Box.createVerticalStrut(9));
        // Card count row.
        rightPanel.add(smartCardPanel);
        // 9-pixel gap.
        rightPanel.add(Box.createVerticalStrut(9));
        // Certificate row.
        rightPanel.add(certificatePanel);
        // 9-pixel gap.
        rightPanel.add(Box.createVerticalStrut(9));
        // License row.
        rightPanel.add(licenseFilePanel);
        // 9-pixel gap.
        rightPanel.add(Box.createVerticalStrut(9));
        // Version row.
        rightPanel.add(applicationVersionPanel);
        // The glue pushes the rows to the top.
        rightPanel.add(Box.createVerticalGlue());

        // The button column is fixed on the left.
        mainPanel.add(leftPanel, BorderLayout.WEST);
        // CENTER takes the remaining width.
        mainPanel.add(rightPanel, BorderLayout.CENTER);
    }

    /**
     * Create signing panel with smart card interface
     */
    private void createSignPanel() {
        // File controls on the left, card and PIN controls in the centre.
        signPanel = new JPanel(new BorderLayout());

        // Left panel - File management
        JPanel leftPanel = new JPanel();
        // Stacks the file controls vertically.
        leftPanel.setLayout(new BoxLayout(leftPanel, BoxLayout.Y_AXIS));
        // Titled border around the file controls.
        leftPanel.setBorder(BorderFactory.createTitledBorder("Dosya İndir"));
        // WEST uses the 270-pixel preferred width.
        leftPanel.setPreferredSize(new Dimension(270, 100));

        // Digit key input
        JLabel fileCountLabel = new JLabel("6 Haneli Kod");
        // The code typed here is trimmed and must be exactly six characters before a download
        // starts.
        digitKeyTextBox = new JTextField();
        // An unbounded width with a 28-pixel height keeps BoxLayout from stretching the field
        // vertically.
        digitKeyTextBox.setMaximumSize(new Dimension(Integer.MAX_VALUE, 28));
        // Preferred size uses the same 28-pixel height.
        digitKeyTextBox.setPreferredSize(new Dimension(Integer.MAX_VALUE, 28));
        digitKeyTextBox.setBounds(0, 28, 270, 28);

// Download button
        downloadButton = new JButton("⬇"); // Just the down arrow!
        // The single arrow character is the whole label, so a larger font is used.
        downloadButton.setFont(new Font("SF Pro Text", Font.PLAIN, 23)); // Larger to look better
        // 36-pixel square preferred size.
        downloadButton.setPreferredSize(new Dimension(36, 36));
        downloadButton.setBounds(0, 28 + 22, 36, 36);
        // Asks for a rounded-rectangle button style; look and feels that do not know this key
        // ignore it.
        downloadButton.putClientProperty("JButton.buttonType", "roundRect");
        // White background, which setOpaque(true) makes visible.
        downloadButton.setBackground(Color.WHITE);
        // Needed for the background colour to be painted.
        downloadButton.setOpaque(true);
        // A light grey line border with 5 pixels of inner padding.
        downloadButton.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(new Color(220, 220, 220), 1), // Light gray border
                BorderFactory.createEmptyBorder(5, 5, 5, 5) // Comfortable padding
        ));
        // Shows the focus ring when focused.
        downloadButton.setFocusPainted(true);

        // Hover effects
        downloadButton.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseEntered(MouseEvent e) {
                // Greys the button while the pointer is over it.
                downloadButtonMouseHover();
            }

            @Override
            public void mouseExited(MouseEvent e) {
                // Restores the look-and-feel button background, which is not the white set above.
                downloadButtonMouseLeave();
            }
        });
        // Validates the code on the EDT, then requests parameters on the executor.
        downloadButton.addActionListener(e -> downloadButtonClick());

// Layout for text box + button
        JPanel codePanel = new JPanel(new BorderLayout());
        // The field takes the remaining width.
        codePanel.add(digitKeyTextBox, BorderLayout.CENTER);
        // The button sits to its right.
        codePanel.add(downloadButton, BorderLayout.EAST);

        // Signed documents list
        JLabel signedDocsLabel = new JLabel("İmzalanan Dokümanlar");
        // Starts with one sample row; loadSignedFiles replaces it when the sign tab is selected.
        signedFilesListBox = new JListBox<>();
        // Add sample data
        signedFilesListBox.setData(Arrays.asList(
                "2025-06-20 01:03 - 694db64e-9bea-4"));
        // Scrolls when the list is longer than the visible area.
        JScrollPane docsScrollPane = new JScrollPane(signedFilesListBox);
        // Preferred size of the scrolled list.
        docsScrollPane.setPreferredSize(new Dimension(250, 360));

        // Add double-click handler for file download
        signedFilesListBox.addMouseListener(new MouseAdapter() {
            // A click count of 2 picks out a double click from single selection clicks.
            @Override
            public void mouseClicked(MouseEvent e) {
                // Single clicks only select.
                if (e.getClickCount() == 2) {
                    // Offers to save the selected file elsewhere.
                    signedFilesListBoxMouseDoubleClick();
                }
            }
        });

        // Vertical order: label, code field, list label, list.
        leftPanel.add(Box.createVerticalStrut(10));
        // "6 Haneli Kod" label.
        leftPanel.add(fileCountLabel);
        // 8-pixel gap.
        leftPanel.add(Box.createVerticalStrut(8));
        // Code field with the download button.
        leftPanel.add(codePanel);
        // 15-pixel gap.
        leftPanel.add(Box.createVerticalStrut(15));
        // Label above the list.
        leftPanel.add(signedDocsLabel);
        // 8-pixel gap.
        leftPanel.add(Box.createVerticalStrut(8));
        // The scrolled list.
        leftPanel.add(docsScrollPane);
        // The glue pushes content to the top.
        leftPanel.add(Box.createVerticalGlue());

        // Right panel - Signing interface
        JPanel rightPanel = new JPanel();
        // Stacks the signing controls vertically.
        rightPanel.setLayout(new BoxLayout(rightPanel, BoxLayout.Y_AXIS));
        // Titled border around the signing controls.
        rightPanel.setBorder(BorderFactory.createTitledBorder("İmzala"));

        // Smart card terminal selection
        JLabel smartCardTerminalLabel = new JLabel("Smart Card Terminal");
        // The initial entry is a placeholder; completeVersionControlInternal and the refresh
        // button replace the model with the real terminal names.
        slotComboBox = new JComboBox<>(new String[] { "ACS ACR39U ICC Reader 0" });
        // Caps the height at 28 pixels, while the width stretches.
        slotComboBox.setMaximumSize(new Dimension(Integer.MAX_VALUE, 28));
        // Calling setSelectedIndex in code also fires this listener, so selecting index 0 after a
        // refresh opens slot 0.
        slotComboBox.addActionListener(e -> slotComboBoxSelectedIndexChanged());

        // PIN input buttons
        JLabel pinLabel = new JLabel("PIN Giriniz");
        // Starts empty; updatePinDisplay writes one bullet per digit.
        pinDisplayLabel = new JLabel();
        // Centres the bullets.
        pinDisplayLabel.setHorizontalAlignment(JLabel.CENTER);
        // Bold 18-point font for the bullets.
        pinDisplayLabel.setFont(new Font("SF Mono", Font.BOLD, 18));

        // Empty until createPinButtons adds the keypad.
        pinGroup = new JPanel();
        // Vertical BoxLayout for the keypad holder.
        pinGroup.setLayout(new BoxLayout(pinGroup, BoxLayout.Y_AXIS));
        // Note: pinButtonsPanel will be added to pinGroup in createPinButtons()

        // Sign button
        signButton = createMacStyledButton("İmzala", PRIMARY_COLOR, "/icons/smartcard.png");
        // Full width, 38 pixels high.
        signButton.setMaximumSize(new Dimension(Integer.MAX_VALUE, 38));
        // The handler checks its preconditions before any signing starts.
        signButton.addActionListener(e -> signButtonClick());

        // Progress bar
        signProgressBar = new JProgressBar();
        // Indeterminate, because neither operation reports progress.
        signProgressBar.setIndeterminate(true);
        // Hidden until a download or sign begins.
        signProgressBar.setVisible(false);

        // Vertical order: terminal picker, PIN bullets, keypad, progress bar, sign button.
        rightPanel.add(Box.createVerticalStrut(10));
        // Terminal label.
        rightPanel.add(smartCardTerminalLabel);
        // 8-pixel gap.
        rightPanel.add(Box.createVerticalStrut(8));
        // Terminal picker.
        rightPanel.add(slotComboBox);
        // 15-pixel gap.
        rightPanel.add(Box.createVerticalStrut(15));
        // PIN prompt.
        rightPanel.add(pinLabel);
        // 8-pixel gap.
        rightPanel.add(Box.createVerticalStrut(8));
        // Bullet display.
        rightPanel.add(pinDisplayLabel);
        // 10-pixel gap.
        rightPanel.add(Box.createVerticalStrut(10));
        // Gets its keypad later, in createPinButtons.
        rightPanel.add(pinGroup); // Holds the PIN buttons
        // 10-pixel gap.
        rightPanel.add(Box.createVerticalStrut(10));
        // Progress bar, hidden at first.
        rightPanel.add(signProgressBar);
        // 15-pixel gap.
        rightPanel.add(Box.createVerticalStrut(15));
        // Sign button.
        rightPanel.add(signButton);
        // The glue pushes the controls to the top.
        rightPanel.add(Box.createVerticalGlue());

        // File column on the left.
        signPanel.add(leftPanel, BorderLayout.WEST);
        // Signing column fills the rest.
        signPanel.add(rightPanel, BorderLayout.CENTER);
    }

    /**
     * Create logging panel
     */
    private void createLogPanel() {
        // The list fills the panel, with buttons along the bottom.
        logPanel = new JPanel(new BorderLayout());

        // Create log list box
        logListBox = new JListBox<>();
        // Fixed-width font keeps log columns lined up.
        logListBox.setFont(new Font("SF Mono", Font.PLAIN, 12));
        // A double click opens the full entry in a dialog.
        logListBox.addMouseListener(new MouseAdapter() {
            // Overrides only mouseClicked.
            @Override
            public void mouseClicked(MouseEvent e) {
                // Only double clicks act.
                if (e.getClickCount() == 2) {
                    // Opens the detail dialog for the selected entry.
                    logListBoxDoubleClick();
                }
            }
        });

        // Scrolling wrapper for the log list.
        JScrollPane scrollPane = new JScrollPane(logListBox);
        // The vertical scrollbar is always shown, so the width does not shift as logs grow.
        scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);

        // Log control buttons
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        // Opens the Logs folder in the system file browser.
        JButton openLogsFolder = new JButton("Log Dosyalarını Gör");
        // Reloads the list from LogManager.
        JButton refreshButton = new JButton("Yenile");

        // Opens the Logs folder under the working directory.
        openLogsFolder.addActionListener(e -> openLogsFolderClick());
        // The same reload runs automatically when the log tab is selected.
        refreshButton.addActionListener(e -> refreshLogs());

        // Open-folder button first.
        buttonPanel.add(openLogsFolder);
        // Refresh button second.
        buttonPanel.add(refreshButton);

        // The list fills the centre.
        logPanel.add(scrollPane, BorderLayout.CENTER);
        // Buttons along the bottom.
        logPanel.add(buttonPanel, BorderLayout.SOUTH);
    }

    /**
     * Create settings panel
     */
    private void createSettingsPanel() {
        // A vertical column of labels and combo boxes.
        settingsPanel = new JPanel();
        // Vertical BoxLayout.
        settingsPanel.setLayout(new BoxLayout(settingsPanel, BoxLayout.Y_AXIS));
        // Titled border.
        settingsPanel.setBorder(BorderFactory.createTitledBorder("Ayarlar"));

        // Server label.
        JLabel serverLabel = new JLabel("Sunucu");
        // A single option, selected and disabled by the constructor.
        serverOptionCombobox = new JComboBox<>(new String[] { "Bulut Tabanlı" });
        // At most 200 pixels wide and 28 pixels high.
        serverOptionCombobox.setMaximumSize(new Dimension(200, 28));

        // Label of the start-at-login option.
        JLabel workerLabel = new JLabel("Başlangıçta Çalıştır");
        // Index 0 is a placeholder, 1 adds the login item and 2 removes it.
        startOptionCombobox = new JComboBox<>(new String[] { "Seçiniz", "Evet", "Hayır" });
        // Same size cap as the server box.
        startOptionCombobox.setMaximumSize(new Dimension(200, 28));
        // Fires when the selection changes and writes or deletes the startup file.
        startOptionCombobox.addActionListener(e -> startOptionComboboxSelectedIndexChanged());

        // Order: server label and box, then the startup label and box.
        settingsPanel.add(Box.createVerticalStrut(20));
        // Server label.
        settingsPanel.add(serverLabel);
        // 5-pixel gap.
        settingsPanel.add(Box.createVerticalStrut(5));
        // Server box.
        settingsPanel.add(serverOptionCombobox);
        // 15-pixel gap.
        settingsPanel.add(Box.createVerticalStrut(15));
        // Startup label.
        settingsPanel.add(workerLabel);
        // 5-pixel gap.
        settingsPanel.add(Box.createVerticalStrut(5));
        // Startup box.
        settingsPanel.add(startOptionCombobox);
        // The glue pushes content to the top.
        settingsPanel.add(Box.createVerticalGlue());
    }

    /**
     * Create about panel
     */
    private void createAboutPanel() {
        // Version heading above the AboutPanel content.
        aboutPanel = new JPanel();
        // Vertical BoxLayout.
        aboutPanel.setLayout(new BoxLayout(aboutPanel, BoxLayout.Y_AXIS));
        // Titled border.
        aboutPanel.setBorder(BorderFactory.createTitledBorder("Hakkımızda"));

        // Placeholder text; the constructor replaces it with the real version.
        aboutUsVersionLabel = new JLabel("PD Signer Client v1.0.8.0");
        // Bold 18-point heading.
        aboutUsVersionLabel.setFont(new Font("SF Pro Display", Font.BOLD, 18));
        // Shown in the accent colour.
        aboutUsVersionLabel.setForeground(PRIMARY_COLOR);

        // 20-pixel gap above the heading.
        aboutPanel.add(Box.createVerticalStrut(20));
        // Version heading.
        aboutPanel.add(aboutUsVersionLabel);
        // 15-pixel gap.
        aboutPanel.add(Box.createVerticalStrut(15));
        // The rest of the tab comes from AboutPanel.
        aboutPanel.add(new AboutPanel());
    }

    /**
     * Create Mac-style PIN buttons with white background
     */
    private void createPinButtons() {
        // Four rows of three with 5-pixel gaps; the twelve labels below fill it exactly.
        pinButtonsPanel = new JPanel(new GridLayout(4, 3, 5, 5));
        // Preferred size of the keypad grid.
        pinButtonsPanel.setPreferredSize(new Dimension(300, 300));
        // Transparent, so the parent background shows between the keys.
        pinButtonsPanel.setOpaque(false);

        // GridLayout fills row by row, giving rows 1 2 3, 4 5 6, 7 8 9, and C 0 backspace.
        String[] buttonTexts = { "1", "2", "3", "4", "5", "6", "7", "8", "9", "C", "0", "⌫" };

        // Each label becomes one button, added in array order.
        for (String text : buttonTexts) {
            // One button per label.
            JButton pinButton = new JButton(text);
            // GridLayout ignores this preferred size and gives every cell the same size.
            pinButton.setPreferredSize(new Dimension(150, 150));
            // Bold 20-point digits.
            pinButton.setFont(new Font("SF Pro Text", Font.BOLD, 20));

            // White background with dark text for Mac native look
            pinButton.setBackground(Color.WHITE);
            // No border is painted.
            pinButton.setBorderPainted(false);
            // Lets the white background show.
            pinButton.setOpaque(true);
            // Same rounded-rectangle hint as the other buttons.
            pinButton.putClientProperty("JButton.buttonType", "roundRect");
            // Shows the focus ring.
            pinButton.setFocusPainted(true);

            // Special styling for different button types
            if ("C".equals(text)) {
                // C empties the whole PIN.
                pinButton.setForeground(Color.RED);
                // Smaller font for the C key.
                pinButton.setFont(new Font("SF Pro Text", Font.BOLD, 16));
                // Clears every digit.
                pinButton.addActionListener(e -> clearPinButtonClick());
            } else if ("⌫".equals(text)) {
                // The backspace key removes only the last digit.
                pinButton.setFont(new Font("SF Pro Text", Font.PLAIN, 14));
                // No-op on an empty PIN.
                pinButton.addActionListener(e -> backspacePinButtonClick());
            } else {
                // Digit keys are black.
                pinButton.setForeground(Color.BLACK);
                // Each lambda captures its own loop value, so a button always appends the digit it
                // shows.
                pinButton.addActionListener(e -> pinDigitButtonClick(text));
            }

            // Hover effects
            pinButton.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseEntered(MouseEvent e) {
                    // Light grey while the pointer is over the key.
                    pinButton.setBackground(new Color(245, 245, 245)); // Light gray on hover
                }

                @Override
                public void mouseExited(MouseEvent e) {
                    // Back to white when the pointer leaves.
                    pinButton.setBackground(Color.WHITE); // Back to white
                }
            });

            // Added in the same order as buttonTexts, which fixes their grid positions.
            pinButtonsPanel.add(pinButton);
        }

        // Add pinButtonsPanel to pinGroup
        pinGroup.add(pinButtonsPanel);
    }

    /**
     * Setup main application layout
     */
    private void setupLayout() {
        // BorderLayout: the tabs fill the centre, the status bar is at the bottom.
        setLayout(new BorderLayout());

        // Add tab control to center
        add(tabControl, BorderLayout.CENTER);

        // Status bar with Mac styling
        JPanel statusBar = new JPanel(new BorderLayout());
        // Status bar in the accent colour.
        statusBar.setBackground(PRIMARY_COLOR);
        // 8 pixels of padding above and below, 10 at the sides.
        statusBar.setBorder(BorderFactory.createEmptyBorder(8, 10, 8, 10));

        // Left-hand status message.
        statusLabel = new JLabel("Hazır");
        // White text on the coloured bar.
        statusLabel.setForeground(Color.WHITE);

        // Connection status with Mac styling
        connectionStatusLabel = new JLabel("Bağlı");
        // White text.
        connectionStatusLabel.setForeground(Color.WHITE);
        // Aligned to the right.
        connectionStatusLabel.setHorizontalAlignment(SwingConstants.RIGHT);

        // The dot's colour shows connection state: green when connected, red otherwise.
        connectionStatusIndicator = new JLabel("●");
        // Green at start, before any connection attempt.
        connectionStatusIndicator.setForeground(Color.GREEN);

        // Right-aligned holder for the dot and its text.
        JPanel rightStatusPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
        // Transparent, so the bar colour shows through.
        rightStatusPanel.setOpaque(false);
        // Dot first.
        rightStatusPanel.add(connectionStatusIndicator);
        // 5-pixel gap.
        rightStatusPanel.add(Box.createHorizontalStrut(5));
        // Text after the dot.
        rightStatusPanel.add(connectionStatusLabel);

        // Message on the left.
        statusBar.add(statusLabel, BorderLayout.WEST);
        // Connection state on the right.
        statusBar.add(rightStatusPanel, BorderLayout.EAST);

        // The status bar sits at the bottom.
        add(statusBar, BorderLayout.SOUTH);
    }

    // === Helper Methods ===

    private JButton createMacStyledButton(String text, Color backgroundColor, String iconPath) {
        // The icon path must name an existing resource, because the ImageIcon below is built
        // straight from the URL that getResource returns.
        JButton button = new JButton(text);
        // Background colour passed in by the caller.
        button.setBackground(backgroundColor);
        // White text on the coloured background.
        button.setForeground(Color.WHITE); // <--- white text!
        // Focus is shown when focused.
        button.setFocusPainted(true);
        // Can take keyboard focus.
        button.setFocusable(true);
        // With setOpaque and setContentAreaFilled, the background colour is painted.
        button.setOpaque(true);
        // Fills the content area.
        button.setContentAreaFilled(true);
        // No painted border.
        button.setBorderPainted(false);
        // The icon is taken from the classpath resource named by iconPath.
        button.setIcon(new ImageIcon(getClass().getResource(iconPath)));
        // Same rounded-rectangle hint as the other buttons.
        button.putClientProperty("JButton.buttonType", "roundRect");
        // 18-point button text.
        button.setFont(new Font("SF Pro Text", Font.PLAIN, 18));
        // An unbounded width with a 70-pixel height makes BoxLayout stretch the buttons across the
        // column without growing them taller.
        button.setMaximumSize(new Dimension(Integer.MAX_VALUE, 70));
        // Preferred size uses the same width and height.
        button.setPreferredSize(new Dimension(Integer.MAX_VALUE, 70));
        // Centres the button in a vertical BoxLayout.
        button.setAlignmentX(Component.CENTER_ALIGNMENT);
        return button;
    }

    /**
     * Builds a label with the given text and font.
     */
    private JLabel createInfoLabel(String text, Font font) {
        // Plain JLabel holding the text.
        JLabel label = new JLabel(text);
        // Applies the shared font.
        label.setFont(font);
        // No other styling is added.
        return label;
    }

    // === Event Handlers ===

    /**
     * Dashboard load event with connection logic
     */
    void dashboardLoad() {
        // Runs on the executor so the sleep and the blocking connect below do not freeze the
        // window; main calls this right after the frame becomes visible.
        CompletableFuture.runAsync(() -> {
            // Any exception from the steps below goes to the catch, which reports it on the EDT.
            try {
                // Initialize if needed
                SwingUtilities.invokeLater(() -> {
                    // Component updates are queued onto the event dispatch thread from this worker
                    // thread.
                    updateStatusMessage("ESigner başlatılıyor...");
                    // A red dot with "Bağlanıyor..." until the result is known.
                    updateConnectionStatus(false, "Bağlanıyor...");
                });

                // Initialize controller if not already done
                if (controller == null) {
                    // Built lazily on this worker thread unless setController supplied one
                    // earlier.
                    controller = new MainController(eSignerService);
                }

                // Status text for the next step.
                SwingUtilities.invokeLater(() -> updateStatusMessage("Versiyon kontrol ediliyor..."));

                // Give some time for controller initialization
                Thread.sleep(2000);

                // Connect WebSocket if not connected
                if (!WebSocketHelper.isConnected) {
                    // Reached only when no connection exists yet; an existing connection skips
                    // straight to the result below.
                    SwingUtilities.invokeLater(() -> updateStatusMessage("Servise bağlanılıyor..."));
                    // A failed attempt leaves isConnected false and takes the branch below.
                    WebSocketHelper.connectAsync(AppSettings.getCurrentSettings().getWebSocketUrl(), this)
                            .exceptionally(ex -> null).join();
                }

                // Update UI on EDT
                SwingUtilities.invokeLater(() -> {
                    // isConnected is read after the join above has finished, so it reflects the
                    // attempt.
                    if (WebSocketHelper.isConnected) {
                        // Green dot with "Bağlı".
                        updateConnectionStatus(true, "Bağlı");
                        // Status while certificate data is requested.
                        updateStatusMessage("Sertifika bilgileri alınıyor...");
                        // The return value is not used, so the label below is set right after the
                        // request is made, not when a reply arrives.
                        WebSocketHelper.getRootCertificateVersionAsync();
                        // The certificate row shows "Güncel".
                        certificateLabel.setText("Güncel");
                        // Blue marks the certificate row as current.
                        certificateLabel.setForeground(Color.BLUE);
                    } else {
                        // Red dot and error text.
                        updateConnectionStatus(false, "Bağlantı Hatası");
                        // Desktop notification through the tray icon, or console output when there
                        // is no tray.
                        showMacNotification("Bağlantı Hatası", "ESigner servisine bağlanılamadı");
                        // A modal warning is shown as well.
                        JOptionPane.showMessageDialog(this,
                                "ESigner servisine bağlanılamadı. Servisin çalıştığından emin olun.",
                                "Bağlantı Hatası",
                                JOptionPane.WARNING_MESSAGE);
                    }

                    // Runs whether or not the connection succeeded, so terminals are listed in
                    // both cases.
                    completeVersionControl();
                });

            } catch (Exception ex) {
                // Covers failures such as an interrupted sleep or an exception while building the
                // controller.
                SwingUtilities.invokeLater(() -> {
                    // Red dot with "Hata".
                    updateConnectionStatus(false, "Hata");
                    // The exception message is logged.
                    Logger.error("Başlatma hatası: " + ex.getMessage());
                    // Desktop notification of the failure.
                    showMacNotification("Başlatma Hatası", "Uygulama başlatılırken hata oluştu");
                    // A modal error dialog follows.
                    JOptionPane.showMessageDialog(this,
                            "Başlatma sırasında hata oluştu: " + ex.getMessage(),
                            "Başlatma Hatası",
                            JOptionPane.ERROR_MESSAGE);
                });
            }
        }, executor);
    }

    /**
     * Every quit path ends here. The modal dialog returns YES_OPTION, NO_OPTION, or CLOSED_OPTION
     * when it is dismissed, and only Yes continues.
     */
    private void dashboardFormClosing() {
        // Show Mac-style confirmation dialog
        int option = JOptionPane.showConfirmDialog(
                this,
                "PD Signer Client'ı kapatmak istediğinizden emin misiniz?",
                "Uygulamayı Kapat",
                JOptionPane.YES_NO_OPTION,
                JOptionPane.QUESTION_MESSAGE);

        // No and a dismissed dialog both leave the application running.
        if (option == JOptionPane.YES_OPTION) {
            // Does not return normally, because it ends with System.exit.
            performApplicationShutdown();
        }
    }

    /**
     * Runs after dispose when the shutdown path was not taken.
     */
    private void dashboardFormClosed() {
        // The flag is set at the start of cleanup, so a second call is skipped.
        if (!isCleanupDone) {
            // Releases the controller, service, tray icon and threads.
            cleanup();
        }
    }

    /**
     * Perform the actual application shutdown
     */
    private void performApplicationShutdown() {
        // The flag is set inside cleanup; once it is set, repeated quit requests do nothing.
        if (isCleanupDone) {
            return; // Already in progress
        }

        // Any exception on the way to System.exit ends the process with status 1 instead.
        try {
            // Logs the start of shutdown.
            Logger.info("Application shutdown initiated...");

            // Update UI to show shutting down status
            SwingUtilities.invokeLater(() -> {
                updateStatusMessage("Uygulama kapatılıyor...");
                setEnabled(false); // Disable the UI
            });

            // Perform cleanup
            cleanup();

            // Hide the window first
            setVisible(false);

            // Dispose and exit
            dispose();

            // Exit the application
            System.exit(0);

        } catch (Exception ex) {
            // Cleanup or disposal failed; status 1 records the error.
            Logger.error("Error during application shutdown: " + ex.getMessage());
            // Force exit if cleanup fails
            System.exit(1);
        }
    }

    /**
     * Loads fresh data when the log or signing tab is opened.
     */
    private void tabControlSelectedIndexChanged() {
        // Returns -1 when no tab is selected.
        int selectedIndex = tabControl.getSelectedIndex();
        // Turns the index into a page name.
        String tabName = getTabName(selectedIndex);

        // Auto-refresh logs when switching to log tab
        if ("LogPage".equals(tabName)) {
            // Reloads the log list.
            refreshLogs();
        }

        // Auto-refresh signed files when switching to sign tab
        if ("SignPage".equals(tabName)) {
            // Lists the Signed folder again, so files added since the last visit appear.
            loadSignedFiles();
        }
    }

    /**
     * These names follow the order of the addTab calls in initializeComponent. Reordering the tabs
     * without updating this switch breaks the auto-refresh in tabControlSelectedIndexChanged. Any
     * index outside 0 to 4, including -1 when no tab is selected, maps to "", which matches no
     * page.
     */
    private String getTabName(int index) {
        switch (index) {
            case 0:
                return "MainPage";
            case 1:
                return "SignPage";
            case 2:
                return "LogPage";
            case 3:
                return "SettingsPage";
            case 4:
                return "AboutPage";
            default:
                return "";
        }
    }

    /**
     * PIN digit button click handler
     */
    private void pinDigitButtonClick(String digit) {
        // Caps the PIN at six digits: after "123456" a seventh press changes nothing.
        if (currentPin.length() < 6) {
            // Appends the digit.
            currentPin += digit;
            // Redraws the bullets and re-checks the sign button.
            updatePinDisplay();
        }
    }

    /**
     * Empties the whole PIN.
     */
    private void clearPinButtonClick() {
        // Clears every digit.
        currentPin = "";
        // Shows no bullets and disables the sign button.
        updatePinDisplay();
    }

    /**
     * Removes the last digit, if there is one.
     */
    private void backspacePinButtonClick() {
        // An empty PIN is left as it is.
        if (currentPin.length() > 0) {
            // "1234" becomes "123".
            currentPin = currentPin.substring(0, currentPin.length() - 1);
            // Falling below four digits disables the sign button.
            updatePinDisplay();
        }
    }

    /**
     * Redraws the bullets and decides the sign button state from the PIN length.
     */
    private void updatePinDisplay() {
        // Builds the bullet string.
        StringBuilder bullets = new StringBuilder();
        // One bullet per digit, so "1234" shows four bullets.
        for (int i = 0; i < currentPin.length(); i++) {
            bullets.append("●");
        }
        // Only bullets reach the label.
        pinDisplayLabel.setText(bullets.toString());

        // Enable/disable sign button based on PIN length
        if (parameter != null && currentPin.length() >= 4) {
            // Enabled with four to six digits and a loaded parameter. With no parameter and four
            // or more digits neither branch runs and the button keeps its current state.
            signButton.setEnabled(true);
        } else if (currentPin.length() < 4) {
            // With three digits or fewer the button is turned off regardless of the parameter.
            signButton.setEnabled(false);
        }
    }

    /**
     * Enables or disables every key of the keypad at once.
     */
    private void enablePinButtons(boolean enabled) {
        // Walks the keypad grid's children.
        for (Component component : pinButtonsPanel.getComponents()) {
            // The type check limits the change to buttons.
            if (component instanceof JButton) {
                ((JButton) component).setEnabled(enabled);
            }
        }
    }

    /**
     * Server connection button click
     */
    private void connectServerButtonClick() {
        // Runs on the executor, so the join below blocks a worker thread and not the window.
        CompletableFuture.runAsync(() -> {
            // Red "Bağlanıyor." text while the check runs.
            SwingUtilities.invokeLater(() -> {
                // Temporary text until the result is known.
                serverConnectionLabel.setText("Bağlanıyor.");
                // Red while checking.
                serverConnectionLabel.setForeground(Color.RED);
            });

            // isConnected is the static flag kept by WebSocketHelper.
            if (!WebSocketHelper.isConnected) {
                // Status text while connecting.
                SwingUtilities.invokeLater(() -> updateStatusMessage("Servise bağlanılıyor..."));

                // exceptionally turns a failed connect into a null result, so join does not throw
                // and success is read from isConnected below.
                WebSocketHelper.connectAsync(AppSettings.getCurrentSettings().getWebSocketUrl(), this)
                        .exceptionally(ex -> null).join();

                // Runs on the EDT after the join.
                SwingUtilities.invokeLater(() -> {
                    // Read after the join, so it reflects this attempt.
                    if (WebSocketHelper.isConnected) {
                        // "Var" in blue.
                        serverConnectionLabel.setText("Var");
                        // Blue for connected.
                        serverConnectionLabel.setForeground(Color.BLUE);
                        // Confirmation dialog.
                        JOptionPane.showMessageDialog(this,
                                "Bağlantı başarıyla oluşturuldu", "Bağlantı Kontrol",
                                JOptionPane.INFORMATION_MESSAGE);
                    } else {
                        // "Yok" in red.
                        serverConnectionLabel.setText("Yok");
                        // Red for failure.
                        serverConnectionLabel.setForeground(Color.RED);
                        // Error dialog.
                        JOptionPane.showMessageDialog(this,
                                "Bağlantı oluşturulamadı", "Bağlantı Kontrol",
                                JOptionPane.ERROR_MESSAGE);
                    }
                });
            } else {
                // Already connected; no new attempt is made.
                SwingUtilities.invokeLater(() -> {
                    // "Var" in blue.
                    serverConnectionLabel.setText("Var");
                    // Blue.
                    serverConnectionLabel.setForeground(Color.BLUE);
                    // Tells the user a connection already exists.
                    JOptionPane.showMessageDialog(this,
                            "Zaten bağlantı mevcut", "Bağlantı Kontrol",
                            JOptionPane.INFORMATION_MESSAGE);
                });
            }
        }, executor);
    }

    /**
     * App connection button click
     */
    private void connectAppButtonClick() {
        // Starts the server returned by getWebSocketServer on a worker thread.
        CompletableFuture.runAsync(() -> {
            // Failures are caught below.
            try {
                // Starts the server on this worker thread.
                eSignerService.getWebSocketServer().start();
            } catch (Exception ex) {
                // Failures are only logged; no dialog or label changes.
                Logger.error("App connection error: " + ex.getMessage());
            }
        }, executor);
    }

    /**
     * Smart card refresh
     */
    private void refreshSmartCardButtonClick() {
        // Runs directly on the event dispatch thread, so the window waits while terminals are
        // listed.
        try {
            // The controller's manager is used when one exists.
            if (controller != null && controller.getSmartCardManager() != null) {
                // Keeps the controller's manager.
                smartCard = controller.getSmartCardManager();
            } else {
                // Otherwise a new standalone manager is created.
                smartCard = new SmartCardManager();
            }

            // One string per terminal, in the order SmartCardManager returns them.
            List<String> terminals = smartCard.getTerminals();
            // A new model replaces the placeholder or the previous list.
            DefaultComboBoxModel<String> model = new DefaultComboBoxModel<>(terminals.toArray(new String[0]));
            // Installs the new list in the combo box.
            slotComboBox.setModel(model);

            // At least one terminal was found.
            if (!terminals.isEmpty()) {
                // Fires the slot listener, which opens slot 0 on the manager just assigned.
                slotComboBox.setSelectedIndex(0);
                // For two terminals the label reads "2 adet".
                smartCardLabel.setText(terminals.size() + " adet");
                // Blue when terminals were found.
                smartCardLabel.setForeground(Color.BLUE);
                // Reports how many were found.
                JOptionPane.showMessageDialog(this,
                        terminals.size() + " adet akıllı kart bulundu.", "Terminal Kontrol",
                        JOptionPane.INFORMATION_MESSAGE);
            } else {
                // An empty list shows "Kart yok" in red.
                smartCardLabel.setText("Kart yok");
                // Red for none.
                smartCardLabel.setForeground(Color.RED);
                // Error dialog.
                JOptionPane.showMessageDialog(this,
                        "Hiçbir akıllı kart bulunamadı", "Terminal Kontrol",
                        JOptionPane.ERROR_MESSAGE);
            }
        } catch (Exception ex) {
            // Listing errors are logged and shown.
            Logger.error("Smart card refresh error: " + ex.getMessage());
            // Error dialog with the message.
            JOptionPane.showMessageDialog(this,
                    "Smart card yenileme hatası: " + ex.getMessage(),
                    "Hata",
                    JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Certificate update button click
     */
    private void updateCertificateButtonClick() {
        // Runs on the executor; every component change is queued back to the EDT.
        CompletableFuture.runAsync(() -> {
            // Decided only by the connection flag; no new connection is attempted.
            if (WebSocketHelper.isConnected) {
                // The labels change before the request is sent.
                SwingUtilities.invokeLater(() -> {
                    // Green dot with "Bağlı".
                    updateConnectionStatus(true, "Bağlı");
                    // Certificate row reads "Güncel".
                    certificateLabel.setText("Güncel");
                    // In blue.
                    certificateLabel.setForeground(Color.BLUE);
                    // Status text during the request.
                    updateStatusMessage("Sertifika bilgileri alınıyor...");
                });

                // The static flag is set before the request so it is in place when that request is
                // handled.
                WebSocketHelper.manualTrigger = true;
                // The return value is not used, so the success dialog below is queued as soon as
                // this call returns.
                WebSocketHelper.getRootCertificateVersionAsync();

                // Success dialog, queued on the EDT.
                SwingUtilities.invokeLater(() -> {
                    // Shown right after the request is sent.
                    JOptionPane.showMessageDialog(this,
                            "Sertifikalar başarıyla alındı", "Sertifika Kontrol",
                            JOptionPane.INFORMATION_MESSAGE);
                });
            } else {
                // No connection: the labels turn red.
                SwingUtilities.invokeLater(() -> {
                    // Certificate row reads "Alınamadı".
                    certificateLabel.setText("Alınamadı");
                    // Red.
                    certificateLabel.setForeground(Color.RED);
                    // Red dot with an error text.
                    updateConnectionStatus(false, "Bağlantı Hatası");
                    // Error dialog.
                    JOptionPane.showMessageDialog(this,
                            "Bağlantı oluşturulamadı. Lütfen bağlantınızı kontrol edip tekrar deneyin",
                            "Sertifika Kontrol",
                            JOptionPane.ERROR_MESSAGE);
                });
            }
        }, executor);
    }

    /**
     * License update button click
     */
    private void updateLicenseButtonClick() {
        // Same connection-flag check and thread pattern as the certificate button.
        CompletableFuture.runAsync(() -> {
            // Decided by the flag; no connection attempt.
            if (WebSocketHelper.isConnected) {
                // The label changes before the request.
                SwingUtilities.invokeLater(() -> {
                    // The label is set before the request and is not read back from it.
                    licenseFileLabel.setText("V.2");
                    // Blue for success.
                    licenseFileLabel.setForeground(Color.BLUE);
                });

                // The return value is not used; the success dialog follows as soon as this
                // returns.
                WebSocketHelper.downloadLicenseFileOnlyAsync();

                // Success dialog.
                SwingUtilities.invokeLater(() -> {
                    // Shown right after the request.
                    JOptionPane.showMessageDialog(this,
                            "Lisans başarıyla alındı", "Lisans Kontrol",
                            JOptionPane.INFORMATION_MESSAGE);
                });
            } else {
                // No connection.
                SwingUtilities.invokeLater(() -> {
                    // Same text as the connected branch, marked red.
                    licenseFileLabel.setText("V.2");
                    // Red.
                    licenseFileLabel.setForeground(Color.RED);
                    // Error dialog.
                    JOptionPane.showMessageDialog(this,
                            "Lisans Alınamadı. Lütfen bağlantınızı kontrol edip tekrar deneyin",
                            "Lisans Kontrol",
                            JOptionPane.ERROR_MESSAGE);
                });
            }
        }, executor);
    }

    /**
     * Update button click
     */
    private void updateButtonClick() {
        // Runs on the executor like the other buttons.
        CompletableFuture.runAsync(() -> {
            // Exceptions go to the catch below.
            try {
                // No update check is made; the version is reported as current
                SwingUtilities.invokeLater(() -> {
                    // Like the other UI updates in this handler, the label changes on the EDT.
                    applicationVersionLabel.setForeground(Color.BLUE);
                    // The version is reported as current.
                    JOptionPane.showMessageDialog(this,
                            "Uygulamanız güncel. En güncel versiyonu kullanıyorsunuz.", "Güncelleme Kontrol",
                            JOptionPane.INFORMATION_MESSAGE);
                });
            } catch (Exception ex) {
                // Error path: red version label and the exception message.
                SwingUtilities.invokeLater(() -> {
                    // Red.
                    applicationVersionLabel.setForeground(Color.RED);
                    // Error dialog.
                    JOptionPane.showMessageDialog(this,
                            "Güncelleme kontrolü sırasında hata oluştu: " + ex.getMessage(),
                            "Güncelleme Hatası",
                            JOptionPane.ERROR_MESSAGE);
                });
            }
        }, executor);
    }

    /**
     * Download button click
     */
    private void downloadButtonClick() {
        // Surrounding spaces are removed, so " 123456 " is accepted as "123456".
        String digitKey = digitKeyTextBox.getText().trim();

        // Length is the only check, so "12345" is refused but any six characters pass.
        if (digitKey.length() != 6) {
            // Modal warning.
            JOptionPane.showMessageDialog(this,
                    "Lütfen 6 haneli bir kod girin.", "Uyarı",
                    JOptionPane.WARNING_MESSAGE);
            // Nothing is sent for a wrong length.
            return;
        }

        // The request runs on the executor; digitKey is effectively final and can be captured.
        CompletableFuture.runAsync(() -> {
            // A failure to send goes to the catch below.
            try {
                // Disables the field and button and shows the progress bar.
                SwingUtilities.invokeLater(() -> setDownloadState(true));
                // Status text during the download.
                SwingUtilities.invokeLater(() -> updateStatusMessage("İmza parametreleri indiriliyor..."));

                // The controls stay disabled until completeDownloadInternal calls
                // setDownloadState(false), or until the catch below runs.
                WebSocketHelper.getSignParameterAsync(digitKey);
            } catch (Exception ex) {
                // Re-enables the controls and shows the error.
                SwingUtilities.invokeLater(() -> {
                    // Re-enables the field and button.
                    setDownloadState(false);
                    // "İndirme hatası" in the status bar.
                    updateStatusMessage("İndirme hatası");
                    // The error is logged.
                    Logger.error("Parametre indirme hatası: " + ex.getMessage());
                    // Error dialog.
                    JOptionPane.showMessageDialog(this,
                            "Parametre indirme hatası: " + ex.getMessage(),
                            "İndirme Hatası",
                            JOptionPane.ERROR_MESSAGE);
                });
            }
        }, executor);
    }

    /**
     * Sign button click
     */
    private void signButtonClick() {
        // A parameter is present only after a successful download that has not been signed yet.
        if (parameter == null) {
            // Warning dialog.
            JOptionPane.showMessageDialog(this,
                    "İmza parametreleri yüklenmedi. Lütfen önce indirin.", "Hata",
                    JOptionPane.WARNING_MESSAGE);
            // Signing does not start.
            return;
        }

        // Only emptiness is checked here; the four-digit minimum is enforced by the button state.
        if (currentPin.isEmpty()) {
            // Warning dialog.
            JOptionPane.showMessageDialog(this,
                    "Lütfen PIN kodunuzu girin.", "Hata",
                    JOptionPane.WARNING_MESSAGE);
            // Signing does not start.
            return;
        }

        // The index is -1 when the terminal list is empty.
        if (slotComboBox.getSelectedIndex() < 0) {
            // Warning dialog.
            JOptionPane.showMessageDialog(this,
                    "Lütfen bir smart card terminali seçin.", "Hata",
                    JOptionPane.WARNING_MESSAGE);
            // Signing does not start.
            return;
        }

        // The signing job works on the request and PIN as they are now; later PIN keys or a new
        // download on the EDT change the fields, not this job.
        SignParameter signParameter = parameter;
        // Copied here for the same reason as the request above.
        String pin = currentPin;
        // The engine and network work run on the executor.
        CompletableFuture.runAsync(() -> {
            // Any failure goes to the catch below.
            try {
                // Locks the controls and shows the progress bar.
                SwingUtilities.invokeLater(() -> {
                    // Disables all inputs.
                    setSigningState(true);
                    // Status text during signing.
                    updateStatusMessage("Belge imzalanıyor...");
                });

                // Get appropriate sign engine based on type
                ISignEngine engine = SignEngineHelper.getSignEngine(signParameter.getType());
                // No engine for the type becomes an exception, which reaches the error dialog in
                // the catch.
                if (engine == null) {
                    // The exception message includes the unsupported type.
                    throw new Exception("Desteklenmeyen imza türü: " + signParameter.getType());
                }

                // Perform signing
                FunctionResultWithData<CompleteSign> signResult = engine.sign(signParameter, pin, smartCard);

                // Complete signing via WebSocket
                Gson gson = new Gson();
                // The result is sent as JSON before its success flag is checked, so a failed
                // result is also reported.
                WebSocketHelper.completeSignatureAsync(gson.toJson(signResult));
                // A failed result becomes an exception carrying its message, so it takes the error
                // path.
                if (!signResult.getSuccess()) {
                    // Uses the result's own message.
                    throw new Exception(signResult.getMessage());
                }

                // Success: status text, desktop notification, dialog, then reset.
                SwingUtilities.invokeLater(() -> {
                    // Status text.
                    updateStatusMessage("İmza başarıyla tamamlandı!");
                    // Desktop notification.
                    showMacNotification("İmza Başarılı", "Belge başarıyla imzalandı!");
                    // Modal dialog; the reset after it runs only once the dialog is dismissed.
                    JOptionPane.showMessageDialog(this,
                            "Belge başarıyla imzalandı!", "Başarılı",
                            JOptionPane.INFORMATION_MESSAGE);

                    // Clear current parameter after successful signing
                    resetForNextOperation();
                });

            } catch (Exception ex) {
                // Failure: status text, log, notification and error dialog.
                SwingUtilities.invokeLater(() -> {
                    // "İmzalama başarısız" in the status bar.
                    updateStatusMessage("İmzalama başarısız");
                    // The exception message is logged.
                    Logger.error("İmzalama hatası: " + ex.getMessage());
                    // Desktop notification.
                    showMacNotification("İmza Hatası", "Belge imzalanırken hata oluştu");
                    // Error dialog with the message.
                    JOptionPane.showMessageDialog(this,
                            "İmzalama hatası: " + ex.getMessage(),
                            "İmzalama Hatası",
                            JOptionPane.ERROR_MESSAGE);
                });
            } finally {
                // The finally block re-enables the controls on every path. It is queued after the
                // success callback but runs while that callback's modal dialog is open, so
                // resetForNextOperation, after the dialog, still leaves the sign button disabled.
                SwingUtilities.invokeLater(() -> setSigningState(false));
            }
        }, executor);
    }

    /**
     * Slot combo box selection changed
     */
    private void slotComboBoxSelectedIndexChanged() {
        // Ignored until a terminal list has been loaded; before that smartCard is null and the
        // placeholder entry means nothing.
        if (slotComboBox.getSelectedItem() != null && smartCard != null) {
            // Opening the slot can fail; the catch reports it.
            try {
                // Initialise the manager for the selected terminal index
                smartCard.initSmartCardManager(slotComboBox.getSelectedIndex());
                // Shows the selected terminal name.
                updateStatusMessage("Terminal seçildi: " + slotComboBox.getSelectedItem());
            } catch (Exception ex) {
                // The error is logged and shown.
                Logger.error("Terminal seçme hatası: " + ex.getMessage());
                // Error dialog.
                JOptionPane.showMessageDialog(this,
                        "Terminal seçme hatası: " + ex.getMessage(),
                        "Terminal Hatası",
                        JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    /**
     * Refresh logs
     */
    private void refreshLogs() {
        // Clears the list before reloading.
        logListBox.clear();
        // Takes the current entries from the LogManager singleton.
        List<LogEntry> logs = LogManager.getInstance().getLogs();
        // Replaces the list contents.
        logListBox.setData(logs);

        // Scroll to bottom (latest logs)
        if (!logs.isEmpty()) {
            // Scrolls to the newest entry: with 120 entries that is index 119.
            logListBox.ensureIndexIsVisible(logs.size() - 1);
        }
    }

    /**
     * Open logs folder
     */
    private void openLogsFolderClick() {
        // Opens the Logs folder in the system file browser.
        try {
            // The Logs folder directly under the working directory.
            String logsFolder = Paths.get(System.getProperty("user.dir"), "Logs").toString();
            // File handle for the existence check.
            File logDir = new File(logsFolder);

            // A missing folder gives an error dialog instead.
            if (logDir.exists()) {
                // Runs the macOS open command. The array form passes the path as one argument, so
                // spaces in it need no quoting.
                Runtime.getRuntime().exec(new String[] { "open", logDir.getAbsolutePath() });
            } else {
                // Error dialog when the folder is missing.
                JOptionPane.showMessageDialog(this,
                        "Kayıt defteri klasörü bulunamadı.", "Hata",
                        JOptionPane.ERROR_MESSAGE);
            }
        } catch (Exception ex) {
            // Errors such as a failed exec are logged.
            Logger.error("Error opening logs folder: " + ex.getMessage());
            // And shown.
            JOptionPane.showMessageDialog(this,
                    "Log klasörü açılırken hata oluştu: " + ex.getMessage(),
                    "Hata",
                    JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Log list box double click
     */
    private void logListBoxDoubleClick() {
        // Null when nothing is selected.
        LogEntry selectedLogEntry = logListBox.getSelectedValue();
        // A selection is needed.
        if (selectedLogEntry != null) {
            // Show detailed log entry in a dialog
            showLogDetails(selectedLogEntry);
            // Logs the entry through its toString.
            Logger.debug("Selected log: " + selectedLogEntry);
        } else {
            // Message when nothing is selected.
            JOptionPane.showMessageDialog(this,
                    "Günlük kaydı seçilmedi.", "Bilgi",
                    JOptionPane.INFORMATION_MESSAGE);
        }
    }

    /**
     * Show detailed log entry in dialog
     */
    private void showLogDetails(LogEntry logEntry) {
        // Modal, so setVisible below blocks until the dialog is closed.
        JDialog detailsForm = new JDialog(this, "Günlük Detayları", true);
        // Closing the dialog disposes it.
        detailsForm.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        // 600 by 400 pixels.
        detailsForm.setSize(600, 400);
        // Centred over the main window.
        detailsForm.setLocationRelativeTo(this);

        // Text area for the full entry.
        JTextArea textArea = new JTextArea();
        // Shows the long form of the entry.
        textArea.setText(logEntry.toDetailedString());
        // Read-only, but text can still be selected and copied.
        textArea.setEditable(false);
        // Fixed-width font.
        textArea.setFont(new Font("SF Mono", Font.PLAIN, 11));

        // Scrolls long entries.
        JScrollPane scrollPane = new JScrollPane(textArea);
        // Adds the scroll pane to the dialog.
        detailsForm.add(scrollPane);

        // Blocks until the dialog closes.
        detailsForm.setVisible(true);
    }

    /**
     * Download button mouse hover
     */
    private void downloadButtonMouseHover() {
        // Hover colour.
        downloadButton.setBackground(Color.LIGHT_GRAY);
    }

    /**
     * Download button mouse leave
     */
    private void downloadButtonMouseLeave() {
        // Reads the look-and-feel default button colour.
        downloadButton.setBackground(UIManager.getColor("Button.background"));
    }

    /**
     * Load signed files
     */
    private void loadSignedFiles() {
        // Any exception is logged and leaves the list as it stands.
        try {
            // Clears first, so a missing folder or an error leaves an empty list.
            signedFilesListBox.clear();

            // File handle for the Signed folder.
            File signedDir = new File(signedFilesPath);
            // A missing folder is created, and with no files in it the list stays empty.
            if (!signedDir.exists()) {
                // Creates the folder and any missing parents.
                signedDir.mkdirs();
                // Nothing to list yet.
                return;
            }

            // listFiles returns null when the path is not a readable directory.
            File[] files = signedDir.listFiles();
            // Nothing is listed when null.
            if (files != null) {
                // Sort by last modified time (newest first)
                Arrays.sort(files, (f1, f2) -> Long.compare(f2.lastModified(), f1.lastModified()));

                // Subfolders are listed as well, because listFiles returns every entry.
                List<String> fileList = new ArrayList<>();
                // Minute precision in year/month/day hour:minute form.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");

                // One row per entry.
                for (File file : files) {
                    // Each row is the formatted modification time, then " - ", then the name, for
                    // example "<time> - contract.pdf".
                    String displayText = sdf.format(new Date(file.lastModified())) + " - " + file.getName();
                    // Added in the sorted order.
                    fileList.add(displayText);
                }

                // Replaces the list contents.
                signedFilesListBox.setData(fileList);
            }
        } catch (Exception ex) {
            // Errors are logged only.
            Logger.error("Error loading files: " + ex.getMessage());
        }
    }

    /**
     * Signed files list double click
     */
    private void signedFilesListBoxMouseDoubleClick() {
        // Null when nothing is selected.
        String selectedText = signedFilesListBox.getSelectedValue();
        // Nothing happens without a selection.
        if (selectedText != null) {
            // Errors are logged below.
            try {
                // Extract filename from the display text
                String[] parts = selectedText.split(" - ", 2);
                // The split limit of 2 cuts only at the first " - ", so "<time> - draft -
                // final.pdf" gives the name "draft - final.pdf".
                if (parts.length >= 2) {
                    // The second part is the whole name.
                    String fileName = parts[parts.length - 1]; // Everything after the date is the filename
                    // Resolved against the Signed folder.
                    String sourceFilePath = Paths.get(signedFilesPath, fileName).toString();

                    // File handle for the existence check.
                    File sourceFile = new File(sourceFilePath);
                    // The sample row and files deleted since the listing fail this check.
                    if (sourceFile.exists()) {
                        // Opens the save dialog.
                        downloadFile(sourceFilePath, fileName);
                    } else {
                        // A missing file is logged only; no dialog appears.
                        Logger.error("Dosya bulunamadı!");
                    }
                }
            } catch (Exception ex) {
                // Errors are logged only.
                Logger.error("Error downloading file: " + ex.getMessage());
            }
        }
    }

    /**
     * Download file to user-selected location
     */
    private void downloadFile(String sourceFilePath, String fileName) {
        // Copies a signed file to a place the user picks.
        try {
            // Standard Swing file chooser.
            JFileChooser fileChooser = new JFileChooser();
            // Suggests the original file name.
            fileChooser.setSelectedFile(new File(fileName));
            // Dialog title.
            fileChooser.setDialogTitle("Dosyayı Farklı Kaydet");

            // macOS-specific setting for file dialogs
            fileChooser.putClientProperty("JFileChooser.packageIsTraversable", "always");

            // Cancel and dialog errors copy nothing.
            if (fileChooser.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
                // The target chosen by the user.
                File targetFile = fileChooser.getSelectedFile();
                // REPLACE_EXISTING overwrites the chosen target without another question.
                Files.copy(
                        Paths.get(sourceFilePath),
                        targetFile.toPath(),
                        StandardCopyOption.REPLACE_EXISTING);

                // Confirms with the full target path.
                JOptionPane.showMessageDialog(this,
                        "Dosya başarıyla kaydedildi: " + targetFile.getAbsolutePath(),
                        "Başarılı", JOptionPane.INFORMATION_MESSAGE);
            }
        } catch (Exception ex) {
            // Copy errors are logged and shown.
            Logger.error("Error saving file: " + ex.getMessage());
            // Error dialog.
            JOptionPane.showMessageDialog(this,
                    "Dosya kaydetme hatası: " + ex.getMessage(),
                    "Hata", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Start option combobox selection changed
     */
    private void startOptionComboboxSelectedIndexChanged() {
        // The index chooses the action.
        int selectedIndex = startOptionCombobox.getSelectedIndex();
        // Stays false when index 0 is chosen.
        boolean saved = false;
        // Index 1 writes the login agent file.
        if (selectedIndex == 1) { // Yes - Start with macOS
            // True when the file was written.
            saved = addToMacStartup();
        } else if (selectedIndex == 2) { // No - Remove from startup
            // Index 2 deletes it.
            saved = removeFromMacStartup();
        }

        // Index 0 is the "Seçiniz" placeholder and triggers no action and no message. The
        // confirmation appears only when the add or remove step above succeeded; a failed one
        // already showed its error.
        if (saved) {
            JOptionPane.showMessageDialog(this,
                    "Seçilen tercih kaydedildi", "Uygulama Başlangıç",
                    JOptionPane.INFORMATION_MESSAGE);
        }
    }

    /**
     * Add app to macOS startup (via a LaunchAgent)
     */
    private boolean addToMacStartup() {
        // Turns any failure into false after showing it, so the caller shows no confirmation.
        try {
            // Create LaunchAgent plist file
            createMacLaunchAgent();
            // The file was written.
            return true;
        } catch (Exception ex) {
            // The error is logged.
            Logger.error("Error adding to startup: " + ex.getMessage());
            // Error dialog.
            JOptionPane.showMessageDialog(this,
                    "Başlangıç ayarı eklenirken hata oluştu: " + ex.getMessage(),
                    "Hata", JOptionPane.ERROR_MESSAGE);
            // No confirmation follows.
            return false;
        }
    }

    /**
     * Remove app from macOS startup
     */
    private boolean removeFromMacStartup() {
        // Same success and error pattern as addToMacStartup.
        try {
            // Deletes the agent file.
            removeMacLaunchAgent();
            // Also true when there was no file to delete.
            return true;
        } catch (Exception ex) {
            // The error is logged.
            Logger.error("Error removing from startup: " + ex.getMessage());
            // Error dialog.
            JOptionPane.showMessageDialog(this,
                    "Başlangıç ayarı kaldırılırken hata oluştu: " + ex.getMessage(),
                    "Hata", JOptionPane.ERROR_MESSAGE);
            // No confirmation follows.
            return false;
        }
    }

    /**
     * Create macOS LaunchAgent for startup
     */
    private void createMacLaunchAgent() throws IOException, URISyntaxException {
        // The per-user LaunchAgents folder lives under the home directory.
        String userHome = System.getProperty("user.home");
        // The path is ~/Library/LaunchAgents.
        Path launchAgentsDir = Paths.get(userHome, "Library", "LaunchAgents");

        // Create LaunchAgents directory if it doesn't exist
        Files.createDirectories(launchAgentsDir);

        // removeMacLaunchAgent deletes a file of exactly this name; changing one without the other
        // leaves a file behind.
        Path plistFile = launchAgentsDir.resolve("com.seltarix.clientapp.plist");
        // Escaped for XML before it goes into the file.
        String javaHome = xmlText(System.getProperty("java.home"));
        // This is the path of the code source, used as the jar path for launchd. When the app is
        // run from a class directory rather than a jar, this points at the directory. URL escaping
        // such as %20 for spaces is decoded, and both paths are escaped for the XML.
        String jarPath = xmlText(Paths.get(Dashboard.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString());

        // The first placeholder takes the Java home, the second the code path; a Java home of
        // /opt/jdk gives /opt/jdk/bin/java. RunAtLoad starts the program when the agent loads at
        // login, and KeepAlive false means it is not restarted after it exits.
        String plistContent = String.format(
                "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
                        "<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n"
                        +
                        "<plist version=\"1.0\">\n" +
                        "<dict>\n" +
                        "    <key>Label</key>\n" +
                        "    <string>com.seltarix.clientapp</string>\n" +
                        "    <key>ProgramArguments</key>\n" +
                        "    <array>\n" +
                        "        <string>%s/bin/java</string>\n" +
                        "        <string>-jar</string>\n" +
                        "        <string>%s</string>\n" +
                        "    </array>\n" +
                        "    <key>RunAtLoad</key>\n" +
                        "    <true/>\n" +
                        "    <key>KeepAlive</key>\n" +
                        "    <false/>\n" +
                        "</dict>\n" +
                        "</plist>",
                javaHome, jarPath);

        // Files.write with no options creates the file or replaces an existing one.
        Files.write(plistFile, plistContent.getBytes());
    }

    /**
     * Escapes the three characters that would break XML text.
     */
    private static String xmlText(String text) {
        // The ampersand is replaced first, so "a<b&c" becomes "a&lt;b&amp;c"; done last, it would
        // turn "&lt;" into "&amp;lt;".
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * Remove macOS LaunchAgent
     */
    private void removeMacLaunchAgent() throws IOException {
        // The same path that createMacLaunchAgent writes.
        String userHome = System.getProperty("user.home");
        // Must name the same file that createMacLaunchAgent writes.
        Path plistFile = Paths.get(userHome, "Library", "LaunchAgents", "com.seltarix.clientapp.plist");

        // A missing file is not an error, so choosing No with no prior Yes still shows the
        // confirmation.
        Files.deleteIfExists(plistFile);
    }

    /**
     * Update status message
     */
    private void updateStatusMessage(String message) {
        // Safe to call from any thread: it sets the text directly on the event dispatch thread and
        // queues it otherwise.
        if (SwingUtilities.isEventDispatchThread()) {
            // Already on the EDT.
            statusLabel.setText(message);
        } else {
            // Queued from a worker thread.
            SwingUtilities.invokeLater(() -> statusLabel.setText(message));
        }
    }

    /**
     * Update connection status with optional message
     */
    private void updateConnectionStatus(boolean connected, String message) {
        // Same thread check as updateStatusMessage.
        if (SwingUtilities.isEventDispatchThread()) {
            // Green for connected, red otherwise.
            connectionStatusIndicator.setForeground(connected ? Color.GREEN : Color.RED);
            // An empty message uses a default: (false, "") shows "Bağlantı Yok" and (true, "")
            // shows "Bağlı".
            connectionStatusLabel.setText(message.isEmpty() ? (connected ? "Bağlı" : "Bağlantı Yok") : message);
        } else {
            // Queued from a worker thread.
            SwingUtilities.invokeLater(() -> {
                // Same colour rule.
                connectionStatusIndicator.setForeground(connected ? Color.GREEN : Color.RED);
                // Same default-text rule.
                connectionStatusLabel.setText(message.isEmpty() ? (connected ? "Bağlı" : "Bağlantı Yok") : message);
            });
        }
    }

    /**
     * Update connection status (simple version)
     */
    private void updateConnectionStatus(boolean connected) {
        // Passes an empty message, so the default text is used.
        updateConnectionStatus(connected, "");
    }

    /**
     * Set download state - enable/disable controls during download
     */
    private void setDownloadState(boolean isDownloading) {
        // Locks the code field and download button while a download runs.
        if (SwingUtilities.isEventDispatchThread()) {
            // The button is off while downloading.
            downloadButton.setEnabled(!isDownloading);
            // The progress bar is shared with signing.
            signProgressBar.setVisible(isDownloading);
            // The field is off while downloading.
            digitKeyTextBox.setEnabled(!isDownloading);

            // Only at the end of a download.
            if (!isDownloading) {
                // Clears the status text; completeDownloadInternal writes its own message
                // afterwards.
                statusLabel.setText("");
            }
        } else {
            // Same steps, queued from another thread.
            SwingUtilities.invokeLater(() -> {
                // Button.
                downloadButton.setEnabled(!isDownloading);
                // Progress bar.
                signProgressBar.setVisible(isDownloading);
                // Field.
                digitKeyTextBox.setEnabled(!isDownloading);

                // Only when finished.
                if (!isDownloading) {
                    // Clears the status text.
                    statusLabel.setText("");
                }
            });
        }
    }

    /**
     * Set signing state - enable/disable controls during signing
     */
    private void setSigningState(boolean isSigning) {
        // Locks every input while a sign runs; passing false unlocks them all again, the sign
        // button included.
        if (SwingUtilities.isEventDispatchThread()) {
            // Sign button.
            signButton.setEnabled(!isSigning);
            // Terminal picker.
            slotComboBox.setEnabled(!isSigning);
            // Code field.
            digitKeyTextBox.setEnabled(!isSigning);
            // Download button.
            downloadButton.setEnabled(!isSigning);
            // Keypad.
            enablePinButtons(!isSigning);
            // Progress bar shown while signing.
            signProgressBar.setVisible(isSigning);
        } else {
            // Same steps, queued from another thread.
            SwingUtilities.invokeLater(() -> {
                // Sign button.
                signButton.setEnabled(!isSigning);
                // Terminal picker.
                slotComboBox.setEnabled(!isSigning);
                // Code field.
                digitKeyTextBox.setEnabled(!isSigning);
                // Download button.
                downloadButton.setEnabled(!isSigning);
                // Keypad.
                enablePinButtons(!isSigning);
                // Progress bar.
                signProgressBar.setVisible(isSigning);
            });
        }
    }

    /**
     * Reset form for next operation
     */
    private void resetForNextOperation() {
        // Clears the request and PIN after a successful sign; the user must download again before
        // the next one.
        if (SwingUtilities.isEventDispatchThread()) {
            // Setting this to null makes the next sign attempt require a new download.
            parameter = null;
            // An empty PIN.
            currentPin = ""; // Clear PIN for security
            // The empty PIN takes the under-four-digits branch and disables the button.
            updatePinDisplay(); // Update the PIN display
            // Disabled again explicitly.
            signButton.setEnabled(false);
            // Ready message.
            updateStatusMessage("Yeni işlem için hazır");
        } else {
            // Same steps, queued from another thread.
            SwingUtilities.invokeLater(() -> {
                // Clears the parameter.
                parameter = null;
                // Clears the PIN.
                currentPin = ""; // Clear PIN for security
                // Redraws the display.
                updatePinDisplay(); // Update the PIN display
                // Disables the sign button.
                signButton.setEnabled(false);
                // Ready message.
                updateStatusMessage("Yeni işlem için hazır");
            });
        }
    }

    /**
     * Show native desktop notification
     */
    private void showMacNotification(String title, String message) {
        // Failures fall back to console output.
        try {

            // Desktop notifications are shown by an icon in the system tray, added on first use
            // and removed at cleanup; without a tray, getSystemTray throws and the fallback runs.
            if (notificationIcon == null) {
                // getIconImage returns the first icon set on the frame; with no icon set it is
                // null, the TrayIcon constructor throws, and the fallback runs.
                TrayIcon icon = new TrayIcon(getIconImage(), "PD Signer Client");
                // Scales the image to the tray slot.
                icon.setImageAutoSize(true);
                // Throws on systems without a tray, which leads to the fallback.
                SystemTray.getSystemTray().add(icon);
                // Stored only after the add succeeded, so a failed attempt is retried on the next
                // call.
                notificationIcon = icon;
            }
            // Every later notification reuses the same tray icon.
            notificationIcon.displayMessage(title, message, TrayIcon.MessageType.INFO);

        } catch (Exception e) {
            // Fallback - print to console
            System.out.println(title + ": " + message);
        }
    }

    // === Public Methods for MainController access ===

    /**
     * Set controller reference
     */
    public void setController(MainController controller) {
        // Takes effect in dashboardLoad only if set before its null check; afterwards it is used
        // for card managers and cleanup.
        this.controller = controller;
    }

    /**
     * Complete version control - can be called from any thread
     */
    public void completeVersionControl() {
        // Safe to call from any thread; the work always runs on the EDT.
        if (SwingUtilities.isEventDispatchThread()) {
            // Runs at once on the EDT.
            completeVersionControlInternal();
        } else {
            // Queued from another thread.
            SwingUtilities.invokeLater(this::completeVersionControlInternal);
        }
    }

    /**
     * Internal method to complete version control (must run on EDT)
     */
    private void completeVersionControlInternal() {
        // Runs on the event dispatch thread, so the window waits while terminals are listed.
        try {
            // Initialize smart card manager
            if (controller != null && controller.getSmartCardManager() != null) {
                // The controller's manager is preferred.
                smartCard = controller.getSmartCardManager();
            } else {
                // Otherwise a standalone manager.
                smartCard = new SmartCardManager();
            }

            // One name per terminal.
            List<String> terminals = smartCard.getTerminals();
            // Replaces the placeholder list.
            DefaultComboBoxModel<String> model = new DefaultComboBoxModel<>(terminals.toArray(new String[0]));
            // Installs the list.
            slotComboBox.setModel(model);

            // At least one terminal was found.
            if (!terminals.isEmpty()) {
                // Fires the slot listener, which opens slot 0 on the manager just assigned.
                slotComboBox.setSelectedIndex(0);
                // Status message with the count.
                updateStatusMessage(terminals.size() + " terminal bulundu");
                // The home tab shows the count, for example "3 adet".
                smartCardLabel.setText(terminals.size() + " adet");
            } else {
                // No terminals gives "Kart yok".
                smartCardLabel.setText("Kart yok");
                // Status message.
                updateStatusMessage("Smart card terminali bulunamadı");
            }

            // Status message after listing.
            updateStatusMessage("Hazır");

        } catch (Exception ex) {
            // Listing errors are logged.
            Logger.error("Smart card sistemi başlatma hatası: " + ex.getMessage());
            // And shown in a dialog.
            JOptionPane.showMessageDialog(this,
                    "Smart card sistemi başlatma hatası: " + ex.getMessage(),
                    "Başlatma Hatası",
                    JOptionPane.ERROR_MESSAGE);
            // Status text after the error.
            updateStatusMessage("Smart card hatası");
        }
    }

    /**
     * Complete download - can be called from any thread
     */
    public void completeDownload(FunctionResultWithData<SignParameter> response) {
        // Public entry point for a download result, usable from any thread.
        if (SwingUtilities.isEventDispatchThread()) {
            // Runs at once on the EDT.
            completeDownloadInternal(response);
        } else {
            // Queued from another thread.
            SwingUtilities.invokeLater(() -> completeDownloadInternal(response));
        }
    }

    /**
     * Internal method to complete download (must run on EDT)
     */
    private void completeDownloadInternal(FunctionResultWithData<SignParameter> response) {
        // Unlocks the download controls first, on success and on failure.
        setDownloadState(false);

        // A failed response keeps whatever parameter was stored before.
        if (response.getSuccess()) {
            // Stores the request used by the next sign.
            parameter = response.getData();
            // A PIN typed earlier enables the button only with the next keypad press, because only
            // updatePinDisplay turns it on.
            signButton.setEnabled(false); // Will be enabled after PIN entry
            // Terminal picker enabled.
            slotComboBox.setEnabled(true);
            // Keypad enabled.
            enablePinButtons(true);
            // Asks for the PIN.
            updateStatusMessage("İmza için PIN girin");

            // Shows the response's own message.
            JOptionPane.showMessageDialog(this,
                    response.getMessage(), "Başarılı",
                    JOptionPane.INFORMATION_MESSAGE);
        } else {
            // Failure message in the status bar.
            updateStatusMessage("İndirme başarısız");
            // Error dialog with the response's message.
            JOptionPane.showMessageDialog(this,
                    response.getMessage(), "Hata",
                    JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Show notification - can be called from any thread
     */
    public void showNotification(String message, boolean isError) {
        // Usable from any thread.
        if (SwingUtilities.isEventDispatchThread()) {
            showNotificationInternal(message, isError);
        } else {
            // Queued from another thread.
            SwingUtilities.invokeLater(() -> showNotificationInternal(message, isError));
        }
    }

    /**
     * Internal method to show notification (must run on EDT)
     */
    private void showNotificationInternal(String message, boolean isError) {
        // The error flag picks the dialog type and title.
        int messageType = isError ? JOptionPane.ERROR_MESSAGE : JOptionPane.INFORMATION_MESSAGE;
        // "Hata" for errors, "Bildirim" otherwise.
        String title = isError ? "Hata" : "Bildirim";

        // Modal, so the desktop notification below appears only after the dialog is closed.
        JOptionPane.showMessageDialog(this, message, title, messageType);

        // Also show desktop notification if available
        showMacNotification(title, message);
    }

    /**
     * Refresh terminals - can be called from any thread
     */
    public void refreshTerminals() {
        // Usable from any thread.
        if (SwingUtilities.isEventDispatchThread()) {
            refreshTerminalsInternal();
        } else {
            // Queued from another thread.
            SwingUtilities.invokeLater(this::refreshTerminalsInternal);
        }
    }

    /**
     * Internal method to refresh terminals (must run on EDT)
     */
    private void refreshTerminalsInternal() {
        try {
            // Nothing happens until a manager exists.
            if (smartCard != null) {
                // Lists the terminals again.
                List<String> terminals = smartCard.getTerminals();

                // Replaces the list without calling setSelectedIndex, unlike the refresh button.
                DefaultComboBoxModel<String> model = new DefaultComboBoxModel<>(terminals.toArray(new String[0]));
                // Installs the new list.
                slotComboBox.setModel(model);

                // For two terminals: "Terminaller yenilendi. 2 terminal bulundu."
                updateStatusMessage("Terminaller yenilendi. " + terminals.size() + " terminal bulundu.");
            }
        } catch (Exception ex) {
            // Listing errors appear in the status bar.
            updateStatusMessage("Terminal yenileme hatası: " + ex.getMessage());
            // And are logged.
            Logger.error("Terminal yenileme hatası: " + ex.getMessage());
        }
    }

    /**
     * Set WebSocket connection status - can be called from any thread
     */
    public void setWebSocketConnectionStatus(boolean connected) {
        // updateConnectionStatus does its own EDT hop, so this method works from any thread.
        updateConnectionStatus(connected);

        // Forwarded only when a controller exists.
        if (controller != null) {
            // Passes the new state on to the controller.
            controller.setWebSocketConnectionStatus(connected);
        }
    }

    /**
     * Bring form to front - can be called from any thread
     */
    @Override
    public void toFront() {
        // Overrides Window.toFront so callers on any thread get the EDT hop and the un-minimise.
        if (SwingUtilities.isEventDispatchThread()) {
            toFrontInternal();
        } else {
            // Queued from another thread.
            SwingUtilities.invokeLater(this::toFrontInternal);
        }
    }

    /**
     * Internal method to bring form to front (must run on EDT)
     */
    private void toFrontInternal() {
        // setVisible on a visible window calls toFront again, which would never end.
        if (!isVisible()) {
            // Shows a hidden frame.
            setVisible(true);
        }
        // Restores a minimised frame before raising it.
        setState(JFrame.NORMAL);
        // Calls the superclass method directly to avoid this override and its EDT hop.
        super.toFront();

        // macOS-specific way to bring app to front
        try {
            // Try using macOS Application class
            Class<?> applicationClass = Class.forName("com.apple.eawt.Application");
            // Fetches the shared application object on macOS.
            Object application = applicationClass.getMethod("getApplication").invoke(null);

            // Request foreground
            applicationClass.getMethod("requestForeground", boolean.class)
                    .invoke(application, true);

        } catch (Exception e) {
            // Fallback for non-Mac or if Application class is not available
            setAlwaysOnTop(true);
            // Turning always-on-top on and then off pushes the window above the others and then
            // releases it; this runs only when the macOS call failed.
            setAlwaysOnTop(false);
        }

        // Asks for keyboard focus once the window is raised.
        requestFocus();
    }

    /**
     * Safe close - can be called from any thread
     */
    public void safeClose(boolean fromCleanup) {
        // Usable from any thread.
        if (SwingUtilities.isEventDispatchThread()) {
            safeCloseInternal(fromCleanup);
        } else {
            // Queued from another thread.
            SwingUtilities.invokeLater(() -> safeCloseInternal(fromCleanup));
        }
    }

    /**
     * Internal method to safely close form (must run on EDT)
     */
    private void safeCloseInternal(boolean fromCleanup) {
        // Errors are logged only.
        try {
            // Only the controller is cleaned up here; no application shutdown is triggered
            if (!fromCleanup && controller != null) {
                // When the caller is already cleaning up, fromCleanup is true and the controller
                // is not cleaned up a second time.
                controller.cleanup();
            }
            // dispose fires windowClosed, which runs cleanup if it has not run yet; the process
            // does not exit here.
            dispose();
        } catch (Exception ex) {
            Logger.error("Error during safe close: " + ex.getMessage());
        }
    }

    /**
     * Cleanup resources
     */
    private void cleanup() {
        // Runs its steps at most once.
        if (isCleanupDone) {
            return; // Already cleaned up
        }

        // A failure in any step stops the remaining steps and is logged.
        try {
            // Logs the start.
            Logger.info("Starting application cleanup...");

            // Set before the steps, so the windowClosed call from dispose returns early; after a
            // failure part-way, cleanup is not retried.
            isCleanupDone = true;

            // Removes the tray icon that showMacNotification may have added.
            if (notificationIcon != null) {
                // Takes it out of the tray.
                SystemTray.getSystemTray().remove(notificationIcon);
                // Cleared so it is not removed twice.
                notificationIcon = null;
            }

            // Clean up controller first
            if (controller != null) {
                // The controller is released before the service it was built with.
                controller.cleanup();
                // Cleared after cleanup.
                controller = null;
            }

            // Shutdown the eSignerService
            if (eSignerService != null) {
                // stop is called before shutdown.
                eSignerService.stop();
                // Then shutdown.
                eSignerService.shutdown();
                // Cleared, so later handlers see null.
                eSignerService = null;
            }

            // Shutdown thread pool
            if (executor != null && !executor.isShutdown()) {
                // Accepts no new tasks but lets running ones finish.
                executor.shutdown();
                try {
                    // Waits up to 5 seconds on the calling thread, so a worker stuck in a join
                    // delays shutdown by at most that long before it is interrupted.
                    if (!executor.awaitTermination(5, TimeUnit.SECONDS)) {
                        // Interrupts the tasks still running after the wait.
                        executor.shutdownNow();
                    }
                } catch (InterruptedException e) {
                    // Interrupted while waiting: stop the tasks at once.
                    executor.shutdownNow();
                    // Restores the interrupt flag for the caller.
                    Thread.currentThread().interrupt();
                }
                // Cleared after shutdown.
                executor = null;
            }

            // Logged when every step has finished.
            Logger.info("Application cleanup completed");

        } catch (Exception ex) {
            // Logs the failure.
            Logger.error("Error during cleanup: " + ex.getMessage());
            // And prints the stack trace.
            ex.printStackTrace();
        }
    }

    /**
     * Main application entry point
     */
    public static void main(String[] args) {
        // Set macOS properties before creating any UI

        // Enable anti-aliasing for text rendering
        System.setProperty("awt.useSystemAAFontSettings", "on");
        // These rendering properties are set before any window is created.
        System.setProperty("swing.aatext", "true");

        System.setProperty("apple.laf.useScreenMenuBar", "true");
        // Application name for the macOS menu bar.
        System.setProperty("apple.awt.application.name", "PD Signer Client");

        // Follows the system light or dark appearance on macOS.
        System.setProperty("apple.awt.application.appearance", "system");

        // Fixed UI scale
        System.setProperty("sun.java2d.uiScale", "1.0");

        // Failure only prints a message.
        try {
            // Re-apply the current look and feel before creating any UI
            UIManager.setLookAndFeel(UIManager.getLookAndFeel());
        } catch (Exception e) {
            // Printed to the error stream.
            System.err.println("Could not set look and feel: " + e.getMessage());
        }

        // All Swing construction happens on the event dispatch thread.
        SwingUtilities.invokeLater(() -> {
            // Any startup failure ends the process below.
            try {
                // Create the main application service
                ESignerService eSignerService = new ESignerService();

                // The constructor builds the whole window before it is shown.
                Dashboard dashboard = new Dashboard(eSignerService);
                // Shown before dashboardLoad starts its background work.
                dashboard.setVisible(true);

                // Trigger dashboard load after UI is visible
                dashboard.dashboardLoad();

            } catch (Exception ex) {
                // Any startup failure is logged, printed, shown in a dialog and ends the process
                // with status 1.
                Logger.error("Error starting application: " + ex.getMessage());
                // Stack trace.
                ex.printStackTrace();
                // A dialog with no parent window.
                JOptionPane.showMessageDialog(
                        null,
                        "Uygulama başlatılırken hata oluştu:\n" + ex.getMessage(),
                        "Başlatma Hatası",
                        JOptionPane.ERROR_MESSAGE);
                // Status 1 marks a failed start.
                System.exit(1);
            }
        });
    }
}
