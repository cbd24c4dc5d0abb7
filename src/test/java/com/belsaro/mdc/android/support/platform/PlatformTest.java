/*
 * Checks that Platform.isRooted reports false for the default Robolectric build and true once the
 * build tags are set to a comma-separated list that includes test-keys, so the answer follows the
 * build's tag string.
 */
package com.belsaro.mdc.android.support.platform;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class PlatformTest {

    @Test
    public void aTestKeysBuildIsRootedRobolectricIsNot() {
        assertFalse(Platform.isRooted(RuntimeEnvironment.getApplication()));
        ShadowBuild.setTags("release-keys,test-keys");
        assertTrue(Platform.isRooted(RuntimeEnvironment.getApplication()));
    }
}
