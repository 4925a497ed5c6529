package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui;

/**
 * Implemented by tab content that scrolls internally and wants to handle a re-select
 * of its already selected tab itself.
 */
public interface VitaBridgeScrollableTab {

    /**
     * The tab showing this content was tapped while already selected.
     */
    void onVitaBridgeTabReselected();
}
