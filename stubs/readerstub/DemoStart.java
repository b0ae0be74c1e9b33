/*
 * The start: plugs the reader stand-in in and launches DemoList, the launcher, under Robolectric,
 * printing the entries it shows. Run it with: mvn -q test -Dtest=DemoStart
 */
package readerstub;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;

import com.example.yoworfidreaderdemo.DemoList;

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
        SimulatedReader.plugIn(RuntimeEnvironment.getApplication());
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        DemoList demoList = Robolectric.buildActivity(DemoList.class, launcher).setup().get();
        ListView list = (ListView) ((ViewGroup) demoList.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < list.getCount(); i++)
            System.out.println((i + 1) + ". " + list.getItemAtPosition(i));
    }
}
