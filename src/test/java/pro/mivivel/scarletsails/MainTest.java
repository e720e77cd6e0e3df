/*
 * Robolectric tests of the main screen's drawer and its four screens (categories, stocks, delivery
 * and departments), plus the search path into GoodsActivity. Each test starts from startMain and
 * picks a screen through the drawer list with choose. It then reads the result from the fragment
 * that fills content_frame. Lists fill in the background, so the tests wait for rows before
 * asserting. Refreshable lists have to swap in a new adapter when pulled and, for a city with no
 * data, have to stay pullable.
 */
package pro.mivivel.scarletsails;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.ComponentName;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.ParseObject;
import com.parse.ParseQueryAdapter;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;

import pro.mivivel.scarletsails.activity.BasketActivity;
import pro.mivivel.scarletsails.activity.GoodsActivity;
import pro.mivivel.scarletsails.activity.Main;
import pro.mivivel.scarletsails.fragments.CategoriesFragment;
import pro.mivivel.scarletsails.fragments.DeliveryFragment;
import pro.mivivel.scarletsails.fragments.DepartmentsFragment;
import pro.mivivel.scarletsails.fragments.StocksFragment;
import pro.mivivel.scarletsails.helpers.Goods;
import pro.mivivel.scarletsails.helpers.SharedData;
import pro.mivivel.scarletsails.helpers.SwipeRefresh;
import pro.mivivel.scarletsails.singlets.GoodsBasket;

public class MainTest extends AppTest {

    private static Fragment shown(Main main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private static void choose(Main main, int position) {
        // The row view is passed as null and only the position is used. The looper is idled so the
        // fragment transaction is done before shown is read.
        main.mDrawerList.performItemClick(null, position, position);
        shadowOf(main.getMainLooper()).idle();
    }

    private static String title(Main main) {
        return ((TextView) main.findViewById(R.id.toolbar_title)).getText().toString();
    }

    private static View navigationButton(Toolbar toolbar) {
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            // The navigation icon is found as the toolbar's first ImageButton child.
            if (toolbar.getChildAt(i) instanceof ImageButton) return toolbar.getChildAt(i);
        }
        throw new AssertionError("no navigation button");
    }

    /** Robolectric draws no frames, so the drawer's settling is driven here as a frame would. */
    private static void drawerSettles(final Main main, final boolean open) throws Exception {
        waitFor(() -> {
            // Each poll advances the drawer's scroller one step, until its open state matches the
            // expected one.
            main.mDrawerLayout.computeScroll();
            return main.mDrawerLayout.isDrawerOpen(main.mDrawerList) == open;
        });
    }

    /** A list with no rows, as for a city that has none, can still be pulled to refresh. */
    private static void emptyListCanBePulled(Main main, int screen) throws Exception {
        // Switching the city before choosing makes the screen query a city with no rows.
        SharedData.setDefaults("city", "Нигде", main);
        choose(main, screen);
        final SwipeRefresh layout = (SwipeRefresh) main.findViewById(R.id.swipe_container);
        waitFor(() -> !layout.isRefreshing());
        // An empty list must not report that it can scroll up, since SwipeRefreshLayout would then
        // block the pull gesture.
        assertFalse(layout.canChildScrollUp());
    }

    @Test
    public void drawerShowsEachScreenWithItsTitle() throws Exception {
        Main main = startMain();
        // Categories is the start screen. It is shown with the dark toolbar while the regular
        // toolbar is hidden.
        assertTrue(shown(main) instanceof CategoriesFragment);
        Toolbar toolbar = (Toolbar) main.findViewById(R.id.toolbar);
        assertEquals(View.GONE, toolbar.getVisibility());
        // Four drawer entries: positions 0 to 3 are categories, stocks, delivery and departments,
        // as the checks below go.
        assertEquals(4, main.mDrawerList.getAdapter().getCount());

        navigationButton((Toolbar) main.findViewById(R.id.toolbar_dark)).performClick();
        drawerSettles(main, true);

        choose(main, 1);
        assertTrue(shown(main) instanceof StocksFragment);
        assertEquals("Акции", title(main));
        assertEquals(View.VISIBLE, toolbar.getVisibility());
        // Picking an entry also closes the drawer.
        drawerSettles(main, false);

        choose(main, 2);
        assertTrue(shown(main) instanceof DeliveryFragment);
        assertEquals("Доставка", title(main));
        choose(main, 3);
        assertTrue(shown(main) instanceof DepartmentsFragment);
        assertEquals("Филиалы", title(main));

        // On the other screens the drawer opens from the regular toolbar's button.
        navigationButton(toolbar).performClick();
        drawerSettles(main, true);
        choose(main, 0);
        assertTrue(shown(main) instanceof CategoriesFragment);
    }

