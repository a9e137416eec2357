// Stand-in for Branch (see Branch).
package io.branch.referral.util;

public enum AdType {
    NATIVE, INTERSTITIAL
}
