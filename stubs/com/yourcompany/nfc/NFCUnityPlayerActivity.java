// Stand-in for another plug-in's Unity player activity, which can't be had here. As Unity's player
// does, it makes itself the current activity and gives the window a content view.
package com.yourcompany.nfc;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.unity3d.player.UnityPlayer;

public class NFCUnityPlayerActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UnityPlayer.currentActivity = this;
        // An empty frame, where Unity's player shows the game's view.
        setContentView(new FrameLayout(this));
    }
}
