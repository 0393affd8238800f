/*
 * Launcher activity; creating it calls ApkUpdater.init, after which a download-complete receiver
 * is registered.
 */
package com.cocos.game;

import android.app.Activity;
import android.os.Bundle;

/**
 * 游戏主界面：由系统从启动器拉起，启动时初始化 APK 内更新（游戏引擎不在此工程内）。
 */
public class AppActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ApkUpdater.init(this);
    }
}
