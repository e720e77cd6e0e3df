/*
 * Sets up a navigation drawer whose list is filled from drawer_items and routes each tapped
 * position through selectItem. selectItem swaps the matching fragment into content_frame, marks
 * the row checked and closes the drawer. The toolbar's navigation button opens the drawer.
 * selectItem(0) runs only on first creation, because after a configuration change the fragment
 * manager already restores the last section.
 */
package pro.mivivel.scarletsails.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import pro.mivivel.scarletsails.R;
import pro.mivivel.scarletsails.fragments.CategoriesFragment;
import pro.mivivel.scarletsails.fragments.DeliveryFragment;
import pro.mivivel.scarletsails.fragments.DepartmentsFragment;
import pro.mivivel.scarletsails.fragments.StocksFragment;

/**
 * The main screen: the shared toolbar over one fragment, chosen from the drawer's drawer_items in
 * their order (categories, stocks, delivery, departments). Categories show first.
 */
public class Main extends AppCompatActivity {

    public DrawerLayout mDrawerLayout;
    public ListView mDrawerList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerList = (ListView) findViewById(R.id.left_drawer);
        // Row positions here are the indexes selectItem switches on, so reordering drawer_items
        // changes which fragment each row opens.
        mDrawerList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.drawer_items)));
        mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectItem(position);
            }
        });
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDrawerLayout.openDrawer(mDrawerList);
            }
        });
        if (savedInstanceState == null) {
            selectItem(0);
        }
    }

    private void selectItem(int position) {
        Fragment fragment;
        // Position 0 and any index outside 1 to 3 fall through to the categories list.
        switch (position) {
            case 1:
                fragment = new StocksFragment();
                break;
            case 2:
                fragment = new DeliveryFragment();
                break;
            case 3:
                fragment = new DepartmentsFragment();
                break;
            default:
                fragment = new CategoriesFragment();
                break;
        }
        // replace is used without addToBackStack, so switching sections keeps no history and Back
        // leaves Main instead of returning to the previous section.
        getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
        mDrawerList.setItemChecked(position, true);
        mDrawerLayout.closeDrawer(mDrawerList);
    }
}
