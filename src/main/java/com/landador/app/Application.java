/*
 * Sets up logging and networking once per process and offers the fragment transactions that move
 * between screens. The four set and load methods differ only in which container they use, and all
 * of them end in show, which replaces the container's content and records a back-stack entry.
 * refreshFragment rebuilds a fragment in place and leaves the back stack alone.
 */
package com.landador.app;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.androidnetworking.AndroidNetworking;
import com.landador.app.network.APIClient;

import timber.log.Timber;

/**
 * Process start-up and the screen-to-screen navigation every screen goes through.
 * <p>
 * Every fragment is shown with a replace in its container, tagged with its simple class name
 * (screens find each other with findFragmentByTag("MapPlacesFragment") and the like), and the
 * transaction is added to the back stack under that name, so that MainActivity.goBack pops back to
 * the previous screen and finishes at the first one. "Left" and "right" only named the slide
 * direction of the screen change; no transition animation is run.
 */
public class Application extends android.app.Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // DebugTree is planted unconditionally, so Timber calls log in every build type.
        Timber.plant(new Timber.DebugTree());
        // Every request of the app goes out through this client: authorization header, 401
        // refresh and Chucker.
        AndroidNetworking.initialize(this, new APIClient().initializeNetworking(this));
    }

    public void setRightFragment(FragmentActivity activity, Fragment fragment, int containerId) {
        // Same body as setLeftFragment. Unlike loadLeftFragment and loadRightFragment, the caller
        // picks the container.
        show(activity, fragment, containerId);
    }

    public void setLeftFragment(FragmentActivity activity, Fragment fragment, int containerId) {
        show(activity, fragment, containerId);
    }

    /**
     * Same as setLeftFragment into R.id.fragment_container (bottom navigation tabs).
     */
    public void loadLeftFragment(FragmentActivity activity, Fragment fragment) {
        show(activity, fragment, R.id.fragment_container);
    }

    public void loadRightFragment(FragmentActivity activity, Fragment fragment) {
        show(activity, fragment, R.id.fragment_container);
    }

    /**
     * Rebuilds the view of a fragment already on screen, so that it loads its data again. Adds
     * nothing to the back stack. Detach and attach go in two transactions: within one, the
     * fragment manager cancels them out and the view is kept.
     */
    public void refreshFragment(FragmentActivity activity, Fragment fragment) {
        activity.getSupportFragmentManager()
                .beginTransaction()
                .detach(fragment)
                .commit();
        // Both commits are asynchronous, but the fragment manager runs pending transactions in
        // commit order, so the detach is applied before the attach.
        activity.getSupportFragmentManager().beginTransaction().attach(fragment).commit();
    }

    private void show(FragmentActivity activity, Fragment fragment, int containerId) {
        // Only the simple class name is used, so two instances of the same class share one tag, as
        // do same-named classes from different packages.
        String tag = fragment.getClass().getSimpleName();
        // commit, not commitNow or commitAllowingStateLoss: the change is applied later on the
        // main thread and throws if the activity has already saved its state.
        activity.getSupportFragmentManager()
                .beginTransaction()
                .replace(containerId, fragment, tag)
                .addToBackStack(tag)
                .commit();
    }
}
