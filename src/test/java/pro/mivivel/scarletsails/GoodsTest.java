/*
 * Robolectric tests that walk the goods screens against the backend: the pizza category's paged
 * list, the detail screen's counter and cart button, the toppings dialog that recomputes its
 * total, and the Parcel round trip of a goods item. Each test first calls openPizza, which sets
 * the activity and list fields that every helper below reads. Basket state is checked through the
 * GoodsBasket singleton. Work posted to the main looper is flushed by idling it before views are
 * read, and background loads are awaited with waitFor or waitForRows.
 */
package pro.mivivel.scarletsails;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.ParseObject;
import com.parse.ParseReset;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import pro.mivivel.scarletsails.activity.BasketActivity;
import pro.mivivel.scarletsails.activity.GoodsActivity;
import pro.mivivel.scarletsails.fragments.DetailGoodsFragment;
import pro.mivivel.scarletsails.fragments.ModificatorFragment;
import pro.mivivel.scarletsails.helpers.Goods;
import pro.mivivel.scarletsails.singlets.GoodsBasket;

public class GoodsTest extends AppTest {

    /**
     * Set by openPizza; the helpers read these fields, so openPizza has to run first in each test.
     */
    private GoodsActivity activity;
    private ListView list;

    /** From the start to the categories, then the goods of "пицца" as a tap on it opens them. */
    private void openPizza() throws Exception {
        startMain();
        activity = Robolectric.buildActivity(GoodsActivity.class,
                new Intent().putExtra("category", "пицца")).setup().get();
        list = (ListView) activity.findViewById(android.R.id.list);
        // The query runs in the background, so this blocks until the first page's 25 rows exist.
        waitForRows(list, 25);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private String basketBadge() {
        // Runs the tasks posted to the main looper first, so the badge text read is the one set
        // after the last basket change.
        shadowOf(activity.getMainLooper()).idle();
        return text(R.id.actionbar_notifcation_textview);
    }

    /** Opens the detail of the row at the position, as a tap does. */
    private DetailGoodsFragment openDetail(int position) {
        // The id argument repeats the position. The detail fragment is then looked up in
        // goods_container.
        list.performItemClick(list.getChildAt(position), position, position);
        shadowOf(activity.getMainLooper()).idle();
        return (DetailGoodsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.goods_container);
    }

    @Test
    public void listPagesAddsToTheBasketAndRefreshes() throws Exception {
        openPizza();
        assertEquals("пицца", text(R.id.toolbar_title));
        // 25 goods and the next-page row.
        assertEquals(26, list.getAdapter().getCount());
        // Rows show the name with a capital first letter, while the stored name stays lowercase,
        // as the check on item 29 shows.
        assertEquals("Пицца 1", shownTexts(list, R.id.goodsTitle).get(0));
        assertEquals("310 руб.", shownTexts(list, R.id.goodsPrice).get(0));
        final ImageView image = (ImageView) list.getChildAt(0).findViewById(R.id.goodsImage);
        // The picture loads asynchronously, so only its arrival is awaited.
        waitFor(() -> image.getDrawable() != null);

        // Selecting the next-page row loads the rest: 25 + 5 = 30 goods. With no further page the
        // extra row is gone, so item 29 is the last goods.
        list.setSelection(25);
        waitFor(() -> list.getAdapter().getCount() == 30);
        assertEquals("пицца 30", ((ParseObject) list.getAdapter().getItem(29)).getString("name"));

        View cart = list.getChildAt(0).findViewById(R.id.cart);
        // The id of the first shown row, whose cart icon is clicked, so the basket entry can be
        // looked up by it.
        String id = ((ParseObject) list.getAdapter().getItem(list.getFirstVisiblePosition())).getObjectId();
        cart.performClick();
        assertEquals(1, GoodsBasket.get(activity).getGoodsById(id).getCount());
        assertEquals("1", basketBadge());
        ((View) activity.findViewById(R.id.actionbar_notifcation_textview).getParent()).performClick();
        // The click on the badge's parent just above starts the basket activity.
        assertEquals(BasketActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        cart.performClick();
        assertEquals(2, GoodsBasket.get(activity).getGoodsById(id).getCount());
        // The second click raises the count of the same entry instead of adding a new one, so the
        // basket still holds one entry.
        assertEquals(1, GoodsBasket.get(activity).getSize());

        ListAdapter adapter = list.getAdapter();
        pullToRefresh((SwipeRefreshLayout) activity.findViewById(R.id.swipe_container));
        // A refresh installs a new adapter, and the first page then loads again.
        assertNotSame(adapter, list.getAdapter());
        waitForRows(list, 25);
    }

    @Test
    public void detailPicksACountAddsItAndBackReturnsToTheList() throws Exception {
        openPizza();
        openDetail(3);
        // Row 3 is the fourth goods, so the title is the capitalised name of "пицца 4".
        assertEquals("Пицца 4", text(R.id.toolbar_title));
        assertEquals("Пицца номер 4", text(R.id.detailDescription));
        assertEquals("340 руб.", text(R.id.detailPrice));
        final ImageView image = (ImageView) activity.findViewById(R.id.detailImage);
        waitFor(() -> image.getDrawable() != null);

        View plus = activity.findViewById(R.id.detailPlus);
        View minus = activity.findViewById(R.id.detailMinus);
        // The counter starts at 1 and does not go below it. The next three clicks take it 1 → 2 →
        // 3 → 2.
        minus.performClick();
        assertEquals("1", text(R.id.detailCount));
        plus.performClick();
        plus.performClick();
        minus.performClick();
        assertEquals("2", text(R.id.detailCount));
        plus.performClick();
        // From 3, a long click on minus sets the count back to 1.
        minus.performLongClick();
        assertEquals("1", text(R.id.detailCount));
        plus.performClick();

        // Here the cart button adds at once, with no toppings dialog as the first pizza gets in
        // the tests below.
        activity.findViewById(R.id.detailCart).performClick();
        Goods inBasket = GoodsBasket.get(activity).getGoods().get(0);
        assertEquals("пицца 4", inBasket.getName());
        assertEquals(2, inBasket.getCount());
        // After adding, the counter resets to 1, and the next click adds just that one: 2 + 1 = 3.
        assertEquals("1", text(R.id.detailCount));
        assertEquals("1", basketBadge());
        activity.findViewById(R.id.detailCart).performClick();
        assertEquals(3, GoodsBasket.get(activity).getGoods().get(0).getCount());

        // Back pops the detail off the back stack, leaving the list visible and the category title
        // restored.
        activity.onBackPressed();
        shadowOf(activity.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.goods_container).isVisible());
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
        assertEquals("пицца", text(R.id.toolbar_title));
    }

    @Test
    public void toppingsChangeThePriceAndGoToTheBasketWithTheGoods() throws Exception {
        openPizza();
        openDetail(0);
        // For the first pizza the cart button opens the toppings dialog instead of adding.
        activity.findViewById(R.id.detailCart).performClick();
        shadowOf(activity.getMainLooper()).idle();
        ModificatorFragment dialog = (ModificatorFragment) activity.getSupportFragmentManager().findFragmentByTag("MyDialogFragment");
        final ListView toppings = (ListView) dialog.getView().findViewById(R.id.list);
        // Four rows, with the two toppings at children 1 and 2, as they are read below.
        waitForRows(toppings, 4);
        // The toppings are fetched in the background, then shown.
        waitFor(() -> shownTexts(toppings, R.id.modificator_title).equals(Arrays.asList("Сыр", "Бекон")));
        assertEquals(Arrays.asList("50руб.", "70руб."), shownTexts(toppings, R.id.modificator_price));
        TextView total = (TextView) dialog.getView().findViewById(R.id.modificator_total);
        // The total starts at the base price for a count of 1.
        assertEquals("310 руб.", total.getText().toString());

        View cheese = toppings.getChildAt(1).findViewById(R.id.modificator_checked);
        View bacon = toppings.getChildAt(2).findViewById(R.id.modificator_checked);
        cheese.performClick();
        // Totals are (base + checked toppings) × count: 310 + 50 = 360, then × 2 = 720, with bacon
        // 2 × (310 + 50 + 70) = 860, and with cheese off 2 × 380 = 760.
        assertEquals("360 руб.", total.getText().toString());
        dialog.getView().findViewById(R.id.Plus).performClick();
        assertEquals("720 руб.", total.getText().toString());
        bacon.performClick();
        assertEquals("860 руб.", total.getText().toString());
        cheese.performClick();
        assertEquals("760 руб.", total.getText().toString());

        dialog.getView().findViewById(R.id.modificator_add).performClick();
        shadowOf(activity.getMainLooper()).idle();
        Goods goods = GoodsBasket.get(activity).getGoods().get(0);
        assertEquals(2, goods.getCount());
        // The basket stores the unit price with toppings, 310 + 70 = 380, and keeps the topping by
        // its lowercase title, with one modificator id.
        assertEquals("380", goods.getPrice());
        assertEquals(Collections.singletonList("бекон"), goods.getCheckedItems());
        assertEquals(1, goods.getModificatorIds().size());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("MyDialogFragment"));
        // The entry read after restartBasket has to keep the price, the checked items and the
        // modificator ids.
        restartBasket();
        Goods saved = GoodsBasket.get(activity).getGoods().get(0);
        assertEquals("380", saved.getPrice());
        assertEquals(goods.getCheckedItems(), saved.getCheckedItems());
        assertEquals(goods.getModificatorIds(), saved.getModificatorIds());

        // Again, for goods already in the basket: the dialog starts from the basket's entry.
        activity.findViewById(R.id.detailCart).performClick();
        shadowOf(activity.getMainLooper()).idle();
        // This dialog has a different tag from the first one. Its counter and total come from the
        // basket entry: 2 and 2 × 380 = 760.
        Fragment again = activity.getSupportFragmentManager().findFragmentByTag("consist");
        assertEquals("2", ((TextView) again.getView().findViewById(R.id.Count)).getText().toString());
        assertEquals("760 руб.", ((TextView) again.getView().findViewById(R.id.modificator_total)).getText().toString());
    }

