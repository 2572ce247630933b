/*
 * Keeps one TCP socket to a printer. connect opens it and starts a ReadThread that hands incoming
 * bytes to addBuffer, the synchronized write methods push data out in paced packets, and
 * disconnect or initializeResource tears everything down. The socket, its output stream and the
 * thread are set together and cleared together. threadException is shared by the writer and the
 * reader and records whether a close came from a failure.
 */
package com.bixolon.commonlib.connectivity;

import android.content.Context;
import android.os.Process;

import com.bixolon.commonlib.listener.SendingProgressListener;
import com.bixolon.commonlib.log.LogService;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;

/**
 * A TCP connection to a network printer, with the states and return codes of BluetoothService:
 * state 1 while a connect attempt runs, 2 while connected.
 */
public class NetworkService extends ConnectivityManager {
    private final static String TAG = "NetworkService";

    /**
     * These three are null whenever there is no open connection; connect sets all of them and
     * initializeResource clears all of them.
     */
    private Socket socket = null;
    private OutputStream outputStream = null;
    private ReadThread readThread = null;

    public NetworkService(Context context) {
        super(context);

        initializeResource();
    }

    /**
     * A timeout of zero or less waits without limit; param has no use on a network.
     */
    @Override
    public int connect(String address, int port, int timeout, boolean param) {
        // The lock keeps two connect calls from opening sockets at once, and since write is
        // synchronized on the same object no write can run half way through a connect.
        synchronized (this) {
            if (getConnectionState() == 2) {
                LogService.LogE(2, TAG, "Device already opened");
                return 1;
            }
            if (address == null || address.isEmpty()) {
                LogService.LogE(2, TAG, "Invalid parameter");
                return 1004;
            }

            LogService.LogD(2, TAG, "Network Connect to : " + address + ":" + port + ", " + timeout);

            initializeResource();
            setConnectionState(1);

            try {
                socket = new Socket();
                // A negative timeout becomes 0, which Socket.connect takes as no limit instead of
                // throwing, so -5 waits like 0.
                socket.connect(new InetSocketAddress(address, port), Math.max(timeout, 0));
                outputStream = socket.getOutputStream();
                readThread = new ReadThread(socket.getInputStream());
            } catch (Exception e) {
                LogService.LogE(2, TAG, "Connection fail : " + e);

                initializeResource();

                return 1000;
            }

            setConnectionState(2);

            mAddress = address;
            mPort = port;

            // The thread starts only after the state is 2 and mAddress is set, so its logs carry
            // the address and its end check sees a live connection.
            readThread.start();

            // Cleared so that the next disconnect reports a failure only if a write or the read
            // thread sets it again.
            threadException = false;

            firePowerStateEvent(1000, false);
        }

        return 0;
    }

    @Override
    public int disconnect() {
        if (getConnectionState() != 2) {
            LogService.LogE(1, TAG, "Device not connected");

            return 1006;
        }

        synchronized (this) {
            LogService.LogD(2, TAG, "Disconnect to " + mAddress);

            // The state drops before the socket is closed, so the read thread, woken when the
            // socket closes, fails its state check and does not call disconnect again.
            setConnectionState(0);

            firePowerStateEvent(1001, threadException);

            initializeResource();
        }

        return 0;
    }

    @Override
    public String getBluetoothDeviceName() {
        return null;
    }

    @Override
    public int getConnectionType() {
        return 1;
    }

    /**
     * Closing the socket ends the read thread, which is not waited for: it may be the caller.
     */
    @Override
    public void initializeResource() {
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (Exception e) {
            LogService.LogE(1, TAG, "Socket close : " + e);
        } finally {
            socket = null;
            outputStream = null;
            // Clearing readThread also means a thread left from a closed connection fails the
            // currentThread test in run and cannot disconnect a newer connection.
            readThread = null;

            super.initializeResource();
        }
    }

    @Override
    public int write(String data) {
        if (data == null || data.length() == 0) {
            return 1004;
        }
        return write(data.getBytes());
    }

    @Override
    public int write(byte[] data) {
        return write(data, null);
    }

    /**
     * Data shorter than maxPacketSize is cut into lines of maxPacketPerLine bytes (when that is
     * set), and every line into packets of maxPacketSize, with delayTime between the packets of a
     * line and delayLine after each line. The listener hears the offset of each packet.
     */
    @Override
    public synchronized int write(byte[] data, SendingProgressListener listener) {
        if (getConnectionState() != 2 || outputStream == null) {
            return 1006;
        } else if (data == null || data.length == 0) {
            return 1004;
        }

        int line = (maxPacketPerLine > 0 && data.length < maxPacketSize) ? maxPacketPerLine : data.length;
        try {
            for (int lineStart = 0; lineStart < data.length; lineStart += line) {
                int lineEnd = Math.min(lineStart + line, data.length);
                for (int i = lineStart; i < lineEnd; i += maxPacketSize) {
                    // There is no check before the first packet, since the entry test covered it;
                    // later checks catch a disconnect by the read thread between packets and
                    // return 4 without disconnecting again.
                    if (i > 0 && getConnectionState() != 2) {
                        LogService.LogE(2, TAG, "Device connection loss");
                        return 4;
                    }
                    int len = Math.min(maxPacketSize, lineEnd - i);
                    if (listener != null) {
                        listener.getSentDataLength(i);
                    }
                    outputStream.write(data, i, len);
                    outputStream.flush();
                    Thread.sleep(i + len < lineEnd ? delayTime : delayLine);
                }
            }
            LogService.DumpTx("[HOST->" + mAddress + "]", data, data.length);
            return 0;
        } catch (Exception e) {
            LogService.LogE(2, TAG, "Write fail : " + e);

            // Set before disconnect so the close event reports a failure; disconnect re-enters
            // this object's monitor, which this thread already holds.
            threadException = true;
            disconnect();

            return 50;
        }
    }

    /**
     * Hands what the printer sends to addBuffer; when the printer closes the connection or it
     * fails, the service disconnects.
     */
    private class ReadThread extends Thread {
        private final InputStream inputStream;

        private ReadThread(InputStream inputStream) {
            this.inputStream = inputStream;
        }

        @Override
        public void run() {
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

            byte[] buffer = new byte[4096];
            try {
                int len;
                while ((len = inputStream.read(buffer)) > 0) {
                    byte[] data = Arrays.copyOf(buffer, len);
                    addBuffer(data);
                    LogService.DumpRx("[" + mAddress + "->HOST]", data, len);
                }
            } catch (Exception e) {
                LogService.LogE(2, TAG, "ReadThread Exception : " + e);
            }

            // Only a thread that still belongs to a live connection disconnects; after disconnect
            // or a reconnect this test is false and the thread just ends.
            if (getConnectionState() == 2 && Thread.currentThread() == readThread) {
                threadException = true;
                disconnect();
            }
        }
    }
}
