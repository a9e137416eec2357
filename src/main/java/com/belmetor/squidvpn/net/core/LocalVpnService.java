/*
 * Runs a VPN that routes all IPv4 traffic into its interface and relays it. run builds the
 * interface, starts readPackets on a cached pool, then reports throughput until IsRunning clears,
 * after which dispose tears everything down. onPacket sends TCP to onTcpPacket, which keeps one
 * TcpSession per connection in mSessions; each session relays data over an encrypted socket on the
 * pool and forms reply segments itself, while port-53 UDP goes to answerDns. Every outgoing packet
 * is built by ipPacket and written by writePacket, and listener callbacks are posted to the main
 * thread. RunningVpnModel must be set before the service starts, since run reads it once.
 */
package com.belmetor.squidvpn.net.core;

import android.content.Intent;
import android.net.VpnService;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.belmetor.squidvpn.R;
import com.belmetor.squidvpn.model.VpnModel;
import com.belmetor.squidvpn.net.tunnel.shadowsocks.CryptFactory;
import com.belmetor.squidvpn.net.tunnel.shadowsocks.ICrypt;
import com.belmetor.squidvpn.utils.LogUtils;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The VPN: while IsRunning it reads the device's IP packets from its interface, carries each TCP
 * connection through a shadowsocks tunnel to RunningVpnModel (a socket kept out of the VPN), writes
 * the replies back as IP packets and answers DNS queries itself. Clearing IsRunning stops it.
 */
public class LocalVpnService extends VpnService implements Runnable {

    /**
     * Checked by every loop of the service; onStartCommand sets it, and dispose and onDestroy
     * clear it.
     */
    public static volatile boolean IsRunning = false;
    /**
     * Copied into mServer when run starts; changing it later does not affect the running service.
     */
    public static volatile VpnModel RunningVpnModel;
    /**
     * The text of the 0x06 frame sent first on every tunnel.
     */
    public static String StrPrefixSS;

    private static final int MTU = 1500;
    /**
     * 40 bytes are the 20-byte IP and 20-byte TCP headers without options that reply builds, so a
     * 1460-byte segment fills a 1500-byte packet.
     */
    private static final int MSS = MTU - 40;
    /**
     * Bits of the TCP flags byte at offset 13 of the TCP header.
     */
    private static final int SYN = 0x02, FIN = 0x01, RST = 0x04, PSH = 0x08, ACK = 0x10;
    /**
     * Copy-on-write lets main-thread iteration go on while other threads add or remove listeners.
     */
    private static final CopyOnWriteArrayList<onStatusChangedListener> sListeners = new CopyOnWriteArrayList<>();

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Map<String, TcpSession> mSessions = new ConcurrentHashMap<>();
    /**
     * Cumulative byte counts; run reports their growth about once a second.
     */
    private final AtomicLong mSentBytes = new AtomicLong();
    private final AtomicLong mReceivedBytes = new AtomicLong();
    /**
     * Non-null while the service thread exists, so repeated start commands don't start a second
     * one.
     */
    private Thread mVpnThread;
    private ParcelFileDescriptor mVpnInterface;
    private FileOutputStream mVpnOutput;
    private ExecutorService mExecutor;
    private VpnModel mServer;

    public static void addOnStatusChangedListener(onStatusChangedListener listener) {
        // A listener already registered is not added twice.
        if (!sListeners.contains(listener)) {
            sListeners.add(listener);
        }
    }

    public static void removeOnStatusChangedListener(onStatusChangedListener listener) {
        sListeners.remove(listener);
    }

    private void onStatusChanged(final String status, final boolean isRunning) {
        // Posting runs every listener on the main thread, whichever thread reports.
        mHandler.post(() -> {
            for (onStatusChangedListener listener : sListeners) {
                listener.onStatusChanged(status, isRunning);
            }
        });
    }

