package standin;

import android.content.pm.PackageManager;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

/**
 * Stands in for the phone's Bluetooth hardware as the package manager reports it: the phone has
 * Bluetooth and Bluetooth LE (PackageManager.FEATURE_BLUETOOTH and FEATURE_BLUETOOTH_LE), so LE is
 * the SDK's default link. A test may still turn a feature off with
 * ShadowPackageManager.setSystemFeature. Registered in robolectric.properties.
 */
@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
public class ShadowRadioPackageManager extends ShadowApplicationPackageManager {

    public ShadowRadioPackageManager() {
        // Robolectric's feature list is reset for every test; only features not set already are added.
        Map<String, Boolean> features = ReflectionHelpers.getStaticField(ShadowPackageManager.class, "systemFeatureList");
        features.putIfAbsent(PackageManager.FEATURE_BLUETOOTH, true);
        features.putIfAbsent(PackageManager.FEATURE_BLUETOOTH_LE, true);
    }
}
