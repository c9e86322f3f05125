/*
 * Runs the ending scene on the frame counter of an Engine driven by the eded timeline. update
 * first advances the sprite field, story tick, music and credit scroll for the current frame, then
 * ticks the engine, and reports true once a key is pressed late in the scene. render paints a
 * black screen and the engine layer, then draws the clipped scrolling credits with a fading end
 * picture, the framing pictures, and either three fading story pages or plain sprites, chosen by
 * spriteField.state. dispose releases the engine, timeline and images.
 */
package game;

import java.util.Random;

import unnamed.MusicManager;
import unnamed.Graphics;
import unnamed.Image;
import unnamed.Input;
import unnamed.ResourceLoader;

public final class EndingScreen {

  /* ===== Engine of scene ===== */
  private Engine engine;
  private Timeline dataFile;

  /* ===== Resources ===== */
  private int imgW = GameConfig.WORLD_W;
  private int imgH = GameConfig.WORLD_H;

  /**
   * Passed to the engine's load call in the constructor.
   */
  private String resID[] =
      {"/stage3_bg0.png",
          "/stage3_bg1.png",
          "/op/pictures/8.png",
          "/end/pictures/18.png",
          "/op/pictures/11.png",
          "/op/pictures/9.png",
          "/op/pictures/12.png",
          "/op/pictures/10.png",
          "/op/pictures/2.png",
          "/op/pictures/1.png",
          "/end/pictures/16.png",
          "/ui/sega.png"
      };
  private Image spr[];
  private Image pic[];
  private Image eod;

  /* ===== Credits ===== */
  private int scrollY;
  /* Rows of the credits list that are section titles; the last one gets its own colour */
  private int headerRows[];
  /* Rows of the credits list that only leave a small gap */
  private int gapRows[];
  private int margin;
  private String storyText[];
  private String credits[];
  private int storyTick;
  private String[][] storyLines;

  /* ===== Animation ===== */
  private SpriteField spriteField;

  /**
   * Replaces whatever storyLines holds with storyText wrapped to the screen width, one array of
   * lines per story page.
   */
  private void wrapStoryText() {
    storyLines = new String[storyText.length][];
    int i = 0;
    for (; i < storyText.length; i++) {
      // Wrap width leaves margin pixels free on both sides. With margin = 2 the text is four
      // pixels narrower than the screen.
      storyLines[i] = GameUtils.wrapText(storyText[i], imgW - (margin << 1));
    }
  }

