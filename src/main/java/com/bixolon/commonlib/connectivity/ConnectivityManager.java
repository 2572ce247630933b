/*
 * Provides the shared base for printer connections. Subclasses implement connect, disconnect and
 * write, while this class holds the connection state, a BXLQueue of received bytes, the listeners
 * and two helper threads. Received bytes arrive through addBuffer and are taken out either by
 * read(), which polls and pops them, or by a PortReadThread started with setBxlParserEnable, which
 * feeds them to a BXLParser and turns its callbacks into listener events. For NetworkService
 * instances, disableInactivityTime can run a keep-alive thread that writes a zero byte while state
 * stays 2. Every queue access locks on bxlQueue, and initializeResource stops both threads, drops
 * the listeners and resets the queue, address, port and state.
 */
package com.bixolon.commonlib.connectivity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.bixolon.commonlib.connectivity.searcher.BXLNetwork;
import com.bixolon.commonlib.listener.BgateAlarmEvent;
import com.bixolon.commonlib.listener.BgateAlarmListener;
import com.bixolon.commonlib.listener.BgatePnPEvent;
import com.bixolon.commonlib.listener.BgatePnPListener;
import com.bixolon.commonlib.listener.PortReadEvent;
import com.bixolon.commonlib.listener.PortReadListener;
import com.bixolon.commonlib.listener.PowerStateEvent;
import com.bixolon.commonlib.listener.PowerStateListener;
import com.bixolon.commonlib.listener.SendingProgressListener;
import com.bixolon.commonlib.log.LogService;
import com.bixolon.commonlib.parser.BXLParser;
import com.bixolon.commonlib.queue.BXLQueue;

import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

abstract public class ConnectivityManager {

    final private static String TAG = "ConnectivityManager";

    public Context mContext;
    public BluetoothAdapter bluetoothAdapter = null;
    public BluetoothDevice bluetoothDevice = null;
    public String mAddress = "";
    public int mPort;
    public ExecutorService executorService;
    /**
     * Defaults to 2048 until setMaxPacketSize changes it; this class only stores and returns it.
     */
    public int maxPacketSize = 2048;
    /**
     * Each listener slot holds one listener; the add methods replace the previous one rather than
     * adding to a list.
     */
    private PowerStateListener powerStateListener = null;
    private PortReadListener portReadListener = null;
    private BgateAlarmListener bgateAlarmListener = null;
    private BgatePnPListener bgatePnPListener = null;
    public BXLQueue bxlQueue;
    /**
     * Starts at 0 and goes back to 0 in initializeResource; disableInactivityTime and
     * InactivityTimeThread act only while it equals 2, and disableInactivityTime logs "Not
     * connected device" otherwise.
     */
    public int state = 0;

    /**
     * Plain stored settings with setters; within this class only delayTime is read back, through
     * getDelayTime.
     */
    public int delayTime = 0;
    public int maxPacketPerLine = 0;
    public int delayLine = 0;
    public boolean threadException = false;
    private PortReadThread portReadThread = null;
    private InactivityTimeThread inactivityTimeThread = null;

    public ConnectivityManager (Context context) {
        mContext = context;
        // The queue is created here because every synchronized buffer method locks on it and would
        // fail on a null lock.
        bxlQueue = new BXLQueue();
    }

    /**
     * Runs the loop that drains the shared queue into a parser; each parser callback becomes a
     * PortReadEvent with a fixed event code, or a Bgate alarm or PnP event.
     */
    public class PortReadThread extends Thread {
        private BXLParser bxlParser = null;

