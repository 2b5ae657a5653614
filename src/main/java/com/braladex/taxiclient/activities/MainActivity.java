/*
 * Hosts every screen in one content container, with a NavigationFragment in the drawer. Intents
 * carry a Navigator.Screen under "action" and an optional Bundle under "params". handleIntent
 * turns the screen into a fragment through createFragment and swaps it into R.id.content, either
 * pushing the old one onto the back stack or clearing the stack first. Drawer picks arrive in
 * onItemSelected, which maps each entry's title resource to a Navigator call. Fragments call
 * animateDrawerMode to switch the home icon, and the showBack flag it stores decides whether the
 * home button acts as back or toggles the drawer.
 */
package com.braladex.taxiclient.activities;

import android.animation.ValueAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.graphics.drawable.DrawerArrowDrawable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.braladex.taxiclient.R;
import com.braladex.taxiclient.fragments.AboutFragment;
import com.braladex.taxiclient.fragments.AssetHtmlFragment;
import com.braladex.taxiclient.fragments.BackHandlingFragment;
import com.braladex.taxiclient.fragments.CalcPriceFragment;
import com.braladex.taxiclient.fragments.CardBindingFragment;
import com.braladex.taxiclient.fragments.CommentFragment;
import com.braladex.taxiclient.fragments.DeviceRegistrationFragment;
import com.braladex.taxiclient.fragments.EntranceFragment;
import com.braladex.taxiclient.fragments.FromAddressFragment;
import com.braladex.taxiclient.fragments.FromAddressMapFragment;
import com.braladex.taxiclient.fragments.HistoryFragment;
import com.braladex.taxiclient.fragments.HtmlTextFragment;
import com.braladex.taxiclient.fragments.ItemListFragment;
import com.braladex.taxiclient.fragments.NavigationFragment;
import com.braladex.taxiclient.fragments.OrderDetailsFragment;
import com.braladex.taxiclient.fragments.OrderFragment;
import com.braladex.taxiclient.fragments.OrderListFragment;
import com.braladex.taxiclient.fragments.PhoneAuthFragment;
import com.braladex.taxiclient.fragments.SupportTicketFragment;
import com.braladex.taxiclient.fragments.TariffFragment;
import com.braladex.taxiclient.fragments.TicketListFragment;
import com.braladex.taxiclient.fragments.TimePickerFragment;
import com.braladex.taxiclient.fragments.ToAddressFragment;
import com.braladex.taxiclient.fragments.ToAddressMapFragment;
import com.braladex.taxiclient.utils.Navigator;
import com.braladex.taxiclient.utils.ThemeUtils;

import app.core.Preferences;
import app.core.StringRes;
import app.core.TaxiApp;
import app.ui.adapter.MenuAdapter;
import app.util.AppUtils;

/**
 * The one window of the app: a toolbar, the drawer with the menu, and one container where
 * Navigator's screens are shown.
 */
public class MainActivity extends AppCompatActivity implements NavigationFragment.OnItemSelectedListener {

    /**
     * Theme id returned by applyTheme at creation; onResume passes it to restartIfThemeChanged, so
     * a theme changed while this activity was in the background rebuilds it.
     */
    private int themeId;
    private DrawerLayout drawerLayout;
    private Toolbar toolbar;
    private DrawerArrowDrawable drawerArrow;
    /**
     * Last mode given to animateDrawerMode; onOptionsItemSelected reads it to choose between going
     * back and toggling the drawer.
     */
    private boolean showBack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate and setContentView so the layout inflates
        // with it.
        themeId = ThemeUtils.applyTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        drawerLayout = findViewById(R.id.drawer_layout);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Built from the action bar's themed context so its color follows the toolbar theme;
        // progress 0 draws the menu icon and 1 the back arrow.
        drawerArrow = new DrawerArrowDrawable(getSupportActionBar().getThemedContext());
        getSupportActionBar().setHomeAsUpIndicator(drawerArrow);

