/*
 * Builds and shows a centred one-button message dialog configured through a nested Builder. build
 * passes the Builder to the constructor, which inflates the layout, sizes the window from screen
 * fractions, and calls initDialog to apply the title, content, button and dismiss settings. The
 * single button closes the dialog and then reports itself to the click listener, which is looked
 * up on the Builder at tap time. Unlike ShowRewardAdTipsDialog, the default title, button text and
 * colours are literals in code rather than resources, and the content is set as a plain string.
 */
package com.belmetor.squidvpn.widgets;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface.OnDismissListener;
import android.graphics.Color;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.belmetor.squidvpn.R;
import com.belmetor.squidvpn.utils.CommonsUtils;
import com.belmetor.squidvpn.utils.DialogInterface;
import com.belmetor.squidvpn.utils.DialogInterface.OnBtnClickListener;

public class TipsDialog {
    private Builder mBuilder;
    private Dialog mDialog;
    private TextView tvTitle,tvContent,tvBtn;

    public TipsDialog(Builder builder) {
        this.mBuilder = builder;
        mDialog = new Dialog(mBuilder.getContext(), R.style.DialogTheme);
        // The layout must provide the three TextViews looked up by id below; initDialog and the
        // button handler use them later.
        View dialogView = View.inflate(mBuilder.getContext(), R.layout.dialog_tips, null);
        tvTitle = (TextView) dialogView.findViewById(R.id.tvDialogTitle);
        tvContent = (TextView) dialogView.findViewById(R.id.tvDialogContent);
        tvBtn = (TextView) dialogView.findViewById(R.id.tvDialogBtn);
        mDialog.setContentView(dialogView);
        // The minimum height is a screen-height fraction. With the default 0.28 on a 1920 px tall
        // screen, (int)(1920 * 0.28) gives 537 px. The window height is wrap_content, so longer
        // content can grow past this.
        dialogView.setMinimumHeight((int) (CommonsUtils.getScreenHeight() * builder.getHeight()));
        Window dialogWindow = mDialog.getWindow();
        WindowManager.LayoutParams layoutParams = dialogWindow.getAttributes();
        // The window width is a fixed fraction of the screen width. The default 0.75 on a 720 px
        // wide screen gives 540 px.
        layoutParams.width = (int) (CommonsUtils.getScreenWidth() * builder.getWidth());
        layoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
        layoutParams.gravity = Gravity.CENTER;
        // Under CENTER gravity, y offsets the dialog from the centre. The negative value moves it
        // up by the amount CommonsUtils.getStatusBarHeight returns.
        layoutParams.y = -CommonsUtils.getStatusBarHeight();
        dialogWindow.setAttributes(layoutParams);
        initDialog(builder);
    }

    /**
     * Runs once, from the constructor. All Builder values except the click listener are read only
     * here.
     */
    private void initDialog(Builder builder){
        mDialog.setCanceledOnTouchOutside(builder.isTouchOutside());

        if(builder.getTitleVisible()){
            tvTitle.setVisibility(View.VISIBLE);
        }else {
            tvTitle.setVisibility(View.GONE);
        }
        tvTitle.setText(builder.getTitleText());
        tvTitle.setTextColor(builder.getTitleTextColor());
        // Sizes are passed to TextView.setTextSize(float), which interprets them as scaled pixels.
        tvTitle.setTextSize(builder.getTitleTextSize());
        // TextUtils.isEmpty treats both null and "" as empty. Passing either to setContentText
        // therefore falls back to the span content, and with no span either the view shows no
        // text.
        tvContent.setText(TextUtils.isEmpty(builder.getContentText()) ? builder.getSpanContentText() : builder.getContentText());
        tvContent.setTextColor(builder.getContentTextColor());
        tvContent.setTextSize(builder.getContentTextSize());
        // The content view has no width until it is laid out, so the alignment choice is deferred
        // to the first layout pass.
        autoSetGravity(tvContent);
        tvBtn.setText(builder.getButtonText());
        tvBtn.setTextColor(builder.getButtonTextColor());
        tvBtn.setTextSize(builder.getButtonTextSize());
        // The dialog is dismissed before the listener runs, and the listener receives the button
        // view itself.
        tvBtn.setOnClickListener(view -> {
            dismiss();
            if (mBuilder.getOnclickListener()!=null) {
                mBuilder.getOnclickListener().clickButton(tvBtn);
            }
        });

        // This is read only here, so a dismiss listener set on the Builder after build is never
        // attached.
        if (mBuilder.getDismissListener()!=null){
            mDialog.setOnDismissListener(mBuilder.getDismissListener());
        }
    }
    /**
     * Exceptions from Dialog.show are caught and discarded, so the caller cannot tell whether the
     * dialog appeared.
     */
    public void show() {
        try {
            if(mDialog != null) {
                mDialog.show();
            }
        }catch (Exception e){}
    }

    /**
     * Used by the button handler as well as by callers. Exceptions from Dialog.dismiss are
     * likewise discarded.
     */
    public void dismiss() {
        try {
            if(mDialog != null) {
                mDialog.dismiss();
            }
        }catch (Exception e){}
    }


