/*
 * The last search's results live in static fields guarded by the class lock. setWifiSearchOption
 * shapes the next search, and getNetworkPrinters runs it, blocking for the whole timeout, then
 * replaces the results. The two getters hand out copies. Sending and receiving share one loop on a
 * single socket, which sends each datagram when its time comes and otherwise waits for answers.
 */
package com.bixolon.commonlib.connectivity.searcher;

import com.bixolon.commonlib.log.LogService;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Finds network printers with a UDP search. The search is a one-byte datagram (the request code);
 * each printer that hears it answers with its inactivity time in seconds as ASCII digits, from
 * its own address. The search goes to the system properties commonlib.search.address (by default
 * the broadcast address) and commonlib.search.port (by default 9101).
 */
public class BXLNetwork {
    private final static String TAG = "BXLNetwork";

    /**
     * By default one datagram is sent, with a 1 s interval that only matters when more are sent.
     */
    private static int searchCount = 1;
    private static float searchInterval = 1.0F;
    private static byte requestCode = 0;

    /**
     * Insertion order lets index i of this set match index i of searchedInactivityTime.
     */
    private static Set<CharSequence> searchedAddress = new LinkedHashSet<>();
    private static int[] searchedInactivityTime = new int[0];

    /**
     * A search sends count datagrams, interval seconds apart, each carrying requestCode.
     */
    public static synchronized void setWifiSearchOption(int count, float interval, byte requestCode) {
        BXLNetwork.searchCount = count;
        BXLNetwork.searchInterval = interval;
        BXLNetwork.requestCode = requestCode;
    }

    /**
     * Searches for timeout seconds and returns the number of printers that answered; the results
     * replace the last search's.
     */
    public static synchronized int getNetworkPrinters(int timeout) {
        Set<CharSequence> addresses = new LinkedHashSet<>();
        List<Integer> inactivityTimes = new ArrayList<>();

        try (DatagramSocket socket = new DatagramSocket()) {
            // This is needed before a datagram may go to a broadcast address.
            socket.setBroadcast(true);
            InetAddress target = InetAddress.getByName(System.getProperty("commonlib.search.address", "255.255.255.255"));
            int port = Integer.getInteger("commonlib.search.port", 9101);
            byte[] buffer = new byte[64];
            // A timeout of 0 or less ends the loop before anything is sent, and the search returns
            // 0.
            long end = System.currentTimeMillis() + timeout * 1000L;
            long nextSend = 0;
            int sent = 0;

            for (long now = System.currentTimeMillis(); now < end; now = System.currentTimeMillis()) {
                // For example, count 3, interval 1.0 and timeout 5 send at about 0 s, 1 s and 2 s,
                // then only listen until 5 s.
                if (sent < searchCount && now >= nextSend) {
                    socket.send(new DatagramPacket(new byte[]{requestCode}, 1, target, port));
                    sent++;
                    nextSend = now + (long) (searchInterval * 1000);
                }
                long waitUntil = (sent < searchCount) ? Math.min(nextSend, end) : end;
                // At least 1 ms, because a socket timeout of 0 would wait for an answer without
                // limit.
                socket.setSoTimeout((int) Math.max(1, waitUntil - now));

                DatagramPacket answer = new DatagramPacket(buffer, buffer.length);
                try {
                    socket.receive(answer);
                    int inactivityTime = Integer.parseInt(new String(answer.getData(), 0, answer.getLength(), StandardCharsets.US_ASCII).trim());
                    // Each datagram sent can bring another answer from the same printer, so
                    // repeats from one address are dropped and its first time is kept.
                    if (addresses.add(answer.getAddress().getHostAddress())) {
                        inactivityTimes.add(inactivityTime);
                    }
                } catch (SocketTimeoutException | NumberFormatException e) {
                    // no answer yet, or not a printer's answer
                }
            }
        } catch (Exception e) {
            // An error ends the search early; answers received before it are still kept.
            LogService.LogE(2, TAG, "Search fail : " + e);
        }

        searchedAddress = addresses;
        searchedInactivityTime = inactivityTimes.stream().mapToInt(Integer::intValue).toArray();
        return addresses.size();
    }

    public static synchronized Set<CharSequence> getSearchedAddress() {
        return new LinkedHashSet<>(searchedAddress);
    }

    /**
     * The inactivity times, in the order of getSearchedAddress().
     */
    public static synchronized int[] getSearchedInactivityTime() {
        return searchedInactivityTime.clone();
    }
}
