/*
 * Applies the wallpaper path held in the global Nostalgia setting as a view's background,
 * stretched to 1920x1080.
 */
package com.zalviria.nostalgia.wallpaper;

import android.graphics.drawable.Drawable;
import android.view.View;

import com.zalviria.nostalgia.Nostalgia;
import com.zalviria.nostalgia.logger.NostalgiaLogger;

public class WallpaperUtilities
{
  private static final NostalgiaLogger LOGGER = new NostalgiaLogger("WallpaperUtilities", false);

  public void setCustomWallpaper(View ui)
  {
    if (!Nostalgia.getCustomWallpaper().isEmpty())
    {
      Drawable d = null;
      try {
        d = Drawable.createFromPath(Nostalgia.getCustomWallpaper());
      } catch (Exception e) {
        LOGGER.error("Failed to load custom wallpaper image: Memory error");
        LOGGER.error(e);
      }
      // An empty path is skipped; a load exception is logged and, like a null result, leaves the
      // current background unchanged.
      if (d != null) {
        d.setBounds(0, 0, 1920, 1080);
        ui.setBackground(d);
      }
    }
  }
}
