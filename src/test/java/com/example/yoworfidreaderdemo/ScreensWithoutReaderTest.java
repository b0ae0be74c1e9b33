package com.example.yoworfidreaderdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreensWithoutReaderTest
{
    @Test
    public void webLoadsTheRemotePageThenTheBundledOneOnError()
    {
        Web web = Robolectric.buildActivity(Web.class, new Intent().putExtra("From", 1)).setup().get();
        WebView view = (WebView) web.findViewById(R.id.webv);
        assertEquals("http://www.cardreader.example/androidreader/class.html", shadowOf(view).getLastLoadedUrl());

        shadowOf(view).getWebViewClient().onReceivedError(view, -2, "host lookup", shadowOf(view).getLastLoadedUrl());
        assertEquals("file:///android_asset/class.html", shadowOf(view).getLastLoadedUrl());
    }

    @Test
    public void webWithoutFromLoadsNothing()
    {
        Web web = Robolectric.buildActivity(Web.class).setup().get();
        assertNull(shadowOf((WebView) web.findViewById(R.id.webv)).getLastLoadedUrl());
    }

    @Test
    public void classImageOpensOnItsLayout()
    {
        ClassImage screen = Robolectric.buildActivity(ClassImage.class).setup().get();
        assertTrue(((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0) instanceof LinearLayout);
    }
}
