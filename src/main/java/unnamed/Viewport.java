/*
 * Static camera over a map drawn by a Screen: it keeps a scroll position that follows a target
 * entity, snapping or easing per axis, and limits it to the map or to set bounds. configure must
 * set the screen and view size before loadMap, which reads the map size from that screen. follow
 * or centerView then moves the scroll once per call, and the draw methods copy the visible map
 * region from it. A new target or offset switches an axis to easing, and the axis snaps again once
 * it reaches or passes its goal.
 */
package unnamed;

import game.Entity;

// camera and scrolling viewport
public final class Viewport
{
  private static int viewWidth;
  private static int viewHeight;
  private static Entity target;
  /**
   * Per-axis follow mode, switched to 1 by setTarget and the offset setters and back to 0 when
   * easing ends or a clamp applies.
   */
  public static int modeX;
  private static int modeY;
  /**
   * Scroll position over the map; every method here changes this same object in place.
   */
  public static Point scroll;
  private static boolean paused;
  /**
   * Set only when screen.load succeeds; follow, centerView and every draw method do nothing until
   * then.
   */
  private static boolean loaded;
  private static Screen screen;
  private static int mapWidth;
  private static int mapHeight;
  private static boolean reserved;
  /**
   * When set, follow clamps x to boundLeft..boundRight, and centerView also clamps y to
   * boundTop..boundBottom, instead of using the map edges.
   */
  public static boolean bounded;
  public static int boundLeft;
  public static int boundTop;
  public static int boundRight;
  private static int boundBottom;
  private static boolean fixedView;
  /**
   * Where the target should sit within the view; starts at the view centre, 240 >> 1 = 120.
   */
  public static int offsetX;
  private static int offsetY;

  /**
   * Horizontal position used only by drawScrolling, separate from scroll.x and wrapped into the
   * map width there.
   */
  private static int scrollPos;

  static
  {
    Viewport.viewWidth = 240;
    viewHeight = 300;
    Viewport.target = null;
    Viewport.modeX = 0;
    Viewport.modeY = 0;
    Viewport.scroll = new Point();
    Viewport.paused = false;
    Viewport.loaded = false;
    Viewport.bounded = false;
    Viewport.fixedView = false;
    // Offsets come from the default 240 by 300 view, and configure does not recompute them for a
    // new size.
    Viewport.offsetX = viewWidth >> 1;
    Viewport.offsetY = viewHeight >> 1;
    Viewport.scrollPos = 0;
  }

  /**
   * Also rewinds drawScrolling to the map start.
   */
  public static void configure(final Screen newScreen, final int width, final int height)
  {
    Viewport.screen = newScreen;
    Viewport.viewWidth = width;
    viewHeight = height;
    Viewport.scrollPos = 0;
  }

  /**
   * screen must have been set by configure. A failed load leaves loaded false, yet the map size is
   * still read from the screen afterwards.
   */
  public static void loadMap(final String path)
  {
    try
    {
      Viewport.screen.load(path);
      Viewport.loaded = true;
    }
    catch (Exception ex) {}
    Viewport.mapWidth = Viewport.screen.getWidth();
    mapHeight = Viewport.screen.getHeight();
  }

  /**
   * Scroll and bounds are cleared even when no screen is set; garbage collection is then requested
   * to free the map.
   */
  public static void unload()
  {
    if (Viewport.screen != null)
    {
      Viewport.screen.unload();
      Viewport.loaded = false;
    }
    resetBounds();
    System.gc();
  }

  public static void resetBounds()
  {
    Viewport.scroll.y = 0;
    Viewport.scroll.x = 0;
    Viewport.bounded = false;
    Viewport.boundLeft = 0;
    Viewport.boundTop = 0;
    Viewport.boundRight = 0;
    boundBottom = 0;
  }

  /**
   * A new target switches both axes to easing so the camera glides over instead of jumping; the
   * same target keeps its modes. null drops the target, after which follow and centerView do
   * nothing.
   */
  public static void setTarget(final Entity entity)
  {
    if (entity == null)
    {
      Viewport.target = null;
      return;
    }
    if (Viewport.target != entity)
    {
      Viewport.modeX = 1;
      Viewport.modeY = 1;
    }
    Viewport.target = entity;
    Viewport.paused = false;
  }

