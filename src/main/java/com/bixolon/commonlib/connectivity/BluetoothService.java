/*
 * Manages one RFCOMM Bluetooth link to a remote device, chosen by its address, and implements
 * connect, disconnect and write for the connectivity base class. connect resets all resources and
 * creates a socket in ConnectionCallable's constructor. It then runs the blocking connect on the
 * executor with an optional timeout, registers mReceiver for ACL disconnect broadcasts, sets state
 * 2 and starts ConnectedThread, which polls the input stream and passes received bytes to
 * addBuffer. Writes hold the service monitor, may be split by maxPacketPerLine, and are split
 * again by maxPacketSize inside ConnectedThread, with sleeps between pieces. A lost link, a read
 * error or a write error sets threadException and calls disconnect, which reports the flag through
 * firePowerStateEvent and tears everything down through initializeResource.
 */
package com.bixolon.commonlib.connectivity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Process;

import com.bixolon.commonlib.common.BXLHelper;
import com.bixolon.commonlib.listener.SendingProgressListener;
import com.bixolon.commonlib.log.LogService;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

public class BluetoothService extends ConnectivityManager {
    private final static String TAG = "BluetoothService";

    /**
     * Both the secure and insecure sockets, including the reflective retry, are created against
     * this standard Serial Port Profile UUID.
     */
    private final static UUID SERIAL_PORT_PROFILE_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * The socket and its two streams are set by ConnectionCallable on the executor thread and then
     * used by ConnectedThread and the write methods; initializeResource closes all three and sets
     * them to null.
     */
    private BluetoothSocket bluetoothSocket = null;
    private InputStream inputStream = null;
    private OutputStream outputStream = null;

    private ConnectionCallable connectionCallable = null;
    private ConnectedThread connectedThread = null;

    public BluetoothService(Context context) {
        super(context);

        // Running the reset here also fetches the default adapter, so connect can test it for
        // null.
        initializeResource();
    }

    @Override
    public int connect(String address, int port, int timeout, boolean secure) {
        boolean result;

        // All of connect runs under the object's monitor, so write calls and the synchronized part
        // of disconnect wait until it returns, even during an unbounded executor wait when timeout
        // is zero or less.
        synchronized (this) {
            if (bluetoothAdapter == null) {
                LogService.LogE(2, TAG, "Bluetooth is not available");
                return 1021;
            } else if (!bluetoothAdapter.isEnabled()) {
                LogService.LogE(2, TAG, "Bluetooth is not enabled");
                return 1022;
            } else if (getConnectionState() == 2) {
                LogService.LogE(2, TAG, "Device already opened");
                return 1;
            }
            if (address == null || address.isEmpty()) {
                LogService.LogE(2, TAG, "Invalid parameter");
                return 1004;
            }

            LogService.LogD(2, TAG, "Bluetooth Connect to : " + address + ", " + timeout + ", " + secure);

            // Closes any socket, streams and reader thread left over from an earlier session
            // before new ones are created.
            initializeResource();

            try {
                // Android's getRemoteDevice accepts only upper-case hexadecimal addresses, so the
                // address is converted first.
                bluetoothDevice = bluetoothAdapter.getRemoteDevice(address.toUpperCase(Locale.getDefault()));

                // The constructor creates the socket on this thread; only the blocking connect
                // inside call runs on the executor.
                connectionCallable = new ConnectionCallable(secure);

                try {
                    setConnectionState(1);

                    // Example: with timeout 3000 the wait lasts at most 3000 ms, and a
                    // TimeoutException reaches the catch below as result false; with 0 or less the
                    // wait is unbounded.
                    if (timeout > 0) {
                        result = executorService.submit(connectionCallable).get(timeout, TimeUnit.MILLISECONDS);
                    } else {
                        result = executorService.submit(connectionCallable).get();
                    }
                } catch (Exception e) {
                    LogService.LogE(2, TAG, "Connection fail : " + e);

                    result = false;
                }

                shutdownExecutor();

                // On a false result the resources are reset before 1000 is returned, so no
                // half-open socket stays behind.
                if (!result) {
                    initializeResource();

                    return 1000;
                }

                // The receiver is registered only after a successful connect; disconnect
                // unregisters it and logs any failure to do so.
                IntentFilter filter = new IntentFilter();
                filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
                filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);

                mContext.registerReceiver(mReceiver, filter);

                // The state must be 2 before the thread starts, because run leaves its loop at
                // once when the state is not 2.
                setConnectionState(2);

                // mReceiver compares broadcast addresses against this value, and the Rx and Tx
                // dumps use it as their label.
                mAddress = bluetoothDevice.getAddress();

                // Start the thread to manage the connection and perform transmissions
                connectedThread = new ConnectedThread();
                connectedThread.start();

                // Cleared for the new session; disconnect later passes this flag to
                // firePowerStateEvent.
                threadException = false;

                firePowerStateEvent(1000, false);
            } catch (Exception e) {
                // Exceptions from the device lookup, receiver registration or thread start return
                // 1000 here without running initializeResource.
                LogService.LogE(2, TAG, "Connection fail : " + e);

                return 1000;
            }
        }

