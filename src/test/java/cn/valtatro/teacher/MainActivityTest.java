package cn.valtatro.teacher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startLoadsTheStartPageAndOffersTheBrowserWithoutTheBridge() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup root = (ViewGroup) activity.findViewById(android.R.id.content);
        ViewGroup base = (ViewGroup) root.getChildAt(0);
        android.webkit.WebView webView = (android.webkit.WebView) base.getChildAt(0);
        assertEquals(BuildConfig.START_URL, Shadows.shadowOf(webView).getLastLoadedUrl());
        assertEquals(View.GONE, base.getChildAt(2).getVisibility());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        Button notice = (Button) base.getChildAt(3);
        System.out.println("Loaded " + Shadows.shadowOf(webView).getLastLoadedUrl()
                + "; shows the WebView and the notice \"" + notice.getText() + "\"");

        notice.performClick();
        Intent browser = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(BuildConfig.START_URL, browser.getDataString());
        assertTrue(browser.hasCategory(Intent.CATEGORY_BROWSABLE));
    }
}
