package com.zallato.hd.gallery;

import android.app.Application;
import android.database.Cursor;

import com.activeandroid.ActiveAndroid;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: brings the app up under Robolectric (the host here) and prints what it shows.
 * Run with the README's start command.
 */
public final class Start {

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Run.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Run {
        @Test
        public void start() throws Exception {
            Application app = RuntimeEnvironment.getApplication();
            Host.install(app);
            System.out.println("Application: " + app.getClass().getName());
            Cursor cursor = ActiveAndroid.getDatabase().rawQuery(
                    "SELECT name FROM sqlite_master WHERE type = 'table' AND name NOT IN"
                            + " ('android_metadata', 'sqlite_sequence') ORDER BY name", null);
            System.out.println("Database tables (" + cursor.getCount() + "):");
            while (cursor.moveToNext()) {
                System.out.println("  " + cursor.getString(0));
            }
            cursor.close();
        }
    }
}
