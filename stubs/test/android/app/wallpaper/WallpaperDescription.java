// Stand-in for the host, for the tests and the start only: Robolectric 4.18.1's WallpaperManager
// shadow names this SDK 36 class, which SDK 35 lacks; an empty class lets WallpaperManager load.
package android.app.wallpaper;

public class WallpaperDescription {
}
