/*
 * Tests LogManager, the singleton that receives the entries from the static Logger methods,
 * covering how many entries it keeps, how listeners are called and which levels reach the daily
 * file. initialize changes the instance that getInstance returns, as the first test shows by
 * keeping one manager across two initialize calls. restore() after each test sets a limit of 200
 * again, with the Logs folder and true as the third argument.
 */
package com.seltarix.client.logger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class LogManagerTest {
    /**
     * A subfolder of Logs, so this test's files stay apart from the default log folder.
     */
    private final Path directory = Paths.get("Logs", "log-manager-test").toAbsolutePath();

    @AfterEach
    void restore() {
        LogManager.initialize(200, Paths.get("Logs").toAbsolutePath().toString(), true);
    }

    @Test
    void keepsOnlyTheNewestEntries() {
        // Limit 3 with the third argument false, which only the file test sets to true. Clearing
        // first drops entries from earlier tests. Of five entries only the last three remain,
        // oldest first, and toString shows the level in brackets before the message.
        LogManager.initialize(3, directory.toString(), false);
        LogManager manager = LogManager.getInstance();
        manager.clearLogs();
        for (int i = 1; i <= 5; i++) {
            Logger.info("entry " + i);
        }
        List<LogEntry> logs = manager.getLogs();
        assertEquals(List.of("entry 3", "entry 4", "entry 5"), logs.stream().map(LogEntry::getMessage).toList());
        assertTrue(logs.get(2).toString().contains("[INFO] entry 5"));

        // A smaller limit set mid-run trims the list down to it at the next entry.
        LogManager.initialize(1, directory.toString(), false);
        Logger.info("entry 6");
        assertEquals(List.of("entry 6"), manager.getLogs().stream().map(LogEntry::getMessage).toList());
    }

    @Test
    void aListenerMayRemoveItselfWhileTheOthersStillHear() {
        LogManager manager = LogManager.getInstance();
        List<String> heard = new ArrayList<>();
        // Removes itself from inside its own callback on the first entry. The expected list
        // "once", "always", "always" shows that the removal neither stops the other listener from
        // hearing that same entry nor lets once run again.
        Consumer<LogEntry> once = new Consumer<>() {
            @Override
            public void accept(LogEntry entry) {
                manager.removeLogAddedListener(this);
                heard.add("once");
            }
        };
        Consumer<LogEntry> always = entry -> heard.add("always");
        manager.addLogAddedListener(once);
        manager.addLogAddedListener(always);
        Logger.info("first");
        Logger.info("second");
        // Removed so the listener doesn't keep receiving entries in later tests.
        manager.removeLogAddedListener(always);
        assertEquals(List.of("once", "always", "always"), heard);
    }

    @Test
    void onlyWarningsAndAboveReachTheDaysFile() throws Exception {
        // File output goes to the test folder. The nanoTime marker picks this run's lines out of
        // today's file, which may hold lines from earlier runs.
        LogManager.initialize(100, directory.toString(), true);
        String marker = "marker-" + System.nanoTime();
        Logger.debug(marker + " debug");
        Logger.info(marker + " info");
        Logger.warning(marker + " warning", "some details", "Test");
        Logger.error(marker + " error");
        Logger.critical(marker + " critical");

        List<String> lines = List.of();
        // File writes may lag behind, so today's file is read again up to 50 times at 100 ms until
        // three marked lines appear: warning, error and critical.
        for (int i = 0; i < 50 && lines.stream().filter(l -> l.contains(marker)).count() < 3; i++) {
            Thread.sleep(100);
            lines = List.of(LogManager.getInstance().readLogFileAsync(LocalDateTime.now()).get());
        }
        List<String> mine = lines.stream().filter(l -> l.contains(marker)).toList();
        assertEquals(3, mine.size(), mine.toString());
        assertFalse(mine.stream().anyMatch(l -> l.contains("debug") || l.contains(" info")));
        // A warning line holds the level and then the source, each in brackets, followed by the
        // message and " - Details: " with the details.
        assertTrue(mine.stream().anyMatch(l -> l.contains("[WARNING] [Test] " + marker + " warning - Details: some details")));
        // The first listed log file lies in the test folder, which shows initialize moved file
        // output there.
        assertTrue(LogManager.getInstance().getLogFiles()[0].startsWith(directory.toString()));
    }
}
