/*
 * Contract for the ciphers that CryptFactory builds: encrypt and decrypt overloads that return a
 * byte array, append to a ByteArrayOutputStream or take an explicit length, plus
 * encryptOnce/decryptOnce and the key and IV lengths.
 */
package com.belmetor.squidvpn.net.tunnel.shadowsocks;

import java.io.ByteArrayOutputStream;

public interface ICrypt {

    public void encrypt(byte[] data, ByteArrayOutputStream pOut);

    public void decrypt(byte[] data, ByteArrayOutputStream pOut);

    public byte[] encrypt(byte[] data);

    public byte[] decrypt(byte[] data);

    public int getIVLength();

    public int getKeyLength();

    public byte[] encryptOnce(byte[] data);

    public byte[] decryptOnce(byte[] data);

    public void encrypt(byte[] data, int dataLen, ByteArrayOutputStream pOut);

    public void decrypt(byte[] data, int dataLen, ByteArrayOutputStream pOut);
}
