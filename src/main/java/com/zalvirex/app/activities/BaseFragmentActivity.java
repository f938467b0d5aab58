/*
 * Base for screens that show one fragment under a header and a back button. onCreate inflates the
 * shared layout, applies the app typeface to the header and makes the back button finish the
 * activity. Subclasses then set the title and put their fragment into content_frame, and analytics
 * tracking is inherited.
 */
package com.zalvirex.app.activities;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvirex.app.R;
import com.zalvirex.app.utils.FontUtil;

public class BaseFragmentActivity extends BaseTrackedFragmentActivity{

	protected TextView headerTextView;
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.default_fragment_activity);
	    
	    headerTextView = (TextView)findViewById(R.id.headerTextView);
	    headerTextView.setTypeface(FontUtil.getInstance().getTypeface());
	    
	    ImageView backButton = (ImageView)findViewById(R.id.backButton);
	    backButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	/**
	 * Only valid after super.onCreate, because headerTextView is assigned there.
	 */
	public void setHeader(String header) {
		headerTextView.setText(header);
	}
	
	/**
	 * Same as the String version, but takes a string resource id.
	 */
	public void setHeader(int headerRes) {
		headerTextView.setText(headerRes);
	}
}
