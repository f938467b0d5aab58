/*
 * Shows a group's photos one per page in a swipeable pager, with a CommentsImageFragment on each
 * page and the current photo's user name and date in a top bar. Page data comes from the shared
 * LoadingMediaModelsService in the application's data storage, and the pager's count is the size
 * of that service's total array. Each page selection refreshes the shown fragment and the top bar,
 * and asks for the next batch of media when the user nears the end of what has loaded. If a load
 * is already running when the screen opens, a one-shot callback refreshes the pager when it ends.
 */
package com.zalvirex.app.activities;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvirex.app.R;
import com.zalvirex.app.application.ZalvirexApplication;
import com.zalvirex.app.fragments.CommentsImageFragment;
import com.zalvirex.app.interfaces.GetMediaAsyncTaskCallbacks;
import com.zalvirex.app.interfaces.MediaLoadedCallback;
import com.zalvirex.app.models.MainGroupListBean;
import com.zalvirex.app.models.MediaModel;
import com.zalvirex.app.preferenceutils.ZalvirexPreferenceUtils;
import com.zalvirex.app.services.LoadingMediaModelsService;
import com.zalvirex.app.services.LoadingMediaModelsService.GetMediaAsyncTask;
import com.zalvirex.app.utils.AsyncTask;
import com.zalvirex.app.utils.CrashReporter;
import com.zalvirex.app.utils.DateUtils;
import com.zalvirex.app.utils.FontUtil;

import java.lang.Thread.UncaughtExceptionHandler;
import java.util.Date;
import java.util.List;

/**
 * Class which show activity with photos in fragments.
 * <p>
 * You should pass to Intent two params: CURRENT_POSITION_IN_LIST_PARAM_NAME: integer with position in image list and CURRENT_GROUP_PARAM - the group as MainGroupListBean
 * </p>
 */
public class CommentsImageActivity extends BaseTrackedFragmentActivity {

	public static final String GA_TAG = "ZalvirexAndroid Comments For Image Screen";
	/**
	 * Intent extra key for the position in list.
	 */
	public static final String CURRENT_POSITION_IN_LIST_PARAM_NAME = "CURRENT_POSITION_IN_LIST";
	/**
	 * Intent extra key for the serialized MainGroupListBean. The same key is used in each page
	 * fragment's arguments.
	 */
	public static final String CURRENT_GROUP_PARAM = "CURRENT_GROUP";
	
	/**
	 * Batch size for each media request. It is also the distance from the end of the loaded items
	 * at which the next batch is requested.
	 */
	private int countOfImagesOnPage;
	/**
	 * Height of status bar.
	 */
    private int statusBarHeight;
    /**
	 * Views of top bar.
	 */
    private TextView userNameView, timeTopView;

    /**
     * Current position in adapter and list.
     */
	private int currentPositionInList;
	
