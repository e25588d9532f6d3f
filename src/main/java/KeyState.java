/*
 * Runs the play screen. paintIntro handles the soft keys, advances the board while unpaused, and
 * draws either the play field or the level-end sequence. onKeyAction turns fire, up, left and
 * right into piece moves, and onLoadStep does one loading stage per call. phase is -1 during play
 * and counts frames during the level-end sequence. intro selects play drawing, and justReset hides
 * the pause label for one frame after enterIntro.
 */
import javax.microedition.lcdui.Graphics;

public final class KeyState extends Clock {
	
	
	public static int phase = -1;
	private static boolean hasBonus = false;
	private static boolean intro = true;
	private static long phaseStart;
	private static boolean justReset = false;

	
	
	public KeyState() {
		
		setPageLimit(14);
		
		

	}
	
	public final void enterIntro() {
		
		
		// clearHistory runs before updateCells, so the rebuilt grid holds either zeros or a fresh
		// gradient, never the previous level's colors.
		hasSave = true;
		phase=-1;
		GameBoard.score = 0;
		SpriteSheet.loadLevel(selectedOption);
		GameUtil.sweep = -1;
		GameUtil.messageState = -1;
		SpriteSheet.sprites = new int[0];
		GameUtil.clearHistory();
		GameUtil.updateCells();
		GameBoard.speed = (short) selectedValue;
		GameBoard.recalcDelay();
		justReset=true;
		intro = true;
	}

	public final void onSaveFound() {
		hasSave=true;
		phase=-1;
		GameUtil.updateCells();		

		for (int i = 0; i < GameBoard.fallingBlocks.count; i++) {
			if (GameBoard.fallingBlocks.cells[i].row>=0) {
				GameUtil.addLight(GameBoard.fallingBlocks.cells[i]);
			}
		}
		for (int i = 0; i < SpriteManager.activeBlocks.length; i++) {
			if (SpriteManager.activeBlocks[i].row>=0) {
				GameUtil.addLight(SpriteManager.activeBlocks[i]);
			}
		}

		GameUtil.addAllLights();
		
	}


