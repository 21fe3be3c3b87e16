/*
 * Drives the whole program for starting, language, server settings, the update link and closing.
 * Each test writes input files under RUN and starts the program through ProgramFixture. It then
 * acts on the Swing frame on the event thread via onEdt. It checks what the window shows, the
 * files left behind and the request lines of the net2usb bridge. Some tests start a second bridge
 * or a second JVM as separate processes and must end them.
 */
package cyvatix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import javax.swing.JFrame;

import org.junit.jupiter.api.Test;

/** Jobs 1, 10, 11, 12 and 14: start, language, server settings, look for update and close. */
class WindowJobsTest extends ProgramFixture {

    @Test
    void startOpensTheWindowAndLaunchesTheBridge() throws Exception {
        write("kubiks.txt", THREE_KUBIKS);
        start();
        // The tree's root node is labelled with this machine's IP address.
        assertEquals(InetAddress.getLocalHost().getHostAddress(), onEdt(() -> frame.tree.ordi.toString()));
        assertTrue(onEdt(() -> shows("Scan") && shows("Computer informations") && shows("Look for update") && shows("3.0")));
        assertEquals(JFrame.EXIT_ON_CLOSE, frame.getDefaultCloseOperation());
        // The server fields start at localhost and 9385, the same values Reset default restores
        // below.
        assertEquals("localhost", frame.computerInfo.remoteAddrField.getText());
        assertEquals("9385", frame.computerInfo.remotePortField.getText());
        // Net2usb.answer replies to group 0A with 64, SUCCESS, unless the second byte is 01, so
        // this is the opening request of the connection.
        logged("request 0A 00 -> answer 0A 64");
    }

    @Test
    void startWithoutTheBridgeSaysSoInTheConfiguredLanguage() throws Exception {
        // Config lines in order: a flag, remote address, remote port, update address, update port,
        // language code and language name, the same order the close test reads back.
        write("config.txt", "0", "localhost", "9385", "localhost", "8080", "fr", "Français");
        // Deleting the bridge executable from the run directory makes its launch fail; the French
        // error dialog must be answered before the main window is looked up.
        Files.delete(RUN.resolve("net2usb"));
        MainFrame.main(new String[0]);
        answer("Le programme net2usb n'a pas pu être lancé", "OK");
        waitFor("the main window", () -> mainFrame() != null);
        frame = mainFrame();
        assertTrue(onEdt(() -> shows("Scanner") && shows("Informations de l'ordinateur")));
    }

    @Test
    void shortConfigKeepsTheDefaultsOfItsMissingLines() throws Exception {
        // Only the first two lines are given, so the remote port and update port, lines three and
        // five, keep 9385 and 8080, and the scan must still complete.
        write("config.txt", "0", "localhost");
        write("kubiks.txt", THREE_KUBIKS);
        start();
        assertEquals(Arrays.asList("9385", "8080"), onEdt(() -> Arrays.asList(
                frame.computerInfo.remotePortField.getText(), frame.computerInfo.updatePortField.getText())));
        waitScanned(3);
        assertTrue(onEdt(() -> shows("Scan")));
    }

    @Test
    void languageRelabelsEverythingAndIsKeptForTheNextStart() throws Exception {
        // Brand 0 and model 0 on the one kubik give the undefined brand and model texts, checked
        // below in their French form.
        startScanned("3 800 0 120 1 35 0 0 0 170");
        onEdt(() -> {
            // Index 1 is French, and the switch must relabel the open window at once, tree node
            // included.
            frame.computerInfo.languageList.setSelectedIndex(1);
            return null;
        });
        assertTrue(onEdt(() -> shows("Scanner") && shows("Langue :") && frame.tree.ordi.getChildAt(0).toString()
                .equals("Marque non définie - Modèle non défini")));
        select(0);
        assertTrue(onEdt(() -> shows("Marque :") && shows("Tours / jour :")));
        select(-1);
        // Back to English and then to French again, so French is the choice the restart must find
        // saved.
        onEdt(() -> {
            frame.computerInfo.languageList.setSelectedIndex(0);
            return null;
        });
        assertTrue(onEdt(() -> shows("Scan") && shows("Language :")));
        onEdt(() -> {
            frame.computerInfo.languageList.setSelectedIndex(1);
            return null;
        });
        restart();
        assertTrue(onEdt(() -> shows("Scanner") && shows("Nom de l'ordinateur :")));
    }

