/*
 * Keeps one SignalR hub connection for the client and turns hub messages into file writes,
 * settings changes and Dashboard updates. connectAsync must run first: it stores the Dashboard,
 * builds the connection, registers every message handler and starts it, and the invoke wrappers
 * below return without sending while isConnected is false. A root certificate update runs as a
 * chain of messages: CheckVersionNumber compares versions and invokes UpdateRootCertificate,
 * ReceiveRootCertificate saves one certificate file per message under RootCerts,
 * AllRootCertificatesSent requests the licence, and SetLicenceFile saves lisans.xml, stores the
 * new version and ends version control. The static fields carry state across these steps and
 * threads: newVersion holds the target version, and certificateMissing decides whether that
 * version is saved.
 */
package com.seltarix.client.helpers;

import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.microsoft.signalr.HubConnection;
import com.microsoft.signalr.HubConnectionBuilder;
import com.microsoft.signalr.HubConnectionState;
import com.seltarix.client.Dashboard;
import com.seltarix.client.dtos.FunctionResultWithData;
import com.seltarix.client.dtos.RootCertificate;
import com.seltarix.client.dtos.SignParameter;
import com.seltarix.client.logger.Logger;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.concurrent.CompletableFuture;

import javax.swing.SwingUtilities;

/**
 * SignalR kullanarak WebSocket iletişimi sağlar
 */
public class WebSocketHelper {

    // Written and read on pool, SignalR and Swing threads, hence volatile.
    private static volatile HubConnection connection;
    /**
     * Set true only after start() completes, and false on close, on a failed connect, on
     * disconnect or when ensureConnectionAsync sees a lost connection.
     */
    public static volatile boolean isConnected = false;
    /**
     * Window that receives results; handlers reach it only through SwingUtilities.invokeLater, so
     * its methods run on the Swing event thread.
     */
    public static volatile Dashboard mainWindow;
    /**
     * Target version from the last CheckVersionNumber that started an update; it is written to the
     * settings only by the SetLicenceFile handler.
     */
    public static volatile String newVersion;
    /**
     * When true, CheckVersionNumber starts an update even if the stored and received versions
     * match.
     */
    public static volatile boolean manualTrigger = false;
    // Set when a root certificate of the running update was not saved; the version then stays.
    private static volatile boolean certificateMissing = false;