        // Only on a fresh start: after recreation the fragment manager restores the drawer and
        // content fragments, and handling the launch intent again would open its screen a second
        // time.
        if (savedInstanceState == null) {
            // commitNow attaches the drawer fragment synchronously, so it is in place before
            // handleIntent runs.
            getSupportFragmentManager().beginTransaction().replace(R.id.drawer, new NavigationFragment()).commitNow();
            handleIntent(getIntent());
        }

        TaxiApp.initTracking(this);
        TaxiApp.checkLocationPermission();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return this newest intent rather than the one the activity was
        // launched with.
        setIntent(intent);
        handleIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ThemeUtils.restartIfThemeChanged(this, themeId);
        TaxiApp.initApp();
    }

    private void handleIntent(Intent intent) {
        // An intent with no screen is a plain launch, which goes to the main screen through
        // Navigator.
        Navigator.Screen screen = (Navigator.Screen) intent.getSerializableExtra("action");
        if (screen == null) {
            Navigator.openMainScreen();
            return;
        }
        Bundle params = intent.getBundleExtra("params");
        Fragment fragment = createFragment(screen);
        // Null comes back for Menu, CallToDisp and unlisted screens, which have already done their
        // action; nothing is replaced and the drawer is left as it is, so Menu keeps it open.
        if (fragment == null) {
            return;
        }
        // params may be null, in which case the fragment gets no arguments.
        fragment.setArguments(params);
        FragmentManager manager = getSupportFragmentManager();
        // With clear_stack set, every back stack entry is popped at once, so the new screen
        // becomes the root; for example, three stacked screens plus clear_stack leave only the new
        // one.
        boolean clearStack = params != null && params.getBoolean("clear_stack");
        if (clearStack) {
            manager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        FragmentTransaction transaction = manager.beginTransaction().replace(R.id.content, fragment);
        // Only a screen that replaces an existing one is pushed. The first screen is the root, so
        // back from it reaches the exit logic in onBackPressed instead of leaving an empty
        // container.
        if (!clearStack && manager.findFragmentById(R.id.content) != null) {
            transaction.addToBackStack(null);
        }
        transaction.commit();
        // Closed here because navigation is often started from a drawer entry.
        drawerLayout.closeDrawer(GravityCompat.START);
    }

    /**
     * The screen's fragment, or null for a screen that is not a fragment.
     */
    private Fragment createFragment(Navigator.Screen screen) {
        // Menu and CallToDisp act immediately and yield no fragment.
        switch (screen) {
            case Menu:
                drawerLayout.openDrawer(GravityCompat.START);
                return null;
            case CallToDisp:
                TaxiApp.callSupport();
                return null;
            case About:
                return new AboutFragment();
            case TaxiListDescription:
                return new ItemListFragment();
            case Description:
                return new HtmlTextFragment();
            case DescriptionWeb:
                return new AssetHtmlFragment();
            case SupportTickets:
                return new TicketListFragment();
            case SupportTicket:
                return new SupportTicketFragment();
            case Register:
                return new DeviceRegistrationFragment();
            case RegisterFireBase:
                return new PhoneAuthFragment();
            case MyOrders:
                return new HistoryFragment();
            case MyOrdersDetail:
                return new OrderDetailsFragment();
            case CardBinding:
                return new CardBindingFragment();
            case Order:
                return new CalcPriceFragment();
            case ChoiceTariff:
                return new TariffFragment();
            case ChoiceReqTime:
                return new TimePickerFragment();
            case FromAddressMap:
                return new FromAddressMapFragment();
            case FromAddress:
                return new FromAddressFragment();
            case Comment:
                return new CommentFragment();
            case Entrance:
                return new EntranceFragment();
            case ToAddress:
                return new ToAddressFragment();
            case ToAddressMap:
                return new ToAddressMapFragment();
            case CurrentOrders:
                return new OrderListFragment();
            case CurrentOrder:
                return new OrderFragment();
            default:
                return null;
        }
    }

    public void setToolbarVisible(boolean visible) {
        // GONE also removes the toolbar from the layout, so the content takes its space.
        toolbar.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Turns the toolbar's home icon between the drawer's menu icon and the back arrow.
     */
    public void animateDrawerMode(boolean showBack) {
        this.showBack = showBack;
        // In menu mode the drawer arrow is installed as the indicator again before its progress
        // animates down.
        if (!showBack) {
            getSupportActionBar().setHomeAsUpIndicator(drawerArrow);
        }
        // Starts from the current progress, so a reversal mid-animation continues smoothly; for
        // example, progress 0.4 animates to 1 for back mode or to 0 for menu mode.
        ValueAnimator animator = ValueAnimator.ofFloat(drawerArrow.getProgress(), showBack ? 1 : 0);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                drawerArrow.setProgress((Float) animation.getAnimatedValue());
            }
        });
        animator.start();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // In back mode the home button goes back, otherwise it toggles the drawer; returning true
        // stops further handling.
        if (item.getItemId() == android.R.id.home) {
            if (showBack) {
                onBackPressed();
            } else if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
                drawerLayout.closeDrawer(GravityCompat.START);
            } else {
                drawerLayout.openDrawer(GravityCompat.START);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back is tried in order: open drawer, then the visible fragment, then the back stack,
        // then the exit question.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
            return;
        }
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content);
        // A BackHandlingFragment that returns true has consumed the press, and nothing else
        // happens.
        if (fragment instanceof BackHandlingFragment && ((BackHandlingFragment) fragment).onBackPressed()) {
            return;
        }
        // With stack entries, the default pops one screen; with the exit question disabled, it
        // leaves from the root screen. Only the root screen with the question enabled reaches the
        // dialog.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0 || !Preferences.isExitQuestionEnabled()) {
            super.onBackPressed();
            return;
        }
        // Yes finishes the activity; no action is passed for the other answer.
        AppUtils.showYesNoDialog(this, getString(StringRes.appName), "Выйти из приложения?", new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, null);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 1 is handled, and the follow-up steps run whatever the grant results
        // are.
        if (requestCode == 1) {
            TaxiApp.markPermissionRequested();
            TaxiApp.showRegistrationDialog();
            TaxiApp.initTracking(this);
        }
    }

    @Override
    public void onItemSelected(MenuAdapter.MenuEntry item) {
        // A null entry is ignored and the drawer stays open.
        if (item == null) {
            return;
        }
        drawerLayout.closeDrawer(GravityCompat.START);
        // Entries are matched by title resource id; a title with no branch below only closes the
        // drawer.
        int title = item.titleRes;
        if (title == StringRes.menuOrder) {
            Navigator.openFromAddressAuto();
        } else if (title == StringRes.menuMultipleTrips) {
            Navigator.openCurrentOrders();
        } else if (title == StringRes.menuTrips) {
            Navigator.openCurrentOrder();
        } else if (title == StringRes.menuOnline) {
            TaxiApp.onRegistrationChanged();
        } else if (title == StringRes.menuPhone) {
            Navigator.openMyOrders();
        } else if (title == StringRes.menuExtended) {
            Navigator.openCardBinding();
        } else if (title == StringRes.menuPurchases) {
            Navigator.openSupportTickets();
        } else if (title == StringRes.menuPayment) {
            Navigator.openCallToDisp();
        } else if (title == StringRes.menuDiscount) {
            Navigator.openTaxiDescription();
        } else if (title == StringRes.menuBonus) {
            Navigator.openCashbackDescription();
        } else if (title == StringRes.menuShare) {
            // Shares the text from the app settings through the system chooser, titled with the
            // menu label.
            Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, TaxiApp.getSettings().shareText);
            startActivity(Intent.createChooser(share, getString(StringRes.menuShare)));
        } else if (title == StringRes.menuCities) {
            Navigator.openSettings();
        } else if (title == StringRes.menuAbout) {
            Navigator.openAbout();
        } else if (title == StringRes.menuFeedback) {
            TaxiApp.callSupport();
        }
    }
}
