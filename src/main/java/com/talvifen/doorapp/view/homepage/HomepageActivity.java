/*
 * A home screen whose three tab views each start the matching screen (app list, chat or settings)
 * with IS_FIT_STATUS_BAR set to false.
 */
package com.talvifen.doorapp.view.homepage;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import butterknife.ButterKnife;
import butterknife.OnClick;

import com.talvifen.doorapp.R;
import com.talvifen.doorapp.view.BaseActivity;
import com.talvifen.doorapp.view.ChatActivity;
import com.talvifen.doorapp.view.setting.SettingActivity;

/**
 * 原生首页，底部三个标签分别打开应用、消息和设置页面
 */
public class HomepageActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ebei_activity_homepage);
        // Binding attaches the tab click listeners; the returned unbinder is not kept.
        ButterKnife.bind(this);
    }

    @OnClick({R.id.tabWork, R.id.tabMessage, R.id.tabUser})
    void onClick(View v) {
        // Stays null for any other id, so an unexpected view starts nothing.
        Intent intent = null;
        switch (v.getId()) {
            case R.id.tabWork:
                intent = new Intent(this, AppListActivity.class);
                break;
            case R.id.tabMessage:
                intent = new Intent(this, ChatActivity.class);
                break;
            case R.id.tabUser:
                intent = new Intent(this, SettingActivity.class);
                break;
        }
        if (intent != null) {
            // 标签页面由首页负责状态栏
            intent.putExtra("IS_FIT_STATUS_BAR", false);
            startActivity(intent);
        }
    }
}
