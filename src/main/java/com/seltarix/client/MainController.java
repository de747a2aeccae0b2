package com.seltarix.client;

import com.seltarix.client.dtos.FunctionResultWithData;
import com.seltarix.client.helpers.WebSocketHelper;
import com.seltarix.client.logger.Logger;
import com.seltarix.client.signengine.SmartCardManager;
import com.seltarix.client.socket.WebSocketServer;

import java.util.concurrent.CompletableFuture;

import javax.swing.SwingUtilities;

/**
 * Joins the window, the smart card manager and the local app-connection server: it shows the
 * Dashboard and carries out the commands that web pages send to this machine.
 */
public class MainController {

    /**
     * Set once on the Swing thread by showAsync. Volatile because page commands and cleanup read
     * it from other threads.
     */
    private final ESignerService eSignerService;
    private final SmartCardManager smartCardManager = new SmartCardManager();
    private volatile Dashboard dashboard;

    public MainController(ESignerService eSignerService) {
        this.eSignerService = eSignerService;
    }

    public SmartCardManager getSmartCardManager() {
        return smartCardManager;
    }

    /**
     * Builds and shows the Dashboard on the Swing thread, then starts its load step; completes
     * once the window is up.
     */
    public CompletableFuture<Void> showAsync() {
        // Completes only after dashboardLoad has run, so a caller waiting on it sees a window that
        // has been shown and loaded.
        CompletableFuture<Void> shown = new CompletableFuture<>();
        SwingUtilities.invokeLater(() -> {
            try {
                dashboard = new Dashboard(eSignerService);
                dashboard.setController(this);
                dashboard.setVisible(true);
                // Runs after setVisible, so anything the load step shows, such as a connection
                // error dialog, appears over a visible window.
                dashboard.dashboardLoad();
                shown.complete(null);
            } catch (Exception ex) {
                Logger.error("Failed to show Dashboard: " + ex.getMessage());
                // Fails the future instead of letting the exception end the Swing task, so the
                // starter sees the failure.
                shown.completeExceptionally(ex);
            }
        });
        return shown;
    }

    /**
     * Releases the card, leaves the hub and closes the window; calling it again does no harm.
     */
    public void cleanup() {
        // The window is closed last because closing it shuts the service down. The card and hub
        // are released before that.
        smartCardManager.dispose();
        WebSocketHelper.disconnectAsync();
        // Null until showAsync has built the window. A cleanup before then skips the window.
        if (dashboard != null) {
            dashboard.safeClose(true);
        }
    }

    /**
     * Sends the new hub connection state to every open page.
     */
    public void setWebSocketConnectionStatus(boolean connected) {
        WebSocketServer server = eSignerService.getWebSocketServer();
        if (server != null) {
            server.broadcast(hubStatus(connected));
        }
    }

    /**
     * Carries out one command of a page: show, refresh, status or notify &lt;text&gt;.
     */
    public FunctionResultWithData<Object> executeCommand(String command) {
        // A null command becomes "", which falls to the unknown-command answer.
        String name = command == null ? "" : command.trim();
        String argument = "";
        int space = name.indexOf(' ');
        // Only the first space splits the command. "notify Belge hazır" gives the name "notify"
        // and the argument "Belge hazır". After the trim, a space can't be at index 0.
        if (space > 0) {
            argument = name.substring(space + 1).trim();
            name = name.substring(0, space);
        }

        FunctionResultWithData<Object> result = new FunctionResultWithData<>();
        result.setSuccess(true);
        switch (name) {
            // show, refresh and notify need the Dashboard that showAsync sets.
            case "show":
                dashboard.toFront();
                result.setMessage("Pencere öne getirildi");
                return result;
            case "refresh":
                dashboard.refreshTerminals();
                result.setMessage("Terminaller yenileniyor");
                return result;
            case "status":
                return hubStatus(WebSocketHelper.isConnected);
            case "notify":
                dashboard.showNotification(argument, false);
                result.setMessage("Bildirim gösterildi");
                return result;
            default:
                result.setSuccess(false);
                result.setMessage("Bilinmeyen komut: " + name);
                return result;
        }
    }

    /**
     * The state goes in data as a boolean, so a page can read it without parsing the Turkish
     * message.
     */
    private static FunctionResultWithData<Object> hubStatus(boolean connected) {
        FunctionResultWithData<Object> status = new FunctionResultWithData<>();
        status.setSuccess(true);
        status.setMessage(connected ? "Sunucuya bağlı" : "Sunucu bağlantısı yok");
        status.setData(connected);
        return status;
    }
}
