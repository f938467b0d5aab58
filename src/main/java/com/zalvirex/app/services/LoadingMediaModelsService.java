/*
 * Pages media models from the server into one list, totalArray, that is sized to the server's
 * total count. Fetched models fill the front of the list, and placeholder models built with new
 * MediaModel(true) fill the rest. countOfLoadedElements marks where the real models end, and the
 * row key of the last one is the cursor for the next page. loadElements fetches the first page
 * through initElements and each later page after that cursor, and stops once a page comes back
 * short, empty or failed. GetMediaAsyncTask runs one loadElements call, records itself in the
 * service while it runs, then clears that slot and the loading flag and notifies its own callbacks
 * and every registered MediaLoadedCallback.
 */
package com.zalvirex.app.services;

import android.util.Log;

import com.zalvirex.app.communication.ServerDAO;
import com.zalvirex.app.interfaces.GetMediaAsyncTaskCallbacks;
import com.zalvirex.app.interfaces.MediaLoadedCallback;
import com.zalvirex.app.models.MediaModel;
import com.zalvirex.app.utils.AsyncTask;

import java.util.ArrayList;
import java.util.List;

public class LoadingMediaModelsService {

    public static final String TAG = LoadingMediaModelsService.class.getSimpleName();

    /**
     * Real models sit at indexes 0 to countOfLoadedElements - 1 and placeholders after them. The
     * list object is also the lock for page writes and removals.
     */
    private volatile ArrayList<MediaModel> totalArray;
    /**
     * Length of the prefix of real models, and so the next index a page writes to.
     */
    private volatile int countOfLoadedElements;
    /**
     * Set when a page is short, empty or failed; while it is true, loadElements fetches nothing.
     */
    private volatile boolean allElementsLoaded ;
    private volatile boolean isLoading;
    /**
     * While true, loadElements returns null and also drops a page that arrives after the flag was
     * set.
     */
    private volatile boolean isInitElements;
    /**
     * The list object is also the lock that the notification loop in onPostExecute takes.
     */
    private volatile ArrayList<MediaLoadedCallback> mediaLoadedCallbacks;
    /**
     * Set by the task in onPreExecute and cleared when it finishes or is found cancelled.
     */
    private volatile GetMediaAsyncTask getMediaAsyncTask;

    public LoadingMediaModelsService() {
        totalArray = new ArrayList<>();
        countOfLoadedElements = 0;
        allElementsLoaded = false;
        isLoading = false;
        isInitElements = false;
        getMediaAsyncTask = null;
        mediaLoadedCallbacks = new ArrayList<>();
    }

    public GetMediaAsyncTask getGetMediaAsyncTask() {
        return getMediaAsyncTask;
    }

    public void setGetMediaAsyncTask(GetMediaAsyncTask getMediaAsyncTask) {
        this.getMediaAsyncTask = getMediaAsyncTask;
    }

    public void registerMediaLoadedCallback(MediaLoadedCallback mediaLoadedCallback) {
        synchronized (mediaLoadedCallbacks) {
            mediaLoadedCallbacks.add(mediaLoadedCallback);
        }
    }

    public void unregisterMediaLoadedCallback(MediaLoadedCallback mediaLoadedCallback) {
        synchronized (mediaLoadedCallbacks) {
            mediaLoadedCallbacks.remove(mediaLoadedCallback);
        }
    }

    /**
     * Returns the live list rather than a copy, so a caller that iterates it should hold its lock,
     * as onPostExecute does.
     */
    public ArrayList<MediaLoadedCallback> getMediaLoadedCallbacks() {
        return mediaLoadedCallbacks;
    }

    public boolean isLoading() {
        return isLoading;
    }

    public boolean isInitElements() {
        return isInitElements;
    }

    public void setInitElements(boolean isInitElements) {
        this.isInitElements = isInitElements;
    }

    public void setLoading(boolean isLoading) {
        this.isLoading = isLoading;
    }

