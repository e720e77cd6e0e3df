/*
 * Shows a pull-to-refresh list of departments for the city saved in shared preferences, read from
 * the Parse "Department" class. onCreateView sets up the host activity's toolbar and reads the
 * city once. It then wires the swipe layout and calls getDepartments, which also runs on every
 * pull. Each call builds a fresh adapter whose query factory reads the city field, and the
 * adapter's load listener stops the spinner. Rows are title and description pairs, recycled
 * through a view holder.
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
import android.widget.TextView;

import com.ctrlplusz.anytextview.AnyTextView;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseQueryAdapter;

import java.util.List;

import pro.mivivel.scarletsails.R;
import pro.mivivel.scarletsails.helpers.SharedData;
import pro.mivivel.scarletsails.helpers.SwipeRefresh;

public class DepartmentsFragment extends Fragment {

    /**
     * Read once in onCreateView before the first getDepartments call, since the adapter's query
     * filters on it; a later change to the saved city is not seen until the view is created again.
     */
    String city;
    ListView list;
    SwipeRefresh mSwipeLayout;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView=inflater.inflate(R.layout.fragment_departments, null);
        // The toolbar lives in the activity, not in this layout, so its colour, icon, visibility
        // and title are set again each time this view is created.
        Toolbar mToolbar=(Toolbar)getActivity().findViewById(R.id.toolbar);
        mToolbar.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.primary));
        mToolbar.setNavigationIcon(R.drawable.ic_action_drawer_light);
        mToolbar.setVisibility(View.VISIBLE);
        TextView mTitle = (TextView) mToolbar.findViewById(R.id.toolbar_title);
        // Index 3 of drawer_items is taken as this screen's title, so it must stay in step with
        // the order of that array.
        mTitle.setText(getResources().getStringArray(R.array.drawer_items)[3]);
        city= SharedData.getDefaults("city",getActivity().getApplicationContext());
        list=(ListView)rootView.findViewById(android.R.id.list);
        mSwipeLayout=(SwipeRefresh)rootView.findViewById(R.id.swipe_container);
        mSwipeLayout.setOnChildScrollUpListener(new SwipeRefresh.OnChildScrollUpListener() {
            public boolean canChildScrollUp() {
                // Returning true tells the swipe layout the list can still scroll up. This holds
                // when a later row is first or when the first row is partly off the top; an empty
                // list reports false, so it can be pulled to load again.
                return list.getFirstVisiblePosition() > 0 || (list.getChildAt(0) != null && list.getChildAt(0).getTop() < 0);
            }
        });
        mSwipeLayout.setColorSchemeResources(android.R.color.holo_orange_light,
                R.color.secondary,
                android.R.color.holo_green_dark,
                android.R.color.holo_blue_dark);
        // First load when the view is created; the refresh listener below reuses the same method
        // for later pulls.
        getDepartments();
        mSwipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getDepartments();
            }
        });
        return rootView;
    }

    /**
     * Each call replaces the list's adapter, so a refresh drops the old rows and runs the query
     * again rather than merging results. The getActivity check skips the load when a refresh
     * callback arrives after the fragment has been detached.
     */
    private void getDepartments(){
        if(getActivity()!=null) {
            // Posted to the view's queue rather than set directly, so the spinner is turned on
            // after the layout has been laid out.
            mSwipeLayout.post(new Runnable() {
                @Override
                public void run() {
                    mSwipeLayout.setRefreshing(true);
                }
            });
            CustomArrayAdapter adapter = new CustomArrayAdapter(getActivity());
            list.setAdapter(adapter);
            adapter.addOnQueryLoadListener(new ParseQueryAdapter.OnQueryLoadListener<ParseObject>() {
                @Override
                public void onLoading() {

                }

                @Override
                public void onLoaded(List<ParseObject> list, Exception e) {
                    // Runs on success and on failure alike, so the spinner always stops; a load
                    // error is otherwise ignored. With CACHE_THEN_NETWORK this can be called once
                    // for the cached result and again for the network result.
                    mSwipeLayout.setRefreshing(false);
                }
            });
        }
    }

    /**
     * Binds Parse "Department" objects to rows; the query is built by the factory passed to super,
     * so it reads the current value of the city field.
     */
    private class CustomArrayAdapter extends ParseQueryAdapter<ParseObject> {

        public CustomArrayAdapter(Context context) {
            super(context, new QueryFactory<ParseObject>() {

                public ParseQuery<ParseObject> create() {
                    // Selects departments whose "city" equals the saved city, oldest first,
                    // showing cached results before the network reply.
                    ParseQuery query = ParseQuery.getQuery("Department");
                    query.setCachePolicy(ParseQuery.CachePolicy.CACHE_THEN_NETWORK);
                    query.whereEqualTo("city", city);
                    query.orderByAscending("createdAt");
                    return query;
                }
            });
        }

        @Override
        public View getItemView(ParseObject object, View convertView, ViewGroup parent) {

            View rowView = convertView;
            ViewHolder holder;
            if (rowView == null) {

                rowView = getActivity().getLayoutInflater().inflate(
                        R.layout.departments_list_item, parent, false);
                holder = new ViewHolder();
                rowView.setEnabled(false);

                holder.title = (AnyTextView) rowView.findViewById(R.id.title);
                holder.description = (AnyTextView)rowView.findViewById(R.id.description);
                rowView.setTag(holder);

            } else {
                // Recycled row: the holder was attached with setTag when the row was first
                // inflated, so the lookups are not repeated.
                holder = (ViewHolder) rowView.getTag();
            }

            holder.title.setText(object.getString("title"));
            holder.description.setText(object.getString("description"));

            return rowView;
        }

        private class ViewHolder {

            public AnyTextView title, description;

        }
    }

}
