/*
 * Stand-in for the Cocos2d-x engine's base activity: it starts no renderer or script engine, and
 * only hands itself to Cocos2dxHelper in onCreate. Not the engine's code.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Bundle;

/** The activity that hosts the game; the app's own activity extends it. */
public class Cocos2dxActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Cocos2dxHelper.init(this);
    }
}
