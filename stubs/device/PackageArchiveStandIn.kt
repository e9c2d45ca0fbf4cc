// Stand-in for the package manager's reading of an APK's signature, which Robolectric's package manager
// can't do: Robolectric reads the archive's manifest (package, version, minSdk) as Android does, and this
// adds the signers from the archive's JAR signature (every file signed by the same certificates, as
// java.util.jar checks them). An archive that fails those checks is one Android can't parse: null. Tests
// name it in @Config(shadows = ...).
package tz.co.julio.replica.stubs.device

import android.app.ApplicationPackageManager
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.content.pm.SigningInfo
import java.util.jar.JarFile
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowApplicationPackageManager
import org.robolectric.shadows.ShadowSigningInfo

@Implements(ApplicationPackageManager::class)
class PackageArchiveStandIn : ShadowApplicationPackageManager() {
    override fun getPackageArchiveInfo(path: String, flags: Int): PackageInfo? {
        val signing = PackageManager.GET_SIGNING_CERTIFICATES or @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES
        val info = super.getPackageArchiveInfo(path, flags and signing.inv()) ?: return null
        if (flags and signing == 0) return info
        val signers = runCatching {
            JarFile(path, true).use { jar ->
                jar.entries().toList().filter { !it.isDirectory && !it.name.startsWith("META-INF/") }.map { entry ->
                    // Certificates are known once an entry is read whole; a changed entry throws.
                    jar.getInputStream(entry).use { it.readBytes() }
                    entry.certificates?.toSet().orEmpty()
                }.reduceOrNull { all, next -> all intersect next }.orEmpty()
            }
        }.getOrNull()?.takeIf { it.isNotEmpty() } ?: return null
        return info.apply {
            signingInfo = Shadow.newInstanceOf(SigningInfo::class.java).also {
                Shadow.extract<ShadowSigningInfo>(it).setSignatures(signers.map { certificate -> Signature(certificate.encoded) }.toTypedArray())
            }
        }
    }
}
