/*
 * Collects a customer's delivery details and a persons count, then sends them, together with the
 * basket contents, to the Parse cloud function "mail_new". On creation the form is filled from
 * SharedData: the city always, and name, telephone, street, house number and flat only when a
 * saved name exists. Pressing the order button checks four required fields, writes the entered
 * values back to SharedData and only then calls sendOrder. sendOrder reads most fields back from
 * SharedData rather than from the views, so the save must come first. On success a confirmation
 * dialog returns to Main and empties the basket; on failure an error dialog appears and the order
 * button comes back.
 */
package pro.mivivel.scarletsails.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.ctrlplusz.anytextview.AnyEditTextView;
import com.ctrlplusz.anytextview.AnyTextView;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;

import pro.mivivel.scarletsails.R;
import pro.mivivel.scarletsails.helpers.CountHelper;
import pro.mivivel.scarletsails.helpers.SharedData;
import pro.mivivel.scarletsails.singlets.GoodsBasket;

public class OrderActivity extends AppCompatActivity {
    /**
     * Keys of each goods entry in the payload; they reach the cloud function as map keys.
     */
    private static final String JSON_ID = "id";
    private static final String JSON_COUNT = "count";
    private static final String MODIFICATOR_ID = "modificator";
    AnyEditTextView name;
    AnyEditTextView telephone;
    AnyEditTextView city;
    AnyEditTextView street;
    AnyEditTextView housenumber;
    AnyEditTextView flat;
    AnyEditTextView comment;
    ImageView plus;
    ImageView minus;
    AnyTextView count;
    /**
     * Shared basket obtained in onCreate; read when building the payload and emptied only after a
     * confirmed order.
     */
    GoodsBasket basket;
    AnyTextView makeOrder;
    /**
     * Shown in place of makeOrder while the cloud call runs; makeOrder is hidden meanwhile, so it
     * cannot be pressed again until the call fails.
     */
    ProgressBar progressOrder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order);
        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);

        setSupportActionBar(mToolbar);
        getSupportActionBar().setTitle(null);
        TextView mTitle = (TextView) mToolbar.findViewById(R.id.toolbar_title);
        mTitle.setText(getResources().getString(R.string.order_activity_name));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        basket = GoodsBasket.get(getApplicationContext());
        progressOrder = (ProgressBar) findViewById(R.id.progressOrder);
        // Must run before the next lines, which dereference the view fields it assigns.
        findViewsById();
        // The city is always prefilled from the saved "city" value, whether or not a name was
        // saved.
        city.setText(SharedData.getDefaults("city", getApplicationContext()));
        // A saved name stands for a previously stored address, because makeOrder saves all five of
        // these fields together.
        if (SharedData.getDefaults("name", getApplicationContext()) != null) {
            loadData();
        } else {
            // On a first order nothing is prefilled, so the cursor starts in the name field.
            name.requestFocus();
        }
        setOnClickListeners();
    }

    private void loadData() {
        name.setText(SharedData.getDefaults("name", getApplicationContext()));
        telephone.setText(SharedData.getDefaults("telephone", getApplicationContext()));
        street.setText(SharedData.getDefaults("street", getApplicationContext()));
        housenumber.setText(SharedData.getDefaults("housenumber", getApplicationContext()));
        flat.setText(SharedData.getDefaults("flat", getApplicationContext()));
    }

    private void setOnClickListeners() {
        plus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Parses the counter with CountHelper and writes back one more, so "3" becomes
                // "4".
                count.setText(CountHelper.getStr(CountHelper.getInt(count.getText().toString()) + 1));
            }
        });
        minus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The counter never goes below 1: at "2" a click gives "1", and at "1" the click
                // does nothing.
                if (CountHelper.getInt(count.getText().toString()) > 1) {
                    count.setText(CountHelper.getStr(CountHelper.getInt(count.getText().toString()) - 1));
                }
            }
        });
        makeOrder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only name, telephone, street and house number are required; flat and comment may
                // be empty. The city is not checked here, and a field holding only spaces counts
                // as filled.
                if (!name.getText().toString().equals("") && !telephone.getText().toString().equals("")
                        && !street.getText().toString().equals("") && !housenumber.getText().toString().equals("")) {
                    // Saved before sendOrder because sendOrder reads these values from SharedData,
                    // not from the views. They are also what loadData prefills next time.
                    SharedData.setDefaults("name", name.getText().toString(), getApplicationContext());
                    SharedData.setDefaults("telephone", telephone.getText().toString(), getApplicationContext());
                    SharedData.setDefaults("street", street.getText().toString(), getApplicationContext());
                    SharedData.setDefaults("housenumber", housenumber.getText().toString(), getApplicationContext());
                    SharedData.setDefaults("flat", flat.getText().toString(), getApplicationContext());

                    try {
                        sendOrder();
                    } catch (JSONException e) {
                        // A JSONException is only printed; no dialog appears and the order button
                        // stays visible.
                        e.printStackTrace();
                    }
                } else {
                    // Each empty required field gets its own error, so one press flags every
                    // missing field and not just the first.
                    if (name.getText().toString().equals("")) {
                        name.setError(getResources().getString(R.string.order_must_input));
                    }
                    if (telephone.getText().toString().equals("")) {
                        telephone.setError(getResources().getString(R.string.order_must_input));
                    }
                    if (street.getText().toString().equals("")) {
                        street.setError(getResources().getString(R.string.order_must_input));
                    }
                    if (housenumber.getText().toString().equals("")) {
                        housenumber.setError(getResources().getString(R.string.order_must_input));
                    }
                }
            }
        });
    }

    private boolean sendOrder() throws JSONException {
        // Parameters passed to the cloud function; the keys are the field names it receives.
        HashMap<String, Object> hash = new HashMap<>();
        hash.put("name", SharedData.getDefaults("name", getApplicationContext()));
        hash.put("city", SharedData.getDefaults("city", getApplicationContext()));
        hash.put("telephone", SharedData.getDefaults("telephone", getApplicationContext()));
        // personsCount is the only address-side value read from a view as an int; the others come
        // from SharedData, just written by the click handler.
        hash.put("personsCount", Integer.parseInt(count.getText().toString()));
        hash.put("street", SharedData.getDefaults("street", getApplicationContext()));
        hash.put("housenumber", SharedData.getDefaults("housenumber", getApplicationContext()));
        hash.put("flat", SharedData.getDefaults("flat", getApplicationContext()));
        // The comment is taken straight from the view and is never saved, so it is not prefilled
        // on the next order.
        hash.put("comment", comment.getText().toString());

        // Each basket entry becomes an object with "id", "count" and "modificator". "modificator"
        // is always present and is an empty array when the good has no modificators. A good with
        // two modificator ids gives a two-element array in basket order. They are built as lists
        // and maps, since Parse encodes those but takes no org.json values as parameters.
        ArrayList<Object> goods = new ArrayList<>();

        // One map per basket entry, added to goods in basket index order.
        for (int i = 0; i < basket.getSize(); i++) {
            HashMap<String, Object> obj = new HashMap<>();
            obj.put(JSON_ID, basket.getGoods().get(i).getId());
            obj.put(JSON_COUNT, basket.getGoods().get(i).getCount());

            ArrayList<String> ids = new ArrayList<>();

            if (!(basket.getGoods().get(i).getModificatorIds().isEmpty())) {

                for (int j = 0; j < basket.getGoods().get(i).getModificatorIds().size(); j++) {
                    ids.add(basket.getGoods().get(i).getModificatorIds().get(j));
                }
                obj.put(MODIFICATOR_ID, ids);

            } else {
                obj.put(MODIFICATOR_ID, ids);
            }

            goods.add(obj);
        }
        hash.put("goods", goods);
        // The spinner replaces the button before the background call starts, so there is feedback
        // while it is running.
        progressOrder.setVisibility(View.VISIBLE);
        makeOrder.setVisibility(View.INVISIBLE);
        // sendOrder does not wait for the reply; the result arrives in done, where e is null on
        // success.
        ParseCloud.callFunctionInBackground("mail_new", hash, new FunctionCallback<String>() {
            @Override
            public void done(String s, ParseException e) {
                if (e == null) {
                    // On success only the spinner is hidden and makeOrder stays invisible; the
                    // dialog is not cancelable, so the screen is left only through its positive
                    // button.
                    progressOrder.setVisibility(View.GONE);
                    new MaterialDialog.Builder(OrderActivity.this)
                            .title(R.string.order_dialog_title)
                            .content(R.string.order_dialog_text)
                            .positiveText(R.string.positive_text)
                            .cancelable(false)
                            .positiveColor(Color.BLACK)
                            .typeface("JohnSansMedium.otf", "JohnSansLite.otf")
                            .callback(new MaterialDialog.ButtonCallback() {
                                @Override
                                public void onPositive(MaterialDialog dialog) {
                                    super.onPositive(dialog);
                                    // Navigates up to Main with FLAG_ACTIVITY_CLEAR_TASK, then
                                    // empties the basket and finishes this screen, so the basket
                                    // is cleared only after the user confirms.
                                    Intent i = new Intent(OrderActivity.this,Main.class);
                                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    NavUtils.navigateUpTo(OrderActivity.this,i);
                                    basket.deleteAllGoods();
                                    finish();
                                }
                            })
                            .show();
                } else {
                    // On failure the basket is kept, an error dialog is shown and the order button
                    // is restored so the user can retry.
                    Log.e("e","err",e);
                    new MaterialDialog.Builder(OrderActivity.this)
                            .content(R.string.order_dialog_content_bad)
                            .positiveText(R.string.positive_text)
                            .positiveColor(Color.BLACK)
                            .typeface("JohnSansMedium.otf", "JohnSansLite.otf")
                            .show();
                    progressOrder.setVisibility(View.INVISIBLE);
                    makeOrder.setVisibility(View.VISIBLE);
                }
            }
        });

        return false;
    }

    /**
     * Looks up views in the layout set by setContentView, so it must be called after it.
     */
    private void findViewsById() {
        name = (AnyEditTextView) findViewById(R.id.name);
        telephone = (AnyEditTextView) findViewById(R.id.telephone);
        city = (AnyEditTextView) findViewById(R.id.city);
        street = (AnyEditTextView) findViewById(R.id.street);
        housenumber = (AnyEditTextView) findViewById(R.id.housenumber);
        flat = (AnyEditTextView) findViewById(R.id.flat);
        comment = (AnyEditTextView) findViewById(R.id.comment);
        plus = (ImageView) findViewById(R.id.plus);
        minus = (ImageView) findViewById(R.id.minus);
        count = (AnyTextView) findViewById(R.id.count);
        makeOrder = (AnyTextView) findViewById(R.id.makeOrder);
    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnValue = true;
        // The Up arrow acts like Back and returns to whichever screen opened this one.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        } else {
            returnValue = super.onOptionsItemSelected(item);
        }
        return returnValue;
    }
}
