/*
 * Robolectric tests of the launch screen. It loads the city's settings from the backend into
 * SharedData and then starts Main. When the backend does not answer, it shows a toast and a retry
 * button that loads again once the backend is back. Both tests read the settings through the
 * application context, since the settings outlive the launch activity.
 */
package pro.mivivel.scarletsails;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.parse.ParseReset;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import pro.mivivel.scarletsails.activity.LaunchScreen;
import pro.mivivel.scarletsails.activity.Main;
import pro.mivivel.scarletsails.helpers.CityInfoHelper;
import pro.mivivel.scarletsails.helpers.SharedData;

public class LaunchTest extends AppTest {

    @Test
    public void loadsTheCityStoresItsSettingsAndOpensMain() throws Exception {
        final LaunchScreen launch = Robolectric.setupActivity(LaunchScreen.class);
        // Finishing marks the end of the background load, so the settings are read only after it.
        waitFor(() -> launch.isFinishing());
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("Самара", SharedData.getDefaults("city", context));
        assertEquals("руб.", SharedData.getDefaults("currency", context));
        assertEquals("scarletsails", SharedData.getDefaults("vkontakte", context));
        assertEquals("scarletsails", SharedData.getDefaults("instagram", context));
        assertEquals("500", SharedData.getDefaults("minimal", context));
        Intent next = shadowOf(launch).getNextStartedActivity();
        assertEquals(Main.class.getName(), next.getComponent().getClassName());

        // Each of these eleven keys has to be cleared. Each key is passed as the assertion
        // message, so a failure names it.
        CityInfoHelper.removeDefaults(context);
        for (String key : new String[]{"city", "currency", "text_1", "text_2", "site", "phone_1", "phone_2",
                "discount", "minimal", "vkontakte", "instagram"}) {
            assertNull(key, SharedData.getDefaults(key, context));
        }
    }

    @Test
    public void unreachableBackendShowsTheToastAndRetryLoadsOnceItAnswers() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Parse is pointed at a server that does not answer before the activity starts, so its
        // first load fails.
        ParseReset.initialize(context, "http://127.0.0.1:9/parse/");
        final LaunchScreen launch = Robolectric.setupActivity(LaunchScreen.class);
        final View retry = launch.findViewById(R.id.retry);
        waitFor(() -> retry.getVisibility() == View.VISIBLE);
        assertEquals("Нет интернет соединения", ShadowToast.getTextOfLatestToast());
        // The screen stays open and waits for a retry.
        assertFalse(launch.isFinishing());

        // Back to the app's own server, so the retry's load succeeds and the launch ends.
        ParseReset.initialize(context, context.getString(R.string.parse_server_url));
        retry.performClick();
        waitFor(() -> launch.isFinishing());
        assertEquals("Самара", SharedData.getDefaults("city", context));
    }
}
