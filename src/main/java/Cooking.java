/*
 * Plays a sequence from the STORY_TABLE row whose first entry matches the given id. From index 1
 * the row holds steps: a nonzero type plus one argument shows a StatusBanner, and a zero type
 * starts triples of (0, animation id, string id) shown as a sideways-scrolling strip of pictures
 * with a text dialog at each picture, drawn only in the first and last rows. The host calls enter,
 * then update and paint each frame and onKey for keys; update returns -2 when the row is done, and
 * advance moves on or releases the strip images.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Steps through one row of GameConstants.STORY_TABLE: banner steps and a scrolling picture strip.
 */
final class Cooking {
	private Animator headerImage;
	private Animator waveImage; 
	private Animator baseImage;
	private Animator countImage;
	private Animator markerImage;
	private Animator[] stepImages;
    public static boolean firstRun = false;

    /**
     * When set, the next update in the first or last row resets the displayed items to 12 and 14.
     */
    private boolean pendingReset = false;
    private int worldIndex = 0;
    private int stageIndex = 0;
    private boolean actionPending = false;
    private boolean finished = false;
    private StatusBanner effect;
    private int barHeight;
    /**
     * Selects banner icon 4 instead of 5 for type 2 steps.
     */
    private boolean fastForward;
    /**
     * Strip scroll time in ms; each 1000 moves one picture, and the strip stops at every multiple
     * of 1000.
     */
    private int progress;
    /**
     * Which triple's string the dialog shows; also counts stops toward the end of the strip.
     */
    private int pageIndex;
    private Menu dialog;
    /**
     * Set by paint from the space under the strip and read by update as the dialog height, so
     * paint must have run before a stop opens the dialog.
     */
    private int scrollY;
    /**
     * True while the strip moves toward its next stop; false while a dialog is shown.
     */
    private boolean atStart;
    private String title;
    /**
     * Backdrop mode: 0 none, 1 gradient, 2 fade tied to the banner.
     */
    private int state;
    /**
     * -1 lets the banner advance at once; a non-negative value must first count up to 2000.
     */
    private int animTime;

