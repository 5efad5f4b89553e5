/*
 * Forwards its arguments unchanged to refreshRoomsScreen and suspends until that returns.
 */
package chat.qrm

import android.content.Context
import androidx.compose.runtime.MutableState

suspend fun refreshRooms(context: Context, client: QrmClient, loading: MutableState<Boolean>, allowed: MutableState<Boolean>, nearby: MutableState<Nearby>) = refreshRoomsScreen(context, client, loading, allowed, nearby)
