// Stand-in for Realm (see Realm): the accessors of DownloadBean that Realm's annotation processor would declare.
package io.realm;

public interface com_belmetor_squidvpn_browser_common_DownloadBeanRealmProxyInterface {
    String realmGet$currentLength();
    String realmGet$fileIcon();
    String realmGet$fileName();
    String realmGet$filePath();
    String realmGet$id();
    int realmGet$progress();
    String realmGet$speed();
    int realmGet$status();
    String realmGet$totalLength();
    String realmGet$url();
    void realmSet$currentLength(String value);
    void realmSet$fileIcon(String value);
    void realmSet$fileName(String value);
    void realmSet$filePath(String value);
    void realmSet$id(String value);
    void realmSet$progress(int value);
    void realmSet$speed(String value);
    void realmSet$status(int value);
    void realmSet$totalLength(String value);
    void realmSet$url(String value);
}