    /**
     * Reloads from the start: the empty string goes where loadElements passes the last row key,
     * and the result replaces the whole of totalArray.
     */
    public ArrayList<MediaModel> initElements(int countOfInitElements, String groupId, String currentUserId) {
        synchronized (totalArray) {
            allElementsLoaded = false;
            ArrayList<MediaModel> items = null;
            try {
                items = ServerDAO.getMedia(groupId, "", countOfInitElements, currentUserId);
            } catch (Exception e)
            {
                // On failure items stays null, and the branch below treats it as no data: count 0
                // and all loaded.
                Log.e(TAG, "initElements error", e);
            }
            // The list is cleared even when the request failed, so old models never survive a
            // reload.
            totalArray.clear();
            if (items != null) {
                if (items.isEmpty() == false) {
                    // The server total is read from the first model only.
                    int countOfTotalElements = items.get(0).getTotalMedia();
                    for (MediaModel mediaModel : items) {
                        mediaModel.initDateCreatedAsTime();
                        totalArray.add(mediaModel);
                    }
                    // Example: a page of 20 with a total of 50 fills indexes 20 to 49 with 30
                    // placeholders; a total of 20 or less adds none.
                    for (int i = items.size(); i < countOfTotalElements; i++) {
                        totalArray.add(i, new MediaModel(true));
                    }
                    // Example: asking for 20 and getting 12 ends paging. Getting exactly 20 does
                    // not, even if the total is 20; the next call then gets an empty page and ends
                    // it.
                    if (countOfInitElements > items.size()) {
                        allElementsLoaded = true;
                    }
                } else {
                    allElementsLoaded = true;
                }
                countOfLoadedElements = items.size();
            } else {
              countOfLoadedElements = 0;
              allElementsLoaded = true;
            }
            // Returns the server's page itself, not totalArray.
            return items;
        }
    }

    public ArrayList<MediaModel> loadElements(int countToLoad, String groupId, String currentUserId) {
        ArrayList<MediaModel> items;
        // Nothing is fetched and null is returned.
        if (isAllImagesLoaded() || isInitElements()) {
            items = null;
        } else if (countOfLoadedElements == 0) {
            // A count of zero means no page is held yet, so the first page goes through
            // initElements.
            items = initElements(countToLoad, groupId, currentUserId);
        } else {
            String lastId = totalArray.get(countOfLoadedElements - 1).getRowKey();
            items = null;
            try {
                items = ServerDAO.getMedia(groupId, lastId, countToLoad, currentUserId);
            } catch (Exception e)
            {
                Log.e(TAG, "loadElements error", e);
            }
            // The init flag is checked again after the network call, so a page fetched before an
            // init started is discarded instead of written over the new list.
            if (isInitElements()) {
                items = null;
            } else {
                synchronized (totalArray) {
                    if (items != null) {
                        for (int i = 0; i < items.size(); i++) {
                            MediaModel mediaModel = items.get(i);
                            mediaModel.initDateCreatedAsTime();
                            // Placeholders are overwritten in place and models past the end are
                            // appended. Example: count 20, size 30 and a page of 20 sets indexes
                            // 20 to 29, then appends the last 10 once index 30 reaches the size.
                            if ((countOfLoadedElements + i) >= totalArray.size()) {
                                totalArray.add(mediaModel);
                            } else {
                                totalArray.set((countOfLoadedElements + i), mediaModel);
                            }
                        }
                    }
                    // A failed or empty page ends paging and leaves the count unchanged.
                    if ((items == null) || ((items != null) && (items.isEmpty()))) {
                        allElementsLoaded = true;
                    } else {
                        countOfLoadedElements += items.size();
                        // Example: asking for 20 and getting 5 moves the count up by 5 and ends
                        // paging.
                        if (items.size() < countToLoad) {
                            allElementsLoaded = true;
                        }
                    }
                }
            }
        }
        return items;
    }

    public boolean isAllImagesLoaded() {
        return allElementsLoaded;
    }

    public ArrayList<MediaModel> getTotalArray() {
        return totalArray;
    }