        public PortReadThread(BXLParser parser) {
            this.bxlParser = parser;
            bxlParser.RegisterCallback(new BXLParser.CallBackFunc() {
                // Power status and printer data callbacks both report event code 1, so a listener
                // cannot tell them apart by the code alone.
                public void onPrinterPowerStatusCB(int deviceId, byte[] response, int responseLength) {
                    firePortReadEvent(deviceId, 1, response);
                }
                public void onSmartCardDataCB(int deviceId, byte[] response, int responseLength) {
                    firePortReadEvent(deviceId, 2, response);
                }
                public void onPrinterAsbCB(int deviceId, byte[] response, int responseLength) {
                    firePortReadEvent(deviceId, 0, response);
                }
                public void onReceiveUSbPeripheralCB(int deviceId, byte[] response, int responseLength) {
                    firePortReadEvent(deviceId, 5, response);
                }

                public void onReceiveBgateAlarmCB(int deviceId, int nAlarmType, int nStandard, int nCurrent) {
                    fireBgateAlarmEvent(deviceId, nAlarmType, nStandard, nCurrent);
                }
                public void onReceiveBgatePnPCB(int deviceId, int nPnPType, byte[] response){
                    fireBgatePnpEvent(deviceId, nPnPType, response);
                }
                public void onPrinterDataCB(int deviceId, byte[] response, int responseLength) {
                    firePortReadEvent(deviceId, 1, response);
                }
            });
        }

        @Override
        public void run() {
            // Background priority keeps this 100 ms polling loop from competing with foreground
            // work.
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
            byte[] buffer = null;

            while (!Thread.currentThread().isInterrupted()) {
                try {
                    // Polls every 100 ms instead of blocking; an interrupt during the sleep throws
                    // InterruptedException, which the catch below turns into the end of the
                    // thread.
                    if (getBufferSize() <= 0) {
                        Thread.sleep(100);
                        continue;
                    }
                    // popBuffer takes all queued bytes at once, so one DataParser call may cover
                    // several received chunks.
                    buffer = popBuffer();
                    if (buffer != null && buffer.length > 0) {
                        bxlParser.DataParser(buffer, buffer.length, bxlParser.deviceId);
                        // Overwrites the parsed array with zeros once the parser has returned, so
                        // the bytes are not left in this array.
                        bufferClear(buffer);
                    }

                } catch (Exception e) {
                    LogService.LogE(2, TAG, "Stop PortReadThread : "+e.toString());
                    break;
                }
            }
        }

        private void firePortReadEvent(final int printerId, final int event, final byte[] response) {
            if(portReadListener != null) {
                // The event source is this PortReadThread, not the manager, unlike PowerStateEvent
                // below; listeners run on this reader thread.
                PortReadEvent pe = new PortReadEvent(this, printerId, event, response);
                portReadListener.portReadOccurred(pe);
            }
        }

        private void fireBgateAlarmEvent(int printerId, int alarmMode, int standard, int current) {
            if(bgateAlarmListener != null) {
                BgateAlarmEvent ae = new BgateAlarmEvent(this, printerId, alarmMode, standard, current);
                bgateAlarmListener.bgateAlarmOccurred(ae);
            }
        }

        private void fireBgatePnpEvent(int printerId, int nPnPType, byte[] response) {
            if(bgatePnPListener != null) {
                BgatePnPEvent be = new BgatePnPEvent(this, printerId, nPnPType, response);
                bgatePnPListener.bgatePnPOccurred(be);
            }
        }
    }

    public class InactivityTimeThread extends Thread {
        private final int inactivityTime;
        public InactivityTimeThread(int nInactivityTime) {
            // Stores one second less than the device setting, so a value of 3 gives a sleep of
            // 2000 ms and a value of 1 gives no sleep at all between writes.
            inactivityTime = nInactivityTime -1;
        }

        @Override
        public void run() {
            try {
                byte[] keepAlive = {0x00};
                while (!Thread.currentThread().isInterrupted()) {
                    // Stops as soon as the connection state is no longer 2, checked before each
                    // write.
                    if (getConnectionState() != 2) {
                        break;
                    }

                    // Writes a single zero byte through the subclass's write on every pass.
                    write(keepAlive);

                    Thread.sleep(inactivityTime * 1000);
                }
            } catch (Exception e) {
                LogService.LogE(2, TAG, "Stop InactivityTimeThread : "+e.toString());
            }
        }
    }

