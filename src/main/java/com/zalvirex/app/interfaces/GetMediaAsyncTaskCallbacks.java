/*
 * Callbacks for the three stages of an async media load, ending with the loaded list.
 */
package com.zalvirex.app.interfaces;

import com.zalvirex.app.models.MediaModel;

import java.util.List;

public interface GetMediaAsyncTaskCallbacks
{
    void onPreExecute();

    void onDoInBackground();

    void onPostExecute(List<MediaModel> mediaModels);
}
