package tz.co.julio.replica

import javax.crypto.Cipher

fun finishBiometricCipher(
    cipher: Cipher,
    binding: String,
    input: ByteArray,
): ByteArray {
    // The AAD must be added before doFinal. Decrypting with a different binding fails.
    cipher.updateAAD(binding.toByteArray(Charsets.UTF_8))
    return cipher.doFinal(input)
}