    @Test
    void serverSettingsUnlockResetAndServeTheNextConnection() throws Exception {
        start();
        tab("Advanced");
        // The port fields stay hidden until Enable custom unlocks the tab.
        assertFalse(onEdt(() -> frame.computerInfo.remotePortField.isShowing()));
        click("Enable custom");
        assertTrue(onEdt(() -> frame.computerInfo.remotePortField.isShowing() && frame.computerInfo.updatePortField.isShowing()
                && shows("KubiKs server settings") && shows("Updates server settings")));
        onEdt(() -> {
            frame.computerInfo.remoteAddrField.setText("example.invalid");
            frame.computerInfo.updatePortField.setText("1");
            return null;
        });
        // Reset default must put back all four defaults over the edits just made.
        click("Reset default");
        assertEquals(Arrays.asList("localhost", "9385", "localhost", "8080"), onEdt(() -> Arrays.asList(
                frame.computerInfo.remoteAddrField.getText(), frame.computerInfo.remotePortField.getText(),
                frame.computerInfo.updateAddrField.getText(), frame.computerInfo.updatePortField.getText())));
        onEdt(() -> {
            frame.computerInfo.remoteAddrField.setText("127.0.0.1");
            frame.computerInfo.remotePortField.setText("9399");
            return null;
        });
        // Leaving and re-entering the Advanced tab locks it again, yet the edited address and port
        // must survive to the restart.
        tab("Computer");
        tab("Advanced");
        waitFor("the locked tab", () -> !frame.computerInfo.remotePortField.isShowing() && shows("Enable custom"));

        // A second bridge, given port 9399 and this file as Net2usb.main reads its arguments,
        // plays one kubik at address 7 with brand 2 and model 1, so connecting there shows Omega -
        // Seamaster.
        write("other.txt", "7 600 0 0 1 40 0 2 1 160");
        Process other = new ProcessBuilder(RUN.resolve("net2usb").toString(), "9399", "other.txt").directory(RUN.toFile()).start();
        try {
            restart();
            assertEquals("9399", frame.computerInfo.remotePortField.getText());
            waitScanned(1);
            assertEquals("Omega - Seamaster", onEdt(() -> frame.tree.ordi.getChildAt(0).toString()));
        } finally {
            // Destroying and awaiting the second bridge frees port 9399 even when an assertion
            // fails.
            other.destroy();
            other.waitFor();
        }
    }

    @Test
    void closeSavesTheSettingsAndDisconnects() throws Exception {
        startScanned(THREE_KUBIKS);
        onEdt(() -> {
            frame.computerInfo.languageList.setSelectedIndex(1);
            return null;
        });
        closeWindow();
        // The saved file keeps the order read at start, with the French code and name as lines six
        // and seven.
        List<String> config = Files.readAllLines(RUN.resolve("config.txt"), StandardCharsets.UTF_8);
        assertEquals(Arrays.asList("0", "localhost", "9385", "localhost", "8080", "fr", "Français"), config);
        assertTrue(Files.exists(RUN.resolve("custom_watch.xml")));
        // Closing sends group 0A with 01, which the bridge answers with 65 instead of 64.
        logged("request 0A 01 -> answer 0A 65");
    }

    @Test
    void lookForUpdateOpensTheSupportPageInTheBrowser() throws Exception {
        Path browsed = RUN.resolve("browsed.txt");
        Files.deleteIfExists(browsed);
        // Builds a desktop entry whose command appends its URL argument (%u) to browsed.txt, plus
        // a mimeapps.list making it the default http handler, so a URL opened through the XDG
        // lookup under xdg lands in that file.
        Files.createDirectories(RUN.resolve("xdg/data/applications"));
        Files.createDirectories(RUN.resolve("xdg/config"));
        write("xdg/data/applications/url-recorder.desktop", "[Desktop Entry]", "Type=Application", "Name=URL recorder",
                "Exec=sh -c 'echo \"$1\" >> " + browsed + "' sh %u", "MimeType=x-scheme-handler/http;");
        write("xdg/config/mimeapps.list", "[Default Applications]", "x-scheme-handler/http=url-recorder.desktop");
        start();
        click("Look for update");
        // The handler runs in its own process, so the test polls for the file instead of reading
        // it at once.
        waitFor("the browser", () -> Files.exists(browsed));
        assertTrue(Files.readAllLines(browsed).contains("http://www.vendor.example/#/en/supp/software/"));
    }

    /** Opens the support page in a JVM without a desktop, then says it still runs. */
    public static void main(String[] args) {
        ComputerPanel.openUrl("http://www.vendor.example/#/en/supp/software/");
        System.out.println("still running");
    }

    @Test
    void withoutADesktopOpeningThePageLeavesTheProgramRunning() throws Exception {
        // Runs this class's main in a headless JVM with the same java binary and class path,
        // passing STUBS on; stderr is merged so a failure shows the whole output.
        Process p = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-Djava.awt.headless=true",
                "-Dstubs=" + STUBS, "-cp", System.getProperty("java.class.path"), WindowJobsTest.class.getName()).redirectErrorStream(true).start();
        // All output is read to its end before waiting, so the child never blocks on a full pipe;
        // the exit code must then be 0.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, p.waitFor(), out);
        assertTrue(out.contains("still running"), out);
    }
}
