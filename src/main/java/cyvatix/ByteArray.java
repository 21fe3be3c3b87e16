package cyvatix;

/**
 * One message received from the net2usb bridge.
 */
public class ByteArray {

    private byte[] byteArray;

    public ByteArray(byte[] byteArray) {
        this.byteArray = byteArray;
    }

    public byte[] getByteArray() {
        return byteArray;
    }
}
