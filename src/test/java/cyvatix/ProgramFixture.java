package cyvatix;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Window;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Comparator;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

/**
 * Runs the program as main starts it, in the surefire working directory (target/run), where
 * ./net2usb and firmware/ link to stubs/ and each test writes the stand-in's kubiks.txt.
 */
abstract class ProgramFixture {

    static final Path RUN = Paths.get("").toAbsolutePath();
    static final Path STUBS = Paths.get(System.getProperty("stubs"));
    static final String[] THREE_KUBIKS = {
        "3 800 0 120 0 35 0 1 1 170", "4 1200 1 30 1 41 4 3 1 150", "5 0 2 0 1 40 2 2 0 125"};

    MainFrame frame;

    @BeforeEach
    void cleanRun() throws IOException {
        for (String name : new String[]{"config.txt", "custom_watch.xml", "kubiks.txt", "net2usb", "net2usb.log"}) {
            Files.deleteIfExists(RUN.resolve(name));
        }
        for (String name : new String[]{"incoming", "firmware"}) {
            if (Files.exists(RUN.resolve(name), java.nio.file.LinkOption.NOFOLLOW_LINKS)) {
                try (Stream<Path> files = Files.walk(RUN.resolve(name))) {
                    files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
                }
            }
        }
        Files.createSymbolicLink(RUN.resolve("net2usb"), STUBS.resolve("net2usb"));
        Files.createSymbolicLink(RUN.resolve("firmware"), STUBS.resolve("firmware"));
    }

    @AfterEach
    void stopProgram() throws Exception {
        for (Window w : Window.getWindows()) {
            onEdt(() -> {
                w.dispose();
                return null;
            });
        }
        stopBridge();
    }

    /** Ends the client, the update thread and the stand-in that the program launched. */
    void stopBridge() throws InterruptedException {
        if (frame != null) {
            frame.sc.stopConnection();
            if (frame.ut != null) {
                frame.ut.stopThread();
            }
            if (frame.net2UsbApp != null) {
                frame.net2UsbApp.destroy();
                frame.net2UsbApp.waitFor();
            }
        }
    }

    /** Closes the window, ends its stand-in and starts the program again. */
    MainFrame restart() throws Exception {
        closeWindow();
        stopBridge();
        return start();
    }

    static void write(String name, String... lines) throws IOException {
        Files.write(RUN.resolve(name), Arrays.asList(lines), StandardCharsets.UTF_8);
    }

    static String stubLog() throws IOException {
        return new String(Files.readAllBytes(RUN.resolve("net2usb.log")), StandardCharsets.UTF_8);
    }

    /** Starts the program as main does and waits for its window. */
    MainFrame start() {
        MainFrame.main(new String[0]);
        waitFor("the main window", () -> mainFrame() != null);
        frame = mainFrame();
        return frame;
    }

    /** Starts it over the stand-in's kubiks and waits until the scan has listed them all. */
    MainFrame startScanned(String... kubiks) throws Exception {
        write("kubiks.txt", kubiks);
        start();
        waitScanned(kubiks.length);
        return frame;
    }

    void waitScanned(int count) {
        waitFor(count + " kubiks in the tree", () -> frame.tree.getKubikCount() == count
                && frame.messageHandler != null
                && Stream.of(Window.getWindows()).noneMatch(w -> w instanceof BasicProgresser && w.isVisible()));
        try {
            // the update thread refreshes the tree once more after the last read
            Thread.sleep(300);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    static MainFrame mainFrame() {
        for (Frame f : Frame.getFrames()) {
            if (f instanceof MainFrame && f.isShowing()) {
                return (MainFrame) f;
            }
        }
        return null;
    }

    /** Closes the window as its close box does, but without ending the test JVM. */
    void closeWindow() throws Exception {
        onEdt(() -> {
            frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
            frame.dispatchEvent(new java.awt.event.WindowEvent(frame, java.awt.event.WindowEvent.WINDOW_CLOSING));
            return null;
        });
    }

    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            try {
                if (onEdt(() -> condition.getAsBoolean())) {
                    return;
                }
                Thread.sleep(50);
            } catch (Exception e) {
                // not there yet
            }
        }
        fail("timed out waiting for " + what);
    }

    static <T> T onEdt(Callable<T> action) throws Exception {
        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<Exception> error = new AtomicReference<>();
        EventQueue.invokeAndWait(() -> {
            try {
                result.set(action.call());
            } catch (Exception e) {
                error.set(e);
            }
        });
        if (error.get() != null) {
            throw error.get();
        }
        return result.get();
    }

