/*
 * The encrypted store of the Wanderer service's credentials (its api_token).
 */
package nodomain.freeyourgadget.gadgetbridge.externalservices.wanderer

import android.content.Context
import nodomain.freeyourgadget.gadgetbridge.externalservices.ExternalServiceTokenStore

class WandererTokenManager(context: Context, fileName: String) : ExternalServiceTokenStore(context, fileName)
