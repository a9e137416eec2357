// Stand-in for Realm (see Realm): the accessors of KeywordHistoryBean that Realm's annotation processor would declare.
package io.realm;

public interface com_belmetor_squidvpn_browser_common_KeywordHistoryBeanRealmProxyInterface {
    String realmGet$id();
    String realmGet$key();
    String realmGet$url();
    void realmSet$id(String value);
    void realmSet$key(String value);
    void realmSet$url(String value);
}