    private void writeLog(final String log) {
        // Logs right away on the calling thread; listeners get the text later on the main thread.
        LogUtils.d(log);
        mHandler.post(() -> {
            for (onStatusChangedListener listener : sListeners) {
                listener.onLogReceived(log);
            }
        });
    }

    private void onSpeedChanged(final long upBytes, final long downBytes) {
        mHandler.post(() -> {
            for (onStatusChangedListener listener : sListeners) {
                listener.onSpeedChanged(upBytes, downBytes);
            }
        });
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start command sets the flag, but a thread is started only when none exists.
        IsRunning = true;
        if (mVpnThread == null) {
            mVpnThread = new Thread(this, "VPNServiceThread");
            mVpnThread.start();
        }
        // START_STICKY lets the system restart the service after it is killed; the intent is never
        // read, so a null one does no harm.
        return START_STICKY;
    }

    @Override
    public void run() {
        try {
            mServer = RunningVpnModel;
            mVpnInterface = new Builder()
                    .setSession(getString(R.string.app_name))
                    .setMtu(MTU)
                    .addAddress("10.8.0.2", 32)
                    .addRoute("0.0.0.0", 0)
                    .establish();
            // Both early exits still pass through finally, so dispose reports the service as
            // disconnected.
            if (mServer == null || mVpnInterface == null) {
                writeLog("VPN interface not established");
                return;
            }
            mVpnOutput = new FileOutputStream(mVpnInterface.getFileDescriptor());
            mExecutor = Executors.newCachedThreadPool();
            // Reading happens on a pool thread, which leaves this thread free for the statistics
            // loop.
            mExecutor.execute(this::readPackets);
            writeLog("VPN connected to " + mServer.getIp() + ":" + mServer.getPort());
            onStatusChanged(getString(R.string.connected), true);
            long sent = 0, received = 0;
            // 50 ticks of 20 ms make about one second, so the reported values are bytes per
            // second; e.g. mSentBytes going from 1000 to 4000 reports 3000.
            for (int tick = 1; IsRunning; tick++) {
                Thread.sleep(20);
                if (tick % 50 == 0) {
                    onSpeedChanged(mSentBytes.get() - sent, mReceivedBytes.get() - received);
                    sent = mSentBytes.get();
                    received = mReceivedBytes.get();
                }
            }
        } catch (Exception e) {
            // Also reached when the sleep is interrupted.
            writeLog("VPN error: " + e);
        } finally {
            dispose();
        }
    }

    /**
     * Order matters. Clearing the flag stops the read loop and silences its error log, closing the
     * interface unblocks the pending read, closing sessions ends their sockets and tunnel reads,
     * and shutdownNow interrupts the remaining pool threads.
     */
    private void dispose() {
        IsRunning = false;
        try {
            if (mVpnInterface != null) {
                mVpnInterface.close();
            }
        } catch (IOException ignored) {
        }
        // Iterating a ConcurrentHashMap while close removes entries does not throw.
        for (TcpSession session : mSessions.values()) {
            session.close();
        }
        if (mExecutor != null) {
            mExecutor.shutdownNow();
        }
        mVpnInterface = null;
        mVpnThread = null;
        writeLog("VPN stopped");
        onStatusChanged(getString(R.string.disconnected), false);
        // Ends the service after every stop, whether it was requested or caused by an error.
        stopSelf();
    }

    @Override
    public void onDestroy() {
        // Ending the loop in run lets dispose do the cleanup on the service thread.
        IsRunning = false;
        super.onDestroy();
    }

    private void readPackets() {
        try (FileInputStream in = new FileInputStream(mVpnInterface.getFileDescriptor())) {
            // Each read returns one packet; 32767 bytes covers any packet at the 1500-byte MTU.
            byte[] buffer = new byte[32767];
            int length;
            while (IsRunning && (length = in.read(buffer)) >= 0) {
                // Packets of 20 bytes or less and any that are not IPv4, such as IPv6, are
                // dropped; the copy is needed because the buffer is reused while the packet moves
                // on to other threads.
                if (length > 20 && (buffer[0] >> 4) == 4) {
                    onPacket(Arrays.copyOf(buffer, length));
                }
            }
        } catch (IOException e) {
            // After a stop, dispose closes the interface and the read fails; that error is not
            // logged.
            if (IsRunning) {
                writeLog("VPN read error: " + e);
            }
        }
    }

