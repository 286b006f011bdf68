/*
 * Holds the module log tag, a not-initialized error logger, and xorDecrypt, which turns URL-safe
 * Base64 back into UTF-8 text.
 */
package clinic.felt.embeddedcare

import android.util.Log
import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi

internal const val logTag = "felt.clinic.embeddedcare"
internal fun logNotInitialized() {
    Log.e(logTag, "FeltEmbeddedCare is not initialized")
}

@OptIn(ExperimentalEncodingApi::class)
internal fun xorDecrypt(input: String): String {
    //add padding
    val input = if (input.length % 4 != 0) {
        // A length of 6 gives padSize 2, so two = signs are appended.
        val padSize = 4 - input.length % 4
        input + "=".repeat(padSize)
    } else {
        input
    }
    // Decode Base64
    val compatibleBase64 = input.replace("-", "+").replace("_", "/")
    val encryptedData = Base64.Default.decode(compatibleBase64)
    // XOR decrypt
    val decodingKey: Byte = 0xFE.toByte()
    // Every decoded byte is XORed with the same fixed key.
    val decrypted = encryptedData.map { byte ->
        (byte.toInt() xor decodingKey.toInt()).toByte()
    }.toByteArray()
    // Convert bytes to UTF-8 string
    return decrypted.toString(Charsets.UTF_8)
}
