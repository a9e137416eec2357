/*
 * Builds and shows a centred two-button dialog whose text, colours, sizes and proportions come
 * from a nested Builder. A caller configures a Builder and calls build, which runs the
 * constructor. The constructor inflates the layout, sizes the window from screen fractions, and
 * then calls initDialog to copy the title, content, button and listener settings onto the views.
 * Both buttons close the dialog before passing the tapped view to the click listener. That
 * listener is looked up on the Builder at tap time, while every other setting is read once during
 * construction.
 */
package com.belmetor.squidvpn.widgets;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface.OnDismissListener;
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

public class ShowRewardAdTipsDialog {
    private Builder mBuilder;
    private Dialog mDialog;
    private TextView tvTitle,tvContent,tvCancel,tvConfirm;

    public ShowRewardAdTipsDialog(Builder builder) {
        this.mBuilder = builder;
        // The layout must provide the four TextViews looked up by id below; they are stored in
        // fields because initDialog and the click handlers write to them later.
        mDialog = new Dialog(mBuilder.getContext(), R.style.DialogTheme);
        View dialogView = View.inflate(mBuilder.getContext(), R.layout.dialog_show_reward_ad_tips, null);
        tvTitle = (TextView) dialogView.findViewById(R.id.tv_title);
        tvContent = (TextView) dialogView.findViewById(R.id.tv_content);
        tvCancel = (TextView) dialogView.findViewById(R.id.tv_left_btn);
        tvConfirm = (TextView) dialogView.findViewById(R.id.tv_right_btn);
        mDialog.setContentView(dialogView);
        // The minimum height is a fraction of the screen height. With the default 0.1 on a 1920 px
        // tall screen, (int)(1920 * 0.1) gives 192 px. The dialog can still grow taller, because
        // the window height below is wrap_content.
        dialogView.setMinimumHeight((int) (CommonsUtils.getScreenHeight() * builder.getHeight()));
        Window dialogWindow = mDialog.getWindow();
        WindowManager.LayoutParams layoutParams = dialogWindow.getAttributes();
        // The window width is a fixed fraction of the screen width. For example, the default 0.75
        // on a 1080 px wide screen gives 810 px.
        layoutParams.width = (int) (CommonsUtils.getScreenWidth() * builder.getWidth());
        layoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
        layoutParams.gravity = Gravity.CENTER;
        // With CENTER gravity, y is an offset from the centred position. A negative value
        // therefore lifts the dialog by whatever CommonsUtils.getStatusBarHeight returns.
        layoutParams.y = -CommonsUtils.getStatusBarHeight();
        dialogWindow.setAttributes(layoutParams);
        // This must come after the findViewById calls above, since initDialog writes to all four
        // views.
        initDialog(builder);
    }

    /**
     * Copies the Builder's settings onto the views and installs the listeners. It runs once, from
     * the constructor, so later Builder changes other than the click listener are not picked up.
     */
    private void initDialog(Builder builder){
        mDialog.setCanceledOnTouchOutside(builder.isTouchOutside());

        if(builder.getTitleVisible()){
            tvTitle.setVisibility(View.VISIBLE);
        }else {
            tvTitle.setVisibility(View.GONE);
        }
        // The title text is applied even when the title is hidden, so making the view visible
        // later would show the configured text.
        tvTitle.setText(builder.getTitleText());
        tvTitle.setTextColor(builder.getTitleTextColor());
        // TextView.setTextSize(float) treats the value as scaled pixels, so the default 18 means
        // 18 sp.
        tvTitle.setTextSize(builder.getTitleTextSize());
        // The plain text wins unless it is empty. Because contentText defaults to an empty string,
        // the span from setSpanContentText shows only when setContentText was never called. If
        // neither was set, the view gets null and shows no text.
        tvContent.setText(TextUtils.isEmpty(builder.getContentText()) ? builder.getSpanContentText() : builder.getContentText());
        tvContent.setTextColor(builder.getContentTextColor());
        tvContent.setTextSize(builder.getContentTextSize());
        // Gravity can only be chosen after layout, when the view's width is known, so this
        // registers a one-shot layout callback.
        autoSetGravity(tvContent);
        tvCancel.setText(builder.getLeftBtnText());
        tvCancel.setTextColor(builder.getLeftBtnTextColor());
        tvCancel.setTextSize(builder.getLeftBtnTextSize());
        // The handler closes the dialog first, then hands its own TextView to the listener. This
        // lets one listener tell the left button from the right by comparing the view it receives.
        tvCancel.setOnClickListener(view -> {
            dismiss();
            if (mBuilder.getOnclickListener()!=null) {
                mBuilder.getOnclickListener().clickButton(tvCancel);
            }
        });
        tvConfirm.setText(builder.getRightBtnText());
        tvConfirm.setTextColor(builder.getRightBtnTextColor());
        tvConfirm.setTextSize(builder.getRightBtnTextSize());
        tvConfirm.setOnClickListener(view -> {
            dismiss();
            if (mBuilder.getOnclickListener()!=null) {
                mBuilder.getOnclickListener().clickButton(tvConfirm);
            }
        });

        // The dismiss listener is read here, once. Unlike the click listener, setting it on the
        // Builder after build has no effect.
        if (mBuilder.getDismissListener()!=null){
            mDialog.setOnDismissListener(mBuilder.getDismissListener());
        }
    }
    /**
     * Any exception thrown by Dialog.show is caught and discarded, so a failed show leaves nothing
     * on screen and reports nothing to the caller.
     */
    public void show() {
        try {
            if(mDialog != null) {
                mDialog.show();
            }
        }catch (Exception e){}
    }