  /* ===== Initialization ===== */
  public EndingScreen() {
    new Random();

    scrollY = 0;
    // Indices into credits; the render loop colours these rows as titles.
    headerRows = new int[]{0, 6, 9, 14, 18, 21, 27};
    gapRows = new int[]{5, 8, 13, 17, 20, 23};
    margin = 2;
    storyText = new String[]
        {
            "The evil Dragon mask seems to had a deep relationship with Oboro clan and Honoka felt that her father's incident must be related to that evil man...More, who was that mysterious man saved Honoka? Now, the questions are snaggle one and another which seem to be impossible for untying...",
            "On top of those, Honoka is also shouldering the ultimate mission to find the missing Oboro mystique for herself and her clan.",
            "Honoka felt dizziness by thinking of the things she must face to...But there is no time to stay still so Honoka is starting to accept her ineluctable destiny then decided to move on as a ninja heir..."
        };
    credits = new String[]
        {
            "Director",
            "Avery",
            "Lindqvist",
            "",
            "Mara Vell",
            "",
            "Game Designer",
            "Mara Vell",
            "",
            "Programmer",
            "Tobin Ashe",
            "Rhea Quill",
            "Dale Fenwick",
            "",
            "Artist",
            "Ivo Marsh",
            "Nell Brook",
            "",
            "Sound",
            "Otto Reyne",
            "",
            "Tester",
            "Cass Holt",
            "Bram Tell",
            "June Pike",
            "Lars Dunn",
            "",
            "Supporter",
            "Edda Frost",
            "Saul Ricks",
            "Wren Calder"
        };
    storyTick = 0;

    int[] textRows = {120, 230};
    // wrapStoryText runs right after this, so the wrapped storyText overwrites this table before
    // it is ever drawn.
    storyLines = new String[][]
        {
            {"邪恶的龙纹假面",
                "似乎和胧流派颇具渊源。",
                "焱香感到父亲的死",
                "一定和他有什么关系",
                "而救走焱香的神秘男子",
                "他又是谁呢？"
            },
            {"焱香背负着族人的希望",
                "必须要找到失落的胧流秘典",
                "组织的爪牙也非等闲之辈",
                "前路危机四伏……",
            },
            {"焱香心里明白，",
                "这,或许就是一个忍术继承者",
                "无法逃避的命运……",
            },
        };
    wrapStoryText();

    /* Load resources */
    spr = new Image[2];
    spr[0] = Image.load(ResourceLoader.open("/op/pictures/14.png"));
    spr[1] = Image.load(ResourceLoader.open("/end/pictures/21.png"));

    pic = new Image[2];
    pic[0] = Image.load(ResourceLoader.open("/end/pictures/17.png"));
    pic[1] = Image.load(ResourceLoader.open("/end/pictures/18.png"));
    eod = Image.load(ResourceLoader.open("/end/pictures/19.png"));

    spriteField = new SpriteField();

    /* File load the engine */
    dataFile = new Timeline("/end/eded.kti");
    // The engine is built from the timeline and must load resID before its first tick or render.
    engine = new Engine(dataFile);
    engine.load(resID);
  }

  public final boolean update() {
    boolean done = false;
    // The frame checks read the frame before this call's tick, because engine.tick runs after
    // them.
    if (engine.getFrame() >= 4 && engine.getFrame() <= 830) {
      /* Update sprite and tick counter */
      spriteField.update();
      // These branches exclude each other. Frames 16 to 300 count story ticks, and frame 301 moves
      // the sprite field to its next state and starts track 6. Frames 440 to 749 scroll the
      // credits 2 pixels a frame, 310 frames giving 620 pixels, and frame 830 advances the sprite
      // field state again.
      if (engine.getFrame() >= 16 && engine.getFrame() <= 300) {
        storyTick++;
      } else if (engine.getFrame() == 301) {
        spriteField.state++;

        GameUtils.playMusic(6, false);
      } else if (engine.getFrame() >= 440 && engine.getFrame() <= 749) {
        scrollY += 2;
      } else if (engine.getFrame() == 830) {
        spriteField.state++;
      }

      // From frame 301 to 650, track 7 is started whenever no music is playing, so it follows
      // track 6 and restarts each time it ends.
      if (engine.getFrame() >= 301 && engine.getFrame() <= 650 && !MusicManager.isActive()) {
        GameUtils.playMusic(7, false);
      }
    }

    /* Update sprite and tick counter */
    if (engine.getFrame() > 830 && engine.getFrame() <= 950) {
      spriteField.update();
    }
    engine.tick();

    // The scene ends on the first key pressed from frame 866 on; a timeline that ends there holds
    // on it.
    if (engine.getFrame() >= 866 && Input.wasPressed(-1)) {
      done = true;
    }

    return done;
  }

