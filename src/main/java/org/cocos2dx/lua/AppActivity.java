/*
 * Ties GoogleIabManager to the activity's lifecycle: created in onCreate, offered each activity
 * result first, and torn down in onDestroy.
 */
package org.cocos2dx.lua;

import android.content.Intent;
import android.os.Bundle;

import com.belviren.iab.GoogleIabManager;

import org.cocos2dx.lib.Cocos2dxActivity;

public class AppActivity extends Cocos2dxActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // createInstance must run here before the other callbacks call getInstance.
        GoogleIabManager.createInstance(this).onCreate(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results the manager doesn't claim go to the base activity.
        if (!GoogleIabManager.getInstance().handleActivityResult(requestCode, resultCode, data))
            super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        GoogleIabManager.getInstance().onDestory();
        super.onDestroy();
    }
}
