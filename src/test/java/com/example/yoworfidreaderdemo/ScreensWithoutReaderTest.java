/*
 * Checks the screens that need no reader, with no SimulatedReader plugged in. The launcher intent
 * opens MainActivity, whose nine entries start DemoList, Web with a From extra, or ClassImage. Web
 * loads a remote page and switches to a bundled asset when loading fails, and it loads nothing
 * without From. ClassImage opens on a LinearLayout.
 */
package com.example.yoworfidreaderdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScreensWithoutReaderTest
{
    @Test
    public void homeListOpensDemoListEachWebPageAndClassImage()
    {
        Context app = RuntimeEnvironment.getApplication();
        // The launch intent is resolved from the manifest's launcher entry, so this also checks
        // which activity the manifest names.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
        MainActivity home = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        ListView list = (ListView) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(9, list.getCount());
        for (int entry = 0; entry < 9; entry++)
        {
            shadowOf(list).performItemClick(entry);
            Intent started = shadowOf(home).getNextStartedActivity();
            // Position 0 opens DemoList, 8 opens ClassImage, and 1 to 7 open Web with From equal
            // to the position, for example From 3 for position 3. For the other screens
            // getIntExtra falls back to 0.
            Class<?> screen = entry == 0 ? DemoList.class : entry == 8 ? ClassImage.class : Web.class;
            assertEquals(screen.getName(), started.getComponent().getClassName());
            assertEquals(screen == Web.class ? entry : 0, started.getIntExtra("From", 0));
        }
    }

    @Test
    public void webLoadsTheRemotePageThenTheBundledOneOnError() throws Exception
    {
        Web web = Robolectric.buildActivity(Web.class, new Intent().putExtra("From", 1)).setup().get();
        WebView view = (WebView) web.findViewById(R.id.webv);
        assertEquals("http://www.cardreader.example/androidreader/class.html", shadowOf(view).getLastLoadedUrl());

        // -2 is WebViewClient.ERROR_HOST_LOOKUP; for From 1 the bundled page has the remote page's
        // file name.
        shadowOf(view).getWebViewClient().onReceivedError(view, -2, "host lookup", shadowOf(view).getLastLoadedUrl());
        assertEquals("file:///android_asset/class.html", shadowOf(view).getLastLoadedUrl());

        Web api = Robolectric.buildActivity(Web.class, new Intent().putExtra("From", 2)).setup().get();
        WebView apiView = (WebView) api.findViewById(R.id.webv);
        shadowOf(apiView).getWebViewClient().onReceivedError(apiView, -2, "host lookup", shadowOf(apiView).getLastLoadedUrl());
        // Strips the asset prefix and opens that asset; open throws if the page is not bundled,
        // which fails the test.
        String page = shadowOf(apiView).getLastLoadedUrl().substring("file:///android_asset/".length());
        api.getAssets().open(page).close();
    }

    @Test
    public void webWithoutFromLoadsNothing()
    {
        Web web = Robolectric.buildActivity(Web.class).setup().get();
        // A null last URL means loadUrl was never called.
        assertNull(shadowOf((WebView) web.findViewById(R.id.webv)).getLastLoadedUrl());
    }

    @Test
    public void classImageOpensOnItsLayout()
    {
        ClassImage screen = Robolectric.buildActivity(ClassImage.class).setup().get();
        assertTrue(((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0) instanceof LinearLayout);
    }
}
