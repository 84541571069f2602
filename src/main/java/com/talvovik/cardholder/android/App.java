/*
 * Initialises process-wide state once per process and schedules background sync through
 * WorkManager. onCreate stores the application context in a static field, then initialises
 * CachedData, DBManager and ChipData in that order. startService and startSchedule use that static
 * context, so they work only after onCreate has run. Both enqueue ServiceWorker with the trigger
 * under the input key trigger_type. startService enqueues one-off work named after the trigger,
 * and startSchedule enqueues one periodic job under SCHEDULE_WORK_NAME.
 */
package com.talvovik.cardholder.android;

import android.app.Application;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Configuration;
import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.talvovik.cardholder.android.common.cache.CachedData;
import com.talvovik.cardholder.android.common.db.DBManager;
import com.talvovik.cardholder.android.controller.service.ServiceWorker;
import com.talvovik.cardholder.android.model.ChipData;

import java.util.concurrent.TimeUnit;

/**
 * The Application. It initialises the cache, the database and the chip data before any screen,
 * worker or service runs, and starts the background sync (ServiceWorker) through WorkManager.
 * WorkManager is initialised on demand through Configuration.Provider.
 */
public class App extends Application implements Configuration.Provider {

    /**
     * Unique name of the single periodic job. Enqueuing again under this name with KEEP leaves the
     * job that already exists in place.
     */
    private static final String SCHEDULE_WORK_NAME = "SYNC_SCHEDULE";

    private static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        // Kept in a static field so the static start methods can reach WorkManager without a
        // caller's context. Because it is the application context, it does not keep any activity
        // alive.
        appContext = getApplicationContext();

        // CachedData first: DBManager and ChipData read it.
        CachedData.init(this);
        DBManager.init(this);
        ChipData.init();
    }

    @NonNull
    @Override
    public Configuration getWorkManagerConfiguration() {
        // The process WorkManager schedules in: the app's own (its default name, the package name).
        return new Configuration.Builder().setDefaultProcessName(getPackageName()).build();
    }

    /**
     * Runs ServiceWorker once with the given trigger ("SYNC_TRANSACTIONS", "SYNC_TRANSFERS", ...)
     * as input key "trigger_type". Work is unique per trigger and appended, so two runs of the
     * same trigger never overlap and a trigger fired during a run is not lost.
     */
    public static void startService(String triggerType) {
        // startSchedule puts the same key in its input, so ServiceWorker reads one input name
        // whoever starts it.
        Data data = new Data.Builder().putString("trigger_type", triggerType).build();
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(ServiceWorker.class)
                .setInputData(data)
                .build();
        // The trigger string is also the unique work name, so each trigger has its own chain.
        // APPEND_OR_REPLACE queues the new run after a pending or running one. When the earlier
        // run failed or was cancelled, it starts a fresh chain instead, so one failure does not
        // block later runs.
        WorkManager.getInstance(appContext)
                .enqueueUniqueWork(triggerType, ExistingWorkPolicy.APPEND_OR_REPLACE, request);
    }

    /**
     * The recurring sync of transactions, chip info, transfers and check-ins. Unique periodic
     * work, so calling it again keeps the existing schedule.
     */
    public static void startSchedule() {
        Data data = new Data.Builder().putString("trigger_type", "SYNC_TRANSACTIONS").build();
        // Fifteen minutes is the shortest repeat interval WorkManager accepts for periodic work.
        // Every periodic run carries the SYNC_TRANSACTIONS trigger.
        PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(ServiceWorker.class, 15, TimeUnit.MINUTES)
                .setInputData(data)
                .build();
        WorkManager.getInstance(appContext)
                .enqueueUniquePeriodicWork(SCHEDULE_WORK_NAME, ExistingPeriodicWorkPolicy.KEEP, request);
    }
}
