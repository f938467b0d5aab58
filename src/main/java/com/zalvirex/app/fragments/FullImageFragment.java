/*
 * Shows one image from the host FullImageActivity's list, chosen by the position passed in its
 * arguments, and swaps the plain image view for a zoomable one once the bitmap has loaded.
 * onAttach reads the position and takes the model from the activity, onCreateView inflates the
 * layout and starts loading through updateImageView, and update or refresh load again when the
 * activity's list changes. Taps are passed back to the activity to toggle its menu. A long press
 * either deletes the user's own image after a confirmation or opens a report dialog for someone
 * else's.
 */
package com.zalvirex.app.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.zalvirex.app.R;
import com.zalvirex.app.activities.FullImageActivity;
import com.zalvirex.app.components.TouchImageView;
import com.zalvirex.app.dialogs.ReportDialog;
import com.zalvirex.app.enums.MediaReasons;
import com.zalvirex.app.models.MediaModel;
import com.zalvirex.app.models.requests.DeleteMediaRequest;
import com.zalvirex.app.preferenceutils.ZalvirexPreferenceUtils;
import com.zalvirex.app.services.ReportMediaIntentService;
import com.zalvirex.app.utils.NetworkUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

/**
 * The Class FullImageFragment.
 */
public class FullImageFragment extends Fragment {
	
	/** The Constant MODEL_PARAM. */
	public static final String MODEL_PARAM = "MODEL_POSITION";
	
	/** The photo zoom image view. */
	private TouchImageView photoZoomImageView = null;
	
	/** The photo image view. */
	private ImageView photoImageView = null;
	
	/** The loading image progress bar. */
	private ProgressBar loadingImageProgressBar = null;
	
	/** The main view. */
	private RelativeLayout mainView = null;
	
	/** The full image activity activity. */
	private FullImageActivity fullImageActivity;
	
	/** The media model. */
	private MediaModel mediaModel;

	/**
	 * Index into the activity's list, kept so that update and refresh can fetch the current model
	 * again; -1 means the arguments held no position.
	 */
	private int position;
	
