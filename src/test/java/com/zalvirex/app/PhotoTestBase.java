package com.zalvirex.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.Intent;
import android.widget.GridView;

import com.zalvirex.app.activities.FullImageActivity;
import com.zalvirex.app.activities.GroupDetailActivity;
import com.zalvirex.app.models.MainGroupListBean;
import com.zalvirex.app.parsing.ZalvirexParsing;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * The way into a group's photos as the app takes it: Alice's main list, the group screen, a tap
 * on a thumbnail.
 */
public abstract class PhotoTestBase extends AppTestBase {

    /** Group 1 as ZalvirexMainActivity hands it on, for a logged-in Alice. */
    protected MainGroupListBean aliceGroup() {
        loginAs(1, "Alice", "alice@example.com");
        for (MainGroupListBean bean : ZalvirexParsing.getMainListDataWithLogin(app(), 52.52, 13.405, "1")) {
            if (bean.getGroupId() == 1) {
                return bean;
            }
        }
        throw new AssertionError("group 1 not in Alice's list");
    }

    /** GroupDetailActivity on group 1, once its 5 photos are in. */
    protected GroupDetailActivity openGroup() {
        return openGroup(aliceGroup(), 5);
    }

    /** GroupDetailActivity on the group, once its grid shows that many cells. */
    protected GroupDetailActivity openGroup(MainGroupListBean group, int cells) {
        Intent start = new Intent(app(), GroupDetailActivity.class);
        start.putExtra(FullImageActivity.CURRENT_GROUP_PARAM, group);
        GroupDetailActivity activity = Robolectric.buildActivity(GroupDetailActivity.class, start).setup().get();
        GridView grid = activity.findViewById(R.id.photosGridView);
        waitFor(() -> grid.getAdapter().getCount() == cells);
        return activity;
    }

    /** FullImageActivity as a tap on the photo at position of group 1's grid starts it. */
    protected FullImageActivity openPhoto(int position) {
        return openPhoto(openGroup(), position);
    }

    protected FullImageActivity openPhoto(GroupDetailActivity group, int position) {
        return startPhoto(group, position).get();
    }

    protected ActivityController<FullImageActivity> startPhoto(GroupDetailActivity group, int position) {
        GridView grid = group.findViewById(R.id.photosGridView);
        grid.performItemClick(null, position, position);
        Intent intent = shadowOf(group).getNextStartedActivity();
        return Robolectric.buildActivity(FullImageActivity.class, intent).setup();
    }

    /**
     * Runs the IntentService the app started (Robolectric does not run started services) and
     * waits until its worker thread is done with the intent.
     */
    protected Intent runStartedService(Class<? extends IntentService> service) {
        Intent intent = shadowOf(app()).getNextStartedService();
        assertEquals(service.getName(), intent.getComponent().getClassName());
        IntentService running = Robolectric.buildService(service, intent).create().startCommand(0, 1).get();
        waitFor(() -> shadowOf(running).isStoppedBySelf());
        return intent;
    }
}
