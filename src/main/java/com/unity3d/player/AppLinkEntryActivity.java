/*
 * Forwards an incoming link to BelriNiaUnityPlayerActivity by copying its data URI and extras into
 * a new explicit intent, then finishes. REORDER_TO_FRONT brings an existing player instance
 * forward instead of stacking another one.
 */
package com.unity3d.player;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class AppLinkEntryActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent incomingIntent = getIntent();
        Intent playerIntent = new Intent(this, BelriNiaUnityPlayerActivity.class);
        playerIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        if (incomingIntent.getData() != null) {
            playerIntent.setData(incomingIntent.getData());
        }
        if (incomingIntent.getExtras() != null) {
            playerIntent.putExtras(incomingIntent.getExtras());
        }

        startActivity(playerIntent);
        finish();
    }
}
