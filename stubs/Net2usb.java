/*
 * Stand-in for the net2usb bridge and the USB kubiks behind it, which these machines lack. It is
 * not the real bridge: a small TCP server on 127.0.0.1 that plays the kubiks listed in a plain
 * text file and answers each request of the program's protocol from their state in memory.
 *
 * Usage: java Net2usb [port [kubik file]], port 9385 and kubiks.txt (in the working directory)
 * unless named. One kubik a line, the fields of a read answer:
 *   address turnsPerDay rotation(0 clockwise, 1 counter-clockwise, 2 both) turnsDone type
 *   firmware(major*10+minor) mode brand model battery
 * "booting TYPE" makes the state request report a booting kubik of that type (1 type A, 2 type B)
 * until a good firmware is written. Lines starting with # are comments.
 * It ends when its standard input closes, that is when the program that launched it ends.
 */
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

public class Net2usb {

    static final byte SUCCESS = 0x64;
    static final byte ERROR = (byte) 0xC8;
    static final byte TIMEOUT = (byte) 0xC9;

    /** Bytes 2..12 of each kubik's read answer, and the same as the file had them. */
    final List<byte[]> kubiks = new ArrayList<>();
    final List<byte[]> defaults = new ArrayList<>();
    int bootingType = 0;
    /** LED (0 off, 1 red, 2 green) and motor (0 stopped, 1 clockwise, 2 counter-clockwise) by address. */
    final int[] leds = new int[256];
    final int[] motors = new int[256];

    Net2usb(String kubikFile) throws IOException {
        try (BufferedReader in = new BufferedReader(new FileReader(kubikFile))) {
            String line;
            while ((line = in.readLine()) != null) {
                String[] f = line.trim().split("\\s+");
                if (f[0].isEmpty() || f[0].startsWith("#")) {
                    continue;
                }
                if (f[0].equals("booting")) {
                    bootingType = Integer.parseInt(f[1]);
                    continue;
                }
                int turns = Integer.parseInt(f[1]);
                int rotation = Integer.parseInt(f[2]);
                int done = Integer.parseInt(f[3]);
                byte[] k = new byte[11];
                k[0] = (byte) Integer.parseInt(f[0]);
                k[1] = (byte) ((turns >> 8 & 0x3F) | (rotation == 1 ? 0x80 : rotation == 2 ? 0x40 : 0));
                k[2] = (byte) turns;
                k[3] = (byte) (done >> 8);
                k[4] = (byte) done;
                for (int i = 4; i < 10; i++) {
                    k[i + 1] = (byte) Integer.parseInt(f[i]);
                }
                kubiks.add(k);
                defaults.add(k.clone());
            }
        }
        log("kubiks from " + kubikFile + ": " + kubiks.size() + (bootingType != 0 ? ", booting type " + bootingType : ""));
    }

    static void log(String s) {
        System.out.println(s);
        System.out.flush();
    }

    byte[] find(byte address) {
        for (byte[] k : kubiks) {
            if (k[0] == address) {
                return k;
            }
        }
        return null;
    }