  public final void render(Graphics g) {
    g.setColor(0x000000);
    g.fillRect(0, 0, imgW, imgH);

    g.setBlend(0);

    engine.render(g);

    if (engine.getFrame() >= 440 && engine.getFrame() <= 749) {
      // The first row starts 70 pixels above the bottom and moves up with scrollY; the clip keeps
      // text inside a 120 by 183 window.
      int yf = imgH - 70 - scrollY;
      g.setClip(60, 80, 120, 183);

      for (int i = 0; i < credits.length; i++) {
        int gap = 0;

        g.setColor(0xffcccc);
        // The last header index is left out here and handled just below with its own colour.
        for (int k = 0; k < headerRows.length - 1; k++) {
          if (i == headerRows[k]) {
            g.setColor(0xcc66ff);
            break;
          }
        }

        if (i == headerRows[headerRows.length - 1]) {
          g.setColor(0xffcc00);
        }

        // Only the first five gapRows entries are tested, so row 23 is drawn as an ordinary line.
        for (int k = 0; k < gapRows.length - 1; k++) {
          if (i == gapRows[k]) {
            gap = 1;
            break;
          }
        }
        if (gap == 0) {
          g.drawString(credits[i], imgW >> 1, yf, 17);
          // Together with the decrement below, a drawn row advances 18 pixels and a gap row 8.
          yf += 9 + 10;
        } else {
          yf += 9;
        }

        yf--;
      }

      // Placed independently of the row loop: -70 + 513 + 5 - 57 + 40 + 5 gives imgH + 436 -
      // scrollY. With the full scroll of 620 that is imgH - 184, and the clamp below stops the
      // picture at the screen's middle.
      yf = imgH - 70 + 513 - scrollY + 5 - gapRows.length * 19 / 2;
      yf += 15 + 25;

      yf += 5;
      if (yf < imgH >> 1) {
        yf = imgH >> 1;
      }

      int frame;
      // From frame 742 the alpha falls 36 a step: 742 gives 252, 748 gives 36, and 749 gives 0.
      if ((frame = engine.getFrame()) > 741) {
        /* Fade the end picture out over the last frames */
        int alpha = (749 - frame) * 36;
        if (alpha < 0) {
          alpha = 0;
        }
        g.save();
        g.setAlpha(alpha >= 255 ? 255 : alpha);
        g.drawImage(eod, imgW >> 1, yf, 17);
        g.restore();
      } else {
        g.drawImage(eod, imgW >> 1, yf, 17);
      }

      g.setClip(0, 0, imgW, imgH);
    }

    // The pictures are drawn after the credits so that they frame the credit window.
    if (engine.getFrame() >= 440 && engine.getFrame() <= 749) {
      renderPage(g, 0);
      renderPage(g, 1);
    }

    if (engine.getFrame() >= 470 && engine.getFrame() <= 730) {
      renderPage(g, 2);
      renderPage(g, 3);
    }

    if (engine.getFrame() <= 950) {
      // aux is reset to 0 and then incremented once at the end, so after each render it holds 1.
      spriteField.aux = 0;
      switch (spriteField.state) {
        case 0: {
          // Each small sprite shows one 16 pixel cell of a horizontal strip. The image is shifted
          // left by frame × 16 under a 16 pixel clip, so frame 2 shifts it 32 pixels to reveal the
          // third cell.
          for (int i = 5; i < 10; i++) {
            if (spriteField.alive[i]) {
              g.setClip(spriteField.xs[i] - 8, spriteField.ys[i], 16, 16);
              g.drawImage(spr[1], spriteField.xs[i] - (spriteField.frames[i] << 4) - 8, spriteField.ys[i], 20);
            }
          }

          /* Story text fades in and out, one page at a time */
          g.setBlend(0);
          int base = 4737096;
          int color = 0;
          int page = 0;
          int frame = engine.getFrame();
          int show = 0;

          g.setClip(0, 0, imgW, imgH);

          // There are three page windows, 16–140, 142–228 and 230–290; between them show stays 0
          // and no text is drawn. The colour rises from base by a fixed step per frame, and near
          // each window's end it falls from the top value by the same step.
          if (frame >= 16 && frame <= 140) {
            page = 0;
            show = 1;
            if (frame <= 124) {
              color = base + (frame - 16) * 592137;
            } else {
              color = 16777215 - (16 - (140 - frame)) * 592137;
            }
          } else if (frame >= 142 && frame <= 228) {
            page = 1;
            show = 1;
            if (frame <= 212) {
              color = base + (frame - 142) * 592137;
            } else {
              color = 16777215 - (16 - (228 - frame)) * 592137;
            }
          } else if (frame >= 230 && frame <= 290) {
            page = 2;
            show = 1;
            if (frame <= 274) {
              color = base + (frame - 230) * 592137;
            } else {
              color = 16777215 - (16 - (290 - frame)) * 592137;
            }
          }

          // This clamp catches the overshoot of the rising branch: frame 36 is 20 steps above base
          // and still below the cap, while frame 37 passes it and stays clamped until the falling
          // part.
          if (color > 16777215) {
            color = 16777215;
          } else if (color < 4737096) {
            color = 4737096;
          }
          if (show != 0) {
            for (int i = 0; i < storyLines[page].length; i++) {
              // Centres the page vertically with 19 pixel lines; six lines start 57 pixels above
              // the middle.
              int y = 0 + (imgH >> 1) - storyLines[page].length * 19 / 2 + i * 19;
              g.setColor(color);
              g.drawString(storyLines[page][i], margin, y, 20);
            }
          }

          for (int i = 0; i < 5; i++) {
            if (spriteField.alive[i]) {
              g.setClip(spriteField.xs[i] - 17, spriteField.ys[i], 34, 32);
              // The large sprites use 34 pixel wide cells with the same shift-and-clip method, so
              // they are drawn over the story text.
              g.drawImage(spr[0], spriteField.xs[i] - spriteField.frames[i] * 34 - 17, spriteField.ys[i], 20);
            }
          }
        }
        break;

        default:
          // Any state other than 0 draws the same sprites without story text.
          for (int i = 5; i < 10; i++) {
            if (spriteField.alive[i]) {
              g.setClip(spriteField.xs[i] - 8, spriteField.ys[i], 16, 16);
              g.drawImage(spr[1], spriteField.xs[i] - (spriteField.frames[i] << 4) - 8, spriteField.ys[i], 20);
            }
          }
          for (int i = 0; i < 5; i++) {
            if (spriteField.alive[i]) {
              g.setClip(spriteField.xs[i] - 17, spriteField.ys[i], 34, 32);
              g.drawImage(spr[0], spriteField.xs[i] - spriteField.frames[i] * 34 - 17, spriteField.ys[i], 20);
            }
          }
          break;
      }
      spriteField.aux++;
      g.setClip(0, 0, imgW, imgH);
    }
  }

