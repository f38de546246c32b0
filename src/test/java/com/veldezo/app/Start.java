package com.veldezo.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/**
 * The start: Robolectric, the app's host here, opens LauncherActivity from the launcher intent, or
 * from the link given as -Dlink=..., through create, start and resume, and prints what the WebView
 * loaded and the JavaScript the app last sent to the page. Not part of the default test run:
 * mvn -q test -Dtest=Start [-Dlink=veldezo://oauth-return?t=TOKEN]
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() {
        String link = System.getProperty("link", "");
        Intent intent = link.isEmpty()
                ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        intent.setClass(RuntimeEnvironment.getApplication(), LauncherActivity.class);

        LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class, intent)
                .create().start().resume().get();
        ShadowLooper.idleMainLooper();

        ViewGroup content = activity.findViewById(android.R.id.content);
        ShadowWebView page = shadowOf((WebView) content.getChildAt(0));
        System.out.println("loaded: " + page.getLastLoadedUrl());
        System.out.println("javascript: " + page.getLastEvaluatedJavascript());
    }
}
