/*
 * Drives the running program over the stub bridge and checks the WRITE_REQ bytes it logs, laid out
 * after 28 00 as address, turns high with rotation bits, turns low, mode, brand and model. Each
 * test starts from THREE_KUBIKS, acts through the Config, General or Tests tab or the custom watch
 * dialog, and then reads the stub log, the tree labels and the texts shown. The helpers here set
 * the turns spinner, read a tree label and wait for the custom form.
 */
package cyvatix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import javax.swing.JSpinner;

import org.junit.jupiter.api.Test;

/** Jobs 5 to 9: save a configuration, master chains, custom watches, restore defaults, tests tab. */
class KubikJobsTest extends ProgramFixture {

    static final String WRITTEN = "The configuration has been written.";

    /**
     * Sets the first JSpinner found depth first in the frame, the one whose value ends up as the
     * turns bytes of the write.
     */
    void turns(int value) throws Exception {
        onEdt(() -> {
            ((JSpinner) find(frame, JSpinner.class)).setValue(value);
            return null;
        });
    }

    /**
     * Reads the label of the tree node at that position under frame.tree.ordi, in the form brand -
     * model.
     */
    String treeText(int index) throws Exception {
        return onEdt(() -> frame.tree.ordi.getChildAt(index).toString());
    }

    CustomForm customForm() {
        waitFor("the custom watch dialog", () -> frame.kubikInfo.customForm.isShowing());
        return frame.kubikInfo.customForm;
    }

    @Test
    void saveWritesTheConfigurationAndTheScanReadsItBack() throws Exception {
        startScanned(THREE_KUBIKS);
        select(2);
        tab("Config");
        choose("Hublot");
        choose("Big Bang");
        turns(1400);
        click("Counter clockwise");
        choose("Independent");
        click("Save configuration");
        answer(WRITTEN, "OK");
        // 1400 turns are 0x578: the high byte takes the counter-clockwise bit
        logged("request 28 00 05 85 78 00 03 00 -> answer 28 64");
        assertEquals("Hublot - Big Bang", treeText(2));
        tab("General");
        assertTrue(onEdt(() -> shows("Big Bang") && shows("1400") && shows("Counter clockwise") && shows("Independent")));
        // The rescan reads the kubik back from the stub, so the same label and values must survive
        // it.
        click("Scan");
        waitScanned(3);
        assertEquals("Hublot - Big Bang", treeText(2));
        select(2);
        assertTrue(onEdt(() -> shows("1400") && shows("Counter clockwise") && shows("Independent")));
    }

    @Test
    void masterChainSetsTheOthersToSlaveAndReselectsTheMaster() throws Exception {
        startScanned(THREE_KUBIKS);
        select(1);
        tab("Config");
        click("Save configuration");
        answer("Set all the other kubiks to slave mode?", "Yes");
        answer(WRITTEN, "OK");
        String log = stubLog();
        // Expected order: master write, slave kubik 3, master again, then slave kubik 5. The
        // master keeps its 1200 turns as 0x4B0, with bit 7 set in 0x84 and mode byte 04; both
        // slaves get mode byte 02 and keep their own turns and watch bytes.
        int master = log.indexOf("request 28 00 04 84 B0 04 03 01");
        int first = log.indexOf("request 28 00 03 03 20 02 01 01");
        int again = log.indexOf("request 28 00 04 84 B0 04 03 01", master + 1);
        int last = log.indexOf("request 28 00 05 40 00 02 02 00");
        assertTrue(master >= 0 && master < first && first < again && again < last, log);
        // The flag must be cleared once the chain ends, with the address 4 kubik reselected and no
        // progress dialog left.
        assertFalse(GlobalFlags.masterWriting);
        assertEquals(4, (int) onEdt(() -> frame.getCurrentKubik().getAddress()));
        assertTrue(Stream.of(Window.getWindows()).noneMatch(w -> w instanceof BasicProgresser && w.isShowing()));
    }

    @Test
    void synchronousMasterGivesTheOthersItsTurnsAndRotation() throws Exception {
        startScanned(THREE_KUBIKS);
        select(1);
        tab("Config");
        turns(1000);
        click("Both");
        choose("Master synchronous");
        click("Save configuration");
        answer("Set all the other kubiks to synchronous slave mode", "Yes");
        answer(WRITTEN, "OK");
        // 1000 turns are 0x3E8, and both ways set bit 6 of the high byte
        logged("request 28 00 04 43 E8 05 03 01");
        // Both slaves take the master's 43 E8 and mode 03 but keep their own brand and model
        // bytes, while the master is written with mode 05.
        logged("request 28 00 03 43 E8 03 01 01");
        logged("request 28 00 05 43 E8 03 02 00");
        assertFalse(GlobalFlags.masterSyncWriting);
    }