  public final void dispose() {
    /* Release resources */
    if (engine != null) {
      // Released before dataFile, which it was built from.
      engine.release();
      engine = null;
    }
    if (dataFile != null) {
      dataFile.release();
      dataFile = null;
    }

    /* Release image arrays */
    StageManager.releaseImages(spr);
    spr = null;
    StageManager.releaseImages(pic);
    pic = null;
    eod = null;

    /* Clear array references */
    headerRows = null;
    credits = null;
    storyLines = null;

    /* Hint garbage collection */
    System.gc();
  }

  private void renderPage(Graphics g, int page) {
    switch (page) {
      case 0:
        // Pages 0 and 1 draw the left 120 pixel strip of pic[1] at x 60, one at y 80 and one at
        // imgH - 80, with different transform arguments.
        g.drawRegion(pic[1], 0, 0, 120, pic[1].getHeight(), 0, 0 + 60, 0 + 80, 0);
        return;

      case 1:
        g.drawRegion(pic[1], 0, 0, 120, pic[1].getHeight(), 3, 60, imgH - 80, 0);
        return;

      case 2:
        // Pages 2 and 3 draw pic[0] at x 53 and at imgW - 60, the second with transform 2.
        g.drawImage(pic[0], 0 + 53, 0, 0);
        return;

      case 3:
        g.drawRegion(pic[0], 0, 0, pic[0].getWidth(), pic[0].getHeight(), 2, imgW - 60, 0, 0);
        break;

      default:
        break;
    }
  }
}
