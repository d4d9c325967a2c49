package com.renmelin.popularacudedicatii;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The base of every station screen: it sets the screen's layout through the setContentView() hook, makes the
 * layout's toolbar the action bar, and lets the user move between the stations through a navigation drawer
 * that lists the classes of getParentClassNamesArray() by their titles. After the subclass's onCreate it hands
 * the toolbar colour to onToolbarSwatchReady and then calls onDelayedAdLoad.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    /** The navigation style of this app: a material navigation drawer. */
    static final String NAVIGATION_STYLE = "material";

    private Toolbar toolbar;
    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /** True when the subclass colours the status bar itself. */
    protected abstract boolean getHandleCustomWindowColor();

    /** The class names of the screens the navigation leads to. */
    public abstract String[] getParentClassNamesArray();

    /** A detail screen goes back up to its parent instead of offering the navigation drawer. */
    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /** Sets the screen's layout. */
    protected abstract void setContentView();

    /** Called on the UI thread with the toolbar colour (-1 when there is none) and its text colour (-1: the theme's). */
    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
    }

    /** Called once the screen is up, when ads may be loaded into it. */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The toolbar and drawer are looked up in the layout this sets, so it must run first. A
        // layout may lack either one, hence the null checks below.
        setContentView();
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            if (isToolbarEnabled()) {
                // Only an enabled toolbar becomes the action bar. A hidden one leaves
                // getSupportActionBar() null, which the up arrow and setToolbarTitle check for.
                setSupportActionBar(toolbar);
            } else {
                toolbar.setVisibility(View.GONE);
            }
        }
        // setStatusBarColor exists from API 21 on. Below that, the status bar keeps its system
        // colour.
        if (!getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= 21) {
            getWindow().setStatusBarColor(themeColor(R.attr.colorPrimaryDark));
        }
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawerLayout != null) {
            // Only top-level screens with reachable parents get the drawer. On every other screen
            // it is locked shut so a swipe cannot open it, and a detail screen shows the up arrow
            // instead.
            if (!isDetailActivity() && isParentReachable()) {
                setUpDrawer();
            } else {
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                if (isDetailActivity() && getSupportActionBar() != null) {
                    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                }
            }
        }
    }

    private void setUpDrawer() {
        final String[] classNames = getParentClassNamesArray();
        String[] titles = new String[classNames.length];
        PackageManager packageManager = getPackageManager();
        for (int i = 0; i < classNames.length; i++) {
            try {
                // Drawer titles are the activities' manifest labels. A class the package manager
                // does not know is listed by its class name.
                titles[i] = packageManager.getActivityInfo(new ComponentName(this, classNames[i]), 0)
                        .loadLabel(packageManager).toString();
            } catch (PackageManager.NameNotFoundException e) {
                titles[i] = classNames[i];
            }
        }
        ListView list = (ListView) findViewById(R.id.drawer_list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                drawerLayout.closeDrawers();
                // Picking the screen already shown only closes the drawer, so no second copy is
                // stacked.
                if (!classNames[position].equals(AndromoActivity.this.getClass().getName())) {
                    startActivity(new Intent().setClassName(AndromoActivity.this, classNames[position]));
                }
            }
        });
        // drawerToggle is set only here. It stays null on screens without a drawer, which
        // onPostCreate and onOptionsItemSelected check for.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close);
        drawerLayout.addDrawerListener(drawerToggle);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Called after onCreate has restored state, so the toggle's icon matches whether the
        // drawer came back open.
        if (drawerToggle != null) drawerToggle.syncState();
        onToolbarSwatchReady(toolbar != null ? themeColor(R.attr.colorPrimary) : -1, -1);
        // The post runs later on the UI thread, after onCreate and onPostCreate have returned. A
        // screen that finished in the meantime loads no ads.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) onDelayedAdLoad();
            }
        });
    }

    private int themeColor(int attr) {
        TypedArray a = obtainStyledAttributes(new int[]{attr});
        try {
            // -1 when the theme leaves the attribute unset. The array is recycled on every path.
            return a.getColor(0, -1);
        } finally {
            a.recycle();
        }
    }

    protected void setToolbarTitle(int resId) {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(resId);
        } else {
            setTitle(resId);
        }
    }

    /** Ends a subclass's onCreateOptionsMenu(Menu) once it has inflated its own items. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // While the drawer exists, its toggle consumes the home button. Without a drawer, home on
        // a detail screen finishes it, acting as up.
        if (drawerToggle != null && drawerToggle.onOptionsItemSelected(item)) return true;
        if (item.getItemId() == android.R.id.home && isDetailActivity()) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Whether a screen's parents are reached through this app's navigation style. */
    public static class ParentChecker {
        public boolean isReachable(Activity activity, String navigationStyle) {
            // Reachable only for this app's style, on an AndromoActivity that lists at least one
            // parent class.
            return NAVIGATION_STYLE.equals(navigationStyle) && activity instanceof AndromoActivity
                    && ((AndromoActivity) activity).getParentClassNamesArray().length > 0;
        }
    }
}
