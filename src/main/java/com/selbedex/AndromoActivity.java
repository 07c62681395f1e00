package com.selbedex;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Base of every screen. The screen's layout goes into a navigation drawer that lists the screens
 * of getActivityClasses(); title, colours and ads are applied through the hooks below.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Tells whether ads are shown for a screen's ad setting; "none" means no ads. */
    public static class ActivityHelper {
        public boolean isEnabled(Context context, String setting) {
            return setting != null && !"none".equalsIgnoreCase(setting);
        }
    }

    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;

    /** Sets the screen's layout with setContentView. */
    protected abstract void setActivityContentView();

    protected abstract String getActivityTitle();

    /** The kind of screen ("Radio", "HTML Archive"), the analytics category. */
    protected abstract String getActivityType();

    /** Whether ads are enabled for this activity. */
    protected abstract boolean isActivityEnabled();

    /** Class names of the app's screens, in drawer order. */
    public abstract String[] getActivityClasses();

    /** Shows or hides the ad container; subclasses load their ad after calling this. */
    public void refreshAds() {
        View adLayout = findViewById(R.id.contentAdLayout);
        if (adLayout != null && !isActivityEnabled()) {
            adLayout.setVisibility(View.GONE);
        }
    }

    /** Background and foreground colours; -1 keeps the theme's. */
    protected void applyColors(int backgroundColor, int foregroundColor) {
    }

    protected void setActivityTitle(int titleResId) {
        setTitle(titleResId);
    }

    /** The menu items every screen shares; navigation is in the drawer, so none. */
    public boolean onCreateCommonOptionsMenu(MenuInflater inflater, Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActivityContentView();
        setTitle(getActivityTitle());
        Analytics.logEvent(getActivityType(), "View", getActivityTitle());
    }

    /** Puts the screen's layout into the drawer layout, beside the list of screens. */
    @Override
    public void setContentView(int layoutResID) {
        drawerLayout = (DrawerLayout) getLayoutInflater().inflate(R.layout.navigation_drawer, null);
        getLayoutInflater().inflate(layoutResID, (ViewGroup) drawerLayout.findViewById(R.id.content_frame), true);
        super.setContentView(drawerLayout);
        RecyclerView list = (RecyclerView) drawerLayout.findViewById(R.id.drawer_list);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.addItemDecoration(new SelectiveDividerItemDecoration(this, null, LinearLayoutManager.VERTICAL));
        list.setAdapter(new ScreenAdapter(getActivityClasses()));
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.drawer_open, R.string.drawer_close);
        drawerLayout.addDrawerListener(drawerToggle);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (drawerToggle != null) {
            drawerToggle.syncState();
        }
        applyColors(-1, -1);
        refreshAds();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (drawerToggle != null && drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Back closes the open drawer first. */
    @Override
    public void onBackPressed() {
        if (drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
            return;
        }
        super.onBackPressed();
    }

    /** The label of a screen from the manifest, else its simple class name. */
    private CharSequence getScreenLabel(String className) {
        PackageManager pm = getPackageManager();
        try {
            return pm.getActivityInfo(new ComponentName(this, className), 0).loadLabel(pm);
        } catch (PackageManager.NameNotFoundException exception) {
            return className.substring(className.lastIndexOf('.') + 1);
        }
    }

    private static final class ScreenHolder extends RecyclerView.ViewHolder
            implements SelectiveDividerItemDecoration.DividerHolder {
        final TextView label;

        ScreenHolder(View view) {
            super(view);
            label = (TextView) view.findViewById(android.R.id.text1);
        }

        @Override
        public boolean isDividerEnabled() {
            return true;
        }
    }

    /** One row per screen; a row opens its screen. */
    private final class ScreenAdapter extends RecyclerView.Adapter<ScreenHolder> {
        private final String[] classNames;

        ScreenAdapter(String[] classNames) {
            this.classNames = classNames;
        }

        @Override
        public ScreenHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ScreenHolder(LayoutInflater.from(parent.getContext())
                    .inflate(android.R.layout.simple_list_item_1, parent, false));
        }

        @Override
        public void onBindViewHolder(ScreenHolder holder, int position) {
            final String className = classNames[position];
            holder.label.setText(getScreenLabel(className));
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    drawerLayout.closeDrawer(GravityCompat.START);
                    if (!className.equals(AndromoActivity.this.getClass().getName())) {
                        startActivity(new Intent().setClassName(AndromoActivity.this, className));
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return classNames.length;
        }
    }
}
