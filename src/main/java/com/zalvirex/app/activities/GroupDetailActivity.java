/*
 * Shows one group's media as a grid backed by a LoadingMediaModelsService that onCreate creates
 * and stores in the application's DataStorage, so the FullImageActivity opened on a tap works on
 * the same list. onCreate reads the group from the intent, wires the views and requests the first
 * page. Later pages are requested from the adapter's getView when a placeholder or the last loaded
 * item is bound and the service is neither loading, finished nor initialising elements. Each
 * finished page and each onResume call notifyDataSetChanged, and the adapter re-reads the
 * service's total array on every call.
 */
package com.zalvirex.app.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.zalvirex.app.R;
import com.zalvirex.app.application.ZalvirexApplication;
import com.zalvirex.app.interfaces.GetMediaAsyncTaskCallbacks;
import com.zalvirex.app.models.MainGroupListBean;
import com.zalvirex.app.models.MediaModel;
import com.zalvirex.app.preferenceutils.ZalvirexPreferenceUtils;
import com.zalvirex.app.services.LoadingMediaModelsService;
import com.zalvirex.app.utils.AsyncTask;
import com.zalvirex.app.utils.FontUtil;

import java.util.List;

/**
 * One group's photos as a grid of thumbnails, paged in from the server. The media list lives in
 * a LoadingMediaModelsService shared through DataStorage with FullImageActivity.
 */
public class GroupDetailActivity extends BaseTrackedFragmentActivity
{
	private MainGroupListBean currentGroup;
	private LoadingMediaModelsService loadingMediaModelsService;
	private int countOfImagesOnPage;

	private PhotosAdapter photosAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.group_detail_activity);

		// The caller must pass the group under CURRENT_GROUP_PARAM; it is dereferenced below
		// without a check.
		currentGroup = (MainGroupListBean) getIntent().getSerializableExtra(FullImageActivity.CURRENT_GROUP_PARAM);
		countOfImagesOnPage = getResources().getInteger(R.integer.count_of_items_on_page);

		TextView headerTextView = (TextView) findViewById(R.id.headerTextView);
		headerTextView.setTypeface(FontUtil.getInstance().getTypeface());
		headerTextView.setText(currentGroup.getGroupName());

		findViewById(R.id.backButton).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});

		// A new service is made on every onCreate and replaces whatever DataStorage held, so the
		// full-image screen sees this grid's list.
		loadingMediaModelsService = new LoadingMediaModelsService();
		((ZalvirexApplication) getApplication()).getDataStorage().setLoadingMediaModelsService(loadingMediaModelsService);

		photosAdapter = new PhotosAdapter();
		GridView photosGridView = (GridView) findViewById(R.id.photosGridView);
		photosGridView.setAdapter(photosAdapter);
		photosGridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				Intent intent = new Intent(GroupDetailActivity.this, FullImageActivity.class);
				// A grid position is also the index into the service's total array, because
				// getItem reads that array with the same index.
				intent.putExtra(FullImageActivity.CURRENT_POSITION_IN_LIST_PARAM_NAME, position);
				intent.putExtra(FullImageActivity.CURRENT_GROUP_PARAM, currentGroup);
				startActivity(intent);
			}
		});

		loadNextPage();
	}

	/**
	 * Loads one page on the serial executor, as FullImageActivity does.
	 */
	private void loadNextPage()
	{
		// The flag is raised before the task starts, so getView calls made while the page is in
		// flight see isLoading and do not request the same page again.
		loadingMediaModelsService.setLoading(true);
		// The serial executor runs page tasks one at a time in the order they are queued.
		new LoadingMediaModelsService.GetMediaAsyncTask(loadingMediaModelsService, countOfImagesOnPage,
				String.valueOf(currentGroup.getGroupId()), ZalvirexPreferenceUtils.getUserId(this),
				new GetMediaAsyncTaskCallbacks()
				{
					@Override
					public void onPreExecute()
					{
					}

					@Override
					public void onDoInBackground()
					{
					}

					@Override
					public void onPostExecute(List<MediaModel> mediaModels)
					{
						// The page passed in is not used; the grid reads the service's total
						// array.
						refreshGrid();
					}
				}).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
	}

	private void refreshGrid()
	{
		photosAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// A photo may have been deleted in FullImageActivity, or more pages loaded there.
		refreshGrid();
	}

	private class PhotosAdapter extends BaseAdapter
	{
		@Override
		public int getCount()
		{
			// The count covers every entry in the total array, placeholders included.
			return loadingMediaModelsService.getTotalArray().size();
		}

		@Override
		public MediaModel getItem(int position)
		{
			return loadingMediaModelsService.getTotalArray().get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// Recycles convertView; the item layout's root must be an ImageView for this cast.
			ImageView imageView = (ImageView) (convertView != null ? convertView
					: getLayoutInflater().inflate(R.layout.group_detail_grid_item, parent, false));
			MediaModel mediaModel = getItem(position);
			// For a placeholder, the pending load is cancelled so that a recycled view does not
			// later show the image of the item it held before.
			if (mediaModel.isEmpty())
			{
				ImageLoader.getInstance().cancelDisplayTask(imageView);
				imageView.setImageDrawable(null);
			} else
			{
				ImageLoader.getInstance().displayImage(mediaModel.getImageUrl(), imageView);
			}

			// The next page loads when a placeholder or the last loaded item comes into view.
			if ((mediaModel.isEmpty() || position >= loadingMediaModelsService.getCountOfLoadedElements() - 1)
					&& !loadingMediaModelsService.isAllImagesLoaded() && !loadingMediaModelsService.isLoading()
					&& !loadingMediaModelsService.isInitElements())
			{
				// With 20 loaded elements, binding position 19 passes the check, since 19 >= 20 -
				// 1.
				loadNextPage();
			}
			return imageView;
		}
	}
}
