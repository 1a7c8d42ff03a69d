/*
 * Runs cloud sync in the background for one profile. schedule and periodic enqueue unique work
 * named by the current profile id, with that profile's id and generation as input. doWork runs a
 * sync pass only when that input still matches the current identity, the store is neither restored
 * local-only nor awaiting repository review, and a session is saved. CloudStatus.run's result
 * decides between success and retry, and retire cancels a profile's queued work.
 */
package com.jalvovia.app

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import java.util.concurrent.TimeUnit

/** Cloud sync worker; exits without syncing when the store is restored local-only or review-only. */
class SyncWorker(context: Context, parameters: WorkerParameters) : CoroutineWorker(context, parameters) {

    override suspend fun doWork(): Result {
        val application = applicationContext as JalvoViaApplication
        // Input without a profile falls back to legacy, and missing generation input falls back to
        // 0.
        val identity = StoreProfiles.Identity(
            inputData.getString("profile") ?: "legacy",
            inputData.getLong("generation", 0L),
        )
        // Work queued for another profile identity or generation must not open the store.
        if (application.profiles.identity() != identity) return Result.success()
        val store = application.store
        // Restored local-only or review-required stores and absent sessions ask for no network.
        if (store.restoredLocalOnly() || store.repositoryReviewRequired()) return Result.success()
        if (SessionStore(applicationContext, identity.id).load() == null) return Result.success()
        // A false result asks WorkManager to retry; one-time work backs off exponentially from 30
        // seconds.
        return if (CloudStatus.run(applicationContext, store, identity)) {
            Result.success()
        } else {
            Result.retry()
        }
    }

    companion object {
        /** Fresh work coalesces with any already queued or running sync instead of replacing it. */
        fun schedule(context: Context) {
            val identity = (context.applicationContext as JalvoViaApplication).profiles.identity()
            val request = OneTimeWorkRequestBuilder<SyncWorker>().setInputData(
                workDataOf("profile" to identity.id, "generation" to identity.generation),
            )
                .setConstraints(
                    Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build(),
                )
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                .setInitialDelay(3, TimeUnit.SECONDS).build()
            // Each request waits 3 seconds and needs a connected network; KEEP ignores the new
            // request while work under this name exists.
            WorkManager.getInstance(context).enqueueUniqueWork(
                "jalvovia-cloud-sync-${identity.id}", ExistingWorkPolicy.KEEP, request,
            )
        }

        fun periodic(context: Context) {
            val identity = (context.applicationContext as JalvoViaApplication).profiles.identity()
            // Repeats every 15 minutes while connected; KEEP leaves an already scheduled periodic
            // job and its input data unchanged.
            val request = PeriodicWorkRequestBuilder<SyncWorker>(15, TimeUnit.MINUTES).setInputData(
                workDataOf("profile" to identity.id, "generation" to identity.generation),
            )
                .setConstraints(
                    Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build(),
                )
                .build()
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                "jalvovia-cloud-periodic-${identity.id}",
                ExistingPeriodicWorkPolicy.KEEP,
                request,
            )
        }

        /** Cancel by exact current names, plus the unsuffixed names for the legacy profile. */
        fun retire(context: Context, id: String) {
            val work = WorkManager.getInstance(context)
            listOf("jalvovia-cloud-sync-$id", "jalvovia-cloud-periodic-$id")
                .forEach(work::cancelUniqueWork)
            if (id == "legacy") {
                listOf("jalvovia-cloud-sync", "jalvovia-cloud-periodic").forEach(work::cancelUniqueWork)
            }
        }
    }
}
