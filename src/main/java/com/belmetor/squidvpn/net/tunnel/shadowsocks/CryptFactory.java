/*
 * Maps cipher names to implementation class names and builds ICrypt instances from them by
 * reflection. get looks up the class for a name and calls getObj, which finds a public constructor
 * taking two Strings (name, key) and invokes it. Any failure along the way yields null instead of
 * an exception.
 */
package com.belmetor.squidvpn.net.tunnel.shadowsocks;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

public class CryptFactory {

    /**
     * Filled once at class load from each cipher family's name-to-class table; a name supplied by
     * a later family replaces an earlier one.
     */
    private static final Map<String, String> crypts = new HashMap<String, String>() {{
        putAll(AesCrypt.getCiphers());
        putAll(CamelliaCrypt.getCiphers());
        putAll(BlowFishCrypt.getCiphers());
        putAll(SeedCrypt.getCiphers());
    }};

    private static Logger logger = Logger.getLogger(CryptFactory.class.getName());

    public static boolean isCipherExisted(String cipherName) {
        return crypts.get(cipherName) != null;
    }

    /**
     * Returns null when the name is unknown or construction fails.
     */
    public static ICrypt get(String cipherName, String key) {
        ICrypt crypt;
        try {
            crypt = (ICrypt) getObj(crypts.get(cipherName), String.class, cipherName, String.class, key);
        } catch (Exception e) {
            crypt = null;
            logger.info(e.getMessage());
        }
        return crypt;
    }

    public static List<String> getSupportedCiphers() {
        List<String> ciphers = new ArrayList<>(crypts.keySet());
        Collections.sort(ciphers);
        return ciphers;
    }

    /**
     * paras alternate parameter types and values, e.g. (String.class, name, String.class, key)
     * gives types {String, String} and arguments {name, key}. An odd count leaves the result null;
     * zero uses the no-argument constructor.
     */
    public static Object getObj(String className, Object... paras) {
        Object obj = null;
        try {
            Class cls = Class.forName(className);
            if (0 == paras.length) {
                obj = cls.newInstance();
            } else if (0 == (paras.length & 1)) {
                Class[] types = new Class[paras.length / 2];
                for (int i = 0, j = 0; i < paras.length; i += 2, j++) {
                    types[j] = (Class) paras[i];
                }
                Constructor constructor = cls.getConstructor(types);
                Object[] objs = new Object[paras.length / 2];
                for (int i = 1, j = 0; i < paras.length; i += 2, j++) {
                    objs[j] = paras[i];
                }
                obj = constructor.newInstance(objs);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return obj;
    }
}
