package android.app.wallpaper;

// An API 36 class that Robolectric's WallpaperManager shadow names; empty, so that it loads at sdk 35.
public class WallpaperDescription {
}