    public void disableInactivityTime(boolean flag) {
        // Only NetworkService instances support the keep-alive; any other subclass just logs and
        // returns.
        if (!(this instanceof NetworkService)) {
            LogService.LogE(2, TAG, "Not supported inactivity time.");
            return;
        }

        if (getConnectionState() != 2) {
            LogService.LogE(2, TAG, "Not connected device.");
            return;
        }

        // A true flag starts the keep-alive and a false flag stops it, despite the method name.
        if (flag) {
            if (inactivityTimeThread == null || !inactivityTimeThread.isAlive()) {
                // The lookup runs on its own short-lived thread so the caller does not wait on
                // getInactivityTime, which can call BXLNetwork.getNetworkPrinters.
                Thread keepaliveThread = new Thread(new Runnable() {
                    public void run() {
                        int inactivityTime = getInactivityTime();
                        // Zero means no keep-alive is started; a negative result, such as -1 when
                        // the address is not found, falls back to 3, which gives a 2 s write
                        // interval.
                        if (inactivityTime == 0) {
                            return;
                        } else if (inactivityTime < 0) {
                            inactivityTime = 3;
                        }
                        inactivityTimeThread = new InactivityTimeThread(inactivityTime);
                        inactivityTimeThread.start();
                    }
                });
                keepaliveThread.start();
            }
        } else {
            // Waits up to 3 s for the keep-alive thread to end before dropping the reference.
            shutdownThread(inactivityTimeThread, 3000);
            inactivityTimeThread = null;
        }
    }

    public int getInactivityTime() {
        if (!(this instanceof NetworkService)) {
            LogService.LogE(2, TAG, "Not supported inactivity time.");
            return -1;
        }

        // Reads the cached search results first and runs a fresh search only when nothing has been
        // found yet.
        Set<CharSequence> networkPrinters = BXLNetwork.getSearchedAddress();
        int[] inactivityTimes = BXLNetwork.getSearchedInactivityTime();

        if (networkPrinters == null || networkPrinters.size() == 0) {
            BXLNetwork.setWifiSearchOption(3, 1.0F, (byte) 3);
            BXLNetwork.getNetworkPrinters(2);
            networkPrinters = BXLNetwork.getSearchedAddress();
            inactivityTimes = BXLNetwork.getSearchedInactivityTime();
        }

        if (networkPrinters != null && networkPrinters.size() > 0) {
            int i = 0;
            // Pairs the i-th address in the set's iteration order with inactivityTimes[i];
            // String.equals matches only a CharSequence that is itself an equal String.
            for (CharSequence it : networkPrinters) {
                if (mAddress.equals(it)) {
                    LogService.LogD(2, TAG, "Inactivity time is " + inactivityTimes[i]);
                    return inactivityTimes[i];
                }
                i++;
            }
        }
        // Returns -1 both for a non-network connection and for an address that was not found.
        return -1;
    }

    abstract public int connect(String address, int port, int timeout, boolean isViaBixoloPerformance);

    public void shutdownThread(Thread th, int nTimeout){
        if(th != null && th.isAlive()) {
            // Interrupts, then polls every 100 ms until the thread dies or nTimeout ms pass; on
            // timeout it only logs, so the thread may still be running when this returns.
            th.interrupt();
            /**
             * wait until the thread is terminated.
             */
            long start_time = System.currentTimeMillis();
            while(th.isAlive()) {
                try {
                    Thread.sleep(100);
                }catch (InterruptedException e ){
                    // An interrupt of the calling thread is printed and the wait carries on, so
                    // the timeout still bounds the loop.
                    e.printStackTrace();
                }

                long elapsed_time = System.currentTimeMillis() - start_time;

                if(elapsed_time > nTimeout) {
                    LogService.LogE(2, TAG, "Fail to ShutdownThread(timeout)");
                    break;
                }
            }
        }
    }