    /**
     * WebSocket bağlantısını kurar
     */
    public static CompletableFuture<Void> connectAsync(String hubUrl, Dashboard dashboard) {
        // runAsync without an executor runs the setup on the common ForkJoinPool; the returned
        // future completes after start() finishes, or completes exceptionally with the wrapped
        // cause.
        return CompletableFuture.runAsync(() -> {
            try {
                Logger.info("WebSocket connecting");
                mainWindow = dashboard;

                // A connection still open or opening is stopped first, so its handlers do not run
                // beside the new one's.
                if (connection != null) {
                    connection.stop().blockingAwait();
                }
                // shouldSkipNegotiate(false) keeps the negotiate request before the transport is
                // opened.
                connection = HubConnectionBuilder.create(hubUrl).shouldSkipNegotiate(false).build();

                // SetSignParameter mesajını dinle
                connection.on("SetSignParameter", (jsonData) -> {
                    try {
                        Logger.debug("Received SetSignParameter message");
                        // Case-insensitive binding lets JSON property names that differ from the
                        // DTO's only in letter case still fill its fields.
                        ObjectMapper mapper = new ObjectMapper();
                        mapper.configure(MapperFeature.ACCEPT_CASE_INSENSITIVE_PROPERTIES, true);
                        // The parametric type is built at runtime because a generic class literal
                        // cannot be written, so the cast below is unchecked.
                        var response = mapper.readValue(jsonData, mapper.getTypeFactory()
                                .constructParametricType(FunctionResultWithData.class, SignParameter.class));

                        SwingUtilities.invokeLater(() -> mainWindow.completeDownload(
                                (FunctionResultWithData<SignParameter>) response
                        ));
                    } catch (Exception ex) {
                        Logger.error("Error in SetSignParameter handler: " + ex.getMessage());
                    }
                }, String.class);

                // SignatureCompleted mesajını dinle
                connection.on("SignatureCompleted", (jsonData) -> {
                    try {
                        Logger.debug("Received SignatureCompleted message");
                    } catch (Exception ex) {
                        Logger.error("Error in SignatureCompleted handler: " + ex.getMessage());
                    }
                }, String.class);

                // CheckVersionNumber mesajını dinle
                connection.on("CheckVersionNumber", (version) -> {
                    try {
                        // A null stored version becomes empty so equals can be called on it; any
                        // non-empty received version then counts as a mismatch.
                        if (AppSettings.getCurrentSettings().getRootCertVersion() == null) {
                            AppSettings.getCurrentSettings().setRootCertVersion("");
                        }

                        Logger.info("Checking version: " + version + " vs current: " + AppSettings.getCurrentSettings().getRootCertVersion());
                        System.out.println("manual trigger" + manualTrigger);

                        // Example: stored "1.2" and received "1.3" start the update; stored "1.3"
                        // and received "1.3" with manualTrigger false go to the else branch. A
                        // null received version never equals the stored string, so it also starts
                        // the update.
                        if (!AppSettings.getCurrentSettings().getRootCertVersion().equals(version) || manualTrigger) {
                            newVersion = version;
                            // Cleared at the start of each run so a failed save from an earlier
                            // run does not block this run's version update.
                            certificateMissing = false;
                            Logger.info("Version mismatch detected, updating root certificate");
                            // join blocks this handler thread until the hub has carried out the
                            // request, so an invoke failure is reported by the catch below rather
                            // than lost in the future.
                            updateRootCertificateAsync().join();
                            // The manual flag is cleared only after the hub carried out the update
                            // request; if the request fails, the catch below skips this line and
                            // the flag stays set for the next check.
                            manualTrigger = false;
                        } else {
                            Logger.debug("Version check passed, completing version control");
                            // On a match, version control ends without any certificate or licence
                            // download.
                            SwingUtilities.invokeLater(() -> mainWindow.completeVersionControl());
                        }
                    } catch (Exception ex) {
                        Logger.error("Error in CheckVersionNumber handler: " + ex.getMessage());
                    }
                }, String.class);

                // ReceiveRootCertificate mesajını dinle
                connection.on("ReceiveRootCertificate", (jsonData) -> {
                    try {
                        Logger.debug("Received root certificate");
                        ObjectMapper mapper = new ObjectMapper();
                        mapper.configure(MapperFeature.ACCEPT_CASE_INSENSITIVE_PROPERTIES, true);
                        // Each message carries one certificate, which is saved on its own.
                        var response = mapper.readValue(jsonData, RootCertificate.class);
                        // join blocks until the file is written or certificateMissing is set, so
                        // the flag is already final for this certificate when the handler returns.
                        addCertificate(response).join();
                    } catch (Exception ex) {
                        Logger.error("Error in ReceiveRootCertificate handler: " + ex.getMessage());
                    }
                }, String.class);

                // AllRootCertificatesSent mesajını dinle
                connection.on("AllRootCertificatesSent", () -> {
                    try {
                        Logger.debug("All root certificates sent, getting license file");
                        // The hub's reply arrives as SetLicenceFile, which finishes the update
                        // chain.
                        getLicenceFileAsync().join();
                    } catch (Exception ex) {
                        Logger.error("Error in AllRootCertificatesSent handler: " + ex.getMessage());
                    }
                });

                // SetLicenceFile mesajını dinle
                connection.on("SetLicenceFile", (String base64File) -> {
                    try {
                        Logger.debug("Received license file");
                        // addLicenceFile logs and returns on blank data or a write error instead
                        // of throwing, so the steps below still run when the licence was not
                        // saved.
                        addLicenceFile(base64File).join();
                        // The stored version is only advanced after the licence step and only
                        // when every certificate was saved, so if the flow stops earlier or a
                        // certificate is missing the next CheckVersionNumber still sees a mismatch
                        // and restarts the root certificate download.
                        if (certificateMissing) {
                            Logger.warning("Root certificate version not updated: a certificate was not saved");
                        } else {
                            AppSettings.getCurrentSettings().setRootCertVersion(newVersion);
                            // Persists the new version, so the next CheckVersionNumber with the
                            // same version takes the match branch.
                            AppSettings.saveSettings();
                            Logger.info("Updated root certificate version to: " + newVersion);
                        }
                        // Runs on both branches, so the window leaves version control whether or
                        // not the version was stored.
                        SwingUtilities.invokeLater(() -> mainWindow.completeVersionControl());
                    } catch (Exception ex) {
                        Logger.error("Error in SetLicenceFile handler: " + ex.getMessage());
                    }
                }, String.class);

                // Bağlantı kapandığında
                connection.onClosed(error -> {
                    // error is null when the connection closes without a fault, for example after
                    // stop().
                    Logger.warning("WebSocket connection closed: " + (error != null ? error.getMessage() : "Unknown reason"));
                    isConnected = false;
                    if (mainWindow != null) {
                        SwingUtilities.invokeLater(() ->
                                mainWindow.setWebSocketConnectionStatus(false)
                        );
                    }
                });

                Logger.debug("Starting WebSocket connection...");
                // blockingAwait holds this pool thread until the handshake ends; a failure throws
                // into the catch below and leaves isConnected false.
                connection.start().blockingAwait();
                isConnected = true;
                Logger.info("WebSocket connected successfully");

            } catch (Exception ex) {
                Logger.error("WebSocket connection failed: " + ex.getMessage());
                Logger.error("Stack trace: " + getStackTrace(ex));
                isConnected = false;
                // Rethrowing makes the returned future complete exceptionally, which
                // ensureConnectionAsync's join surfaces and turns into false.
                throw new RuntimeException(ex);
            }
        });
    }

