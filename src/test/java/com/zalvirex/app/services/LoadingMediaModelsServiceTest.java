/*
 * Checks LoadingMediaModelsService against the full photo list from ServerDAO.getMedia. Each
 * loadElements call fetches a page and writes its photos over the front of a list that empty
 * models pad up to the total. It also counts the loaded photos and marks loading finished once a
 * page comes back short. The first test pages through the five photos and then removes photos. The
 * second holds the list's monitor to show that a removal waits for it.
 */
package com.zalvirex.app.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zalvirex.app.AppTestBase;
import com.zalvirex.app.communication.ServerDAO;
import com.zalvirex.app.models.MediaModel;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class LoadingMediaModelsServiceTest extends AppTestBase {

    /**
     * Maps empty models to "placeholder" so that a whole list, photos and padding alike, can be
     * compared in one assertion.
     */
    private static List<String> rowKeys(List<MediaModel> models) {
        List<String> keys = new ArrayList<>();
        for (MediaModel model : models) {
            keys.add(model.isEmpty() ? "placeholder" : model.getRowKey());
        }
        return keys;
    }

    @Test
    public void pagesFillPlaceholdersUpToTheTotalAndTheLastPageEndsLoading() throws Exception {
        // The reference order, fetched in one request of up to 20; the assertions below show it
        // holds five row keys.
        List<String> all = rowKeys(ServerDAO.getMedia("1", "", 20, "1"));
        LoadingMediaModelsService service = new LoadingMediaModelsService();

        // First page of two: photos 0 and 1, then three placeholders, so the list is already five
        // long.
        service.loadElements(2, "1", "1");
        assertEquals(List.of(all.get(0), all.get(1), "placeholder", "placeholder", "placeholder"), rowKeys(service.getTotalArray()));
        assertEquals(2, service.getCountOfLoadedElements());
        assertFalse(service.isAllImagesLoaded());

        service.loadElements(2, "1", "1");
        assertEquals(List.of(all.get(0), all.get(1), all.get(2), all.get(3), "placeholder"), rowKeys(service.getTotalArray()));
        assertFalse(service.isAllImagesLoaded());

        // Only the fifth photo is left, fewer than the page size of 2, so this page ends loading
        // and later calls return null.
        service.loadElements(2, "1", "1");
        assertEquals(all, rowKeys(service.getTotalArray()));
        assertEquals(5, service.getCountOfLoadedElements());
        assertTrue(service.isAllImagesLoaded());
        assertNull(service.loadElements(2, "1", "1"));

        // A page exactly as long as the rest: the next, empty page ends loading.
        LoadingMediaModelsService exact = new LoadingMediaModelsService();
        // A full page of five loads everything, yet loading is not marked finished until the empty
        // page that follows.
        exact.loadElements(5, "1", "1");
        assertFalse(exact.isAllImagesLoaded());
        exact.loadElements(5, "1", "1");
        assertTrue(exact.isAllImagesLoaded());
        assertEquals(all, rowKeys(exact.getTotalArray()));

        // Removing: placeholders never, a loaded photo once.
        LoadingMediaModelsService partly = new LoadingMediaModelsService();
        partly.loadElements(2, "1", "1");
        MediaModel first = partly.getTotalArray().get(0);
        // Index 4 is a placeholder, so the removal is refused and the list keeps its length.
        assertFalse(partly.removeElement(partly.getTotalArray().get(4)));
        // Removing a loaded photo shrinks the list from 5 to 4 and the count from 2 to 1; a second
        // attempt finds nothing to remove.
        assertTrue(partly.removeElement(first));
        assertFalse(partly.removeElement(first));
        assertEquals(1, partly.getCountOfLoadedElements());
        assertEquals(List.of(all.get(1), "placeholder", "placeholder", "placeholder"), rowKeys(partly.getTotalArray()));
        // The next page follows the last loaded photo.
        partly.loadElements(2, "1", "1");
        // Photos 2 and 3 come next, and the list stays four long because one entry was removed.
        assertEquals(List.of(all.get(1), all.get(2), all.get(3), "placeholder"), rowKeys(partly.getTotalArray()));
    }

    @Test
    public void removingAPhotoWaitsWhileAPageIsWrittenIntoTheList() throws Exception {
        LoadingMediaModelsService service = new LoadingMediaModelsService();
        service.loadElements(2, "1", "1");
        MediaModel first = service.getTotalArray().get(0);
        // Runs the removal on a second thread while this thread holds the list's monitor.
        Thread remove = new Thread(() -> service.removeElement(first));
        // A page load writes its photos holding the list's lock.
        synchronized (service.getTotalArray()) {
            remove.start();
            // Waits up to 300 ms; during that time the assertions expect no change in size or
            // count, because the removal is blocked on the same monitor.
            remove.join(300);
            assertEquals(5, service.getTotalArray().size());
            assertEquals(2, service.getCountOfLoadedElements());
        }
        // Once the monitor is released, this join without a timeout waits for the removal to
        // finish.
        remove.join();
        assertEquals(4, service.getTotalArray().size());
        assertEquals(1, service.getCountOfLoadedElements());
    }
}
