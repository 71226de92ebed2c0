package standin.android;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.view.Window;
import android.app.TabActivity;
import android.widget.TabHost;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Android's own tabs: Robolectric's shadows of TabHost, TabActivity and ActivityGroup keep the
 * tabs as a list and start none of their activities; these empty shadows leave the platform's
 * code to do its work, as on a phone. What Robolectric can't run of it, a tab's activity started
 * inside its group, the LocalActivityManager's shadow does with Robolectric's own means.
 */
public class TabsShadows {

    @Implements(LocalActivityManager.class)
    public static class LocalActivityManagerShadow {
        private static final int STARTED = 1, RESUMED = 2, PAUSED = 3, STOPPED = 4;
        private final java.util.Map<String, ActivityController<? extends Activity>> mActivities =
                new java.util.HashMap<String, ActivityController<? extends Activity>>();
        private final java.util.Map<ActivityController<?>, Integer> mStates =
                new java.util.HashMap<ActivityController<?>, Integer>();
        private ActivityController<? extends Activity> mCurrent;
        /** The group's own state, which its activities follow. */
        private int mState = STARTED;

        private void moveTo(ActivityController<?> activity, int state) {
            final int now = mStates.get(activity);
            if (state == RESUMED) {
                if (now == STOPPED) {
                    activity.restart();
                }
                if (now != RESUMED) {
                    activity.resume();
                }
            } else if (now == RESUMED) {
                activity.pause();
            }
            if (state == STOPPED && now != STOPPED) {
                activity.stop();
            }
            mStates.put(activity, state == PAUSED && now == STOPPED ? STOPPED : state);
        }

        @Implementation
        protected Window startActivity(String id, Intent intent) {
            ActivityController<? extends Activity> activity = mActivities.get(id);
            if (mCurrent != null && mCurrent != activity) {
                moveTo(mCurrent, PAUSED);
            }
            // The same intent brings its activity back; another one under the same id replaces it.
            if (activity == null || !activity.get().getIntent().filterEquals(intent)) {
                if (activity != null) {
                    moveTo(activity, STOPPED);
                    activity.destroy();
                    mStates.remove(activity);
                }
                try {
                    @SuppressWarnings("unchecked")
                    final Class<? extends Activity> type = (Class<? extends Activity>)
                            Class.forName(intent.getComponent().getClassName());
                    // Like a tab's activity, its window is not the phone's: the tab shows it.
                    activity = Robolectric.buildActivity(type, intent).create().start()
                            .postCreate(null);
                } catch (ClassNotFoundException e) {
                    throw new IllegalArgumentException(e);
                }
                mActivities.put(id, activity);
                mStates.put(activity, STARTED);
            }
            mCurrent = activity;
            if (mState == RESUMED) {
                moveTo(activity, RESUMED);
            }
            return activity.get().getWindow();
        }

        @Implementation
        protected void dispatchResume() {
            mState = RESUMED;
            if (mCurrent != null) {
                moveTo(mCurrent, RESUMED);
            }
        }

        @Implementation
        protected void dispatchPause(boolean finishing) {
            mState = PAUSED;
            if (mCurrent != null) {
                moveTo(mCurrent, PAUSED);
            }
        }

        @Implementation
        protected void dispatchStop() {
            mState = STOPPED;
            for (ActivityController<?> activity : mActivities.values()) {
                moveTo(activity, STOPPED);
            }
        }

        @Implementation
        protected void dispatchDestroy(boolean finishing) {
            for (ActivityController<?> activity : mActivities.values()) {
                moveTo(activity, STOPPED);
                activity.destroy();
            }
            mActivities.clear();
        }

        @Implementation
        protected Activity getCurrentActivity() {
            return mCurrent == null ? null : mCurrent.get();
        }

        @Implementation
        protected Activity getActivity(String id) {
            return mActivities.containsKey(id) ? mActivities.get(id).get() : null;
        }
    }

    @Implements(TabHost.class)
    public static class TabHostShadow extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class TabSpecShadow {
    }

    @Implements(ActivityGroup.class)
    public static class ActivityGroupShadow extends ShadowActivity {
    }

    @Implements(TabActivity.class)
    public static class TabActivityShadow extends ShadowActivity {
    }
}
