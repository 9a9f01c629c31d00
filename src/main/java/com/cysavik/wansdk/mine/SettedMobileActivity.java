/*
 * Shows the current user's bound mobile number in masked form, with a reset button that opens
 * SetMobileActivity. That screen shows its reset mode whenever the user's mobile is non-empty.
 */
package com.cysavik.wansdk.mine;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.cysavik.wansdk.user.User;
import com.cysavik.wansdk.user.UserManager;
import com.cysavik.wansdk.utils.ResourceUtils;
import com.cysavik.wansdk.utils.StringUtils;

/**
 * 已设置手机号的
 */
public class SettedMobileActivity extends Activity implements View.OnClickListener {
    ImageButton backButton;
    TextView mobileTitleTextView;
    TextView mobileTextView;
    TextView tipTextView;
    Button resetButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceUtils.getLayoutId(this, "wan_activity_setted_mobile"));
        backButton = ResourceUtils.findView(this, "backButton");
        backButton.setOnClickListener(this);
        resetButton = ResourceUtils.findView(this, "resetButton");
        resetButton.setOnClickListener(this);
        mobileTitleTextView = ResourceUtils.findView(this, "mobileTitleTextView");
        mobileTextView = ResourceUtils.findView(this, "mobileTextView");
        tipTextView = ResourceUtils.findView(this, "tipTextView");

        User user = UserManager.getInstance().getUser();
        mobileTitleTextView.setText("已绑定手机号：");
        // Unlike SetMobileActivity there's no branch for an empty number: whatever getMobile
        // returns is masked and shown.
        mobileTextView.setText(StringUtils.asteriskMobile(user.getMobile()));
        mobileTextView.setVisibility(View.VISIBLE);
        resetButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == backButton.getId()) finish();
        else if (id == resetButton.getId()) onResetButtonClicked(view);
    }

    private void onResetButtonClicked(View view) {
        // Started without a request code, so this screen stays underneath and nothing closes it
        // when the reset flow ends.
        Intent intent = new Intent(this, SetMobileActivity.class);
        startActivity(intent);
    }
}
