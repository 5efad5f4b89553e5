package chat.qrm

import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import java.security.KeyPairGenerator
import java.security.Signature
import java.util.Base64
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the Me jobs rest on: operator-signed records, their expiry, and the purchase check. */
@RunWith(RobolectricTestRunner::class)
class MeRulesTest {
    @get:Rule(order = 0) val rig = RigRule()
    private val later = System.currentTimeMillis() + 60_000
    /** A key pair that is not the operator's, and its public key in the envelope's 36-byte form. */
    private val pair = KeyPairGenerator.getInstance("Ed25519").generateKeyPair()
    private val myKey = Base64.getEncoder().encodeToString(byteArrayOf(8, 1, 0x12, 0x20) + pair.public.encoded.copyOfRange(12, 44))

    private fun sign(bytes: ByteArray) = Signature.getInstance("Ed25519").run { initSign(pair.private); update(bytes); sign() }

    /** An envelope carrying [key], with [field] = [inner] signed by my key. */
    private fun envelope(field: String, inner: String, key: String = myKey) =
        """{"public_key":"$key","$field":$inner,"signature":"${Base64.getEncoder().encodeToString(sign(inner.toByteArray()))}"}""".toByteArray()

    @Test fun signedRecordsStandOnlyOnThePinnedOperatorKey() {
        // Braces and an escaped quote inside a string do not end the signed slice.
        val life = """{"address":"qrm://a","likely_human":true,"bound_to":"qrm://b","nonce":"n}\"{","expires_unix_ms":$later}"""
        val mine = envelope("life", life)
        assertArrayEquals(life.toByteArray(), Signed.sliceObject("life", mine))
        assertTrue(Signed.verify(life.toByteArray(), sign(life.toByteArray()), Signed.rawKey(myKey)!!))
        assertFalse(Signed.verify(life.replace("qrm://a", "qrm://c").toByteArray(), sign(life.toByteArray()), Signed.rawKey(myKey)!!))
        // Well signed, but not by the operator: refused, whether the envelope names my key or the pinned one.
        for (body in listOf(mine, envelope("life", life, Signed.PUBLISHED_KEY))) {
            assertNull(Signed.record(body, "life"))
            assertNull(ProofOfLife.parse(body))
            assertNull(ProofOfLife.check(String(body), "qrm://a", "qrm://b"))
        }
        val name = """{"address":"qrm://a","name":"Ada","verified_until":$later}"""
        assertNull(Reserved.parse(envelope("verification", name)))
        assertNull(Reserved.parse(envelope("verification", name, Signed.PUBLISHED_KEY)))
        // Only the 36-byte ed25519 form of a key is read.
        assertNull(Signed.rawKey(Base64.getEncoder().encodeToString(byteArrayOf(8, 1, 0x12, 0x21) + ByteArray(32))))
    }

    @Test fun recordsLapseAtTheirExpiry() {
        val now = System.currentTimeMillis()
        fun life(human: Boolean, expires: Long) = ProofOfLife.LifeRecord("qrm://a", human, null, null, now, expires, 0)
        assertTrue(life(true, later).isCurrent())
        assertFalse(life(true, now - 1).isCurrent())
        assertFalse(life(false, later).isCurrent())
        ProofOfLife.records["qrm://a"] = life(true, now - 1)
        assertFalse(ProofOfLife.isLikelyHuman("qrm://a"))
        assertNull(ProofOfLife.record("qrm://a"))
        ProofOfLife.records.remove("qrm://a")
        assertTrue(Reserved.Name("qrm://a", "Ada", later).isCurrent())
        assertFalse(Reserved.Name("qrm://a", "Ada", 0).isCurrent())
    }

    @Test fun billingEntitlesOnlyPurchasedProductsOfAnOkResult() {
        val got = mutableListOf<String>()
        val billing = Billing { got += it }
        fun result(code: Int) = BillingResult.newBuilder().setResponseCode(code).build()
        val bought = Purchase("""{"productIds":["${Billing.DISPLAY_NAME}","${Billing.ROOM_NAME}"],"purchaseState":0}""", "")
        val pending = Purchase("""{"productId":"${Billing.DISPLAY_NAME}","purchaseState":4}""", "")
        for ((code, purchases) in listOf(BillingResponseCode.ERROR to listOf(bought), BillingResponseCode.OK to null)) {
            billing.problem = null
            billing.onPurchasesUpdated(result(code), purchases)
            assertEquals("The purchase failed.", billing.problem)
        }
        // A cancel by the user is no problem, and grants nothing either.
        billing.problem = null
        billing.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null)
        assertNull(billing.problem)
        assertTrue(got.isEmpty())
        billing.onPurchasesUpdated(result(BillingResponseCode.OK), listOf(pending, bought))
        assertEquals(listOf(Billing.DISPLAY_NAME, Billing.ROOM_NAME), got)
    }
}
