/*
 * Inflates a fixed browser-style native-ad layout into this frame and fills it with a NativeAd's
 * headline, store or advertiser text, body, call to action and icon. Each view is registered with
 * the NativeAdView before the ad is handed to it. The constructors that take attributes inflate
 * the layout and onFinishInflate then finds the child views, so setNativeAd and setStyles need a
 * view inflated from XML. setStyles copies fonts, colours, text sizes and backgrounds from a
 * NativeTemplateStyle onto whichever views exist, and the click flag is applied at the end of each
 * setNativeAd.
 */
package com.google.android.ads.nativetemplates;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;

public class CustomBrowserTemplateView extends FrameLayout {

    private int templateType;
    private NativeAdView nativeAdView;
    private TextView primaryView;
    private TextView secondaryView;
    private TextView tertiaryView;
    private Button callToActionView;
    private ImageView iconView;
    private NativeTemplateStyle styles;
    private NativeAd nativeAd;
    private boolean mEnabledMediaClick = false;
    /**
     * Copied onto all five asset views at the end of each setNativeAd, not when it is set.
     */
    private boolean mEnabledClick = false;

    public CustomBrowserTemplateView(Context context) {
        super(context);
    }

    public CustomBrowserTemplateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    public CustomBrowserTemplateView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context, attrs);
    }

    public CustomBrowserTemplateView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView(context, attrs);
    }

    public void setStyles(NativeTemplateStyle styles) {
        this.styles = styles;
        applyStyles();
    }

    public NativeAdView getNativeAdView() {
        return nativeAdView;
    }

    private void applyStyles() {
        // The main background goes on all three text views first, and the per-view backgrounds
        // near the end replace it where they are given.
        ColorDrawable mainBackground = styles.getMainBackgroundColor();
        if (mainBackground != null) {
            if (null != primaryView) {
                primaryView.setBackground(mainBackground);
            }
            if (null != secondaryView) {
                secondaryView.setBackground(mainBackground);
            }
            if (null != tertiaryView) {
                tertiaryView.setBackground(mainBackground);
            }
        }

        final Typeface primaryTypeface = styles.getPrimaryTextTypeface();
        // Each style is applied only when its value is set and the view was found in the layout,
        // so a view the layout lacks is simply skipped.
        if (primaryTypeface != null&&null != primaryView) {
            primaryView.setTypeface(primaryTypeface);
        }

        final Typeface secondaryTypeface = styles.getSecondaryTextTypeface();
        if (secondaryTypeface != null&&null != secondaryView) {
            secondaryView.setTypeface(secondaryTypeface);
        }

        final Typeface tertiaryTypeface = styles.getTertiaryTextTypeface();
        if (tertiaryTypeface != null&&null!=tertiaryView) {
            tertiaryView.setTypeface(tertiaryTypeface);
        }

        final Typeface callToActionTypeface = styles.getCallToActionTextTypeface();
        if (callToActionTypeface != null&&null!=callToActionView) {
            callToActionView.setTypeface(callToActionTypeface);
        }

        @ColorInt
        int primaryTextSize = styles.getPrimaryTextTypefaceColor();
        // Any colour but zero is applied; an opaque colour is a negative int. Zero keeps the
        // layout's own colour.
        if (primaryTextSize != 0&&null!=primaryView) {
            primaryView.setTextColor(primaryTextSize);
        }

        @ColorInt
        int secondaryTextSize = styles.getSecondaryTextTypefaceColor();
        if (secondaryTextSize != 0&&null!=secondaryView) {
            secondaryView.setTextColor(secondaryTextSize);
        }

        @ColorInt
        int tertiaryTextSize = styles.getTertiaryTextTypefaceColor();
        if (tertiaryTextSize != 0&&null!=tertiaryView) {
            tertiaryView.setTextColor(tertiaryTextSize);
        }

        @ColorInt
        int callToActionSize = styles.getCallToActionTypefaceColor();
        if (callToActionSize != 0&&null!=callToActionView) {
            callToActionView.setTextColor(callToActionSize);
        }

        float callToActionTextSize = styles.getCallToActionTextSize();
        // Sizes apply only when positive. TextView.setTextSize(float) reads the value as scaled
        // pixels, so 14 means 14sp.
        if (callToActionTextSize > 0&&null!=callToActionView) {
            callToActionView.setTextSize(callToActionTextSize);
        }

        float primaryTextTextSize = styles.getPrimaryTextSize();
        if (primaryTextTextSize > 0&&null!=primaryView) {
            primaryView.setTextSize(primaryTextTextSize);
        }

        float secondaryTextTextSize = styles.getSecondaryTextSize();
        if (secondaryTextTextSize > 0&&null!=secondaryView) {
            secondaryView.setTextSize(secondaryTextTextSize);
        }

        float tertiaryTextTextSize = styles.getTertiaryTextSize();
        if (tertiaryTextTextSize > 0&&null!=tertiaryView) {
            tertiaryView.setTextSize(tertiaryTextTextSize);
        }

        // The call-to-action background is set to this fixed drawable on every styling pass and
        // again in setNativeAd, whatever the style object holds.
        if (null != callToActionView)
            callToActionView.setBackground(ContextCompat.getDrawable(getContext(),R.drawable.gnt_shape_bg_0077ff_r10));

        // These are set after the main background, so they win when both are given.
        final ColorDrawable primaryTextBackgroundColor = styles.getPrimaryTextBackgroundColor();
        if (primaryTextBackgroundColor != null&&null!=primaryView) {
            primaryView.setBackground(primaryTextBackgroundColor);
        }

        final ColorDrawable secondaryTextBackgroundColor = styles.getSecondaryTextBackgroundColor();
        if (secondaryTextBackgroundColor != null&&null!=secondaryView) {
            secondaryView.setBackground(secondaryTextBackgroundColor);
        }

        final ColorDrawable tertiaryBackgroundColor = styles.getTertiaryTextBackgroundColor();
        if (tertiaryBackgroundColor != null&&null!=tertiaryView) {
            tertiaryView.setBackground(tertiaryBackgroundColor);
        }

        invalidate();
        requestLayout();
    }

    /**
     * True only when the store is non-empty and the advertiser is null or empty, since
     * TextUtils.isEmpty counts null as empty.
     */
    private boolean adHasOnlyStore(NativeAd nativeAd) {
        final String store = nativeAd.getStore();
        final String advertiser = nativeAd.getAdvertiser();
        return !TextUtils.isEmpty(store) && TextUtils.isEmpty(advertiser);
    }

    public void setNativeAd(NativeAd nativeAd) {
        this.nativeAd = nativeAd;
        final String store = nativeAd.getStore();
        String advertiser = nativeAd.getAdvertiser();
        final String headline = nativeAd.getHeadline();
        final String body = nativeAd.getBody();
        final String callToAction = nativeAd.getCallToAction();
        final Double starRating = nativeAd.getStarRating();
        final NativeAd.Image icon = nativeAd.getIcon();
        // Every asset view is registered with nativeAdView before nativeAdView.setNativeAd at the
        // end, which the ads SDK needs for click tracking.
        nativeAdView.setCallToActionView(callToActionView);

        nativeAdView.setHeadlineView(primaryView);
        secondaryView.setVisibility(VISIBLE);
        // With a store but a null advertiser, the secondary line shows the store and is the store
        // view. With an advertiser, it shows the advertiser and is the advertiser view. With
        // neither, it gets empty text and no registration.
        if (adHasOnlyStore(nativeAd)) {
            nativeAdView.setStoreView(secondaryView);
            advertiser = store;
        } else if (!TextUtils.isEmpty(advertiser)) {
            nativeAdView.setAdvertiserView(secondaryView);
        } else {
            advertiser = "";
        }

        primaryView.setText(headline);
        callToActionView.setText(callToAction);
        if (null != callToActionView)
            callToActionView.setBackground(ContextCompat.getDrawable(getContext(),R.drawable.gnt_shape_bg_0077ff_r10));

        // Hide the secondary view when a star rating is available.
        if (starRating != null && starRating > 0) {
            // The store or advertiser text chosen above is then not shown at all; a null or zero
            // rating keeps it visible.
            secondaryView.setVisibility(GONE);
        } else {
            secondaryView.setText(advertiser);
            secondaryView.setVisibility(VISIBLE);
        }

        // Without an icon the view is GONE, so it takes no space in the layout.
        if (icon != null) {
            iconView.setVisibility(VISIBLE);
            iconView.setImageDrawable(icon.getDrawable());
        } else {
            iconView.setVisibility(GONE);
        }

        // Assign body asset.
        if(null != tertiaryView){
            // The body is set and registered only when the layout has a body view.
            tertiaryView.setText(body);
            nativeAdView.setBodyView(tertiaryView);
        }

        nativeAdView.setNativeAd(nativeAd);
        // Runs last, so the five views end with the current mEnabledClick value.
        enableClick(mEnabledClick);
    }

    /**
     * Uses all five views without null checks, so it needs every one of them in the layout.
     */
    private void enableClick(boolean enabledClick){
        iconView.setClickable(enabledClick);
        primaryView.setClickable(enabledClick);
        tertiaryView.setClickable(enabledClick);
        secondaryView.setClickable(enabledClick);
        callToActionView.setClickable(enabledClick);
    }

    public void setEnabledClick(boolean enabledClick) {
        mEnabledClick = enabledClick;
    }

    /**
     * Does nothing before an ad is set. The field is not cleared, so a second call destroys the
     * same ad again.
     */
    public void destroyNativeAd(){
        if(null != nativeAd) {
            nativeAd.destroy();
        }
    }

    /**
     * Always inflates gnt_custom_browser_template_view, and the attributes passed in are not read
     * here.
     */
    private void initView(Context context, AttributeSet attributeSet) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.gnt_custom_browser_template_view, this);
    }

    /**
     * Called once XML inflation completes. findViewById returns null for any id the layout lacks,
     * and the styling code tolerates that.
     */
    @Override
    public void onFinishInflate() {
        super.onFinishInflate();

        nativeAdView = findViewById(R.id.native_ad_view);
        primaryView = findViewById(R.id.primary);
        secondaryView = findViewById(R.id.secondary);
        tertiaryView = findViewById(R.id.body);
        callToActionView = findViewById(R.id.cta);
        iconView = findViewById(R.id.icon);
    }

    public void setEnabledMediaClick(boolean enabledMediaClick) {
        mEnabledMediaClick = enabledMediaClick;
    }
}