    @Test
    void masterWithNoWritesTheCurrentKubikOnly() throws Exception {
        startScanned(THREE_KUBIKS);
        select(1);
        tab("Config");
        click("Save configuration");
        answer("Set all the other kubiks to slave mode?", "No");
        answer(WRITTEN, "OK");
        // Splitting with limit -1 keeps the trailing piece, so pieces minus one is the number of
        // write requests, which must be exactly one.
        assertEquals(1, stubLog().split("request 28 ", -1).length - 1);
    }

    @Test
    void customWatchIsAddedSelectedSavedAndKeptForTheNextStart() throws Exception {
        startScanned(THREE_KUBIKS);
        select(2);
        tab("Config");
        choose("Custom");
        // Queued rather than run through onEdt, so the test thread goes on while the edit button's
        // dialog stays open.
        java.awt.EventQueue.invokeLater(() -> ((javax.swing.AbstractButton) first(frame, c -> "edit.png".equals(iconName(c)))).doClick());
        CustomForm form = customForm();
        click(form, "Add");
        click(form, "Add");
        waitFor("one new row", () -> form.tableModel.getRowCount() == 1);
        onEdt(() -> {
            // Fills the new row's brand and model cells; its id was set by Add.
            form.tableModel.setValueAt("Breguet", 0, CustomForm.BRAND_INDEX);
            form.tableModel.setValueAt("Tradition", 0, CustomForm.MODEL_INDEX);
            return null;
        });
        click(form, "Add");
        waitFor("a second row", () -> form.tableModel.getRowCount() == 2);
        // The second row takes id 1, the next after the first row's 0.
        assertEquals("1", onEdt(() -> form.tableModel.getValueAt(1, CustomForm.ID_INDEX)));
        onEdt(() -> {
            ((javax.swing.JTable) find(form, javax.swing.JTable.class)).setRowSelectionInterval(1, 1);
            return null;
        });
        click(form, "Delete");
        waitFor("the row deleted", () -> form.tableModel.getRowCount() == 1);
        onEdt(() -> {
            ((javax.swing.JTable) find(form, javax.swing.JTable.class)).setRowSelectionInterval(0, 0);
            return null;
        });
        // Selects the remaining Breguet row, which closes the dialog and shows it as the chosen
        // watch.
        click(form, "Select");
        waitFor("the dialog closed", () -> !form.isShowing() && shows("Breguet - Tradition"));
        click("Save configuration");
        answer(WRITTEN, "OK");
        // FF is the custom brand id -1 as a byte, and model 00 is the custom watch's id 0.
        logged("request 28 00 05 40 00 02 FF 00 -> answer 28 64");
        assertEquals("Breguet - Tradition", treeText(2));

        // the kubik keeps its watch across the restart: the stand-in reads it from its file
        write("kubiks.txt", THREE_KUBIKS[0], THREE_KUBIKS[1], "5 0 2 0 1 40 2 255 0 125");
        restart();
        assertTrue(new String(Files.readAllBytes(RUN.resolve("custom_watch.xml")), StandardCharsets.UTF_8)
                .contains("<custom_watch brand=\"Breguet\" id=\"0\" model=\"Tradition\"/>"));
        waitScanned(3);
        assertEquals("Breguet - Tradition", treeText(2));
    }

    @Test
    void customWatchTableRefusesAWatchWhenNoIdIsFree() throws Exception {
        start();
        CustomForm form = frame.kubikInfo.customForm;
        onEdt(() -> {
            // Ids -128 to 127 take all 256 byte values, so Add finds no free id and the row count
            // stays 256.
            for (int id = -128; id < 128; id++) {
                form.tableModel.addRow(new Object[]{"" + id, "brand", "model"});
            }
            return null;
        });
        java.awt.EventQueue.invokeLater(() -> form.setVisible(true));
        click(customForm(), "Add");
        answer("The custom watch table is full.", "OK");
        assertEquals(256, (int) onEdt(() -> form.tableModel.getRowCount()));
    }

    @Test
    void customWatchFarDownTheTableIsSelected() throws Exception {
        // Ids -128 to 1 give 130 rows, so row 129 is the watch with id 1, named b1.
        write("custom_watch.xml", "<kubik_custom_db>", IntStream.range(-128, 2)
                .mapToObj(id -> "<custom_watch brand=\"b" + id + "\" id=\"" + id + "\" model=\"m\"/>").collect(Collectors.joining()), "</kubik_custom_db>");
        startScanned(THREE_KUBIKS[0]);
        select(0);
        tab("Config");
        choose("Custom");
        java.awt.EventQueue.invokeLater(() -> ((javax.swing.AbstractButton) first(frame, c -> "edit.png".equals(iconName(c)))).doClick());
        CustomForm form = customForm();
        onEdt(() -> {
            ((javax.swing.JTable) find(form, javax.swing.JTable.class)).setRowSelectionInterval(129, 129);
            return null;
        });
        click(form, "Select");
        waitFor("the 130th watch selected", () -> !form.isShowing() && shows("b1 - m"));
    }

