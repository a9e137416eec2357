/*
 * SEED in full-block CFB for the "seed-cfb" name, built on CryptBase.
 */
package com.belmetor.squidvpn.net.tunnel.shadowsocks;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.engines.SEEDEngine;

import java.util.HashMap;
import java.util.Map;

public class SeedCrypt extends CryptBase {
    public static final String CIPHER_SEED_CFB = "seed-cfb";

    public static Map<String, String> getCiphers() {
        Map<String, String> ciphers = new HashMap<>();
        ciphers.put(CIPHER_SEED_CFB, SeedCrypt.class.getName());
        return ciphers;
    }

    public SeedCrypt(String name, String password) {
        // SEED has a single 128-bit key size and a 128-bit block, so the key and the IV are both
        // 16 bytes.
        super(password, 16, 16);
    }

    @Override
    protected BlockCipher getEngine() {
        return new SEEDEngine();
    }
}