    // Left-aligns the text once it fills the view's width, otherwise centers it
    private static void autoSetGravity(final TextView textView){
        // The callback unregisters itself on its first call, so alignment is decided once per
        // dialog.
        textView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                textView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                textView.getHeight();
                double dialogWidth = textView.getWidth();
                // The unwrapped single-line width of the text is compared with the view width. If
                // the view is 500 px wide, text measuring 500 px or more wraps and is
                // left-aligned, while shorter text is centred.
                float scaleWidth = textView.getPaint().measureText(textView.getText().toString());
                if (scaleWidth>=dialogWidth){
                    textView.setGravity(Gravity.LEFT);
                }else {
                    textView.setGravity(Gravity.CENTER);
                }
            }
        });
    }

    /**
     * Holds the settings read by the dialog. Setters return this Builder for chaining, and build
     * creates a new dialog from the current values.
     */
    public static class Builder {
        private Context mContext;
        private String titleText;
        private int titleTextSize;
        private int titleTextColor;
        private String contentText;
        private int contentTextSize;
        private int contentTextColor;
        private String buttonText;
        private int buttonTextSize;
        private int buttonTextColor;
        private boolean isTitleVisible;
        private boolean isTouchOutside;
        private float height;
        private float width;
        /**
         * Displayed only when contentText is empty or null.
         */
        private Spanned spanText;
        private DialogInterface.OnBtnClickListener onclickListener = null;
        private OnDismissListener mDismissListener =null;

        public Builder(Context context) {
            this.mContext = context;
            // The default title and button text are fixed literals. The default colours are parsed
            // from hex strings rather than resolved from resources.
            this.titleText = "温馨提示";
            this.titleTextSize = 18;
            this.titleTextColor = Color.parseColor("#333333");
            this.contentText = "";
            this.contentTextSize = 16;
            this.contentTextColor = Color.parseColor("#595758");
            this.buttonTextSize = 16;
            this.buttonText = "确认";
            this.buttonTextColor = Color.parseColor("#18baf9");
            this.isTitleVisible = false;
            this.isTouchOutside = false;
            // With the defaults, the dialog's minimum height is 28% of the screen height and its
            // width is 75% of the screen width.
            this.height = 0.28f;
            this.width = 0.75f;
        }

        public Context getContext() {
            return mContext;
        }


        public OnBtnClickListener getOnclickListener() {
            return onclickListener;
        }

        public Builder setOnclickListener(OnBtnClickListener onclickListener) {
            this.onclickListener = onclickListener;
            return this;
        }

        public OnDismissListener getDismissListener() {
            return mDismissListener;
        }

        public Builder setOnDismissListener(OnDismissListener mDismissListener) {
            this.mDismissListener = mDismissListener;
            return this;
        }

        /**
         * 标题文字内容
         */
        public String getTitleText() {
            return titleText;
        }

        public Builder setTitleText(String titleText) {
            this.titleText = titleText;
            return this;
        }

        /**
         * 标题文字颜色
         */
        public int getTitleTextColor() {
            return titleTextColor;
        }

        /**
         * Expects a colour resource id and resolves it immediately, as the content and button
         * colour setters also do. Passing a colour value such as the parsed defaults is not
         * supported by this signature.
         */
        public Builder setTitleTextColor(int colorId) {
            this.titleTextColor = ContextCompat.getColor(mContext,colorId);
            return this;
        }


        public int getTitleTextSize() {
            return titleTextSize;
        }

        public Builder setTitleTextSize(int titleTextSize) {
            this.titleTextSize = titleTextSize;
            return this;
        }

        public String getContentText() {
            return contentText;
        }

        public Builder setContentText(String contentText) {
            this.contentText = contentText;
            return this;
        }

        public Spanned getSpanContentText() {
            return spanText;
        }

        public Builder setSpanContentText(Spanned span) {
            this.spanText = span;
            return this;
        }

        public int getContentTextColor() {
            return contentTextColor;
        }

        public Builder setContentTextColor(int colorId) {
            this.contentTextColor = ContextCompat.getColor(mContext,colorId);
            return this;
        }

        public int getContentTextSize() {
            return contentTextSize;
        }

        public Builder setContentTextSize(int contentTextSize) {
            this.contentTextSize = contentTextSize;
            return this;
        }

        public int getButtonTextSize() {
            return buttonTextSize;
        }

        public Builder setButtonTextSize(int tvDialogBtnTextSize) {
            this.buttonTextSize = tvDialogBtnTextSize;
            return this;
        }

        public String getButtonText() {
            return buttonText;
        }

        /**
         * Takes the button text itself rather than a resource id.
         */
        public Builder setButtonText(String text) {
            this.buttonText = text;
            return this;
        }
        public int getButtonTextColor() {
            return buttonTextColor;
        }

        public Builder setButtonTextColor(int colorId) {
            this.buttonTextColor = ContextCompat.getColor(mContext,colorId);
            return this;
        }

        public boolean getTitleVisible() {
            return isTitleVisible;
        }

        public Builder setTitleVisible(boolean titleVisible) {
            this.isTitleVisible = titleVisible;
            return this;
        }


        public boolean isTouchOutside() {
            return isTouchOutside;
        }

        /**
         * Forwarded to Dialog.setCanceledOnTouchOutside. The default false keeps the dialog open
         * when the user taps outside it.
         */
        public Builder setCanceledOnTouchOutside(boolean touchOutside) {
            this.isTouchOutside = touchOutside;
            return this;
        }

        public float getHeight() {
            return height;
        }

        public Builder setHeight(float height) {
            this.height = height;
            return this;
        }

        public float getWidth() {
            return width;
        }

        public Builder setWidth(float width) {
            this.width = width;
            return this;
        }

        /**
         * Creates a new dialog on every call. Each dialog shares this Builder, so a click listener
         * changed later affects all of them.
         */
        public TipsDialog build(){
            return new TipsDialog(this);
        }
    }
}
