/*
 * Checks that a MediaModel liked without any like count reports a total of "1".
 */
package com.zalvirex.app.models;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MediaModelTest {

    @Test
    public void likeWithoutACountCountsOne() {
        MediaModel noCount = new MediaModel();
        noCount.setLike(true);
        assertEquals("1", noCount.getTotalLikes());
    }
}
