/*
 * Pages through a main control fragment followed by eight advert fragments, with a dot indicator
 * that follows the selected page. Commands that reach the activity are passed to each fragment,
 * and key presses go first to the fragment on screen. Losing the link opens DisconnectActivity.
 * The options menu opens the upgrade and feedback screens.
 */
package com.midetor.essley_zen.activity;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.garvolin.library.APPLibrary;
import com.midetor.essley_zen.R;
import com.midetor.essley_zen.base.BaseActivity;
import com.midetor.essley_zen.base.BaseFragment;
import com.midetor.essley_zen.fragment.Advert1Fragment;
import com.midetor.essley_zen.fragment.Advert2Fragment;
import com.midetor.essley_zen.fragment.Advert3Fragment;
import com.midetor.essley_zen.fragment.Advert4Fragment;
import com.midetor.essley_zen.fragment.Advert5Fragment;
import com.midetor.essley_zen.fragment.Advert6Fragment;
import com.midetor.essley_zen.fragment.Advert7Fragment;
import com.midetor.essley_zen.fragment.Advert8Fragment;
import com.midetor.essley_zen.fragment.MainControlFragment;
import com.midetor.essley_zen.view.BottomPoint;
import com.midetor.spplibrary.Command;

/**
 *   主界面：主控页和广告页，底部圆点标出当前页
 */
public class AdvertActivity extends BaseActivity {

    /**
     * Created once with the activity. The array index is the page position, so page 0 is
     * MainControlFragment, and the length, 9, sets both the adapter count and the number of dots.
     */
    private final BaseFragment[] mFragments = {new MainControlFragment(), new Advert1Fragment(),
            new Advert2Fragment(), new Advert3Fragment(), new Advert4Fragment(), new Advert5Fragment(),
            new Advert6Fragment(), new Advert7Fragment(), new Advert8Fragment()};
    private ViewPager mViewPager;

    @Override
    public int getLayoutId() {
        return R.layout.activity_advert;
    }

    @Override
    public void init() {
        mViewPager = findViewById(R.id.viewPager);
        final BottomPoint bottomPoint = findViewById(R.id.bottomPoint);
        bottomPoint.setSize(mFragments.length);
        // The adapter hands back these same instances instead of creating a fragment per position,
        // which is what lets receiveCommandA and onKeyDown reach them through the array.
        mViewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return mFragments[position];
            }

            @Override
            public int getCount() {
                return mFragments.length;
            }
        });
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Keeps the dot indicator in step with swipes; position runs from 0 to 8.
                bottomPoint.setNowOn(position);
            }
        });
    }

    @Override
    public void receiveCommandA(Command command) {
        for (BaseFragment fragment : mFragments) {
            // A fragment the pager has not attached yet is skipped, so it misses any command sent
            // before then.
            if (fragment.isAdded()) {
                fragment.receiveCommandListener(command);
            }
        }
    }

    @Override
    public void sppConnectedA(String name, String address) {

    }

    @Override
    public void sppDisconnectedA() {
        // Starts the screen from the application context rather than from this activity.
        startActivity(new Intent(APPLibrary.getInstance().getContext(), DisconnectActivity.class));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The current item indexes the same array, so the visible fragment can consume the key by
        // returning true; otherwise normal handling runs.
        BaseFragment current = mFragments[mViewPager.getCurrentItem()];
        if (current.isAdded() && current.onKeyDown(keyCode, event)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_advert, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_upgrade) {
            startActivity(new Intent(this, UpgradeActivity.class));
            return true;
        } else if (item.getItemId() == R.id.menu_feedback) {
            startActivity(new Intent(this, FeedBackActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