    private void onPacket(byte[] packet) {
        // The low nibble counts 32-bit words, e.g. 0x45 gives a 20-byte IP header.
        int ipHeader = (packet[0] & 0x0f) * 4;
        // Protocol 6 is TCP and 17 is UDP. Only UDP to port 53 is answered, and all other traffic
        // is dropped; DNS goes to the pool because name resolution blocks.
        if (packet[9] == 6) {
            onTcpPacket(packet, ipHeader);
        } else if (packet[9] == 17 && u16(packet, ipHeader + 2) == 53) {
            mExecutor.execute(() -> answerDns(packet, ipHeader));
        }
    }

    private void onTcpPacket(byte[] packet, int ipHeader) {
        // Runs on the reader thread; the device's source port is localPort and its destination
        // port is remotePort.
        int localPort = u16(packet, ipHeader);
        int remotePort = u16(packet, ipHeader + 2);
        long seq = u32(packet, ipHeader + 4);
        int flags = packet[ipHeader + 13] & 0x3f;
        // The data offset nibble counts 32-bit words; masking with 0xf0 and shifting by two turns
        // 0x50 into 20.
        int dataStart = ipHeader + ((packet[ipHeader + 12] & 0xf0) >> 2);
        // The payload ends at the IP total length, capped at the packet's size.
        byte[] payload = Arrays.copyOfRange(packet, dataStart, Math.min(u16(packet, 2), packet.length));
        String key = localPort + ">" + ip(packet, 16) + ":" + remotePort;
        TcpSession session = mSessions.get(key);
        // A pure SYN opens a session that expects seq + 1 next; a repeated SYN for a known
        // connection just gets the SYN-ACK again.
        if ((flags & SYN) != 0 && (flags & ACK) == 0) {
            if (session == null) {
                session = new TcpSession(key, Arrays.copyOfRange(packet, 12, 16), localPort,
                        Arrays.copyOfRange(packet, 16, 20), remotePort, seq + 1);
                mSessions.put(key, session);
                writeLog("TCP " + ip(packet, 12) + ":" + localPort + " -> " + ip(packet, 16) + ":" + remotePort);
                mExecutor.execute(session);
            }
            // mySeq already points past the SYN, so the SYN-ACK carries mySeq - 1.
            session.reply(SYN | ACK, session.mySeq - 1, new byte[0]);
            return;
        }
        // Other packets of an unknown connection are dropped without a reply.
        if (session == null) {
            return;
        }
        if ((flags & RST) != 0) {
            session.close();
            return;
        }
        // Only in-order data is relayed. A retransmitted or out-of-order segment is not forwarded
        // but still gets an ACK for theirNext, so the device sends it again. E.g. with theirNext
        // 1001, 100 bytes at seq 1001 are relayed and ACKed with 1101, and a repeat at 1001 is
        // only ACKed with 1101. Pure ACKs get no reply.
        if (payload.length > 0 || (flags & FIN) != 0) {
            if (seq == session.theirNext) {
                if (payload.length > 0) {
                    session.send(payload);
                    session.theirNext += payload.length;
                }
                if ((flags & FIN) != 0) {
                    // A FIN takes one sequence number.
                    session.theirNext++;
                    session.finishUpstream();
                }
            }
            session.reply(ACK, session.mySeq, new byte[0]);
        }
    }

    private void writePacket(byte[] packet) {
        try {
            // Reader, DNS and session threads all write here; the lock keeps each packet in one
            // piece.
            synchronized (this) {
                mVpnOutput.write(packet);
            }
        } catch (IOException e) {
            if (IsRunning) {
                writeLog("VPN write error: " + e);
            }
        }
    }

