/*
 * Encrypts and decrypts shadowsocks traffic; a subclass supplies only a block engine, while this
 * class derives the key, wraps the engine in CFB and keeps state for each direction. The stream
 * methods use one cipher per direction, made on the first call, with the IV written ahead of the
 * first ciphertext or gathered from the first bytes received. The Once methods build a fresh
 * cipher per message and leave both stream ciphers untouched. Each direction has its own lock, so
 * encrypting and decrypting can run at the same time while calls in one direction stay ordered.
 */
package com.belmetor.squidvpn.net.tunnel.shadowsocks;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.StreamCipher;
import org.bouncycastle.crypto.modes.CFBBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

/**
 * A shadowsocks stream cipher in CFB mode: the key comes from the password (EVP_BytesToKey with
 * MD5), each direction starts with a random IV that is sent before its first bytes, and the
 * cipher state then runs on across calls.
 */
public abstract class CryptBase implements ICrypt {
    private final byte[] mKey;
    private final int mKeyLength;
    private final int mIVLength;
    private final SecureRandom mRandom = new SecureRandom();
    private final Object mEncLock = new Object();
    private final Object mDecLock = new Object();
    private StreamCipher mEncCipher;
    private StreamCipher mDecCipher;
    /**
     * Gathers the peer's IV across calls when it arrives split over several reads.
     */
    private final ByteArrayOutputStream mDecIV = new ByteArrayOutputStream();

    protected CryptBase(String password, int keyLength, int ivLength) {
        mKeyLength = keyLength;
        mIVLength = ivLength;
        mKey = bytesToKey(password, keyLength);
    }

    /**
     * A new block cipher engine for this cipher's name.
     */
    protected abstract BlockCipher getEngine();

    static byte[] bytesToKey(String password, int keyLength) {
        try {
            byte[] pass = password.getBytes(StandardCharsets.UTF_8);
            byte[] key = new byte[keyLength];
            byte[] last = new byte[0];
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            // Each round hashes the previous digest and then the password, adding up to 16 bytes:
            // a 32-byte key is MD5(pass) followed by MD5(MD5(pass) + pass), and a 24-byte key
            // keeps only 8 bytes of the second digest. digest() resets md5 for the next round.
            for (int i = 0; i < keyLength; i += last.length) {
                md5.update(last);
                md5.update(pass);
                last = md5.digest();
                System.arraycopy(last, 0, key, i, Math.min(last.length, keyLength - i));
            }
            return key;
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private StreamCipher newCipher(boolean forEncryption, byte[] iv) {
        BlockCipher engine = getEngine();
        // The segment size is the whole block in bits, 128 for AES and 64 for Blowfish; a new
        // engine per cipher keeps the two directions and one-shot messages from sharing state.
        StreamCipher cipher = CFBBlockCipher.newInstance(engine, engine.getBlockSize() * 8);
        cipher.init(forEncryption, new ParametersWithIV(new KeyParameter(mKey), iv));
        return cipher;
    }

    private static byte[] process(StreamCipher cipher, byte[] data, int offset, int length) {
        byte[] out = new byte[length];
        // CFB used as a stream cipher gives exactly one output byte per input byte, so the output
        // array is the input length.
        cipher.processBytes(data, offset, length, out, 0);
        return out;
    }

    @Override
    public void encrypt(byte[] data, ByteArrayOutputStream pOut) {
        encrypt(data, data.length, pOut);
    }

    @Override
    public void encrypt(byte[] data, int dataLen, ByteArrayOutputStream pOut) {
        synchronized (mEncLock) {
            // Only the first call in this direction picks an IV; later calls continue the same
            // keystream, so chunks must be passed in the order they are sent.
            if (mEncCipher == null) {
                byte[] iv = new byte[mIVLength];
                mRandom.nextBytes(iv);
                mEncCipher = newCipher(true, iv);
                pOut.write(iv, 0, iv.length);
            }
            pOut.write(process(mEncCipher, data, 0, dataLen), 0, dataLen);
        }
    }

    @Override
    public void decrypt(byte[] data, ByteArrayOutputStream pOut) {
        decrypt(data, data.length, pOut);
    }

    /**
     * The stream's first IV-length bytes are its IV; until they have all come, nothing is written.
     */
    @Override
    public void decrypt(byte[] data, int dataLen, ByteArrayOutputStream pOut) {
        synchronized (mDecLock) {
            int offset = 0;
            if (mDecCipher == null) {
                // Takes only the bytes the IV still lacks. With a 16-byte IV, a first 10-byte
                // chunk is all IV and writes nothing; a following 30-byte chunk supplies the last
                // 6 IV bytes and then decrypts the remaining 24.
                offset = Math.min(mIVLength - mDecIV.size(), dataLen);
                mDecIV.write(data, 0, offset);
                if (mDecIV.size() < mIVLength) {
                    return;
                }
                mDecCipher = newCipher(false, mDecIV.toByteArray());
            }
            // Once the cipher exists, offset stays 0 and the whole chunk is decrypted.
            pOut.write(process(mDecCipher, data, offset, dataLen - offset), 0, dataLen - offset);
        }
    }

    @Override
    public byte[] encrypt(byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        encrypt(data, out);
        return out.toByteArray();
    }

    @Override
    public byte[] decrypt(byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        decrypt(data, out);
        return out.toByteArray();
    }

    /**
     * A single message with its own IV in front, as a datagram carries it.
     */
    @Override
    public byte[] encryptOnce(byte[] data) {
        byte[] iv = new byte[mIVLength];
        mRandom.nextBytes(iv);
        // The output is the IV followed by the ciphertext, IV length plus data length bytes in
        // total.
        byte[] out = Arrays.copyOf(iv, mIVLength + data.length);
        System.arraycopy(process(newCipher(true, iv), data, 0, data.length), 0, out, mIVLength, data.length);
        return out;
    }

    @Override
    public byte[] decryptOnce(byte[] data) {
        // Input shorter than an IV gives an empty result, and input of exactly an IV gives empty
        // output as well.
        if (data.length < mIVLength) {
            return new byte[0];
        }
        byte[] iv = Arrays.copyOf(data, mIVLength);
        return process(newCipher(false, iv), data, mIVLength, data.length - mIVLength);
    }

    @Override
    public int getIVLength() {
        return mIVLength;
    }

    @Override
    public int getKeyLength() {
        return mKeyLength;
    }
}