    synchronized byte[] answer(byte[] req) {
        byte group = req[0];
        byte[] k = req.length > 2 ? find(req[2]) : null;
        switch (group) {
            case 0x0A:
                return new byte[]{group, req.length > 1 && req[1] == 0x01 ? (byte) 0x65 : SUCCESS};
            case 0x12:
                return bootingType != 0 ? new byte[]{group, 0x02, (byte) bootingType} : new byte[]{group, 0x01};
            case 0x14:
                if (kubiks.isEmpty()) {
                    return new byte[]{group, TIMEOUT};
                }
                int first = 255;
                int last = 0;
                for (byte[] kubik : kubiks) {
                    first = Math.min(first, kubik[0] & 0xFF);
                    last = Math.max(last, kubik[0] & 0xFF);
                }
                return new byte[]{group, SUCCESS, (byte) first, (byte) last};
            case 0x1E:
                if (k == null) {
                    return new byte[]{group, TIMEOUT};
                }
                byte[] a = new byte[13];
                a[0] = group;
                a[1] = SUCCESS;
                System.arraycopy(k, 0, a, 2, 11);
                return a;
            case 0x28:
                if (k == null || req.length < 8) {
                    return new byte[]{group, k == null ? TIMEOUT : ERROR};
                }
                // request bytes 3..7 go to read answer bytes 3, 4, 9, 10, 11
                k[1] = req[3];
                k[2] = req[4];
                k[7] = req[5];
                k[8] = req[6];
                k[9] = req[7];
                log("kubik " + req[2] + " written: turns/rotation " + hex(req[3]) + hex(req[4]) + ", mode " + req[5] + ", brand " + req[6] + ", model " + req[7]);
                return new byte[]{group, SUCCESS};
            case 0x32:
                if (k == null) {
                    return new byte[]{group, TIMEOUT};
                }
                System.arraycopy(defaults.get(kubiks.indexOf(k)), 0, k, 0, 11);
                log("kubik " + req[2] + " restored to its defaults");
                return new byte[]{group, SUCCESS};
            case 0x64:
            case 0x6E:
                if (k == null || req.length < 4) {
                    return new byte[]{group, k == null ? TIMEOUT : ERROR};
                }
                if (req[3] < 0 || req[3] > 2) {
                    return new byte[]{group, ERROR};
                }
                String[] states = group == 0x64 ? new String[]{"off", "red", "green"} : new String[]{"stopped", "clockwise", "counter-clockwise"};
                int[] state = group == 0x64 ? leds : motors;
                log("kubik " + req[2] + (group == 0x64 ? " led " : " motor ") + states[state[req[2] & 0xFF]] + " -> " + states[req[3]]);
                state[req[2] & 0xFF] = req[3];
                return new byte[]{group, SUCCESS};
            case (byte) 0xC8:
                boolean good = goodHexFile(new File("incoming/firmware.hex"));
                log("upgrade request: incoming/firmware.hex " + (good ? "is good Intel HEX, kubik running" : "missing or bad"));
                if (good) {
                    bootingType = 0;
                }
                return new byte[]{group, good ? SUCCESS : ERROR};
            default:
                return new byte[]{(byte) 0xFA, 0x01};
        }
    }

    /** Every record well formed with a right checksum, and the end record last. */
    static boolean goodHexFile(File file) {
        boolean ended = false;
        boolean any = false;
        try (BufferedReader in = new BufferedReader(new FileReader(file))) {
            String line;
            while ((line = in.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty()) {
                    continue;
                }
                if (ended || !line.startsWith(":") || line.length() < 11 || line.length() % 2 == 0) {
                    return false;
                }
                int sum = 0;
                byte[] b = new byte[(line.length() - 1) / 2];
                for (int i = 0; i < b.length; i++) {
                    b[i] = (byte) Integer.parseInt(line.substring(1 + 2 * i, 3 + 2 * i), 16);
                    sum += b[i];
                }
                if ((b[0] & 0xFF) + 5 != b.length || (sum & 0xFF) != 0 || b[3] < 0 || b[3] > 5) {
                    return false;
                }
                ended = b[3] == 1;
                any = true;
            }
        } catch (IOException | NumberFormatException e) {
            return false;
        }
        return any && ended;
    }

    static String hex(byte b) {
        return String.format("%02X", b);
    }

    void serve(Socket socket) {
        log("connection from " + socket.getRemoteSocketAddress());
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            int length;
            while ((length = in.read()) > 0) {
                byte[] req = new byte[length];
                in.readFully(req);
                byte[] a = answer(req);
                StringBuilder line = new StringBuilder("request");
                for (byte b : req) {
                    line.append(' ').append(hex(b));
                }
                line.append(" -> answer");
                for (byte b : a) {
                    line.append(' ').append(hex(b));
                }
                log(line.toString());
                out.write(a.length);
                out.write(a);
                out.flush();
            }
        } catch (IOException e) {
            log("connection error: " + e.getMessage());
        }
        log("connection closed");
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 9385;
        Net2usb bridge = new Net2usb(args.length > 1 ? args[1] : "kubiks.txt");
        ServerSocket server;
        try {
            server = new ServerSocket(port, 5, InetAddress.getByName("127.0.0.1"));
        } catch (BindException e) {
            log("port " + port + " is taken: " + e.getMessage());
            System.exit(1);
            return;
        }
        log("listening on 127.0.0.1:" + port);
        Thread stdinWatch = new Thread(() -> {
            try {
                InputStream stdin = System.in;
                while (stdin.read() >= 0) {
                }
            } catch (IOException e) {
            }
            log("standard input closed: exit");
            System.exit(0);
        });
        stdinWatch.setDaemon(true);
        stdinWatch.start();
        while (true) {
            Socket socket = server.accept();
            new Thread(() -> bridge.serve(socket)).start();
        }
    }
}
