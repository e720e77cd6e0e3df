/*
 * Shows the category list for the saved city inside Main, with its own dark toolbar carrying a
 * drawer button, a search box and a basket badge. It hides the activity's shared toolbar, which
 * the delivery screen shows again. Categories load from the Parse "Category" class through
 * CustomArrayAdapter, filtered by the saved "city" and ordered by creation time, while the swipe
 * layout's spinner tracks loading. Tapping a row opens GoodsActivity with that category's title,
 * and searches are sent to GoodsActivity as well. onResume resets the search box and recounts the
 * badge after the user returns from other screens.
 */
package pro.mivivel.scarletsails.fragments;

import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ctrlplusz.anytextview.AnyTextView;
import com.parse.ParseFile;
import com.parse.ParseImageView;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseQueryAdapter;

import java.util.List;

import pro.mivivel.scarletsails.R;
import pro.mivivel.scarletsails.activity.BasketActivity;
import pro.mivivel.scarletsails.activity.GoodsActivity;
import pro.mivivel.scarletsails.activity.Main;
import pro.mivivel.scarletsails.helpers.SharedData;
import pro.mivivel.scarletsails.helpers.SwipeRefresh;
import pro.mivivel.scarletsails.singlets.GoodsBasket;

public class CategoriesFragment extends Fragment {

    ListView listView;
    TextView badgeCount;
    GoodsBasket basket = null;
    Toolbar mToolbar;
    SearchView searchView;
    /**
     * Used only as a loading indicator; its swipe gesture is disabled below.
     */
    SwipeRefresh refreshLayout;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View categories = inflater.inflate(R.layout.fragment_categories, null);
        mToolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        // Hides the host activity's toolbar, since this screen uses the dark toolbar from its own
        // layout instead.
        mToolbar.setVisibility(View.GONE);

