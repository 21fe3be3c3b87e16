/*
 * Models one device decoded from a byte array, keeping its address, turn counts, rotation mode,
 * firmware version, type, mode, brand, model and voltage along with a display text. The
 * two-argument constructor and update share the same decoding, and setters let callers change
 * several fields afterwards.
 */
package cyvatix;

public class Kubik {

    private int address;
    private int turnPerDay;
    private int turnDone;
    private int firmwareMajorVersion;
    private int firmwareMinorVersion;
    private int type;
    private byte mode;
    private byte brand;
    private byte model;
    private int voltage;
    private int rotationMode;
    private String text;

    public Kubik() {
        System.out.println("kubik created");
    }

    public Kubik(byte[] params, String text) {
        this.text = text;
        update(params);
    }

    /**
     * Reads indexes 2 through 12, so the array needs at least 13 bytes or an index exception is
     * thrown.
     */
    public void update(byte[] params) {
        address = params[2];
        // A set bit 7 makes the byte negative and gives mode 1; otherwise a value of 0x40 or more,
        // meaning bit 6 is set, gives mode 2.
        if (params[3] < 0) {
            rotationMode = 1;
        } else if (params[3] >= 0x40) {
            rotationMode = 2;
        } else {
            rotationMode = 0;
        }
        // The low six bits of byte 3 form the high byte of the count. Adding 256 undoes the sign
        // extension of byte 4, so bytes 0x41 and 0xC8 give 256 + 256 - 56 = 456.
        turnPerDay = (params[3] & 0x3f) << 8;
        if (params[4] < 0) {
            turnPerDay += 256;
        }
        turnPerDay += params[4];
        turnDone = params[5] << 8;
        if (params[6] < 0) {
            turnDone += 256;
        }
        turnDone += params[6];
        type = params[7];
        // firmware byte holds major * 10 + minor
        firmwareMajorVersion = params[8] / 10;
        firmwareMinorVersion = params[8] % 10;
        mode = params[9];
        brand = params[10];
        model = params[11];
        voltage = params[12];
        // Adds 256 to negative bytes so the voltage reads 0 to 255.
        if (params[12] < 0) {
            voltage += 256;
        }
    }

    public int getAddress() {
        return address;
    }

    public int getTurnPerDay() {
        return turnPerDay;
    }

    public void setTurnPerDay(int turnPerDay) {
        this.turnPerDay = turnPerDay;
    }

    public int getTurnDone() {
        return turnDone;
    }

    /**
     * Maps modes 1 and 2 to their own text keys, and any other value, including 0, to the
     * clockwise key.
     */
    public String getRotationString() {
        switch (rotationMode) {
            case 1:
                return "counterClockwiseText";
            case 2:
                return "bothText";
            default:
                return "clockwiseText";
        }
    }

    public int getType() {
        return type;
    }

    public String getFirmwareVersion() {
        return firmwareMajorVersion + "." + firmwareMinorVersion;
    }

    public void setRotationMode(int rotationMode) {
        this.rotationMode = rotationMode;
    }

    public int getRotationMode() {
        return rotationMode;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(byte mode) {
        this.mode = mode;
    }

    public int getBrand() {
        return brand;
    }

    public void setBrand(byte brand) {
        this.brand = brand;
    }

    public int getModel() {
        return model;
    }

    public void setModel(byte model) {
        this.model = model;
    }

    public int getVoltage() {
        return voltage;
    }

    public void setText(String s) {
        text = s;
    }

    @Override
    public String toString() {
        return text;
    }
}
