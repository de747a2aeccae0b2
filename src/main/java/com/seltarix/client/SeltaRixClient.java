/*
 * Starts the client as a single instance: it takes an exclusive lock on a fixed file in the system
 * temp directory, shows a warning dialog and returns if the lock is unavailable, then initializes
 * logging, builds an ESignerService and hands it to runGuiMode. runGuiMode waits for the service's
 * asynchronous start and then parks the main thread on the class monitor, so main's finally block,
 * which releases the lock, runs only once that wait ends. A startup failure comes back to main,
 * which logs it with its stack trace and ends the process with status 1.
 */
package com.seltarix.client;

import com.seltarix.client.logger.LogManager;
import com.seltarix.client.logger.Logger;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.concurrent.CompletableFuture;

import javax.swing.JOptionPane;
import javax.swing.UIManager;

public class SeltaRixClient {
    /**
     * Kept in static fields so the finally block in main can release the lock and close the
     * channel after runGuiMode returns.
     */
    private static FileChannel lockChannel;
    private static FileLock lock;

    public static void main(String[] args) {
        String appName = "SeltaRix.ClientApp.Lock";
        boolean createdNew;

        try {
            File lockFile = new File(System.getProperty("java.io.tmpdir"), appName);
            lockChannel = new RandomAccessFile(lockFile, "rw").getChannel();
            // tryLock returns null instead of blocking when another process already holds the
            // lock, and that null is the sign that another instance is running.
            lock = lockChannel.tryLock();
            createdNew = lock != null;
        } catch (IOException e) {
            // An I/O failure while opening or locking the file is treated the same as a running
            // instance, so the warning dialog is shown.
            createdNew = false;
        }

        if (!createdNew) {
            JOptionPane.showMessageDialog(
                    null,
                    "SeltaRix Client zaten çalışıyor!",
                    "Uyarı",
                    JOptionPane.WARNING_MESSAGE
            );
            return;
        }
        // Logging starts only after the lock is held, so a second instance that exits above writes
        // no log.
        LogManager.initialize(200, null, true);
        try {
            Logger.info("ESigner Service starting...");
            Logger.debug("Arguments: " + String.join(" ", args));
            Logger.debug("Current Directory: " + System.getProperty("user.dir"));
            ESignerService service = new ESignerService();

            runGuiMode(service);

        } catch (Exception e) {
            Logger.error("Failed to start ESigner service: " + e);
            Logger.error("Exception Type: " + e.getClass().getSimpleName());
            Logger.error("Message: " + e.getMessage());
            Logger.error("Stack Trace: " + getStackTrace(e));
            if (e.getCause() != null) {
                Logger.error("Inner Exception: " + e.getCause());
            }
            Logger.info("\nTroubleshooting:");
            Logger.info("1. Ensure all dependencies are in the classpath");
            Logger.info("2. Verify all required libraries are available");
            Logger.info("3. Try running in headless mode with --headless");
            // Konsol uygulamalarında çıkmadan önce bekle
            System.out.println("\nPress Enter to exit...");
            try { System.in.read(); } catch (IOException ex) { }
            // System.exit does not return, so the finally block below is skipped on this path and
            // the lock ends with the process.
            System.exit(1);
        } finally {
            if (lock != null) {
                try {
                    lock.release();
                    lockChannel.close();
                } catch (IOException ex) {
                    Logger.warning("Error releasing lock: " + ex.getMessage());
                }
            }
        }
    }

    private static void runGuiMode(ESignerService service) {
        try {
            Logger.info("Starting GUI mode on EDT thread...");

            try {
                UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
            } catch (Exception e) {
                Logger.warning("Could not set system look and feel: " + e.getMessage());
            }

            CompletableFuture<Void> task = service.startAsync();
            // Waits for startup to finish; a failed start surfaces here as an exception and is
            // rethrown to main, which logs it and ends the process.
            task.get();
            Logger.info("Service started successfully");

            Logger.info("Starting Swing event dispatch thread...");
            // The main thread waits on the class object until it is notified or interrupted;
            // returning from here lets main reach its finally block and release the instance lock.
            synchronized (SeltaRixClient.class) {
                try {
                    SeltaRixClient.class.wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        } catch (Exception ex) {
            Logger.error("Error in GUI mode: " + ex);
            // Nothing runs without the window and the server, so the failure goes straight to
            // main, which logs it and exits with status 1.
            throw new RuntimeException(ex);
        }
    }

    private static String getStackTrace(Exception e) {
        // Renders the full printed trace, including any cause chain, into a string for the logger.
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        e.printStackTrace(pw);
        return sw.toString();
    }
}
