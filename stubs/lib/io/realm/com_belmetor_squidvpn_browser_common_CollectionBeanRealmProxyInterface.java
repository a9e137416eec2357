// Stand-in for Realm (see Realm): the accessors of CollectionBean that Realm's annotation processor would declare.
package io.realm;

public interface com_belmetor_squidvpn_browser_common_CollectionBeanRealmProxyInterface {
    String realmGet$iconPath();
    String realmGet$id();
    String realmGet$title();
    long realmGet$topTime();
    String realmGet$url();
    void realmSet$iconPath(String value);
    void realmSet$id(String value);
    void realmSet$title(String value);
    void realmSet$topTime(long value);
    void realmSet$url(String value);
}