        Toolbar darkToolbar = (Toolbar) categories.findViewById(R.id.toolbar_dark);
        darkToolbar.setNavigationIcon(R.drawable.ic_action_drawer_dark);
        // Opens Main's navigation drawer; the host activity is cast to Main, so the fragment must
        // be hosted there.
        darkToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((Main)getActivity()).mDrawerLayout.openDrawer(((Main)getActivity()).mDrawerList);
            }
        });
        darkToolbar.inflateMenu(R.menu.menu_categories);
        basket = GoodsBasket.get(getActivity());

        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        // The search box is the action view of the dark toolbar's search item; its text is
        // recolored black by walking its child views.
        searchView = (SearchView) darkToolbar.getMenu().findItem(R.id.action_search_dark).getActionView();
        changeSearchViewTextColor(searchView);
        // Searchable info is taken for GoodsActivity, so submitted queries are delivered to
        // GoodsActivity.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(new ComponentName(getActivity().getApplicationContext(),GoodsActivity.class)));


        // The basket item uses a custom layout as its action view, so the click listener is set on
        // that layout rather than handled as a menu item click.
        RelativeLayout badgeLayout = (RelativeLayout) darkToolbar.getMenu().findItem(R.id.action_basket).getActionView();
        badgeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getActivity(), BasketActivity.class);
                startActivity(i);
            }
        });

        badgeCount = (TextView) badgeLayout.findViewById(R.id.actionbar_notifcation_textview);

        // Made visible first so an earlier hidden state is reset; with a basket size of 3 the
        // badge reads "3", and at 0 it is hidden.
        badgeCount.setVisibility(View.VISIBLE);

        if (basket.getSize() > 0) {
            badgeCount.setText(String.valueOf(basket.getSize()));
        } else {
            badgeCount.setVisibility(View.INVISIBLE);
        }

        // Returns false for every item, so none is consumed here.
        darkToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                return false;
            }

        });



        TextView mTitle = (TextView) mToolbar.findViewById(R.id.toolbar_title);
        mTitle.setText("");
        listView = (ListView) categories.findViewById(android.R.id.list);
        refreshLayout = (SwipeRefresh) categories.findViewById(R.id.swipe_container);
        refreshLayout.setColorSchemeResources(android.R.color.holo_orange_light, R.color.secondary, R.color.third_color, android.R.color.holo_blue_dark);
        // The user cannot pull to refresh; the spinner is only driven by the adapter's load
        // events.
        refreshLayout.setEnabled(false);
        CustomArrayAdapter adapter = new CustomArrayAdapter(getActivity());
        adapter.addOnQueryLoadListener(new ParseQueryAdapter.OnQueryLoadListener<ParseObject>() {
            @Override
            public void onLoading() {
                // setRefreshing is posted to the view's queue instead of called directly, so it
                // runs after the current layout pass.
                refreshLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        refreshLayout.setRefreshing(true);
                    }
                });
            }

            @Override
            public void onLoaded(List<ParseObject> objects, Exception e) {
                // The spinner stops whether or not the load reported an error.
                refreshLayout.setRefreshing(false);
            }
        });
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Each row's item is the Category ParseObject; its "title" goes to GoodsActivity
                // as the "category" extra.
                ParseObject object = (ParseObject) parent.getItemAtPosition(position);
                Intent i = new Intent(getContext(), GoodsActivity.class);
                i.putExtra("category", object.getString("title"));
                startActivity(i);
            }
        });
        return categories;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Collapses and clears the search box when the screen is shown again, e.g. after a search
        // opened GoodsActivity.
        if(searchView !=null){
            searchView.onActionViewCollapsed();
            searchView.setQuery("",false);
        }
        // Recounted on every resume because BasketActivity or other screens may have changed the
        // basket meanwhile; same rule as in onCreateView.
        if (badgeCount != null) {
            badgeCount.setVisibility(View.VISIBLE);

            if (basket.getSize() > 0) {
                badgeCount.setText(String.valueOf(basket.getSize()));
            } else {
                badgeCount.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Recurses through the view tree: a TextView, including an edit field, is recolored and ends
     * that branch, a ViewGroup recurses into each child, and any other view is left as is.
     */
    private void changeSearchViewTextColor(View view) {
        if (view != null) {
            if (view instanceof TextView) {
                ((TextView) view).setTextColor(Color.BLACK);
                return;
            } else if (view instanceof ViewGroup) {
                ViewGroup viewGroup = (ViewGroup) view;
                for (int i = 0; i < viewGroup.getChildCount(); i++) {
                    changeSearchViewTextColor(viewGroup.getChildAt(i));
                }
            }
        }
    }

    private class CustomArrayAdapter extends ParseQueryAdapter<ParseObject> {

        public CustomArrayAdapter(Context context) {
            super(context, new ParseQueryAdapter.QueryFactory<ParseObject>() {
                @Override
                public ParseQuery<ParseObject> create() {
                    // Category rows whose cityName equals the saved city, oldest first.
                    // CACHE_THEN_NETWORK shows cached results first and then those from the
                    // network.
                    ParseQuery<ParseObject> query = ParseQuery.getQuery("Category");
                    query.whereEqualTo("cityName", SharedData.getDefaults("city", getActivity().getApplicationContext()));
                    query.orderByAscending("createdAt");
                    query.setCachePolicy(ParseQuery.CachePolicy.CACHE_THEN_NETWORK);
                    if (getActivity() != null)
                        query.whereEqualTo("cityName", SharedData.getDefaults("city", getActivity().getApplicationContext()));
                    return query;
                }
            });
        }


        @Override
        public View getItemView(ParseObject object, View v, ViewGroup parent) {
            View rowView = v;
            ViewHolder holder;
            // A new row is inflated and its holder stored as the tag; a recycled row reuses the
            // holder and clears its old bitmap so the previous image does not show while the new
            // one loads.
            if (rowView == null) {
                rowView = getActivity().getLayoutInflater().inflate(R.layout.categories_item, parent, false);
                holder = new ViewHolder();
                rowView.setEnabled(false);
                holder.categoriesImage = (ParseImageView) rowView.findViewById(R.id.categoryImage);
                holder.categoriesText = (AnyTextView) rowView.findViewById(R.id.categoryTitle);
                rowView.setTag(holder);
            } else {
                holder = (ViewHolder) rowView.getTag();
                holder.categoriesImage.setImageBitmap(null);
            }

            // The "image" file is attached to the ParseImageView and fetched in the background.
            ParseFile imageFile = object.getParseFile("image");
            holder.categoriesImage.setParseFile(imageFile);

            holder.categoriesImage.loadInBackground();

            // The category title is shown in upper case.
            holder.categoriesText.setText(object.getString("title").toUpperCase());

            return rowView;
        }

        private class ViewHolder {
            public ParseImageView categoriesImage;
            public AnyTextView categoriesText;
        }
    }
}
