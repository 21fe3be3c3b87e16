package cyvatix;

/**
 * Requests to the net2usb bridge. Byte 0 is the command group; callers fill the address and
 * arguments from byte 2 on before each send.
 */
public class MessageList {

    public static byte[] CONNECT_REQ = {0x0A, 0x00};
    public static byte[] DISCONNECT_REQ = {0x0A, 0x01};
    public static byte[] GET_STATE_REQ = {0x12, 0x00};
    public static byte[] SCAN_REQ = {0x14, 0x00};
    // address
    public static byte[] READ_REQ = {0x1E, 0x00, 0x00};
    // address, turns high with the rotation bits, turns low, mode, brand, model
    public static byte[] WRITE_REQ = {0x28, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
    // address
    public static byte[] RESTORE_DEFAULT_REQ = {0x32, 0x00, 0x00};
    // address, action
    public static byte[] TEST_LED_REQ = {0x64, 0x00, 0x00, 0x00};
    // address, action
    public static byte[] TEST_MOTOR_REQ = {0x6E, 0x00, 0x00, 0x00};
    public static byte[] UPGRADE_REQ = {(byte) 0xC8, 0x00};
}
