/*
 * Shows the goods in the shared basket as a list where the user can change counts, swipe goods
 * away, undo a swipe, clear everything and go on to ordering. onCreate adds a header that holds
 * the totals. When the basket has goods, it also adds the order footer, the adapter with its swipe
 * handling, and the totals. Count changes, swipes and undo all go through the GoodsBasket
 * singleton, call saveGoods and are followed by setTotalSum. setTotalSum also refreshes
 * discountPrice, the value the footer checks against the minimal order. The clear action in the
 * menu is shown or hidden by basket size and is refreshed through invalidateOptionsMenu.
 */
package pro.mivivel.scarletsails.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.ctrlplusz.anytextview.AnyTextView;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseImageView;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;

import pro.mivivel.scarletsails.R;
import pro.mivivel.scarletsails.helpers.CountHelper;
import pro.mivivel.scarletsails.helpers.Goods;
import pro.mivivel.scarletsails.helpers.SharedData;
import pro.mivivel.scarletsails.helpers.SwipeDismissListViewTouchListener;
import pro.mivivel.scarletsails.singlets.GoodsBasket;

public class BasketActivity extends AppCompatActivity {

    /**
     * Shared basket from GoodsBasket.get on the application context; the list, the totals and the
     * menu all read from it.
     */
    GoodsBasket basket;
    ListView listView;
    /**
     * Goods from the last dismissed position, kept so the Snackbar undo can put it back.
     */
    Goods swipeGoods;
    RelativeLayout emptyView;
    RelativeLayout headerLayout;
    AnyTextView totalCount;
    AnyTextView totalCountWithDiscount;
    AnyTextView discount;
    AnyTextView delivery;
    /**
     * Amount after the discount. setTotalSum writes it and the footer click reads it to enforce
     * the minimal order; it stays 0 until setTotalSum first runs.
     */
    double discountPrice;
    TextView mTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_basket);
        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setTitle(null);
        mTitle = (TextView) mToolbar.findViewById(R.id.toolbar_title);
        mTitle.setText(getResources().getString(R.string.action_basket));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        listView = (ListView) findViewById(android.R.id.list);
        basket = GoodsBasket.get(getApplicationContext());
        emptyView = (RelativeLayout) findViewById(android.R.id.empty);
        // Inflated against the list but not attached, so its layout params come from the list. As
        // a header it takes list position 0, so each goods row sits at adapter index position - 1.
        headerLayout = (RelativeLayout) getLayoutInflater().inflate(R.layout.basket_header, listView, false);
        totalCount = (AnyTextView) headerLayout.findViewById(R.id.totalCount);
        totalCountWithDiscount = (AnyTextView) headerLayout.findViewById(R.id.totalCountWithDiscount);
        delivery = (AnyTextView) headerLayout.findViewById(R.id.delivery);
        discount = (AnyTextView) headerLayout.findViewById(R.id.discount);
        listView.addHeaderView(headerLayout);
        listView.setEmptyView(emptyView);
        // With an empty basket no adapter, footer or totals are set up; only the options menu is
        // refreshed, which hides the clear action.
        if (basket.getSize() != 0) {
            setListView();
            setupCards();
            setTotalSum();
        } else {
            emptyBasket();
        }
    }

    /**
     * Adds the order footer below the goods. A tap compares discountPrice with the "minimal"
     * setting parsed as a whole number: below it a dialog is shown, otherwise OrderActivity
     * starts. For example, with minimal 500 a discountPrice of 499.5 shows the dialog.
     * Integer.parseInt throws if the setting is not an integer string.
     */
    private void setListView() {
        RelativeLayout footerView = (RelativeLayout)getLayoutInflater().inflate(R.layout.basket_footer_view, listView, false);
        // The null data and false make the footer unselectable as a list item; its own click
        // listener below still handles taps.
        listView.addFooterView(footerView, null, false);
        footerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (discountPrice < Integer.parseInt(SharedData.getDefaults("minimal", getApplicationContext()))) {
                    new MaterialDialog.Builder(BasketActivity.this)
                            .title(R.string.dialog_basket_not_enough_money)
                            .positiveText(R.string.positive_text)
                            .positiveColor(BasketActivity.this.getResources().getColor(R.color.primary))
                            .typeface("JohnSansMedium.otf", "JohnSansLite.otf")
                            .show();
                }
                else {
                    Intent intent = new Intent(BasketActivity.this, OrderActivity.class);
                    startActivity(intent);
                }
            }
        });
    }

    /**
     * Rebuilds the header text from the basket and the saved "currency" and "discount" settings,
     * and recomputes discountPrice. The discount setting must parse as a whole number. "0" hides
     * the discount line; any other value is shown with a percent sign, e.g. "7 %".
     */
    public void setTotalSum() {
        String text = getResources().getString(R.string.total_sum) + " " + basket.getTotalPrice() + " " + SharedData.getDefaults("currency", getApplicationContext());
        totalCount.setText(text);
        if (SharedData.getDefaults("discount", getApplicationContext()).equals("0"))
            discount.setVisibility(View.INVISIBLE);
        else {
            String text1 = SharedData.getDefaults("discount", getApplicationContext()) + " %";
            discount.setText(getString(R.string.your_discount, text1));
        }
        // The payable amount, from whole numbers in one division so that no float error reaches
        // the rounding: a total of 999 with discount 7 gives 999 * 93 / 100 = 929.07.
        discountPrice = Integer.parseInt(basket.getTotalPrice()) * (100 - Integer.parseInt(SharedData.getDefaults("discount", getApplicationContext()))) / 100.0;
        // One decimal place, rounded up: 929.07 shows as 929.1 and 929.0 shows as 929, while the
        // stored discountPrice keeps full precision.
        DecimalFormat df = new DecimalFormat("#.#");
        df.setRoundingMode(RoundingMode.CEILING);
        String text2 = getResources().getString(R.string.total) + " " + df.format(discountPrice) + " " + SharedData.getDefaults("currency", getApplicationContext());
        totalCountWithDiscount.setText(text2);
    }

    /**
     * Builds a fresh adapter over basket.getGoods() and attaches swipe-to-dismiss. It runs again
     * after undo and after clearing, and each run replaces the adapter and the touch and scroll
     * listeners.
     */
    private void setupCards() {
        listView.setVisibility(View.VISIBLE);
        final CustomArrayAdapter adapter = new CustomArrayAdapter(this, R.layout.basket_item, basket.getGoods());
        listView.setAdapter(adapter);
        SwipeDismissListViewTouchListener touchListener =
                new SwipeDismissListViewTouchListener(
                        listView,
                        new SwipeDismissListViewTouchListener.DismissCallbacks() {
                            @Override
                            public boolean canDismiss(int position) {
                                // position 0 is the header view, and the order footer follows
                                // the goods
                                return position != 0 && position <= adapter.getCount();
                            }

                            @Override
                            public void onDismiss(ListView listView, int[] reverseSortedPositions) {
                                // Each dismissed list position is shifted back by one for the
                                // header to find its goods; when several rows go at once,
                                // swipeGoods ends on the last one in the array.
                                for (int position : reverseSortedPositions) {
                                    swipeGoods = adapter.getItem(position - 1);
                                    basket.deleteGoods(adapter.getItem(position - 1));
                                }
                                adapter.notifyDataSetChanged();
                                // The undo action re-adds swipeGoods, rebuilds the cards with a
                                // new adapter, saves, and refreshes the totals and the menu.
                                Snackbar
                                        .make(listView, R.string.delete_from_basket,
                                                Snackbar.LENGTH_LONG)
                                        .setAction(R.string.restore_item, new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                basket.addGoods(swipeGoods);
                                                setupCards();
                                                basket.saveGoods();
                                                setTotalSum();
                                                invalidateOptionsMenu();
                                            }
                                        })
                                        .setActionTextColor(Color.WHITE)
                                        .show();
                                // An emptied basket refreshes the menu so the clear action is
                                // hidden; saving and the totals refresh follow in both cases.
                                if (basket.getGoods().size() == 0) {
                                    emptyBasket();
                                }
                                basket.saveGoods();
                                setTotalSum();
                            }
                        });
        listView.setOnTouchListener(touchListener);
        listView.setOnScrollListener(touchListener.makeScrollListener());
    }

    /**
     * Only refreshes the options menu; onCreateOptionsMenu then hides or shows the clear action
     * from the basket size.
     */
    private void emptyBasket() {
        invalidateOptionsMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.menu_basket, menu);
        MenuItem clearItem = menu.findItem(R.id.action_clear);
        // The clear action uses its own action view, whose taps do not reach
        // onOptionsItemSelected, so the listener is set on that view.
        LinearLayout clear = (LinearLayout) menu.findItem(R.id.action_clear).getActionView();
        clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                        new MaterialDialog.Builder(BasketActivity.this)
                                .title(R.string.dialog_basket_clear)
                                .content(R.string.dialog_basket_content)
                                .positiveText(R.string.dialog_clear_basket)
                                .negativeText(R.string.dialog_basket_dont_clear)
                                .positiveColor(BasketActivity.this.getResources().getColor(R.color.primary))
                                .typeface("JohnSansMedium.otf", "JohnSansLite.otf")
                                .callback(new MaterialDialog.ButtonCallback() {
                                    @Override
                                    public void onPositive(MaterialDialog dialog) {
                                        super.onPositive(dialog);
                                        basket.deleteAllGoods();
                                        // The cards are rebuilt over the emptied basket, so the
                                        // list falls back to its empty view.
                                        setupCards();
                                        emptyBasket();
                                    }
                                    @Override
                                    public void onNegative(MaterialDialog dialog) {
                                        super.onNegative(dialog);
                                        dialog.dismiss();
                                    }
                                })
                                .show();
            }
        });
        // Runs again on every invalidateOptionsMenu, so the clear action follows the basket after
        // swipes, undo and clearing.
        if (basket.getSize() == 0) clearItem.setVisible(false);
        else clearItem.setVisible(true);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up acts like Back; super still runs afterwards.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Row adapter for the goods. Each row shows one goods item with plus and minus controls that
     * change its count in place and write the change back to the basket.
     */
    private class CustomArrayAdapter extends ArrayAdapter<Goods> {
        public CustomArrayAdapter(final Context context, final int textViewResourceId, final ArrayList<Goods> objects) {
            super(context, textViewResourceId, objects);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View rowView = convertView;
            ViewHolder holder;
            // A new row is inflated and its child views are cached in a ViewHolder stored as the
            // row's tag; a recycled row takes its holder back from that tag.
            if (rowView == null) {
                rowView = getLayoutInflater().inflate(R.layout.basket_item, parent, false);
                holder = new ViewHolder();
                rowView.setEnabled(false);
                holder.goodsImage = (ParseImageView) rowView.findViewById(R.id.goodsImage);
                holder.goodsName = (AnyTextView) rowView.findViewById(R.id.goodsTitle);
                holder.goodsPrice = (AnyTextView) rowView.findViewById(R.id.goodsPrice);
                holder.plus = (ImageView) rowView.findViewById(R.id.Plus);
                holder.minus = (ImageView) rowView.findViewById(R.id.Minus);
                holder.count = (AnyTextView) rowView.findViewById(R.id.Count);
                rowView.setTag(holder);
            } else {
                holder = (ViewHolder) rowView.getTag();
            }

            final Goods goods = getItem(position);

            // Upper-cases only the first character, so "rose" becomes "Rose"; an empty name makes
            // substring throw.
            String name = goods.getName().substring(0, 1).toUpperCase() + goods.getName().substring(1);

            // The image is fetched by goods id on every bind. The row drops the image it showed
            // before, and an answer that comes after the row is bound to other goods is dropped.
            holder.goodsImage.setParseFile(null);
            holder.goodsImage.setTag(goods.getId());
            ParseQuery<ParseObject> query = ParseQuery.getQuery("Item");
            // A final copy of the holder, for the callbacks below to use for this row.
            final ViewHolder boundHolder = holder;
            query.getInBackground(goods.getId(), new GetCallback<ParseObject>() {
                public void done(ParseObject obj, ParseException e) {
                    if (obj != null && goods.getId().equals(boundHolder.goodsImage.getTag())) {
                        ParseFile imageFile = obj.getParseFile("image");
                        boundHolder.goodsImage.setParseFile(imageFile);
                        boundHolder.goodsImage.loadInBackground();
                    }
                }
            });

            holder.goodsName.setText(name);
            holder.goodsPrice.setText(goods.getPrice() + " " + SharedData.getDefaults("currency", getContext().getApplicationContext()));
            holder.count.setText(String.valueOf(goods.getCount()));

            // Listeners are set on every bind, so a recycled row acts on the goods it now shows.
            // Plus raises the shown count and the goods count, passes the same goods back to
            // addGoods, saves and redraws the totals.
            holder.plus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boundHolder.count.setText(String.valueOf(goods.getCount() + 1));
                    goods.setCount(goods.getCount() + 1);
                    basket.addGoods(goods);
                    basket.saveGoods();
                    setTotalSum();
                }
            });

            holder.minus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The shown count, read back through CountHelper.getInt, must be above 1, so
                    // minus never takes a goods below 1; removing goods is left to the swipe.
                    if (CountHelper.getInt(boundHolder.count.getText().toString()) > 1) {
                        boundHolder.count.setText(String.valueOf(goods.getCount() - 1));
                        goods.setCount(goods.getCount() - 1);
                        basket.addGoods(goods);
                        basket.saveGoods();
                        setTotalSum();
                    }
                }
            });
            // A long press on minus sets the count straight back to 1, with the same save and
            // totals refresh.
            holder.minus.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    boundHolder.count.setText("1");
                    goods.setCount(1);
                    basket.addGoods(goods);
                    basket.saveGoods();
                    setTotalSum();
                    return true;
                }
            });
            return rowView;
        }

        /**
         * Child views of one row, cached on the row's tag so getView finds them once per inflated
         * row.
         */
        private class ViewHolder {
            public ParseImageView goodsImage;
            public AnyTextView goodsName;
            public AnyTextView goodsPrice;
            public ImageView plus;
            public ImageView minus;
            public AnyTextView count;
        }
    }
}
