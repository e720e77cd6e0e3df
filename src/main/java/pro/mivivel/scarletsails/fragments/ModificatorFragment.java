/*
 * Shows a dialog for one goods item where the user picks a quantity and toggles toppings, then
 * writes the result into the shared basket. The goods arrive as a parcelable argument. The header
 * holds the name and the quantity stepper, the list rows are toppings, and the footer shows the
 * running total and the add button. Quantity changes and topping clicks both update the footer
 * total. Topping clicks also change the goods price and the checked and ids lists, which the add
 * button stores on the goods before saving the basket.
 */
package pro.mivivel.scarletsails.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.AppCompatCheckBox;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ctrlplusz.anytextview.AnyTextView;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;

import java.util.ArrayList;

import pro.mivivel.scarletsails.R;
import pro.mivivel.scarletsails.helpers.CountHelper;
import pro.mivivel.scarletsails.helpers.Goods;
import pro.mivivel.scarletsails.helpers.SharedData;
import pro.mivivel.scarletsails.singlets.GoodsBasket;

/**
 * Create it through newInstanceGoods, since onCreateView reads the goods from the arguments; the
 * tag passed when showing it decides the starting quantity.
 */
public class ModificatorFragment extends DialogFragment {

    Goods goods;
    ListView listView;
    View header, footer;
    TextView detailCount;
    AnyTextView total, goodsName;
    Button add;
    /**
     * Titles of the selected toppings. It starts as the goods' own list when that list is
     * non-empty, so rows bound later show those toppings as checked.
     */
    ArrayList<String> checked;
    /**
     * Object ids of the selected toppings, kept without duplicates; filled both by checkbox clicks
     * and by row binding.
     */
    ArrayList<String> ids;
    /**
     * Quantity that topping clicks multiply by when they recompute the total; setCount keeps it in
     * step with the header count text.
     */
    int count;
    String currency, totalPrice;

    /**
     * Stores the goods under the same key that onCreateView reads back.
     */
    public static ModificatorFragment newInstanceGoods(Goods goods) {

        Bundle args = new Bundle();
        args.putParcelable("extra_goods", goods);
        ModificatorFragment fragment = new ModificatorFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_modificator, null, false);
        goods = getArguments().getParcelable("extra_goods");

        header = inflater.inflate(R.layout.modificator_header, null, false);
        footer = inflater.inflate(R.layout.modificator_footer, null, false);
        listView = (ListView) view.findViewById(R.id.list);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        ImageView detailPlus = (ImageView) header.findViewById(R.id.Plus);
        ImageView detailMinus = (ImageView) header.findViewById(R.id.Minus);
        detailCount = (TextView) header.findViewById(R.id.Count);
        final GoodsBasket basket = GoodsBasket.get(getActivity().getApplicationContext());
        total = (AnyTextView) footer.findViewById(R.id.modificator_total);
        goodsName = (AnyTextView) header.findViewById(R.id.goodsName);
        // Capitalizes only the first letter of the name and keeps the rest as it is.
        goodsName.setText(goods.getName().substring(0, 1).toUpperCase() + goods.getName().substring(1));
        currency = SharedData.getDefaults("currency", getActivity().getApplicationContext());
        // Requested here, before the dialog's content is set, because a window feature can only be
        // requested before that point.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        checked = new ArrayList<>();
        ids = new ArrayList<>();
        // A missing or empty list on the goods keeps the fresh empty list; otherwise the list
        // returned by the goods is used and edited directly.
        if (goods.getCheckedItems() != null && !goods.getCheckedItems().isEmpty()) checked = goods.getCheckedItems();
        // With the tag "consist" the dialog edits an item already chosen and starts from that
        // item's quantity. Any other tag starts at 1 and leaves the header count text as the
        // layout sets it.
        if (getTag().equals("consist")) {
            count = goods.getCount();
            totalPrice = goods.getPrice();
            detailCount.setText(String.valueOf(count));
        } else {
            count = 1;
        }
        // For example, price "100" and count 2 show 200 followed by a space and the currency. The
        // price must parse as a whole number.
        total.setText(String.valueOf(Integer.valueOf(goods.getPrice()) * count) + " " + currency);

