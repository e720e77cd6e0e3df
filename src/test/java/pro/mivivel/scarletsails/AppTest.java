package pro.mivivel.scarletsails;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.ParseReset;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import pro.mivivel.scarletsails.activity.LaunchScreen;
import pro.mivivel.scarletsails.activity.Main;
import pro.mivivel.scarletsails.singlets.GoodsBasket;

/**
 * Base of the tests, which run the app against the backend stand-in. Parse's set-up and the
 * basket singleton are static and would outlive a test's Application, so each test clears them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    @After
    public void clearStatics() throws Exception {
        ParseReset.destroy();
        restartBasket();
    }

    /** Drops the basket singleton, as a restart of the app does; the next get loads goods.json. */
    public static void restartBasket() throws Exception {
        Field basket = GoodsBasket.class.getDeclaredField("sGoodsBasket");
        basket.setAccessible(true);
        basket.set(null, null);
    }

    /** Runs the app from its start, LaunchScreen, to Main, as the host does. */
    public static Main startMain() throws Exception {
        final LaunchScreen launch = Robolectric.setupActivity(LaunchScreen.class);
        waitFor(launch::isFinishing);
        return Robolectric.buildActivity(Main.class, shadowOf(launch).getNextStartedActivity()).setup().get();
    }

    /** Waits until the list's adapter holds at least the given number of rows and shows them. */
    public static void waitForRows(final ListView list, final int rows) throws Exception {
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() >= rows && list.getChildCount() > 0);
    }

    /** Texts of the given view in each row the list shows. */
    public static List<String> shownTexts(ListView list, int id) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = (TextView) list.getChildAt(i).findViewById(id);
            if (text != null) texts.add(text.getText().toString());
        }
        return texts;
    }

    /** Pulls to refresh as the user's gesture would end: the layout's listener is told. */
    public static void pullToRefresh(SwipeRefreshLayout layout) throws Exception {
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }

    /** Runs the main looper until the condition holds; Parse answers from background threads. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.call()) return;
            Thread.sleep(20);
        }
        fail("timed out");
    }
}
