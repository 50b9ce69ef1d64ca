/*
 * Runs the app's launch path once from a plain main. JUnitCore executes the nested Run test, which
 * starts a BackendServer from a seed file, installs Host on the application, then builds and
 * focuses the chosen activity. It waits until local MOMENT items reach the server's media count,
 * then prints a screen description, the database tables and whether the stored token is valid on
 * the server. describe walks the Android view tree and, inside a GLRootView, the GL page stack and
 * component tree, appending indented lines to one StringBuilder.
 */
package com.zallato.hd.gallery;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.activeandroid.ActiveAndroid;
import com.zallato.hd.gallery.data.MediaDataStore;
import com.zallato.hd.gallery.data.filter.AllFilter;
import com.zallato.hd.gallery.entity.MediaInfo;
import com.zallato.hd.glui.app.AbstractGalleryActivity;
import com.zallato.hd.glui.app.ActivePage;
import com.zallato.hd.glui.ui.BaseGridView;
import com.zallato.hd.glui.ui.GLRootView;
import com.zallato.hd.glui.ui.GLView;
import com.zallato.hd.glui.ui.GroupGridView;
import com.zallato.hd.server.BackendServer;
import com.zallato.hd.server.Store;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * The start: brings the app up under Robolectric (the host here), starts the manifest's launcher
 * activity (or the one -Dstart.activity names) and prints what it shows. Run with the README's
 * start command.
 */
public final class Start {
    /** A frame's screen: 1280 x 720, landscape. */
    public static final String SCREEN = "w1280dp-h720dp-land-mdpi";

