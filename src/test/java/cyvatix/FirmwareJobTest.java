/*
 * Tests the firmware restore of a kubik that the stub bridge reports as booting: the program asks
 * whether to restore, then warns before the update. Accepting both must copy the rescue hex into
 * incoming, send the upgrade request and rescan. Refusing either must do neither, and a refused
 * image must leave the error text with Ok.
 */
package cyvatix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JLabel;

import org.junit.jupiter.api.Test;

/** Job 13: firmware restore of a booting kubik. */
class FirmwareJobTest extends ProgramFixture {

    static final String ASK = "A kubik has no working firmware. Restore its firmware now?";
    static final String WARNING = "Do not unplug the kubik and do not close the program during the update.";

    @Test
    void bootingKubikGetsItsRescueFirmwareAndIsScanned() throws Exception {
        // The trailing booting line makes the stub report a booting kubik beside the three regular
        // ones, which the rescan after the restore must still list.
        write("kubiks.txt", THREE_KUBIKS[0], THREE_KUBIKS[1], THREE_KUBIKS[2], "booting 1");
        start();
        answer(ASK, "Yes");
        answer(WARNING, "OK");
        waitScanned(3);
        assertEquals(Files.readAllLines(STUBS.resolve("firmware/typea_rescue.hex")), Files.readAllLines(RUN.resolve("incoming/firmware.hex")));
        // C8 00 is MessageList.UPGRADE_REQ as the stub logs it.
        assertTrue(stubLog().contains("request C8 00 -> answer C8 64"));
        assertFalse(onEdt(() -> frame.progresser.isShowing()));
    }

    @Test
    void noToEitherQuestionCopiesAndSendsNothing() throws Exception {
        write("kubiks.txt", THREE_KUBIKS[0], "booting 2");
        start();
        answer(ASK, "No");
        click("Scan");
        answer(ASK, "Yes");
        answer(WARNING, "Cancel");
        click("Scan");
        // A third Scan brings the question back, so neither refusal cleared the booting state.
        dialog(ASK);
        assertFalse(Files.exists(RUN.resolve("incoming/firmware.hex")));
        assertFalse(stubLog().contains("request C8"));
    }

    @Test
    void refusedFirmwareLeavesTheErrorAndOk() throws Exception {
        // Deleting the firmware link and making a real directory keeps the stub's own files
        // untouched when the bad hex is written here.
        Files.delete(RUN.resolve("firmware"));
        Files.createDirectories(RUN.resolve("firmware"));
        // the checksum of this record is wrong
        write("firmware/typea_rescue.hex", ":100000000A0B0C0D0E0F10111213141516171819D9", ":00000001FF");
        write("kubiks.txt", THREE_KUBIKS[0], "booting 1");
        start();
        answer(ASK, "Yes");
        answer(WARNING, "OK");
        logged("request C8 00 -> answer C8 C8");
        // Keeps the window that showed the error, so the same one is checked for closing after Ok.
        AtomicReference<Window> progresser = new AtomicReference<>();
        waitFor("the error text", () -> {
            progresser.set(frame.progresser);
            return frame.progresser.isShowing() && withText(frame.progresser, "The operation failed.", JLabel.class) != null;
        });
        click(progresser.get(), "Ok");
        waitFor("the dialog closed", () -> !progresser.get().isShowing());
    }
}