    /** The shown option pane whose message holds the text. */
    static JOptionPane dialog(String text) {
        AtomicReference<JOptionPane> found = new AtomicReference<>();
        waitFor("a dialog saying " + text, () -> {
            for (Window w : Window.getWindows()) {
                if (w.isShowing() && w instanceof javax.swing.JDialog) {
                    Component c = find(w, JOptionPane.class);
                    if (c != null && String.valueOf(((JOptionPane) c).getMessage()).contains(text)) {
                        found.set((JOptionPane) c);
                        return true;
                    }
                }
            }
            return false;
        });
        return found.get();
    }

    /** Answers a dialog by pressing its button. */
    static void answer(String text, String button) throws Exception {
        JOptionPane pane = dialog(text);
        onEdt(() -> {
            button(pane, button).doClick();
            return null;
        });
    }

    /** The first component in c, depth first, that passes the test. */
    static Component first(Component c, java.util.function.Predicate<Component> test) {
        if (test.test(c)) {
            return c;
        }
        if (c instanceof Container) {
            for (Component child : ((Container) c).getComponents()) {
                Component found = first(child, test);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static Component find(Component c, Class<?> type) {
        return first(c, type::isInstance);
    }

    /** The name of the image that a showing label or button of c shows, or null. */
    static String iconName(Component c) {
        javax.swing.Icon icon = c instanceof JLabel ? ((JLabel) c).getIcon() : c instanceof AbstractButton ? ((AbstractButton) c).getIcon() : null;
        if (!c.isShowing() || !(icon instanceof javax.swing.ImageIcon) || ((javax.swing.ImageIcon) icon).getDescription() == null) {
            return null;
        }
        String name = ((javax.swing.ImageIcon) icon).getDescription();
        return name.substring(name.lastIndexOf('/') + 1);
    }

    /** The button or label showing that text, searched in c. */
    static AbstractButton button(Component c, String text) {
        Component found = withText(c, text, AbstractButton.class);
        assertTrue(found != null, "no button " + text);
        return (AbstractButton) found;
    }

    static Component withText(Component c, String text, Class<?> type) {
        return first(c, x -> type.isInstance(x) && x.isShowing()
                && text.equals(x instanceof JLabel ? ((JLabel) x).getText() : x instanceof AbstractButton ? ((AbstractButton) x).getText() : null));
    }

    /** Whether a showing label or button of the frame reads that text. */
    boolean shows(String text) {
        return withText(frame, text, Component.class) != null;
    }

    /** Clicks a showing button of the frame, as the user would; a dialog it opens may stay open. */
    void click(String text) {
        click(frame, text);
    }

    static void click(Component in, String text) {
        EventQueue.invokeLater(() -> button(in, text).doClick());
    }

    /** Chooses the item of a showing combo box of the frame that reads that text. */
    void choose(String item) throws Exception {
        onEdt(() -> {
            javax.swing.JComboBox<?> box = (javax.swing.JComboBox<?>) first(frame, c -> c instanceof javax.swing.JComboBox && c.isShowing()
                    && indexOf((javax.swing.JComboBox<?>) c, item) >= 0);
            box.setSelectedIndex(indexOf(box, item));
            return null;
        });
    }

    static int indexOf(javax.swing.JComboBox<?> box, String item) {
        for (int i = 0; i < box.getItemCount(); i++) {
            if (item.equals(String.valueOf(box.getItemAt(i)))) {
                return i;
            }
        }
        return -1;
    }

    /** Selects the kubik at that index in the tree, or the computer for -1. */
    void select(int index) {
        waitFor("kubik " + index + " shown", () -> {
            Object kubik = index < 0 ? null : ((javax.swing.tree.DefaultMutableTreeNode) frame.tree.ordi.getChildAt(index)).getUserObject();
            java.awt.Component panel = index < 0 ? frame.computerInfo : frame.kubikInfo;
            if (!panel.isShowing() || (kubik != null && frame.getCurrentKubik() != kubik)) {
                frame.tree.tree.clearSelection();
                frame.tree.setCurrentKubik(index);
            }
            return panel.isShowing() && (kubik == null || frame.getCurrentKubik() == kubik);
        });
    }

    /** Waits until the bridge's log holds that line. */
    static void logged(String line) {
        waitFor("the bridge's log line " + line, () -> {
            try {
                return stubLog().contains(line);
            } catch (IOException e) {
                return false;
            }
        });
    }

    /** Hands an answer to the program's message handler as the update thread does. */
    void answerFromBridge(int... bytes) {
        byte[] message = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            message[i] = (byte) bytes[i];
        }
        new Thread(() -> frame.messageHandler.parse(message)).start();
    }

    /** Shows the tab with that title, in whichever panel shows it. */
    void tab(String title) throws Exception {
        onEdt(() -> {
            JTabbedPane tabs = (JTabbedPane) first(frame, c -> c instanceof JTabbedPane && c.isShowing() && ((JTabbedPane) c).indexOfTab(title) >= 0);
            tabs.setSelectedIndex(tabs.indexOfTab(title));
            return null;
        });
    }
}
