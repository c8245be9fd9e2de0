package com.unity3d.player;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {
    @Test
    public void scratch() {
        ActivityController<BelriNiaUnityPlayerActivity> controller = ChatHarness.launch();
        ChatHarness.show("{\"sessionId\":\"s1\",\"title\":\"T\",\"settingsEnabled\":true}");
        ChatHarness.dump(ChatHarness.root(), "");
        System.out.println(UnityPlayer.sentMessages);
        ChatHarness.finish(controller);
        System.out.println(UnityPlayer.sentMessages);
    }
}
