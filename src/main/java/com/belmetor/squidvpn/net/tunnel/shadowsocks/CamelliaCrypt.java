/*
 * Camellia in full-block CFB for the three camellia names; key derivation and IV handling come
 * from CryptBase.
 */
package com.belmetor.squidvpn.net.tunnel.shadowsocks;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.engines.CamelliaEngine;

import java.util.HashMap;
import java.util.Map;

public class CamelliaCrypt extends CryptBase {
    public static final String CIPHER_CAMELLIA_128_CFB = "camellia-128-cfb";
    public static final String CIPHER_CAMELLIA_192_CFB = "camellia-192-cfb";
    public static final String CIPHER_CAMELLIA_256_CFB = "camellia-256-cfb";

    public static Map<String, String> getCiphers() {
        Map<String, String> ciphers = new HashMap<>();
        ciphers.put(CIPHER_CAMELLIA_128_CFB, CamelliaCrypt.class.getName());
        ciphers.put(CIPHER_CAMELLIA_192_CFB, CamelliaCrypt.class.getName());
        ciphers.put(CIPHER_CAMELLIA_256_CFB, CamelliaCrypt.class.getName());
        return ciphers;
    }

    public CamelliaCrypt(String name, String password) {
        // Characters 9 to 11 of the name are the key bits: "camellia-192-cfb" gives "192", so 24
        // key bytes; 128 gives 16 and 256 gives 32. The 16-byte IV is Camellia's block size.
        super(password, Integer.parseInt(name.substring(9, 12)) / 8, 16);
    }

    @Override
    protected BlockCipher getEngine() {
        return new CamelliaEngine();
    }
}