        setCancelable(true);
        detailPlus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // CountHelper converts between the header text and an int. Each tap raises the
                // quantity by one and then refreshes the total and count.
                detailCount.setText(CountHelper.getStr(CountHelper.getInt(detailCount.getText().toString()) + 1));
                setCount();
            }
        });
        detailMinus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stops at 1, so tapping never drops the quantity below one; a long press jumps
                // straight back to 1.
                if (CountHelper.getInt(detailCount.getText().toString()) > 1) {
                    detailCount.setText(CountHelper.getStr(CountHelper.getInt(detailCount.getText().toString()) - 1));
                    setCount();
                }
            }
        });
        detailMinus.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                detailCount.setText("1");
                setCount();
                return true;
            }
        });

        add = (Button) footer.findViewById(R.id.modificator_add);
        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An item already in the basket has its quantity replaced; otherwise the chosen
                // quantity is added to the goods' own count.
                if (basket.getGoodsById(goods.getId()) != null) {
                    goods.setCount(CountHelper.getInt(detailCount.getText().toString()));
                } else
                    goods.addCount(CountHelper.getInt(detailCount.getText().toString()));
                goods.setCheckedItems(checked);
                goods.setModificatorIds(ids);
                Log.d("tag", ids.toString());
                // Saves the basket after adding, rebuilds the options menu so it is drawn again
                // from current state, then closes the dialog.
                basket.addGoods(goods);
                basket.saveGoods();
                getActivity().invalidateOptionsMenu();
                dismiss();

            }
        });

        // Header and footer are added as not selectable, so multiple choice applies only to
        // topping rows, and the adapter's positions count toppings only.
        listView.addHeaderView(header, null, false);
        listView.addFooterView(footer, null, false);


        if (getActivity() != null) {
            CustomArrayAdapter adapter = new CustomArrayAdapter(getActivity(), R.layout.modificator_list_item, goods.getToppings());
            listView.setAdapter(adapter);
        }

        return view;
    }


    /**
     * Reads the header count and multiplies it by the current goods price, which already includes
     * any checked toppings, then stores the new quantity in count. For example, price 130 and
     * count 3 give 390.
     */
    private void setCount() {
        total.setText(String.valueOf(Integer.valueOf(goods.getPrice()) * Integer.parseInt((String) detailCount.getText())) + " " + currency);
        count = Integer.valueOf(detailCount.getText().toString());
    }


    /**
     * Binds toppings, which are ParseObjects with "title" and "price" fields, to checkbox rows,
     * and reuses recycled rows through ViewHolder.
     */
    private class CustomArrayAdapter extends ArrayAdapter<ParseObject> {
        public CustomArrayAdapter(Context context, int resource, ArrayList<ParseObject> objects) {
            super(context, resource, objects);
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = convertView;

            ViewHolder holder;

            if (rowView == null) {
                LayoutInflater inflater = getActivity().getLayoutInflater();
                rowView = inflater.inflate(R.layout.modificator_list_item, listView, false);
                holder = new ViewHolder();

                holder.price = (AnyTextView) rowView.findViewById(R.id.modificator_price);
                holder.title = (AnyTextView) rowView.findViewById(R.id.modificator_title);
                holder.checkBox = (AppCompatCheckBox) rowView.findViewById(R.id.modificator_checked);

                rowView.setTag(holder);
            } else {
                holder = (ViewHolder) rowView.getTag();
            }
            // A topping not yet fetched is fetched off the UI thread, and its row stays hidden
            // until the list is bound again with its data; a failed fetch leaves it hidden.
            if (!getItem(position).isDataAvailable()) {
                rowView.setVisibility(View.INVISIBLE);
                getItem(position).fetchIfNeededInBackground(new GetCallback<ParseObject>() {
                    @Override
                    public void done(ParseObject object, ParseException e) {
                        if (e == null) notifyDataSetChanged();
                    }
                });
                return rowView;
            }
            rowView.setVisibility(View.VISIBLE);
            // Keeps the row position on the checkbox so that a click on a recycled row finds the
            // topping that row now shows.
            holder.checkBox.setTag(position);
            holder.checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean isChecked = ((AppCompatCheckBox) v).isChecked();
                    if (isChecked) {
                        // Checking adds the topping price to the goods price and reprices the
                        // total at the current count. For example, price 100, topping 30 and count
                        // 2 give price 130 and total 260. Unchecking subtracts the topping price
                        // again.
                        int price = Integer.parseInt(goods.getPrice()) + Integer.parseInt(getItem((Integer) v.getTag()).getString("price"));
                        total.setText(count * price + " " + currency);
                        goods.setPrice(String.valueOf(price));
                        // The title is added on every check, while ids skips an id that is already
                        // present; the removal below drops only the first matching title.
                        checked.add(getItem((Integer) v.getTag()).getString("title"));
                        if (!ids.contains(getItem((Integer) v.getTag()).getObjectId())) {
                            ids.add(getItem((Integer) v.getTag()).getObjectId());
                        }
                    } else {
                        int price = Integer.parseInt(goods.getPrice()) - Integer.parseInt(getItem((Integer) v.getTag()).getString("price"));
                        total.setText(count * price + " " + currency);
                        goods.setPrice(String.valueOf(price));
                        checked.remove(getItem((Integer) v.getTag()).getString("title"));
                        if (ids.contains(getItem((Integer) v.getTag()).getObjectId())) {
                            ids.remove(getItem((Integer) v.getTag()).getObjectId());
                        }
                    }
                }
            });

            try {
                // Each bind syncs ids with the titles in checked. As a result, only rows that have
                // been displayed add their object ids. The topping's data is at hand here, so
                // fetchIfNeeded returns at once.
                if (checked.contains(getItem(position).fetchIfNeeded().getString("title"))) {
                    if (!ids.contains(getItem(position).getObjectId())) {
                        ids.add(getItem(position).getObjectId());
                    }

                    holder.checkBox.setChecked(true);
                } else {
                    holder.checkBox.setChecked(false);
                    if (ids.contains(getItem(position).getObjectId())) {
                        ids.remove(getItem(position).getObjectId());
                    }
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }

            // Capitalized the same way as the goods name. The price text is followed by the
            // currency with no space, unlike the total.
            holder.title.setText(getItem(position).getString("title").substring(0, 1).toUpperCase() +
                    getItem(position).getString("title").substring(1));
            holder.price.setText(getItem(position).getString("price") + currency);

            return rowView;
        }


        private class ViewHolder {
            public AnyTextView price;
            public AnyTextView title;
            public AppCompatCheckBox checkBox;
        }
    }
}