	/**
	 * Shared by the root layout, the plain image view and the zoomable view, so a tap on any of
	 * them asks the activity to toggle its menu.
	 */
	private View.OnClickListener imageOnClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if(fullImageActivity != null) {
				fullImageActivity.clickOnLayout();
			}
		}
	};
	
	/**
	 * On long click. Offers to delete the image if it belongs to the current user,
	 * otherwise shows the report dialog.
	 */
	private View.OnLongClickListener imageOnLongClickListener = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			// A missing or empty model ignores the long press, but true is still returned, so the
			// press is consumed in every case.
			if (mediaModel != null && !mediaModel.isEmpty()) {
				String currentUserId = ZalvirexPreferenceUtils.getUserId(fullImageActivity.getApplicationContext());
				// The owner check compares the stored user id with the image's user id: a match
				// offers deletion, and any other owner gets the report dialog.
				if (currentUserId.equals(mediaModel.getUserId())) {
					deleteMyImage();
				} else {
					showReasonDialog();
				}
			}

			return true;
		}
	};
	
	/**
	 * New instance.
	 *
	 * @param args the args
	 * @return the full image fragment
	 */
	public static FullImageFragment newInstance(Bundle args) {
		FullImageFragment fragment = new FullImageFragment();
		// The arguments must carry MODEL_PARAM, because onAttach reads the position from them.
		fragment.setArguments(args);
		
        return fragment;
	}

	/*
     * (non-Javadoc)
     * @see android.support.v4.app.Fragment#onAttach(android.app.Activity)
     */
    @Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host must be a FullImageActivity, or this cast throws.
		fullImageActivity = (FullImageActivity) activity;
		// The model is fetched before any view exists, so onCreateView can start loading at once;
		// with no position, mediaModel stays null and nothing is drawn.
		position = getArguments().getInt(MODEL_PARAM, -1);
		if (position != -1) {
			mediaModel = fullImageActivity.getListItemElement(position);
		}
	}
	
	/*
     * (non-Javadoc)
     * @see android.support.v4.app.Fragment#onDetach()
     */
    @Override
	public void onDetach() {
		super.onDetach();
		// Dropping the reference keeps a detached fragment from holding on to its activity.
		fullImageActivity = null;
	}
	
	/*
     * (non-Javadoc)
     * @see android.support.v4.app.Fragment#onDestroyView()
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing the bitmap and the view references lets the image memory go with the destroyed
        // view.
        if(photoImageView != null) {
        	photoImageView.setImageBitmap(null);
        	photoImageView = null;
        }
        photoZoomImageView = null;
        mainView = null;
    }
    
	/*
     * (non-Javadoc)
     * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
     */
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mainView = (RelativeLayout) inflater.inflate(R.layout.full_image_fragment, container, false);
		photoImageView = (ImageView) mainView.findViewById(R.id.photoImageView);
		loadingImageProgressBar = (ProgressBar) mainView.findViewById(R.id.loadingImageProgressBar);
		updateImageView();
		
		mainView.setOnClickListener(imageOnClickListener);
		mainView.setOnLongClickListener(imageOnLongClickListener);
		return mainView;
	}
    
	/**
	 * Update image view.
	 */
	private void updateImageView() {
		// Loading needs a view to draw into and a non-empty model with an image URL; otherwise the
		// call does nothing. After a completed load, photoImageView is null and the zoom view
		// takes its place, so a later update draws into the zoom view.
		if((photoImageView != null || photoZoomImageView != null)
				&& mediaModel != null && !mediaModel.isEmpty() && !TextUtils.isEmpty(mediaModel.getImageUrl())) {
			if(photoImageView == null) {
				photoImageView = photoZoomImageView;
			} else {
				photoImageView.setOnClickListener(imageOnClickListener);
				photoImageView.setOnLongClickListener(imageOnLongClickListener);
			}
			
			// The options keep the image in the memory and disk caches and decode it scaled down
			// by a whole-number factor in RGB_565 (two bytes per pixel instead of four), which
			// cuts memory for large photos.
			ImageLoader imageLoader = ImageLoader.getInstance();
			if(imageLoader != null) {
				imageLoader.displayImage(mediaModel.getImageUrl(), photoImageView,
						new DisplayImageOptions.Builder()
								.cacheInMemory(true)
								.cacheOnDisk(true)
								.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
								.bitmapConfig(Bitmap.Config.RGB_565)
								.build(),
							new  ImageLoadingListener() {
								
								@Override
								public void onLoadingStarted(String url, View imageView) {
									if (imageView != null) {
										// The target view stays hidden while loading; afterwards
										// it is either replaced or left hidden.
										imageView.setVisibility(View.GONE);
									}
								}

								@Override
								public void onLoadingFailed(String url, View imageView, FailReason failReason) {
									// On failure both the spinner and the view are hidden, so the
									// page is left blank.
									loadingImageProgressBar.setVisibility(View.GONE);
									if (imageView != null) {
										imageView.setVisibility(View.GONE);
									}
								}

								// Replaces the plain image view with a zoomable one once the bitmap is loaded
								@Override
								public void onLoadingComplete(String url, View imageView, Bitmap loadedImage) {
									// This is skipped if the view was destroyed during loading,
									// since mainView is then null. Otherwise the whole layout,
									// spinner included, is cleared and the zoom view becomes its
									// only child.
									if (imageView != null && FullImageFragment.this.mainView != null) {
										loadingImageProgressBar.setVisibility(View.GONE);
										photoImageView = null;
										mainView.removeAllViews();
										photoZoomImageView = new TouchImageView(fullImageActivity);
										// Takes the plain view's id, so the page still has state to
										// save when the screen is recreated.
										photoZoomImageView.setId(R.id.photoImageView);
										photoZoomImageView.setImageBitmap(loadedImage);
										// Limits zoom to twice the fitted size.
										photoZoomImageView.setMaxZoom(2.0F);
										photoZoomImageView.setLayoutParams(new RelativeLayout.LayoutParams(
												RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT));
										photoZoomImageView.setOnClickListener(imageOnClickListener);
										photoZoomImageView.setOnLongClickListener(imageOnLongClickListener);
										photoZoomImageView.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {

											@Override
											public boolean onSingleTapConfirmed(MotionEvent e) {
												// A confirmed single tap goes through performClick,
												// so it reaches imageOnClickListener just like a
												// plain tap.
												photoZoomImageView.performClick();
												return false;
											}

											@Override
											public boolean onDoubleTap(MotionEvent e) {
												if (fullImageActivity != null) {
													// The menu is toggled in only two cases: menu shown
													// while the image is not zoomed, or menu hidden
													// while it is zoomed. The other two combinations
													// leave the menu as it is.
													if (fullImageActivity.isMenuIsVisible() && !photoZoomImageView.isZoomed()) {
														fullImageActivity.clickOnLayout();
													} else if (!fullImageActivity.isMenuIsVisible() && photoZoomImageView.isZoomed()) {
														fullImageActivity.clickOnLayout();
													}
												}
												return false;
											}

											@Override
											public boolean onDoubleTapEvent(MotionEvent e) {
												return false;
											}
										});
										mainView.addView(photoZoomImageView);
									}
								}

								@Override
								public void onLoadingCancelled(String url, View imageView) {
								}
							}
					);
			}
		}
	}
	
	/**
	 * Update.
	 */
	public void update() {
		// Fetches the model afresh and reloads without comparing, unlike refresh.
		mediaModel = fullImageActivity.getListItemElement(position);
		updateImageView();
	}
	
	/**
	 * Refresh.
	 */
	public void refresh() {
		// Zoom is reset on every refresh, even when the image itself is not reloaded.
		if (photoZoomImageView != null) {
			photoZoomImageView.resetZoom();
		}

		MediaModel mediaModelNew = fullImageActivity.getListItemElement(position);

		// Relies on MediaModel.equals to skip reloading an unchanged image. The old model is null
		// when the page was restored before the activity's list was there.
		if (!mediaModelNew.equals(mediaModel)) {
			mediaModel = mediaModelNew;
			updateImageView();
		}
	}
    
	/**
	 * Gets the fragment tag.
	 *
	 * @param viewPagerId the view pager id
	 * @param fragmentPosition the fragment position
	 * @return the fragment tag
	 */
	private String getFragmentTag(int viewPagerId, int fragmentPosition) {
		// For viewPagerId 5 and fragmentPosition 2, this builds "android:switcher:5:2".
		return "android:switcher:" + viewPagerId + ":" + fragmentPosition;
	}
	
	/**
	 * Show reason dialog.
	 */
	private void showReasonDialog() {
		if (mediaModel != null) {
			DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Only the positive button shows the submitted toast; other buttons do nothing
					// here.
					switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Toast.makeText(fullImageActivity, R.string.requestHaveBeenSubmitted, Toast.LENGTH_SHORT).show();
						break;
					}
				}
			};
			
			ReportDialog reportDialog = new ReportDialog(fullImageActivity, dialogClickListener, mediaModel);
			reportDialog.getWindow().setBackgroundDrawable(
					new ColorDrawable(android.graphics.Color.TRANSPARENT));
			reportDialog.show();
		}
	}

	/**
	 * Delete my image.
	 */
	public void deleteMyImage() {
		if (mediaModel != null) {
			// Without connectivity the long press does nothing and shows no message.
			if (NetworkUtil.checkInternetConnectivity(fullImageActivity)) {
				AlertDialog.Builder builder = new AlertDialog.Builder(fullImageActivity);
				builder.setMessage(getString(R.string.removingImageConfirm));
				builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// On confirmation, the delete request is sent first, then the toast is
						// shown, then the model is removed from the activity's list.
						removeMyPhoto();
						Toast.makeText(fullImageActivity, fullImageActivity.getString(R.string.imageHasBeenRemoved),
								Toast.LENGTH_SHORT).show();
						fullImageActivity.deleteMediaModel(mediaModel);
					}
				});
				builder.setNegativeButton(R.string.no, null);
				builder.show();
			}
		}
	}

	/**
	 * Removes my photo.
	 */
	public void removeMyPhoto() {
		// Connectivity is checked again because this public method can be called without going
		// through deleteMyImage.
		if (NetworkUtil.checkInternetConnectivity(fullImageActivity)) {
			String currentUserName = ZalvirexPreferenceUtils.getUserNickname(fullImageActivity.getApplicationContext());
			String currentUserId = ZalvirexPreferenceUtils.getUserId(fullImageActivity.getApplicationContext());
			// Deletion is sent through the media report service as a request that carries the
			// OTHER reason text and the fixed note "self delete", identified by the image's row
			// key and group id.
			String reasonType = MediaReasons.OTHER.getReason(fullImageActivity);

			ReportMediaIntentService.reportMedia(fullImageActivity,
					new DeleteMediaRequest(mediaModel.getRowKey(), mediaModel.getGroupId(), currentUserName,
							currentUserId, reasonType, "self delete"));
		}
	}
}
