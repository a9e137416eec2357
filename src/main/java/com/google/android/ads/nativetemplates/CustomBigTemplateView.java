/*
 * Inflates a native-ad layout into this frame, fills its views with a NativeAd's headline, store
 * or advertiser text, call to action and icon, and registers those views with the NativeAdView.
 * Only the constructors that take attributes inflate anything, and onFinishInflate then looks up
 * the child views. setNativeAd, setStyles and the click toggle therefore need a view built from
 * XML. setStyles copies fonts, colours and backgrounds from a NativeTemplateStyle, and
 * setEnabledClick takes effect only at the next setNativeAd.
 */
package com.google.android.ads.nativetemplates;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;

/** Template View for Native ad. */
public class CustomBigTemplateView extends FrameLayout {

    private static final String MEDIUM_TEMPLATE = "medium_template";
    private static final String SMALL_TEMPLATE = "small_template";

    private int templateType;
    private NativeAdView nativeAdView;
    private TextView primaryView;
    private TextView secondaryView;
    private Button callToActionView;
    private ImageView iconView;
    private NativeTemplateStyle styles;
    private NativeAd nativeAd;
    /**
     * Applied to the four asset views at the end of each setNativeAd, not when it is set.
     */
    private boolean mEnabledClick = false;

    public CustomBigTemplateView(Context context) {
        super(context);
    }

    public CustomBigTemplateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    public CustomBigTemplateView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context, attrs);
    }

    public CustomBigTemplateView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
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
        // The main background goes on both text views first, and the text-specific backgrounds
        // further down replace it when they are given.
        ColorDrawable mainBackground = styles.getMainBackgroundColor();
        if (mainBackground != null) {
            if (null != primaryView) {
                primaryView.setBackground(mainBackground);
            }
            if (null != secondaryView) {
                secondaryView.setBackground(mainBackground);
            }
        }

        final Typeface primaryTypeface = styles.getPrimaryTextTypeface();
        // Each view is null-checked because findViewById returns null for any id the inflated
        // layout lacks.
        if (primaryTypeface != null && null != primaryView) {
            primaryView.setTypeface(primaryTypeface);
        }

        final Typeface secondaryTypeface = styles.getSecondaryTextTypeface();
        if (secondaryTypeface != null && null != secondaryView) {
            secondaryView.setTypeface(secondaryTypeface);
        }

        final int primaryTextSize = styles.getPrimaryTextTypefaceColor();
        // Any colour but zero is applied; an opaque colour is a negative int. Zero keeps the
        // layout's own colour.
        if (primaryTextSize != 0 && null != primaryView) {
            primaryView.setTextColor(primaryTextSize);
        }

        final int secondaryTextSize = styles.getSecondaryTextTypefaceColor();
        if (secondaryTextSize != 0 && null != secondaryView) {
            secondaryView.setTextColor(secondaryTextSize);
        }

        final ColorDrawable primaryTextBackgroundColor = styles.getPrimaryTextBackgroundColor();
        if (primaryTextBackgroundColor != null && null != primaryView) {
            primaryView.setBackground(primaryTextBackgroundColor);
        }

        final ColorDrawable secondaryTextBackgroundColor =
                styles.getSecondaryTextBackgroundColor();
        if (secondaryTextBackgroundColor != null && null != secondaryView) {
            secondaryView.setBackground(secondaryTextBackgroundColor);
        }

        invalidate();
        requestLayout();
    }

    /**
     * True only when the store is set and the advertiser is null or empty, since TextUtils.isEmpty
     * treats null as empty.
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
        final String callToAction = nativeAd.getCallToAction();
        final Double starRating = nativeAd.getStarRating();
        final NativeAd.Image icon = nativeAd.getIcon();
        // The asset views are registered before nativeAdView.setNativeAd at the end, which the ads
        // SDK needs in order to track clicks on them.
        nativeAdView.setCallToActionView(callToActionView);

        nativeAdView.setHeadlineView(primaryView);
        secondaryView.setVisibility(VISIBLE);
        // If only a store is set, the secondary line shows the store and is registered as the
        // store view. If an advertiser is set, it becomes the advertiser view. If neither is set,
        // it gets empty text and no registration.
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

        // Hide the secondary view when a star rating is available.
        if (starRating != null && starRating > 0) {
            // A positive rating hides the secondary line, so the store or advertiser text chosen
            // above is not shown; a null or zero rating keeps it visible.
            secondaryView.setVisibility(GONE);
        } else {
            secondaryView.setText(advertiser);
            secondaryView.setVisibility(VISIBLE);
        }

        if (icon != null) {
            iconView.setVisibility(VISIBLE);
            iconView.setImageDrawable(icon.getDrawable());
        } else {
            iconView.setVisibility(GONE);
        }

        nativeAdView.setNativeAd(nativeAd);
        // Runs last, so the four views always end with the current value of mEnabledClick.
        enableClick(mEnabledClick);
    }

    /**
     * Uses all four views without null checks, so it needs a layout that contains every one of
     * them.
     */
    private void enableClick(boolean enabledClick){
        iconView.setClickable(enabledClick);
        primaryView.setClickable(enabledClick);
        secondaryView.setClickable(enabledClick);
        callToActionView.setClickable(enabledClick);
    }

    public void setEnabledClick(boolean enabledClick) {
        mEnabledClick = enabledClick;
    }

    /**
     * Does nothing if no ad was ever set. The field is not cleared, so a second call destroys the
     * same ad again.
     */
    public void destroyNativeAd(){
        if(null != nativeAd) {
            nativeAd.destroy();
        }
    }

    private void initView(Context context, AttributeSet attributeSet) {
        TypedArray styledAttributes =
                context.getTheme().obtainStyledAttributes(attributeSet, R.styleable.TemplateView, 0, 0);

        try {
            // The template_type attribute chooses the layout resource and defaults to
            // gnt_custom_big_template_view. The TypedArray is recycled in finally even if the
            // lookup throws.
            templateType =
                    styledAttributes.getResourceId(
                            R.styleable.TemplateView_gnt_template_type, R.layout.gnt_custom_big_template_view);
        } finally {
            styledAttributes.recycle();
        }

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The inflated children attach to this frame. With the one-argument constructor nothing is
        // inflated, and every view field stays null.
        inflater.inflate(templateType, this);
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();

        nativeAdView = findViewById(R.id.native_ad_view);
        primaryView = findViewById(R.id.primary);
        secondaryView = findViewById(R.id.secondary);
        callToActionView = findViewById(R.id.cta);
        iconView = findViewById(R.id.icon);
    }

}
