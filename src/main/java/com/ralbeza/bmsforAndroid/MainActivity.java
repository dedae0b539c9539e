package com.ralbeza.bmsforAndroid;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

/**
 * The start: three tabs over one container. Every fragment is added once, tab4activity first
 * (it creates the shared DataInfo and PrmInfo values the other two read), and the tabs only show
 * and hide them.
 */
public class MainActivity extends Activity {

    private final Fragment[] mTabs = {new tab4activity(), new Tab0Activity(), new Tab1Activity()};
    private static final int[] TAB_TITLES = {R.string.tab_0, R.string.tab_1, R.string.tab_2};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        for (Fragment tab : mTabs) {
            transaction.add(R.id.ID_MAIN_VIEWPAGER, tab).hide(tab);
        }
        transaction.commit();

        ActionBar actionBar = getActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        for (int i = 0; i < mTabs.length; i++) {
            final Fragment tab = mTabs[i];
            actionBar.addTab(actionBar.newTab().setText(TAB_TITLES[i]).setTabListener(new ActionBar.TabListener() {
                @Override
                public void onTabSelected(ActionBar.Tab actionTab, FragmentTransaction ft) {
                    ft.show(tab);
                }

                @Override
                public void onTabUnselected(ActionBar.Tab actionTab, FragmentTransaction ft) {
                    ft.hide(tab);
                }

                @Override
                public void onTabReselected(ActionBar.Tab actionTab, FragmentTransaction ft) {
                }
            }));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.option_menu, menu);
        return true;
    }

    /**
     * Each item only leaves a request in the shared values; tab4activity and the other tabs act
     * on it at their next one-second refresh.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.item1:
                PrmInfo.Addr = "touch";
                return true;
            case R.id.item2:
                DataInfo.Disconnect = "disconnect";
                return true;
            case R.id.item3:
                PrmInfo.LanguageChose = "English".equals(PrmInfo.LanguageChose) ? "German" : "English";
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
