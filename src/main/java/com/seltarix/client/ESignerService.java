/*
 * Starts a GUI and then a WebSocket server on a fixed port, each step on its own CompletableFuture
 * that blocks on the step before it. startAsync waits on startGuiModeAsync, which builds the
 * MainController, waits for it to show, then waits for the server to start with that controller.
 * Failures are logged and rethrown wrapped, so startAsync's future completes exceptionally.
 * shutdown stops the server, cleans up the controller and ends the JVM.
 */
package com.seltarix.client;

import com.seltarix.client.logger.Logger;
import com.seltarix.client.socket.WebSocketServer;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;

public class ESignerService {
    
    /**
     * getServerPort returns this value whether or not the server ever started.
     */
    private static final int DEFAULT_PORT = 8765;
    
    private WebSocketServer webSocketServer;
    private MainController mainController;
    private final AtomicBoolean running = new AtomicBoolean(false);
    private volatile boolean cancelled = false;
    
    public ESignerService() {
    }
    
    /**
     * No executor is passed, so this runs on the common ForkJoinPool, and one of its threads stays
     * blocked until both the GUI and the server are up.
     */
    public CompletableFuture<Void> startAsync() {
        return CompletableFuture.runAsync(() -> {
            try {
                running.set(true);
                cancelled = false;
                
                Logger.info("ESignerService initialization started...");
                
                // Always start GUI mode
                Logger.info("Starting GUI mode...");
                // get() rethrows a failure from the GUI chain as an ExecutionException, which the
                // catch below wraps again, so callers see nested RuntimeExceptions.
                startGuiModeAsync().get(); // Wait for GUI to start
                
                Logger.info("ESignerService started successfully");
                
            } catch (Exception e) {
                Logger.error("Error in StartAsync: " + e);
                Logger.error("Exception Type: " + e.getClass().getSimpleName());
                Logger.error("Message: " + e.getMessage());
                e.printStackTrace();
                throw new RuntimeException(e);
            }
        });
    }
    
    private CompletableFuture<Void> startGuiModeAsync() {
        return CompletableFuture.runAsync(() -> {
            try {
                Logger.info("Starting ESigner in GUI mode...");
                
                // Create main controller
                Logger.debug("Creating MainController...");
                // Assigned before the server starts because startWebSocketServerAsync reads this
                // field when building the server.
                this.mainController = new MainController(this);
                
                // Show GUI asynchronously
                Logger.debug("Showing GUI...");
                // A failure here skips the server start entirely.
                mainController.showAsync().get(); // Wait for GUI to show
                
                // Start WebSocket server for external communication
                Logger.info("Starting WebSocket server...");
                // Runs only after the GUI is shown, so the server is handed an already built
                // controller. A failed bind arrives here as an ExecutionException, so startup
                // fails instead of running without the server.
                startWebSocketServerAsync().get(); // Wait for WebSocket server to start
                
                Logger.info("WebSocket server started on port: " + DEFAULT_PORT);
                Logger.info("GUI mode initialization complete");
                
            } catch (Exception e) {
                Logger.error("Error in startGuiModeAsync: " + e);
                Logger.error("Exception Type: " + e.getClass().getSimpleName());
                Logger.error("Message: " + e.getMessage());
                e.printStackTrace();
                throw new RuntimeException(e);
            }
        });
    }
    
    private CompletableFuture<Void> startWebSocketServerAsync() {
        return CompletableFuture.runAsync(() -> {
            try {
                // Until startGuiModeAsync assigns mainController, that field is null, so this must
                // run after it.
                webSocketServer = new WebSocketServer(DEFAULT_PORT, mainController);
                webSocketServer.start();
                
            } catch (Exception e) {
                Logger.error("Failed to start WebSocket server: " + e.getMessage());
                e.printStackTrace();
                throw new RuntimeException(e);
            }
        });
    }
    
    /**
     * Each step has its own catch, so a failed server stop does not skip the controller cleanup.
     */
    public void shutdown() {
        Logger.info("Shutting down ESigner service...");
        
        running.set(false);
        
        if (webSocketServer != null) {
            try {
                webSocketServer.stop();
                Logger.info("WebSocket server stopped");
            } catch (Exception e) {
                Logger.error("Error stopping WebSocket server: " + e.getMessage());
            }
        }
        
        if (mainController != null) {
            try {
                mainController.cleanup();
                Logger.info("Main controller cleaned up");
            } catch (Exception e) {
                Logger.error("Error cleaning up main controller: " + e.getMessage());
            }
        }
        
        cancelled = true;
        
        Logger.info("ESigner service shutdown complete");
        // Ends the JVM with status 0, so neither this method nor stop returns to its caller.
        System.exit(0);
    }
    
    public void stop() {
        shutdown();
    }
    
    public MainController getMainController() {
        return mainController;
    }
    
    public WebSocketServer getWebSocketServer() {
        return webSocketServer;
    }
    
    /**
     * Turns true as soon as startAsync's task begins, before the GUI or server is up.
     */
    public boolean isRunning() {
        return running.get();
    }
    
    public int getServerPort() {
        return DEFAULT_PORT;
    }
}
