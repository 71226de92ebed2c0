package standin.android;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.view.Window;
import android.app.TabActivity;
import android.widget.TabHost;

import org.robolectric.Robolectric;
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
        private final java.util.Map<String, Activity> mActivities =
                new java.util.HashMap<String, Activity>();
        private Activity mCurrent;

        @Implementation
        protected Window startActivity(String id, Intent intent) {
            Activity activity = mActivities.get(id);
            if (activity == null) {
                try {
                    @SuppressWarnings("unchecked")
                    final Class<? extends Activity> type = (Class<? extends Activity>)
                            Class.forName(intent.getComponent().getClassName());
                    // Like a tab's activity, its window is not the phone's: the tab shows it.
                    activity = Robolectric.buildActivity(type, intent).create().start()
                            .postCreate(null).resume().get();
                } catch (ClassNotFoundException e) {
                    throw new IllegalArgumentException(e);
                }
                mActivities.put(id, activity);
            }
            mCurrent = activity;
            return activity.getWindow();
        }

        @Implementation
        protected Activity getCurrentActivity() {
            return mCurrent;
        }

        @Implementation
        protected Activity getActivity(String id) {
            return mActivities.get(id);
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
