import javax.microedition.lcdui.Graphics;

/**
 * Game canvas that runs a level, then the banded fade-out and result screen that follow it.
 */
public final class GameScreen extends GameCanvas {

    public static int phase = -1;
    private static boolean won = false;
    private static boolean intro = true;
    private static long fadeStart;
    private static boolean justReset = false;

    public GameScreen() {
        enterState(14);
    }

    /**
     * Restarts the current level. Score and phase are cleared, objects are reloaded and the
     * backdrop is rebuilt.
     */
    public final void reset() {
        dirty = true;
        phase = -1;
        GameState.score = 0;
        LevelObjects.load(level);
        Renderer.sweepPos = -1;
        Renderer.textState = -1;
        LevelObjects.data = new int[0];
        Renderer.clearBuffer();
        Renderer.animate();
        GameState.difficulty = (short) difficulty;
        GameState.init();
        // Stops the next paint from showing PAUSE. That paint clears the flag again and unpauses.
        justReset = true;
        intro = true;
    }

    /**
     * Re-runs the backdrop animation step, then ripples it under every live object and the four
     * pieces. Entries with a negative id are skipped.
     */
    public final void saveState() {
        dirty = true;
        phase = -1;
        Renderer.animate();
        for (int i = 0; i < GameState.objects.count; i++) {
            if (GameState.objects.items[i].id >= 0)
                Renderer.drawSprite(GameState.objects.items[i]);
        }
        for (int i = 0; i < 4; i++) {
            if (Tetris.pieces[i].id >= 0)
                Renderer.drawSprite(Tetris.pieces[i]);
        }
        Renderer.drawSprites();
    }

    /**
     * Actions 2 to 10 become select indices 0 to 8. Action 1 and unknown codes do nothing.
     */
    public final void handleAction(int action) {
        switch (action) {
            case 0: // onResize
                LevelObjects.resize(getWidth(), getHeight());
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
            case 10: // onSelect
                LevelObjects.select(action - 2);
                break;
            case 11: // onClear
                LevelObjects.clear();
                break;
        }
    }

    public final void handleKey(int key) {
        // Keys act only when the current menu row's first entry is -3 and the game is neither
        // paused nor busy.
        if (keyMap[menuRow][0] == -3 && !paused && !GameState.busy) {
            // Rotation is ignored while a direction key is held, so a held move never combines
            // with a rotate.
            if (key == keyUp && !keys[keyRight] && !keys[keyLeft] && !keys[keyDown] && Tetris.tryRotate())
                Tetris.tick();
            if (key == 0 && !keys[keyRight] && !keys[keyLeft] && !keys[keyDown] && Tetris.tryRotateAlt())
                Tetris.fall();
            if (key == keyLeft) Tetris.move(1);
            if (key == keyRight) Tetris.move(2);
        }
    }

    public final void paint(Graphics g) {
        if (keys[keyFire]) {
            keys[keyFire] = false;
            // Phase reaches 14 only after the fade bands have run, so Fire here confirms the
            // result screen.
            if (phase >= 14) {
                if (won) {
                    if (GameState.stage == 13) {
                        dirty = false;
                        GameCanvas.writeRecord("bobr.save");
                        switchTo(0);
                    } else {
                        LevelObjects.load(GameState.stage);
                    }
                } else {
                    gfx.setColor(0);
                    gfx.setClip(0, 0, canvasWidth, canvasHeight);
                    // A lost level leaves to screen 11 with the score reset. A won level loads the
                    // next stage, or saves and exits after stage 13.
                    switchTo(11);
                    GameState.score = 0;
                }
                phase = -1;
                intro = true;
            } else {
                // Fire toggles pause only while no timer is running.
                if (GameState.timerEnd == 0) {
                    paused = !paused;
                    LevelObjects.drawObjects(gfx);
                }
            }
        }
        // Back works only before the fade starts. It sets paused so the game shows as paused on
        // return.
        if (keys[keyBack] && phase == -1) {
            keys[keyBack] = false;
            paused = true;
            switchTo(0);
        } else {
            // A timerEnd of 0 means no timer. Once it passes, phase leaves -1 and the win flag is
            // latched for the result screen.
            if (GameState.timerEnd < System.currentTimeMillis() && GameState.timerEnd != 0) {
                intro = false;
                phase++;
                won = GameState.isWon;
                paused = false;
            }
            if (!paused) {
                LevelObjects.drawLevel(gfx);
                Renderer.updateTimers();
            }
        }
        // The level above is drawn through the Graphics kept from the previous paint; the current
        // one is kept for the next.
        gfx = g;
        if (!intro) {
            // Each paint before phase reaches gridRows fills all 14 bands with the row gradient.
            if (phase < Renderer.gridRows) {
                for (int i = 0; i < 14; i++) {
                    g.setColor(Renderer.getFadeColor(i));
                    g.setClip(0, i * Renderer.cellH, canvasWidth, Renderer.cellH);
                    g.fillRect(0, i * Renderer.cellH, canvasWidth, Renderer.cellH);
                }
            }
            phase++;
            // The result lines then appear 500, 1000 and 1500 ms after this moment.
            if (phase == Renderer.gridRows) fadeStart = System.currentTimeMillis();
            if (phase > Renderer.gridRows) {
                Graphics g2 = g;
                if (System.currentTimeMillis() > fadeStart + 500)
                    TextDraw.drawMessage(g2, won ? 27 : 28, canvasWidth / 2, canvasHeight / 2 - (TextDraw.fontHeight(1) << 1), 9, 1);
                if (System.currentTimeMillis() > fadeStart + 1000)
                    TextDraw.drawMessage(g2, 26, canvasWidth / 2, canvasHeight / 2 - TextDraw.fontHeight(1), 9, 1);
                if (System.currentTimeMillis() > fadeStart + 1500) {
                    byte[] scoreBytes = TextDraw.toBytes(GameState.score + "");
                    TextDraw.drawText(g2, scoreBytes, 0, scoreBytes.length, canvasWidth / 2, canvasHeight / 2 + TextDraw.fontHeight(1), 9, 2, new int[]{Renderer.randomInt(0xffffff), 0xffffff});
                    TextDraw.drawMessage(g2, 8, 3, canvasHeight, 8, 1);
                }
                // This extra line is shown only after winning the final stage, 13.
                if (System.currentTimeMillis() > fadeStart + 1500 && won && GameState.stage == 13)
                    TextDraw.drawMessage(g2, 31, canvasWidth / 2, canvasHeight / 2 + (TextDraw.fontHeight(1) << 1), 9, 1);
            }
            paused = false;
        } else if (intro) {
            LevelObjects.drawObjects(g);
            if (Renderer.textState == -10)
                TextDraw.drawText(g, Renderer.text, 0, Renderer.text.length, canvasWidth / 2, canvasHeight / 2, 5, 2, new int[]{Renderer.randomInt(0xffffff), 0xffffff});
            // PAUSE appears only for a player pause, never on the first paint after a reset or
            // while a timer runs.
            if (paused && !justReset && GameState.timerEnd == 0) {
                byte[] pauseBytes = TextDraw.toBytes("PAUSE");
                TextDraw.drawText(g, pauseBytes, 0, pauseBytes.length, Renderer.screenWidth / 2, Renderer.screenHeight / 2, 5, 2, new int[]{Renderer.randomInt(0xffffff), 0xffffff});
            }
        }
        if (justReset) {
            justReset = false;
            paused = false;
        }
    }
}
