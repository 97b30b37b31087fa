package com.brilevan.ucanwell.view;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LockPatternUtilsTest {

    @Test
    public void savedPatternMatchesOnlyItselfUntilCleared() {
        Context context = RuntimeEnvironment.getApplication();
        List<Integer> pattern = Arrays.asList(0, 1, 2, 5, 8);
        LockPatternUtils.getInstance(context).saveLockPattern(pattern);

        LockPatternUtils utils = LockPatternUtils.getInstance(context);
        assertTrue(utils.savedPatternExists());
        assertTrue(utils.checkPattern(Arrays.asList(0, 1, 2, 5, 8)));
        // the same cells drawn in another order are another pattern
        assertFalse(utils.checkPattern(Arrays.asList(8, 5, 2, 1, 0)));

        utils.clearLock();
        assertFalse(utils.savedPatternExists());
        assertFalse(utils.checkPattern(pattern));
    }
}
