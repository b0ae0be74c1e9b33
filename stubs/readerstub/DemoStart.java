/*
 * The start: plugs the reader stand-in in and launches MainActivity, the launcher, under Robolectric,
 * printing its entries; then taps its first entry and prints the entries of the DemoList that this
 * opened. Run it with: mvn -q test -Dtest=DemoStart
 */
package readerstub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;

import com.example.yoworfidreaderdemo.DemoList;
import com.example.yoworfidreaderdemo.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DemoStart
{
    @Test
    public void start()
    {
        Context app = RuntimeEnvironment.getApplication();
        SimulatedReader.plugIn(app);
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity home = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        ListView homeList = print("Home", home);
        shadowOf(homeList).performItemClick(0);
        Intent opened = shadowOf(home).getNextStartedActivity();
        print("DemoList", Robolectric.buildActivity(DemoList.class, opened).setup().get());
    }

    private static ListView print(String title, Activity screen)
    {
        ListView list = (ListView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        System.out.println(title + ":");
        for (int i = 0; i < list.getCount(); i++)
            System.out.println((i + 1) + ". " + list.getItemAtPosition(i));
        return list;
    }
}
