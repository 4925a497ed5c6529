/*
 * Rows of the About page (VitaBridgeAboutActivity.renderContent) that open screens not in this
 * program: the data methodology page and the licences (first tab's links, after the source code
 * row), and the base app's about page (first row of the second tab's links). Each goes back into
 * its list once its screen builds; until then this file stays out of the build.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

import nodomain.freeyourgadget.gadgetbridge.activities.AboutActivity
import nodomain.freeyourgadget.gadgetbridge.activities.licenses.LicensesActivity

// First tab, links:
                Triple(getString(R.string.vb_methodology_title), getString(R.string.vb_methodology_about_subtitle)) {
                    startActivity(Intent(this, VitaBridgeDataMethodologyActivity::class.java))
                },
                Triple(getString(R.string.vb_ui_s_759d5c05), getString(R.string.vb_ui_s_7d76faa4)) {
                    startActivity(Intent(this, LicensesActivity::class.java))
                }

// Second tab, links:
                    Triple(getString(R.string.vb_ui_s_27ad6641), getString(R.string.vb_ui_s_13e97dce)) {
                        startActivity(Intent(this, AboutActivity::class.java))
                    },
