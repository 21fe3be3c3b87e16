/*
 * Checks scanning through the net2usb bridge stub. The kubiks listed in a kubik file become
 * children of the tree's computer node, and selecting one fills a General tab with its fields. The
 * Kubik class is also checked decoding a raw read answer. Kubik lines give address, turns per day,
 * rotation, turns done, type, firmware, mode, brand, model and battery, in the order the stub's
 * constructor parses them.
 */
package cyvatix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;


import org.junit.jupiter.api.Test;

/** Jobs 2, 3 and 4: connect and scan, rescan, kubik overview. */
class ScanJobsTest extends ProgramFixture {

    /**
     * Labels of the computer node's children in tree order, read on the event thread, so index 0
     * is the first kubik listed.
     */
    List<String> treeTexts() throws Exception {
        return onEdt(() -> {
            List<String> texts = new ArrayList<>();
            for (int i = 0; i < frame.tree.getKubikCount(); i++) {
                texts.add(frame.tree.ordi.getChildAt(i).toString());
            }
            return texts;
        });
    }

    /** The battery icon that the General tab shows, by its image's name. */
    String shownBattery() throws Exception {
        return onEdt(() -> {
            // Searches the frame for the first component whose icon name starts with battery, so
            // null means no battery icon is shown, which the below-fifty case expects.
            Component label = first(frame, c -> iconName(c) != null && iconName(c).startsWith("battery"));
            return label == null ? null : iconName(label);
        });
    }

    @Test
    void scanListsEachKubikByItsWatchName() throws Exception {
        startScanned(THREE_KUBIKS);
        assertEquals(Arrays.asList("Rolex - Daytona", "Hublot - Bigger Bang Diamonds", "Omega - Speedmaster"), treeTexts());
        assertTrue(onEdt(() -> shows("3")));
        // the kubik at firmware 4.1 renames the default watch
        assertEquals("Cartier - Tortue QP - cal.9422", frame.watchList.getBrand(0) + " - " + frame.watchList.getBrand(0).getModel(0));
        String log = stubLog();
        for (String address : new String[]{"03", "04", "05"}) {
            // A read request is group 1E with the address in its third byte, as Net2usb.answer
            // takes it; no address may be logged twice, so one scan reads each kubik a single
            // time.
            assertEquals(log.indexOf("request 1E 00 " + address), log.lastIndexOf("request 1E 00 " + address));
        }
    }

    @Test
    void watchIdsTheListLacksShowTheDefaultWatch() throws Exception {
        // Brand and model are the eighth and ninth fields: 9/0, 1/9 and 255/7; the first two fall
        // back to the undefined texts, while 255/7 shows empty brand and model around the dash.
        startScanned("3 800 0 0 1 35 0 9 0 170", "4 800 0 0 1 35 0 1 9 170", "5 800 0 0 1 35 0 255 7 170");
        assertEquals(Arrays.asList("Undefined brand - Undefined model", "Undefined brand - Undefined model", " - "), treeTexts());
    }

    @Test
    void noKubikAnsweringLosesTheConnection() throws Exception {
        // With only a comment line the bridge holds no kubiks, so its scan request (group 14)
        // answers C9, TIMEOUT, which must end in the lost-connection dialog and an empty tree.
        write("kubiks.txt", "# none");
        start();
        answer("The connection with the kubiks is lost.", "OK");
        assertEquals(0, (int) onEdt(() -> frame.tree.getKubikCount()));
    }

    @Test
    void rescanListsTheKubiksAgainOnce() throws Exception {
        startScanned(THREE_KUBIKS);
        click("Scan");
        waitScanned(3);
        assertEquals(Arrays.asList("Rolex - Daytona", "Hublot - Bigger Bang Diamonds", "Omega - Speedmaster"), treeTexts());
        // The log can lag the tree, so this polls, and a failed log read counts as not yet; two
        // scan requests (group 14) mean the click really scanned again.
        waitFor("a second scan", () -> {
            try {
                String log = stubLog();
                return log.indexOf("request 14 00") != log.lastIndexOf("request 14 00");
            } catch (Exception e) {
                return false;
            }
        });
    }

    @Test
    void selectingAKubikShowsItsGeneralTab() throws Exception {
        startScanned(THREE_KUBIKS);
        select(1);
        assertTrue(onEdt(() -> shows("Hublot") && shows("Bigger Bang Diamonds") && shows("1200") && shows("Counter clockwise")
                && shows("4.1") && shows("61%") && shows("Master")));
        assertEquals("battery4.png", shownBattery());
        select(2);
        assertTrue(onEdt(() -> shows("Non-Stop") && shows("Both") && shows("4.0") && shows("20%") && shows("Slave")));
        assertEquals("battery1.png", shownBattery());
        select(0);
        assertTrue(onEdt(() -> shows("800") && shows("Clockwise") && shows("3.5") && shows("95%")));
        assertFalse(onEdt(() -> shows("Mode :")), "a type 0 kubik has no mode");
        assertEquals("battery5.png", shownBattery());
        select(-1);
        assertTrue(onEdt(() -> shows("Computer informations")));
    }

    @Test
    void batteryReadingsOutsideTheScaleAndBelowFifty() throws Exception {
        // Battery is the last field: 200, above the scale, shows 100% with battery5; 100 shows 0%
        // with battery1; and 40, below fifty, shows No battery and no battery icon.
        startScanned("3 800 0 0 1 35 0 1 0 200", "4 800 0 0 1 35 0 1 0 100", "5 800 0 0 1 35 0 1 0 40");
        select(0);
        assertTrue(onEdt(() -> shows("100%")));
        assertEquals("battery5.png", shownBattery());
        select(1);
        assertTrue(onEdt(() -> shows("0%")));
        assertEquals("battery1.png", shownBattery());
        select(2);
        assertTrue(onEdt(() -> shows("No battery")));
        assertEquals(null, shownBattery());
    }

    @Test
    void readAnswerDecoding() {
        // Laid out as Net2usb builds a read answer: address 4; 0x84 sets the counter-clockwise bit
        // 0x80 and leaves 0x04 as high turn bits, so 0x04B0 = 1200 turns; 0x0190 = 400 done; type
        // 1; firmware 41 gives 4.1; mode 4, brand 3, model 1; battery 0xAD = 173.
        Kubik kubik = new Kubik(new byte[]{0x1E, 0x64, 4, (byte) 0x84, (byte) 0xB0, 0x01, (byte) 0x90, 1, 41, 4, 3, 1, (byte) 0xAD}, "");
        assertEquals(4, kubik.getAddress());
        assertEquals(1200, kubik.getTurnPerDay());
        // The rotation getter yields a text key, not the translated label.
        assertEquals("counterClockwiseText", kubik.getRotationString());
        assertEquals(400, kubik.getTurnDone());
        assertEquals("4.1", kubik.getFirmwareVersion());
        assertEquals(173, kubik.getVoltage());
        // 0x4E sets bit 0x40 for both directions and leaves 0x0E as the high turn bits, so turns
        // become 0x0E10 = 3600 in the same object.
        kubik.update(new byte[]{0x1E, 0x64, 4, 0x4E, 0x10, 0, 0, 1, 41, 4, 3, 1, 113});
        assertEquals(3600, kubik.getTurnPerDay());
        assertEquals("bothText", kubik.getRotationString());
    }
}
