package com.zalvirex.app.enums;

import com.zalvirex.app.activities.AboutActivity;
import com.zalvirex.app.activities.CommentsImageActivity;
import com.zalvirex.app.activities.ContactUsActivity;
import com.zalvirex.app.activities.CreateNewGroupActivity;
import com.zalvirex.app.activities.FullImageActivity;
import com.zalvirex.app.activities.FullMapSelectGroupLocationActivity;
import com.zalvirex.app.activities.FullMapViewAllGroupsActivity;
import com.zalvirex.app.activities.GroupDetailActivity;
import com.zalvirex.app.activities.ZalvirexMainActivity;
import com.zalvirex.app.activities.ZalvirexSplashActivity;
import com.zalvirex.app.activities.JoinOrCreateGroupActivity;
import com.zalvirex.app.activities.LoginActivity;
import com.zalvirex.app.activities.RegisterActivity;
import com.zalvirex.app.activities.RegisterDetailActivity;
import com.zalvirex.app.dialogs.ReportCommentDialog;
import com.zalvirex.app.dialogs.ReportDialog;
import com.zalvirex.app.dialogs.ShareActionsDialog;
import com.zalvirex.app.dialogs.SignInDialog;
import com.zalvirex.app.dialogs.VersionDialog;

import java.util.HashMap;

/**
 * Maps class names to the screen names reported to Google Analytics.
 */
public class GoogleAnalyticsScreens {
	
	// this is where the singleton instance is kept
	private static GoogleAnalyticsScreens singleton = null;
	// this is the hash map
	private HashMap<String, String> mapOfClasses;
	
	
	/**
	 * Static method for singleton
	 */
	public static synchronized GoogleAnalyticsScreens getInstance() {
		// Synchronized so that two threads cannot both see null and build separate instances. The
		// shared instance always comes from the no-argument constructor, so it starts with the
		// built-in table.
		if (singleton == null) {
			singleton = new GoogleAnalyticsScreens();
		}
		return singleton;
	}
	
	/**
	 * Instantiates a new GoogleAnalyticsScreens object.
	 * @param mapOfClasses the map of classes
	 */
	public GoogleAnalyticsScreens(HashMap<String, String> mapOfClasses) {
		// The given map is kept by reference, so later changes the caller makes to it show through
		// here. Passing null leaves put and get returning null.
		this.mapOfClasses = mapOfClasses;
	}	
	
	/**
	 * Instantiates a new GoogleAnalyticsScreens object.
	 */
	public GoogleAnalyticsScreens() {
		// Fills the built-in class-to-screen table.
		initMapOfClasses();
	}
	
	/**
	 * Gets the map of classes.
	 *
	 * @return the map of classes
	 */
	public HashMap<String, String> getMapOfClasses() {
		return mapOfClasses;
	}

	/**
	 * Sets the map of classes.
	 *
	 * @param mapOfClasses the map of classes
	 */
	public void setMapOfClasses(HashMap<String, String> mapOfClasses) {
		this.mapOfClasses = mapOfClasses;
	}
	
	/**
	 * put the key value pair in map.
	 *
	 * @param key : Class name
	 * @param values : Screen name
	 * @return the string
	 */
	public String put(String key, String values) {
		// With no map set, nothing is stored and null is returned, the same result as a class with
		// no previous entry.
		if(mapOfClasses != null) {
			// Returns the screen name this class had before, or null if it had none.
			return mapOfClasses.put(key, values);
		}
		return null;
	}
	
	/**
	 * Gets the key .
	 *
	 * @param key the key
	 * @return the string
	 */
	public String get(String key) {
		// A missing map and an unknown class both give null.
		if(mapOfClasses != null) {
			return mapOfClasses.get(key);
		}
		return null;
	}
	
	/**
	 * Inits the map of classes.
	 */
	public void initMapOfClasses(){
		// Replaces any existing map rather than adding to it. Keys come from getName(), so lookups
		// must use the fully qualified name, e.g. "com.zalvirex.app.activities.AboutActivity", not
		// getSimpleName().
		mapOfClasses = new HashMap<>();
		mapOfClasses.put(CreateNewGroupActivity.class.getName(), "ZalvirexAndroid Create Group Screen");
		mapOfClasses.put(CommentsImageActivity.class.getName(), "ZalvirexAndroid Comments For Image Screen");
		mapOfClasses.put(FullImageActivity.class.getName(), "ZalvirexAndroid Full Image Screen");
		mapOfClasses.put(FullMapSelectGroupLocationActivity.class.getName(), "ZalvirexAndroid Full Map Select Group Screen");
		mapOfClasses.put(FullMapViewAllGroupsActivity.class.getName(), "ZalvirexAndroid Full Map View All Groups Screen");
		mapOfClasses.put(JoinOrCreateGroupActivity.class.getName(), "ZalvirexAndroid Join Or Create A Group Screen");
		mapOfClasses.put(AboutActivity.class.getName(), "ZalvirexAndroid About Screen");
		mapOfClasses.put(ContactUsActivity.class.getName(), "ZalvirexAndroid Contact Us Screen");
		mapOfClasses.put(ZalvirexSplashActivity.class.getName(), "ZalvirexAndroid Splash Screen");
		mapOfClasses.put(LoginActivity.class.getName(), "ZalvirexAndroid Login Screen");
		mapOfClasses.put(RegisterActivity.class.getName(), "ZalvirexAndroid RegisterActivity Screen");
		mapOfClasses.put(RegisterDetailActivity.class.getName(), "ZalvirexAndroid Register Detail With Terms Screen");
		mapOfClasses.put(GroupDetailActivity.class.getName(), "ZalvirexAndroid Group Detail With Images Screen");
		mapOfClasses.put(ZalvirexMainActivity.class.getName(), "ZalvirexAndroid Group List Main Screen");
		mapOfClasses.put(ReportCommentDialog.class.getName(), "ZalvirexAndroid Report Comment Screen");
		mapOfClasses.put(ReportDialog.class.getName(), "ZalvirexAndroid Report Image Screen");
		mapOfClasses.put(ShareActionsDialog.class.getName(), "ZalvirexAndroid Share Action Screen");
		mapOfClasses.put(VersionDialog.class.getName(), "ZalvirexAndroid Version Screen");
		mapOfClasses.put(SignInDialog.class.getName(), "ZalvirexAndroid Sign In Dialog");
		
	}
}
