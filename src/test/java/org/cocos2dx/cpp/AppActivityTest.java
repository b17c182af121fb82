/*
 * Checks, under Robolectric, that setting up AppActivity leaves it as the context
 * Cocos2dxActivity.getContext answers with.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertSame;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {

    @Test
    public void startsAsTheEngineActivity() {
        // setup takes the activity through create, start and resume before the context is read.
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        assertSame(activity, Cocos2dxActivity.getContext());
    }
}
