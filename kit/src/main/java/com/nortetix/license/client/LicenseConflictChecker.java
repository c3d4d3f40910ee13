package com.nortetix.license.client;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Finds other copies on the network that use the same licence. Each copy announces a pattern that stands for
 * its licence to a multicast group, and listens for the announcements of the others.
 */
public class LicenseConflictChecker {
    private static final Logger log = Logger.getLogger(LicenseConflictChecker.class.getName());

    private final byte[] announcement;
    private final int checkFrequency;
    private final InetAddress address;
    private final int port;
    private final Consumer<InetAddress> listener;
    private final MulticastSocket socket;

    /**
     * Joins the multicast group.
     *
     * @param pattern Stands for the licence; copies announcing the same pattern conflict
     * @param checkFrequency Milliseconds between announcements
     * @param address The multicast group
     * @param port The group's port
     * @param ttl How many network hops announcements may travel
     * @param listener Told the address of a conflicting copy before the conflict is thrown, or {@code null}
     * @throws IOException if the group cannot be joined
     */
    public LicenseConflictChecker(byte[] pattern, int checkFrequency, InetAddress address, int port, int ttl, Consumer<InetAddress> listener) throws IOException {
        // Each announcement begins with a random id of this copy, so that its own announcements,
        // which come back to it, are not taken for another copy's.
        this.announcement = ByteBuffer.allocate(8 + pattern.length).putLong(new SecureRandom().nextLong()).put(pattern).array();
        this.checkFrequency = checkFrequency;
        this.address = address;
        this.port = port;
        this.listener = listener;
        // Bound to the group's port so the socket receives the announcements sent to it.
        this.socket = new MulticastSocket(port);
        try {
            socket.setTimeToLive(ttl);
            // The receive timeout equals the announcement interval, so receive returns at least
            // that often to announce again and to check for interruption.
            socket.setSoTimeout(checkFrequency);
            socket.joinGroup(new InetSocketAddress(address, port), null);
        } catch (IOException e) {
            socket.close();
            throw e;
        }
    }

    /**
     * Announces this copy every {@code checkFrequency} milliseconds and listens to the others until the thread is
     * interrupted or the network fails; then leaves the group.
     *
     * @throws LicenseConflictException when another copy announces the same pattern
     */
    public void checkForConflicts() throws LicenseConflictException {
        // One byte longer than an announcement, so a longer datagram keeps a length of
        // announcement.length + 1 and fails the length check. It is never cut down to a match. A
        // 16-byte pattern gives 24-byte announcements and a 25-byte buffer.
        final DatagramPacket received = new DatagramPacket(new byte[announcement.length + 1], announcement.length + 1);
        try {
            // 0 makes the first pass announce at once.
            long nextAnnouncement = 0;
            // Interruption is seen only between receives, so stopping can take up to
            // checkFrequency milliseconds.
            while (!Thread.currentThread().isInterrupted()) {
                if (System.currentTimeMillis() >= nextAnnouncement) {
                    socket.send(new DatagramPacket(announcement, announcement.length, address, port));
                    nextAnnouncement = System.currentTimeMillis() + checkFrequency;
                }
                // receive shrinks the packet length to the datagram it got, so the full length is
                // restored before each receive.
                received.setLength(received.getData().length);
                try {
                    socket.receive(received);
                } catch (SocketTimeoutException e) {
                    continue;
                }
                final byte[] data = received.getData();
                // A conflict needs the exact length, the same pattern after the 8-byte id, and a
                // different id. This copy's own looped-back announcements carry its own id and are
                // skipped.
                if (received.getLength() == announcement.length
                        && Arrays.equals(data, 8, announcement.length, announcement, 8, announcement.length)
                        && !Arrays.equals(data, 0, 8, announcement, 0, 8)) {
                    if (listener != null) {
                        listener.accept(received.getAddress());
                    }
                    throw new LicenseConflictException("Another copy at " + received.getAddress().getHostAddress() + " uses the same license.");
                }
            }
        } catch (IOException e) {
            // A network failure ends the check quietly and is not reported as a conflict.
            log.log(Level.FINE, "License conflict check stopped", e);
        } finally {
            // Closed on every exit, a conflict included, so a checker cannot be run a second time.
            socket.close();
        }
    }
}
