/*
 * Runs one level of the falling-block game on top of the inherited Clock screen, sharing its key,
 * pause and screen state with the GameBoard, SpriteSheet, SpriteManager and GameUtil statics.
 * enterIntro starts a fresh level from the menu selection, and onSaveFound rebuilds the lights for
 * a resumed game. onLoadStep performs one numbered loading action, and onKeyAction turns single
 * presses into rotations and moves. paintIntro runs once per frame: it handles the soft keys,
 * advances the game or the end-of-level timer, and then draws either the playfield or the band
 * fill with the result text. phase is -1 during play and counts paints once the level timer has
 * expired.
 */
import javax.microedition.lcdui.Graphics;

public final class GameScreen extends Clock {

    /**
     * -1 while the level is playing. After the pauseUntil timer expires it rises by one on each
     * paint, and the result screen accepts left soft once it reaches 14.
     */
    public static int phase = -1;
    /**
     * Copied from GameBoard.showingLevel when the timer expires, so the result screen keeps that
     * value even if the board changes afterwards.
     */
    private static boolean won = false;
    /**
     * True draws the playfield with sprites; false draws the end-of-level bands and the result
     * text.
     */
    private static boolean intro = true;
    /**
     * Time at which phase reached gridRows; the result lines appear 500, 1000 and 1500 ms after
     * it.
     */
    private static long fadeStart;
    /**
     * Set by enterIntro so that the first paint skips the PAUSE text, and cleared together with
     * paused at the end of that paint.
     */
    private static boolean justReset = false;

    public GameScreen() {
        setPageLimit(14);
    }

    public final void enterIntro() {
        hasSave = true;
        phase = -1;
        GameBoard.score = 0;
        SpriteSheet.loadLevel(selectedOption);
        GameUtil.sweep = -1;
        GameUtil.messageState = -1;
        // A zero-length array rather than null, so any loop over the sprites simply runs zero
        // times.
        SpriteSheet.sprites = new int[0];
        GameUtil.clearHistory();
        GameUtil.updateCells();
        GameBoard.speed = (short) selectedValue;
        GameBoard.recalcDelay();
        justReset = true;
        intro = true;
    }

    public final void onSaveFound() {
        hasSave = true;
        phase = -1;
        GameUtil.updateCells();
        // Only cells with a row of 0 or more get a light; cells with a negative row are skipped.
        for (int i = 0; i < GameBoard.fallingBlocks.count; i++) {
            if (GameBoard.fallingBlocks.cells[i].row >= 0)
                GameUtil.addLight(GameBoard.fallingBlocks.cells[i]);
        }
        for (int i = 0; i < SpriteManager.activeBlocks.length; i++) {
            if (SpriteManager.activeBlocks[i].row >= 0)
                GameUtil.addLight(SpriteManager.activeBlocks[i]);
        }
        GameUtil.addAllLights();
    }

    /**
     * Actions 2 to 10 load effect containers 0 to 8. Action 1 and unknown codes do nothing.
     */
    public final void onLoadStep(int action) {
        switch (action) {
            case 0:
                // Lays out the sprite sheet for the current canvas width and height.
                SpriteSheet.layoutScreen(getWidth(), getHeight());
                break;
            case 1:
                break;
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
                SpriteSheet.loadFrames(action - 2);
                break;
            case 11:
                SpriteSheet.initPieces();
                break;
        }
    }

    public final void onKeyAction(int key) {
        // Input counts only on the screen whose table entry is -3, and only while neither the
        // player nor the board is pausing.
        if (screenTable[screenId][0] == -3 && !paused && !GameBoard.pausing) {
            // Rotation needs no direction key held, so a fire press while moving does not rotate,
            // and the try check must succeed first.
            if (key == keyFire && !keyStates[keyRight] && !keyStates[keyLeft] && !keyStates[keyDown] && SpriteManager.tryRotate())
                SpriteManager.rotate();
            if (key == keyUp && !keyStates[keyRight] && !keyStates[keyLeft] && !keyStates[keyDown] && SpriteManager.tryRotateAlternate())
                SpriteManager.rotateAlternate();
            // Move code 1 is left and 2 is right.
            if (key == keyLeft) SpriteManager.move(1);
            if (key == keyRight) SpriteManager.move(2);
        }
    }

