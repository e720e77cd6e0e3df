/*
 * Lists Parse "Item" records for the saved city, filtered by category or by a substring of the
 * name, with pull-to-refresh, paging on scroll and a cart button on each row. Each factory stores
 * one argument, and onCreateView reads both keys, so the absent one stays null and adds no filter.
 * getGoods builds a fresh paginated adapter and scroll listener on each load, and reaching the
 * bottom of the list asks for the next page. Tapping a row turns its ParseObject into a Goods
 * through createOneGoods and adds DetailGoodsFragment above the list. The row cart button uses the
 * same mapping to add the item to the basket singleton.
 */
package pro.mivivel.scarletsails.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.ctrlplusz.anytextview.AnyTextView;
import com.parse.ParseFile;
import com.parse.ParseImageView;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseQueryAdapter;

import java.util.ArrayList;
import java.util.List;

import pro.mivivel.scarletsails.R;
import pro.mivivel.scarletsails.helpers.Goods;
import pro.mivivel.scarletsails.helpers.SharedData;
import pro.mivivel.scarletsails.helpers.SwipeRefresh;
import pro.mivivel.scarletsails.singlets.GoodsBasket;

public class GoodsFragment extends Fragment implements AdapterView.OnItemClickListener {

    String category;
    String searchQuery;
    ListView listView;
    AnyTextView empty;
    GoodsBasket basket;
    SwipeRefresh mSwipeLayout;


