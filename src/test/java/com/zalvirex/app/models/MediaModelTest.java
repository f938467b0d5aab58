package com.zalvirex.app.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class MediaModelTest {

    @Test
    public void setLikeMovesTheCount() {
        MediaModel model = new MediaModel();
        model.setTotalLikes("4");
        model.setLike(true);
        assertTrue(model.isLike());
        assertEquals("5", model.getTotalLikes());
        model.setLike(false);
        assertFalse(model.isLike());
        assertEquals("4", model.getTotalLikes());

        MediaModel noCount = new MediaModel();
        noCount.setLike(true);
        assertEquals("1", noCount.getTotalLikes());
    }

    @Test
    public void parcelRoundTripKeepsEveryField() {
        MediaModel model = new MediaModel("id", "link", "updated", "etag", "1", "row-7", null, "group-1",
                "Bob", "Alice", "red.png", new SasDataModel(), true, "Carol", "Dave", "3", "2",
                "Nice", "http://host/images/red.png", new Date(1433154030000L), "2", 9);
        model.initDateCreatedAsTime();

        Parcel parcel = Parcel.obtain();
        model.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        MediaModel copy = MediaModel.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        assertEquals("row-7", copy.getRowKey());
        assertEquals("1", copy.getPartitionKey());
        assertNull(copy.getTimestamp());
        assertEquals(new Date(1433154030000L), copy.getDateCreated());
        assertEquals("group-1", copy.getGroupId());
        assertEquals("Bob", copy.getUsername());
        assertEquals("Alice", copy.getUserNameComment());
        assertEquals("red.png", copy.getBlobName());
        assertTrue(copy.isLike());
        assertEquals("Carol", copy.getLikeUser1());
        assertEquals("Dave", copy.getLikeUser2());
        assertEquals("3", copy.getTotalLikes());
        assertEquals("2", copy.getTotalComments());
        assertEquals("Nice", copy.getLastComment());
        assertEquals(model.getTimestampAsTime(), copy.getTimestampAsTime());
        assertEquals("http://host/images/red.png", copy.getImageUrl());
        assertEquals("2", copy.getUserId());
        assertFalse(copy.isEmpty());
        assertEquals(9, copy.getTotalMedia());
    }
}