    /**
     * Both button handlers call this before notifying the click listener. Exceptions from
     * Dialog.dismiss are discarded, just as in show.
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
        // The listener removes itself on its first callback, so the check runs once, at the first
        // layout pass. Text changed afterwards does not re-evaluate the gravity.
        textView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                textView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                textView.getHeight();
                double dialogWidth = textView.getWidth();
                // The whole text is measured as a single line with the view's paint. toString
                // drops any spans, so styled runs are measured with the base paint. For example,
                // in a 600 px wide view, text measuring 900 px will wrap and gets LEFT, while text
                // measuring 400 px fits and gets CENTER.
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
     * Collects every dialog setting, starting from the constructor's defaults. Each setter returns
     * the same Builder so calls can be chained before build.
     */
    public static class Builder {
        private Context mContext;
        private String titleText;
        private int titleTextColor;
        private int titleTextSize;
        private String contentText;
        private int contentTextColor;
        private int contentTextSize;
        private int leftBtnTextSize;
        private String leftBtnText;
        private int leftBtnTextColor;
        private String rightBtnText;
        private int rightBtnTextSize;
        private int rightBtnTextColor;
        private boolean isTitleVisible;
        private boolean isTouchOutside;
        /**
         * These are fractions of the screen size. height becomes the content view's minimum height
         * and width becomes the window width.
         */
        private float height;
        private float width;
        /**
         * Shown only while contentText is empty.
         */
        private Spanned spanText;
        private DialogInterface.OnBtnClickListener onclickListener = null;
        private OnDismissListener mDismissListener =null;

        public Builder(Context context) {
            this.mContext = context;
            // By default the title is hidden and the content is empty. All default colours are
            // resolved here from colour resources into colour values.
            this.titleText = context.getString(R.string.tips);
            this.titleTextSize = 18;
            this.titleTextColor = ContextCompat.getColor(mContext, R.color.dark_gray);
            this.contentText = "";
            this.contentTextSize = 16;
            this.contentTextColor = ContextCompat.getColor(mContext, R.color.dark_gray);
            this.leftBtnTextSize = 16;
            this.leftBtnText = mContext.getString(R.string.cancel);
            this.leftBtnTextColor = ContextCompat.getColor(mContext,R.color.gray);
            this.rightBtnTextSize = 16;
            this.rightBtnText = mContext.getString(R.string.confirm);
            this.rightBtnTextColor = ContextCompat.getColor(mContext,R.color.white);
            this.isTitleVisible = false;
            this.isTouchOutside = false;
            // The defaults give 10% of the screen height as a minimum and 75% of the screen width.
            this.height = 0.1f;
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
         * Takes a colour resource id, not a colour value, and resolves it at once against the
         * Builder's Context. The content and button colour setters behave the same way.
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

        /**
         * Takes a string resource id and resolves it immediately. A non-empty result takes
         * precedence over any span content.
         */
        public Builder setContentText(int contentId) {
            this.contentText = mContext.getString(contentId);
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

        public int getLeftBtnTextSize() {
            return leftBtnTextSize;
        }

        public Builder setLeftBtnTextSize(int leftBtnTextSize) {
            this.leftBtnTextSize = leftBtnTextSize;
            return this;
        }

        public String getLeftBtnText() {
            return leftBtnText;
        }

        /**
         * Takes a string resource id, as setRightBtnText does. setTitleText, by contrast, takes
         * the text itself.
         */
        public Builder setLeftBtnText(int leftBtnTextId) {
            this.leftBtnText = mContext.getString(leftBtnTextId);
            return this;
        }
        public int getLeftBtnTextColor() {
            return leftBtnTextColor;
        }

        public Builder setLeftBtnTextColor(int colorId) {
            this.leftBtnTextColor = ContextCompat.getColor(mContext,colorId);
            return this;
        }

        public String getRightBtnText() {
            return rightBtnText;
        }

        public Builder setRightBtnText(int rightBtnTextId) {
            this.rightBtnText = mContext.getString(rightBtnTextId);
            return this;
        }

        public int getRightBtnTextSize() {
            return rightBtnTextSize;
        }

        public Builder setRightBtnTextSize(int rightBtnTextSize) {
            this.rightBtnTextSize = rightBtnTextSize;
            return this;
        }
        public int getRightBtnTextColor() {
            return rightBtnTextColor;
        }

        public Builder setRightBtnTextColor(int colorId) {
            this.rightBtnTextColor = ContextCompat.getColor(mContext,colorId);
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
         * Applied through Dialog.setCanceledOnTouchOutside. The default is false, so tapping
         * outside leaves the dialog open.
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
         * Each call creates a new dialog from the Builder's current values. Because the dialog
         * keeps a reference to this Builder, a click listener set after build still receives taps.
         */
        public ShowRewardAdTipsDialog build(){
            return new ShowRewardAdTipsDialog(this);
        }
    }
}
