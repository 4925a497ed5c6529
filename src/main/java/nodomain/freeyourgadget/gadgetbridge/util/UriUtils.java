package nodomain.freeyourgadget.gadgetbridge.util;

import android.content.Context;
import android.net.Uri;
import android.provider.DocumentsContract;

/** Readable forms of the content URIs that the storage access framework hands out. */
public class UriUtils {
    private static final String EXTERNAL_STORAGE_AUTHORITY = "com.android.externalstorage.documents";

    /**
     * The file system path of a document or folder on the device's shared storage, e.g.
     * "/storage/emulated/0/Download/VitaBridge" for the tree "primary:Download/VitaBridge". Other
     * providers' URIs (cloud drives and so on) have no path and are returned as they are.
     */
    public static String resolveLocationSummary(Context context, String uriString) {
        Uri uri = Uri.parse(uriString);
        if (!EXTERNAL_STORAGE_AUTHORITY.equals(uri.getAuthority())) {
            return uriString;
        }
        String documentId;
        try {
            documentId = DocumentsContract.isTreeUri(uri) && !DocumentsContract.isDocumentUri(context, uri)
                    ? DocumentsContract.getTreeDocumentId(uri)
                    : DocumentsContract.getDocumentId(uri);
        } catch (IllegalArgumentException e) {
            return uriString;
        }
        int colon = documentId.indexOf(':');
        if (colon < 0) {
            return uriString;
        }
        String volume = documentId.substring(0, colon);
        String path = documentId.substring(colon + 1);
        String root = "primary".equalsIgnoreCase(volume) ? "/storage/emulated/0" : "/storage/" + volume;
        return path.isEmpty() ? root : root + "/" + path;
    }
}
