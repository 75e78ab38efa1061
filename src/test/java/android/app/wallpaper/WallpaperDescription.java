// Stand-in for the host, not app code: Robolectric's WallpaperManager shadow names this API 36 class,
// which android-all 15 lacks; an empty class lets the shadow load.
package android.app.wallpaper;

/**
 * Only the default constructor exists, and the class carries no state.
 */
public final class WallpaperDescription {
}
