/*
 * Empty interface with no members; it serves only as a type.
 */
package nodomain.freeyourgadget.gadgetbridge.activities.welcome;

public interface VitaBridgeWelcomeIntroFragment_GeneratedInjector {
}
