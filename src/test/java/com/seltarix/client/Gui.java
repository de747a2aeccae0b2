package com.seltarix.client;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.lang.reflect.Field;
import java.util.function.Predicate;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Finds and works the program's windows the way a user would, on the Swing thread.
 */
public final class Gui {
    private Gui() {
    }

    /**
     * Depth-first. It returns the first match in component order, searching a child's descendants
     * before later siblings, or null if there is none.
     */
    public static <T extends Component> T find(Container root, Class<T> type, Predicate<T> test) {
        for (Component child : root.getComponents()) {
            if (type.isInstance(child) && test.test(type.cast(child))) {
                return type.cast(child);
            }
            if (child instanceof Container) {
                T found = find((Container) child, type, test);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * The dialog with this title that is shown now, or null.
     */
    public static JDialog shownDialog(String title) {
        for (Window window : Window.getWindows()) {
            if (window instanceof JDialog && window.isShowing() && title.equals(((JDialog) window).getTitle())) {
                return (JDialog) window;
            }
        }
        return null;
    }

    /**
     * Waits for a shown dialog with this title and gives its message; the dialog is closed.
     */
    public static String answerDialog(String title) throws Exception {
        // Polls 300 times at 100 ms, giving up after about 30 s.
        for (int i = 0; i < 300; i++) {
            JDialog dialog = shownDialog(title);
            if (dialog != null) {
                // The message is read before the dispose is queued on the Swing thread.
                JOptionPane pane = find(dialog, JOptionPane.class, p -> true);
                SwingUtilities.invokeLater(dialog::dispose);
                return pane == null ? "" : String.valueOf(pane.getMessage());
            }
            Thread.sleep(100);
        }
        throw new AssertionError("No dialog titled " + title);
    }

    /**
     * Closes every dialog that is open, such as the connection warnings at start.
     */
    public static void closeDialogs() throws Exception {
        // Waits for the Swing thread, so every dialog is closed when this returns.
        SwingUtilities.invokeAndWait(() -> {
            for (Window window : Window.getWindows()) {
                if (window instanceof JDialog && window.isShowing()) {
                    window.dispose();
                }
            }
        });
    }

    public static Object field(Object owner, String name) throws Exception {
        // Searches only the exact runtime class, not its superclasses. An anonymous subclass of
        // the owner would throw NoSuchFieldException.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
