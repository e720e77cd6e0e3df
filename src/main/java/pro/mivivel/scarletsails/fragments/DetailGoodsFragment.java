/*
 * Shows one goods item passed in as a parcelable, loads its image from Parse, and lets the user
 * choose a quantity and put it in the basket singleton. newInstace stores the Goods under
 * "goods_detail" and onCreateView reads it back, so the fragment must be created through that
 * factory. The quantity is kept only as the text of the count view and is converted through
 * CountHelper on every click. The cart button either opens ModificatorFragment when the goods has
 * toppings, or merges the quantity into the basket, saves it and rebuilds the activity's options
 * menu.
 */
package pro.mivivel.scarletsails.fragments;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.parse.GetCallback;
import com.parse.GetDataCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import pro.mivivel.scarletsails.R;
import pro.mivivel.scarletsails.helpers.CountHelper;
import pro.mivivel.scarletsails.helpers.Goods;
import pro.mivivel.scarletsails.helpers.SharedData;
import pro.mivivel.scarletsails.singlets.GoodsBasket;

public class DetailGoodsFragment extends Fragment {

    /**
     * Taken from the arguments in onCreateView; the click listeners below read and change this
     * same object.
     */
    private Goods mGoods;

    public static Fragment newInstace(Goods g){
        Bundle b=new Bundle();
        b.putParcelable("goods_detail", g);
        Fragment fragment=new DetailGoodsFragment();
        fragment.setArguments(b);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View detail=inflater.inflate(R.layout.fragment_detail_goods, null);
        // A clickable root takes the touches itself, so they do not reach the goods list this
        // fragment is added on top of.
        detail.setClickable(true);

        Toolbar mToolbar=(Toolbar)getActivity().findViewById(R.id.toolbar);
        mGoods=getArguments().getParcelable("goods_detail");
        TextView mTitle = (TextView)mToolbar.findViewById(R.id.toolbar_title);
        // Upper-cases the first letter, e.g. "tea" becomes "Tea". The name must be non-empty,
        // since substring(0, 1) on an empty string throws.
        mTitle.setText(mGoods.getName().substring(0, 1).toUpperCase() + mGoods.getName().substring(1));
        final ImageView detailImage=(ImageView)detail.findViewById(R.id.detailImage);
        // Fetches the "Item" object again by id only to get its image file; NETWORK_ELSE_CACHE
        // tries the network first and falls back to the cached copy when that fails.
        ParseQuery<ParseObject> query = ParseQuery.getQuery("Item");
        query.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ELSE_CACHE);
        query.getInBackground(mGoods.getId(), new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject parseObject, ParseException e) {
                // A failed fetch gives a null object and leaves the image empty; the same holds
                // when the item has no "image" file.
                if(parseObject!=null){
                    ParseFile fileObject = (ParseFile)parseObject.get("image");
                    if(fileObject!=null){
                    fileObject.getDataInBackground(new GetDataCallback() {
                        @Override
                        public void done(byte[] data, ParseException e) {

                            // The bytes arrive later, so the fragment may be detached by then; in
                            // that case, or on a download error, the image is left unset.
                            if(e==null && getActivity()!=null){

                            Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
                            detailImage.setImageBitmap(bmp);
                            }
                        }
                    });
                    }
                }
            }
        });

        TextView detailName=(TextView)detail.findViewById(R.id.detailName);
        detailName.setText(mGoods.getName().substring(0, 1).toUpperCase() + mGoods.getName().substring(1));
        TextView detailDescription=(TextView)detail.findViewById(R.id.detailDescription);
        detailDescription.setText(mGoods.getDescription());
        TextView detailPrice=(TextView)detail.findViewById(R.id.detailPrice);
        // Joins the price string and the saved currency with a space, e.g. price "120" gives "120
        // " followed by the currency text.
        detailPrice.setText(mGoods.getPrice() + " " + SharedData.getDefaults("currency", getActivity().getApplicationContext()));

        ImageView detailPlus=(ImageView)detail.findViewById(R.id.detailPlus);
        ImageView detailMinus=(ImageView)detail.findViewById(R.id.detailMinus);
        ImageView detailCart=(ImageView)detail.findViewById(R.id.detailCart);
        final TextView detailCount=(TextView)detail.findViewById(R.id.detailCount);
        // Taken from the application context so the basket outlives this fragment and its
        // activity.
        final GoodsBasket basket=GoodsBasket.get(getActivity().getApplicationContext());

        detailPlus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Adds one to the shown count, e.g. "3" becomes "4"; there is no upper limit.
                detailCount.setText(CountHelper.getStr(CountHelper.getInt(detailCount.getText().toString())+1));
            }
        });

        detailMinus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Lowers the count only while it is above 1, so the quantity never drops below 1.
                if(CountHelper.getInt(detailCount.getText().toString())>1){
                    detailCount.setText(CountHelper.getStr(CountHelper.getInt(detailCount.getText().toString())-1));
                }

            }
        });

        // Returning true consumes the long press, so the short click that lowers the count does
        // not also run.
        detailMinus.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                detailCount.setText("1");
                return true;
            }
        });

        detailCart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              // Goods with toppings go through the dialog, and the chosen count is not used here.
              // When the item is already in the basket, the basket's own entry is passed, with
              // this item's current toppings set on it.
              if(mGoods.getToppings()!=null){
                  if(basket.getGoodsById(mGoods.getId())!=null){
                      Goods temp=basket.getGoodsById(mGoods.getId());
                      temp.setToppings(mGoods.getToppings());
                      ModificatorFragment dialog = ModificatorFragment.newInstanceGoods(temp);
                      dialog.show(getActivity().getSupportFragmentManager(), "consist");
                  } else {
                      ModificatorFragment dialog = ModificatorFragment.newInstanceGoods(mGoods);
                      dialog.show(getActivity().getSupportFragmentManager(), "MyDialogFragment");
                  }
              }
                else {
                  // Without toppings the chosen count is added to what the basket already holds,
                  // e.g. 2 in the basket and "3" shown gives setCount(5); a new item just adds the
                  // shown count to its own.
                  if(basket.getGoodsById(mGoods.getId())!=null){
                      mGoods.setCount(basket.getGoodsById(mGoods.getId()).getCount() + CountHelper.getInt(detailCount.getText().toString()));
                  }
                  else mGoods.addCount(CountHelper.getInt(detailCount.getText().toString()));
                  // The basket is saved right after the change, and the menu is rebuilt so
                  // anything it shows from the basket is redrawn; the count then goes back to 1.
                  basket.addGoods(mGoods);
                  basket.saveGoods();
                  getActivity().invalidateOptionsMenu();
                  detailCount.setText("1");
              }
            }
        });

        return detail;
    }
}
