package net.mivorio.dev459376.app647429;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Starts the app as a device would, with Robolectric standing in for the device: the manifest's
 * launcher activity, the services it starts, then prints its title and the episodes it lists.
 * Run with: mvn test -Dtest=LaunchExample
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchExample {

    @Test
    @SuppressWarnings("unchecked")
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().queryIntentActivities(launcher, 0).get(0);
        launcher.setClassName(app, info.activityInfo.name);
        Activity screen = Robolectric.buildActivity((Class<Activity>) Class.forName(info.activityInfo.name), launcher).setup().get();

        // Run each service the screen starts, as the device would, until it asks for no more.
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            Class<Service> type = (Class<Service>) Class.forName(started.getComponent().getClassName());
            ServiceController<Service> service = Robolectric.buildService(type, started).create().startCommand(0, 1);
            for (int i = 0; i < 1000 && !shadowOf(service.get()).isStoppedBySelf(); i++) {
                Thread.sleep(10);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }

        System.out.println(((Toolbar) screen.findViewById(R.id.toolbar)).getTitle());
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.episode_list);
        RecyclerView.Adapter<RecyclerView.ViewHolder> episodes = list.getAdapter();
        for (int i = 0; i < episodes.getItemCount(); i++) {
            RecyclerView.ViewHolder row = episodes.createViewHolder(list, episodes.getItemViewType(i));
            episodes.bindViewHolder(row, i);
            System.out.println("  " + ((TextView) row.itemView.findViewById(R.id.episode_title)).getText());
        }
    }
}
