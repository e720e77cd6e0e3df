/*
 * Shows the stocks for the city saved in shared data as a pull-to-refresh list of images, newest
 * first. On creation it styles the activity's toolbar and then loads the list. Each load builds a
 * new query adapter, and that adapter's load listener turns off the spinner that getStocks turned
 * on. The swipe layout asks canChildScrollUp, so a pull only refreshes when the list is at its
 * top.
 */
package pro.mivivel.scarletsails.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.ctrlplusz.anytextview.AnyTextView;
import com.parse.ParseFile;
import com.parse.ParseImageView;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseQueryAdapter;

import java.util.List;

import pro.mivivel.scarletsails.R;
import pro.mivivel.scarletsails.helpers.SharedData;
import pro.mivivel.scarletsails.helpers.SwipeRefresh;

public class StocksFragment extends Fragment {

    /**
     * Read once in onCreateView; the query factory reads this field whenever it builds the query.
     */
    String city;
    ListView stocksList;
    SwipeRefresh mSwipeLayout;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View stocks = inflater.inflate(R.layout.fragment_stocks, null);

        // The toolbar belongs to the activity, so these changes outlast this fragment. The title
        // is the second entry of the drawer items.
        Toolbar mToolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        mToolbar.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.primary));
        mToolbar.setNavigationIcon(R.drawable.ic_action_drawer_light);
        mToolbar.setVisibility(Toolbar.VISIBLE);
        AnyTextView mTitle = (AnyTextView) mToolbar.findViewById(R.id.toolbar_title);
        mTitle.setText(getResources().getStringArray(R.array.drawer_items)[1]);

        city = SharedData.getDefaults("city", getActivity().getApplicationContext());
        stocksList = (ListView) stocks.findViewById(R.id.stocksList);

        mSwipeLayout = (SwipeRefresh) stocks.findViewById(R.id.swipe_container);
        mSwipeLayout.setOnChildScrollUpListener(new SwipeRefresh.OnChildScrollUpListener() {
            @Override
            public boolean canChildScrollUp() {
                // Reports true unless the first row is visible with its top at the edge. An empty
                // list reports false, so it can be pulled to load again.
                return (stocksList.getFirstVisiblePosition() > 0 || (stocksList.getChildAt(0) != null && stocksList.getChildAt(0).getTop() < 0));
            }
        });

        mSwipeLayout.setColorSchemeResources(android.R.color.holo_orange_light,
                R.color.secondary,
                android.R.color.holo_green_dark,
                android.R.color.holo_blue_dark);
        // Loads once on creation; the same method serves each pull to refresh.
        getStocks();
        mSwipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getStocks();
            }
        });
        return stocks;
    }

    private void getStocks() {
        // Does nothing once the fragment has no activity, for example when a refresh arrives after
        // detach.
        if (getActivity() != null) {
            // The spinner is switched on through post, so it runs on the UI thread after the
            // current work rather than immediately.
            mSwipeLayout.post(new Runnable() {
                @Override public void run() {
                    mSwipeLayout.setRefreshing(true);
                }
            });
            // A fresh adapter on each call replaces the old rows and runs the query again.
            CustomArrayAdapter adapter = new CustomArrayAdapter(getActivity());
            stocksList.setAdapter(adapter);
            adapter.addOnQueryLoadListener(new ParseQueryAdapter.OnQueryLoadListener<ParseObject>() {
                @Override
                public void onLoading() {

                }

                @Override
                public void onLoaded(List<ParseObject> list, Exception e) {
                    // Called with either the loaded list or an error, and the spinner is turned
                    // off in both cases.
                    mSwipeLayout.setRefreshing(false);
                }
            });
        }
    }

    private class CustomArrayAdapter extends ParseQueryAdapter<ParseObject> {


        public CustomArrayAdapter(Context context) {
            // Queries objects of class "Stock" whose "cityName" equals city, newest first; cached
            // results are shown first, then the network results.
            super(context, new ParseQueryAdapter.QueryFactory<ParseObject>() {
                public ParseQuery create() {
                    ParseQuery<ParseObject> query = ParseQuery.getQuery("Stock");
                    query.setCachePolicy(ParseQuery.CachePolicy.CACHE_THEN_NETWORK);
                    query.whereEqualTo("cityName", city);
                    query.orderByDescending("createdAt");
                    return query;
                }
            });
        }

        public View getItemView(ParseObject object, View convertView, ViewGroup parent) {
            View rowView = convertView;
            ViewHolder holder;
            if (rowView == null) {
                // New rows are inflated without a parent and disabled once, and a recycled row
                // keeps that state through its holder tag.
                rowView = getActivity().getLayoutInflater().inflate(R.layout.stocks_list_item, null, true);
                holder = new ViewHolder();
                rowView.setEnabled(false);
                holder.goodsImage = (ParseImageView) rowView.findViewById(R.id.stocksImage);


                rowView.setTag(holder);
            } else {
                holder = (ViewHolder) rowView.getTag();
            }
            ParseFile image = object.getParseFile("image");
            // A stock without an image file clears the recycled row's picture; only stocks that
            // have one start a background load.
            holder.goodsImage.setParseFile(image);
            if (image != null) {
                holder.goodsImage.loadInBackground();
            }
            return rowView;
        }

        private class ViewHolder {
            public ParseImageView goodsImage;



        }
    }
}
