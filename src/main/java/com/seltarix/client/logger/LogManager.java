/*
 * Keeps an in-memory, size-capped list of log entries in one shared instance, and copies entries
 * of WARNING and above to one text file per day under the log directory. Each addLog call appends
 * under lock, drops the oldest entries past maxLogs, schedules the file write asynchronously, and
 * then calls registered listeners on the caller's thread. initialize may be called at any time to
 * change the cap, directory and file switch, and entries already written stay where they are.
 * Readers get copies, and the remaining methods list, read and delete the daily files.
 */
package com.seltarix.client.logger;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public final class LogManager {
    /**
     * volatile so a thread that sees a non-null instance also sees its fully built fields, which
     * the double-checked getInstance depends on.
     */
    private static volatile LogManager instance;
    /**
     * Oldest entry sits at index 0; guarded by lock and never handed out directly.
     */
    private final List<LogEntry> logs;
    private int maxLogs = 100;
    private final Object lock = new Object();
    /**
     * Also read by getLogFiles, readLogFileAsync and cleanupOldLogs, so after initialize changes
     * it they look only in the new directory.
     */
    private String logDirectory;
    private boolean enableFileLogging = true;
    /**
     * Guarded by its own monitor, separate from lock, so listener calls never hold the log list
     * lock.
     */
    private final List<Consumer<LogEntry>> logAddedListeners = new ArrayList<>();

    public static LogManager getInstance() {
        // The unlocked first check avoids synchronizing on every call once the instance exists;
        // the second check inside the lock stops two racing threads from each building one.
        if (instance == null) {
            synchronized (LogManager.class) {
                if (instance == null) {
                    instance = new LogManager();
                }
            }
        }
        return instance;
    }

    private LogManager() {
        logs = new ArrayList<>();
        // Default is a Logs folder under the working directory; initialize with a non-null path
        // replaces it.
        logDirectory = Paths.get(System.getProperty("user.dir"), "Logs").toString();

        // Create logs directory if it doesn't exist
        if (enableFileLogging) {
            try {
                Files.createDirectories(Paths.get(logDirectory));
            } catch (IOException e) {
                System.err.println("Failed to create log directory: " + e.getMessage());
            }
        }
    }

    /**
     * Settings apply to the one shared instance, so this can run before or after other code has
     * started logging.
     */
    public static void initialize(int maxLogs, String logDirectory, boolean enableFileLogging) {
        getInstance().updateSettings(maxLogs, logDirectory, enableFileLogging);
    }

    public static void initialize() {
        // Passing null keeps the current directory, while the cap goes back to 100 and file
        // logging is switched on.
        initialize(100, null, true);
    }

    private void updateSettings(int maxLogs, String logDirectory, boolean enableFileLogging) {
        // Not checked: zero or a negative value makes every addLog empty the list again. A smaller
        // limit takes effect at the next addLog.
        this.maxLogs = maxLogs;

        if (logDirectory != null) {
            this.logDirectory = logDirectory;
        }

        this.enableFileLogging = enableFileLogging;

        // Create logs directory if it doesn't exist
        if (enableFileLogging) {
            try {
                Files.createDirectories(Paths.get(this.logDirectory));
            } catch (IOException e) {
                System.err.println("Failed to create log directory: " + e.getMessage());
            }
        }
    }

    public void addLogAddedListener(Consumer<LogEntry> listener) {
        synchronized (logAddedListeners) {
            logAddedListeners.add(listener);
        }
    }

    public void removeLogAddedListener(Consumer<LogEntry> listener) {
        synchronized (logAddedListeners) {
            logAddedListeners.remove(listener);
        }
    }

    public void addLog(LogLevel level, String message, String details, String source) {
        LogEntry logEntry = new LogEntry(level, message, details, source);

        synchronized (lock) {
            logs.add(logEntry);

            // Remove oldest logs if we exceed max
            while (!logs.isEmpty() && logs.size() > maxLogs) {
                logs.remove(0);
            }
        }

        // Write to file asynchronously
        if (enableFileLogging) {
            CompletableFuture.runAsync(() -> writeLogToFile(logEntry));
        }

        // Notify listeners; a copy is walked, so a listener may add or remove listeners
        synchronized (logAddedListeners) {
            for (Consumer<LogEntry> listener : new ArrayList<>(logAddedListeners)) {
                // Each listener is guarded on its own so one that throws doesn't stop the rest;
                // they run after the entry is already in the list.
                try {
                    listener.accept(logEntry);
                } catch (Exception e) {
                    System.err.println("Error in log listener: " + e.getMessage());
                }
            }
        }
    }

    public void addLog(LogLevel level, String message) {
        // Empty strings, not null, so formatLogEntry leaves out the details and source parts.
        addLog(level, message, "", "");
    }

    public void addLog(LogLevel level, String message, String details) {
        addLog(level, message, details, "");
    }

    private void writeLogToFile(LogEntry logEntry) {
        // Sadece WARNING, ERROR ve CRITICAL seviyelerini yaz
        try {
            if (logEntry.getLevel() == LogLevel.DEBUG || logEntry.getLevel() == LogLevel.INFO) {
                return; // DEBUG ve INFO loglarını yazma
            }

            // The file date comes from the clock when the task runs, not from the entry's
            // timestamp, so an entry logged just before midnight can land in the next day's file.
            LocalDateTime now = LocalDateTime.now();
            DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");
            String fileName = "log_" + now.format(dateFormatter) + ".txt";
            // Names follow log_yyyy-MM-dd.txt, the pattern getLogFiles, readLogFileAsync and
            // cleanupOldLogs look for.
            Path filePath = Paths.get(logDirectory, fileName);

            String logLine = formatLogEntry(logEntry);

            // Written as UTF-8, the charset readLogFileAsync reads; CREATE with APPEND makes the
            // first write of a day start the file.
            Files.write(filePath, (logLine + System.lineSeparator()).getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);

        } catch (IOException ex) {
            System.err.println("Failed to write log to file: " + ex.getMessage());
        }
    }

    private String formatLogEntry(LogEntry logEntry) {
        // Example: level ERROR, source "Net", message "Timeout", details "retry 3" gives
        // "[<timestamp>] [ERROR] [Net] Timeout - Details: retry 3"; the level prints by its enum
        // constant name.
        StringBuilder sb = new StringBuilder();

        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");
        sb.append("[").append(logEntry.getTimestamp().format(formatter)).append("] ");
        sb.append("[").append(logEntry.getLevel()).append("] ");

        if (logEntry.getSource() != null && !logEntry.getSource().isEmpty()) {
            sb.append("[").append(logEntry.getSource()).append("] ");
        }

        sb.append(logEntry.getMessage());

        if (logEntry.getDetails() != null && !logEntry.getDetails().isEmpty()) {
            sb.append(" - Details: ").append(logEntry.getDetails());
        }

        return sb.toString();
    }

    // Convenience methods for different log levels
    public void debug(String message, String details, String source) {
        addLog(LogLevel.DEBUG, message, details, source);
    }

    public void debug(String message) {
        debug(message, "", "");
    }

    public void debug(String message, String details) {
        debug(message, details, "");
    }

    public void info(String message, String details, String source) {
        addLog(LogLevel.INFO, message, details, source);
    }

    public void info(String message) {
        info(message, "", "");
    }

    public void info(String message, String details) {
        info(message, details, "");
    }

    public void warning(String message, String details, String source) {
        addLog(LogLevel.WARNING, message, details, source);
    }

    public void warning(String message) {
        warning(message, "", "");
    }

    public void warning(String message, String details) {
        warning(message, details, "");
    }

    public void error(String message, String details, String source) {
        addLog(LogLevel.ERROR, message, details, source);
    }

    public void error(String message) {
        error(message, "", "");
    }

    public void error(String message, String details) {
        error(message, details, "");
    }

    public void critical(String message, String details, String source) {
        addLog(LogLevel.CRITICAL, message, details, source);
    }

    public void critical(String message) {
        critical(message, "", "");
    }

    public void critical(String message, String details) {
        critical(message, details, "");
    }

    public List<LogEntry> getLogs() {
        // The copy is made under lock, so callers can iterate or change it without racing addLog
        // or touching the stored list.
        synchronized (lock) {
            return new ArrayList<>(logs);
        }
    }

    public List<LogEntry> getLogsByLevel(LogLevel level) {
        // Returns a new list in insertion order; empty when nothing matches, including when level
        // is null.
        synchronized (lock) {
            return logs.stream()
                    .filter(log -> log.getLevel() == level)
                    .collect(Collectors.toList());
        }
    }

    public void clearLogs() {
        // Clears memory only; files on disk are untouched.
        synchronized (lock) {
            logs.clear();
        }
    }

    public String getLogDirectory() {
        return logDirectory;
    }

    public String[] getLogFiles() {
        try {
            Path logDir = Paths.get(logDirectory);
            // A missing directory gives an empty array rather than an exception.
            if (!Files.exists(logDir)) {
                return new String[0];
            }

            try (Stream<Path> files = Files.list(logDir)) {
                return files
                        .filter(path -> path.getFileName().toString().matches("log_.*\\.txt"))
                        .sorted(Collections.reverseOrder())
                        .map(Path::toString)
                        .toArray(String[]::new);
            }

        } catch (IOException e) {
            System.err.println("Error getting log files: " + e.getMessage());
            return new String[0];
        }
    }

    public CompletableFuture<String[]> readLogFileAsync(LocalDateTime date) {
        // Every I/O failure resolves to an empty array, so callers get the same result for a
        // missing file and an unreadable one.
        return CompletableFuture.supplyAsync(() -> {
            try {
                DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");
                // Only the date part of the argument is used; the time of day is ignored.
                String fileName = "log_" + date.format(formatter) + ".txt";
                Path filePath = Paths.get(logDirectory, fileName);

                if (!Files.exists(filePath)) {
                    return new String[0];
                }

                // readAllLines decodes UTF-8, the charset writeLogToFile uses.
                return Files.readAllLines(filePath).toArray(new String[0]);

            } catch (IOException e) {
                System.err.println("Error reading log file: " + e.getMessage());
                return new String[0];
            }
        });
    }

    public void cleanupOldLogs(int daysToKeep) {
        try {
            Path logDir = Paths.get(logDirectory);
            if (!Files.exists(logDir)) {
                return;
            }

            // Example with 30: a file last modified 31 days ago is deleted, one modified 29 days
            // ago stays. Zero deletes every matching file modified before now, today's included.
            LocalDateTime cutoffDate = LocalDateTime.now().minusDays(daysToKeep);

            try (Stream<Path> files = Files.list(logDir)) {
                files
                    .filter(path -> path.getFileName().toString().matches("log_.*\\.txt"))
                    .forEach(path -> {
                        try {
                            // Age comes from the file's last-modified time in the system zone, not
                            // from the date in its name.
                            LocalDateTime fileDate = Files.getLastModifiedTime(path)
                                    .toInstant()
                                    .atZone(ZoneId.systemDefault())
                                    .toLocalDateTime();

                            if (fileDate.isBefore(cutoffDate)) {
                                Files.delete(path);
                            }
                        } catch (IOException e) {
                            // A file that fails is reported and the loop goes on with the others.
                            System.err.println("Failed to delete old log file: " + e.getMessage());
                        }
                    });
            }

        } catch (IOException ex) {
            System.err.println("Failed to cleanup old logs: " + ex.getMessage());
        }
    }

    public void cleanupOldLogs() {
        cleanupOldLogs(30); // Keep logs for 30 days by default
    }
}