        return 0;
    }

    /**
     * If socket creation throws, the error is only logged and bluetoothSocket stays null from the
     * preceding reset, so call returns false. call returns true only once both streams have been
     * obtained.
     */
    public class ConnectionCallable implements Callable<Boolean> {
        public boolean secure;

        public ConnectionCallable(boolean _secure) {
            try {
                secure = _secure;

                if (secure) {
                    bluetoothSocket = bluetoothDevice.createRfcommSocketToServiceRecord(SERIAL_PORT_PROFILE_UUID);
                } else {
                    bluetoothSocket = bluetoothDevice.createInsecureRfcommSocketToServiceRecord(SERIAL_PORT_PROFILE_UUID);
                }
            } catch (Exception e) {
                LogService.LogE(3, TAG, "Connection Socket : " + e.toString());
            }
        }

        public Boolean call() {
            boolean result;

            try {
                if (bluetoothSocket == null) {
                    return false;
                }

                // Android advises cancelling device discovery before an RFCOMM connect, because
                // discovery slows the connection.
                if (bluetoothAdapter.isDiscovering()) {
                    bluetoothAdapter.cancelDiscovery();
                }

                // After an IOException, the socket is closed and rebuilt through reflection for
                // the same mode and UUID, and connect is tried once more; a second failure reaches
                // the outer catch and yields false.
                try {
                    bluetoothSocket.connect();
                } catch (IOException e) {
                    e.printStackTrace();

                    // The failed socket is closed before the retry replaces it.
                    bluetoothSocket.close();

                    if (secure) {
                        Method m = bluetoothDevice.getClass().getMethod("createRfcommSocketToServiceRecord", new Class[]{UUID.class});

                        bluetoothSocket = (BluetoothSocket) m.invoke(bluetoothDevice, SERIAL_PORT_PROFILE_UUID);
                    } else {
                        Method m = bluetoothDevice.getClass().getMethod("createInsecureRfcommSocketToServiceRecord", new Class[]{UUID.class});

                        bluetoothSocket = (BluetoothSocket) m.invoke(bluetoothDevice, SERIAL_PORT_PROFILE_UUID);
                    }

                    bluetoothSocket.connect();
                }

                // The streams are taken only after connect succeeds; the reader loop and the
                // writes depend on them being non-null.
                inputStream = bluetoothSocket.getInputStream();
                outputStream = bluetoothSocket.getOutputStream();

                result = true;
            } catch (Exception e) {
                LogService.LogE(3, TAG, "Connection Call : " + e.toString());

                result = false;
            }

            return result;
        }
    }

    @Override
    public int disconnect() {
        // This state check runs outside the monitor, so a caller blocked on the lock below may
        // find the link already torn down by another path.
        if (getConnectionState() != 2) {
            LogService.LogE(1, TAG, "Device not connected");

            return 1006;
        }

        synchronized (this) {
            LogService.LogD(2, TAG, "Disconnect to " + mAddress);

            // Setting state 0 first makes the reader loop stop, and makes a chunked write in
            // progress return 4 at its next check.
            setConnectionState(0);

            // The flag is true when the call comes from mReceiver or from a read or write error in
            // ConnectedThread, and false for a disconnect the caller requested.
            firePowerStateEvent(1001, threadException);

            initializeResource();

            try {
                // Android throws IllegalArgumentException for a receiver that is not registered;
                // the catch logs this and still returns 0.
                mContext.unregisterReceiver(mReceiver);
            } catch (Exception e) {
                LogService.LogE(1, TAG, "unregisterReceiver : " + e);
            }
        }

        return 0;
    }

    @Override
    public String getBluetoothDeviceName() {
        // A name is returned only while connected, because initializeResource sets bluetoothDevice
        // to null.
        if (getConnectionState() == 2 && bluetoothDevice != null) {
            return bluetoothDevice.getName();
        } else {
            return null;
        }
    }

    @Override
    public int getConnectionType() {
        return 0;
    }

    @Override
    public void initializeResource() {
        try {
            if (bluetoothAdapter == null) {
                bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            }

            if (connectedThread != null) {
                // Clearing isRunning lets both loops in run exit at their next check, even when
                // the thread does not respond to an interrupt.
                connectedThread.isRunning = false;
            }

            shutdownThread(connectedThread, 5000);

            if (inputStream != null) {
                inputStream.close();
            }

            if (outputStream != null) {
                outputStream.close();
            }

            if (bluetoothSocket != null) {
                bluetoothSocket.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs in finally, so the fields are set to null even when a close throws, and the
            // next connect starts from a clean state.
            bluetoothDevice = null;

            bluetoothSocket = null;

            inputStream = null;
            outputStream = null;

            connectionCallable = null;
            connectedThread = null;

            super.initializeResource();
        }
    }

    @Override
    public int write(String data) {
        int result;

        synchronized (this) {
            if (data == null || data.length() == 0) {
                result = 1004;
            } else {
                // getBytes() encodes with the platform default charset; calling write while
                // holding the monitor works because Java monitors are reentrant.
                result = write(data.getBytes());
            }
        }

        return result;
    }

    @Override
    public int write(byte[] data) {
        int result;

        synchronized (this) {
            if (getConnectionState() != 2) {
                return 1006;
            } else if (connectedThread == null) {
                return 1006;
            } else if (data == null || data.length == 0) {
                result = 1004;
            } else {
                // Line splitting applies only when maxPacketPerLine is positive and the data is
                // shorter than maxPacketSize. Example: with maxPacketPerLine 100, 250 bytes go out
                // as 100, 100 and 50, and each piece gets its own delayLine pause; the loop stops
                // at the first non-zero result and returns it.
                if (maxPacketPerLine > 0 && data.length < maxPacketSize) {
                    int i = 0;
                    int len;

                    do {
                        len = (data.length - i) > (maxPacketPerLine) ? (maxPacketPerLine) : (data.length - i);

                        byte[] buf = BXLHelper.Copy(data, data.length, i, len);

                        // A copy of the wrong length returns 50 at once; pieces already sent are
                        // not undone.
                        if (buf == null || buf.length != len) {
                            return 50;
                        }

                        result = connectedThread.write(buf);

                        i = i + len;
                    } while (i < data.length && result == 0);
                } else {
                    result = connectedThread.write(data);
                }
            }
        }

        return result;
    }

    @Override
    public int write(byte[] data, SendingProgressListener listener) {
        int result;

        synchronized (this) {
            if (getConnectionState() != 2) {
                return 1006;
            } else if (connectedThread == null) {
                return 1006;
            } else if (data == null || data.length == 0) {
                result = 1004;
            } else {
                if (maxPacketPerLine > 0 && data.length < maxPacketSize) {
                    int i = 0;
                    int len;

                    do {
                        len = (data.length - i) > (maxPacketPerLine) ? (maxPacketPerLine) : (data.length - i);

                        byte[] buf = BXLHelper.Copy(data, data.length, i, len);

                        if (buf == null || buf.length != len) {
                            return 50;
                        }

                        // The listener offsets restart at 0 for each line piece, because
                        // ConnectedThread.write counts from the start of the buffer it receives.
                        result = connectedThread.write(buf, listener);

                        i = i + len;
                    } while (i < data.length && result == 0);
                } else {
                    result = connectedThread.write(data, listener);
                }
            }
        }

        return result;
    }


    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

            // The filter covers ACL events from every device, so broadcasts for other addresses
            // are ignored here.
            if (!mAddress.equals(device.getAddress())) {
                return;
            }

            if (BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED.equals(action)) {
                LogService.LogV(1, TAG, "mReceiver action : " + BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
            } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                LogService.LogE(1, TAG, "mReceiver action : " + BluetoothDevice.ACTION_ACL_DISCONNECTED);

                LogService.LogE(1, TAG, "Device Address : " + device.getAddress());
                LogService.LogE(1, TAG, "Device connection was lost");

                // Set before disconnect so the power-state event reports the link as lost rather
                // than closed by the caller.
                threadException = true;

                disconnect();
            }
        }
    };

    public class ConnectedThread extends Thread {
        public boolean isRunning = true;

        private ConnectedThread() {
        }

        @Override
        public void run() {
            isRunning = true;

            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

            while (!Thread.currentThread().isInterrupted() && isRunning) {
                try {
                    if (inputStream == null || getConnectionState() != 2) {
                        break;
                    }

                    // Polling available() with a 50 ms sleep means read only asks for bytes
                    // already reported. Example: available returns 10, read returns 6 and then 4,
                    // cnt reaches 10, and the full buffer goes to addBuffer.
                    int len = inputStream.available();

                    if (inputStream == null || len <= 0) {
                        Thread.sleep(50);
                    } else {
                        int cnt = 0;

                        byte[] buf = new byte[len];

                        while (isRunning) {
                            int nCount = inputStream.read(buf, cnt, len - cnt);

                            cnt = cnt + nCount;

                            if (cnt >= len) {
                                addBuffer(buf);

                                LogService.DumpRx("[" + mAddress + "->HOST]", buf, len);

                                bufferClear(buf);

                                break;
                            }
                        }
                    }
                } catch (Exception e) {
                    LogService.LogE(2, TAG, "ReadThread Exception : " + e.toString());

                    // An interrupt ends the loop without calling disconnect; a read error on an open
                    // connection disconnects it.
                    if (!(e instanceof InterruptedException)) {
                        if (getConnectionState() == 2) {
                            threadException = true;
                            disconnect();
                        }
                    }

                    break;
                }
            }
        }

        /**
         * Sends data in pieces of at most maxPacketSize, flushing each one. Example: 2500 bytes
         * with maxPacketSize 1000 go as 1000, 1000 and 500, with delayTime after the first two and
         * delayLine after the last, then return 0.
         */
        public int write(byte[] data) {
            int result;
            int i = 0;
            int len;

            try {
                do {
                    len = (data.length - i) > maxPacketSize ? maxPacketSize : (data.length - i);

                    outputStream.write(data, i, len);
                    outputStream.flush();

                    i = i + len;

                    if (i < data.length) {
                        Thread.sleep(delayTime);
                    } else {
                        Thread.sleep(delayLine);

                        LogService.DumpTx("[HOST->" + mAddress + "]", data, data.length);

                        result = 0;

                        break;
                    }

                    // The state is checked only between pieces, after the sleep; a disconnect
                    // during the sleep returns 4 with part of the data already sent.
                    if (getConnectionState() != 2) {
                        LogService.LogE(2, TAG, "Device connection loss");

                        result = 4;

                        break;
                    }
                } while (true);
            } catch (Exception e) {
                LogService.LogE(2, TAG, "Write fail : " + e);

                // Write errors return 50 and disconnect the link; because the caller already holds
                // the monitor, disconnect runs in this same thread.
                result = 50;

                threadException = true;
                disconnect();
            }

            return result;
        }

        public int write(byte[] data, SendingProgressListener listener) {
            int result;
            int i = 0;
            int len;

            try {
                do {
                    len = (data.length - i) > maxPacketSize ? maxPacketSize : (data.length - i);

                    if (listener != null) {
                        // Called before each piece with the count of bytes sent so far, for
                        // example 0, 1000 and 2000 for 2500 bytes; it is never called with the
                        // final total.
                        listener.getSentDataLength(i);
                    }

                    outputStream.write(data, i, len);
                    outputStream.flush();

                    i = i + len;

                    if (i < data.length) {
                        Thread.sleep(delayTime);
                    } else {
                        Thread.sleep(delayLine);

                        LogService.DumpTx("[HOST->" + mAddress + "]", data, data.length);

                        result = 0;

                        break;
                    }

                    if (getConnectionState() != 2) {
                        LogService.LogE(2, TAG, "Device connection loss");

                        result = 4;

                        break;
                    }
                } while (true);
            } catch (Exception e) {
                LogService.LogE(2, TAG, "Write fail : " + e);

                result = 50;

                threadException = true;
                disconnect();
            }

            return result;
        }
    }
}
