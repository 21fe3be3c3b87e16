package cyvatix;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.LinkedList;

/**
 * TCP client of the net2usb bridge. Each message, both ways, is one length byte and then that many
 * bytes. A reader thread queues the received messages until the update thread takes them.
 */
public class SocketClient {

    private boolean verbose;
    private MainFrame frame;
    private String serverAddress;
    private int serverListenPort;
    private Socket socket;
    private volatile boolean connected = false;
    private final LinkedList<ByteArray> received = new LinkedList<ByteArray>();

    public SocketClient(boolean verbose, MainFrame frame) {
        this.verbose = verbose;
        this.frame = frame;
    }

    public void setServerAddress(String serverAddress) {
        this.serverAddress = serverAddress;
    }

    public void setServerListenPort(int serverListenPort) {
        this.serverListenPort = serverListenPort;
    }

    /**
     * Connects, starts the reader and lets the frame start its message handling.
     */
    public boolean startConnection() {
        try {
            socket = new Socket(serverAddress, serverListenPort);
        } catch (IOException e) {
            System.err.println("net2usb unreachable at " + serverAddress + ":" + serverListenPort + ": " + e.getMessage());
            return false;
        }
        connected = true;
        final Socket readSocket = socket;
        new Thread("net2usb reader") {
            @Override
            public void run() {
                receive(readSocket);
            }
        }.start();
        frame.handlerCreate();
        return true;
    }

    private void receive(Socket readSocket) {
        try {
            DataInputStream in = new DataInputStream(readSocket.getInputStream());
            int length;
            while ((length = in.read()) > 0) {
                byte[] message = new byte[length];
                in.readFully(message);
                if (verbose) {
                    System.err.println("net2usb <- " + toHex(message));
                }
                synchronized (received) {
                    received.add(new ByteArray(message));
                }
            }
        } catch (IOException e) {
            // closed by stopConnection or by the bridge
        }
        if (readSocket == socket) {
            connected = false;
        }
    }

    public void stopConnection() {
        connected = false;
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
        }
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * Sends the bytes as they stand now; does nothing while unconnected.
     */
    public synchronized void sendMessage(byte[] message) {
        if (!connected) {
            return;
        }
        try {
            byte[] frameBytes = new byte[message.length + 1];
            frameBytes[0] = (byte) message.length;
            System.arraycopy(message, 0, frameBytes, 1, message.length);
            if (verbose) {
                System.err.println("net2usb -> " + toHex(message));
            }
            OutputStream out = socket.getOutputStream();
            out.write(frameBytes);
            out.flush();
        } catch (IOException e) {
            System.err.println("net2usb send failed: " + e.getMessage());
        }
    }

    /**
     * The oldest message not yet handed out, or null.
     */
    public ByteArray getLastByteMessage() {
        synchronized (received) {
            return received.poll();
        }
    }

    private static String toHex(byte[] message) {
        StringBuilder s = new StringBuilder();
        for (byte b : message) {
            s.append(String.format("%02X ", b));
        }
        return s.toString().trim();
    }
}
