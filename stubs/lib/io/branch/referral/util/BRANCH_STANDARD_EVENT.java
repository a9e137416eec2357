// Stand-in for Branch (see Branch).
package io.branch.referral.util;

public enum BRANCH_STANDARD_EVENT {
    CLICK_AD, VIEW_AD
}