    /**
     * Lisans dosyasını ekler
     */
    private static CompletableFuture<Void> addLicenceFile(String base64File) {
        return CompletableFuture.runAsync(() -> {
            // Null or blank data writes nothing, so any existing lisans.xml stays as it is.
            if (base64File == null || base64File.trim().isEmpty()) {
                Logger.warning("Invalid license file data received");
                return;
            }

            try {
                // user.dir is the JVM's working directory; the licence sits directly in it, while
                // certificates go to its RootCerts subfolder.
                String configFolderPath = Paths.get(System.getProperty("user.dir")).toString();
                Logger.debug("License folder path: " + configFolderPath);

                String licenceFilePath = Paths.get(configFolderPath, "lisans.xml").toString();
                // The basic Base64 decoder throws IllegalArgumentException on characters outside
                // its alphabet, which the catch logs; Files.write creates the file or truncates an
                // existing one.
                byte[] fileBytes = Base64.getDecoder().decode(base64File);
                Files.write(Paths.get(licenceFilePath), fileBytes);

                Logger.info("License file saved successfully: " + licenceFilePath + " (" + fileBytes.length + " bytes)");

            } catch (Exception ex) {
                Logger.error("Error saving license file: " + ex.getMessage());
            }
        });
    }

    /**
     * Kök sertifikayı ekler
     */
    private static CompletableFuture<Void> addCertificate(RootCertificate rootCertificate) {
        return CompletableFuture.runAsync(() -> {
            // A missing name or payload counts as a missing certificate, which stops
            // SetLicenceFile from advancing the stored version.
            if (rootCertificate == null ||
                    rootCertificate.getFileName() == null ||
                    rootCertificate.getFileName().trim().isEmpty() ||
                    rootCertificate.getFileBase64() == null ||
                    rootCertificate.getFileBase64().trim().isEmpty()) {
                Logger.warning("Invalid certificate data received");
                certificateMissing = true;
                return;
            }

            try {
                String certFolderPath = Paths.get(System.getProperty("user.dir"), "RootCerts").toString();
                Logger.debug("Certificate folder path: " + certFolderPath);

                File certDir = new File(certFolderPath);
                // The result of mkdirs is not checked; if the folder cannot be made, the write
                // below throws and the catch sets certificateMissing.
                if (!certDir.exists()) {
                    certDir.mkdirs();
                    Logger.debug("Created RootCerts directory");
                }

                // Both paths are made absolute and normalized so "." and ".." segments are
                // resolved before the prefix test.
                Path certDirPath = Paths.get(certFolderPath).toAbsolutePath().normalize();
                Path certFile = certDirPath.resolve(rootCertificate.getFileName()).normalize();
                // Example: "a.crt" becomes RootCerts/a.crt and is written; "../a.crt" resolves
                // beside RootCerts and fails startsWith; "." resolves to RootCerts itself and
                // fails equals. An absolute name resolves to itself, so it passes only if it lies
                // inside RootCerts.
                if (!certFile.startsWith(certDirPath) || certFile.equals(certDirPath)) {
                    Logger.warning("Invalid certificate file name received: " + rootCertificate.getFileName());
                    return;
                }
                String certFilePath = certFile.toString();
                byte[] fileBytes = Base64.getDecoder().decode(rootCertificate.getFileBase64());
                // Writing over a file with the same name replaces its contents.
                Files.write(Paths.get(certFilePath), fileBytes);

                Logger.info("Certificate saved successfully: " + certFilePath + " (" + fileBytes.length + " bytes)");

            } catch (Exception ex) {
                Logger.error("Error adding certificate: " + ex.getMessage());
                certificateMissing = true;
            }
        });
    }

