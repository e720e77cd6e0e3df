/*
 * Drives BasketActivity the way a user reaches it: goods fetched from the backend's Item class are
 * added to GoodsBasket on Main, the badge is tapped, and the started intent builds the basket
 * screen. The list's child 0 is a header holding the sum, discount and total, and the goods rows
 * follow from child 1. The last child is the ordering footer, so row, header and swipe index into
 * the list's children with that layout in mind. Assertions read both the screen and goods.json, to
 * check that each change reaches the file.
 */
package pro.mivivel.scarletsails;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.SystemClock;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import pro.mivivel.scarletsails.activity.BasketActivity;
import pro.mivivel.scarletsails.activity.Main;
import pro.mivivel.scarletsails.activity.OrderActivity;
import pro.mivivel.scarletsails.helpers.Goods;
import pro.mivivel.scarletsails.helpers.GoodsJSONSerializer;
import pro.mivivel.scarletsails.helpers.SharedData;
import pro.mivivel.scarletsails.singlets.GoodsBasket;

public class BasketTest extends AppTest {

    private BasketActivity activity;
    private ListView list;

    /** Basket goods made from the backend's Item, as the goods screens make them. */
    static Goods goods(String name, int count) throws Exception {
        // A blocking query on the Item class; getFirst throws when no item has this name, which
        // fails the test.
        ParseObject item = ParseQuery.getQuery("Item").whereEqualTo("name", name).getFirst();
        // Only id, name, price and count are set, so description, url and toppings stay null.
        Goods goods = new Goods();
        goods.setId(item.getObjectId());
        goods.setName(name);
        goods.setPrice(item.getString("price"));
        goods.setCount(count);
        return goods;
    }

