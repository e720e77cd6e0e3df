/*
 * Robolectric tests of the order form reached from the basket. A valid order is saved to the
 * backend's Order class with its goods and modificators, and it empties the basket. Empty required
 * fields block sending, and a refused order keeps the basket. Tests enter through openOrder, which
 * builds the basket via BasketTest and passes the intent that the basket started to OrderActivity.
 * dialogAfterSending clicks send and waits for the result dialog, and contact details kept in
 * SharedData refill the form later.
 */
package pro.mivivel.scarletsails;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import pro.mivivel.scarletsails.activity.BasketActivity;
import pro.mivivel.scarletsails.activity.OrderActivity;
import pro.mivivel.scarletsails.helpers.Goods;
import pro.mivivel.scarletsails.helpers.SharedData;
import pro.mivivel.scarletsails.singlets.GoodsBasket;

public class OrderTest extends AppTest {

    private OrderActivity activity;

    /** From the start, with these goods in the basket, through the basket's footer to the form. */
    private void openOrder(Goods... goods) throws Exception {
        BasketActivity basket = BasketTest.basketFromTheStart(goods);
        android.widget.ListView list = (android.widget.ListView) basket.findViewById(android.R.id.list);
        // The basket list's last child is clicked, and the intent that click starts is reused to
        // build OrderActivity.
        list.getChildAt(list.getChildCount() - 1).performClick();
        activity = Robolectric.buildActivity(OrderActivity.class, shadowOf(basket).getNextStartedActivity()).setup().get();
    }

    private TextView field(int id) {
        return (TextView) activity.findViewById(id);
    }

    private void fill(String name, String telephone, String street, String house) {
        field(R.id.name).setText(name);
        field(R.id.telephone).setText(telephone);
        field(R.id.street).setText(street);
        field(R.id.housenumber).setText(house);
    }

    private MaterialDialog dialogAfterSending() throws Exception {
        activity.findViewById(R.id.makeOrder).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progressOrder).getVisibility());
        // The progress shows and the button hides right away, before the send finishes.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.makeOrder).getVisibility());
        // Success and failure both end in a MaterialDialog, so this wait covers either outcome.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog);
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void validOrderIsSavedSentAndEmptiesTheBasket() throws Exception {
        // The bacon topping's object id, so the saved order's modificator list can be checked
        // against it.
        ParseObject bacon = ParseQuery.getQuery("Topping").whereEqualTo("title", "бекон").getFirst();
        Goods pizza = BasketTest.goods("пицца 1", 2);
        pizza.setPrice("380");
        // 380 is the unit price with bacon, 310 + 70, as the basket stores it.
        pizza.setModificatorIds(new ArrayList<>(Collections.singletonList(bacon.getObjectId())));
        openOrder(pizza, BasketTest.goods("филадельфия", 1));
        assertEquals("Самара", field(R.id.city).getText().toString());

        View plus = activity.findViewById(R.id.plus);
        View minus = activity.findViewById(R.id.minus);
        // The persons counter does not go below 1. The next three clicks take it 1 → 2 → 3 → 2,
        // and that value is saved as personsCount.
        minus.performClick();
        assertEquals("1", field(R.id.count).getText().toString());
        plus.performClick();
        plus.performClick();
        minus.performClick();
        assertEquals("2", field(R.id.count).getText().toString());

        // A unique telephone lets the query below find this run's order among earlier ones.
        String telephone = "+7 900 " + System.nanoTime();
        fill("Анна", telephone, "Садовая", "5");
        field(R.id.flat).setText("12");
        field(R.id.comment).setText("Позвонить заранее");
        MaterialDialog done = dialogAfterSending();
        assertEquals("Заказ принят", done.getTitleView().getText().toString());

        ParseObject order = ParseQuery.getQuery("Order").whereEqualTo("telephone", telephone).getFirst();
        assertEquals("Анна", order.getString("name"));
        assertEquals("Самара", order.getString("city"));
        assertEquals(2, order.getInt("personsCount"));
        assertEquals("12", order.getString("flat"));
        assertEquals("Позвонить заранее", order.getString("comment"));
        List<Map<String, Object>> goods = order.getList("goods");
        assertEquals(pizza.getId(), goods.get(0).get("id"));
        assertEquals(2, ((Number) goods.get(0).get("count")).intValue());
        assertEquals(Collections.singletonList(bacon.getObjectId()), goods.get(0).get("modificator"));
        // Goods without toppings send an empty modificator list rather than none.
        assertEquals(Collections.emptyList(), goods.get(1).get("modificator"));
        // The order text ends with the sum, of which the pizza's share is 380 × 2 = 760.
        assertTrue(order.getString("text"), order.getString("text").endsWith("Сумма: 1110"));

        // Confirming the success dialog empties the basket and closes the form.
        done.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(0, GoodsBasket.get(activity).getSize());
        assertTrue(activity.isFinishing());

        // The details are filled again for the next order.
        activity = Robolectric.setupActivity(OrderActivity.class);
        // A fresh form is filled from the details saved with the order, the flat included.
        assertEquals("Анна", field(R.id.name).getText().toString());
        assertEquals(telephone, field(R.id.telephone).getText().toString());
        assertEquals("12", field(R.id.flat).getText().toString());
    }

    @Test
    public void emptyRequiredFieldsEachShowAnErrorAndNothingIsSent() throws Exception {
        openOrder(BasketTest.goods("пицца 1", 2));
        fill("Анна", "", "", "");
        activity.findViewById(R.id.makeOrder).performClick();
        // Only empty fields get the error, and the name was given.
        assertNull(field(R.id.name).getError());
        assertEquals("Обязательное поле", field(R.id.telephone).getError().toString());
        assertEquals("Обязательное поле", field(R.id.street).getError().toString());
        assertEquals("Обязательное поле", field(R.id.housenumber).getError().toString());
        fill("", "1", "Садовая", "5");
        activity.findViewById(R.id.makeOrder).performClick();
        // Now only the name is empty and it is flagged. The send button stays shown, so no send
        // began.
        assertEquals("Обязательное поле", field(R.id.name).getError().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.makeOrder).getVisibility());
        // The details are stored only once the form passes the check.
        assertNull(SharedData.getDefaults("name", activity));
    }

    @Test
    public void refusedOrderShowsTheErrorAndKeepsTheBasket() throws Exception {
        Goods gone = BasketTest.goods("пицца 1", 1);
        // The backend refuses an order with an id it does not know.
        gone.setId("noSuchItem");
        gone.setPrice("600");
        openOrder(gone);
        fill("Анна", "1", "Садовая", "5");
        MaterialDialog error = dialogAfterSending();
        assertEquals("Не удалось отправить заказ, попробуйте ещё раз", error.getContentView().getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.makeOrder).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.progressOrder).getVisibility());
        assertEquals(1, GoodsBasket.get(activity).getSize());
        // The contact details are kept even though sending failed.
        assertEquals("Анна", SharedData.getDefaults("name", activity));
    }
}
