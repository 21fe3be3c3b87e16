/*
 * Dispatches each message polled by MainFrame's update thread. Byte 0 selects a command group and
 * byte 1 a result, and each branch logs a trace line and calls back into the frame. A scan runs
 * across several calls: a scan answer gives the first and last address, the handler opens a
 * progress dialog and requests the first address, and each config answer adds a kubik to the tree
 * and requests the next address until none remain. awaitedRequest, currentAddr and scanProgresser
 * carry that scan state from one parse call to the next. The other groups report write, restore
 * and upgrade results and timeouts through frame dialogs.
 */
package cyvatix;

public class MessageHandler {

    MainFrame frame;

    /**
     * Number of config answers still expected in the current scan.
     */
    private int awaitedRequest;
    /**
     * The address most recently requested. Each answer moves it up by one.
     */
    private int currentAddr;
    /**
     * Created by a scan answer. Config answers, read timeouts and errors then step or close it.
     */
    private BasicProgresser scanProgresser;

    public  MessageHandler(MainFrame frame) {
        this.frame = frame;
    }

    /**
     * Byte values above 0x7F are matched with (byte) casts because Java bytes are signed. For
     * example, 0xC8 matches the byte -56.
     */
    public void parse(byte[] message) {
        System.out.println("Incomming message");
        // Messages shorter than two bytes have no result byte and are dropped.
        if (message.length < 2) {
            return;
        }


        switch (message[0]) {
            case 0x0a:
                switch (message[1]) // Command suffix
                {
                    case 0x64:
                        System.out.println("CONNECTED");
                        // This answer leads straight into a state request, which opens the chain
                        // of state, then scan, then reads.
                        frame.sc.sendMessage(MessageList.GET_STATE_REQ);
                        break;
                    case 0x65:
                        System.out.println("DISCONNECT");
                        break;
                    case (byte) 0xC8:
                        System.out.println("ERROR");
                        break;
                    default:
                        System.out.println("SUFX UNHANDLED");
                        break;
                }
                break;
            case 0x12:
                switch(message[1]){
                    case 0x01:
                        System.out.println("KUBIK RUNNING");
                        // asks for scan
                        frame.sc.sendMessage(MessageList.SCAN_REQ);

                        break;
                    case (byte) 0xc8:
                        System.out.println("STATE/ERROR");
                        break;
                    case 0x02:
                        System.out.println("KUBIK BOOTING");
                        // Byte 2 carries the kubik type that picks the rescue firmware file. A
                        // shorter message is ignored.
                        if (message.length < 3) {
                            break;
                        }
                        // asks the user whether to restore the firmware
                        
                        frame.askRestoreFirmware(message[2]);
                        break;
                    default:
                        System.out.println("STATE/SUFX UNHANDLED");
                        break;
                }
                break;
            case 0x14:
                switch (message[1])
                {
                    case 0x64:
                        System.out.println("SCAN CONNECTED");
                        if (message.length < 4) {
                            break;
                        }
                        // The count is inclusive. For example, first address 1 and last address 4
                        // give 4 - 1 + 1 = 4 kubiks to read.
                        awaitedRequest = message[3] - message[2] + 1; 
                        frame.computerInfo.setKubikNumber(awaitedRequest);
                        // The dialog gets one step per expected answer.
                        scanProgresser = new BasicProgresser(frame.getLocale(), "waitingText", awaitedRequest);
                        scanProgresser.setLocationRelativeTo(frame);
                        scanProgresser.setVisible(true);

                        currentAddr = message[2];
                        byte[] array = MessageList.READ_REQ;
                        // Byte 2 of the read request carries the target address, here the first
                        // one.
                        array[2] = message[2];
                        frame.sc.sendMessage(array);
                        break;
                    case (byte) 0xC9:
                        System.out.println("SCAN TIMEOUT");
                        frame.displayDisconnected();
                        break;
                    case (byte) 0xC8:
                        System.out.println("ERROR");
                        break;
                    default:
                        System.out.println("SUFX UNHANDLED");
                        break;
                }
                break;
            case 0x1E:
                switch (message[1]) {
                    case 0x64:
                        System.out.println("SCAN CONFIG ANSWER");
                        // The brand and model bytes sit at indices 10 and 11, so shorter answers
                        // are ignored.
                        if (message.length < 12) {
                            break;
                        }

                        try {
                            // These lookups only test whether the codes are known. A byte 10 of -1
                            // means byte 11 names a custom brand. Otherwise bytes 10 and 11 are
                            // looked up in watchList.
                            if (-1 == message[10]) {
                                frame.kubikInfo.customForm.getBrand(message[11]);
                            } else {
                                frame.watchList.getBrandString(message[10]);
                                frame.watchList.getModelString(message[10], message[11]);
                            }
                        } catch (Exception e) {
                            // If a lookup throws, both codes are reset to 0, so the kubik and its
                            // tree label below use codes 0 and 0.
                            message[10] = 0x00;
                            message[11] = 0x00;
                        }

                        /**
                         **** SPECIAL CASE: WE RESTORE DEFAULT CONFIG
                         *                  WE DISPLAY NEW BRADN AND MODEL NAME
                         *                  WE UPDATE BRAND AND MODEL IN SHOWN KUBIK
                         *                  WE GIVE BACK CONTROL TO CLASSIC APP
                         */
                        if (GlobalFlags.isRestoringDefault()) {
                            // This branch leaves before the progress step and the count decrement,
                            // so a restore read does not disturb any scan state. The tree label is
                            // taken from the panel's combos after updateFields has set them.
                            Kubik kubik = frame.tree.getCurrentKubik();
                            kubik.update(message);
                            frame.kubikInfo.updateFields(frame.tree.getCurrentKubik());
                            frame.tree.changeText(
                                frame.kubikInfo.brandComboModel.getSelectedItem().toString() + " - " +
                                frame.kubikInfo.modelComboModel.getSelectedItem().toString());
                            GlobalFlags.setRestoringDefault(false);
                            break;
                        }

                        // One step per answer, matching the size given in the scan answer.
                        scanProgresser.stepDone();

                        Kubik kubik = new Kubik();
                        kubik.update(message);
                        // Only an exact "4.1" version string changes the default watch.
                        if (0 == kubik.getFirmwareVersion().compareTo("4.1")) {
                            frame.updateDefaultWatch("4.1");
                        }


                        // The tree label is "brand - model", taken from the custom form or the
                        // watch list by the same rule as the test above.
                        if (-1 == message[10]) {
                            frame.tree.addKubik(message, frame.kubikInfo.customForm.getBrand(message[11])
                                    + " - " + frame.kubikInfo.customForm.getModel(message[11]));
                        } else {
                            frame.tree.addKubik(message, frame.watchList.getBrandString(message[10])
                                    + " - " + frame.watchList.getModelString(message[10], message[11]));
                        }
                        // For example, with 4 expected answers and the first at address 1, the
                        // count goes 4 → 3 and address 2 is requested next. This goes on until the
                        // fourth answer brings the count to 0.
                        awaitedRequest--;
                        if (awaitedRequest > 0) {
                            byte[] array = MessageList.READ_REQ;
                            array[2] = (byte) ++currentAddr;
                            frame.sc.sendMessage(array);
                        } else {
                            // After the last answer the frame is enabled and the progress dialog
                            // is closed as successful.
                            frame.setEnabled(true);

                            scanProgresser.actionDone(true);
                        }
                        // Refreshes the tree so the added nodes become visible.
                        frame.tree.tree.updateUI();
                        break;
                    case (byte) 0xC9:
                        System.out.println("READ TIMEOUT ANSWER");
                        // A timeout ends the scan as failed, and displayDisconnected then clears
                        // the tree.
                        scanProgresser.actionDone(false);
                        frame.displayDisconnected();
                        break;
                    case (byte) 0xC8:
                        System.out.println("ERROR ANSWER");
                        scanProgresser.actionDone(false);
                        break;
                    default:
                        System.out.println("SUFX UNHANDLED");
                        break;
                }
                break;
            case 0x28:
                switch (message[1]) {
                    case 0x64:
                        System.out.println("CONFIG ANSWER");
                        // masterWriting is checked before masterSyncWriting, so only one
                        // completion callback runs. The generic dialog appears only when neither
                        // flag is set.
                        if (GlobalFlags.masterWriting) {
                            System.out.println("masterModeSelected");
                            frame.kubikInfo.masterModeConfigWriteDone();
                        } else if (GlobalFlags.masterSyncWriting) {
                            System.out.println("masterSyncModeSelected");
                            frame.kubikInfo.masterSyncModeConfigWriteDone();
                        } else {
                            frame.displayWriteConfig(true);
                        }
                        System.out.println("end of config answer");
                        break;
                    // A timeout reports the failed write and then treats the link as lost.
                    case (byte) 0xC9:
                        frame.displayWriteConfig(false);
                        frame.displayDisconnected();
                        System.out.println("WRITE TIMEOUT ANSWER");
                        break;
                    case (byte) 0xC8:
                        frame.displayWriteConfig(false);
                        System.out.println("ERROR ANSWER");
                        break;
                    default:
                        System.out.println("SUFX UNHANDLED");
                        break;
                }
                break;
            // In this group and in 0x6E, only a timeout acts: it clears the tree and warns. Other
            // results are only logged.
            case 0x64:
                switch (message[1]) {
                    case 0x64:
                        System.out.println("CONFIG ANSWER");
                        break;
                    case (byte) 0xC9:
                        System.out.println("LED TIMEOUT ANSWER");
                        frame.displayDisconnected();
                        break;
                    case (byte) 0xC8:
                        System.out.println("ERROR ANSWER");
                        break;
                    default:
                        System.out.println("SUFX UNHANDLED");
                        break;
                }
                break;
            case 0x6E:
                switch (message[1]) {
                    case 0x64:
                        System.out.println("CONFIG ANSWER");
                        break;
                    case (byte) 0xC9:
                        System.out.println("MOTOR TIMEOUT ANSWER");
                        frame.displayDisconnected();
                        break;
                    case (byte) 0xC8:
                        System.out.println("ERROR ANSWER");
                        break;
                    default:
                        System.out.println("SUFX UNHANDLED");
                        break;
                }
                break;
            case 0x32:
                switch (message[1]) {
                    case 0x64:
                        // On success, displayRestoreConfig sends the read that the restoring
                        // branch of the 0x1E group handles.
                        frame.displayRestoreConfig(true);
                        System.out.println("RESTORE ANSWER");
                        break;
                    case (byte) 0xC9:
                        frame.displayRestoreConfig(false);
                        frame.displayDisconnected();
                        System.out.println("RESTORE TIMEOUT ANSWER");
                        break;
                    case (byte) 0xC8:
                        frame.displayRestoreConfig(false);
                        System.out.println("RESTORE ERROR ANSWER");
                        break;
                    default:
                        System.out.println("SUFX UNHANDLED");
                        break;
                }
                break;
            case (byte) 0xC8:
                System.out.println("ROM ASW");
                switch (message[1]) {
                    // Both the kubik panel and the frame are told the outcome. The frame ignores
                    // it unless a rescue restore opened its progress dialog.
                    case (byte) 0xC8:
                        System.out.println("ROM NOT UPGRADED SUCCEFULLY");
                        frame.kubikInfo.upgradeDone(false);
                        frame.upgradeDone(false);
                        break;
                    case (byte) 0xC9:
                        System.out.println("ROM NOT UPGRADED SUCCEFULLY");
                        frame.kubikInfo.upgradeDone(false);
                        frame.upgradeDone(false);
                        break;
                    case 0x64:
                        System.out.println("ROM UPGREDED SUCCEFULLY");
                        frame.kubikInfo.upgradeDone(true);
                        frame.upgradeDone(true);
                        // After a successful upgrade, a full rescan reloads the tree.
                        frame.ScanBtnActionPerformed(null);
                        break;
                    // An unknown suffix in this group is reported as a failed upgrade.
                    default:
                        System.out.println("SUFX UNHANDLED");
                        frame.kubikInfo.upgradeDone(false);
                        frame.upgradeDone(false);
                        break;
                }
                break;
            case (byte) 0xFA:
                // These answers are only logged and change no state.
                switch (message[1]) {
                    case 0x01:
                        System.out.println("INVALID ANSWER");
                        break;
                    case 0x0A:
                        System.out.println("NOT READY ASW");
                        break;
                    default:
                        System.out.println("SUFX UNHANDLED");
                        break;
                }
                break;
            default:
                System.out.println("CMD UNHANDLED");
                break;
        }
    }
}
