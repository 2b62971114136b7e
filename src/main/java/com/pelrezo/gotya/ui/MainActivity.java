/*
 * Hosts the app's main screen. The content area holds a two-page pager with the gallery and the
 * event list, and the settings panel sits in a sliding menu behind it. The map appears either in a
 * sliding-up panel or as an added fragment, depending on which views the inflated layout contains.
 * onCreate wires the layout, menu and map panel; inflating the pager stub then runs
 * setupViewPager, which also starts services, requests a sync and adds the toast fragment.
 * onPostCreate and onNewIntent route incoming intents through handleIntent. Back presses, the map
 * toggle and item opens all choose their behaviour from which containers exist, whether
 * contentView is a ThreePaneLayout and whether slidingPanel is null.
 */
package com.pelrezo.gotya.ui;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Debug;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;

import com.google.android.gms.plus.PlusShare;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.pelrezo.gotya.App;
import com.pelrezo.gotya.AppServices;
import com.pelrezo.gotya.Intents;
import com.pelrezo.gotya.StatusStore;
import com.pelrezo.gotya.bus.ContextEvent;
import com.pelrezo.gotya.bus.TouchEvent;
import com.pelrezo.gotya.bus.EventBus;
import com.pelrezo.gotya.bus.LicenseEvent;
import com.pelrezo.gotya.preferences.AppPreferences;
import com.pelrezo.gotya.preferences.PreferenceScreenFragment;
import com.pelrezo.gotya.preferences.SettingsFragment;
import com.pelrezo.gotya.providers.Contract;
import com.pelrezo.gotya.sync.SyncManager;
import com.pelrezo.gotya.utils.PackageUtils;
import com.pelrezo.gotya.utils.PlayServicesChecker;
import com.pelrezo.gotya.view.LookAtMeImageButton;
import com.pelrezo.gotya.view.ThreePaneLayout;
import com.pelrezo.gotyalite.R;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.lang.ref.WeakReference;
import java.util.Set;

import org.holoeverywhere.app.Fragment;
import org.holoeverywhere.widget.ViewPager;