  public static void setBounds(final int left, final int top, final int right, final int bottom)
  {
    Viewport.bounded = true;
    Viewport.boundLeft = left;
    Viewport.boundTop = top;
    Viewport.boundRight = right;
    boundBottom = bottom;
  }

  /**
   * Jumps straight to the target with both axes in snap mode, clamped to the map and ignoring
   * bounds; e.g. posX 500, offsetX 120, mapWidth 600, viewWidth 240 gives 380, clamped to 360. On
   * a map narrower than the view the upper limit is negative and wins, so scroll goes negative.
   */
  public static void updateTarget()
  {
    if (Viewport.target != null)
    {
      Viewport.modeX = 0;
      Viewport.modeY = 0;
      Viewport.scroll.x = Viewport.target.getPosX() - Viewport.offsetX;
      Viewport.scroll.x = ((Viewport.scroll.x <= 0) ? 0 : Viewport.scroll.x);
      if (Viewport.scroll.x > Viewport.mapWidth - Viewport.viewWidth)
      {
        Viewport.scroll.x = Viewport.mapWidth - Viewport.viewWidth;
      }
      Viewport.scroll.y = Viewport.target.getCenterY() - Viewport.offsetY;
      Viewport.scroll.y = ((Viewport.scroll.y <= 0) ? 0 : Viewport.scroll.y);
      if (Viewport.scroll.y > mapHeight - viewHeight)
      {
        Viewport.scroll.y = mapHeight - viewHeight;
      }
    }
  }

  public static void setPaused(final boolean value)
  {
    Viewport.paused = value;
  }

  public static void setFixedView(final boolean value)
  {
    Viewport.fixedView = value;
  }

  /**
   * Horizontally it steps, then clamps only when bounded, so without bounds x is not held to the
   * map; vertically it steps and clamps to the map, and boundTop and boundBottom are not used.
   */
  public static void follow()
  {
    if (Viewport.target == null || Viewport.paused || !Viewport.loaded)
    {
      return;
    }
    stepX();
    if (Viewport.bounded)
    {
      if (Viewport.scroll.x < Viewport.boundLeft)
      {
        Viewport.scroll.x = Viewport.boundLeft;
        Viewport.modeX = 0;
      }
      else if (Viewport.scroll.x > Viewport.boundRight - Viewport.viewWidth)
      {
        Viewport.scroll.x = Viewport.boundRight - Viewport.viewWidth;
        Viewport.modeX = 0;
      }
    }
    if (mapHeight < viewHeight)
    {
      // A map shorter than the view is offset by half the gap; e.g. view 300, map 200 gives 50.
      Viewport.scroll.y = (viewHeight - mapHeight) / 2;
    }
    else
    {
      stepY();
      if (Viewport.scroll.y < 0)
      {
        Viewport.scroll.y = 0;
        Viewport.modeY = 0;
      }
      else if (Viewport.scroll.y > mapHeight - viewHeight)
      {
        Viewport.scroll.y = mapHeight - viewHeight;
        Viewport.modeY = 0;
      }
    }
  }

  public static void idle()
  {
  }

  /**
   * Like follow, but both axes are clamped, to the bounds when bounded and to the map edges
   * otherwise, and an axis whose map is smaller than the view is centred instead of stepped.
   */
  public static void centerView()
  {
    if (Viewport.target == null || Viewport.paused || !Viewport.loaded)
    {
      return;
    }
    if (Viewport.mapWidth < Viewport.viewWidth)
    {
      // E.g. view 240 and map 200 give a fixed x of 20.
      Viewport.scroll.x = (Viewport.viewWidth - Viewport.mapWidth) / 2;
    }
    else
    {
      stepX();
      if (!Viewport.bounded)
      {
        if (Viewport.scroll.x < 0)
        {
          Viewport.scroll.x = 0;
          Viewport.modeX = 0;
        }
        else if (Viewport.scroll.x > Viewport.mapWidth - Viewport.viewWidth)
        {
          Viewport.scroll.x = Viewport.mapWidth - Viewport.viewWidth;
          Viewport.modeX = 0;
        }
      }
      else if (Viewport.scroll.x < Viewport.boundLeft)
      {
        Viewport.scroll.x = Viewport.boundLeft;
        Viewport.modeX = 0;
      }
      else if (Viewport.scroll.x > Viewport.boundRight - Viewport.viewWidth)
      {
        Viewport.scroll.x = Viewport.boundRight - Viewport.viewWidth;
        Viewport.modeX = 0;
      }
    }
    if (mapHeight < viewHeight)
    {
      Viewport.scroll.y = (viewHeight - mapHeight) / 2;
    }
    else
    {
      stepY();
      if (!Viewport.bounded)
      {
        if (Viewport.scroll.y < 0)
        {
          Viewport.scroll.y = 0;
          Viewport.modeY = 0;
        }
        else if (Viewport.scroll.y > mapHeight - viewHeight)
        {
          Viewport.scroll.y = mapHeight - viewHeight;
          Viewport.modeY = 0;
        }
      }
      else if (Viewport.scroll.y < Viewport.boundTop)
      {
        Viewport.scroll.y = Viewport.boundTop;
        Viewport.modeY = 0;
      }
      else if (Viewport.scroll.y > boundBottom - viewHeight)
      {
        Viewport.scroll.y = boundBottom - viewHeight;
        Viewport.modeY = 0;
      }
    }
  }

