/*
 * Builds a goods list screen from its starting intent: a search intent supplies the query, and any
 * other intent supplies the category name. That text becomes both the toolbar title and the
 * argument of the GoodsFragment added to goods_container. The text is also kept in a field, so the
 * back stack listener can put it back once a pushed fragment is popped. The basket badge is drawn
 * in onCreateOptionsMenu from GoodsBasket's size, and onResume makes that method run again.
 */
package pro.mivivel.scarletsails.activity;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import pro.mivivel.scarletsails.R;
import pro.mivivel.scarletsails.fragments.GoodsFragment;
import pro.mivivel.scarletsails.helpers.Const;
import pro.mivivel.scarletsails.singlets.GoodsBasket;

/**
 * Hosts GoodsFragment for the category in the "category" extra, or for the query of a search
 * intent. The toolbar's basket count is rebuilt by invalidateOptionsMenu() after every add.
 */
public class GoodsActivity extends AppCompatActivity {

    TextView mTitle;
    /**
     * The list's own title, the only copy left once the toolbar text has been replaced.
     */
    String title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_goods);
        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setTitle(null);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mTitle = (TextView) mToolbar.findViewById(R.id.toolbar_title);
        boolean search = Intent.ACTION_SEARCH.equals(getIntent().getAction());
        title = search ? getIntent().getStringExtra(SearchManager.QUERY)
                : getIntent().getStringExtra(Const.EXTRA_CATEGORY_NAME);
        mTitle.setText(title);
        // The detail view sets its goods' name as the title; the list's title comes back with Back.
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                if (getSupportFragmentManager().getBackStackEntryCount() == 0) mTitle.setText(title);
            }
        });
        // On recreation the fragment manager restores the existing GoodsFragment itself, and
        // adding another here would stack a second list in the container.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.goods_container,
                    search ? GoodsFragment.newInstanceSearch(title) : GoodsFragment.newInstanceGoods(title)).commit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The basket may have changed on another screen.
        invalidateOptionsMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_goods, menu);
        // The basket item uses a custom action view, whose taps don't reach onOptionsItemSelected,
        // so it gets its own click listener.
        View badgeLayout = menu.findItem(R.id.action_basket).getActionView();
        badgeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(GoodsActivity.this, BasketActivity.class));
            }
        });
        TextView badgeCount = (TextView) badgeLayout.findViewById(R.id.actionbar_notifcation_textview);
        int size = GoodsBasket.get(this).getSize();
        badgeCount.setText(String.valueOf(size));
        // An empty basket hides the number, and INVISIBLE keeps the space the badge takes in the
        // toolbar.
        badgeCount.setVisibility(size > 0 ? View.VISIBLE : View.INVISIBLE);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow behaves as Back: it pops a fragment if one is on the back stack, otherwise
        // it leaves the screen.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
