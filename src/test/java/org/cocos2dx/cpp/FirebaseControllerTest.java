/*
 * Checks that FirebaseController.sendEvent logs under the FirebaseAnalytics tag, and appends its
 * one parameter as name=value only when the parameter name is not empty.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class FirebaseControllerTest {

    @Test
    public void sendEventLogsItsParameterOnlyWhenNamed() {
        Robolectric.buildActivity(AppActivity.class).setup();
        FirebaseController.sendEvent("level_up", "level", "3");
        // The empty parameter name drops the pair, so "x" never reaches the log.
        FirebaseController.sendEvent("game_start", "", "x");
        // Only the messages are compared, in the order they were logged.
        assertEquals(List.of("logEvent level_up level=3", "logEvent game_start"),
                ShadowLog.getLogsForTag("FirebaseAnalytics").stream().map(l -> l.msg).collect(Collectors.toList()));
    }
}