    /** Renders the backdrop, then either the scrolling picture strip with its dialog or the banner. */
    public final void paint(Graphics g) {
        int screenWidth = GameScreen.getScreenWidth();
        int screenHeight = GameScreen.getScreenHeight();
        if (this.state == 1) {
            Menu.fillGradient(g, 0, 0, screenWidth, screenHeight, 8142620, 4397056, 1);
        } else if (this.state == 2 && this.effect != null) {
            if (this.stageIndex == 1) {
                // On the first step the fade follows the banner, e.g. progress 100 gives alpha 56
                // of the full 112.
                DCPizza.fadeAlpha = this.effect.getProgress() * 112 / 200;
            } else {
                DCPizza.fadeAlpha = 112;
            }
            DCPizza.drawFade(g);
        }
		if (GameConstants.STORY_TABLE[worldIndex][stageIndex] == 0) {
            // Strip steps in other rows draw only the backdrop.
            if (!this.isEdgeWorld()) {
                return;
            }
			// Strip images load once and stay until advance drops them; countImage is the first
			// picture and is used only for sizes.
			if (this.headerImage == null) {
				this.headerImage = AnimationCache.getAnimation(917524);
                this.countImage = AnimationCache.getAnimation(GameConstants.STORY_TABLE[worldIndex][stageIndex + 1]);
                this.baseImage = AnimationCache.getAnimation(917523);
                this.waveImage = AnimationCache.getAnimation(917532);
                this.markerImage = AnimationCache.getAnimation(917526);
				// With stageIndex 1, a row of length 1 + 3n yields n pictures, read from indexes
				// 2, 5, 8 and so on.
				int count = (GameConstants.STORY_TABLE[this.worldIndex].length - 1) / 3;
				this.stepImages = new Animator[count];
				for (int k = 0; k < count; k++) {
					this.stepImages[k] = AnimationCache.getAnimation(GameConstants.STORY_TABLE[worldIndex][stageIndex + 1 + k * 3]);
				}
			}
			Menu.paintBackground(g);
            g.setColor(255, 255, 255);
			g.fillRect(0, 0, screenWidth,
					screenHeight - GameScreen.getFontHeight() - this.baseImage.getFrameHeight());
			int h = this.countImage.getFrameWidth();
			int count = (GameConstants.STORY_TABLE[this.worldIndex].length - 1) / 3;
			// w is how far the strip moves in its first 1000 ms, bringing picture 0 just right of
			// centre; each later 1000 moves one slot of h + 10. E.g. width 240 and h 60 give w =
			// 155: at progress 1000 picture 0 is drawn at 95, centred at 125, and at 2000 a = 225
			// puts picture 1 on the same spot.
			int w = screenWidth - (screenWidth / 2 - h / 2) + 5;
			int a;
			if (this.progress <= 1000) {
				a = w * this.progress / 1000;
			} else {
				a = w + (h + 10) * (this.progress - 1000) / 1000;
			}
            int baseY = 10;
            // When the pictures plus two wave rows would fill three quarters of the screen, the
            // top wave row is pushed above the top edge.
            if (this.stepImages[0].getFrameHeight() + 2 * this.waveImage.getFrameHeight() >= screenHeight * 3 / 4) {
                baseY = -this.waveImage.getFrameHeight();
            }
			// Starting at -(a mod tile width) keeps the tiling seamless as a grows.
			for (int iF = -(a % this.waveImage.getFrameWidth()); iF < screenWidth; iF += this.waveImage.getFrameWidth()) {
                this.waveImage.paintAt(g, iF, baseY);
                this.waveImage.paintAt(g, iF, baseY + this.countImage.getFrameHeight() + this.waveImage.getFrameHeight() - 12);
			}
            g.setColor(207, 207, 207);
            g.fillRect(0, baseY + this.waveImage.getFrameHeight(), screenWidth, this.countImage.getFrameHeight());
			for (int k = 0; k < count; k++) {
				int ay = screenWidth - a + k * (h + 10);
				// x grows with k, so once one picture is past the right edge all later ones are
				// too.
				if (ay >= screenWidth) {
					break;
				}
				if (ay + h < 0) {
					continue;
				}
                this.stepImages[k].paintAt(g, ay + 10, baseY + this.waveImage.getFrameHeight());
                if (this.worldIndex == 0 && k == 2) {
                    Menu.drawString(DCPizza.whiteFont, g, this.title, ay + 10 + 5, baseY + this.waveImage.getFrameHeight(),
							20);
				}
			}
			// The moving marker crosses twice the screen width in each 1000 ms cycle.
			int a5 = screenWidth * (this.progress % 1000) / 1000;
            this.markerImage.paintAt(g, a5 << 1, baseY + 12);
            this.headerImage.paintAt(g, a5 << 1, baseY + 12);
            this.headerImage.paintAt(g, 0, baseY + 12);
            this.markerImage.paintAt(g, screenWidth, baseY + 12);
            this.barHeight = this.countImage.getFrameHeight() + 2 * this.waveImage.getFrameHeight();
            int barBottom = baseY + this.barHeight;
            // scrollY is the gap between the strip bottom and the text line; the dialog starts a
            // quarter of it above the strip bottom, and update gets 1.5 times it as the dialog
            // height.
            this.scrollY = screenHeight - GameScreen.getFontHeight() - barBottom;
            int dialogY = barBottom - this.scrollY / 4;
            this.scrollY += this.scrollY / 2;
			for (int x = 0; x < screenWidth; x += this.baseImage.getFrameWidth()) {
                this.baseImage.paintAt(g, x, screenHeight - GameScreen.getFontHeight() - this.baseImage.getFrameHeight());
			}
			if (this.dialog != null) {
                this.dialog.paint(g, 0, dialogY);
                return;
            }
        } else if (this.effect != null) {
            this.effect.paint(g);
            return;
        }
    }

