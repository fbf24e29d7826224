package brasanex.wargame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsOnTheScanScreen() {
        // Background requests are held back: no server answers in this test.
        ShadowPausedAsyncTask.overrideExecutor(new PausedExecutorService());
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        assertEquals(View.VISIBLE, activity.findViewById(R.id.scanLayout).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.tagLayout).getVisibility());
        for (int id : new int[] {R.id.map_list, R.id.scanText, R.id.actionList, R.id.resetButton,
                R.id.openText, R.id.sendButton}) {
            assertNotNull(activity.findViewById(id));
        }
    }
}