    @Test
    public void toppingsThatCannotBeFetchedStayHiddenAndTheGoodsGoToTheBasket() throws Exception {
        openPizza();
        openDetail(0);
        // Parse is pointed at a server that does not answer before the dialog opens, so the
        // toppings fetch started by the click fails.
        ParseReset.initialize(activity, "http://127.0.0.1:9/parse/");
        activity.findViewById(R.id.detailCart).performClick();
        shadowOf(activity.getMainLooper()).idle();
        View dialog = activity.getSupportFragmentManager().findFragmentByTag("MyDialogFragment").getView();
        ListView toppings = (ListView) dialog.findViewById(R.id.list);
        waitForRows(toppings, 4);
        Thread.sleep(1000); // the fetch fails meanwhile
        shadowOf(activity.getMainLooper()).idle();
        // After the failed fetch the topping rows stay invisible. The add button still works and
        // adds a count of 1.
        assertEquals(View.INVISIBLE, toppings.getChildAt(1).getVisibility());
        dialog.findViewById(R.id.modificator_add).performClick();
        assertEquals(1, GoodsBasket.get(activity).getGoods().get(0).getCount());
    }

    @Test
    public void goodsWithToppingsTravelInAParcel() throws Exception {
        openPizza();
        DetailGoodsFragment detail = openDetail(0);
        // The goods reach the detail as a Parcelable argument under goods_detail.
        Goods goods = detail.getArguments().getParcelable("goods_detail");
        goods.setCheckedItems(new ArrayList<>(Collections.singletonList("сыр")));
        Parcel parcel = Parcel.obtain();
        // Writes the whole arguments Bundle to the parcel and reads it back as a new Bundle, as
        // happens when fragment state is saved.
        detail.getArguments().writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Bundle arguments = Bundle.CREATOR.createFromParcel(parcel);
        // The unparcelled Bundle needs the app's class loader to rebuild the Goods instance.
        arguments.setClassLoader(Goods.class.getClassLoader());
        Goods back = arguments.getParcelable("goods_detail");
        assertEquals(goods.getId(), back.getId());
        assertEquals("пицца 1", back.getName());
        assertEquals("310", back.getPrice());
        assertEquals(goods.getUrl(), back.getUrl());
        assertEquals(Collections.singletonList("сыр"), back.getCheckedItems());
        assertEquals(2, back.getToppings().size());
        // The toppings come back as pointers, which the dialog fetches.
        assertEquals(goods.getToppings().get(1).getObjectId(), back.getToppings().get(1).getObjectId());
        // fetchIfNeeded loads the second topping's fields, whose title is бекон.
        assertEquals("бекон", back.getToppings().get(1).fetchIfNeeded().getString("title"));
    }
}
