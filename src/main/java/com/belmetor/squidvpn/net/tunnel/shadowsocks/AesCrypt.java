/*
 * AES in full-block CFB for the three shadowsocks AES names; key derivation and IV handling come
 * from CryptBase.
 */
package com.belmetor.squidvpn.net.tunnel.shadowsocks;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.engines.AESEngine;

import java.util.HashMap;
import java.util.Map;

public class AesCrypt extends CryptBase {
    public static final String CIPHER_AES_128_CFB = "aes-128-cfb";
    public static final String CIPHER_AES_192_CFB = "aes-192-cfb";
    public static final String CIPHER_AES_256_CFB = "aes-256-cfb";

    public static Map<String, String> getCiphers() {
        Map<String, String> ciphers = new HashMap<>();
        ciphers.put(CIPHER_AES_128_CFB, AesCrypt.class.getName());
        ciphers.put(CIPHER_AES_192_CFB, AesCrypt.class.getName());
        ciphers.put(CIPHER_AES_256_CFB, AesCrypt.class.getName());
        return ciphers;
    }

    public AesCrypt(String name, String password) {
        // The key bits are read from the name: "aes-256-cfb" gives the substring "256", and 256 /
        // 8 = 32 key bytes; 128 gives 16 and 192 gives 24. The IV is 16 bytes, AES's block size.
        super(password, Integer.parseInt(name.substring(4, 7)) / 8, 16);
    }

    @Override
    protected BlockCipher getEngine() {
        return AESEngine.newInstance();
    }
}
