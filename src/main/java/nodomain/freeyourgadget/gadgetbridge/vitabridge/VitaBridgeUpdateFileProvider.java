package nodomain.freeyourgadget.gadgetbridge.vitabridge;

import androidx.core.content.FileProvider;

/**
 * Dedicated FileProvider for update files.
 */
public final class VitaBridgeUpdateFileProvider extends FileProvider {
}
