package standin;

import android.content.res.Resources;
import android.graphics.drawable.DrawableInflater;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Host fix (a stand-in for what Robolectric's Android does not do as a phone would), not app code.
 * The support library's Resources wrappers (appcompat's TintResources) use the old Resources constructor,
 * which takes ClassLoader.getSystemClassLoader(). Under Robolectric that is the JVM's loader, not the
 * sandbox's, so framework drawables named by class (ProgressBar's AnimationScaleListDrawable) fail to load.
 * This hands such inflaters the sandbox's loader. Registered in robolectric.properties.
 */
@Implements(DrawableInflater.class)
public class ShadowDrawableInflater {
    @RealObject
    private DrawableInflater realInflater;

    @Implementation
    protected void __constructor__(Resources res, ClassLoader classLoader) {
        if (classLoader == null || classLoader == ClassLoader.getSystemClassLoader()) {
            classLoader = DrawableInflater.class.getClassLoader();
        }
        Shadow.invokeConstructor(DrawableInflater.class, realInflater,
                ClassParameter.from(Resources.class, res),
                ClassParameter.from(ClassLoader.class, classLoader));
    }
}
