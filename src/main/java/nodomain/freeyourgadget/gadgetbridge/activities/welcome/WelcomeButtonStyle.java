/*
 * Button looks; PRIMARY serves continue and QUIET serves skip.
 */
package nodomain.freeyourgadget.gadgetbridge.activities.welcome;

public enum WelcomeButtonStyle {
    PRIMARY,
    OUTLINE,
    QUIET
}
