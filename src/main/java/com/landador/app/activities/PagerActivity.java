/*
 * Runs a four-page onboarding carousel. A ViewPager supplies the swipeable pages, while one shared
 * header is redrawn by updatePage for whichever page is current; the header is a Lottie animation,
 * a title, a description and four dot indicators. A page-change listener calls updatePage while
 * the user is still dragging, once a neighbour is more than half in view, and again when a page is
 * finally selected. It uses selectedPage so the same page is not redrawn twice. Skip and finish
 * open MainActivity and close this screen, and next moves the pager forward by one page.
 */
package com.landador.app.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.airbnb.lottie.LottieAnimationView;
import com.landador.app.R;
import com.landador.app.utils.SectionsPagerAdapter;

/**
 * The type Pager activity.
 */
public class PagerActivity extends FragmentActivity {

  /**
   * The Section animation.
   */
  public LottieAnimationView animationView;
  /**
   * The Label & Details.
   *
   */
  public TextView label, details;
  public SectionsPagerAdapter sectionsPagerAdapter;
  public ViewPager viewPager;
  public Button skipButton, finishButton, nextButton;
  public ImageView indicator0, indicator1, indicator2, indicator3;
  /**
   * Holds the four indicator views in page order, so updatePage can compare each array position
   * with the page index.
   */
  public ImageView[] indicators;
  /**
   * Page the pager opens on, and after each tap on next, the page it was asked to move to.
   */
  public int currentItem = 0;
  /**
   * Last state reported by onPageScrollStateChanged; the live-drag updates in onPageScrolled are
   * skipped while it is SCROLL_STATE_SETTLING.
   */
  public int scrollState = ViewPager.SCROLL_STATE_IDLE;
  /**
   * Page whose content the header is showing; the scroll callback checks it first, so the
   * animation is not restarted on every scroll frame.
   */
  public int selectedPage = 0;

  /**
   * Update page.
   *
   * @param activity the activity to update
   * @param index the index
   */
  public static void updatePageOf(PagerActivity activity, int index) {
    // Only forwards to the instance method, so both entry points behave the same.
    activity.updatePage(index);
  }

  public final void updatePage(int index) {
    int animId;
    // Indexes 0 to 3 each pick one animation; any other value throws, so callers must stay within
    // the four pages.
    switch (index) {
      case 0:
        animId = R.raw.explore;
        break;
      case 1:
        animId = R.raw.connect;
        break;
      case 2:
        animId = R.raw.notifications;
        break;
      case 3:
        animId = R.raw.places;
        break;
      default:
        throw new IllegalStateException("Unexpected value: " + index);
    }
    animationView.setAnimation(animId);
    // Turns on Lottie merge-path support, which the library leaves off by default on Android 4.4
    // and later.
    animationView.enableMergePathsForKitKatAndAbove(true);
    animationView.playAnimation();
    for (int i = 0; i < indicators.length; i++) {
      // Only the dot whose position equals index gets the selected background, and the other three
      // are reset, so no earlier selection is left showing.
      indicators[i].setBackgroundResource(i == index ? R.drawable.indicator_selected : R.drawable.indicator_unselected);

      // Titles and descriptions follow the same page order as the animation switch, so one index
      // picks matching content.
      final String[] titles = {getString(R.string.onboarding_explore), getString(R.string.onboarding_connect),
          getString(R.string.onboarding_notified), getString(R.string.onboarding_create)};

      final String[] details = {getString(R.string.onboarding_explore_desc), getString(R.string.onboarding_connect_desc),
          getString(R.string.onboarding_notified_desc), getString(R.string.onboarding_create_desc)};

      this.label.setText(titles[index]);
      this.details.setText(details[index]);
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_pager);
    skipButton = findViewById(R.id.intro_btn_skip);
    finishButton = findViewById(R.id.intro_btn_finish);
    nextButton = findViewById(R.id.intro_btn_next);
    indicator0 = findViewById(R.id.intro_indicator_0);
    indicator1 = findViewById(R.id.intro_indicator_1);
    indicator2 = findViewById(R.id.intro_indicator_2);
    indicator3 = findViewById(R.id.intro_indicator_3);
    animationView = findViewById(R.id.section_img);
    label = findViewById(R.id.section_label);
    details = findViewById(R.id.section_details);

    // Capturing the indicators in an array
    indicators = new ImageView[]{indicator0, indicator1, indicator2, indicator3};
    sectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager(), 0);
    viewPager = findViewById(R.id.container);
    viewPager.setAdapter(sectionsPagerAdapter);
    viewPager.setCurrentItem(currentItem);
    // Called by hand for the first page because the listener is not attached yet, and the starting
    // item fires no onPageSelected.
    updatePage(currentItem);

    viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
      @Override
      public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // While settling, after a release or a smooth programmatic scroll, the header waits for
        // onPageSelected instead of following the offset.
        if (scrollState != ViewPager.SCROLL_STATE_SETTLING) {
          // position is the left page and positionOffset is how far the next one has slid in; e.g.
          // position 1 with offset 0.6 shows page 2, while offset 0.4 keeps page 1.
          if (positionOffset > 0.5f) {
            if (position + 1 != selectedPage) {
              selectedPage = position + 1;//forward sliding
              updatePage(selectedPage);
            }
          } else {
            if (position != selectedPage) {
              selectedPage = position;//backward sliding
              updatePage(selectedPage);
            }
          }
        }
      }

      @Override
      public void onPageSelected(int position) {
        updatePageOf(PagerActivity.this, position);
        // Syncing selectedPage here keeps the scroll callback from redrawing the page that was
        // just selected.
        selectedPage = position;

        // Page 3 is the last page, so it swaps next for finish.
        nextButton.setVisibility(position == 3 ? View.GONE : View.VISIBLE);
        finishButton.setVisibility(position == 3 ? View.VISIBLE : View.GONE);
      }

      @Override
      public void onPageScrollStateChanged(int state) {
        scrollState = state;
      }
    });

    nextButton.setOnClickListener(v -> {
      // Reads the pager's own current item rather than currentItem, because a swipe does not
      // update the field; next is hidden on the last page.
      currentItem = viewPager.getCurrentItem() + 1;
      viewPager.setCurrentItem(currentItem, true);
    });

    skipButton.setOnClickListener(v -> {
      // Skip and finish both open MainActivity and finish this activity, so back does not return
      // to onboarding.
      startActivity(new Intent(this, MainActivity.class));
      finish();
    });

    finishButton.setOnClickListener(v -> {
      startActivity(new Intent(this, MainActivity.class));
      finish();
    });
  }

  /**
   * The type Placeholder fragment.
   */
  public static class PlaceholderFragment extends Fragment {
    /**
     * Key under which newInstance stores the section number in the arguments bundle, which the
     * framework keeps when the fragment is recreated.
     */
    private static final String ARG_SECTION_NUMBER = "section_number";

    /**
     * New instance placeholder fragment.
     *
     * @param sectionNumber the section number
     * @return the placeholder fragment
     */
    public static PlaceholderFragment newInstance(int sectionNumber) {
      PlaceholderFragment fragment = new PlaceholderFragment();
      Bundle args = new Bundle();
      args.putInt(ARG_SECTION_NUMBER, sectionNumber);
      fragment.setArguments(args);
      return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      // Sets the hardware-acceleration flag on the host window each time a page view is created;
      // getActivity() is non-null here because onCreateView runs while the fragment is attached.
      getActivity().getWindow().setFlags(
          WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
          WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
      );
      // attachToRoot is false because the ViewPager adds the returned view itself.
      View rootView = inflater.inflate(R.layout.fragment_pager, container, false);

      return rootView;
    }

  }

}