	public final void paintIntro(Graphics g) {
		

		// Once the sequence has drawn its gradient frames, soft-left leaves it. During play it
		// toggles pause, unless GameBoard.pauseUntil is set.
		if (keyStates[keySoftLeft]) {
			keyStates[keySoftLeft] = false;
			if (phase >= 14) {
				if (hasBonus) {
					// Level 13 with hasBonus ends the run: the save record is deleted and screen 0
					// is shown. Otherwise the level is loaded again.
					if (GameBoard.level == 13) {
						hasSave = false;
						Clock.deleteRecord("bobr.save");						
						setScreen(0);
					} else {
						
						SpriteSheet.loadLevel(GameBoard.level);
					}
				} else {
					
					activeGraphics.setColor(0x000000);
					activeGraphics.setClip(0, 0, screenWidth, screenHeight);
					setScreen(11);
					GameBoard.score = 0;

				}
				phase = -1;
				intro = true;
			} else {
				if (GameBoard.pauseUntil == 0) {
					paused = !paused;										
					SpriteSheet.renderSprites(activeGraphics);
				}
			}
		}

		if (keyStates[keySoftRight] && phase == -1) {
			keyStates[keySoftRight] = false;
			paused=true;
			setScreen(0);
		} else {
			
			// When a timed pause has expired, play drawing stops and the sequence starts; hasBonus
			// keeps the value GameBoard.showingLevel has at that moment.
			if (GameBoard.pauseUntil < System.currentTimeMillis()&&GameBoard.pauseUntil!=0) {
				intro = false;
				phase++;
				hasBonus = GameBoard.showingLevel;
				paused = false;
			}
			
			if (!paused) {
				// These updates draw on activeGraphics, which holds the previous paint's Graphics
				// until the assignment below.
				SpriteSheet.updateSprites(activeGraphics);
				GameUtil.tick();

			}
		}

		activeGraphics = g;


		if (!intro) {
			
			if (phase < GameUtil.gridRows) {
				// The whole gradient is repainted for the first 14 frames of the sequence. The
				// frame that reaches 14 starts the 500, 1000 and 1500 ms text timer.
				for (int i = 0; i < GameUtil.gridRows; i++) {
					
					g.setColor(GameUtil.rowColor(i));
					g.setClip(0, i * GameUtil.cellH, screenWidth, GameUtil.cellH);
					g.fillRect(0, i * GameUtil.cellH, screenWidth, GameUtil.cellH);

				}

			}
			phase++;
			if (phase == GameUtil.gridRows) {
				phaseStart = System.currentTimeMillis();
			}

			if (phase > GameUtil.gridRows) {

				

				if (System.currentTimeMillis() > phaseStart + 500) {
					SpriteFont.drawFrame(g, hasBonus ? 27 : 28, screenWidth / 2,
							screenHeight / 2 - (SpriteFont.getSpacing(1,false) << 1), 9, 1,false);
				}

				if (System.currentTimeMillis() > phaseStart + 1000) {
					SpriteFont.drawFrame(g, 26, screenWidth / 2, screenHeight / 2
							- SpriteFont.getSpacing(1,false), 9, 1, false);
				}

				if (System.currentTimeMillis() > phaseStart + 1500) {

					byte[] ret = SpriteFont.encodeText(GameBoard.score + "");
					SpriteFont.drawGlyphs(g, ret, 0, ret.length, screenWidth
							/ 2, screenHeight / 2 + SpriteFont.getSpacing(1,false), 9, 2, new int[] {
							GameUtil.nextRandom(0xffffff), 0xffffff }, false);
					SpriteFont.drawFrame(g, 8, 3, screenHeight ,8,1,false);
				}

				if (System.currentTimeMillis() > phaseStart + 1500 && hasBonus
						&& GameBoard.level == 13) {

					SpriteFont.drawFrame(g, 31, screenWidth / 2, screenHeight / 2
							+ (SpriteFont.getSpacing(1,false) << 1), 9, 1, false);
				}

			}
			paused = false;

		}

		else {
			SpriteSheet.renderSprites(g);
			

			if (GameUtil.messageState == -10) {
				
				SpriteFont.drawGlyphs(g, GameUtil.message, 0,
						GameUtil.message.length, screenWidth / 2,
						screenHeight / 2, 5, 2, new int[] {
								GameUtil.nextRandom(0xffffff), 0xffffff },false);
			}

			// The pause label stays hidden on the first paint after enterIntro and while a timed
			// pause is pending.
			if (paused && !justReset && GameBoard.pauseUntil==0) {
				byte[] ret2 = SpriteFont.encodeText("PAUSE");
				SpriteFont
						.drawGlyphs(g, ret2, 0, ret2.length, screenWidth / 2,
								screenHeight / 2, 5, 2, new int[] {
										GameUtil.nextRandom(0xffffff),
										0xffffff }, false);
			}

		}
		if (justReset) {
			justReset = false;
			paused = false;
		}
		

	}

	public final void onLoadStep(int step) {
		switch (step) {
		// Step 0 lays out for the canvas size, steps 2 to 10 load frame sets 0 to 8, 11 prepares
		// the pieces and 12 loads music; other steps do nothing.
		case 0:
			
			SpriteSheet.layoutScreen(getWidth(), getHeight());
			break;
		case 1: {
			break;
		}
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
		case 9:
		case 10:
			SpriteSheet.loadFrames(step - 2);
			break;
			
		case 11:
			SpriteSheet.initPieces();
			break;
		case 12:
			MusicPlayer.loadMusic();
			break;
		}
		
		

	}

	public final void onKeyAction(int keycode) {
		if (screenTable[screenId][0] == -3 && !paused&& !GameBoard.pausing) {
			if (keycode == keyFire) {
				// Rotation is refused while right, left or down is held, and it is applied only
				// when the matching try call succeeds.
				if (!keyStates[keyRight] && !keyStates[keyLeft]
						&& !keyStates[keyDown]) {
					if (SpriteManager.tryRotate()) {
						SpriteManager.rotate();
					}
				}
			}
			
			// Up uses the alternate rotation under the same held-key rule.
			if (keycode == keyUp) {							
				if (!keyStates[keyRight] && !keyStates[keyLeft]
						&& !keyStates[keyDown]) {
					if (SpriteManager.tryRotateAlternate()) {
						SpriteManager.rotateAlternate();
					}
				}
			}

			if (keycode == keyLeft) {												
				SpriteManager.move(1);
			}

			if (keycode == keyRight) {								
				SpriteManager.move(2);
			}
		}		

	}

}
