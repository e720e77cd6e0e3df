/*
 * Smoke-tests app start-up: the launch screen is set up and polled until it either finishes or
 * shows its retry view. On finishing, the intent it started is replayed to build Main. Main is
 * then polled until its list has rows, and its first drawer item, basket badge and row titles are
 * printed.
 */
package pro.mivivel.scarletsails;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import pro.mivivel.scarletsails.activity.LaunchScreen;
import pro.mivivel.scarletsails.activity.Main;

/**
 * The README's start: Robolectric plays the host only. It creates the Application from the
 * manifest, starts LaunchScreen, follows it to Main and prints what each screen shows.
 * Run with: mvn -q test -Dtest=StartApp
 */
public class StartApp extends AppTest {

    @Test
    public void start() throws Exception {
        final LaunchScreen launch = Robolectric.setupActivity(LaunchScreen.class);
        System.out.println("LaunchScreen: loading the city");
        // Either outcome ends the wait: finishing is taken as having moved on to Main, while a
        // visible retry view means loading failed.
        waitFor(() -> launch.isFinishing() || launch.findViewById(R.id.retry).getVisibility() == View.VISIBLE);
        if (!launch.isFinishing()) {
            // Returning without an assertion lets the test pass offline.
            System.out.println("LaunchScreen: no connection, retry shown");
            return;
        }
        // Replaying the exact intent keeps any extras LaunchScreen put on it.
        Intent next = shadowOf(launch).getNextStartedActivity();
        final Main main = Robolectric.buildActivity(Main.class, next).setup().get();
        final ListView list = (ListView) main.findViewById(android.R.id.list);
        // Requiring child views as well as adapter items waits for layout, so the title loop below
        // has rows to read.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0 && list.getChildCount() > 0);
        TextView badge = (TextView) main.findViewById(R.id.actionbar_notifcation_textview);
        // A hidden badge is reported as an empty basket.
        System.out.println("Main: " + main.getResources().getStringArray(R.array.drawer_items)[0] + " (basket: "
                + (badge.getVisibility() == View.VISIBLE ? badge.getText() : "empty") + ")");
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = (TextView) list.getChildAt(i).findViewById(R.id.categoryTitle);
            // Rows without a categoryTitle view are skipped.
            if (title != null) System.out.println("  " + title.getText());
        }
    }
}