    /** Advances by dt ms; returns -2 once the sequence is over, otherwise -1. */
    public final int update(int dt) {
        if (this.dialog != null) {
            this.dialog.update(dt);
        }
        int bonusStart = GameConstants.STORY_TABLE[this.worldIndex][this.stageIndex];
        // Types 1 to 6 are banner steps; type 0 is a strip step.
        boolean playing = bonusStart == 1 || bonusStart == 5 || bonusStart == 4 || bonusStart == 2 ||
                bonusStart == 3 || bonusStart == 6;
        if (this.animTime >= 0) {
            this.animTime = Math.min(this.animTime + dt, 2000);
        }
        if (playing) {
            // startBonus clears effect for each new step, so the banner for that step is built
            // here on its first update.
            if (this.effect == null) {
                int wx = GameScreen.getScreenWidth() * 7 / 10;
                int wy = GameScreen.getScreenHeight() >> 1;
                int by = GameScreen.getScreenHeight() / 12;
                // Type 6 sits at a quarter of the screen height with icon 0; other types sit at
                // mid height with an icon chosen by type.
                if (GameConstants.STORY_TABLE[this.worldIndex][this.stageIndex] == 6) {
                    this.effect = new StatusBanner(wx, wy / 2, 0, by, GameConstants.STORY_TABLE[this.worldIndex][this.stageIndex + 1], 0);
                } else {
                    int icon = 1;
                    if (bonusStart == 2) {
                        icon = this.fastForward ? 4 : 5;
                    } else if (bonusStart == 3) {
                        icon = 2;
                    }
                    this.effect = new StatusBanner(wx, wy, 0, by, GameConstants.STORY_TABLE[this.worldIndex][this.stageIndex + 1], icon);
                }
            } else if (this.animTime == -1 || this.animTime == 2000) {
                this.effect.advance(dt);
                GameScreen.clearDisplayedItem();
                // On the row's last step item 1 is shown once the banner reaches state 2; earlier
                // steps keep items 12 and 14.
                if (this.stageIndex + stepSize(this.worldIndex, this.stageIndex) >= GameConstants.STORY_TABLE[this.worldIndex].length) {
                    if (this.effect.getState() == 2) {
                        GameScreen.setDisplayedItem(1, 0);
                    }
                } else {
                    GameScreen.setDisplayedItem(12, 0);
                    GameScreen.setDisplayedItem(14, 0);
                }
            }
        } else if (bonusStart == 0 && this.isEdgeWorld() && this.atStart) {
            if (this.finished) {
                return -2;
            }
            this.pendingReset = true;
            // A stop is found when the position inside the 1000 cycle wraps: 980 plus dt 40 gives
            // 1020, which snaps to 1000 and opens the dialog for the current page.
            if (this.progress % 1000 > (this.progress + dt) % 1000) {
                this.progress += dt;
                this.progress = this.progress / 1000 * 1000;
                this.atStart = false;
                this.dialog = new Menu();
                this.dialog.init(1, 3, 3);
                this.dialog.setStyle(2);
                this.dialog.setAltFont(DCPizza.whiteFont);
                // stageIndex + 2 + 3 * pageIndex is the string slot of the current page's triple.
                this.dialog.setItem(0, 1, GameScreen.readString(GameConstants.STORY_TABLE[this.worldIndex][this.stageIndex + 2 + 3 * this.pageIndex]), (Image[]) null, -1);
                this.dialog.setLayoutSize(GameScreen.getScreenWidth(), this.scrollY);
                this.dialog.reset();
            } else {
                this.progress += dt;
            }
        }
        if (this.pendingReset && this.isEdgeWorld()) {
            GameScreen.clearDisplayedItem();
            GameScreen.setDisplayedItem(12, 0);
            GameScreen.setDisplayedItem(14, 0);
            this.pendingReset = false;
        }
        if (this.actionPending) {
            // A pending action first asks the banner to finish and, while getState is not 0,
            // returns -1 with the action still pending so it is tried again next frame.
            if (playing && this.effect != null) {
                this.effect.finish();
                if (this.effect.getState() != 0) {
                    return -1;
                }
            }
            this.actionPending = false;
            int step = stepSize(this.worldIndex, this.stageIndex);
            // Next entry nonzero: move to that banner step. Next entry zero in the first or last
            // row: same stage, next page. Otherwise the row is done.
            if (this.stageIndex + step < GameConstants.STORY_TABLE[this.worldIndex].length && GameConstants.STORY_TABLE[this.worldIndex][this.stageIndex + step] != 0 && !this.finished) {
                this.stageIndex += step;
                this.startBonus();
                return -1;
            }
            if (this.stageIndex + step < GameConstants.STORY_TABLE[this.worldIndex].length && this.isEdgeWorld()) {
                this.pageIndex++;
                int pageCount = (GameConstants.STORY_TABLE[this.worldIndex].length - 1) / 3;
                // After the last page finished is set, so the next update returns -2 and advance
                // releases the images.
                if (this.pageIndex == pageCount) {
                    this.finished = true;
                    return -2;
                }
                // Scrolling resumes toward the next stop with the dialog closed.
                this.atStart = true;
                this.dialog = null;
                return -1;
            }
            return -2;
        }
        return -1;
    }

