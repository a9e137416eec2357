// Stand-in for a shadowsocks server, which can't be had: on loopback it takes the app's tunnels
// (the stream ciphers, each on its own IV; the 0x06 prefix frame; the address header), connects
// to the target and relays both ways. Its cipher code is its own, through BouncyCastle's JCE
// provider (its block ciphers, with CFB done here). Hosts named in its map go to the local address given there instead.
package com.belmetor.squidvpn.host;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.Provider;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public final class ShadowsocksServer implements AutoCloseable {
    private static final Provider BC = new BouncyCastleProvider();
    /** Every 0x06 frame's text and every target, as "host:port", in the order they came. */
    public final List<String> prefixes = Collections.synchronizedList(new ArrayList<>());
    public final List<String> targets = Collections.synchronizedList(new ArrayList<>());
    private final String method;
    private final String password;
    private final Map<String, InetSocketAddress> hosts;
    private final ServerSocket server;

    public ShadowsocksServer(int port, String method, String password, Map<String, InetSocketAddress> hosts) throws IOException {
        this.method = method;
        this.password = password;
        this.hosts = hosts;
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket client = server.accept();
                    new Thread(() -> serve(client), "ss-client").start();
                } catch (IOException ignored) {
                }
            }
        }, "ss-accept");
        accept.setDaemon(true);
        accept.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /** Algorithm, key bytes and IV bytes of a method name. */
    private Object[] spec() {
        String m = method.toLowerCase();
        // Any method name beginning "aes-" or "camellia-" is run as CFB, with the key size read
        // from its digits, so aes-256-ctr or aes-256-gcm, which shadowsocks servers run in their
        // own modes, get CFB here; any other name outside the two below throws.
        if (m.startsWith("aes-")) return new Object[]{"AES", Integer.parseInt(m.substring(4, 7)) / 8, 16};
        if (m.startsWith("camellia-")) return new Object[]{"Camellia", Integer.parseInt(m.substring(9, 12)) / 8, 16};
        if (m.equals("bf-cfb")) return new Object[]{"Blowfish", 16, 8};
        if (m.equals("seed-cfb")) return new Object[]{"SEED", 16, 16};
        throw new IllegalArgumentException("unknown method " + method);
    }

    private Cfb cipher(boolean encrypt, byte[] iv) throws Exception {
        Object[] spec = spec();
        byte[] key = new byte[(int) spec[1]];
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        byte[] block = new byte[0];
        for (int filled = 0; filled < key.length; filled += block.length) {
            md5.update(block);
            block = md5.digest(password.getBytes(StandardCharsets.UTF_8));
            System.arraycopy(block, 0, key, filled, Math.min(block.length, key.length - filled));
        }
        Cipher ecb = Cipher.getInstance(spec[0] + "/ECB/NoPadding", BC);
        ecb.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, (String) spec[0]));
        return new Cfb(ecb, iv, encrypt);
    }

    /** CFB over the whole block, byte by byte: each block's key stream is the cipher of the one before. */
    private static final class Cfb {
        private final Cipher ecb;
        private final byte[] register;
        private byte[] stream;
        private int used;
        private final boolean encrypt;

        Cfb(Cipher ecb, byte[] iv, boolean encrypt) {
            this.ecb = ecb;
            this.register = iv.clone();
            this.used = iv.length;
            this.encrypt = encrypt;
        }

        byte[] update(byte[] in, int offset, int length) {
            byte[] out = new byte[length];
            for (int i = 0; i < length; i++) {
                if (used == register.length) {
                    stream = ecb.update(register);
                    used = 0;
                }
                out[i] = (byte) (in[offset + i] ^ stream[used]);
                register[used++] = encrypt ? out[i] : in[offset + i];
            }
            return out;
        }
    }

    private void serve(Socket client) {
        try (Socket c = client) {
            DataInputStream encrypted = new DataInputStream(c.getInputStream());
            byte[] iv = new byte[(int) spec()[2]];
            encrypted.readFully(iv);
            Cfb decrypt = cipher(false, iv);
            DataInputStream in = new DataInputStream(new InputStream() {
                @Override
                public int read() throws IOException {
                    byte[] one = new byte[1];
                    return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
                }

                @Override
                public int read(byte[] b, int off, int len) throws IOException {
                    byte[] raw = new byte[len];
                    int n = encrypted.read(raw);
                    if (n < 0) return -1;
                    byte[] plain = decrypt.update(raw, 0, n);
                    System.arraycopy(plain, 0, b, off, plain.length);
                    return plain.length;
                }
            });
            int type = in.readUnsignedByte();
            if (type == 6) {
                byte[] text = new byte[in.readUnsignedShort()];
                in.readFully(text);
                prefixes.add(new String(text, StandardCharsets.UTF_8));
                type = in.readUnsignedByte();
            }
            String host;
            if (type == 1) {
                byte[] address = new byte[4];
                in.readFully(address);
                host = InetAddress.getByAddress(address).getHostAddress();
            } else if (type == 3) {
                byte[] name = new byte[in.readUnsignedByte()];
                in.readFully(name);
                host = new String(name, StandardCharsets.US_ASCII);
            } else {
                // Shadowsocks servers also accept address type 4, an IPv6 address, but here it
                // ends the connection with this IOException, as any other type does.
                throw new IOException("address type " + type);
            }
            int port = in.readUnsignedShort();
            targets.add(host + ":" + port);
            InetSocketAddress target = hosts.getOrDefault(host, new InetSocketAddress(host, port));
            try (Socket remote = new Socket()) {
                remote.connect(target, 5000);
                Thread up = new Thread(() -> {
                    try {
                        in.transferTo(remote.getOutputStream());
                        remote.shutdownOutput();
                    } catch (IOException ignored) {
                    }
                }, "ss-up");
                up.start();
                byte[] replyIv = new byte[iv.length];
                new SecureRandom().nextBytes(replyIv);
                Cfb encrypt = cipher(true, replyIv);
                OutputStream out = c.getOutputStream();
                InputStream fromRemote = remote.getInputStream();
                byte[] buffer = new byte[8192];
                boolean first = true;
                for (int n; (n = fromRemote.read(buffer)) != -1; ) {
                    byte[] data = encrypt.update(buffer, 0, n);
                    if (first) {
                        byte[] withIv = new byte[replyIv.length + data.length];
                        System.arraycopy(replyIv, 0, withIv, 0, replyIv.length);
                        System.arraycopy(data, 0, withIv, replyIv.length, data.length);
                        data = withIv;
                        first = false;
                    }
                    out.write(data);
                }
                up.join(5000);
            }
        } catch (java.net.SocketException closed) {
            // the app closed the tunnel
        } catch (Exception e) {
            System.out.println("[shadowsocks] " + e);
        }
    }

    @Override
    public void close() throws IOException {
        server.close();
    }
}