    @Test
    public void categoriesOfTheCityOpenTheirGoodsAndTheBadgeFollowsTheBasket() throws Exception {
        Main main = startMain();
        final ListView list = (ListView) main.findViewById(android.R.id.list);
        waitForRows(list, 3);
        assertEquals(3, list.getAdapter().getCount());
        // Category names are shown in capitals, while the extra passed to GoodsActivity below is
        // lowercase.
        assertEquals(Arrays.asList("ПИЦЦА", "РОЛЛЫ", "НАПИТКИ"), shownTexts(list, R.id.categoryTitle));
        final ImageView image = (ImageView) list.getChildAt(0).findViewById(R.id.categoryImage);
        waitFor(() -> image.getDrawable() != null);

        list.performItemClick(list.getChildAt(1), 1, 1);
        Intent goods = shadowOf(main).getNextStartedActivity();
        assertEquals(GoodsActivity.class.getName(), goods.getComponent().getClassName());
        assertEquals("роллы", goods.getStringExtra("category"));

        TextView badge = (TextView) main.findViewById(R.id.actionbar_notifcation_textview);
        // With an empty basket the badge is hidden.
        assertEquals(View.INVISIBLE, badge.getVisibility());
        Goods one = new Goods();
        one.setId("x");
        GoodsBasket.get(main).addGoods(one);
        // The goods are added straight to the singleton, so the fragment's onResume is called by
        // hand to update the badge.
        shown(main).onResume();
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("1", badge.getText().toString());
        ((View) badge.getParent()).performClick();
        assertEquals(BasketActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void searchListsTheCityGoodsWhoseNameHoldsTheQuery() throws Exception {
        Main main = startMain();
        ActivityInfo info = main.getPackageManager().getActivityInfo(
                new ComponentName("pro.mivivel.scarletsails", GoodsActivity.class.getName()), PackageManager.GET_META_DATA);
        // This meta-data declares GoodsActivity searchable, which is what lets Android deliver
        // search intents to it.
        assertEquals(R.xml.searchable, info.metaData.getInt("android.app.searchable"));

        // Robolectric's SearchManager has no searchable info, so the search runs from the intent
        // that Android would deliver to the searchable activity.
        GoodsActivity found = search("филад");
        final ListView list = (ListView) found.findViewById(android.R.id.list);
        waitForRows(list, 1);
        assertEquals(Arrays.asList("Филадельфия"), shownTexts(list, R.id.goodsTitle));
        // The query itself becomes the title.
        assertEquals("филад", ((TextView) found.findViewById(R.id.toolbar_title)).getText().toString());

        // Goods of the other city are not found.
        final GoodsActivity none = search("тольят");
        // The empty view shows once the query finishes with no rows.
        waitFor(() -> none.findViewById(R.id.empty_view).getVisibility() == View.VISIBLE);
        assertFalse(((SwipeRefresh) none.findViewById(R.id.swipe_container)).canChildScrollUp());
    }

    private static GoodsActivity search(String query) {
        // Puts the query in SearchManager.QUERY of an ACTION_SEARCH intent; setup runs
        // GoodsActivity through resume.
        Intent intent = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query);
        return Robolectric.buildActivity(GoodsActivity.class, intent).setup().get();
    }

    @Test
    public void stocksOfTheCityNewestFirstAndRefresh() throws Exception {
        Main main = startMain();
        choose(main, 1);
        final ListView list = (ListView) main.findViewById(R.id.stocksList);
        waitForRows(list, 2);
        ListAdapter adapter = list.getAdapter();
        assertEquals(2, adapter.getCount());
        // Newest first: the first row's creation date is later than the second's.
        assertTrue(((ParseObject) adapter.getItem(0)).getCreatedAt().after(((ParseObject) adapter.getItem(1)).getCreatedAt()));
        final ImageView image = (ImageView) list.getChildAt(0).findViewById(R.id.stocksImage);
        waitFor(() -> image.getDrawable() != null);
        // The row, bound again to a stock without an image, drops the earlier picture.
        ((ParseQueryAdapter<ParseObject>) adapter).getItemView(ParseObject.create("Stock"), list.getChildAt(0), list);
        assertNull(image.getDrawable());

        pullToRefresh((android.support.v4.widget.SwipeRefreshLayout) main.findViewById(R.id.swipe_container));
        // Pulling installs a new adapter, which loads the two rows again.
        assertNotSame(adapter, list.getAdapter());
        waitForRows(list, 2);
        // The empty check comes last because it changes the city setting.
        emptyListCanBePulled(main, 1);
    }

    @Test
    public void deliveryShowsTheCityTermsAndDialsItsPhones() throws Exception {
        Main main = startMain();
        choose(main, 2);
        assertEquals("Доставка по городу Самара бесплатна от 500 руб.", ((TextView) main.findViewById(R.id.text_1)).getText().toString());
        assertEquals("Ежедневно с 10:00 до 23:00", ((TextView) main.findViewById(R.id.text_2)).getText().toString());
        assertEquals("+7 846 200-00-02", ((TextView) main.findViewById(R.id.phone_2)).getText().toString());
        // Each phone layout starts a dial intent whose tel: data carries that phone. The first
        // phone is checked only through its intent.
        main.findViewById(R.id.layout_telephone_1).performClick();
        Intent dial = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals(Uri.parse("tel:+7 846 200-00-01"), dial.getData());
        main.findViewById(R.id.layout_telephone_2).performClick();
        assertEquals(Uri.parse("tel:+7 846 200-00-02"), shadowOf(main).getNextStartedActivity().getData());
    }

    @Test
    public void departmentsOfTheCityOldestFirstAndRefresh() throws Exception {
        Main main = startMain();
        choose(main, 3);
        final ListView list = (ListView) main.findViewById(android.R.id.list);
        waitForRows(list, 2);
        assertEquals(2, list.getAdapter().getCount());
        // Rows come in the asserted order, with each title and address at the same position.
        assertEquals(Arrays.asList("На Ленинградской", "На Московском"), shownTexts(list, R.id.title));
        assertEquals(Arrays.asList("ул. Ленинградская, 1", "Московское шоссе, 2"), shownTexts(list, R.id.description));
        ListAdapter adapter = list.getAdapter();
        pullToRefresh((android.support.v4.widget.SwipeRefreshLayout) main.findViewById(R.id.swipe_container));
        assertNotSame(adapter, list.getAdapter());
        waitForRows(list, 2);
        // After the reload the refresh indicator is turned off.
        assertFalse(((android.support.v4.widget.SwipeRefreshLayout) main.findViewById(R.id.swipe_container)).isRefreshing());
        emptyListCanBePulled(main, 3);
    }
}
