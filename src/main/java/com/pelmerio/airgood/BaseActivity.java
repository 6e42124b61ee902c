/*
 * Base screen that inflates the shared activity_main layout, pads the main_fragment view so
 * content sits between the status bar and the navigation bar, and installs the custom toolbar as
 * the action bar. Subclasses show screens through showFragment, which replaces the content
 * container, adds a back-stack entry and keeps one back-stack listener that shows or hides the
 * toolbar after each change. The toolbar helpers look their views up on every call and do nothing
 * when the layout has no custom_toolbar.
 */
package com.pelmerio.airgood;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

public class BaseActivity extends AppCompatActivity {

    /**
     * Hold the manager and transaction of the latest showFragment call; each call overwrites them.
     */
    private FragmentManager fragmentManager;
    private FragmentTransaction fragmentTransaction;
    private final FragmentManager.OnBackStackChangedListener backStackListener = this::hideToolbarWhenNeeded;

    /**
     * Points to the most recently created instance and is set in onCreate.
     */
    public static  BaseActivity bThis;

    /**
     * Pixel sizes of the navigation bar bottom inset and the status bar top inset, filled each
     * time the insets listener runs; both stay 0 until it first runs.
     */
    protected int navigationBarMargin;
    protected int statusBarMargin;
    protected int actionBarHeight;

    /**
     * Sets the content view and initializes the status bar insets and the toolbar
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        bThis = this;

        // setStatusBar and initToolbar look views up in this layout, so the layout must be set
        // before they run.
        setContentView(R.layout.activity_main);

        setStatusBar();

        initToolbar();
    }

    private void initToolbar() {
        if (findViewById(R.id.custom_toolbar) != null) {
            setSupportActionBar(((Toolbar) findViewById(R.id.custom_toolbar)));

            if (getSupportActionBar() != null) {
                // The title is drawn by the layout's own title views (see setToolbarTitle) instead
                // of the action bar title, and the home button uses ic_back.
                getSupportActionBar().setDisplayShowTitleEnabled(false);
                getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back);

            }
        }
    }

    protected void setStatusBar() {

        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main_fragment), new OnApplyWindowInsetsListener() {
            @Override
            public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {

                Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.statusBars());
                Insets systemBarsBottom = insets.getInsets(WindowInsetsCompat.Type.navigationBars());

                statusBarMargin = systemBars.top;
                navigationBarMargin = systemBarsBottom.bottom;

                ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
                if (mlp != null) {
                    // Only top and bottom margins are applied, with left and right set to 0;
                    // requestLayout makes the new margins take effect, and the insets are returned
                    // unconsumed so child views still receive them.
                    mlp.setMargins(0, statusBarMargin, 0, navigationBarMargin);
                    v.requestLayout();
                }
                return insets;
            }
        });
    }


    private void hideToolbarWhenNeeded() {
        // Runs after each back-stack change: a MainActivity hides the toolbar and every other
        // subclass shows it.
        if (this instanceof MainActivity) {
            hideToolbar();
        } else {
            showToolbar();
        }
    }

    public void showToolbar() {
        if (findViewById(R.id.custom_toolbar) != null) {
            findViewById(R.id.custom_toolbar).setVisibility(View.VISIBLE);
        }
    }

    public void hideToolbar() {
        if (findViewById(R.id.custom_toolbar) != null) {
            findViewById(R.id.custom_toolbar).setVisibility(View.GONE);
        }
    }

    public void setToolbarTitle(String text) {
        if (findViewById(R.id.custom_toolbar) != null) {
            // Switches the toolbar from the title icon to the text title plus the right icon;
            // hideToolbarTitle reverses these three visibilities.
            findViewById(R.id.title_icon).setVisibility(View.GONE);
            findViewById(R.id.title_text).setVisibility(View.VISIBLE);
            findViewById(R.id.icon_right).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.title_text)).setText(text);
        }
    }


    public void hideToolbarTitle() {
        if (findViewById(R.id.custom_toolbar) != null) {
            findViewById(R.id.title_icon).setVisibility(View.VISIBLE);
            findViewById(R.id.title_text).setVisibility(View.GONE);
            findViewById(R.id.icon_right).setVisibility(View.GONE);
        }
    }

    /**
     * Shows the given fragment in the content container and adds it to the back stack
     *
     * @param fragment Fragment to show
     */
    public void showFragment(Fragment fragment) {
        fragmentManager = getSupportFragmentManager();
        fragmentTransaction = fragmentManager.beginTransaction();
        // Enter and exit animations for moving forward, then pop-enter and pop-exit for going
        // back.
        fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_right,R.anim.slide_out_left, R.anim.slide_in_left);
        // Each entry is named by the fragment's hash code; ContentActivity.onBackPressed decides
        // what to do from the number of entries.
        fragmentTransaction.addToBackStack(""+fragment.hashCode());
        // commitAllowingStateLoss lets the commit go ahead even after the activity has saved its
        // state, where commit() would throw; such a transaction can be lost if the activity is
        // recreated.
        fragmentTransaction.replace(R.id.content, fragment).commitAllowingStateLoss();
        // One listener, however many fragments are shown.
        fragmentManager.removeOnBackStackChangedListener(backStackListener);
        fragmentManager.addOnBackStackChangedListener(backStackListener);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The toolbar up arrow behaves like the back key, so a subclass's back handling, such
            // as ContentActivity's, applies; the item is still passed on to super.
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

}