    /**
     * Answers an A query with the addresses this device resolves the name to; other queries get
     * no answers.
     */
    private void answerDns(byte[] packet, int ipHeader) {
        // The DNS message starts after the 8-byte UDP header and ends at the IP total length;
        // labels are read from offset 12, after the DNS header, up to the zero byte.
        byte[] query = Arrays.copyOfRange(packet, ipHeader + 8, u16(packet, 2));
        StringBuilder name = new StringBuilder();
        int at = 12;
        for (int length; (length = query[at] & 0xff) != 0; at += length + 1) {
            name.append(name.length() > 0 ? "." : "").append(new String(query, at + 1, length, StandardCharsets.US_ASCII));
        }
        // The zero byte plus a 2-byte type and a 2-byte class end the question; e.g. for a.io the
        // loop stops with at at 17, so questionEnd is 22.
        int questionEnd = at + 5;
        List<byte[]> answers = new ArrayList<>();
        int rcode = 0;
        // Type 1 is an A query; a name that doesn't resolve yields response code 3.
        if (u16(query, at + 1) == 1) {
            try {
                for (InetAddress address : InetAddress.getAllByName(name.toString())) {
                    if (address instanceof Inet4Address) {
                        answers.add(address.getAddress());
                    }
                }
            } catch (IOException e) {
                rcode = 3;
            }
        }
        writeLog("DNS " + name + " " + answers.size() + " answer(s)");
        // Each answer takes 16 bytes: name pointer, type, class, TTL, length and four address
        // bytes.
        ByteBuffer reply = ByteBuffer.allocate(questionEnd + 16 * answers.size());
        // The header keeps the query id, sets response flags 0x8180 with the rcode, one question,
        // the answer count and no authority or additional records, then the question is copied.
        reply.put(query, 0, 2).putShort((short) (0x8180 | rcode)).putShort((short) 1).putShort((short) answers.size())
                .putInt(0).put(query, 12, questionEnd - 12);
        for (byte[] address : answers) {
            // 0xc00c points back to the name at offset 12; each record is type A, class IN, with a
            // 60-second TTL.
            reply.putShort((short) 0xc00c).putShort((short) 1).putShort((short) 1).putInt(60).putShort((short) 4).put(address);
        }
        // The UDP reply goes from port 53 to the query's source port, with a zero checksum that
        // ipPacket fills in.
        byte[] udp = ByteBuffer.allocate(8 + reply.position()).putShort((short) 53).put(packet, ipHeader, 2)
                .putShort((short) (8 + reply.position())).putShort((short) 0).put(reply.array(), 0, reply.position()).array();
        // Source and destination are swapped, so the reply appears to come from the server that
        // was asked.
        writePacket(ipPacket(17, Arrays.copyOfRange(packet, 16, 20), Arrays.copyOfRange(packet, 12, 16), udp));
    }

    /**
     * An IPv4 packet around a TCP or UDP segment whose checksum field is still 0.
     */
    private static byte[] ipPacket(int protocol, byte[] source, byte[] destination, byte[] segment) {
        ByteBuffer packet = ByteBuffer.allocate(20 + segment.length);
        // 0x45 is version 4 with a 20-byte header. The putInt writes identification 0 and the
        // don't-fragment flag, the TTL is 64, and the header checksum stays 0 until computed
        // below.
        packet.put((byte) 0x45).put((byte) 0).putShort((short) (20 + segment.length)).putInt(0x4000)
                .put((byte) 64).put((byte) protocol).putShort((short) 0).put(source).put(destination).put(segment);
        byte[] bytes = packet.array();
        // The TCP or UDP checksum covers a pseudo header of both addresses, the protocol and the
        // segment length.
        ByteBuffer pseudo = ByteBuffer.allocate(12 + segment.length);
        pseudo.put(source).put(destination).put((byte) 0).put((byte) protocol).putShort((short) segment.length).put(segment);
        // The segment checksum sits at offset 16 in TCP and 6 in UDP, i.e. 36 and 26 after the IP
        // header.
        int checksumAt = protocol == 6 ? 36 : 26;
        int checksum = checksum(pseudo.array(), 0, pseudo.capacity());
        bytes[checksumAt] = (byte) (checksum >> 8);
        bytes[checksumAt + 1] = (byte) checksum;
        // The IP header checksum covers only those 20 bytes, with its own field still 0.
        checksum = checksum(bytes, 0, 20);
        bytes[10] = (byte) (checksum >> 8);
        bytes[11] = (byte) checksum;
        return bytes;
    }

