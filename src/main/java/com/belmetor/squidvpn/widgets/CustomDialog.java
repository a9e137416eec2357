/*
 * Builds a two-button dialog from settings collected in its Builder: the constructor inflates the
 * layout, copies the title visibility, texts and colours onto the views, and wires both buttons to
 * the optional listener. Builder setters only record values and return the builder, so they chain
 * in any order before build. build makes a new dialog on each call, and show and dismiss then act
 * on that dialog.
 */
package com.belmetor.squidvpn.widgets;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.belmetor.squidvpn.R;
import com.belmetor.squidvpn.utils.DialogInterface;

/**
 * A dialog with a text and a left and a right button, set up by its Builder; either button
 * dismisses it before the listener hears which one was tapped.
 */
public class CustomDialog {
    private final Dialog mDialog;

    private CustomDialog(Builder builder) {
        mDialog = new Dialog(builder.mContext, R.style.DialogTheme);
        // The reward-ad tips layout supplies every view looked up below, so it must keep the ids
        // tv_title, tv_content, tv_left_btn and tv_right_btn.
        View dialogView = View.inflate(builder.mContext, R.layout.dialog_show_reward_ad_tips, null);
        mDialog.setContentView(dialogView);
        mDialog.setCanceledOnTouchOutside(builder.isTouchOutside);
        // GONE rather than INVISIBLE, so a hidden title takes no space; the title stays hidden
        // unless setTitleVisible(true) was called.
        dialogView.findViewById(R.id.tv_title).setVisibility(builder.isTitleVisible ? View.VISIBLE : View.GONE);
        ((TextView) dialogView.findViewById(R.id.tv_content)).setText(builder.contentText);
        TextView tvLeft = dialogView.findViewById(R.id.tv_left_btn);
        TextView tvRight = dialogView.findViewById(R.id.tv_right_btn);
        tvLeft.setText(builder.leftText);
        tvRight.setText(builder.rightText);
        // The builder holds colour resource ids, which are resolved to colour values here; an id
        // that is not a colour resource makes getColor throw.
        tvLeft.setTextColor(ContextCompat.getColor(builder.mContext, builder.leftTextColor));
        tvRight.setTextColor(ContextCompat.getColor(builder.mContext, builder.rightTextColor));
        tvLeft.setOnClickListener(view -> {
            dismiss();
            // With no listener set, a tap still dismisses the dialog and nothing else happens.
            if (builder.onclickListener != null) {
                builder.onclickListener.clickLeftButton(view);
            }
        });
        tvRight.setOnClickListener(view -> {
            dismiss();
            if (builder.onclickListener != null) {
                builder.onclickListener.clickRightButton(view);
            }
        });
    }

    public void show() {
        mDialog.show();
    }

    public void dismiss() {
        mDialog.dismiss();
    }

    public static class Builder {
        private final Context mContext;
        private boolean isTitleVisible;
        private String contentText;
        private String leftText;
        private String rightText;
        /**
         * These defaults apply when no colour setter is called: gray text on the left button,
         * white on the right.
         */
        private int leftTextColor = R.color.gray;
        private int rightTextColor = R.color.white;
        /**
         * False by default, so a touch outside the dialog does not close it unless the builder
         * enables that.
         */
        private boolean isTouchOutside;
        private DialogInterface.OnLeftAndRightClickListener onclickListener;

        public Builder(Context context) {
            mContext = context;
        }

        public Builder setTitleVisible(boolean titleVisible) {
            isTitleVisible = titleVisible;
            return this;
        }

        public Builder setContentText(String contentText) {
            this.contentText = contentText;
            return this;
        }

        public Builder setLeftButtonText(String leftText) {
            this.leftText = leftText;
            return this;
        }

        public Builder setRightButtonText(String rightText) {
            this.rightText = rightText;
            return this;
        }

        /**
         * A colour resource id.
         */
        public Builder setLeftButtonTextColor(int colorId) {
            leftTextColor = colorId;
            return this;
        }

        public Builder setRightButtonTextColor(int colorId) {
            rightTextColor = colorId;
            return this;
        }

        public Builder setOnclickListener(DialogInterface.OnLeftAndRightClickListener listener) {
            onclickListener = listener;
            return this;
        }

        public Builder setCanceledOnTouchOutside(boolean touchOutside) {
            isTouchOutside = touchOutside;
            return this;
        }

        public CustomDialog build() {
            return new CustomDialog(this);
        }
    }
}
