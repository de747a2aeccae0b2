/*
 * Immutable log record whose time is fixed when it is built, with two text forms: a one-line
 * summary for a list and a multi-line form showing every field.
 */
package com.seltarix.client.logger;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

/**
 * One log record, stamped with the time it was created.
 */
public class LogEntry {
    /**
     * Second precision, so entries made within the same second print the same time.
     */
    private static final DateTimeFormatter TIME_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /**
     * Taken once at construction, not when the entry is later shown or written.
     */
    private final LocalDateTime timestamp = LocalDateTime.now();
    private final LogLevel level;
    private final String message;
    private final String details;
    private final String source;

    public LogEntry(LogLevel level, String message, String details, String source) {
        this.level = level;
        this.message = message;
        this.details = details;
        this.source = source;
    }

    public LocalDateTime getTimestamp() { return timestamp; }
    public LogLevel getLevel() { return level; }
    public String getMessage() { return message; }
    public String getDetails() { return details; }
    public String getSource() { return source; }

    /**
     * One line of the Loglar list.
     */
    @Override
    public String toString() {
        // Details and source are left out of this form; a null message prints as the text "null".
        return "[" + timestamp.format(TIME_FORMAT) + "] [" + level + "] " + message;
    }

    /**
     * Every field, one per line, for the details dialog.
     */
    public String toDetailedString() {
        // A null source or details prints as empty text, while a null message still prints "null";
        // lines are joined with the platform's line separator.
        return "Zaman: " + timestamp.format(TIME_FORMAT) + System.lineSeparator()
                + "Seviye: " + level + System.lineSeparator()
                + "Kaynak: " + (source == null ? "" : source) + System.lineSeparator()
                + "Mesaj: " + message + System.lineSeparator()
                + "Detaylar: " + (details == null ? "" : details);
    }
}
