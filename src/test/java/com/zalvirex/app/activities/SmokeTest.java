package com.zalvirex.app.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.zalvirex.app.AppTestBase;
import com.zalvirex.app.R;
import com.zalvirex.app.preferenceutils.ZalvirexPreferenceUtils;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SmokeTest extends AppTestBase {
    @Test
    public void splashGetStartedOpensMain() {
        ZalvirexSplashActivity a = Robolectric.buildActivity(ZalvirexSplashActivity.class).setup().get();
        waitFor(() -> ZalvirexPreferenceUtils.getVersionChecked(a));
        a.findViewById(R.id.getStartedButton).performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(ZalvirexMainActivity.class.getName(), next.getComponent().getClassName());
    }
}
