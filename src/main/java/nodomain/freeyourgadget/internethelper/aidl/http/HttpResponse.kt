/*
 * Carries an HTTP status, ordered header pairs and an optional body descriptor across a Parcel.
 * writeToParcel and createFromParcel must use the same order: status, header count, each key
 * followed by its value, then the body.
 */
package nodomain.freeyourgadget.internethelper.aidl.http

import android.os.Parcel
import android.os.ParcelFileDescriptor
import android.os.Parcelable
import java.util.LinkedHashMap

data class HttpResponse(
    val status: Int,
    val headers: LinkedHashMap<String, String>,
    val body: ParcelFileDescriptor?
) : Parcelable {

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<HttpResponse> = object : Parcelable.Creator<HttpResponse> {
            override fun createFromParcel(parcel: Parcel): HttpResponse {
                val status = parcel.readInt()
                val size = parcel.readInt()
                // The map is sized from the count that writeToParcel wrote, and LinkedHashMap
                // keeps the headers in the order they were written.
                val headers = LinkedHashMap<String, String>(size)
                repeat(size) {
                    // The !! on both reads assumes every key and value was written as a non-null
                    // string.
                    val key = parcel.readString()!!
                    headers[key] = parcel.readString()!!
                }
                val body = parcel.readParcelable<ParcelFileDescriptor>(HttpResponse::class.java.classLoader)
                return HttpResponse(status, headers, body)
            }

            override fun newArray(size: Int): Array<HttpResponse?> = arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(status)
        dest.writeInt(headers.size)
        headers.forEach { (key, value) ->
            dest.writeString(key)
            dest.writeString(value)
        }
        // A null body is written as a null parcelable, and createFromParcel reads it back as null.
        dest.writeParcelable(body, flags)
    }
}
