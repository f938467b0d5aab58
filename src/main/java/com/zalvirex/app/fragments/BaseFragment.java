package com.zalvirex.app.fragments;

import android.app.Activity;
import android.support.v4.app.Fragment;

/**
 * Fragment that keeps the activity it is attached to.
 */
public class BaseFragment extends Fragment {

	/** The attached activity, null when detached. */
	private Activity attachedActivity;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		attachedActivity = activity;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		attachedActivity = null;
	}

	/**
	 * @return the activity this fragment is attached to, or null after onDetach
	 */
	public Activity getAttachedActivity() {
		return attachedActivity;
	}
}