    /** From the start, with these goods in the basket, to the basket through the badge. */
    static BasketActivity basketFromTheStart(Goods... goods) throws Exception {
        Main main = startMain();
        for (Goods g : goods) GoodsBasket.get(main).addGoods(g);
        // The fragment's onResume is called directly, since the goods were added without any
        // lifecycle change on Main.
        main.getSupportFragmentManager().findFragmentById(R.id.content_frame).onResume();
        ((View) main.findViewById(R.id.actionbar_notifcation_textview).getParent()).performClick();
        // The tap above goes to the badge's parent, the action view that carries the click
        // listener. The intent it started is built into the basket screen here, and idling the
        // looper lets posted work finish.
        BasketActivity basket = Robolectric.buildActivity(BasketActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        shadowOf(basket.getMainLooper()).idle();
        return basket;
    }

    private void openBasket(Goods... goods) throws Exception {
        activity = basketFromTheStart(goods);
        list = (ListView) activity.findViewById(android.R.id.list);
    }

    /** What goods.json holds. */
    private ArrayList<Goods> saved() throws Exception {
        return new GoodsJSONSerializer(activity, "goods.json").loadGoods();
    }

    private String header(int id) {
        // Child 0 is the header row with the sum, discount and total texts.
        return ((TextView) list.getChildAt(0).findViewById(id)).getText().toString();
    }

    private View row(int position, int id) {
        // Positions count list children, so 1 is the first goods row, after the header.
        return list.getChildAt(position).findViewById(id);
    }

    /** A horizontal swipe made of touch events, from the middle of the row at the position. */
    private void swipe(int position, float distance) throws Exception {
        View row = list.getChildAt(position);
        int[] at = new int[2];
        row.getLocationOnScreen(at);
        float x = at[0] + row.getWidth() / 4f;
        float y = at[1] + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten moves 200 ms apart spread the distance over two seconds, keeping the finger's speed
        // low.
        for (int step = 1; step <= 10; step++) {
            list.dispatchTouchEvent(MotionEvent.obtain(down, down + step * 200, MotionEvent.ACTION_MOVE, x + distance * step / 10, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(down, down + 2200, MotionEvent.ACTION_UP, x + distance, y, 0));
        // One second of looper time lets the slide-out and collapse animations end, so onDismiss
        // has run before the asserts.
        shadowOf(activity.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
    }

    @Test
    public void rowsCountsAndTotalsWithTheDiscount() throws Exception {
        // Prices are 310 and 350: 2 × 310 + 350 = 970, and 10 % off gives 873.
        openBasket(goods("пицца 1", 2), goods("филадельфия", 1));
        assertEquals(Arrays.asList("Пицца 1", "Филадельфия"), shownTexts(list, R.id.goodsTitle));
        assertEquals(Arrays.asList("310 руб.", "350 руб."), shownTexts(list, R.id.goodsPrice));
        assertEquals("Сумма: 970 руб.", header(R.id.totalCount));
        assertEquals("Ваша скидка: 10 %", header(R.id.discount));
        assertEquals("Итого: 873 руб.", header(R.id.totalCountWithDiscount));
        final ImageView image = (ImageView) row(1, R.id.goodsImage);
        waitFor(() -> image.getDrawable() != null);

        // Plus on the first goods row: 3 × 310 + 350 = 1280, less 10 % is 1152.
        row(1, R.id.Plus).performClick();
        assertEquals("3", ((TextView) row(1, R.id.Count)).getText().toString());
        assertEquals("Итого: 1152 руб.", header(R.id.totalCountWithDiscount));
        // A long click on Minus drops the count straight to 1, and a further click on Minus does
        // not go below 1.
        row(1, R.id.Minus).performLongClick();
        assertEquals("1", ((TextView) row(1, R.id.Count)).getText().toString());
        row(1, R.id.Minus).performClick();
        assertEquals("1", ((TextView) row(1, R.id.Count)).getText().toString());
        // Second goods row: 310 + 2 × 350 = 1010, less 10 % is 909; the Minus after it gives 310 +
        // 350 = 660.
        row(2, R.id.Plus).performClick();
        assertEquals("Сумма: 1010 руб.", header(R.id.totalCount));
        assertEquals("Итого: 909 руб.", header(R.id.totalCountWithDiscount));
        row(2, R.id.Minus).performClick();
        assertEquals("Сумма: 660 руб.", header(R.id.totalCount));

        // Saved with each change: a restart of the app finds the same basket.
        restartBasket();
        // Read again after dropping the singleton: the pizza keeps its count of 1, and both lines
        // remain.
        assertEquals(1, GoodsBasket.get(activity).getGoodsById(goods("пицца 1", 0).getId()).getCount());
        assertEquals(2, GoodsBasket.get(activity).getSize());
    }

    @Test
    public void totalRoundsUpAtTheFirstDecimalAndNoDiscountIsHidden() throws Exception {
        openBasket(goods("пицца 2", 1));
        // The percentage comes from the discount preference, which setTotalSum reads each time it
        // runs.
        SharedData.setDefaults("discount", "7", activity);
        activity.setTotalSum();
        // 320 less 7 % is 297.6.
        assertEquals("Итого: 297.6 руб.", header(R.id.totalCountWithDiscount));
        SharedData.setDefaults("discount", "3", activity);
        activity.setTotalSum();
        // 320 less 3 % is 310.4.
        assertEquals("Итого: 310.4 руб.", header(R.id.totalCountWithDiscount));
        SharedData.setDefaults("discount", "0", activity);
        activity.setTotalSum();
        // A zero discount hides its line, and the total equals the sum.
        assertEquals(View.INVISIBLE, list.getChildAt(0).findViewById(R.id.discount).getVisibility());
        assertEquals("Итого: 320 руб.", header(R.id.totalCountWithDiscount));
    }

    @Test
    public void swipeRemovesARowAndUndoPutsItBack() throws Exception {
        openBasket(goods("пицца 1", 2), goods("филадельфия", 1));
        // Child 0 is the header, which can't be swiped away, so both goods stay.
        swipe(0, list.getWidth() * 0.8f);
        assertEquals(2, GoodsBasket.get(activity).getSize());

        // A scroll pauses swiping.
        Field scroll = AbsListView.class.getDeclaredField("mOnScrollListener");
        // The scroll listener the activity installed is read by reflection and given a
        // touch-scroll state, which pauses the touch listener.
        scroll.setAccessible(true);
        AbsListView.OnScrollListener listener = (AbsListView.OnScrollListener) scroll.get(list);
        listener.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
        // While paused, even a long swipe on a goods row leaves the row in place.
        swipe(1, list.getWidth() * 0.8f);
        assertEquals(2, GoodsBasket.get(activity).getSize());
        listener.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);

        // A short move stays.
        swipe(1, list.getWidth() * 0.2f);
        assertEquals(2, GoodsBasket.get(activity).getSize());

        // 0.8 of the width is past half, so the pizza row goes, the sum drops to 350, and the file
        // holds one line.
        swipe(1, list.getWidth() * 0.8f);
        assertEquals(Arrays.asList("Филадельфия"), shownTexts(list, R.id.goodsTitle));
        assertEquals("Сумма: 350 руб.", header(R.id.totalCount));
        assertEquals(1, saved().size());

        // The snackbar's action restores the removed goods, bringing back the sum of 970 and two
        // lines on file.
        activity.findViewById(android.support.design.R.id.snackbar_action).performClick();
        shadowOf(activity.getMainLooper()).idle();
        assertEquals(2, saved().size());
        assertEquals("Сумма: 970 руб.", header(R.id.totalCount));
    }

    @Test
    public void clearAsksThenEmptiesTheBasket() throws Exception {
        openBasket(goods("пицца 1", 2));
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        // The clear item's action view opens a confirm dialog, and its negative button keeps the
        // basket as it is.
        toolbar.getMenu().findItem(R.id.action_clear).getActionView().performClick();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        dialog.getActionButton(DialogAction.NEGATIVE).performClick();
        assertEquals(1, GoodsBasket.get(activity).getSize());

        toolbar.getMenu().findItem(R.id.action_clear).getActionView().performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // After the positive button, idling runs the posted work. Then the basket, its file and
        // the list are empty, the clear item is hidden and the empty view shows.
        shadowOf(activity.getMainLooper()).idle();
        assertEquals(0, GoodsBasket.get(activity).getSize());
        assertFalse(toolbar.getMenu().findItem(R.id.action_clear).isVisible());
        assertEquals(0, saved().size());
        assertTrue(activity.findViewById(android.R.id.empty).isShown());
        assertEquals(Arrays.asList(), shownTexts(list, R.id.goodsTitle));
    }

    @Test
    public void footerOrdersOnlyFromTheMinimal() throws Exception {
        openBasket(goods("пицца 1", 1));
        // The footer can't be swiped away.
        swipe(list.getChildCount() - 1, list.getWidth() * 0.8f);
        assertEquals(1, GoodsBasket.get(activity).getSize());
        // The last child is the footer, and at a sum of 310 it only shows the below-minimum dialog
        // and starts nothing.
        list.getChildAt(list.getChildCount() - 1).performClick();
        assertEquals("Сумма заказа меньше минимальной",
                ((MaterialDialog) ShadowDialog.getLatestDialog()).getTitleView().getText().toString());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());

        // With two pizzas, at 620, the same tap starts OrderActivity, so the minimum lies above
        // 310 and no higher than 620.
        row(1, R.id.Plus).performClick();
        list.getChildAt(list.getChildCount() - 1).performClick();
        assertEquals(OrderActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void emptyOrBrokenBasketShowsTheEmptyView() throws Exception {
        Context context = org.robolectric.RuntimeEnvironment.getApplication();
        // A truncated goods.json: the basket loads as empty rather than failing, and the screen
        // shows its empty view with the clear item hidden.
        try (FileOutputStream out = context.openFileOutput("goods.json", Context.MODE_PRIVATE)) {
            out.write("[{\"id\":".getBytes());
        }
        // No goods are added, so the basket comes only from the broken file.
        openBasket();
        assertEquals(0, GoodsBasket.get(activity).getSize());
        assertTrue(activity.findViewById(android.R.id.empty).isShown());
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        assertFalse(toolbar.getMenu().findItem(R.id.action_clear).isVisible());
    }
}