	private ViewPager pager;
	private PhotosPagerAdapter photosPagerAdapter;
	/**
	 * Shared loader from the application's data storage. When it is null, onCreate creates no
	 * pager and no adapter.
	 */
	private LoadingMediaModelsService loadingMediaModelsService = null;
	/**
	 * Non-null only while waiting for a load that was already running when the screen opened.
	 */
	private MediaLoadedCallback mediaLoadedCallback = null;
	private MainGroupListBean currentGroup;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.comments_image_activity);
	
		String packageName = getPackageName();
		String versionName = getPackageVersion(getApplicationContext());
		String subject = "Error: " + packageName + " (" + versionName + ")";
		UncaughtExceptionHandler myHandler = new CrashReporter(this, subject);
		// Replaces the process-wide default handler, so uncaught exceptions on any thread go to
		// CrashReporter with a subject built from the package and the version.
		Thread.setDefaultUncaughtExceptionHandler(myHandler);
		
		countOfImagesOnPage = getResources().getInteger(R.integer.count_of_items_on_page);
        statusBarHeight = getStatusBarHeight();
        userNameView = (TextView)findViewById(R.id.userNameTopView);
        timeTopView = (TextView)findViewById(R.id.timeTopView);
        
        userNameView.setTypeface(FontUtil.getInstance().getTypeface());
        timeTopView.setTypeface(FontUtil.getInstance().getTypeface());
		
		loadingMediaModelsService = ((ZalvirexApplication)getApplication()).getDataStorage().getLoadingMediaModelsService();
        // Defaults to 1 when the intent has no position extra.
        currentPositionInList = getIntent().getIntExtra(CURRENT_POSITION_IN_LIST_PARAM_NAME, 1);
		
		currentGroup  = (MainGroupListBean)getIntent().getSerializableExtra(CURRENT_GROUP_PARAM);
			
		if(loadingMediaModelsService != null) {
			//Create adapter.
			pager = (ViewPager)findViewById(R.id.photoViewPager);
			// Keeps three pages on each side of the current one alive.
			pager.setOffscreenPageLimit(3);
			photosPagerAdapter = new PhotosPagerAdapter(getSupportFragmentManager());
			pager.setAdapter(photosPagerAdapter);
			pager.setOnPageChangeListener(new OnPageChangeListener() {
				
				// On each swipe, refreshes the fragment of the new current page, updates the top
				// bar, and may start loading the next batch.
				@Override
				public void onPageSelected(int position) {
					FragmentManager fm = getSupportFragmentManager(); 
			    	// FragmentPagerAdapter tags its fragments as android:switcher:<pager
			    	// id>:<position>, so the current page's fragment can be found without keeping
			    	// a reference to it.
			    	Fragment fragment = fm.findFragmentByTag("android:switcher:" + R.id.photoViewPager + ":" + pager.getCurrentItem());
			    	if(fragment != null)
			    		((CommentsImageFragment)fragment).refresh();
					updatePhotoData(position);
				}
				
				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	
				}
				
				@Override
				public void onPageScrollStateChanged(int state) {
	               
				}
			});
			//Set photo position in list.
			pager.setCurrentItem(currentPositionInList);
	        //Show user name and time
	        updatePhotoData(currentPositionInList);
			pager.setPadding(0, 0, 0, 0);
			// If the service is already loading, registers a callback that refreshes the pager
			// once that load delivers its media.
			if(loadingMediaModelsService.isLoading()) {
				mediaLoadedCallback = new MediaLoadedCallback() {
					
					@Override
					public void onMediaLoaded() {
						// The callback unregisters itself so it runs once, and clears the field so
						// onDestroy has nothing left to remove.
						loadingMediaModelsService.unregisterMediaLoadedCallback(mediaLoadedCallback);
						mediaLoadedCallback = null;
						updateMediaList();
					}
				};
				loadingMediaModelsService.registerMediaLoadedCallback(mediaLoadedCallback);
			}
		}
	
		ImageView backButton = (ImageView)findViewById(R.id.backButton);
		backButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();	
			}
		});
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removes a callback that is still pending, so the service keeps no reference to this
		// destroyed activity and does not call back into it.
		if(loadingMediaModelsService != null && mediaLoadedCallback != null)
			loadingMediaModelsService.unregisterMediaLoadedCallback(mediaLoadedCallback);
	}
	
	/**
	 * Runs after new media arrive. It refreshes the page count, the top bar and the shown
	 * fragment, and does nothing if the pager was never set up.
	 */
	public void updateMediaList() {		
		if(pager != null && photosPagerAdapter != null) {
			// The pager is told first that the count may have changed, so the current item and the
			// fragment lookup below see the new data.
			photosPagerAdapter.notifyDataSetChanged();
			updatePhotoData(pager.getCurrentItem());
			FragmentManager fm = getSupportFragmentManager(); 
	    	Fragment fragment = fm.findFragmentByTag("android:switcher:" + R.id.photoViewPager + ":" + pager.getCurrentItem());
			// Only a fragment that already exists for the current page is updated.
			if(fragment != null)
				((CommentsImageFragment)fragment).update();
		}
	}
	
	/**
     * Return status bar height.
     * @return height in pixels.
     */
    public int getStatusBarHeight() {
        int result = 0;
        // Looks up the platform's status_bar_height dimension. getIdentifier returns 0 when it is
        // not found, which leaves the result at 0.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }
    
    /**
	 * Returns version of current application.
	 * 
	 * @param context
	 * @return  version name
	 */
	public String getPackageVersion(Context context) {
		String version = "UNKNOWN";
		try {
			// Queries the package of the generated R class, com.zalvirex.app. If any step throws,
			// "UNKNOWN" is kept.
			String packageName = R.class.getPackage().getName();
			PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
			version = info.versionName;
		} catch (Exception e) {

		}
		return version;
	}
    
	/**
	 * Fill top bar info by data of current photo.
	 * @param position position of adapter and list.
	 */
    private void updatePhotoData(int position) {
    	MediaModel model = photosPagerAdapter.getListItemElement(position);
    	if(model.isEmpty()) {
    		userNameView.setText("");
            timeTopView.setText("");
    	}
    	else {
    		userNameView.setText(model.getUsername());
    		Date date = model.getDateCreated();
    		// Empty placeholder models blank both fields, while a model with no date blanks only
    		// the time.
    		if(date != null) {
	            // Formats the date with the system date format and the system time format, joined
	            // by a space.
	            timeTopView.setText(DateUtils.getSystemDateFormat().format(date) + " " + DateUtils.getSystemTimeFormat().format(date));
    		}
    		else {
    			timeTopView.setText("");
    		}
    	}
    	
    	// Asks for the next batch when the current item is an empty placeholder, or when it lies
    	// within one batch of the end of the loaded items. For example, with 40 loaded and a batch
    	// of 20, any position above 20 qualifies. The request is made only when not all images are
    	// loaded and neither a load nor the initial load is running.
    	if( ((model != null && model.isEmpty()) || position > loadingMediaModelsService.getCountOfLoadedElements() - countOfImagesOnPage)  && !loadingMediaModelsService.isAllImagesLoaded() && !loadingMediaModelsService.isLoading() && !loadingMediaModelsService.isInitElements()){
    		if(mediaLoadedCallback != null)
    			loadingMediaModelsService.unregisterMediaLoadedCallback(mediaLoadedCallback);
    		// Marks the service as loading before starting the task, so another page change cannot
    		// start a second request.
    		loadingMediaModelsService.setLoading(true);
    		// Fetches one more batch for this group and the stored user id on the serial executor.
    		// When it finishes, updateMediaList refreshes the pager and the current fragment.
    		new GetMediaAsyncTask(loadingMediaModelsService, countOfImagesOnPage,
				String.valueOf(currentGroup.getGroupId()), ZalvirexPreferenceUtils.getUserId(this), new GetMediaAsyncTaskCallbacks() {
					
					@Override
					public void onPreExecute() {
						
					}

					@Override
					public void onPostExecute(List<MediaModel> result) {
						updateMediaList();					}
					
					@Override
					public void onDoInBackground() {
						
					}
				}).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    	}
    }
    
    /**
	 * Adapter of main list of images.
	 */
	private class PhotosPagerAdapter extends FragmentPagerAdapter {
		public PhotosPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// Each page fragment gets its position under the key POSITION, plus the current group.
			Bundle b = new Bundle();
			b.putInt("POSITION", position);
			b.putSerializable(CURRENT_GROUP_PARAM, currentGroup);
			
			return CommentsImageFragment.newInstance(b);
		}

		@Override
		public int getCount() {
			// Grows as the service loads more items, and updateMediaList notifies the pager so the
			// new count is read.
			return loadingMediaModelsService.getTotalArray().size();
		}
		
		/**
		 * Returns item from Data Storage List
		 * @param positionInArray
		 * @return
		 */
		public MediaModel getListItemElement(int positionInArray) {
			return loadingMediaModelsService.getTotalArray().get(positionInArray);
		}
	}
	
	/**
	 * Returns media item from Data Storage List
	 * @param positionInArray
	 * @return
	 */
	public MediaModel getListItemElement(int positionInArray){
		// Returns null until the adapter exists, and the adapter is only created when the service
		// was available in onCreate.
		return photosPagerAdapter != null ? photosPagerAdapter.getListItemElement(positionInArray) : null;
	}
}
