package cyvatix;

/**
 * Settings shared by the whole program.
 */
public class Variables {

    /**
     * The net2usb bridge, started by MainFrame from the working directory.
     */
    public static String net2usbApp = "./net2usb";

    public static String operatingSystem = System.getProperty("os.name");
}