  /**
   * Changing the offset eases the camera to the new framing instead of jumping.
   */
  public static void setOffsetX(final int value)
  {
    if (Viewport.offsetX != value)
    {
      Viewport.modeX = 1;
    }
    Viewport.offsetX = value;
  }

  public static void setOffsetY(final int value)
  {
    if (Viewport.offsetY != value)
    {
      Viewport.modeY = 1;
    }
    Viewport.offsetY = value;
  }

  // mode 0 snaps to the target, mode 1 eases towards it
  private static void stepX()
  {
    int targetX = Viewport.target.getPosX();
    switch (Viewport.modeX)
    {
      case 0:
      {
        Viewport.scroll.x = Viewport.target.getPosX() - Viewport.offsetX;
        return;
      }
      case 1:
      {
        // The goal is target minus offset, floored at 0 but not held to the map's right edge. Each
        // step moves a fifth of the distance plus 2 towards it, so small gaps still close; e.g.
        // distance 50: step 1000, move 10 + 2 = 12.
        final int distance = (targetX = ((Viewport.target.getPosX() - Viewport.offsetX >= 0) ? (Viewport.target.getPosX() - Viewport.offsetX) : 0)) - Viewport.scroll.x;
        final int step = distance * 100 / 5;
        Viewport.scroll.x += step / 100 + ((step == 0) ? 0 : ((step > 0) ? 2 : -2));
        // Easing ends when the remaining distance is zero or has the other sign from the step,
        // i.e. the goal was reached or passed; e.g. distance 1 moves 2, overshoots by 1, and the
        // next call snaps.
        if (step * (targetX * 100 - Viewport.scroll.x * 100) <= 0)
        {
          Viewport.modeX = 0;
        }
        break;
      }
    }
  }

  private static void stepY()
  {
    int targetY = Viewport.target.getCenterY();
    switch (Viewport.modeY)
    {
      case 0:
      {
        Viewport.scroll.y = Viewport.target.getCenterY() - Viewport.offsetY;
        return;
      }
      case 1:
      {
        // Same easing as stepX, on the vertical axis and using the target's centre Y.
        final int distance = (targetY = ((Viewport.target.getCenterY() - Viewport.offsetY >= 0) ? (Viewport.target.getCenterY() - Viewport.offsetY) : 0)) - Viewport.scroll.y;
        final int step = distance * 100 / 5;
        Viewport.scroll.y += step / 100 + ((step == 0) ? 0 : ((step > 0) ? 2 : -2));
        if (step * (targetY * 100 - Viewport.scroll.y * 100) <= 0)
        {
          Viewport.modeY = 0;
        }
        break;
      }
    }
  }

  /**
   * True when nothing is easing: no target, paused, or both axes in snap mode.
   */
  public static boolean isSettled()
  {
    return Viewport.target == null || Viewport.paused || (Viewport.modeX == 0 && Viewport.modeY == 0);
  }

  /**
   * Returns the shared object itself, so a caller sees later changes and can change the scroll
   * directly.
   */
  public static Point getScroll()
  {
    return Viewport.scroll;
  }

