/*
 * Stores a firmware file name and reads a version number from the second underscore-separated part
 * of the text before the first dot.
 */
package cyvatix;

public class Firmware {

    private String fileName;

    public Firmware(String fileName) {
        this.fileName = fileName;
    }

    public String getFileName() {
        return fileName;
    }

    public int getVersion() {
        String[] s0 = fileName.split("\\.");
        String[] s1 = s0[0].split("_");
        return Integer.parseInt(s1[1]);
    }

    @Override
    public String toString() {
        String[] s0 = fileName.split("\\.");
        String[] s1 = s0[0].split("_");
        // Splits the version number into tens and units, so "fw_23.bin" prints "2.3". A name with
        // no underscore throws instead.
        return Integer.parseInt(s1[1]) / 10 + "." + Integer.parseInt(s1[1]) % 10;
    }
}