    @Test
    void customWatchListThatCannotBeWrittenSaysSo() throws Exception {
        // A directory at the file's path makes writing the custom watch list fail.
        Files.createDirectory(RUN.resolve("custom_watch.xml"));
        start();
        java.awt.EventQueue.invokeLater(() -> frame.kubikInfo.customForm.setVisible(true));
        CustomForm form = customForm();
        // Closing the form through a WINDOW_CLOSING event is the step expected to try the save and
        // report the failure.
        java.awt.EventQueue.invokeLater(() -> form.dispatchEvent(new java.awt.event.WindowEvent(form, java.awt.event.WindowEvent.WINDOW_CLOSING)));
        answer("The custom watch list could not be saved.", "OK");
    }

    @Test
    void restoreDefaultsBringsBackTheKubikOfTheFile() throws Exception {
        startScanned(THREE_KUBIKS);
        select(2);
        tab("Config");
        choose("Rolex");
        click("Save configuration");
        answer(WRITTEN, "OK");
        assertEquals("Rolex - Submariner", treeText(2));
        // Saving Rolex first changes the label, so the restore must visibly bring back the watch
        // the file gives kubik 5.
        click("Restore defaults");
        answer("The default settings have been restored.", "OK");
        // 1E 00 05 is READ_REQ for address 5, the read that follows the restore.
        logged("request 1E 00 05 -> answer");
        waitFor("the restored kubik", () -> frame.tree.ordi.getChildAt(2).toString().equals("Omega - Speedmaster")
                && shows("Omega") && shows("Speedmaster"));
    }

    @Test
    void testsTabSendsMotorAndLedCommandsToTheSelectedKubik() throws Exception {
        startScanned(THREE_KUBIKS);
        select(1);
        tab("Tests");
        assertFalse(onEdt(this::warningShows));
        click("Start");
        // Each step waits for the stub's record of the state change of kubik 4, the selected one,
        // before the next click.
        logged("kubik 4 motor stopped -> clockwise");
        click("Counter clockwise");
        click("Start");
        logged("kubik 4 motor clockwise -> counter-clockwise");
        click("Stop");
        logged("kubik 4 motor counter-clockwise -> stopped");
        click("Turn on");
        logged("kubik 4 led off -> red");
        click("Green");
        click("Turn on");
        logged("kubik 4 led red -> green");
        click("Turn off");
        logged("kubik 4 led green -> off");
        // Once the tests have run, the warning appears, and the rescan below must clear it again.
        waitFor("the test warning", () -> frame.kubikInfo.isShowing() && warningShows());
        click("Scan");
        waitScanned(3);
        select(1);
        tab("Tests");
        assertFalse(onEdt(this::warningShows));
    }

    boolean warningShows() {
        return withText(frame, "<html><center>Test mode: stop the motor and turn the LEDs off,<br>then press Scan to go back to normal use.</center></html>",
                java.awt.Component.class) != null;
    }

    @Test
    void errorAndTimeoutAnswers() throws Exception {
        startScanned(THREE_KUBIKS);
        select(1);
        // Handed straight to the message handler: C8 after a group byte brings only that group's
        // error dialog.
        answerFromBridge(0x28, 0xC8);
        answer("The configuration could not be written.", "OK");
        answerFromBridge(0x32, 0xC8);
        answer("The default settings could not be restored.", "OK");
        // C9 after 28 brings the write error and then the lost-connection message, and the tree is
        // emptied.
        answerFromBridge(0x28, 0xC9);
        answer("The configuration could not be written.", "OK");
        answer("The connection with the kubiks is lost.", "OK");
        assertEquals(0, (int) onEdt(() -> frame.tree.getKubikCount()));
        // The other groups, 0x32 restore, 0x64 LED and 0x6E motor, are each checked after a fresh
        // scan refills the tree; only the restore group shows its own error first.
        for (int group : new int[]{0x32, 0x64, 0x6E}) {
            click("Scan");
            waitScanned(3);
            answerFromBridge(group, 0xC9);
            if (group == 0x32) {
                answer("The default settings could not be restored.", "OK");
            }
            answer("The connection with the kubiks is lost.", "OK");
            assertEquals(0, (int) onEdt(() -> frame.tree.getKubikCount()));
        }
    }
}
