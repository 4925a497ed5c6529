/*
 * enqueue of VitaBridgeUiHelpers (VitaBridgeUiHelpers.kt), kept out of the build until
 * VitaBridgeCloudBackfillWorker builds; it goes back into the object, where it marks it.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge

object VitaBridgeUiHelpers {
    /**
     * REPLACE cancels any backfill already queued or running and starts this one with the given
     * range and resume flag. It runs only while a network connection is available.
     */
    fun enqueue(context: Context, range: String, resume: Boolean) {
        val request = OneTimeWorkRequest.Builder(VitaBridgeCloudBackfillWorker::class.java)
            .setInputData(workDataOf("range" to range, "resume" to resume))
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .addTag("VitaBridgeCloudBackfill")
            .build()
        WorkManager.getInstance(context.applicationContext).enqueueUniqueWork(
            "VitaBridgeCloudBackfill",
            ExistingWorkPolicy.REPLACE,
            request
        )
    }

}