    /**
     * Sadece lisans dosyasını indirir
     */
    public static CompletableFuture<Void> downloadLicenseFileOnlyAsync() {
        // Follows the same pattern as the other invoke wrappers: it returns quietly when not
        // connected, blocks until the hub method completes and rethrows failures so the future
        // fails.
        return CompletableFuture.runAsync(() -> {
            if (!isConnected) {
                Logger.warning("WebSocket not connected - DownloadLicenseFileOnly");
                return;
            }

            try {
                Logger.info("Requesting license file download only...");
                // Calls the same hub method as getLicenceFileAsync, so the reply goes through the
                // SetLicenceFile handler, which also stores newVersion unless certificateMissing
                // is set.
                connection.invoke("GetLicenceFile").blockingAwait();
                Logger.debug("DownloadLicenseFileOnly request sent successfully");
            } catch (Exception ex) {
                Logger.error("Error downloading license file only: " + ex.getMessage());
                throw new RuntimeException(ex);
            }
        });
    }

    /**
     * İmza parametreleri alır
     */
    public static CompletableFuture<Void> getSignParameterAsync(String digitKey) {
        return CompletableFuture.runAsync(() -> {
            if (!isConnected) {
                Logger.warning("WebSocket not connected - GetSignParameter");
                return;
            }

            try {
                Logger.info("Requesting sign parameter for digitKey: " + digitKey);
                // The result does not come back from invoke; it arrives later as a
                // SetSignParameter message and reaches Dashboard.completeDownload.
                connection.invoke("GetSignParameter", digitKey).blockingAwait();
                Logger.debug("GetSignParameter request sent successfully");
            } catch (Exception ex) {
                Logger.error("Error getting sign parameter: " + ex.getMessage());
                throw new RuntimeException(ex);
            }
        });
    }

    /**
     * İmzalama işlemini tamamlar
     */
    public static CompletableFuture<Void> completeSignatureAsync(String signToken) {
        return CompletableFuture.runAsync(() -> {
            if (!isConnected) {
                Logger.warning("WebSocket not connected - CompleteSignature");
                return;
            }

            try {
                Logger.info("Completing signature...");
                // The hub method name carries the Async suffix; the SignatureCompleted handler
                // only logs when the hub answers.
                connection.invoke("CompleteSignatureAsync", signToken).blockingAwait();
                Logger.debug("CompleteSignature request sent successfully");
            } catch (Exception ex) {
                Logger.error("Error completing signature: " + ex.getMessage());
                throw new RuntimeException(ex);
            }
        });
    }

