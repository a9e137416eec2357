/*
 * Screen with a single text field that is started through either start overload. Both overloads
 * put a VpnModel under the extra "vpnModel", and the one-argument form passes null. initData reads
 * that extra back. The private finish(VpnModel) sets RESULT_OK with the model under "result" and
 * mRewardResult under "rewardResult" before closing.
 */
package com.belmetor.squidvpn.browser.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.CountDownTimer;
import android.widget.EditText;

import com.belmetor.squidvpn.R;
import com.belmetor.squidvpn.base.BaseActivity;
import com.belmetor.squidvpn.model.VpnModel;

public class TestActivity extends BaseActivity
{
    private EditText etAdPlacement;

    /**
     * Defaults to false and is not assigned anywhere in this class.
     */
    private boolean mRewardResult;

    @Override
    protected int setLayoutId()
    {
        return R.layout.activity_test;
    }

    private CountDownTimer mTimer = null;

    @Override
    protected void initData()
    {
        VpnModel vpnModel = (VpnModel) getIntent().getSerializableExtra("vpnModel");
    }

    @Override
    protected void initView()
    {
        etAdPlacement = findViewById(R.id.et_ad_placement);
    }

    @Override
    protected void setListener()
    {

    }

    public static void start(Activity activity)
    {
        start(activity, null);
    }

    public static void start(Activity activity, VpnModel vpnModel)
    {
        // Uses startActivity rather than startActivityForResult, and passes a null model unchanged
        // as the extra value.
        activity.startActivity(new Intent(activity, TestActivity.class).putExtra("vpnModel", vpnModel));
    }

    private void finish(VpnModel vpnModel)
    {
        setResult(RESULT_OK, new Intent().putExtra("result", vpnModel).putExtra("rewardResult",mRewardResult));
        finish();
    }
}