    /**
     * activeGraphics is replaced with g only after the key and timer stage, so the calls made
     * before that point draw into the Graphics from the previous paint.
     */
    public final void paintIntro(Graphics g) {
        if (keyStates[keySoftLeft]) {
            // Cleared at once so that one press acts only once.
            keyStates[keySoftLeft] = false;
            // Phase reaches 14 only after the fade bands have run, so left soft here confirms the
            // result screen.
            if (phase >= 14) {
                if (won) {
                    if (GameBoard.level == 13) {
                        hasSave = false;
                        Clock.deleteRecord("bobr.save");
                        setScreen(0);
                    } else {
                        SpriteSheet.loadLevel(GameBoard.level);
                    }
                } else {
                    // Resets the colour and opens the clip to the whole screen before another
                    // screen is shown.
                    activeGraphics.setColor(0);
                    activeGraphics.setClip(0, 0, screenWidth, screenHeight);
                    // A lost level leaves to screen 11 with the score reset. A won level loads the
                    // next stage, or deletes the save and shows the menu after 13.
                    setScreen(11);
                    GameBoard.score = 0;
                }
                phase = -1;
                intro = true;
            } else {
                // Left soft toggles pause only while no timer is running.
                if (GameBoard.pauseUntil == 0) {
                    paused = !paused;
                    SpriteSheet.renderSprites(activeGraphics);
                }
            }
        }
        // Right soft works only before the fade starts. It sets paused so the game shows as paused
        // on return.
        if (keyStates[keySoftRight] && phase == -1) {
            keyStates[keySoftRight] = false;
            paused = true;
            setScreen(0);
        } else {
            // A pauseUntil of 0 means no timer. Once it passes, phase leaves -1 and the win flag is
            // latched for the result screen.
            if (GameBoard.pauseUntil < System.currentTimeMillis() && GameBoard.pauseUntil != 0) {
                intro = false;
                phase++;
                // Latched here, when the timer runs out, so the result screen shows the outcome
                // for this level.
                won = GameBoard.showingLevel;
                paused = false;
            }
            // Game logic advances only while not paused, so a pause freezes the sprites and the
            // ticks.
            if (!paused) {
                SpriteSheet.updateSprites(activeGraphics);
                GameUtil.tick();
            }
        }
        activeGraphics = g;
        if (!intro) {
            // Each paint before phase reaches gridRows fills every band with the row gradient.
            if (phase < GameUtil.gridRows) {
                for (int i = 0; i < GameUtil.gridRows; i++) {
                    g.setColor(GameUtil.rowColor(i));
                    g.setClip(0, i * GameUtil.cellH, screenWidth, GameUtil.cellH);
                    g.fillRect(0, i * GameUtil.cellH, screenWidth, GameUtil.cellH);
                }
            }
            phase++;
            // For example, with gridRows 14, fadeStart is taken on the paint that raises phase to
            // 14, and text appears from the next paint on.
            if (phase == GameUtil.gridRows) fadeStart = System.currentTimeMillis();
            if (phase > GameUtil.gridRows) {
                // Text rows are offsets of the getSpacing value s from the screen centre: -2s, -s,
                // +s and +2s. Frame 27 is used when won, otherwise 28.
                if (System.currentTimeMillis() > fadeStart + 500)
                    SpriteFont.drawFrame(g, won ? 27 : 28, screenWidth / 2, screenHeight / 2 - (SpriteFont.getSpacing(1, false) << 1), 9, 1, false);
                if (System.currentTimeMillis() > fadeStart + 1000)
                    SpriteFont.drawFrame(g, 26, screenWidth / 2, screenHeight / 2 - SpriteFont.getSpacing(1, false), 9, 1, false);
                if (System.currentTimeMillis() > fadeStart + 1500) {
                    // The score goes through a string to glyph bytes. The first colour in the
                    // array is random on every paint, so the number flickers.
                    byte[] scoreBytes = SpriteFont.encodeText(GameBoard.score + "");
                    SpriteFont.drawGlyphs(g, scoreBytes, 0, scoreBytes.length, screenWidth / 2, screenHeight / 2 + SpriteFont.getSpacing(1, false), 9, 2, new int[]{GameUtil.nextRandom(0xffffff), 0xffffff}, false);
                    // Frame 8 is anchored near the bottom-left corner, at x 3 and y screenHeight.
                    SpriteFont.drawFrame(g, 8, 3, screenHeight, 8, 1, false);
                }
                if (System.currentTimeMillis() > fadeStart + 1500 && won && GameBoard.level == 13)
                    SpriteFont.drawFrame(g, 31, screenWidth / 2, screenHeight / 2 + (SpriteFont.getSpacing(1, false) << 1), 9, 1, false);
            }
            // Cleared on every result-screen paint so a stale pause cannot linger after the fade.
            paused = false;
        } else {
            SpriteSheet.renderSprites(g);
            // Message state -10 shows the message text centred over the playfield.
            if (GameUtil.messageState == -10)
                SpriteFont.drawGlyphs(g, GameUtil.message, 0, GameUtil.message.length, screenWidth / 2, screenHeight / 2, 5, 2, new int[]{GameUtil.nextRandom(0xffffff), 0xffffff}, false);
            if (paused && !justReset && GameBoard.pauseUntil == 0) {
                byte[] pauseBytes = SpriteFont.encodeText("PAUSE");
                SpriteFont.drawGlyphs(g, pauseBytes, 0, pauseBytes.length, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, 5, 2, new int[]{GameUtil.nextRandom(0xffffff), 0xffffff}, false);
            }
        }
        if (justReset) {
            justReset = false;
            paused = false;
        }
    }
}