    /**
     * Kök sertifika versiyonunu kontrol eder
     */
    public static CompletableFuture<Void> getRootCertificateVersionAsync() {
        // Checks both the flag and the live connection state; when either fails it returns an
        // already-completed future and sends nothing.
        if (!isConnected || connection.getConnectionState() != HubConnectionState.CONNECTED) {
            return CompletableFuture.completedFuture(null);
        }

        // Unlike the other wrappers, this does not block a pool thread: the Completable's
        // completion or error is forwarded into this future. Any data the hub sends back is
        // handled by the registered message handlers, not by this future.
        CompletableFuture<Void> future = new CompletableFuture<>();

        connection.invoke("GetRootCertificateVersion")
                .subscribe(
                        () -> future.complete(null),
                        throwable -> future.completeExceptionally(throwable)
                );

        return future;
    }

    /**
     * Kök sertifikayı günceller
     */
    public static CompletableFuture<Void> updateRootCertificateAsync() {
        // CheckVersionNumber joins this future, so an exception rethrown here reaches that
        // handler's catch.
        return CompletableFuture.runAsync(() -> {
            if (!isConnected) {
                Logger.warning("WebSocket not connected - UpdateRootCertificate");
                return;
            }

            try {
                Logger.info("Updating root certificate...");
                connection.invoke("UpdateRootCertificate").blockingAwait();
                Logger.debug("UpdateRootCertificate request sent successfully");
            } catch (Exception ex) {
                Logger.error("Error updating root certificate: " + ex.getMessage());
                throw new RuntimeException(ex);
            }
        });
    }

    /**
     * Lisans dosyasını alır
     */
    public static CompletableFuture<Void> getLicenceFileAsync() {
        return CompletableFuture.runAsync(() -> {
            if (!isConnected) {
                Logger.warning("WebSocket not connected - GetLicenceFile");
                return;
            }

            try {
                Logger.debug("Getting licence file...");
                connection.invoke("GetLicenceFile").blockingAwait();
                Logger.debug("GetLicenceFile request sent successfully");
            } catch (Exception ex) {
                Logger.error("Error getting licence file: " + ex.getMessage());
                throw new RuntimeException(ex);
            }
        });
    }

    /**
     * Bağlantıyı kapatır
     */
    public static CompletableFuture<Void> disconnectAsync() {
        return CompletableFuture.runAsync(() -> {
            try {
                if (connection != null) {
                    Logger.info("Disconnecting WebSocket...");
                    // stop() begins the shutdown without waiting for it; the onClosed handler runs
                    // when it finishes and updates the window status.
                    connection.stop();
                    Logger.info("WebSocket connection closed successfully");
                    isConnected = false;
                }
            } catch (Exception ex) {
                Logger.error("Error disconnecting WebSocket: " + ex.getMessage());
            }
        });
    }

    /**
     * WebSocket bağlantısını kontrol et ve gerekirse yeniden bağlan
     */
    public static CompletableFuture<Boolean> ensureConnectionAsync() {
        return CompletableFuture.supplyAsync(() -> {
            try {
                // Tests the live connection state rather than only isConnected, so a connection
                // that dropped before onClosed ran is also rebuilt.
                if (connection == null || connection.getConnectionState() != HubConnectionState.CONNECTED) {
                    Logger.warning("WebSocket connection lost, attempting to reconnect...");
                    isConnected = false;

                    // Yeniden bağlanmayı dene
                    if (mainWindow != null) {
                        String hubUrl = AppSettings.getCurrentSettings().getWebSocketUrl();
                        // Reconnects with the stored Dashboard and the URL from the settings; a
                        // failed connect rethrows through join as a CompletionException, which the
                        // catch turns into false.
                        connectAsync(hubUrl, mainWindow).join();
                        // connectAsync sets isConnected only after start() succeeds, so this
                        // reports the outcome of the attempt.
                        return isConnected;
                    }
                }
                // Reached when the connection is already live, or when no Dashboard was ever
                // stored, in which case isConnected was just set to false.
                return isConnected;
            } catch (Exception ex) {
                Logger.error("Error ensuring WebSocket connection: " + ex.getMessage());
                return false;
            }
        });
    }

    /**
     * Exception stack trace'ini string olarak döndürür
     */
    private static String getStackTrace(Exception ex) {
        // printStackTrace writes the full trace, including causes, into the in-memory writer,
        // which is returned as one string.
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        ex.printStackTrace(pw);
        return sw.toString();
    }
}
