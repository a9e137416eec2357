/*
 * Empty Fragment subclass that adds no behaviour of its own.
 */
package com.belmetor.squidvpn.base;

import androidx.fragment.app.Fragment;

public class BaseFragment extends Fragment {
}
