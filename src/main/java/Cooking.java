/*
 * Plays a sequence from the STORY_TABLE row whose first entry matches the given id. From index 1
 * the row holds steps: a nonzero type plus one argument shows a StatusBanner, and a zero type
 * starts triples of (0, animation id, string id) shown as a sideways-scrolling strip of pictures
 * with a text dialog at each picture, drawn only in the first and last rows. The host calls enter,
 * then update and paint each frame and onKey for keys; update returns -2 when the row is done, and
 * advance moves on or releases the strip images.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Steps through one row of GameConstants.STORY_TABLE: banner steps and a scrolling picture strip.
 */
final class Cooking {
	private Animator headerImage;
	private Animator waveImage; 
	private Animator baseImage;
	private Animator firstImage;
	private Animator markerImage;
	private Animator[] stepImages;
    public static boolean introSeen = false;

    /**
     * When set, the next update in the first or last row resets the displayed items to 12 and 14.
     */
    private boolean pendingReset = false;
    private int rowIndex = 0;
    private int stageIndex = 0;
    private boolean actionPending = false;
    private boolean finished = false;
    private StatusBanner banner;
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
    private int dialogHeight;
    /**
     * True while the strip moves toward its next stop; false while a dialog is shown.
     */
    private boolean stripMoving;
    private String title;
    /**
     * Backdrop mode: 0 none, 1 gradient, 2 fade tied to the banner.
     */
    private int backdrop;
    /**
     * -1 lets the banner advance at once; a non-negative value must first count up to 2000.
     */
    private int animTime;

