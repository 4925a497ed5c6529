/*
 * The device's own view of a stored workout ("workout_id", "device" extras), with its menu in the
 * toolbar: WorkoutDetailsFragment.
 */
package nodomain.freeyourgadget.gadgetbridge.activities.workouts

import android.os.Bundle
import androidx.core.content.IntentCompat
import com.google.android.material.appbar.MaterialToolbar
import nodomain.freeyourgadget.gadgetbridge.activities.AbstractGBActivity
import nodomain.freeyourgadget.gadgetbridge.impl.GBDevice
import nodomain.freeyourgadget.vitabridge.R

/**
 * Checks the intent and hosts WorkoutDetailsFragment, which adds its own menu to this toolbar.
 */
class WorkoutDetailsActivity : AbstractGBActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_workout_details)
        val toolbar = findViewById<MaterialToolbar>(R.id.workout_details_toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        toolbar.setNavigationOnClickListener { finish() }
        val device = IntentCompat.getParcelableExtra(intent, "device", GBDevice::class.java)
        val summaryId = intent.getLongExtra("workout_id", -1L)
        // A missing device, or a missing workout id (read as -1), closes the screen before
        // anything is shown.
        if (device == null || summaryId < 0) {
            finish()
            return
        }
        // After recreation the fragment manager restores the fragment itself, so it is added only
        // on first creation. commitNow adds it before onCreate returns.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.workout_details_container, WorkoutDetailsFragment.newInstance(summaryId, device))
                .commitNow()
        }
    }
}