public class MainActivity
  extends SlidingFragmentActivity
  implements ItemOpenListener, FragmentHost
{

  /**
   * Root content view. When it is a ThreePaneLayout, the left pane is shown or hidden around map
   * and event-detail changes, and on the first page the sliding menu only opens from the margin.
   */
  private ViewGroup contentView;
  private SlidingMenu slidingMenu;
  /**
   * Null when the layout has no slider view; the map toggle and back handling then fall back to
   * adding and removing a map fragment tagged "map".
   */
  private SlidingUpPanelLayout slidingPanel;
  private FragmentManager fragmentManager;
  private MainPagerAdapter pagerAdapter;
  /**
   * Created with this activity; it receives every onActivityResult result and runs its check on
   * each resume that doesn't show the login screen.
   */
  private PlayServicesChecker playServicesChecker =
    new PlayServicesChecker(this);
  private SettingsFragment preferencesFragment;
  private LookAtMeImageButton remoteControlButton;
  private ViewGroup preferenceContainer;
  
  /**
   * One shared listener for the remote-control action button; it holds the activity weakly, so a
   * click after the activity is gone does nothing.
   */
  private MapToggleListener mapToggleListener = new MapToggleListener(this);
  
  /**
   * Keeps the map fragment's user-visible hint in step with the panel: false when collapsed and
   * true when expanded, while other states such as dragging leave it unchanged.
   */
  private static class MapPanelListener implements SlidingUpPanelLayout.PanelSlideListener {
    private MapFragment mapFragment;

    public MapPanelListener(MapFragment mapFragment) {
      this.mapFragment = mapFragment;
    }
    @Override
    public void onPanelSlide(View panel, float slideOffset) {}

    @Override
    public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState,
        SlidingUpPanelLayout.PanelState newState) {
      if (newState == SlidingUpPanelLayout.PanelState.COLLAPSED) {
        mapFragment.setUserVisibleHint(false);
      } else if (newState == SlidingUpPanelLayout.PanelState.EXPANDED) {
        mapFragment.setUserVisibleHint(true);
      }
    }
  }

  /**
   * With a sliding panel, a click flips it between expanded and collapsed, and any state other
   * than expanded is treated as closed. Without a panel, the click adds a MapFragment tagged "map"
   * to its container, first revealing a hidden left pane of a ThreePaneLayout, or removes the
   * existing one.
   */
  static class MapToggleListener implements View.OnClickListener {
    private WeakReference<MainActivity> activityRef;

    public MapToggleListener(MainActivity mainActivity) {
      activityRef = new WeakReference<MainActivity>(mainActivity);
    }

    @Override
    public void onClick(View v) {
      // A null referent means the activity has been collected, so the click is dropped.
      MainActivity activity = activityRef.get();
      if (activity != null) {
        if (activity.slidingPanel != null) {
          if (activity.slidingPanel.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED) {
            activity.slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
          } else {
            activity.slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
          }
        } else {
          Fragment fragment = (Fragment) activity.fragmentManager.findFragmentByTag("map");
          if (fragment == null) {
            if (activity.contentView instanceof ThreePaneLayout && !((ThreePaneLayout) activity.contentView).isLeftPaneShown()) {
              ((ThreePaneLayout) activity.contentView).showLeftPane();
            }
            fragment = new MapFragment();
            activity.addFragment(R.id.container_map, fragment, false, "map");
          } else {
            activity.removeFragment(fragment);
          }
        }
      }
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main);
    // The preference layout goes behind the content as the sliding menu; findViewById is
    // overridden below so lookups also search it.
    setBehindContentView(R.layout.layout_preferences);

    fragmentManager = getSupportFragmentManager();
    contentView = (ViewGroup) findViewById(R.id.content);
    slidingMenu = getSlidingMenu();

    // Only some layouts contain the slider. When it is present, the map fragment declared in the
    // layout gets the panel listener.
    slidingPanel = (SlidingUpPanelLayout) findViewById(R.id.slider);
    if (slidingPanel != null) {
      MapFragment mapFragment = (MapFragment) fragmentManager.findFragmentById(R.id.fragment_map);
      if (mapFragment != null) {
        slidingPanel.addPanelSlideListener(new MapPanelListener(mapFragment));
        // Set false here so the map counts as hidden until the panel reports EXPANDED.
        mapFragment.setUserVisibleHint(false);
      }
    }

    configureSlidingMenu();

    // The listener is set before inflate(), so setupViewPager runs inside that call, right after
    // the pager view exists.
    ViewStub viewpagerStub = (ViewStub) findViewById(R.id.stub_viewpager);
    viewpagerStub.setOnInflateListener(new ViewStub.OnInflateListener() {

      @Override
      public void onInflate(ViewStub stub, View inflated) {
        setupViewPager();
      }
    });
    viewpagerStub.inflate();

    getSupportActionBar().setHomeButtonEnabled(true);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    // The subtitle shows the account name read from preferences at creation; nothing later in this
    // class refreshes it.
    getSupportActionBar().setSubtitle(AppPreferences.getGdriveAccountName());
    setSlidingActionBarEnabled(true);
  }

  private void configureSlidingMenu() {
    slidingMenu.setFadeEnabled(false);
    slidingMenu.setSelectorDrawable(R.drawable.ic_navigation_drawer);
    slidingMenu.setSelectorEnabled(true);
    slidingMenu.setBehindOffsetRes(R.dimen.slider_offset);
    slidingMenu.setOnOpenListener(new SlidingMenu.OnOpenListener() {

      @Override
      public void onOpen() {
        // the settings fragment is created lazily the first time the menu opens
        if (!isFinishing() && preferencesFragment == null && findViewById(R.id.container_preference) != null) {
          preferencesFragment = (SettingsFragment) fragmentManager
            .findFragmentByTag("preferences");
          if (preferencesFragment == null) {
            preferencesFragment = new SettingsFragment();
            replaceFragmentTagged(R.id.container_preference, preferencesFragment, false, "preferences");
          }
        }
      }
    });

    // On a ThreePaneLayout only the screen edge opens the menu, which leaves swipes inside the
    // panes free; otherwise the whole screen can drag it open. onPageSelected reapplies the same
    // rule for page 0.
    if (contentView instanceof ThreePaneLayout) {
      slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
    } else {
      slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
    }
  }
  
  @Override
  public boolean dispatchTouchEvent(MotionEvent ev) {
    // Only ACTION_DOWN is reported, so each gesture posts one TouchEvent and records one
    // interaction with LoginActivity, however many move events follow.
    if (ev.getAction() == MotionEvent.ACTION_DOWN) {
      EventBus.getInstance().post(new TouchEvent(ev));
      LoginActivity.onUserInteraction();
    }
    return super.dispatchTouchEvent(ev);
  }

  protected ViewPager viewPager;
  protected com.viewpagerindicator.PageIndicator titleIndicator;

  private void setupViewPager() {
    viewPager = (ViewPager) findViewById(R.id.pager);
    pagerAdapter = new MainPagerAdapter(fragmentManager);
    // The offscreen limit equals the page count (2), so both pages stay alive and swiping never
    // recreates them.
    viewPager.setOffscreenPageLimit(pagerAdapter.getCount());
    viewPager.setAdapter(pagerAdapter);

    if ((titleIndicator = (com.viewpagerindicator.PageIndicator) findViewById(R.id.titles)) != null) {
      titleIndicator.setViewPager(viewPager);
      // On page 0 the menu keeps the edge or full-screen drag from configureSlidingMenu. On any
      // other page drag-to-open is off, so horizontal swipes go to the pager instead.
      titleIndicator.setOnPageChangeListener(new android.support.v4.view.ViewPager.OnPageChangeListener() {

        @Override
        public void onPageSelected(int position) {
          switch (position) {
          case 0:
            if (contentView instanceof ThreePaneLayout) {
              slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
            } else {
              slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
            }
            break;

          default:
            slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
            break;
          }
        }
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
        @Override
        public void onPageScrollStateChanged(int state) {}
      });
    }
    viewPager.getAdapter().notifyDataSetChanged();

    // Services and sync start once the pager is set up; because this runs from the stub inflate in
    // onCreate, it repeats each time the activity is created.
    Intents.startServices(this, Debug.isDebuggerConnected());
    SyncManager.requestSync(this, true, true);

    // The tag check stops a second AlarmToastFragment from being added when the fragment manager
    // has restored one after recreation.
    if (fragmentManager.findFragmentByTag("toast-manager") == null) {
      fragmentManager.beginTransaction()
        .add(new AlarmToastFragment(), "toast-manager").commit();
    }

    getWindowDecorView().invalidate();
  }

  /**
   * A VIEW intent opens the event whose id ends its data URI; for example, a URI ending in /42
   * calls openItem(42). Any other non-MAIN action is offered to
   * PreferenceScreenFragment.newInstance and ignored if that returns null. With MAIN or no action,
   * a CATEGORY_PREFERENCE intent toggles the menu, and a new intent with the restart extra
   * relaunches. onNewIntent is false for the launch intent, so it never triggers a relaunch.
   */
  private void handleIntent(Intent intent, boolean onNewIntent) {
    if (intent != null) {
      String action = intent.getAction();
      if (action != null && !Intent.ACTION_MAIN.equals(action)) {
        if (Intent.ACTION_VIEW.equals(action)) {
          openItem(ContentUris.parseId(intent.getData()));
        } else {
          PreferenceScreenFragment screenFragment = PreferenceScreenFragment.newInstance(intent);
          if (screenFragment != null) {
            // The screen shows in the menu. Opening it first puts the settings panel in place, so
            // the screen goes above it and back returns to it.
            slidingMenu.showMenu();
            replaceFragment(R.id.container_preference, screenFragment, true);
            if (preferenceContainer != null) {
              preferenceContainer.setVisibility(View.VISIBLE);
            }
          }
        }
      } else {
        Set<String> categories = intent.getCategories();
        if (categories != null && categories.contains(Intent.CATEGORY_PREFERENCE)) {
          toggleMenu();
        } else if (onNewIntent && intent.getBooleanExtra("restart", false)) {
          relaunch();
        }
      }
    }
  }

  /**
   * Starts the launcher intent with the restart extra; when MainActivity receives it through
   * onNewIntent, handleIntent calls relaunch.
   */
  public static void restartApp(Context context) {
    final Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    intent.putExtra("restart", true);
    context.startActivity(intent);
  }

  @Override
  public void onPostCreate(Bundle savedInstanceState) {
    super.onPostCreate(savedInstanceState);
    // Runs after onCreate has finished, so the pager, sliding menu and containers already exist
    // when the intent opens an item or a preference screen.
    handleIntent(getIntent(), false);
  }

  @Override
  public View findViewById(int id) {
    View view = super.findViewById(id);
    // views inside the sliding menu are not part of the activity's content view
    if (view == null && slidingMenu != null) {
      return slidingMenu.findViewById(id);
    } else {
      return view;
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.main, menu);

    MenuItem item = menu.findItem(R.id.menu_remote_control);
    remoteControlButton = (LookAtMeImageButton) MenuItemCompat.getActionView(item);
    if (remoteControlButton != null) {
      remoteControlButton.setOnClickListener(mapToggleListener);
      remoteControlButton.setHint(R.string.hint_remote_control);
    }
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    if (AppPreferences.isPaid()) {
      menu.removeItem(R.id.menu_buy);
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    handleIntent(intent, true);
  }

  @SuppressLint("NewApi")
  public void relaunch() {
    finish();
    startActivity(getPackageManager().getLaunchIntentForPackage(getPackageName()));
  }

  @Override
  public void finish() {
    super.finish();
    // Called after super.finish, so the finish paths in this class, including relaunch and
    // disconnect, inform LoginActivity.
    LoginActivity.onMainFinished();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode,
      Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    playServicesChecker.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  protected void onResume() {
    super.onResume();

    // When the login screen is shown instead, this resume skips the Play Services check,
    // unpausing, the remote-control hint and the ContextEvent.
    if (!LoginActivity.showIfNeeded(this)) {
      playServicesChecker.checkPlayServices();
      StatusStore.getInstance().setPaused(false);
      AppServices services = AppServices.getInstance();
      if (services.isEnabled() && remoteControlButton != null
        && !remoteControlButton.isShowing()) {
        // maybeShow runs only when the button exists, which is after onCreateOptionsMenu, and
        // isn't already showing.
        remoteControlButton.maybeShow();
      }
      EventBus.getInstance().post(new ContextEvent(this));
    }
  }

  @Override
  protected void onResumeFragments() {
    super.onResumeFragments();
    EventBus eventBus = EventBus.getInstance();
    // Registered here and unregistered in onPause, so busMessage only receives events between
    // these two callbacks.
    eventBus.register(this);
    // The licence is the purchase state; there is no trial, so it never expires.
    eventBus.post(new LicenseEvent(AppPreferences.isPaid(), false, 0));
  }

  @Override
  protected void onPause() {
    super.onPause();
    EventBus.getInstance().unregister(this);
  }

  @com.squareup.otto.Subscribe
  public void busMessage(LicenseEvent event) {
    // The "license" tag stops a second UnlicensedFragment from being stacked in the status
    // container when the event is posted again on a later resume.
    if (!event.isLicensed() && (Fragment) fragmentManager.findFragmentByTag("license") == null) {
      addStatusFragment(new UnlicensedFragment(), "license");
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Cases that return true consume the item; buy and disconnect break out and reach return false
    // after starting their activity.
    switch (item.getItemId()) {
    case android.R.id.home:
      toggleMenu();
      return true;
    case R.id.menu_settings:
      toggleMenu();
      return true;
    case R.id.menu_wizard:
      openQuickSetup();
      return true;
    case R.id.menu_buy: {
      Intent i = new Intent(this, BillingActivity.class);
      startActivity(i);
      break;
    }
    case R.id.menu_disconnect:
      // finish runs before the login state is cleared and the launch intent is started, so this
      // screen closes instead of staying under the new one.
      finish();
      AppPreferences.clearLoggedIn();
      startActivity(PackageUtils.getLaunchIntent(this,
        getPackageName()));
      break;
    case R.id.menu_support: {
      Intent i = new Intent(Intent.ACTION_VIEW);
      i.setData(Uri.parse(getString(R.string.url_support)));
      startActivity(i);
      return true;
    }
    case R.id.menu_share:
      // Tries the Google+ share dialog first; when no activity can handle that intent, a plain
      // ACTION_SEND chooser with the same store link is used instead.
      Intent shareIntent = new PlusShare.Builder(this).setType("text/plain")
        .setText(getString(R.string.app_name))
        .setContentUrl(Uri.parse("http://play.google.com/store/apps/details?id="
          + getPackageName())).getIntent();
      try {
        startActivityForResult(shareIntent, 0);
      } catch (ActivityNotFoundException ex) {
        Intent shareFallbackIntent = new Intent(Intent.ACTION_SEND)
          .setType("text/plain")
          .putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name))
          .putExtra(
            Intent.EXTRA_TEXT,
            "http://play.google.com/store/apps/details?id="
              + getPackageName());
        startActivity(Intent.createChooser(shareFallbackIntent,
          getString(R.string.menu_share)));
      }
      return true;
    }
    return false;
  }

  private void openQuickSetup() {
    Intent i = new Intent("com.pelrezo.gotyalite.ACTION_QUICK_SETUP");
    startActivity(i);
  }

  private void toggleMenu() {
    // Posting to the menu's queue delays the toggle until the current work, such as a menu click
    // or intent handling, has finished.
    slidingMenu.post(new Runnable() {

      @Override
      public void run() {
        slidingMenu.toggle();
      }
    });
  }

  @Override
  public void onBackPressed() {
    // Back goes to the first matching layer: open menu, hidden left pane, added map fragment, back
    // stack, expanded map panel, then the current pager page. Each layer may consume it, and only
    // page 0 with nothing else open reaches super.
    if (slidingMenu.isMenuShowing()) {
      // Preference screens opened from handleIntent are pushed onto the back stack, so they are
      // popped before showContent() is called on the menu.
      if (!fragmentManager.popBackStackImmediate()) {
        slidingMenu.showContent();
      }
    } else if (contentView instanceof ThreePaneLayout && !((ThreePaneLayout) contentView).isLeftPaneShown()) {
      ((ThreePaneLayout) contentView).showLeftPane();
    } else {
      Fragment map = (Fragment) fragmentManager.findFragmentByTag("map");
      if (map != null) {
        // The map may consume back itself, for example to clear a selection; it is removed only if
        // it doesn't.
        if (!(map instanceof SelectionBackHandler && ((SelectionBackHandler) map).handleBack())) {
          removeFragment(map);
        }
      } else if (fragmentManager.getBackStackEntryCount() > 0) {
        fragmentManager.popBackStack();
      } else if (slidingPanel != null && slidingPanel.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED) {
        SelectionBackHandler mapFragment = (SelectionBackHandler) fragmentManager.findFragmentById(R.id.fragment_map);
        if (!mapFragment.handleBack()) {
          slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        }
      } else {
        // On page 1, a back press that the page doesn't consume returns to page 0; the activity
        // only closes from page 0.
        int currentItem = viewPager.getCurrentItem();
        Fragment fragment = pagerAdapter.getCurrentFragment();
        if (!(fragment instanceof SelectionBackHandler && ((SelectionBackHandler) fragment).handleBack())) {
          if (currentItem != 0) {
            viewPager.setCurrentItem(0);
          } else {
            super.onBackPressed();
          }
        }
      }
    }
  }

  /**
   * Page 0 is the gallery and page 1 the event list; any other index throws.
   */
  public static class MainPagerAdapter extends FragmentPagerAdapter {

    public MainPagerAdapter(FragmentManager fragmentManager) {
      super(fragmentManager);
    }

    @Override
    public android.support.v4.app.Fragment getItem(int index) {
      return createFragment(index);
    }

    @Override
    public int getCount() {
      return 2;
    }

    private Fragment currentFragment;

    /**
     * FragmentPagerAdapter passes the shown page's fragment here, so currentFragment tracks the
     * visible page and stays null until the first call.
     */
    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
      super.setPrimaryItem(container, position, object);
      currentFragment = (Fragment) object;
    }

    public Fragment getCurrentFragment() {
      return currentFragment;
    }

    @Override
    public CharSequence getPageTitle(int position) {
      // Builds a fresh fragment just to read its title. Titled pages supply their own title, and
      // others fall back to the platform's untitled string.
      Fragment f = createFragment(position);
      return (f instanceof Titled) ? ((Titled) f).getTitle() : App.getContext().getString(
        android.R.string.untitled);

    }

    public Fragment createFragment(int index) {
      switch (index) {
      case 0:
        return new GalleryFragment();
      case 1:
        return new EventListFragment();
      default:
        throw new IllegalStateException();
      }
    }
  }

  @Override
  public void openItem(long id) {
    // Without an event container, the event opens as a separate VIEW activity; for example, id 7
    // gives the events content URI with /7 appended. Otherwise it replaces the "event" fragment in
    // place and hides the left pane of a ThreePaneLayout to make room.
    if (findViewById(R.id.container_event) == null) {
      Intent intent = new Intent(Intent.ACTION_VIEW);
      intent.setData(ContentUris.withAppendedId(Contract.Events.CONTENT_URI, id));
      startActivity(intent);
      overridePendingTransition(R.anim.grow_from_middle, R.anim.shrink_from_middle);
    } else {
      fragmentManager.beginTransaction()
        .setCustomAnimations(
          R.anim.fade_in, R.anim.fade_out,
          R.anim.fade_in, R.anim.fade_out)
        .replace(R.id.container_event, EventDetailFragment.newInstance(id), "event")
        .commit();
      if (contentView instanceof ThreePaneLayout && ((ThreePaneLayout) contentView).isLeftPaneShown()) {
        ((ThreePaneLayout) contentView).hideLeftPane();
      }
    }
  }

  @Override
  public void showFragment(Fragment fragment) {
    addStatusFragment(fragment, null);
  }

  private void replaceFragment(int container, Fragment fragment,
      boolean addToBackStack) {
    replaceFragmentTagged(container, fragment, addToBackStack, null);
  }

  /**
   * The guard skips the transaction once the activity is finishing or destroyed.
   * commitAllowingStateLoss lets a replacement still go through after state was saved, at the cost
   * of it not being restored.
   */
  private void replaceFragmentTagged(int container, Fragment fragment,
      boolean addToBackStack, String tag) {
    if (!isFinishing() && !isDestroyed()) {
      FragmentTransaction t = fragmentManager.beginTransaction()
        .setCustomAnimations(R.anim.slide_in_right,
          R.anim.slide_out_left, R.anim.slide_in_left,
          R.anim.slide_out_right)
        .replace(container, fragment, tag);
      if (addToBackStack) {
        t.addToBackStack(null);
      }
      t.commitAllowingStateLoss();
    }
  }

  /**
   * Unlike replaceFragmentTagged, this uses commit(), so it must run before the activity's state
   * is saved.
   */
  private void addFragment(int container, Fragment fragment,
      boolean addToBackStack, String tag) {
    if (!isFinishing() && !isDestroyed()) {
      FragmentTransaction t = fragmentManager.beginTransaction()
        .setCustomAnimations(R.anim.slide_in_right,
          R.anim.slide_out_left, R.anim.slide_in_left,
          R.anim.slide_out_right).add(container, fragment, tag);
      if (addToBackStack) {
        t.addToBackStack(null);
      }
      t.commit();
    }
  }

  /**
   * Removal slides the fragment out to the right, back toward the side that addFragment slides it
   * in from.
   */
  private void removeFragment(Fragment fragment) {
    if (!isFinishing() && !isDestroyed()) {
      FragmentTransaction t = fragmentManager.beginTransaction()
        .setCustomAnimations(R.anim.slide_in_right,
          R.anim.slide_out_right, // fragment is moving to the right
                                  // so set the out-going transition to
                                  // slide out right
          R.anim.slide_in_left, R.anim.slide_out_right)
        .remove(fragment);
      t.commit();
    }
  }

  /**
   * Status fragments stack in container_status and slide in from the bottom. showFragment passes a
   * null tag, so those fragments can't be found by tag later.
   */
  private void addStatusFragment(Fragment fragment, String tag) {
    if (!isFinishing() && !isDestroyed()) {
      FragmentTransaction t = fragmentManager.beginTransaction()
        .setCustomAnimations(R.anim.slide_in_bottom,
          R.anim.slide_out_bottom, R.anim.slide_in_bottom,
          R.anim.slide_out_bottom)
        .add(R.id.container_status, fragment, tag);
      t.commitAllowingStateLoss();
    }
  }
}
