/*
 * Shows one photo from the host activity's list, chosen by position, with its likes and a paged
 * list of comments, and lets the user like it, comment on it, delete their own comments or report
 * other people's. onAttach reads the position argument and gets the MediaModel from the activity.
 * onCreateView builds a comments adapter whose getView starts the next page when a row near the
 * end is drawn. Loading is chained: GetLikesAsyncTask runs first, and when it finishes it starts
 * the first GetCommentAsyncTask, which reveals the list and draws the likes header. Like, comment
 * and delete actions update the shared MediaModel at once and send their requests through intent
 * services without waiting for a reply.
 */
package com.zalvirex.app.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvirex.app.R;
import com.zalvirex.app.activities.CommentsImageActivity;
import com.zalvirex.app.activities.FullImageActivity;
import com.zalvirex.app.communication.ServerDAO;
import com.zalvirex.app.dialogs.ReportCommentDialog;
import com.zalvirex.app.enums.MediaReasons;
import com.zalvirex.app.models.CommentModel;
import com.zalvirex.app.models.LikeModel;
import com.zalvirex.app.models.MainGroupListBean;
import com.zalvirex.app.models.MediaModel;
import com.zalvirex.app.models.requests.CommentRequest;
import com.zalvirex.app.models.requests.DeleteMediaRequest;
import com.zalvirex.app.models.requests.GetLikeAndCommentsRequest;
import com.zalvirex.app.models.requests.LikeRequest;
import com.zalvirex.app.preferenceutils.ZalvirexPreferenceUtils;
import com.zalvirex.app.services.ReportCommentIntentService;
import com.zalvirex.app.services.SendCommentIntentService;
import com.zalvirex.app.services.SendLikeIntentService;
import com.zalvirex.app.utils.AsyncTask;
import com.zalvirex.app.utils.CustomTypefaceSpan;
import com.zalvirex.app.utils.DateUtils;
import com.zalvirex.app.utils.FontUtil;
import com.zalvirex.app.utils.NetworkUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CommentsImageFragment extends Fragment {
	
	/**
	 * Of these keys, POSITION and CURRENT_GROUP are read from the fragment arguments, while
	 * COMMENT_LIST and LIKES_LIST are keys in the saved-state bundle.
	 */
	public static final String POSITION_PARAM = "POSITION";
	public static final String CURRENT_GROUP_PARAM = "CURRENT_GROUP";
	public static final String COMMENT_LIST_PARAM = "COMMENT_LIST";
	public static final String LIKES_LIST_PARAM = "LIKES_LIST";
    /**
     * Saved-state key for isLikesViewExpanded.
     */
    private static final String LIKES_EXPANDED_PARAM = "LIKES_EXPANDED";	    

    /**
     * Whether the likers line is shown on several lines. It is toggled by the view-more and
     * collapse clicks and restored on recreation, so initExpandableArea can reopen it.
     */
    private boolean isLikesViewExpanded = false;
	
	/**
	 * Group passed on to FullImageActivity when the photo is tapped.
	 */
	private MainGroupListBean currentGroup;
	
	//views
	private LinearLayout likeLayout;
	private TextView countStarTextView;
	private ListView commentsList;
	private ProgressBar commentsProgressBar;
	private EditText commentEditText;
	private LinearLayout likeStarLayout;
	private TextView viewMore;
	private TextView listOfLikeUsersTextView;
	
	/**
	 * Photo whose likes and comments are shown: the activity's element at position. Local edits to
	 * its totals, last comment and like users go straight into that shared object.
	 */
	private MediaModel mediaModel;
	/**
	 * Created once in onCreateView and kept while the fragment instance lives, so comments already
	 * loaded stay when only the view is rebuilt.
	 */
	private ArrayAdapter<CommentModel> commentsArrayAdapter = null;
	private String currentUserName;
	private String currentUserId;
	/**
	 * Page size for comment requests, replaced in onAttach by the integer resource; getView also
	 * uses it as the prefetch window.
	 */
	private int countOfCommentsOnPage = 10;
	/**
	 * Set once the adapter holds as many comments as the media's total, which stops getView from
	 * requesting more pages.
	 */
	private boolean isLastPageLoaded = false;
	
	/**
	 * Null until likes are loaded or restored. While it is null, like toggles leave it alone and
	 * the header shows the click-to-like text.
	 */
	private ArrayList<LikeModel> likeModelList;
	
	/**
	 * Non-null while a comment page is loading; getView checks it so only one page request runs at
	 * a time.
	 */
	private GetCommentAsyncTask getCommentAsyncTask;

	private GetLikesAsyncTask getLikesAsyncTask;  
	
	private CommentsImageActivity commentsImageActivity;
	
	private ImageView photoImageView = null;
	private View overImageLayout = null;
	private View typeCommentLayout = null;
	
	/**
	 * Index into the activity's list, set from the arguments in onAttach and also passed to
	 * FullImageActivity.
	 */
	private int position = 0;
	
	/**
	 * Long-press handler set on every comment row; it offers deletion or a report depending on who
	 * wrote the comment.
	 */
	private OnLongClickListener commentOnLongClickListener = new OnLongClickListener() {			
		@Override
		public boolean onLongClick(final View v) {
			// The tag is the ViewHolder set in getView, which holds the comment shown in the row.
			ViewHolder holder = (ViewHolder) v.getTag();
			String currentUserId = ZalvirexPreferenceUtils.getUserId(commentsImageActivity.getApplicationContext());
			
			if(mediaModel!=null && holder!=null && holder.commentModel!=null){
				// Comments written by the current user get the delete dialog; any other comment
				// gets the report dialog.
				if(currentUserId.equals(holder.commentModel.getUserId())){
					deleteMyCommentDialog(holder.commentModel);
				}else{			
					showReportCommentDialog(holder.commentModel);
				}
			}
			return true;
		}
	};
	/**
	 * Asks for confirmation. On yes, it sends the delete request and updates the local count, list
	 * and last comment without waiting for the server.
	 */
	private void deleteMyCommentDialog(final CommentModel commentModel){
			
		final AlertDialog.Builder builder = new AlertDialog.Builder(commentsImageActivity);
		builder.setMessage(getString(R.string.removingCommentConfirm));
		builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				removeMyComment(commentModel);
				
				// update media
				int totalComments = Integer.parseInt(mediaModel.getTotalComments());
				--totalComments;
				if(totalComments < 0){
					totalComments = 0;
				}
				mediaModel.setTotalComments(String.valueOf(totalComments));
				
				// The newest comment sits at index 0, because sendComment inserts there, and the
				// media's last comment mirrors it. Removing index 0 therefore means the mirror has
				// to be reset to the next comment or to the placeholder text.
				boolean isLastComment = false;
				if(commentsArrayAdapter.getCount() > 0 && commentsArrayAdapter.getItem(0).equals(commentModel)){
					isLastComment = true;
				}
				// update list of comments
				commentsArrayAdapter.remove(commentModel);
				if(isLastComment){
					// media last comment should be changed as well
					if(commentsArrayAdapter.getCount() > 0){
						mediaModel.setLastComment(commentsArrayAdapter.getItem(0).getComment());
						mediaModel.setUserNameComment(commentsArrayAdapter.getItem(0).getUserName());
					}else{
						mediaModel.setUserNameComment("");
						mediaModel.setLastComment(commentsImageActivity.getString(R.string.beTheFirstComment));
					}
				}
				Toast.makeText(commentsImageActivity, commentsImageActivity.getString(R.string.commentHasBeenRemoved), Toast.LENGTH_SHORT).show();
			}
		});
		builder.setNegativeButton(R.string.no, null);
		builder.show();
	}
	/**
	 * Deleting goes through the same service as reporting. It sends a DeleteMediaRequest with the
	 * comment's row key, the OTHER reason and the "self delete" text, and reads the nickname and
	 * id from preferences each time.
	 */
	public void removeMyComment(CommentModel commentModel){
				
		String currentUserName = ZalvirexPreferenceUtils.getUserNickname(commentsImageActivity.getApplicationContext());
		String currentUserId = ZalvirexPreferenceUtils.getUserId(commentsImageActivity.getApplicationContext());
		String reasonType = MediaReasons.OTHER.getReason(commentsImageActivity);
		
		DeleteMediaRequest request = new DeleteMediaRequest(commentModel.getRowKey(),
                mediaModel.getGroupId(),
                currentUserName,
                currentUserId,
                reasonType,
                "self delete");
		
        ReportCommentIntentService.reportComment(commentsImageActivity, request);
    }
	
	/**
	 * Only the positive button shows a toast; the report itself is handled by ReportCommentDialog.
	 */
	private void showReportCommentDialog(final CommentModel commentModel){
		
		// listener for the report dialog buttons
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {   
            	
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                    	
                		Toast.makeText(commentsImageActivity, R.string.requestHaveBeenSubmitted,
                				Toast.LENGTH_SHORT).show();
                        break;
                    default:
                        //Do nothing
                        break;
                }
            }
        };
                
        //creating and showing dialog
        ReportCommentDialog reportDialog = new ReportCommentDialog(commentsImageActivity, dialogClickListener,
        		commentModel, mediaModel.getGroupId());
        // Gives the dialog window a transparent background, so only the dialog's own layout is
        // drawn.
        reportDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        reportDialog.show();		
    }
	
	/**
	 * The arguments must hold POSITION_PARAM and CURRENT_GROUP_PARAM, which onAttach reads.
	 */
	public static CommentsImageFragment newInstance(Bundle args) {
		CommentsImageFragment commentsImageFragment = new CommentsImageFragment();
		commentsImageFragment.setArguments(args);
		return commentsImageFragment;
	}
	@Override
	public void onAttach(Activity activity){
		super.onAttach(activity);
		
		// The host must be a CommentsImageActivity; any other activity makes this cast throw
		// ClassCastException.
		commentsImageActivity = (CommentsImageActivity) activity;
		
		position = getArguments().getInt(POSITION_PARAM);
		// Can be null when the activity's list is not ready yet; onCreateView tries again.
		mediaModel = commentsImageActivity.getListItemElement(position);
		currentUserName = ZalvirexPreferenceUtils.getUserNickname(commentsImageActivity);
		currentUserId = ZalvirexPreferenceUtils.getUserId(commentsImageActivity);
		countOfCommentsOnPage = getResources().getInteger(R.integer.count_of_comments_on_page);
		
		currentGroup = (MainGroupListBean) getArguments().getSerializable(CURRENT_GROUP_PARAM);
		
	}
	@Override
	public void onDetach(){
		super.onDetach();
		// Dropped so the fragment keeps no reference to the activity once detached.
		commentsImageActivity = null;
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Releases the bitmap held by the view. updateImageView skips its work while this field is
		// null.
		if(photoImageView!=null){
			photoImageView.setImageBitmap(null);
			photoImageView = null;
		}
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// Cancels any loads still running; their onPostExecute checks isCancelled and so leaves
		// views and fields alone.
		if(getCommentAsyncTask!=null){
			getCommentAsyncTask.cancel(true);
			getCommentAsyncTask = null;
		}
		if(getLikesAsyncTask!=null){
			getLikesAsyncTask.cancel(true);
			getLikesAsyncTask = null;
		}
	}
	
	/**
	 * Uses the window token of the fragment's root view, so the view must exist when this is
	 * called.
	 */
	public void hideSoftKeyboard(){
		InputMethodManager imm = (InputMethodManager)commentsImageActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
	}
	/**
	 * With no connection nothing happens and the typed text stays in the box; after a send the box
	 * is cleared and the keyboard hidden.
	 */
	private void sendComment(){
		if(NetworkUtil.checkInternetConnectivity(commentsImageActivity)){
			sendComment(commentEditText.getText().toString());
			commentEditText.setText("");
			hideSoftKeyboard();
		}
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		RelativeLayout view = (RelativeLayout) inflater.inflate(
				R.layout.comments_image_fragment, container, false);
		commentsList = (ListView) view.findViewById(R.id.commentsList);
		// The like header is inflated on its own and added as a list header, so it scrolls
		// together with the comments.
		likeLayout = (LinearLayout) inflater.inflate(R.layout.like_layout, null, false);
		commentsProgressBar = (ProgressBar) view.findViewById(R.id.commentsProgressBar);

		commentEditText = (EditText) view.findViewById(R.id.commentEditText);
		commentEditText.setTypeface(FontUtil.getInstance().getTypeface());
		commentEditText.setHint(R.string.typeCommentHint);

		commentEditText.setOnKeyListener(new OnKeyListener() {			
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Only the key-down of Enter sends, so one press sends once; every other key
				// returns false and is handled normally.
				if (event.getAction() == KeyEvent.ACTION_DOWN){
					if(keyCode == KeyEvent.KEYCODE_ENTER){
						sendComment();
						return true;
					}
				}
				return false;
			}
		});
		
		View commentImageLayout = view.findViewById(R.id.commentImageLayout);
		commentImageLayout.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				sendComment();
			}
		});
		// Added before setAdapter below, which older ListView versions require for header views.
		commentsList.addHeaderView(likeLayout);
		
		// The adapter survives when only the view is recreated; only a new fragment instance
		// builds it again from the saved bundle.
		if(commentsArrayAdapter==null){

			ArrayList<CommentModel> list;
			if(savedInstanceState!=null && savedInstanceState.containsKey(COMMENT_LIST_PARAM)){
				list = savedInstanceState.getParcelableArrayList(COMMENT_LIST_PARAM);
			}else{
				list = new ArrayList<CommentModel>();
			}
			
			commentsArrayAdapter = new ArrayAdapter<CommentModel>(commentsImageActivity,
					R.layout.comments_list_item, R.id.commentText,
					list) {

				@Override
				public View getView(final int position, View convertView,
						ViewGroup parent) {
					// This position is the adapter position, which shadows the fragment field and
					// does not count the like header.
					final CommentModel model = getItem(position);
					ViewHolder holder;
					// A recycled view without a holder tag is not reused; a fresh row is inflated
					// instead.
					if (convertView == null || convertView.getTag()==null) {
						holder = new ViewHolder();
						convertView = inflater.inflate(
								R.layout.comments_list_item, parent, false);
						
						holder.commentText = (TextView) convertView.findViewById(R.id.commentText);
						holder.commentTimeText = (TextView) convertView.findViewById(R.id.commentTimeText);
						holder.commentImageLayout = convertView.findViewById(R.id.commentImageLayout);
						
						holder.commentText.setTypeface(FontUtil.getInstance().getTypeface());
						holder.commentTimeText.setTypeface(FontUtil.getInstance().getTypeface());
						
						convertView.setTag(holder);
					}else{
						holder = (ViewHolder) convertView.getTag();
					}
					holder.commentModel = model;
					setCommentText(commentsImageActivity, model.getUserName(), model.getComment(), holder.commentText);	
					holder.commentTimeText.setText(convertDateToComment(model.getDateCreated(), commentsImageActivity));
					
					// make transparent comment image for all except first one
					// which is equals to other for every post
					if(position==0){
						holder.commentImageLayout.setVisibility(View.VISIBLE);
						
						TextView countCommentsTextView = (TextView) holder.commentImageLayout.findViewById(R.id.countCommentsTextView);
						countCommentsTextView.setTypeface(FontUtil.getInstance().getTypefaceBold());
						// The comment count is filled in only when the media is not empty.
						if(!mediaModel.isEmpty()){
							countCommentsTextView.setText(String.valueOf(mediaModel.getTotalComments()));
						}
					}else{
						holder.commentImageLayout.setVisibility(View.INVISIBLE);
					}
					
					convertView.setOnLongClickListener(commentOnLongClickListener);
					
					// Prefetch: drawing any row among the last page-size rows starts the next
					// page. With 25 comments loaded and a page size of 10, drawing row 16 or later
					// triggers it; with exactly 10 loaded, any row after row 0 does. This happens
					// only if no load is running and the last page has not been reached.
					if(position > commentsArrayAdapter.getCount()-countOfCommentsOnPage
							&& getCommentAsyncTask ==null
							&& !isLastPageLoaded){
				        
				        // The row key of the oldest loaded comment is the cursor the server pages
				        // from.
				        String lastRow = commentsArrayAdapter.getItem(commentsArrayAdapter.getCount()-1).getRowKey();
						getCommentAsyncTask = new GetCommentAsyncTask(new GetLikeAndCommentsRequest(mediaModel.getGroupId(),
						mediaModel.getRowKey(),
						lastRow,
						countOfCommentsOnPage),
						false);
						getCommentAsyncTask.execute();
					}
					return convertView;
				}
			};		
		}
		commentsList.setAdapter(commentsArrayAdapter);
					
		likeStarLayout = (LinearLayout) likeLayout.findViewById(R.id.likeStarLayout);
		countStarTextView = (TextView) likeLayout.findViewById(R.id.countStarTextView);
		listOfLikeUsersTextView = (TextView) likeLayout.findViewById(R.id.listOfLikeUsers);
		viewMore = (TextView)likeLayout.findViewById(R.id.viewMore);
		
		listOfLikeUsersTextView.setTypeface(FontUtil.getInstance().getTypefaceBold());
		viewMore.setTypeface(FontUtil.getInstance().getTypeface());
		
		countStarTextView.setTypeface(FontUtil.getInstance().getTypefaceBold());
		
		// Restores whether the likers line was expanded.
		if(savedInstanceState!=null && savedInstanceState.containsKey(LIKES_EXPANDED_PARAM)){
			isLikesViewExpanded = savedInstanceState.getBoolean(LIKES_EXPANDED_PARAM, isLikesViewExpanded);
		}
	
		if(savedInstanceState!=null){
			// Stays null when no likes were saved, because onSaveInstanceState saves only a
			// non-empty list.
			likeModelList = savedInstanceState.getParcelableArrayList(LIKES_LIST_PARAM);
		}
		
		photoImageView = (ImageView) view.findViewById(R.id.photoCommentsImageView);  
        overImageLayout = view.findViewById(R.id.overImageLayout);
        typeCommentLayout = view.findViewById(R.id.typeCommentLayout);
		  
        
        // A page restored with the activity was attached before the activity's list was there.
        if(mediaModel==null){
			mediaModel = commentsImageActivity.getListItemElement(position);
        }
        if(mediaModel!=null){
			initBottomLayout(savedInstanceState);
	        updateImageView();
        }
		return view;
	}
	
	/**
	 * Does nothing for an empty media. Otherwise it wires the star toggle, then either shows the
	 * restored data or starts a fresh likes-then-comments load.
	 */
	private void initBottomLayout(Bundle savedInstanceState){
		if (!mediaModel.isEmpty()) {
			
			// star_green marks that the current user has liked the photo.
			likeStarLayout.setBackgroundResource(mediaModel.isLike()?R.drawable.star_green:R.drawable.star);
			likeStarLayout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					
					if(NetworkUtil.checkInternetConnectivity(commentsImageActivity)){
						// Flips the like flag first, then builds a like or unlike request from the
						// new value.
						mediaModel.setLike(!mediaModel.isLike());
						LikeRequest likeRequest;
						if(mediaModel.isLike()){
							likeRequest = LikeRequest.makeLikeRequest(mediaModel.getGroupId(), mediaModel.getRowKey(), currentUserName, currentUserId);
							likeStarLayout.setBackgroundResource(R.drawable.star_green);
							if(likeModelList!=null){
								// An entry holding only the current user's name is used to find
								// the user's own like; contains and remove rely on LikeModel
								// equality matching it.
								LikeModel likeModel = new LikeModel(null, null, currentUserName);
								if(!likeModelList.contains(likeModel)){
									likeModelList.add(likeModel);
								}
							}
							// The media keeps at most two liker names. The user takes the first
							// free slot, and nothing changes if both slots are filled.
							if(TextUtils.isEmpty(mediaModel.getLikeUser1())){
								mediaModel.setLikeUser1(currentUserName);
							}else{
								if(TextUtils.isEmpty(mediaModel.getLikeUser2())){
									mediaModel.setLikeUser2(currentUserName);
								}
							}
						}else{
							likeRequest = LikeRequest.makeUnlikeRequest(mediaModel.getGroupId(), mediaModel.getRowKey(), currentUserName, currentUserId);
							likeStarLayout.setBackgroundResource(R.drawable.star);

							if(likeModelList!=null){
								LikeModel likeModel = new LikeModel(null, null, currentUserName);
								if(likeModelList.contains(likeModel)){
									likeModelList.remove(likeModel);
								}
							}
							// On unlike the user's name is cleared, and if it was in slot 1 the
							// name in slot 2 moves up. So (A, me) becomes (A, null) and (me, B)
							// becomes (B, null).
							if(currentUserName.equals(mediaModel.getLikeUser2())){
								mediaModel.setLikeUser2(null);
							}
							if(currentUserName.equals(mediaModel.getLikeUser1())){
								if(TextUtils.isEmpty(mediaModel.getLikeUser2())){
									mediaModel.setLikeUser1(null);
								}else{
									mediaModel.setLikeUser1(mediaModel.getLikeUser2());
									mediaModel.setLikeUser2(null);
								}
							}
							
						}	
						// Redraws the header from the updated list before the request is sent.
						initLikesLayout();
				  		SendLikeIntentService.sendLike(commentsImageActivity.getApplicationContext(), likeRequest);
					}
				}
			});
			
			// After a restore that brought likes or comments, those are shown as they are;
			// otherwise likes and comments are fetched again.
			if(savedInstanceState!=null && (likeModelList != null ||
					!commentsArrayAdapter.isEmpty())){
				initListView();
			}else{
				// Loads still running for this page are dropped, so their results don't add to
				// the new ones.
				if(getCommentAsyncTask!=null){
					getCommentAsyncTask.cancel(true);
					getCommentAsyncTask = null;
				}
				if(getLikesAsyncTask!=null){
					getLikesAsyncTask.cancel(true);
				}
				// Likes are fetched in one request, with an empty cursor and a limit of 1000; when
				// that request finishes it starts the first comment page.
				getLikesAsyncTask = new GetLikesAsyncTask(
						new GetLikeAndCommentsRequest(mediaModel.getGroupId(),
								mediaModel.getRowKey(), 
								"",
								1000));
				getLikesAsyncTask.execute();
			}		 						
		}
		
	}
		
 	/**
 	 * Always reads the model again and reruns initBottomLayout with no saved state, which fetches
 	 * likes and comments anew.
 	 */
 	public void update() {
 		
 		MediaModel mediaModelOld = mediaModel;
 		mediaModel = commentsImageActivity.getListItemElement(position);
		// Another photo at this position starts from none of the old one's comments.
		if(!mediaModel.equals(mediaModelOld)){
			commentsArrayAdapter.clear();
			isLastPageLoaded = false;
		}
		
		updateImageView();
		initBottomLayout(null);
	}
 	
	public void refresh() {
 		
 		MediaModel mediaModelNew = commentsImageActivity.getListItemElement(position);
		// Unlike update(), this reloads only when the model at this position changed. A page
		// restored before the activity's list was there has no model yet; onCreateView loads it.
		if(mediaModel!=null && !mediaModel.equals(mediaModelNew)){
			mediaModel = mediaModelNew;
			commentsArrayAdapter.clear();
			isLastPageLoaded = false;
			updateImageView();
			initBottomLayout(null);
		}
	}
	/**
	 * Does nothing when the view is gone, the model is missing or empty, or it has no image URL.
	 */
	private void updateImageView(){
		if (photoImageView != null && mediaModel != null
				&& !mediaModel.isEmpty() && !TextUtils.isEmpty(mediaModel.getImageUrl())) {

			// Tapping the photo opens the full image at the same position, with CLEAR_TOP set, and
			// finishes this activity.
			overImageLayout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(commentsImageActivity, FullImageActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra(FullImageActivity.CURRENT_POSITION_IN_LIST_PARAM_NAME, position);
					intent.putExtra(CURRENT_GROUP_PARAM, currentGroup);
					
					startActivity(intent);
					commentsImageActivity.finish();
				}
			});
			
			ImageLoader imageLoader = ImageLoader.getInstance();
			if (imageLoader != null) {
				// The image is cached in memory and on disk, downsampled by an integer factor and
				// decoded as RGB_565, which uses 2 bytes per pixel instead of the 4 of ARGB_8888.
				imageLoader.displayImage(mediaModel.getImageUrl(),
						photoImageView,
						new DisplayImageOptions.Builder()
								.cacheInMemory(true)
								.cacheOnDisk(true)
								.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
								.bitmapConfig(Bitmap.Config.RGB_565)
								.build(), new ImageLoadingListener() {

							@Override
							public void onLoadingStarted(String imageUri,
									View view) {
								// The image view is hidden while loading and after a failure, and
								// is shown only once the bitmap has arrived.
								if (view != null) {
									view.setVisibility(View.GONE);
								}
							}

							@Override
							public void onLoadingFailed(String imageUri,
									View view, FailReason failReason) {
								if (view != null) {
									view.setVisibility(View.GONE);
								}
							}

							@Override
							public void onLoadingComplete(String imageUri,
									View view, Bitmap loadedImage) {
								if (view != null) {
									view.setVisibility(View.VISIBLE);
								}
							}

							@Override
							public void onLoadingCancelled(String imageUri,
									View view) {
							}
						});
			}
		}

	}	
	
	@SuppressWarnings("unused")
	private void goToCommentEditText(){
		
		if(commentEditText!=null){
			commentEditText.requestFocus();	
			InputMethodManager inputMethodManager = (InputMethodManager)commentsImageActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
			inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);		
			inputMethodManager.showSoftInput(commentEditText, InputMethodManager.SHOW_FORCED);
	    }
	}
	/**
	 * Empty text is ignored. Otherwise the new comment is shown at the top at once, with empty ids
	 * and the current time.
	 */
	private void sendComment(String comment){
		if(!TextUtils.isEmpty(comment)){
			final CommentModel commentModel = 
					new CommentModel("", "", "", "", "", "", new Date(), comment, currentUserId, currentUserName, new Date());
			commentsArrayAdapter.insert(commentModel, 0);
			
			//increase quantity of comments
			if(TextUtils.isEmpty(mediaModel.getTotalComments())){
				mediaModel.setTotalComments("1");
			}else{
				mediaModel.setTotalComments(String.valueOf(Integer.parseInt(mediaModel.getTotalComments())+1));
			}
			mediaModel.setLastComment(comment);
			mediaModel.setUserNameComment(currentUserName);
			
			// Sent through the intent service; the comment list is not replaced by what the server
			// returns.
			SendCommentIntentService.sendComment(commentsImageActivity, 
							new CommentRequest(mediaModel.getGroupId(),
									mediaModel.getRowKey(),
									currentUserName,
									currentUserId,
									comment));
		}
	}
	@Override
	public void onSaveInstanceState(Bundle outState) {
		
		outState.putBoolean(LIKES_EXPANDED_PARAM, isLikesViewExpanded);
		
		if(commentsArrayAdapter!=null){
			// Items are copied one by one from the adapter into a new list that can be put in the
			// bundle.
			ArrayList<CommentModel> list = new ArrayList<>(commentsArrayAdapter.getCount());
			for(int i=0; i<commentsArrayAdapter.getCount();i++){
				list.add(commentsArrayAdapter.getItem(i));
			}
			outState.putParcelableArrayList(COMMENT_LIST_PARAM, list);
		}
		// An empty like list is not saved, so after a restore likeModelList is null in that case.
		if(likeModelList!=null && !likeModelList.isEmpty()){
			outState.putParcelableArrayList(LIKES_LIST_PARAM, likeModelList);
		}
		super.onSaveInstanceState(outState);
	}

	/**
	 * Fetches one page of comments after a cursor row key and appends it to the adapter.
	 */
	private class GetCommentAsyncTask extends AsyncTask<Void, Void, List<CommentModel> >{

        private GetLikeAndCommentsRequest commentRequest;
        /**
         * True only for the load started after the likes finish; that load reveals the list and
         * the likes header.
         */
        private boolean firstLoading = true;
        private GetCommentAsyncTask(GetLikeAndCommentsRequest commentRequest, boolean firstLoading){
            this.commentRequest = commentRequest;
            this.firstLoading = firstLoading;
            
        }
        
        @Override
		protected List<CommentModel> doInBackground(Void... params) {
            // The call is skipped if the task was cancelled before it started. An IOException is
            // logged and null is returned, which onPostExecute treats like an empty page.
            if(!isCancelled()){
                try {
                    return ServerDAO.getComments(commentRequest);
                }catch (IOException e) {
                    Log.e(GetCommentAsyncTask.class.getSimpleName(), "getComment error", e);
                }
            }
            return null;
		}
        
        @Override
		protected void onPostExecute(List<CommentModel> result) {
            
			// A cancelled task leaves views and fields unchanged.
			if(!isCancelled()){
                
				if(firstLoading){
					initListView();
				}
				if(result!=null && !result.isEmpty()){
					// Notifications are paused so that adding a whole page causes a single redraw.
					commentsArrayAdapter.setNotifyOnChange(false);
					for(CommentModel model:result){
						commentsArrayAdapter.add(model);
					}
					commentsArrayAdapter.setNotifyOnChange(true);
					commentsArrayAdapter.notifyDataSetChanged();
				}
				
				// A missing or non-numeric total counts as zero.
				int totalComments = 0;
				try{
					totalComments = Integer.parseInt(mediaModel.getTotalComments());
				}catch(Exception e){}
				
				// The last page is reached when the loaded count equals the total: with a total of
				// "23" and pages of 10, the third page brings the count to 23. An empty page
				// leaves the count where it was.
				isLastPageLoaded = commentsArrayAdapter.getCount()==totalComments;
                
				// Clearing the field lets getView start the next page.
				getCommentAsyncTask = null;
            }
		}
	}	
	/**
	 * Loads the photo's likes, then starts the first comment page from the current last row.
	 */
	private class GetLikesAsyncTask extends AsyncTask<Void, Void, ArrayList<LikeModel> >{

        private GetLikeAndCommentsRequest likesRequest;
        private GetLikesAsyncTask(GetLikeAndCommentsRequest likesRequest){
        	this.likesRequest = likesRequest;
        }
        
        @Override
		protected ArrayList<LikeModel> doInBackground(Void... params) {
            if(!isCancelled()){
                try {
                    return ServerDAO.getLikes(likesRequest);
                }catch (IOException e) {
                    Log.e(GetCommentAsyncTask.class.getSimpleName(), "getComment error", e);
                }
            }
            return null;
		}
        
        @Override
		protected void onPostExecute(ArrayList<LikeModel> result) {
            
			if(!isCancelled()){
                
				// A failed load leaves this null, so the header shows the click-to-like text.
				likeModelList = result;
				
				getLikesAsyncTask = null;
			
				// The cursor comes from comments already in the adapter, or is empty when there
				// are none.
				String lastRow = "";
				if(commentsArrayAdapter!=null && !commentsArrayAdapter.isEmpty()){
			        lastRow = commentsArrayAdapter.getItem(commentsArrayAdapter.getCount()-1).getRowKey();
				}
				getCommentAsyncTask = new GetCommentAsyncTask(new GetLikeAndCommentsRequest(
													mediaModel.getGroupId(),
													mediaModel.getRowKey(),
													lastRow,
													countOfCommentsOnPage),
													true);
				getCommentAsyncTask.execute();
            }
		}
	}
	/**
	 * Puts the full liker list in the text view and wires view-more to expand it to several lines
	 * ending with a view-less label; tapping the expanded text collapses it again.
	 */
	private void initExpandableArea(final String textFull, final TextView listOfLikeUsers){
		
        listOfLikeUsers.setText(textFull+"  ");
        
        viewMore.setOnClickListener(new OnClickListener() {

           @Override
           public void onClick(View v) {
               isLikesViewExpanded = true;
               viewMore.setVisibility(View.GONE);

               listOfLikeUsers.setClickable(true);
               listOfLikeUsers.setSingleLine(false);
               setExpandableText(textFull, listOfLikeUsers);

               listOfLikeUsers.setOnClickListener(new OnClickListener() {

                   @Override
                   public void onClick(View v) {

                       listOfLikeUsers.setSingleLine(true);
                       setCollapseText(textFull, listOfLikeUsers);

                       listOfLikeUsers.setClickable(false);
                       listOfLikeUsers.setOnClickListener(null);

                       viewMore.setVisibility(View.VISIBLE);

                       isLikesViewExpanded = false;
                   }
               });
           }
        });
		
		if(isLikesViewExpanded){
			// Posted so the check runs after layout, when getLayout is available. If the line was
			// expanded and the text still overflows one line, it expands again by clicking
			// view-more; otherwise it returns to the collapsed state.
			listOfLikeUsers.post(new Runnable() {
				@Override
				public void run() {
					if(CommentsImageFragment.isTextViewEllipsized(listOfLikeUsers)){
						viewMore.performClick();
					}else{
						listOfLikeUsers.setSingleLine(true);
						setCollapseText(textFull, listOfLikeUsers);

						listOfLikeUsers.setClickable(false);
						listOfLikeUsers.setOnClickListener(null);

						viewMore.setVisibility(View.GONE);

						isLikesViewExpanded = false;
					}
				}
			});
		}else{
			// Also posted to run after layout: view-more is shown only when the single line is cut
			// off.
			listOfLikeUsers.post(new Runnable() {
				@Override
				public void run() {
					if(CommentsImageFragment.isTextViewEllipsized(listOfLikeUsers)){
						viewMore.setVisibility(View.VISIBLE);
					}else{
						viewMore.setVisibility(View.GONE);
					}
				}
			});
		}
	}

	/**
	 * Builds "userName comment" with the name bold and black and the rest in font_comments color.
	 * For "ann" and "hi" the text is "ann hi", the name spans 0 to 3 and the comment span runs 3
	 * to 6, covering the space.
	 */
	public static void setCommentText(Context context, String userName, String comment, TextView textView){
		
		if(TextUtils.isEmpty(userName)){
			userName= "";
		}
		if(TextUtils.isEmpty(comment)){	
			comment = "";
		}	
		
		SpannableStringBuilder sb = new SpannableStringBuilder(userName + " " + comment);
        CustomTypefaceSpan style = new CustomTypefaceSpan(FontUtil.getInstance().getTypefaceBold());
        ForegroundColorSpan fcs = new ForegroundColorSpan(context.getResources().getColor(R.color.black));
        ForegroundColorSpan fcsComment = new ForegroundColorSpan(context.getResources().getColor(R.color.font_comments));
        
        sb.setSpan(fcs, 0, userName.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        sb.setSpan(style, 0, userName.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        sb.setSpan(fcsComment, userName.length(), userName.length()+comment.length()+1, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        
     // set text
        textView.setText(sb);

	}
	/**
	 * Tag of each comment row; commentModel lets the long-press handler find the comment in the
	 * row.
	 */
	public static class ViewHolder{
		CommentModel commentModel;
		TextView commentText;
		TextView commentTimeText;
		View commentImageLayout;
	}
	/**
	 * Appends the view-less label and gives exactly that trailing label the green color and the
	 * normal typeface.
	 */
	private void setExpandableText(String textFull, TextView textView){
		String fullString = textFull + " "+commentsImageActivity.getString(R.string.viewLess); 
		SpannableStringBuilder sb = new SpannableStringBuilder(fullString);
        ForegroundColorSpan fcs = new ForegroundColorSpan(getResources().getColor(R.color.font_green));
        CustomTypefaceSpan cts = new CustomTypefaceSpan(FontUtil.getInstance().getTypeface());
        sb.setSpan(fcs, fullString.length()-getString(R.string.viewLess).length(), fullString.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        sb.setSpan(cts, fullString.length()-getString(R.string.viewLess).length(), fullString.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

        textView.setText(sb);
	}

	private void setCollapseText(String textFull, TextView textView){
        textView.setText(textFull);
	}

	/**
	 * True when the last laid-out line has ellipsized characters; before layout, getLayout is null
	 * and this returns false.
	 */
	public static boolean isTextViewEllipsized(TextView textview) {
	    Layout layout = textview.getLayout();

	    if(layout != null) {
	        int lines = layout.getLineCount();
	        if (lines > 0) {
	            int ellipsisCount = layout.getEllipsisCount(lines-1);
	            if (ellipsisCount > 0) {
	                return true;
	            }            
	        }
	    }
	    return false;
	}
	
	public static String convertDateToComment(Date date, Context context){
		
		if(date==null){
			return "";
		}
		String result = null;
		Date currDate = new Date();
		// Whole days elapsed, truncated. A comment 23 hours old still shows
		// a clock time, and 36 hours gives 1, shown as "day". 8 to 13 days show as 2 weeks, 14 to
		// 20 as 3, 21 to 30 as 4. 31 to 61 show as one month. 62 to 365 divide by 30, so 100 days
		// gives 3 months. Above 730 days the count divides by 365, so 1000 gives 2 years. A date
		// in the future gives a negative count, which reaches the final years branch.
		int daysAgo = (int) ((currDate.getTime() - date.getTime())/ android.text.format.DateUtils.DAY_IN_MILLIS);
		// A comment less than one day old shows its clock time in the system time format.
		if(daysAgo == 0){
			result = DateUtils.getSystemTimeFormat().format(date);
		}else{
			
			if(daysAgo == 1){
				result = context.getString(R.string.day);
			}else{
				// Covers 2 to 6 days, formatted with the count.
				if(daysAgo>1 && daysAgo<7){
					result = context.getString(R.string.days, daysAgo);
				}else{
					if(daysAgo==7){
						result = context.getString(R.string.week);
					}else{
						if(daysAgo > 7 && daysAgo < 14){
							result = context.getString(R.string.weeks, 2);
						}else{
							if(daysAgo >= 14 && daysAgo <21){
								result = context.getString(R.string.weeks, 3);
							}else{
								if(daysAgo >= 21 && daysAgo <= 30){
									result = context.getString(R.string.weeks, 4);
								}else{
									if(daysAgo > 30 && daysAgo <= 61){
										result = context.getString(R.string.month);
									}else{
										if(daysAgo > 61 && daysAgo <= 365){
											// Integer division, so 62 days gives 2 months.
											int count = daysAgo/30;
											result = context.getString(R.string.months, count);
										}else{
											if(daysAgo > 365 && daysAgo <= 730){
												result = context.getString(R.string.year);
											}else{
												int count = daysAgo/365;
												result = context.getString(R.string.years, count);
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
		return result;
	}
	
	/**
	 * Shows the like count and the names joined with commas, so A, B and C give "A, B, C" and a
	 * count of 3. A null or empty list shows the click-to-like text and a blank count.
	 */
	private void initLikesLayout(){
		if(likeModelList!=null && likeModelList.size()>0){
			
			listOfLikeUsersTextView.setTypeface(FontUtil.getInstance().getTypefaceBold());
			countStarTextView.setText(String.valueOf(likeModelList.size()));
	        StringBuilder stringBuilder = new StringBuilder();
	        for(int i = 0; i<likeModelList.size(); i++) 
	        {
	            stringBuilder.append(likeModelList.get(i).getUserName() + ((i+1)!=likeModelList.size() ? ", " : ""));
	        }
	        String listOfUser = stringBuilder.toString();
	
	        initExpandableArea(listOfUser, listOfLikeUsersTextView);
		}else{
			listOfLikeUsersTextView.setTypeface(FontUtil.getInstance().getTypeface());
			countStarTextView.setText(" ");
	        listOfLikeUsersTextView.setText(R.string.clickToLike);
		}
	}
	
	/**
	 * Reveals the comment input and the list, hides the spinner and draws the likes header.
	 */
	private void initListView(){
		typeCommentLayout.setVisibility(View.VISIBLE);
		commentsProgressBar.setVisibility(View.GONE);
		commentsList.setVisibility(View.VISIBLE);
		initLikesLayout();
	}

}