    /**
     * Stored with putSerializable but read back with getString in onCreateView, which works
     * because the value is a String.
     */
    public static Fragment newInstanceGoods(String name){

        Bundle args = new Bundle();
        args.putSerializable("category", name);
        Fragment fragment=new GoodsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public static Fragment newInstanceSearch(String name){
        Bundle args = new Bundle();
        args.putSerializable("search", name);
        Fragment fragment=new GoodsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View goods=inflater.inflate(R.layout.fragment_goods, null);
        listView=(ListView)goods.findViewById(android.R.id.list);
        empty=(AnyTextView)goods.findViewById(R.id.empty_view);
        basket= GoodsBasket.get(getActivity().getApplicationContext());
        mSwipeLayout=(SwipeRefresh)goods.findViewById(R.id.swipe_container);
        mSwipeLayout.setOnChildScrollUpListener(new SwipeRefresh.OnChildScrollUpListener() {
            public boolean canChildScrollUp() {
                // True while the list is not at its top, so the pull gesture only starts a refresh
                // from the first row; an empty list returns false.
                return listView.getFirstVisiblePosition() > 0 || (listView.getChildAt(0) != null && listView.getChildAt(0).getTop() < 0);
            }
        });
        mSwipeLayout.setColorSchemeResources(android.R.color.holo_orange_light,
                R.color.secondary,
                android.R.color.holo_green_dark,
                android.R.color.holo_blue_dark);
        // getString with a null default leaves a field null when its key was not given, and the
        // query factory then skips that filter.
        category=getArguments().getString("category", null);
        searchQuery=getArguments().getString("search", null);
        mSwipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getGoods();
            }
        });
        getGoods();
        return goods;
    }

    /**
     * Does nothing once the fragment is detached. Otherwise it shows the spinner, replaces the
     * adapter, and sets new click and scroll listeners bound to that adapter.
     */
    private void getGoods(){
        if(getActivity()!=null) {
            mSwipeLayout.post(new Runnable() {
                @Override
                public void run() {
                    mSwipeLayout.setRefreshing(true);
                }
            });

            final CustomArrayAdapter adapter = new CustomArrayAdapter(getActivity());
            listView.setAdapter(adapter);
            // With paging on, the adapter loads one page at a time and adds a last cell for the
            // next page, drawn by getNextPageView.
            adapter.setPaginationEnabled(true);
            adapter.addOnQueryLoadListener(new ParseQueryAdapter.OnQueryLoadListener<ParseObject>() {
                @Override
                public void onLoading() {

                }

                @Override
                public void onLoaded(List<ParseObject> list, Exception e) {
                    mSwipeLayout.setRefreshing(false);
                    // The list is null on a failed load, so the empty view is set only when a load
                    // succeeds with zero rows.
                    if(list!=null){
                        if(list.size()==0) listView.setEmptyView(empty);
                    }

                }
            });
            listView.setOnItemClickListener(this);
            listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    Log.d("TAG", "state " + scrollState);
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    Log.d("TAG", "visible " + visibleItemCount + " total " + totalItemCount + " first visible " + firstVisibleItem);
                    // Example: first visible 10, visible 5 and total 15 give lastItem 15, equal to
                    // the total, so the next page is requested once and preLast becomes 15.
                    final int lastItem = firstVisibleItem + visibleItemCount;
                    if (lastItem == totalItemCount) {
                        if (preLast != lastItem) { //to avoid multiple calls for last item
                            adapter.loadNextPage();
                            preLast = lastItem;
                        }
                    }
                }
            });
        }
    }

    /**
     * The lastItem that last triggered loadNextPage; it starts at 0, so an empty list (first 0,
     * visible 0, total 0) gives lastItem 0 and requests no page.
     */
    private int preLast;

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
          // The clicked ParseObject is converted to a Goods so it can be passed to the detail
          // screen as a parcelable.
          Fragment fragment=DetailGoodsFragment.newInstace(createOneGoods((ParseObject)parent.getItemAtPosition(position)));
          // add rather than replace keeps this list under the detail view, and the back stack
          // entry lets Back remove the detail and show the list again unchanged.
          getFragmentManager().beginTransaction().add(R.id.goods_container, fragment).addToBackStack(null).commit();
    }

    private Goods createOneGoods(ParseObject object){
        Goods goods=new Goods();
        goods.setName(object.getString("name"));
        goods.setDescription(object.getString("description"));
        goods.setPrice(object.getString("price"));
        ParseFile imageFile = object.getParseFile("image");
        goods.setUrl(imageFile != null ? imageFile.getUrl() : null);
        goods.setId(object.getObjectId());
        // The "topping" list is cast unchecked and stays null when the field is not set; the
        // detail screen uses that null to choose between the dialog and a direct add.
        ArrayList<ParseObject> toppings=(ArrayList<ParseObject>) object.get("topping");
        goods.setToppings(toppings);
        return goods;
    }

    private class CustomArrayAdapter extends ParseQueryAdapter<ParseObject> {

        public CustomArrayAdapter(Context context) {
            super(context, new ParseQueryAdapter.QueryFactory<ParseObject>() {

                public ParseQuery<ParseObject> create() {
                    // Category matches the "Category" field and a search matches part of "name";
                    // both may be null, leaving only the city filter. The city filter is added
                    // only while the fragment is attached.
                    ParseQuery query = ParseQuery.getQuery("Item");
                    if(category!=null)
                    query.whereEqualTo("Category",category);
                    if(searchQuery!=null)
                        query.whereContains("name",searchQuery);
                    query.setCachePolicy(ParseQuery.CachePolicy.CACHE_THEN_NETWORK);
                    query.orderByAscending("createdAt");
                    if(getActivity()!=null)
                        query.whereEqualTo("cityName", SharedData.getDefaults("city", getActivity().getApplicationContext()));
                    return query;
                }
            });
        }

        @Override
        public View getItemView(final ParseObject object, View convertView, ViewGroup parent) {

            View rowView = convertView;
            ViewHolder holder;
            // Capitalized on every bind, e.g. "tea" becomes "Tea"; the name must be non-empty,
            // since substring(0, 1) throws on an empty string.
            final String goodsName=object.getString("name").substring(0, 1).toUpperCase() + object.getString("name").substring(1);
            if (rowView == null) {

                rowView = getActivity().getLayoutInflater().inflate(
                        R.layout.goods_item, parent, false);
                holder = new ViewHolder();
                rowView.setEnabled(false);

                holder.goodsImage=(ParseImageView)rowView.findViewById(R.id.goodsImage);
                holder.goodsName=(AnyTextView)rowView.findViewById(R.id.goodsTitle);
                holder.goodsPrice=(AnyTextView)rowView.findViewById(R.id.goodsPrice);
                holder.goodsCart=(ImageView)rowView.findViewById(R.id.cart);
                rowView.setTag(holder);

            } else {
                holder = (ViewHolder) rowView.getTag();
            }

            holder.goodsName.setText(goodsName);
            holder.goodsPrice.setText(object.getString("price")
                    + " "
                    + SharedData.getDefaults("currency", getContext().getApplicationContext()));
            ParseFile imageFile = object.getParseFile("image");
            // Set even when null, so that a recycled row drops the image it showed before.
            holder.goodsImage.setParseFile(imageFile);
            // The file is only loaded when one is present, so a row without an image makes no
            // request.
            if(imageFile!=null){
                holder.goodsImage.loadInBackground();
            }
            // A new listener is set on every bind, so a recycled row acts on the object it
            // currently shows, not the one it was created for.
            holder.goodsCart.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Goods goods=createOneGoods(object);
                    // The basket's count plus one wins when the id is already there, e.g. 2
                    // becomes 3. Otherwise a new goods with count 0 is set to 1 and any other
                    // count is raised by 1.
                    if(basket.getGoodsById(goods.getId())!=null){
                        goods.setCount(basket.getGoodsById(goods.getId()).getCount()+1);
                    } else if(goods.getCount()==0){
                        goods.setCount(1);
                    } else {
                        goods.addCount(1);
                    }

                    basket.addGoods(goods);
                    basket.saveGoods();
                    // The click can come after the fragment is detached, so the menu is rebuilt
                    // only while an activity is attached.
                    if(getActivity()!=null) {
                        getActivity().invalidateOptionsMenu();
                    }

                }
            });

            return rowView;
        }

        /**
         * Draws the paging cell at the end of the list from empty_view, reusing the given view
         * when there is one.
         */
        @Override
        public View getNextPageView(View v, ViewGroup parent) {
            if (v == null) {
                v = View.inflate(getContext(), R.layout.empty_view, null);
            }
            return v;

        }

        private class ViewHolder{
            public ParseImageView goodsImage;
            public AnyTextView goodsName, goodsPrice;
            public ImageView goodsCart;

        }

    }


}