  /**
   * Draws the map as a horizontally repeating strip. scroll.x is raised by whole map widths until
   * non-negative, and a second region covers the part that wraps onto the next copy; e.g. mapWidth
   * 300, viewWidth 240, scroll.x 200: (200 + 240) / 300 = 1 > 0, so a second region 240 - (300 -
   * 200) = 140 wide is drawn from map x 0.
   */
  public static void drawTiled(final Graphics graphics)
  {
    if (!Viewport.loaded)
    {
      return;
    }
    int startX = Viewport.scroll.x;
    for (; startX < 0; startX += Viewport.mapWidth)
    {
    }
    Viewport.screen.drawRegion(graphics, 0, 0, startX % Viewport.mapWidth, Viewport.scroll.y, Viewport.viewWidth, viewHeight);
    final int tile = startX / Viewport.mapWidth;
    if ((startX + Viewport.viewWidth) / Viewport.mapWidth > tile)
    {
      Viewport.screen.drawRegion(graphics, Viewport.mapWidth - startX % Viewport.mapWidth, 0, 0, Viewport.scroll.y, Viewport.viewWidth - ((tile + 1) * Viewport.mapWidth - startX), viewHeight);
    }
  }

  /**
   * Scrolls on its own counter and advances it by step after drawing, ready for the next frame. A
   * view crossing the map's end is drawn in two pieces; e.g. mapWidth 300, viewWidth 240,
   * scrollPos 200: 100 wide from 200, then 140 wide from 0.
   */
  public static void drawScrolling(final Graphics graphics, final int step)
  {
    if (!Viewport.loaded)
    {
      return;
    }
    // Once the counter passes the map width, one map width is taken off and a single region is
    // drawn.
    if (scrollPos >= Viewport.mapWidth)
    {
      scrollPos -= Viewport.mapWidth;
      Viewport.screen.drawRegion(graphics, 0, 0, scrollPos, Viewport.scroll.y, Viewport.viewWidth, viewHeight);
    }
    else if (scrollPos + Viewport.viewWidth > Viewport.mapWidth)
    {
      final int firstWidth = -scrollPos + Viewport.mapWidth;
      Viewport.screen.drawRegion(graphics, 0, 0, scrollPos, Viewport.scroll.y, firstWidth, viewHeight);
      Viewport.screen.drawRegion(graphics, firstWidth, 0, 0, Viewport.scroll.y, scrollPos + Viewport.viewWidth - Viewport.mapWidth, viewHeight);
    }
    else
    {
      // A negative step drives the counter below 0; it is brought back into range here.
      while (scrollPos < 0)
      {
        scrollPos += Viewport.mapWidth;
      }
      final int firstWidth = -scrollPos + Viewport.mapWidth;
      Viewport.screen.drawRegion(graphics, 0, 0, scrollPos, Viewport.scroll.y, firstWidth, viewHeight);
      if (scrollPos + Viewport.viewWidth - Viewport.mapWidth > 0)
      {
        Viewport.screen.drawRegion(graphics, firstWidth, 0, 0, Viewport.scroll.y, scrollPos + Viewport.viewWidth - Viewport.mapWidth, viewHeight);
      }
    }
    scrollPos += step;
  }

  /**
   * Draws the view at (left, top). In fixed view near the right edge only the map left over is
   * drawn; e.g. mapWidth 600, viewWidth 240, scroll.x 400 draws 200 wide.
   */
  public static void drawView(final Graphics graphics, final int left, final int top)
  {
    if (!Viewport.loaded)
    {
      return;
    }
    if (Viewport.fixedView)
    {
      if (Viewport.scroll.x > Viewport.mapWidth - Viewport.viewWidth)
      {
        Viewport.screen.drawRegion(graphics, left, top, Viewport.scroll.x, Viewport.scroll.y, Viewport.mapWidth - Viewport.scroll.x, viewHeight);
      }
      else
      {
        Viewport.screen.drawRegion(graphics, left, top, Viewport.scroll.x, Viewport.scroll.y, Viewport.viewWidth, viewHeight);
      }
    }
    else
    {
      Viewport.screen.drawRegion(graphics, left, top, Viewport.scroll.x, Viewport.scroll.y, Viewport.viewWidth, viewHeight);
    }
  }

  /**
   * Leaves all drawing to the screen at the scroll position, with no wrapping or width limit.
   */
  public static void drawStatic(final Graphics graphics)
  {
    if (!Viewport.loaded)
    {
      return;
    }
    Viewport.screen.drawAt(graphics, Viewport.scroll.x, Viewport.scroll.y);
  }
}
