package pro.mivivel.scarletsails;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.parse.ParseReset;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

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
        Field basket = GoodsBasket.class.getDeclaredField("sGoodsBasket");
        basket.setAccessible(true);
        basket.set(null, null);
    }

    /** Runs the main looper until the condition holds; Parse answers from background threads. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            Thread.sleep(20);
        }
        fail("timed out");
    }
}
