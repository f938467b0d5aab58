/*
 * Lists share targets from a caller-supplied list of ResolveInfo entries and carries out the one
 * the user taps. Each row shows either a custom entry, matched by package name against
 * FacebookCall.CUSTOM_FB_PACKAGE or SaveImageCall.CUSTOM_SAVE_IMAGE_PACKAGE, or the target's own
 * label and icon from the PackageManager. A tap routes to the hosting context when it implements
 * FacebookCall or SaveImageCall. Otherwise it copies the cached image to the app's external Share
 * folder and starts an ACTION_SEND intent aimed at that exact activity. The tracker fetched in
 * onStart is kept in a field so the click handler can log the chosen target.
 */
package com.zalvirex.app.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.zalvirex.app.R;
import com.zalvirex.app.application.ZalvirexApplication;
import com.zalvirex.app.enums.GoogleAnalyticsScreens;
import com.zalvirex.app.interfaces.FacebookCall;
import com.zalvirex.app.interfaces.SaveImageCall;
import com.zalvirex.app.models.MediaModel;
import com.zalvirex.app.utils.FileUtils;
import com.zalvirex.app.utils.FontUtil;
import com.zalvirex.app.utils.NetworkUtil;
import com.zalvirex.app.utils.StringHelper;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class ShareActionsDialog extends Dialog {
    
	public static final String GA_TAG = "ZalvirexAndroid Share Action Screen";
	
    /**
     * Rows of the list in display order, handed to the adapter as given.
     */
    private List<ResolveInfo> resolveInfoList = null;
    private MediaModel mediaModel;
	/**
	 * Set in onStart and reused by row clicks; it stays null if the context is not an Activity.
	 */
	private Tracker gaTracker = null;
	/**
	 * Hosting context; besides reaching the tracker, it is tested for FacebookCall and
	 * SaveImageCall and called through those interfaces.
	 */
	private Context context;

	/**
	 * Create dialog to show share actions
	 * @param context activity context
	 * @param mediaModel media model
	 * @param resolveInfoList list with share actions
	 */
	public ShareActionsDialog(Context context, MediaModel mediaModel, List<ResolveInfo> resolveInfoList) {
		super(context, R.style.DialogThemeStyle);
		this.context = context;
		this.mediaModel = mediaModel;
		this.resolveInfoList = resolveInfoList;
	}

	@Override
	protected void onStart() {
		super.onStart();

		if(context instanceof Activity) {
			gaTracker = ((ZalvirexApplication) ((Activity) context).getApplication()).getGaTracker();
		} else if(context instanceof FragmentActivity) {
			gaTracker = ((ZalvirexApplication) ((FragmentActivity) context).getApplication()).getGaTracker();
		}

		if(gaTracker != null) {
			gaTracker.setScreenName(GoogleAnalyticsScreens.getInstance().get(getClass().getName()));
			gaTracker.send(new HitBuilders.AppViewBuilder().build());
		}
	}

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCancelable(true);

        View view = getLayoutInflater().inflate(R.layout.action_dialog, null);

		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(view);

		TextView headerTextView = (TextView) this.findViewById(R.id.headerTextView);
		headerTextView.setTypeface(FontUtil.getInstance().getTypeface());

		// Declared final so the adapter and its click handlers can load labels and icons with it.
		final PackageManager pm = getContext().getPackageManager();
        ArrayAdapter<ResolveInfo> shareAdapter = new ArrayAdapter<ResolveInfo>(getContext(), 
                             R.layout.action_dialog_item, R.id.actionValue, resolveInfoList) {
            
            // Inflates a fresh row on each call and ignores convertView, so every getView builds
            // new views and a new click listener bound to that row's ResolveInfo.
            public View getView(int position, View convertView, ViewGroup parent) {

                final ResolveInfo currValue = getItem(position);
                
                View view = getLayoutInflater().inflate(R.layout.action_dialog_item, parent, false);

                TextView currValueTextView = (TextView) view.findViewById(R.id.actionValue);
				currValueTextView.setTypeface(FontUtil.getInstance().getTypeface());
                ImageView actionIcon = (ImageView) view.findViewById(R.id.actionIcon);
                
                // Custom entries are matched by exact package name; any other entry shows the
                // label and icon the PackageManager loads for it.
                if(currValue.activityInfo.packageName != null
                    && currValue.activityInfo.packageName.equals(FacebookCall.CUSTOM_FB_PACKAGE)) {
                    currValueTextView.setText(getContext().getString(R.string.facebook));
                    actionIcon.setImageResource(R.drawable.facebook);
                } else if(currValue.activityInfo.packageName != null
                        && currValue.activityInfo.packageName.equals(SaveImageCall.CUSTOM_SAVE_IMAGE_PACKAGE)) {
                    currValueTextView.setText(getContext().getString(R.string.save));
                    actionIcon.setImageResource(R.drawable.save);
                } else {
                    currValueTextView.setText(currValue.loadLabel(pm));
                    actionIcon.setImageDrawable(currValue.loadIcon(pm));
                }
                
                view.setOnClickListener(new View.OnClickListener() {
                
                    @Override
                    public void onClick(View v) {

                        String packageName = currValue.activityInfo.packageName;
						String trackString;
                        // Any package whose name contains "facebook", custom or not, goes to the
                        // host's FacebookCall login flow instead of a send intent. Nothing happens
                        // if the host does not implement it or there is no connection, and the
                        // dialog is still dismissed below.
                        if(packageName != null && (packageName.contains("facebook")) ) {
                            if(packageName.equals(FacebookCall.CUSTOM_FB_PACKAGE)) {
								trackString = "Click on " + getContext().getString(R.string.facebook);
							} else {
								trackString = "Click on " + currValue.loadLabel(pm);
							}


                            if(context instanceof FacebookCall) {
                                if(NetworkUtil.checkInternetConnectivity(getContext())) {

                                    ((FacebookCall) context).startLoginProgressForPost();
                                }
                            }
                        } else if(packageName != null && (packageName.equals(SaveImageCall.CUSTOM_SAVE_IMAGE_PACKAGE))) {
                            // Saving is left to the host; if it does not implement SaveImageCall,
                            // the tap only dismisses the dialog.
                            if(context instanceof SaveImageCall) {
								trackString = "Click on " + getContext().getString(R.string.save);
                                ((SaveImageCall) context).saveImageOnDevice();
                            }
                        }else {
							trackString = "Click on " + currValue.loadLabel(pm);

                            Intent intent = new Intent();
                            intent.setType("image/*");
                            // Setting the component sends the intent straight to the tapped
                            // activity rather than through a chooser.
                            intent.setComponent(new ComponentName(packageName, currValue.activityInfo.name));
                            intent.setAction(Intent.ACTION_SEND);

							// The image is read from the image loader's disk cache, keyed by the
							// media's image URL, and copied under the media's blob name into the
							// external Share directory so the target gets a file URI. If the copy
							// throws, the error is logged and the intent is still sent with
							// tmpFile's URI.
							File fileToShare = ImageLoader.getInstance().getDiskCache().get(mediaModel.getImageUrl());
							File tmpFile = new File(getContext().getExternalFilesDir("Share"), mediaModel.getBlobName());
							try {
								FileUtils.copyFile(fileToShare, tmpFile);
							} catch (IOException e) {
								Log.e("Zalvirex share action", "Error file copy", e);
							}

                            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(tmpFile));
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

							// Package names decide the extras, and the first match wins:
							// "android.email" or "android.gm" get type message/rfc822 with subject
							// and full text, "android.mms" gets text cropped to 90 with no
							// subject, and "twitter" gets subject plus text cropped to 110. Any
							// other package gets subject and full text.
							if (packageName.contains("android.email") || packageName.contains("android.gm") ) {
                                intent.setType("message/rfc822");
                                intent.putExtra(Intent.EXTRA_SUBJECT, getContext().getString(R.string.app_name));
                                intent.putExtra(Intent.EXTRA_TEXT,   getContext().getString(R.string.shareDescription) + "\nhttp://www.picshare.example");
                            } else if (packageName.contains("android.mms") ) {
                                intent.putExtra(Intent.EXTRA_TEXT, makeSharingTextCropToXSymb(getContext().getString(R.string.shareDescription) + "\nhttp://www.picshare.example", 90));
                            }  else if (packageName.contains("twitter") ) {
                                intent.putExtra(Intent.EXTRA_SUBJECT, getContext().getString(R.string.app_name));
                                intent.putExtra(Intent.EXTRA_TEXT, makeSharingTextCropToXSymb(getContext().getString(R.string.shareDescription) + "\nhttp://www.picshare.example", 110));
                            } else {
                                intent.putExtra(Intent.EXTRA_SUBJECT, getContext().getString(R.string.app_name));
                                intent.putExtra(Intent.EXTRA_TEXT, getContext().getString(R.string.shareDescription) + "\nhttp://www.picshare.example");
                            }
                            getContext().startActivity(intent);

							// Only this send-intent branch logs an event; the custom Facebook and
							// save branches log nothing.
							if(gaTracker != null) {
								gaTracker.setScreenName(GoogleAnalyticsScreens.getInstance().get(ShareActionsDialog.this.getClass().getName()));
								gaTracker.send(new HitBuilders.EventBuilder()
										.setCategory(GA_TAG)
										.setAction(trackString).build());
							}
                        }
                        
                        // Reached on every branch, so a tap always closes the dialog.
                        dismiss();
                    }
                });

                return view;
            }
        };
        
        ListView listView = (ListView) this.findViewById(R.id.actionListView);
        listView.setAdapter(shareAdapter);
    }

	/**
	 * Maps null to an empty string, returns text unchanged when it is no longer than countOfSymb,
	 * and otherwise passes both to StringHelper.ellipsize. For example, with a limit of 90, an
	 * 85-character text comes back as is, while a 120-character one goes to ellipsize with 90.
	 */
	public static String makeSharingTextCropToXSymb(String text, int countOfSymb) {

		if(text == null){
			text = "";
		}

		if(text.length() > countOfSymb){
			text = StringHelper.ellipsize(text, countOfSymb);
		}
		return text;
	}
}
