// Stand-in for the device's check of a package's signing certificates, which Robolectric (the
// Android host here) can't run: the framework's verifier needs Android's own DirectByteBuffer and
// native jar reader. It hands the check on to apksig, Android's APK signing library, and lets the
// host say which key signed the installed app. Registered in robolectric.properties.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import com.android.apksig.ApkVerifier;

import java.io.File;
import java.security.cert.X509Certificate;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
public class ArchiveShadow extends ShadowApplicationPackageManager {

    /** As on a device: with GET_SIGNATURES, null unless the package's signatures verify. */
    @Implementation
    @Override
    protected PackageInfo getPackageArchiveInfo(String archiveFilePath, int flags) {
        PackageInfo info = super.getPackageArchiveInfo(archiveFilePath, flags & ~PackageManager.GET_SIGNATURES);
        if (info != null && (flags & PackageManager.GET_SIGNATURES) != 0) {
            info.signatures = signatures(new File(archiveFilePath));
            return info.signatures == null ? null : info;
        }
        return info;
    }

    private static Signature[] signatures(File apk) {
        try {
            ApkVerifier.Result result = new ApkVerifier.Builder(apk).build().verify();
            if (!result.isVerified()) {
                return null;
            }
            List<X509Certificate> certificates = result.getSignerCertificates();
            Signature[] signatures = new Signature[certificates.size()];
            for (int i = 0; i < signatures.length; i++) {
                signatures[i] = new Signature(certificates.get(i).getEncoded());
            }
            return signatures;
        } catch (Exception e) {
            return null;
        }
    }

    /** The installed app is signed with the key that signed the given package (none if it isn't signed). */
    public static void installAppSignedLike(File apk) {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = signatures(apk);
    }
}
