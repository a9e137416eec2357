package com.google.android.ads.nativetemplates;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The big template with the middle layout, which the layout that holds it names as its
 * gnt_template_type.
 */
public class CustomMiddleTemplateView extends CustomBigTemplateView {

    public CustomMiddleTemplateView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
