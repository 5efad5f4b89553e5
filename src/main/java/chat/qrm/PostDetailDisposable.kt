/*
 * Disposable effect result whose dispose does nothing, as nothing needs releasing.
 */
package chat.qrm

import androidx.compose.runtime.DisposableEffectResult

class PostDetailDisposable : DisposableEffectResult {
    override fun dispose() { /* stateless */ }
}