    /** Renders the backdrop, then either the scrolling picture strip with its dialog or the banner. */
    public final void paint(Graphics g) {
        int screenWidth = GameScreen.getScreenWidth();
        int screenHeight = GameScreen.getScreenHeight();
        if (this.backdrop == 1) {
            Menu.fillGradient(g, 0, 0, screenWidth, screenHeight, 8142620, 4397056, 1);
        } else if (this.backdrop == 2 && this.banner != null) {
            if (this.stageIndex == 1) {
                // On the first step the fade follows the banner, e.g. progress 100 gives alpha 56
                // of the full 112.
                DCPizza.fadeAlpha = this.banner.getProgress() * 112 / 200;
            } else {
                DCPizza.fadeAlpha = 112;
            }
            DCPizza.drawFade(g);
        }
		if (GameConstants.STORY_TABLE[rowIndex][stageIndex] == 0) {
            // Strip steps in other rows draw only the backdrop.
            if (!this.isEdgeRow()) {
                return;
            }
			// Strip images load once and stay until advance drops them; firstImage is the first
			// picture and is used only for sizes.
			if (this.headerImage == null) {
				this.headerImage = AnimationCache.getAnimation(917524);
                this.firstImage = AnimationCache.getAnimation(GameConstants.STORY_TABLE[rowIndex][stageIndex + 1]);
                this.baseImage = AnimationCache.getAnimation(917523);
                this.waveImage = AnimationCache.getAnimation(917532);
                this.markerImage = AnimationCache.getAnimation(917526);
				// With stageIndex 1, a row of length 1 + 3n yields n pictures, read from indexes
				// 2, 5, 8 and so on.
				int count = (GameConstants.STORY_TABLE[this.rowIndex].length - 1) / 3;
				this.stepImages = new Animator[count];
				for (int k = 0; k < count; k++) {
					this.stepImages[k] = AnimationCache.getAnimation(GameConstants.STORY_TABLE[rowIndex][stageIndex + 1 + k * 3]);
				}
			}
			Menu.paintBackground(g);
            g.setColor(255, 255, 255);
			g.fillRect(0, 0, screenWidth,
					screenHeight - GameScreen.getFontHeight() - this.baseImage.getFrameHeight());
			int pictureWidth = this.firstImage.getFrameWidth();
			int count = (GameConstants.STORY_TABLE[this.rowIndex].length - 1) / 3;
			// firstShift is how far the strip moves in its first 1000 ms, bringing picture 0 just
			// right of centre; each later 1000 moves one slot of pictureWidth + 10. E.g. width 240
			// and pictureWidth 60 give firstShift = 155: at progress 1000 picture 0 is drawn at 95,
			// centred at 125, and at 2000 shift = 225 puts picture 1 on the same spot.
			int firstShift = screenWidth - (screenWidth / 2 - pictureWidth / 2) + 5;
			int shift;
			if (this.progress <= 1000) {
				shift = firstShift * this.progress / 1000;
			} else {
				shift = firstShift + (pictureWidth + 10) * (this.progress - 1000) / 1000;
			}
            int baseY = 10;
            // When the pictures plus two wave rows would fill three quarters of the screen, the
            // top wave row is pushed above the top edge.
            if (this.stepImages[0].getFrameHeight() + 2 * this.waveImage.getFrameHeight() >= screenHeight * 3 / 4) {
                baseY = -this.waveImage.getFrameHeight();
            }
			// Starting at -(shift mod tile width) keeps the tiling seamless as shift grows.
			for (int waveX = -(shift % this.waveImage.getFrameWidth()); waveX < screenWidth; waveX += this.waveImage.getFrameWidth()) {
                this.waveImage.paintAt(g, waveX, baseY);
                this.waveImage.paintAt(g, waveX, baseY + this.firstImage.getFrameHeight() + this.waveImage.getFrameHeight() - 12);
			}
            g.setColor(207, 207, 207);
            g.fillRect(0, baseY + this.waveImage.getFrameHeight(), screenWidth, this.firstImage.getFrameHeight());
			for (int k = 0; k < count; k++) {
				int pictureX = screenWidth - shift + k * (pictureWidth + 10);
				// pictureX grows with k, so once one picture is past the right edge all later ones
				// are too.
				if (pictureX >= screenWidth) {
					break;
				}
				if (pictureX + pictureWidth < 0) {
					continue;
				}
                this.stepImages[k].paintAt(g, pictureX + 10, baseY + this.waveImage.getFrameHeight());
                if (this.rowIndex == 0 && k == 2) {
                    Menu.drawString(DCPizza.whiteFont, g, this.title, pictureX + 10 + 5, baseY + this.waveImage.getFrameHeight(),
							20);
				}
			}
			// The moving marker crosses twice the screen width in each 1000 ms cycle.
			int cycleX = screenWidth * (this.progress % 1000) / 1000;
            this.markerImage.paintAt(g, cycleX << 1, baseY + 12);
            this.headerImage.paintAt(g, cycleX << 1, baseY + 12);
            this.headerImage.paintAt(g, 0, baseY + 12);
            this.markerImage.paintAt(g, screenWidth, baseY + 12);
            this.barHeight = this.firstImage.getFrameHeight() + 2 * this.waveImage.getFrameHeight();
            int barBottom = baseY + this.barHeight;
            // dialogHeight starts as the gap between the strip bottom and the text line; the dialog
            // starts a quarter of it above the strip bottom, and update gets 1.5 times it as the
            // dialog height.
            this.dialogHeight = screenHeight - GameScreen.getFontHeight() - barBottom;
            int dialogY = barBottom - this.dialogHeight / 4;
            this.dialogHeight += this.dialogHeight / 2;
			for (int x = 0; x < screenWidth; x += this.baseImage.getFrameWidth()) {
                this.baseImage.paintAt(g, x, screenHeight - GameScreen.getFontHeight() - this.baseImage.getFrameHeight());
			}
			if (this.dialog != null) {
                this.dialog.paint(g, 0, dialogY);
                return;
            }
        } else if (this.banner != null) {
            this.banner.paint(g);
            return;
        }
    }

