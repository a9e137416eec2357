/*
 * Blowfish in CFB for the "bf-cfb" name, built on CryptBase.
 */
package com.belmetor.squidvpn.net.tunnel.shadowsocks;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.engines.BlowfishEngine;

import java.util.HashMap;
import java.util.Map;

public class BlowFishCrypt extends CryptBase {
    public static final String CIPHER_BLOWFISH_CFB = "bf-cfb";

    public static Map<String, String> getCiphers() {
        Map<String, String> ciphers = new HashMap<>();
        ciphers.put(CIPHER_BLOWFISH_CFB, BlowFishCrypt.class.getName());
        return ciphers;
    }

    public BlowFishCrypt(String name, String password) {
        // The key is 16 bytes whatever the name says; the 8-byte IV matches Blowfish's 64-bit
        // block, which also sets the CFB segment size.
        super(password, 16, 8);
    }

    @Override
    protected BlockCipher getEngine() {
        return new BlowfishEngine();
    }
}