    /** Passes keys to the dialog and banner; action 3 or the select key finishes the current step. */
    public final void onKey(int keyCode, int action) {
        // The dialog sees every key before the checks below.
        if (this.dialog != null) {
            this.dialog.handleKey(keyCode, action);
        }
        if (action == 3) {
            // keyCode 14 with action 3 ends the whole row rather than just the step.
            if (keyCode == 14) {
                this.finished = true;
            }
            this.actionPending = true;
            this.pendingReset = false;
            return;
        }
        // A press of mapped key 53 confirms the current step, but not while the strip is still
        // moving toward a stop.
        if (action == 0 && GameScreen.mapKeyCode(keyCode) == 53 && !(this.atStart && this.isEdgeWorld()
                && GameConstants.STORY_TABLE[this.worldIndex][this.stageIndex] == 0)) {
            this.actionPending = true;
            return;
        }
        if (action == 0 || action == 1) {
            int key = GameScreen.mapKeyCode(keyCode);
            // Mapped keys 56 and 50 go to the banner while one exists.
            if (this.effect != null && (key == 56 || key == 50)) {
                this.effect.onKey(keyCode, action);
                return;
            }
            if (action == 0 && !this.atStart && key == 53) {
                this.actionPending = true;
            }
        }
    }

    private void startBonus() {
        this.actionPending = false;
        // effect is cleared so update builds the banner for the new step; type 5 switches to the
        // gradient backdrop, and nothing here switches it back.
        this.pendingReset = true;
        this.effect = null;
        if (GameConstants.STORY_TABLE[this.worldIndex][this.stageIndex] == 5) {
            this.state = 1;
        }
    }

    /** Selects the table row whose first entry is partyId; returns false if there is none. */
	public final boolean enter(int partyId) {
        this.fastForward = false;
        this.actionPending = false;
        this.pendingReset = true;
        this.progress = 0;
        this.atStart = true;
        this.pageIndex = 0;
        this.dialog = null;
        this.animTime = -1;
		// Ids 0 and 36 get no backdrop; all others get the fade.
		if (partyId == 0 || partyId == 36) {
            this.state = 0;
        } else {
            this.state = 2;
        }
        // The first row whose key matches wins; the title is read only for row 0, where paint
        // draws it over picture 2.
        for (int row = 0; row < GameConstants.STORY_TABLE.length; row++) {
            if (partyId == GameConstants.STORY_TABLE[row][0]) {
                if (row == 0) {
                    this.title = GameScreen.readString(153);
                }
                this.worldIndex = row;
                // Index 0 holds the key, so steps start at 1.
                this.stageIndex = 1;
                this.startBonus();
                return true;
            }
		}
		return false;
	}

    /**
     * Moves to the next step of the row; returns false and drops the strip images when there is none.
     */
    public final boolean advance() {
        // A row ended by key 14 or by its last page releases the strip images and reports no
        // further step, clearing finished for the next enter.
        if (this.finished) {
            this.finished = false;
            this.stepImages = null;
            this.baseImage = null;
            this.countImage = null;
            this.markerImage = null;
            this.headerImage = null;
            return false;
        }
        if (this.stageIndex + stepSize(this.worldIndex, this.stageIndex) >= GameConstants.STORY_TABLE[this.worldIndex].length) {
            // A strip that has not yet started its first stop still counts as a step in progress.
            if (this.isEdgeWorld() && this.atStart) {
                return true;
            }
            this.stepImages = null;
            this.baseImage = null;
            this.countImage = null;
            this.markerImage = null;
            this.headerImage = null;
            return false;
        }
        this.stageIndex += stepSize(this.worldIndex, this.stageIndex);
        this.startBonus();
        return true;
    }

	public final int getStageIndex() {
		return this.stageIndex;
	}

    /**
     * Strip entries come in triples and banner entries in pairs, e.g. from index 1 a banner step
     * moves to 3 and a strip step to 4.
     */
    private static int stepSize(int world, int step) {
        if (GameConstants.STORY_TABLE[world][step] == 0) {
            return 3;
        }
		return 2;
	}

	public final void enableFastForward() {
        this.fastForward = true;
    }

    /**
     * Only the first and last rows show the strip.
     */
    private boolean isEdgeWorld() {
        if (this.worldIndex == 0
                || this.worldIndex == GameConstants.STORY_TABLE.length - 1) {
            return true;
        }
        return false;
	}
}
