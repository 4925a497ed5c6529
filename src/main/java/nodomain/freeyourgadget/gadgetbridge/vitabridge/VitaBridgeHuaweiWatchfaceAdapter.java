/*
 * Immutable value holder for a watch face's title, screen and Honor flag, with equals, hashCode
 * and toString covering all three fields.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge;

public final class VitaBridgeHuaweiWatchfaceAdapter {
    /**
     * Watchface title, screen and Honor flag.
     */
    public static final class WatchfaceMetadata {
        public final String title;
        public final String screen;
        public final boolean isHonor;

        /**
         * Arguments are not checked, so a null title or screen is stored without error but makes
         * equals and hashCode throw NullPointerException.
         */
        public WatchfaceMetadata(String title, String screen, boolean isHonor) {
            this.title = title;
            this.screen = screen;
            this.isHonor = isHonor;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof WatchfaceMetadata)) {
                return false;
            }
            WatchfaceMetadata metadata = (WatchfaceMetadata) o;
            return title.equals(metadata.title) && screen.equals(metadata.screen) && isHonor == metadata.isHonor;
        }

        @Override
        public int hashCode() {
            // Combines the fields with the usual multiply-by-31 scheme, so objects that are equal
            // under equals always produce the same hash.
            int result = title.hashCode();
            result = result * 31 + screen.hashCode();
            result = result * 31 + Boolean.hashCode(isHonor);
            return result;
        }

        @Override
        public String toString() {
            return "WatchfaceMetadata(title=" + title + ", screen=" + screen + ", isHonor=" + isHonor + ")";
        }
    }
}