    public int getCountOfLoadedElements() {
        return countOfLoadedElements;
    }

    /**
     * Placeholders are never removed. The count drops only when the list actually held the model.
     * Holds the totalArray lock, so a page being written in meanwhile waits.
     */
    public boolean removeElement(MediaModel mediaModel) {
        boolean result = false;
        if (mediaModel.isEmpty() == false) {
            synchronized (totalArray) {
                // remove(Object) drops the first equal element and shifts later entries left, so
                // after the decrement the count again ends at the last real model.
                if (totalArray.remove(mediaModel)) {
                    countOfLoadedElements--;
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * Loads one page of countImagesOnPage models for one group and user, then reports to its
     * GetMediaAsyncTaskCallbacks and to the service's MediaLoadedCallbacks.
     */
    public static class GetMediaAsyncTask extends AsyncTask<Void, Void, List<MediaModel>> {
        private int countImagesOnPage;
        private String groupId;
        private String userId;
        private GetMediaAsyncTaskCallbacks asyncTaskCallbacks;
        private LoadingMediaModelsService loadingMediaModelsService;

        public GetMediaAsyncTask(LoadingMediaModelsService loadingMediaModelsService, int countImagesOnPage, String groupId, String userId, GetMediaAsyncTaskCallbacks asyncTaskCallbacks) {
            this.countImagesOnPage = countImagesOnPage;
            this.groupId = groupId;
            this.userId = userId;
            this.asyncTaskCallbacks = asyncTaskCallbacks;
            this.loadingMediaModelsService = loadingMediaModelsService;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A task already cancelled neither records itself in the service nor calls the
            // onPreExecute callback.
            if (isCancelled() == false) {
                loadingMediaModelsService.setGetMediaAsyncTask(this);
                if (asyncTaskCallbacks != null) {
                    asyncTaskCallbacks.onPreExecute();
                }
            }
        }

        @Override
        protected List<MediaModel> doInBackground(Void... params) {
            List<MediaModel> result = null;
            if (isCancelled() == false) {
                if (asyncTaskCallbacks != null) {
                    asyncTaskCallbacks.onDoInBackground();
                }
                // Returns null when nothing was fetched, so null also reaches the callbacks below.
                result = loadingMediaModelsService.loadElements(countImagesOnPage, groupId, userId);
            } else {
                // A cancelled task loads nothing and clears the task slot and the loading flag
                // here.
                loadingMediaModelsService.setGetMediaAsyncTask(null);
                loadingMediaModelsService.setLoading(false);
            }
            return result;
        }

        @Override
        protected void onPostExecute(List<MediaModel> result) {
            // Cleared before any callback runs, so callbacks already see no running task and
            // isLoading false.
            loadingMediaModelsService.setGetMediaAsyncTask(null);
            loadingMediaModelsService.setLoading(false);
            if (isCancelled() == false) {
                if (asyncTaskCallbacks != null) {
                    asyncTaskCallbacks.onPostExecute(result);
                }
                // The callbacks run even when result is null; onMediaLoaded gets no arguments, so
                // they read the new state from the service.
                if (loadingMediaModelsService.getMediaLoadedCallbacks().isEmpty() == false) {
                    for (int i = 0; i < loadingMediaModelsService.getMediaLoadedCallbacks().size(); i++) {
                        // The lock is taken per callback, so the list may change between passes.
                        // The size is reread on each iteration, and a callback that unregistered
                        // itself leaves i on the next one.
                        synchronized (loadingMediaModelsService.getMediaLoadedCallbacks()) {
                            MediaLoadedCallback mediaLoadedCallback = loadingMediaModelsService.getMediaLoadedCallbacks().get(i);
                            mediaLoadedCallback.onMediaLoaded();
                            if (loadingMediaModelsService.getMediaLoadedCallbacks().contains(mediaLoadedCallback) == false) {
                                i--;
                            }
                        }
                    }
                }
            }
        }
    }
}
