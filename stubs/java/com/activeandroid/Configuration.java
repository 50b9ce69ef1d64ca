package com.activeandroid;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Replacement for ActiveAndroid (not served): the database's name (the manifest's meta-data
 * AA_DB_NAME) and the model classes it holds.
 */
public class Configuration {
    final Context context;
    final String databaseName;
    final List<Class<? extends Model>> modelClasses;

    private Configuration(Context context, String databaseName, List<Class<? extends Model>> modelClasses) {
        this.context = context;
        this.databaseName = databaseName;
        this.modelClasses = modelClasses;
    }

    public static class Builder {
        private final Context context;
        private final List<Class<? extends Model>> modelClasses = new ArrayList<Class<? extends Model>>();

        public Builder(Context context) {
            this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }

        public Builder addModelClass(Class<? extends Model> modelClass) {
            modelClasses.add(modelClass);
            return this;
        }

        /**
         * Only classes passed to addModelClass get tables, whereas ActiveAndroid, given none,
         * takes AA_MODELS or scans the app for Model subclasses.
         */
        public Configuration create() {
            String name = null;
            try {
                ApplicationInfo info = context.getPackageManager().getApplicationInfo(
                        context.getPackageName(), PackageManager.GET_META_DATA);
                if (info.metaData != null) {
                    name = info.metaData.getString("AA_DB_NAME");
                }
            } catch (PackageManager.NameNotFoundException ignored) {
            }
            return new Configuration(context, name != null ? name : "Application.db", modelClasses);
        }
    }
}