    abstract public int disconnect();

    public void setDelayTime(int delayTime) {
        LogService.LogD(1, TAG, "++ setDelayTime : " + delayTime);
        this.delayTime = delayTime;
    }

    public int getDelayTime() {
        return delayTime;
    }

    public void setMaxPacketPerLine(int maxPacketPerLine) {
        LogService.LogD(1, TAG, "++ setMaxPacketPerLine : " + maxPacketPerLine);
        this.maxPacketPerLine = maxPacketPerLine;
    }

    public void setDelayLine(int delayLine) {
        LogService.LogD(1, TAG, "++ setDelayLine : " + delayLine);
        this.delayLine = delayLine;
    }

    public void shutdownExecutor() {
        try {
            /* Destroy thread pool */
            executorService.shutdown();
            // Gives queued tasks up to 1 s to finish before forcing shutdownNow below.
            executorService.awaitTermination(1000, TimeUnit.MILLISECONDS);
        } catch (InterruptedException ie) {
            LogService.LogE(1, TAG, "shutdownExecutor : "+ie.toString());
        } finally {
            if (!executorService.isTerminated()) {
                executorService.shutdownNow();
                long start_time = System.currentTimeMillis();
                // After shutdownNow, polls every 100 ms for at most 5 s, then logs and gives up.
                while (!executorService.isTerminated()) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    long elapsed_time = System.currentTimeMillis() - start_time;
                    if (elapsed_time > 5000) {
                        LogService.LogE(3, TAG, "Failed to terminate thread pool");
                        break;
                    }
                }
            }
            // Always cleared in the finally block, so initializeResource creates a new
            // single-thread executor next time.
            executorService = null;
        }
    }

    public void initializeResource() {
        // Stops the reader and keep-alive threads and drops the listeners first, before the queue
        // is cleared and the state reset to 0.
        initializePortReadListener();
        if(executorService == null) {
            executorService = Executors.newSingleThreadExecutor();
        }

        bufferClear();

        state = 0;
        mAddress = "";
        mPort = 0;
    }

    public void initializePortReadListener() {
        LogService.LogD(2, TAG, "++ initializePortReadListener() ++");

        shutdownThread(portReadThread, 5000);
        portReadThread = null;
        shutdownThread(inactivityTimeThread, 5000);
        inactivityTimeThread = null;

        portReadListener = null;
        bgateAlarmListener = null;
        bgatePnPListener = null;
    }

    abstract public int write(byte[] sbuf);

    abstract public int write(String sbuf);

    abstract public int write(byte[] sbuf, SendingProgressListener progressListener);

    public byte[] read() {
        // Uses a default timeout of 100000 ms.
        return read(100000);
    }

    public byte[] read(int timeout) {
        // Direct reads are refused while a PortReadListener is set, so a caller does not compete
        // with the PortReadThread for the same queue.
        if(portReadListener != null) {
            LogService.LogE(1, TAG, "Not support read mode");
            return null;
        }

        if (bxlQueue != null) {
            long start_time = System.currentTimeMillis();
            // Polls every 50 ms and returns the whole queue content on the first non-empty check;
            // with a timeout of 0 it checks once, sleeps 50 ms and returns null.
            while (true) {
                try {
                    if (getBufferSize() > 0) {
                        return popBuffer();
                    }
                    Thread.sleep(50);
                } catch (Exception e) {
                    LogService.LogE(1, TAG, "No response data");
                    break;
                }

                long elapsed_time = System.currentTimeMillis() - start_time;

                if (elapsed_time >= timeout) {
                    break;
                }
            }
        } else {
            LogService.LogE(1, TAG, "Invalid read queue object");
        }
        return null;
    }

    public void bufferClear(byte[] buffer) {
        if (buffer == null) {
            return;
        }
        // Fills the array first with 0xFF and then with 0x00, so it always ends as all zeros with
        // its length unchanged.
        Arrays.fill(buffer, (byte) 0xFF);
        Arrays.fill(buffer, (byte) 0x00);
    }

    public void bufferClear() {
        synchronized (bxlQueue) {
            bxlQueue.clearQueue();
        }
    }

    /**
     * Like popBuffer, returns null on an empty queue rather than waiting.
     */
    public byte[] getBuffer() {
        synchronized (bxlQueue) {
            if (bxlQueue.size() > 0) {
                return bxlQueue.getBuffer();
            } else
                return null;
        }
    }

    public byte[] popBuffer() {
        synchronized (bxlQueue) {
            if (bxlQueue.size() > 0) {
                return bxlQueue.popAll();
            } else
                return null;
        }
    }

    public void setConnectionState(int nState) {
        LogService.LogD(1, TAG, "ConnectionState : "+state+" -> "+nState);
        state = nState;
    }

    public void setBxlParserEnable(BXLParser parser) {
        if(parser != null) {
            if(portReadThread != null) {
                // The old reader is interrupted but not waited for, so it may run briefly while
                // the new one starts on the same queue.
                portReadThread.interrupt();
                portReadThread = null;
            }
            portReadThread = new PortReadThread(parser);
            portReadThread.start();
        } else {
            // A null parser goes through initializePortReadListener, which stops the keep-alive
            // thread and clears all three listeners as well as the reader.
            initializePortReadListener();
        }
    }

    public int checkNoNullPacket(String strCMD) {
        LogService.LogD(2, TAG, "++ [S] checkNoNullPacket( "+strCMD+" ) ++");
        int nTimeout = 0;
        // Matches by substring anywhere in strCMD, so a longer command that merely contains one of
        // these codes also matches.
        if(strCMD.contains("0005") ||
                strCMD.contains("008E") ||
                strCMD.contains("008F") ||
                strCMD.contains("0096") ||
                strCMD.contains("0143")) {
            nTimeout = 3000;
        }
        // Checked after the first group, so a command containing both "0005" and "0149" gets 1000,
        // not 3000; a command with no match returns 0.
        if(strCMD.contains("0149") ||
                strCMD.contains("014A")) {
            nTimeout = 1000;
        }
        LogService.LogD(2, TAG, "++ [E] checkNoNullPacket() nTimeout : " +nTimeout+" ++");
        return nTimeout;
    }

    abstract public int getConnectionType();
    public void setMaxPacketSize(int maxPacketSize) {
        LogService.LogD(1, TAG, "++ setMaxPacketSize : " + maxPacketSize);
        this.maxPacketSize =  maxPacketSize;
    }

    public int getMaxPacketSize() {
        return  maxPacketSize;
    }

    abstract public String getBluetoothDeviceName();

    public int getConnectionState() {
        return this.state;
    }

    public void addPowerStateListener(PowerStateListener listener) {
        this.powerStateListener = listener;
    }

    public void addPortReadListener(PortReadListener listener) {
        this.portReadListener = listener;
    }

    public void addBgateAlarmListener(BgateAlarmListener listener) {
        this.bgateAlarmListener = listener;
    }

    public void addBgatePnpListener(BgatePnPListener listener) {
        this.bgatePnPListener = listener;
    }

    public void firePowerStateEvent(final int printerId, final boolean powerOnOff) {
        if(powerStateListener != null) {
            // Fired on whichever thread calls this method, with the manager itself as the event
            // source.
            PowerStateEvent pes = new PowerStateEvent(this, printerId, powerOnOff);
            powerStateListener.powerStateOccurred(pes);
        }
    }

    public int getBufferSize() {
        synchronized (bxlQueue) {
            return bxlQueue.size();
        }
    }

    public void addBuffer(byte[] buffer) {
        synchronized (bxlQueue) {
            // Producers call this to append received bytes; read() or PortReadThread later take
            // them all out together.
            bxlQueue.pushBack(buffer);
        }
    }
}
