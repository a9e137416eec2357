/*
 * Full-screen search and address dialog: it prefills the current url, keeps the keyboard up, and
 * lists earlier keywords from KeywordHistoryDao as tags. A search from the keyboard's search
 * action or from a tag goes through gotoSearch, which turns the keyword into a url, records it in
 * the history and calls loadUrl. loadUrl tells the listener only when that url differs from the
 * one the dialog opened with, then closes the keyboard and dismisses. Tapping the root view or the
 * left button closes the dialog without loading anything.
 */
package com.belmetor.squidvpn.browser.widgets;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.belmetor.squidvpn.R;
import com.belmetor.squidvpn.browser.common.KeywordHistoryAdapter;
import com.belmetor.squidvpn.browser.common.KeywordHistoryBean;
import com.belmetor.squidvpn.browser.database.KeywordHistoryDao;
import com.belmetor.squidvpn.browser.utils.KeyBordUtils;
import com.belmetor.squidvpn.browser.utils.UrlUtils;
import com.zhy.view.flowlayout.TagFlowLayout;

import java.util.ArrayList;
import java.util.List;

public class FullScreenDialog extends Dialog {

    private RelativeLayout rlHistoryContainer;
    private TagFlowLayout tflFlow;
    private EditText etKeyword;

    /**
     * Backing list for mKHAdapter. It is filled in onCreate and cleared in place by the clear
     * button, so the adapter keeps the same list object.
     */
    private List<KeywordHistoryBean> mKHList;
    private KeywordHistoryAdapter mKHAdapter;
    private String mUrl;
    private OnFullScreenDialogListener OnFullScreenDialogListener;
    private Context mContext;

    public FullScreenDialog(Context context, String url) {
        super(context, R.style.FallDialogTheme);
        mUrl = url;
        mContext = context;
    }

    /**
     * 搜索
     */
    private void gotoSearch(String keyword) {
        // Empty or null keywords stop here with a toast, so nothing is saved or loaded.
        if (TextUtils.isEmpty(keyword)) {
            Toast.makeText(mContext, R.string.empty_content_tips, Toast.LENGTH_SHORT).show();
            return;
        }

        String url = UrlUtils.getUrl(keyword);

        KeywordHistoryBean khBean = new KeywordHistoryBean();
        // The current time in milliseconds, as a string, serves as the record id.
        khBean.setId("" + System.currentTimeMillis());
        khBean.setKey(keyword);
        khBean.setUrl(url);

        // A failed insert is only logged, so the search still loads.
        try {
            KeywordHistoryDao.getInstance().insert(khBean);
        } catch (Exception e) {
            e.printStackTrace();
        }

        loadUrl(url);
    }

    /**
     * 加载Url
     */
    private void loadUrl(String url) {
        if (OnFullScreenDialogListener != null) {
            //如果用户输入的网址与当前的网址不一样
            if (!url.equals(mUrl)) {
                OnFullScreenDialogListener.onAddressBarListener(url);
            }
        }

        // An owner activity is needed to check for and hide the keyboard; without one the keyboard
        // is left as it is.
        if (getOwnerActivity() != null && KeyBordUtils.isSoftInputShow(getOwnerActivity())) {
            KeyBordUtils.closeKeybord(etKeyword, getOwnerActivity());
        }

        dismiss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getWindow() != null) {
            // Window features must be requested before setContentView, which is why this comes
            // first.
            getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setNavigationBarColor(Color.WHITE);
            getWindow().setStatusBarColor(Color.WHITE);
        }

        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_full_screen, null);
        setContentView(view);

        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);


        etKeyword = (EditText) view.findViewById(R.id.et_keyword);
        etKeyword.requestFocus();

        rlHistoryContainer = (RelativeLayout) findViewById(R.id.rl_history_container);
        tflFlow = (TagFlowLayout) view.findViewById(R.id.tfl_flow);

        view.findViewById(R.id.rl_root_view).setOnClickListener(v -> {
            dismiss();
        });

        //启动搜索
        etKeyword.setOnEditorActionListener((v, actionId, event) -> {
            boolean value = false;
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                // Only the search action is consumed; other actions return false and fall back to
                // default handling.
                gotoSearch(etKeyword.getText().toString());
                value = true;
            }
            return value;
        });

        view.findViewById(R.id.tv_left_btn).setOnClickListener(v -> {
            dismiss();
        });

        // Empties the in-memory list, hides the tags and the whole history section, and deletes
        // every stored keyword.
        view.findViewById(R.id.iv_clear_kh).setOnClickListener(v -> {
            try {
                mKHList.clear();
                tflFlow.setVisibility(View.GONE);
                KeywordHistoryDao.getInstance().deleteAll();
                rlHistoryContainer.setVisibility(View.GONE);
            } catch (Exception e) {
                e.printStackTrace();
            }


        });

        // "about:blank" counts as no url and leaves the field empty; otherwise the cursor is
        // placed at the end of the prefilled url.
        if (!TextUtils.isEmpty(mUrl) && !mUrl.equals("about:blank")) {
            etKeyword.setText(mUrl);
            etKeyword.setSelection(mUrl.length());
        }

        try {
            mKHList = new ArrayList<>();
            mKHAdapter = new KeywordHistoryAdapter(mKHList);
            List<KeywordHistoryBean> list = KeywordHistoryDao.getInstance().findAll();

            mKHList.addAll(list);

            if (mKHList.size() > 0) {
                rlHistoryContainer.setVisibility(View.VISIBLE);
                tflFlow.setAdapter(mKHAdapter);
                // Tapping a tag searches its keyword again, which saves another history record
                // with a new id.
                tflFlow.setOnTagClickListener((view1, position, parent) -> {
                    // Guards against a position outside the list, for example after the clear
                    // button has emptied it; returning false leaves the click unhandled.
                    if (mKHList.size() > 0 && mKHList.size() > position) {
                        KeywordHistoryBean bean = mKHList.get(position);

                        gotoSearch(bean.getKey());
                        return true;
                    } else {
                        return false;
                    }
                });
            } else {
                rlHistoryContainer.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    public void setOnOperationListener(OnFullScreenDialogListener onFullScreenDialogListener) {
        this.OnFullScreenDialogListener = onFullScreenDialogListener;
    }

    public interface OnFullScreenDialogListener {
        void onAddressBarListener(String url);
    }

}