    /**
     * Ones'-complement sum of big-endian 16-bit words, with an odd last byte padded with zero.
     * Carries fold back, e.g. 0x10003 becomes 0x0004, which is returned complemented as 0xfffb.
     */
    private static int checksum(byte[] data, int offset, int length) {
        long sum = 0;
        for (int i = 0; i < length; i += 2) {
            sum += ((data[offset + i] & 0xff) << 8) | (i + 1 < length ? data[offset + i + 1] & 0xff : 0);
        }
        while ((sum >> 16) != 0) {
            sum = (sum & 0xffff) + (sum >> 16);
        }
        return (int) (~sum & 0xffff);
    }

    private static int u16(byte[] data, int at) {
        return ((data[at] & 0xff) << 8) | (data[at + 1] & 0xff);
    }

    private static long u32(byte[] data, int at) {
        // Built in a long so that values of 2^31 and above stay positive.
        return ((long) u16(data, at) << 16) | u16(data, at + 2);
    }

    private static String ip(byte[] data, int at) {
        return (data[at] & 0xff) + "." + (data[at + 1] & 0xff) + "." + (data[at + 2] & 0xff) + "." + (data[at + 3] & 0xff);
    }

    /**
     * One TCP connection of the device, carried through its own tunnel to the server.
     */
    private class TcpSession implements Runnable {
        private final String key;
        private final byte[] localIp, remoteIp;
        private final int localPort, remotePort;
        /**
         * Holds device data that arrives before the tunnel is open; it goes out inside the first
         * encrypted write.
         */
        private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
        /**
         * The next sequence number to send; the SYN took the one before it.
         */
        private volatile long mySeq = (new Random().nextInt() & 0x7fffffffL) + 1;
        /**
         * Sequence number expected next from the device and acknowledged in every reply; only the
         * reader thread changes it.
         */
        private volatile long theirNext;
        private Socket socket;
        private OutputStream upstream;
        private ICrypt crypt;
        /**
         * The session closes only once both directions have ended.
         */
        private boolean upstreamFinished, downstreamFinished;

        TcpSession(String key, byte[] localIp, int localPort, byte[] remoteIp, int remotePort, long theirNext) {
            this.key = key;
            this.localIp = localIp;
            this.localPort = localPort;
            this.remoteIp = remoteIp;
            this.remotePort = remotePort;
            this.theirNext = theirNext;
        }

        /**
         * Ports are swapped so the segment comes from the remote side, and the int casts wrap
         * sequence numbers modulo 2^32. 0x50 means a 20-byte header, the window is 65535, and the
         * checksum is left for ipPacket.
         */
        void reply(int flags, long seq, byte[] data) {
            ByteBuffer tcp = ByteBuffer.allocate(20 + data.length);
            tcp.putShort((short) remotePort).putShort((short) localPort).putInt((int) seq).putInt((int) theirNext)
                    .put((byte) 0x50).put((byte) flags).putShort((short) 0xffff).putInt(0).put(data);
            writePacket(ipPacket(6, remoteIp, localIp, tcp.array()));
        }

