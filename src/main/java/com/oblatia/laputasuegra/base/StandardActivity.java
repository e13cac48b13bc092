/*
 * Base activity for screens. It gives access to the shared Session held by the application, closes
 * an open navigation drawer on Back before leaving, and builds custom action bars from inflated
 * layouts. Subclasses such as WeddingActivity fill in the drawer fields and override forceRefresh.
 */
package com.oblatia.laputasuegra.base;

import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.oblatia.laputasuegra.R;
import com.oblatia.laputasuegra.fragment.WeddingDrawerFragment;

public class StandardActivity extends AppCompatActivity {

    protected ActionBar actionBar;
    protected View mCustomBar;
    protected DrawerLayout drawerLayout;
    protected ActionBarDrawerToggle drawerToggle;
    protected WeddingDrawerFragment weddingDrawerFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        // drawerLayout is only set by subclasses, so screens without a drawer go straight to the
        // default Back handling.
        if (this.drawerLayout != null && this.drawerLayout.isDrawerOpen(GravityCompat.START)) {
            this.drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    public void closeNavigationDrawer(){
        drawerLayout.closeDrawer(Gravity.LEFT);
    }

    /**
     * Needs a support action bar to be present. The custom view's parent is cast to Toolbar, and
     * its insets and padding are zeroed so the layout fills the bar edge to edge.
     */
    public void setCustomActionBar(int customActionBarLayout) {
        actionBar = getSupportActionBar();
        mCustomBar = getLayoutInflater().inflate(customActionBarLayout, null);

        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(mCustomBar);
        Toolbar parent = (Toolbar) mCustomBar.getParent();
        parent.setContentInsetsAbsolute(0, 0);
        parent.setPadding(0, 0, 0, 0);
    }

    public void setBackActionBar(String title){
        setCustomActionBar(R.layout.activity_back_bar);

        // In the back-bar layout the menu button closes the screen instead of opening a drawer.
        this.mCustomBar
                .findViewById(R.id.actionMenu)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });

        ((TextView)this.mCustomBar.findViewById(R.id.actionTitle)).setText(title);
    }

    /**
     * Empty hook; WeddingActivity's optional action-bar button calls it.
     */
    protected void forceRefresh(){

    }

    protected Session getSession(){
        return ((MyApplication)getApplication()).getSession();
    }
}