    /** Advances by dt ms; returns -2 once the sequence is over, otherwise -1. */
    public final int update(int dt) {
        if (this.dialog != null) {
            this.dialog.update(dt);
        }
        int stepType = GameConstants.STORY_TABLE[this.rowIndex][this.stageIndex];
        // Types 1 to 6 are banner steps; type 0 is a strip step.
        boolean bannerStep = stepType == 1 || stepType == 5 || stepType == 4 || stepType == 2 ||
                stepType == 3 || stepType == 6;
        if (this.animTime >= 0) {
            this.animTime = Math.min(this.animTime + dt, 2000);
        }
        if (bannerStep) {
            // startStep clears banner for each new step, so the banner for that step is built
            // here on its first update.
            if (this.banner == null) {
                int width = GameScreen.getScreenWidth() * 7 / 10;
                int height = GameScreen.getScreenHeight() >> 1;
                int top = GameScreen.getScreenHeight() / 12;
                // Type 6 is a quarter of the screen high with icon 0; other types are half of it
                // high with an icon chosen by type.
                if (GameConstants.STORY_TABLE[this.rowIndex][this.stageIndex] == 6) {
                    this.banner = new StatusBanner(width, height / 2, 0, top, GameConstants.STORY_TABLE[this.rowIndex][this.stageIndex + 1], 0);
                } else {
                    int icon = 1;
                    if (stepType == 2) {
                        icon = this.fastForward ? 4 : 5;
                    } else if (stepType == 3) {
                        icon = 2;
                    }
                    this.banner = new StatusBanner(width, height, 0, top, GameConstants.STORY_TABLE[this.rowIndex][this.stageIndex + 1], icon);
                }
            } else if (this.animTime == -1 || this.animTime == 2000) {
                this.banner.advance(dt);
                GameScreen.clearDisplayedItem();
                // On the row's last step item 1 is shown once the banner reaches state 2; earlier
                // steps keep items 12 and 14.
                if (this.stageIndex + stepSize(this.rowIndex, this.stageIndex) >= GameConstants.STORY_TABLE[this.rowIndex].length) {
                    if (this.banner.getState() == 2) {
                        GameScreen.setDisplayedItem(1, 0);
                    }
                } else {
                    GameScreen.setDisplayedItem(12, 0);
                    GameScreen.setDisplayedItem(14, 0);
                }
            }
        } else if (stepType == 0 && this.isEdgeRow() && this.stripMoving) {
            if (this.finished) {
                return -2;
            }
            this.pendingReset = true;
            // A stop is found when the position inside the 1000 cycle wraps: 980 plus dt 40 gives
            // 1020, which snaps to 1000 and opens the dialog for the current page.
            if (this.progress % 1000 > (this.progress + dt) % 1000) {
                this.progress += dt;
                this.progress = this.progress / 1000 * 1000;
                this.stripMoving = false;
                this.dialog = new Menu();
                this.dialog.init(1, 3, 3);
                this.dialog.setStyle(2);
                this.dialog.setAltFont(DCPizza.whiteFont);
                // stageIndex + 2 + 3 * pageIndex is the string slot of the current page's triple.
                this.dialog.setItem(0, 1, GameScreen.readString(GameConstants.STORY_TABLE[this.rowIndex][this.stageIndex + 2 + 3 * this.pageIndex]), null, -1);
                this.dialog.setLayoutSize(GameScreen.getScreenWidth(), this.dialogHeight);
                this.dialog.reset();
            } else {
                this.progress += dt;
            }
        }
        if (this.pendingReset && this.isEdgeRow()) {
            GameScreen.clearDisplayedItem();
            GameScreen.setDisplayedItem(12, 0);
            GameScreen.setDisplayedItem(14, 0);
            this.pendingReset = false;
        }
        if (this.actionPending) {
            // A pending action first asks the banner to finish and, while getState is not 0,
            // returns -1 with the action still pending so it is tried again next frame.
            if (bannerStep && this.banner != null) {
                this.banner.finish();
                if (this.banner.getState() != 0) {
                    return -1;
                }
            }
            this.actionPending = false;
            int step = stepSize(this.rowIndex, this.stageIndex);
            // Next entry nonzero: move to that banner step. Next entry zero in the first or last
            // row: same stage, next page. Otherwise the row is done.
            if (this.stageIndex + step < GameConstants.STORY_TABLE[this.rowIndex].length && GameConstants.STORY_TABLE[this.rowIndex][this.stageIndex + step] != 0 && !this.finished) {
                this.stageIndex += step;
                this.startStep();
                return -1;
            }
            if (this.stageIndex + step < GameConstants.STORY_TABLE[this.rowIndex].length && this.isEdgeRow()) {
                this.pageIndex++;
                int pageCount = (GameConstants.STORY_TABLE[this.rowIndex].length - 1) / 3;
                // After the last page finished is set, so the next update returns -2 and advance
                // releases the images.
                if (this.pageIndex == pageCount) {
                    this.finished = true;
                    return -2;
                }
                // Scrolling resumes toward the next stop with the dialog closed.
                this.stripMoving = true;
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
        if (action == 0 && GameScreen.mapKeyCode(keyCode) == 53 && !(this.stripMoving && this.isEdgeRow()
                && GameConstants.STORY_TABLE[this.rowIndex][this.stageIndex] == 0)) {
            this.actionPending = true;
            return;
        }
        if (action == 0 || action == 1) {
            int key = GameScreen.mapKeyCode(keyCode);
            // Mapped keys 56 and 50 go to the banner while one exists.
            if (this.banner != null && (key == 56 || key == 50)) {
                this.banner.onKey(keyCode, action);
                return;
            }
            if (action == 0 && !this.stripMoving && key == 53) {
                this.actionPending = true;
            }
        }
    }

    private void startStep() {
        this.actionPending = false;
        // banner is cleared so update builds the banner for the new step; type 5 switches to the
        // gradient backdrop, and nothing here switches it back.
        this.pendingReset = true;
        this.banner = null;
        if (GameConstants.STORY_TABLE[this.rowIndex][this.stageIndex] == 5) {
            this.backdrop = 1;
        }
    }

    /** Selects the table row whose first entry is rowKey; returns false if there is none. */
	public final boolean enter(int rowKey) {
        this.fastForward = false;
        this.actionPending = false;
        this.pendingReset = true;
        this.progress = 0;
        this.stripMoving = true;
        this.pageIndex = 0;
        this.dialog = null;
        this.animTime = -1;
		// Ids 0 and 36 get no backdrop; all others get the fade.
		if (rowKey == 0 || rowKey == 36) {
            this.backdrop = 0;
        } else {
            this.backdrop = 2;
        }
        // The first row whose key matches wins; the title is read only for row 0, where paint
        // draws it over picture 2.
        for (int row = 0; row < GameConstants.STORY_TABLE.length; row++) {
            if (rowKey == GameConstants.STORY_TABLE[row][0]) {
                if (row == 0) {
                    this.title = GameScreen.readString(153);
                }
                this.rowIndex = row;
                // Index 0 holds the key, so steps start at 1.
                this.stageIndex = 1;
                this.startStep();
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
            this.firstImage = null;
            this.markerImage = null;
            this.headerImage = null;
            return false;
        }
        if (this.stageIndex + stepSize(this.rowIndex, this.stageIndex) >= GameConstants.STORY_TABLE[this.rowIndex].length) {
            // A strip that has not yet started its first stop still counts as a step in progress.
            if (this.isEdgeRow() && this.stripMoving) {
                return true;
            }
            this.stepImages = null;
            this.baseImage = null;
            this.firstImage = null;
            this.markerImage = null;
            this.headerImage = null;
            return false;
        }
        this.stageIndex += stepSize(this.rowIndex, this.stageIndex);
        this.startStep();
        return true;
    }

	public final int getStageIndex() {
		return this.stageIndex;
	}

    /**
     * Strip entries come in triples and banner entries in pairs, e.g. from index 1 a banner step
     * moves to 3 and a strip step to 4.
     */
    private static int stepSize(int row, int step) {
        if (GameConstants.STORY_TABLE[row][step] == 0) {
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
    private boolean isEdgeRow() {
        if (this.rowIndex == 0
                || this.rowIndex == GameConstants.STORY_TABLE.length - 1) {
            return true;
        }
        return false;
	}
}