        /**
         * Opens the tunnel: the 0x06 frame, the target's address header and what came before,
         * encrypted; then hands the server's replies to the device.
         */
        @Override
        public void run() {
            try {
                socket = new Socket();
                // protect keeps this socket's traffic out of the VPN, so the tunnel's own packets
                // don't loop back into the interface.
                protect(socket);
                // Connecting waits at most 10 seconds.
                socket.connect(new InetSocketAddress(mServer.getIp(), mServer.getPort()), 10000);
                crypt = CryptFactory.get(mServer.getMethod(), mServer.getPassword());
                ByteArrayOutputStream header = new ByteArrayOutputStream();
                if (StrPrefixSS != null) {
                    byte[] prefix = StrPrefixSS.getBytes(StandardCharsets.UTF_8);
                    header.write(6);
                    header.write(prefix.length >> 8);
                    header.write(prefix.length);
                    header.write(prefix);
                }
                // Address type 1 with four IPv4 bytes and a two-byte port, e.g. port 443 becomes
                // 0x01 0xbb.
                header.write(1);
                header.write(remoteIp);
                header.write(remotePort >> 8);
                header.write(remotePort);
                // Under the lock, send can't slip between copying pending and setting upstream:
                // earlier data is in the header, and later data is written directly. A FIN already
                // seen closes the output right after the header.
                synchronized (this) {
                    header.write(pending.toByteArray());
                    upstream = socket.getOutputStream();
                    upstream.write(crypt.encrypt(header.toByteArray()));
                    if (upstreamFinished) {
                        socket.shutdownOutput();
                    }
                }
                InputStream in = socket.getInputStream();
                byte[] buffer = new byte[MSS];
                // Decrypted data may differ in length from what was read, so it is cut again into
                // segments of at most MSS bytes.
                for (int n; (n = in.read(buffer)) != -1; ) {
                    byte[] data = crypt.decrypt(Arrays.copyOf(buffer, n));
                    mReceivedBytes.addAndGet(data.length);
                    for (int at = 0; at < data.length; at += MSS) {
                        byte[] segment = Arrays.copyOfRange(data, at, Math.min(data.length, at + MSS));
                        reply(PSH | ACK, mySeq, segment);
                        mySeq += segment.length;
                    }
                }
                // End of stream from the server becomes a FIN to the device, which takes one
                // sequence number.
                reply(FIN | ACK, mySeq, new byte[0]);
                mySeq++;
            } catch (IOException e) {
                writeLog("TCP tunnel error: " + e);
                // A tunnel failure resets the device's connection.
                reply(RST | ACK, mySeq, new byte[0]);
            }
            // Whichever direction ends last closes the session.
            synchronized (this) {
                downstreamFinished = true;
                if (upstreamFinished) {
                    close();
                }
            }
        }

        synchronized void send(byte[] data) {
            // Counts bytes even when they are only buffered; a write error is logged and the data
            // is dropped.
            mSentBytes.addAndGet(data.length);
            try {
                if (upstream == null) {
                    pending.write(data);
                } else {
                    upstream.write(crypt.encrypt(data));
                }
            } catch (IOException e) {
                writeLog("TCP tunnel error: " + e);
            }
        }

        synchronized void finishUpstream() {
            upstreamFinished = true;
            try {
                if (upstream != null) {
                    // Shutting down output ends the stream to the server while replies can still
                    // be read; before the tunnel opens, run does this after the header.
                    socket.shutdownOutput();
                }
            } catch (IOException ignored) {
            }
            if (downstreamFinished) {
                close();
            }
        }

        void close() {
            // Removing the key makes later packets of this connection unknown, and closing the
            // socket ends run's blocking read.
            mSessions.remove(key);
            try {
                if (socket != null) {
                    socket.close();
                }
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * All three callbacks arrive on the main thread.
     */
    public interface onStatusChangedListener {
        void onStatusChanged(String status, Boolean isRunning);

        void onLogReceived(String logString);

        void onSpeedChanged(long upBytes, long downBytes);
    }
}