    /**
     * Prints each failure's trace, then exits with 1 if any test failed and 0 otherwise.
     */
    public static void main(String[] args) {
        Result result = new JUnitCore().run(Run.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * Resources resolve with the SCREEN qualifiers, so layouts are chosen for a 1280 x 720
     * landscape mdpi display.
     */
    @RunWith(RobolectricTestRunner.class)
    @Config(qualifiers = SCREEN)
    public static class Run {
        @Test
        public void start() throws Exception {
            // An empty start.seed property selects the bundled /start/seed.json classpath
            // resource; any other value is a file path.
            String seed = System.getProperty("start.seed", "");
            BackendServer server = BackendServer.start(80, seed.isEmpty()
                    ? new File(Start.class.getResource("/start/seed.json").toURI()) : new File(seed));
            // The server is stopped in finally, so a failing step still shuts it down.
            try {
                Application app = RuntimeEnvironment.getApplication();
                Host.install(app);
                Class<? extends Activity> type = activityToStart(app);
                System.out.println("Starting " + type.getName());
                // setup() runs the activity through create, start, resume and becoming visible.
                // The window focus change is sent afterwards, so views that react to focus behave
                // as on a device.
                Activity activity = Robolectric.buildActivity(type).setup().windowFocusChanged(true).get();
                // Taken from the server's store after the activity starts; the wait below compares
                // the local MOMENT count with it.
                int onServer = mediaOnServer(server.store());
                // the sync, for an activity that brings up the media store
                Host.runUntil(app, () -> MediaDataStore.getInstance() == null
                        || MediaDataStore.getInstance().queryMedias(new AllFilter()).stream()
                        .filter(mi -> mi.type == MediaInfo.MediaType.MOMENT).count() >= onServer, 20000);
                // After the wait condition holds or its limit of 20000 passes, Host runs queued
                // work for another 1000 so late UI updates land before the screen is read.
                Host.run(app, 1000);
                System.out.print(describe(activity));
                System.out.println("Database: " + tables());
                // The account must already be set on GalleryApp here, or getAccount() is
                // dereferenced as null.
                String token = GalleryApp.getInstance().getAccount().getToken();
                System.out.println("Account: " + GalleryApp.getInstance().getAccount().getUsername()
                        + ", token accepted by the backend replacement: " + server.store().isTokenValid(token));
            } finally {
                server.stop();
            }
        }
    }

    /** The tables of the app's database. */
    static String tables() {
        List<String> names = new ArrayList<String>();
        // Leaves out android_metadata and sqlite_sequence, which Android and SQLite create
        // themselves. The result reads like "2 tables [a, b]".
        Cursor cursor = ActiveAndroid.getDatabase().rawQuery("SELECT name FROM sqlite_master WHERE type = 'table'"
                + " AND name NOT IN ('android_metadata', 'sqlite_sequence') ORDER BY name", null);
        while (cursor.moveToNext()) {
            names.add(cursor.getString(0));
        }
        cursor.close();
        return names.size() + " tables " + names;
    }

    static int mediaOnServer(Store store) {
        // Locks the store, the same lock hasReview takes, while counting. Media of type 3 are
        // skipped: two moments holding types {1, 3} and {2} give 2.
        synchronized (store) {
            int count = 0;
            for (Store.Moment moment : store.moments.values()) {
                for (Store.Media media : moment.media) {
                    count += media.type == 3 ? 0 : 1;
                }
            }
            return count;
        }
    }

    /** -Dstart.activity (a class name, or one relative to the package), or the launcher. */
    static Class<? extends Activity> activityToStart(Application app) throws ClassNotFoundException {
        String name = System.getProperty("start.activity", "");
        // A leading dot is prefixed with the application's package name, so ".app.CommentActivity"
        // becomes that package plus the suffix. Any other non-empty name is used as given.
        if (name.isEmpty()) {
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(app.getPackageName());
            List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(launcher, 0);
            // The first resolved launcher activity wins. If the manifest has none, get(0) throws
            // IndexOutOfBoundsException.
            name = found.get(0).activityInfo.name;
        } else if (name.startsWith(".")) {
            name = app.getPackageName() + name;
        }
        // asSubclass makes a class that is not an Activity fail here with ClassCastException.
        return Class.forName(name).asSubclass(Activity.class);
    }

    /** Each shown view (class, id name, text), the GL pages and grids, the dialog and toast. */
    public static String describe(Activity activity) {
        StringBuilder out = new StringBuilder();
        out.append("Screen of ").append(activity.getClass().getSimpleName()).append(":\n");
        // The walk starts at android.R.id.content, so the window decor above the app's layout is
        // not printed.
        describeView(activity.findViewById(android.R.id.content), 1, out);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only the latest dialog is listed, and only while it is still showing; its whole decor
        // view is walked.
        if (dialog != null && dialog.isShowing()) {
            out.append("Dialog:\n");
            describeView(dialog.getWindow().getDecorView(), 1, out);
        }
        // The latest toast is reported even if it has since disappeared.
        if (ShadowToast.getLatestToast() != null) {
            out.append("Toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        }
        return out.toString();
    }

    private static void describeView(View view, int depth, StringBuilder out) {
        // Invisible and gone views are skipped together with all of their children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        indent(depth, out).append(view.getClass().getSimpleName());
        if (view.getId() != View.NO_ID) {
            // An id is printed by its resource entry name, for example " #comment_list".
            out.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
        }
        if (view instanceof TextView) {
            out.append(" \"").append(((TextView) view).getText()).append('"');
        }
        if (view.isFocused()) {
            out.append(" [focused]");
        }
        if (view.isSelected()) {
            out.append(" [selected]");
        }
        out.append('\n');
        if (view instanceof GLRootView) {
            // The view's context must be an AbstractGalleryActivity or this cast throws. GL
            // content is printed before any Android children of the root view.
            describePages((AbstractGalleryActivity) view.getContext(), depth + 1, out);
            describeGLView(((GLRootView) view).getContentPane(), depth + 1, out);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                describeView(group.getChildAt(i), depth + 1, out);
            }
        }
    }

    private static void describePages(AbstractGalleryActivity activity, int depth, StringBuilder out) {
        // Prints the page count and, for the top page, its class, item count and filter, such as
        // "pages: 1, top X with 12 items, filter F". MediaDataStore must exist whenever there is a
        // top page.
        indent(depth, out).append("pages: ").append(activity.getStateManager().getStateCount());
        ActivePage top = activity.getStateManager().getTopState();
        if (top != null) {
            out.append(", top ").append(top.getClass().getSimpleName()).append(" with ")
                    .append(top.getItemCount()).append(" items, filter ")
                    .append(MediaDataStore.getInstance().getFilter());
        }
        out.append('\n');
    }

    private static void describeGLView(GLView view, int depth, StringBuilder out) {
        if (view == null) {
            return;
        }
        // The regex removes everything up to the last dot. A nested class keeps its Outer$Inner
        // form, and an anonymous one prints as Outer$1, where getSimpleName would give an empty
        // string.
        indent(depth, out).append(view.getClass().getName().replaceAll(".*\\.", "")).append(" ")
                .append(view.getWidth()).append("x").append(view.getHeight());
        if (view instanceof BaseGridView) {
            out.append(", focus at ").append(((BaseGridView) view).getFocusIndex());
        }
        out.append('\n');
        // Group lines are printed only for a GroupGridView whose group list has been built.
        if (view instanceof GroupGridView && ((GroupGridView) view).getGroupList() != null) {
            List<MediaInfo> medias = MediaDataStore.getInstance().getCurrentMedias();
            // Group bounds are day numbers since the epoch. Multiplying by 86400000 gives
            // milliseconds, and formatting in UTC makes day 0 print as 1970-01-01 and day 1 as
            // 1970-01-02.
            SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
            day.setTimeZone(TimeZone.getTimeZone("UTC"));
            for (GroupGridView.GroupInfo group : ((GroupGridView) view).getGroupList()) {
                indent(depth + 1, out).append("group ")
                        .append(day.format(new Date(group.groupEndCreated * 86400000L)));
                // The end day comes first. A different start day follows after " ~ ", and a
                // one-day group shows a single date.
                if (group.groupStartCreated != group.groupEndCreated) {
                    out.append(" ~ ").append(day.format(new Date(group.groupStartCreated * 86400000L)));
                }
                out.append(":");
                // Each group prints its slice of the current media list as type/media id. The
                // slice starts at groupHeaderIndex, spans groupItemNum entries and is cut off at
                // the list end.
                for (int i = group.groupHeaderIndex; i < group.groupHeaderIndex + group.groupItemNum
                        && i < medias.size(); i++) {
                    out.append(' ').append(medias.get(i).type).append('/').append(medias.get(i).media.id);
                }
                out.append('\n');
            }
        }
        // GL children are printed one level deeper, depth first and in component order.
        for (int i = 0; i < view.getComponentCount(); i++) {
            describeGLView(view.getComponent(i), depth + 1, out);
        }
    }

    private static StringBuilder indent(int depth, StringBuilder out) {
        // Adds two spaces per level and returns the same builder so callers can chain appends.
        for (int i = 0; i < depth; i++) {
            out.append("  ");
        }
        return out;
    }
}
