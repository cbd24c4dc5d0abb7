/*
 * Checks FileNameUtils on resource paths. It covers stripping a file: scheme, resolving ..
 * segments, getting null for a path that would climb above the root, adding a leading separator
 * only when it is missing, and taking a path's folder part.
 */
package com.belsaro.android.lib.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class FileNameUtilsTest {

    @Test
    public void resourceUrisBecomeLocalPathsThatCannotClimbOut() {
        assertEquals("/data/res/a.png", FileNameUtils.removeProtocol("file:///data/res/a.png"));
        // A path with no scheme comes back unchanged.
        assertEquals("/data/res/a.png", FileNameUtils.removeProtocol("/data/res/a.png"));
        assertEquals("/res/a.png", FileNameUtils.normalize("/res/tmp/../a.png"));
        // This .. would leave the root, so the result is null, not a path.
        assertNull(FileNameUtils.normalize("/../etc/passwd"));
        assertEquals("/a.png", FileNameUtils.startWithSeparator("a.png"));
        assertEquals("/a.png", FileNameUtils.startWithSeparator("/a.png"));
        // An asset at the root is listed from "", the assets' top folder.
        assertEquals("", FileNameUtils.getPath("/index.android.bundle"));
    }
}
