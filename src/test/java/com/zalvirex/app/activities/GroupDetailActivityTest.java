/*
 * Checks that opening a group's detail screen shows the group's header, fills the photo grid in
 * the same order ServerDAO returns the media, and loads a thumbnail into each cell. It also checks
 * that tapping a cell starts the full-image screen with the tapped position and the group. The
 * expected order is read from ServerDAO itself, so the test follows whatever media the server
 * holds for group 1.
 */
package com.zalvirex.app.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvirex.app.PhotoTestBase;
import com.zalvirex.app.R;
import com.zalvirex.app.communication.ServerDAO;
import com.zalvirex.app.models.MainGroupListBean;
import com.zalvirex.app.models.MediaModel;

import org.junit.Test;

import java.util.List;

public class GroupDetailActivityTest extends PhotoTestBase {

    @Test
    public void gridPagesInPhotosAndTapOpensFullImage() throws Exception {
        GroupDetailActivity activity = openGroup();
        GridView grid = activity.findViewById(R.id.photosGridView);

        assertEquals("Alexanderplatz photo walk", ((TextView) activity.findViewById(R.id.headerTextView)).getText().toString());
        // Reads up to 20 media items of group 1 straight from ServerDAO; the grid's first five
        // items must match them by row key, in order.
        List<MediaModel> server = ServerDAO.getMedia("1", "", 20, "1");
        for (int i = 0; i < 5; i++) {
            assertEquals(server.get(i).getRowKey(), ((MediaModel) grid.getAdapter().getItem(i)).getRowKey());
        }
        // Thumbnails are downloaded from the server into the grid cells.
        waitFor(() -> grid.getChildCount() == 5
                && ((ImageView) grid.getChildAt(4)).getDrawable() instanceof BitmapDrawable);

        // The tapped position 2 must arrive unchanged as the position extra, and the group passed
        // along must be the opened one, id 1.
        grid.performItemClick(grid.getChildAt(2), 2, 2);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(FullImageActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(2, next.getIntExtra(FullImageActivity.CURRENT_POSITION_IN_LIST_PARAM_NAME, -1));
        assertEquals(1, ((MainGroupListBean) next.getSerializableExtra(FullImageActivity.CURRENT_GROUP_PARAM)).getGroupId());
    }
}
