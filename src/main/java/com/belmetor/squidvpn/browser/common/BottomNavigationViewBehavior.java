/*
 * CoordinatorLayout behavior that makes its child track an AppBarLayout. It keeps the child pinned
 * to the bottom of the parent and shifts it by the same share of its own height that the app bar
 * has scrolled of the app bar's height.
 */
package com.belmetor.squidvpn.browser.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;

import com.google.android.material.appbar.AppBarLayout;

public class BottomNavigationViewBehavior extends CoordinatorLayout.Behavior<View>
{

    public BottomNavigationViewBehavior()
    {
        super();
    }

    public BottomNavigationViewBehavior(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, View child, View dependency)
    {
        // Only an AppBarLayout counts as a dependency, so onDependentViewChanged runs only when an
        // app bar moves or resizes.
        return dependency instanceof AppBarLayout;
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent,View child,View dependency)
    {
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) dependency.getLayoutParams();
        // Assumes the app bar uses AppBarLayout.Behavior; a different behavior would fail this
        // cast.
        AppBarLayout.Behavior behavior = (AppBarLayout.Behavior) params.getBehavior();
        // Offset is zero when the bar is fully shown and negative as it scrolls away.
        int topAndBottomOffset = behavior.getTopAndBottomOffset();
        // Move the bottom bar proportionally to how far the app bar has scrolled
        int translationY = -(topAndBottomOffset * child.getMeasuredHeight() / dependency.getMeasuredHeight());
        ViewCompat.setTranslationY(child, translationY);
        // Translation does not count as a change of size or position under the CoordinatorLayout
        // contract, so false is returned.
        return false;
    }

    @Override
    public boolean onLayoutChild(CoordinatorLayout parent,View child,int layoutDirection)
    {
        CoordinatorLayout.LayoutParams lp = (CoordinatorLayout.LayoutParams) child.getLayoutParams();
        // Places the child's top at the parent's bottom minus its own height, for example 1920 -
        // 168 = 1752, so it rests on the bottom edge before any translation.
        lp.topMargin = parent.getMeasuredHeight() - child.getMeasuredHeight();
        return super.onLayoutChild(parent, child, layoutDirection);
    }
}
