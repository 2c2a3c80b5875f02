/*
 * Runs one play session as a state machine in gameState, advanced from paint. resetGame lays out a
 * level on the shared screenImage. updateFrame then redraws it each frame, steps seven Reel
 * columns sideways and down, and moves the symbolsSprite by the left and right keys. It also flies
 * one upward shot and moves a wheel across the top. Shots are tested against the three Board
 * panels, then the reels, then the wheel, and hits feed addScore. Time, positions and speeds use
 * 14-bit fixed point, so 16384 is one second or one pixel.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SlotGame {
	
    public static final int screenWidth = AssetStore.display.getWidth();
    public static final int screenHeight;
    public static final int reelY;
    public static final int statusY;
    public static final int boardY;
    public static final int landingY;
    public static final int maxCameraX;
    public int reelRowY;
    public Board[] panels;
    public Reel[] reels;
    /**
     * 0 while sweeping sideways; 1 once an edge is reached, so the next step drops 4 px; 2 so the
     * step after that reverses direction.
     */
    public int spinPhase;
    /**
     * Interval between reel steps in 14-bit fixed point seconds, 8192 at level start.
     */
    public int spawnDelay;
    public boolean scrollFlip;
    public int scrollTimer;
    public boolean useUpSprite;
    public Sprite backdrop;
    public Sprite backdropAlt;
    public int ballsLeft;
    public int level;
    public int score;
    public int lastScore;
    /**
     * 14-bit fixed point x of the symbolsSprite; cameraPixelX is its whole-pixel value.
     */
    public int cameraX;
    public int cameraPixelX;
    /**
     * While positive, hitTest ignores points, reels stop stepping and particles stop spawning.
     */
    public int invulnTimer;
    public Sprite symbolsSprite;
    public Sprite upSprite;
    public Sprite downSprite;
    public Sprite markerSprite;
    public Sprite groundSprite;
    public Sprite digitFont;
    public Sprite bannerSprite;
    public boolean bumpPending = false;
    /**
     * Wheel state: 0 waiting, 1 moving right, 2 moving left, 3 or more showing a hit frame.
     */
    public int phase;
    public int subState;
    /**
     * Shot y in 14-bit fixed point, 0 when no shot is flying; wheelOffset holds the shot's x in
     * pixels.
     */
    public int fallOffset;
    public int wheelOffset;
    public int pulseTimer;
    public int symbolWidth;
    public int symbolHeight;
    public int scoreX;
    public int scoreY;
    public int bufferX;
    public int bufferY;
    /**
     * Holds background, panels and HUD; drawScore and drawBalls paint into it and updateFrame
     * copies it to the display first each frame.
     */
    public static Image screenImage;
    public static Graphics screenGraphics;
    public Image bufferImage;
    public Graphics bufferGraphics;
    public Image digitImage;
    public Graphics digitGraphics;
    /**
     * 0 level intro, 1 starting, 2 playing, 3 paused, 4 level cleared, 5 banner, 7 loading, 6
     * rebuilding the next level, 8 game over, 9 restarting.
     */
    public int gameState;
    public int savedTick;
    public int savedState;
    public boolean blink;
    public Sprite titleSprite;
    public int nextScreen;
    public String continueLabel;
    public String loadingLabel;
    public String bestLabel;
    public String gameOverLabel;
    public String levelLabel;
    public String menuLabel;
    public String pressFireLabel;
    public String scoreLabel;
    public String levelClearedLabel;
    public boolean leftHeld;
    public boolean rightHeld;
    public long lastFrameTime;
    public boolean dirty;
    public int wheelX;
    public int wheelLeft;
    public int wheelTop;
    public int bumps;
    /**
     * Rows still standing over all reels; drives spawnDelay.
     */
    public int coinsLeft;
    public int bumperWidth;

    static {
        screenHeight = AssetStore.display.getHeight();
        // Layout rows are measured up from the bottom: reelY 13 px above it, statusY 8, boardY 23
        // above reelY and landingY 2 above reelY.
        reelY = SlotGame.screenHeight - 13;
        statusY = SlotGame.screenHeight - 8;
        boardY = SlotGame.reelY - 23;
        landingY = SlotGame.reelY - 2;
        // positions are kept as 14-bit fixed point values
        maxCameraX = SlotGame.screenWidth - 2 << 14;
    }

    /**
     * Starts at the level stored in AssetStore.levelCount and builds it as a fresh game.
     */
    public SlotGame() {
        super();
        this.level = AssetStore.levelCount;
        this.dirty = true;
        this.nextScreen = 0;
        this.lastFrameTime = 0L;
        this.resetGame(true);
    }

    /**
     * Runs after each downward step and returns true once any reel bottom passes landingY. It also
     * finds the deepest zone reached below panels[0].originY: 1 at that top, 2 five px lower, 3
     * ten px lower. A bottom 7 px below gives zone 2, and every panel gets resetForLevel with that
     * zone.
     */
    public final boolean checkLanding() {
        int maxZone = 0;
        boolean reelsTouchedPanel = false;
        for (int i = 0; i < 7; ++i) {
            int reelBottom = this.reels[i].getBottomY();
            int panelTop = this.panels[0].originY;
            if (reelBottom > SlotGame.landingY) {
                reelsTouchedPanel = true;
            }
            if (reelBottom >= panelTop) {
                maxZone = Math.max(1, maxZone);
                if (reelBottom >= (panelTop += 5)) {
                    maxZone = Math.max(2, maxZone);
                    if (reelBottom >= (panelTop += 5)) {
                        maxZone = Math.max(3, maxZone);
                    }
                }
            }
        }
        if (maxZone > 0) {
            for (int i = 0; i < 3; ++i) {
                this.panels[i].resetForLevel(maxZone);
            }
        }
        return reelsTouchedPanel;
    }

    /**
     * Returns true when something absorbed the point, panels first. A point within the
     * symbolsSprite's columns at or below reelY lowers ballsLeft, but never below 0, and starts 2
     * s of protection (32768).
     */
    public final boolean hitTest(int hitX, int hitY) {
        if (this.invulnTimer > 0) {
            return false;
        }
        for (int i = 0; i < this.panels.length; ++i) {
            if (this.panels[i].tryConsume(hitX, hitY, true)) {
                return true;
            }
        }
        if (hitX >= this.cameraPixelX && hitY >= SlotGame.reelY && hitX <= this.cameraPixelX + this.symbolsSprite.width) {
            this.invulnTimer = 32768;
            if (this.ballsLeft > 0) {
                --this.ballsLeft;
                this.drawBalls();
            }
            return true;
        }
        return false;
    }

    /**
     * Tests the shot tip against panels, then reels, then the wheel, stopping at the first match.
     * Only panel and reel hits return true, which makes updateFrame drop the shot; a wheel hit
     * leaves it flying.
     */
    public final boolean checkReelHits() {
        int hitX = this.wheelOffset + 1;
        int hitY = (this.fallOffset >> 14) + 1;
        for (int i = 0; i < 3; ++i) {
            if (this.panels[i].tryConsume(hitX, hitY, true)) {
                return true;
            }
        }
        for (int i = 0; i < 7; ++i) {
            int pts = this.reels[i].checkTap(hitX, hitY);
            if (pts > 0) {
                this.addScore(pts);
                --this.coinsLeft;
                if (this.coinsLeft > 0) {
                    // 35 rows left give 81 + 8111 = 8192; 1 gives 81 + 231 = 312. When none are
                    // left the last value stays.
                    this.spawnDelay = 81 + 8111 * this.coinsLeft / 35;
                }
                this.drawScore();
                return true;
            }
        }
        if (hitY <= this.wheelTop + this.groundSprite.height - 1 && hitX >= this.wheelLeft + 1 && hitX <= this.wheelLeft + this.bumperWidth - 1 && hitY >= this.wheelTop) {
            // Only a moving wheel scores; during the hit frame further hits do nothing.
            if (this.phase == 1 || this.phase == 2) {
                // bumps starts at 3 and grows per shot fired, so the first shot scores 50, then
                // 100, 150, then 200 plus 100, repeating.
                final int lastBump = this.bumps & 3;
                this.phase = 3;
                this.subState = 3 + lastBump;
                this.pulseTimer = 16384;
                this.addScore((lastBump + 1) * 50);
                if (lastBump == 3) {
                    this.addScore(100);
                }
                this.drawScore();
            }
            return false;
        }
        return false;
    }

    /**
     * A new best is stored only when beaten; game over follows either way.
     */
    public final void saveBestScore() {
        if (this.score > AssetStore.highScore) {
            AssetStore.highScore = this.score;
            AssetStore.persist();
        }
        this.gameState = 8;
    }

    public final void resumePlay() {
        GameCanvas.setFrameDelay(this.savedTick);
        this.gameState = this.savedState;
        this.markDirty();
    }

    /**
     * Restores the frame delay and asks for screen 3 through getNextScreen; gameState stays
     * paused.
     */
    public final void showMessage() {
        GameCanvas.setFrameDelay(this.savedTick);
        this.nextScreen = 3;
    }

    /**
     * At most one extra ball per call, even if one award crosses several thresholds.
     */
    public final void addScore(final int pts) {
        this.score += pts;
        // extra ball at 1000, 2000 and every further 4000 points
        if (this.lastScore < 1000 && this.score >= 1000 || this.lastScore < 2000 && this.score >= 2000 || this.lastScore % 4000 > this.score % 4000) {
            ++this.ballsLeft;
            this.drawBalls();
        }
        this.lastScore = this.score;
    }

    /**
     * fromMenu also restores lives and score and caps the level at 10; otherwise only the
     * playfield resets. Sprites, images, panels and reels are built on the first call and reused.
     * The background is drawn before the HUD areas are copied, and the HUD is drawn only after
     * that.
     */
    public final void resetGame(final boolean fromMenu) {
        this.gameState = 0;
        this.blink = true;
        this.dirty = true;
        if (fromMenu) {
            this.ballsLeft = 3;
            this.score = 0;
            this.lastScore = 0;
            this.level = Math.min(this.level, 10);
        }
        // 2 px, matching the left clamp in updateFrame.
        this.cameraX = 32768;
        this.fallOffset = 0;
        this.bumpPending = false;
        this.bumps = 3;
        this.spawnDelay = 8192;
        this.scrollTimer = 8192;
        // Seven reels of five rows.
        this.coinsLeft = 35;
        this.useUpSprite = true;
        this.spinPhase = 0;
        this.scrollFlip = true;
        this.invulnTimer = 0;
        this.bannerSprite = null;
        System.gc();
        AssetStore.clearCache();
        if (this.titleSprite == null) {
            this.backdrop = Sprite.load("/k20.hex");
            this.backdropAlt = Sprite.loadCached("/k20.hex", 32);
            this.symbolsSprite = Sprite.load("/k21.hex");
            this.upSprite = Sprite.load("/k22.hex");
            this.downSprite = Sprite.load("/k23.hex");
            this.markerSprite = Sprite.load("/k24.hex");
            this.groundSprite = Sprite.load("/k25.hex");
            this.digitFont = Sprite.load("/k26.hex");
            this.titleSprite = Sprite.loadCached("/k13.hex", 4096);
        }
        if (SlotGame.screenImage == null) {
            SlotGame.screenImage = Image.createImage(SlotGame.screenWidth, SlotGame.screenHeight);
            screenGraphics = SlotGame.screenImage.getGraphics();
        }
        // The background cycles through 1 to 10: level 12 uses 2.
        new Sprite(320, 1 + (this.level - 1) % 10).drawFrame(screenGraphics, 0, 0, 0);
        System.gc();
        if (this.panels == null) {
            this.panels = new Board[3];
            for (int i = 0; i < 3; ++i) {
                this.panels[i] = new Board(this.backdrop, this.backdropAlt);
            }
        }
        if (this.reels == null) {
            this.reels = new Reel[7];
            for (int i = 0; i < 7; ++i) {
                this.reels[i] = new Reel(this.upSprite, this.downSprite, this.markerSprite);
            }
        }
        Particle.initPool(20, this.markerSprite);
        this.symbolWidth = this.symbolsSprite.frames[3].getWidth();
        this.symbolHeight = this.symbolsSprite.frames[3].getHeight();
        final int bufferWidth = this.symbolWidth * 3 + 2;
        final int bufferHeight = this.symbolHeight << 1;
        this.scoreX = 1 + this.groundSprite.width + 2;
        this.scoreY = 1;
        this.bufferX = SlotGame.screenWidth - bufferWidth - 1;
        this.bufferY = 1;
        final int groundRightX = this.bufferX - 1 - this.groundSprite.width;
        if (this.bufferImage == null) {
            this.digitImage = Image.createImage(5 * this.digitFont.width, this.digitFont.height);
            this.bufferImage = Image.createImage(bufferWidth, 1 + bufferHeight);
            this.digitGraphics = this.digitImage.getGraphics();
            this.bufferGraphics = this.bufferImage.getGraphics();
        }
        // keep copies of the background behind the score and the ball counter
        this.digitGraphics.drawImage(SlotGame.screenImage, 0 - this.scoreX, 0 - this.scoreY, 20);
        this.bufferGraphics.drawImage(SlotGame.screenImage, 0 - this.bufferX, 0 - this.bufferY, 20);
        // Drawn after the snapshots so the saved backgrounds hold no digits or icons.
        this.groundSprite.drawFrame(SlotGame.screenGraphics, 0, 1, 1);
        this.groundSprite.drawFrame(SlotGame.screenGraphics, 1, groundRightX, 1);
        this.drawScore();
        this.drawBalls();
        SlotGame.screenGraphics.setColor(65280);
        SlotGame.screenGraphics.drawRect(2, SlotGame.screenHeight - 1 - 2, SlotGame.screenWidth - 4 - 1, 0);
        SlotGame.screenGraphics.setColor(0);
        SlotGame.screenGraphics.drawRect(2, SlotGame.screenHeight - 1 - 3, SlotGame.screenWidth - 4 - 1, 2);
        this.bumperWidth = this.groundSprite.frames[2].getWidth();
        // The wheel parks just off the left edge, below the ball counter, and waits 8 s (131072).
        this.wheelLeft = 0 - this.bumperWidth;
        this.wheelTop = this.bufferY + this.bufferImage.getHeight() + 1;
        this.wheelX = this.wheelLeft << 14;
        this.pulseTimer = 131072;
        this.phase = 0;
        this.subState = 2;
        // Reels start 4 px lower per level until level 10 uses up the 36 px: level 3 starts 8 px
        // down.
        this.reelRowY = SlotGame.boardY - this.upSprite.height - 2 - 36;
        final int reelSpacing = this.upSprite.width + 1;
        // Example: a 176 px screen with 30 px panels gives gap 27 and panels at 16, 73 and 130,
        // leaving 16 px on each side.
        final int boardGap = (SlotGame.screenWidth - 32 - this.backdrop.width * 3) / 2;
        for (int i = 0; i < 3; ++i) {
            this.panels[i].placeBackground(16 + i * (boardGap + this.backdrop.width), SlotGame.boardY, SlotGame.screenImage);
            if (fromMenu) {
                this.panels[i].resetCounts();
            }
        }
        for (int i = 0; i < 7; ++i) {
            // Centres the seven reels one pixel apart.
            this.reels[i].reset((SlotGame.screenWidth - reelSpacing * 7 >> 1) + i * reelSpacing, this.reelRowY + Math.min(this.level - 1, 9) * 4);
        }
        this.loadingLabel = AssetStore.getText(9);
        this.bestLabel = AssetStore.getText(10);
        this.continueLabel = AssetStore.getText(0);
        this.menuLabel = AssetStore.getText(14);
        this.pressFireLabel = AssetStore.getText(6);
        this.levelLabel = AssetStore.getText(5);
        this.levelClearedLabel = AssetStore.getText(7);
        this.gameOverLabel = AssetStore.getText(8);
        this.scoreLabel = AssetStore.getText(11);
        GameCanvas.setFrameDelay(25);
    }

    /**
     * Soft keys act in any state but 4 and 5: left resumes from pause, right leaves it for screen
     * 3, and either pauses play. During play Fire only sets bumpPending, which updateFrame turns
     * into a shot.
     */
    public final void handleKeyPress(final int keyCode, final int action) {
        if (this.isPauseKey(keyCode)) {
            if (this.gameState != 4 && this.gameState != 5) {
                if (this.gameState == 3) {
                    this.resumePlay();
                }
                else {
                    this.pauseGame(true);
                }
            }
            return;
        }
        if (this.isMessageKey(keyCode)) {
            if (this.gameState != 4 && this.gameState != 5) {
                if (this.gameState == 3) {
                    this.showMessage();
                }
                else {
                    this.pauseGame(false);
                }
            }
            return;
        }
        switch (keyCode) {
            // 42 is Canvas.KEY_STAR; it skips a level only when MenuScreen.cheatDone is set.
            case 42: {
                if (MenuScreen.cheatDone) {
                    this.advanceLevel();
                }
                break;
            }
            default: {
                switch (action) {
                    case Canvas.LEFT: {
                        this.leftHeld = true;
                        break;
                    }
                    case Canvas.RIGHT: {
                        this.rightHeld = true;
                        break;
                    }
                    case Canvas.FIRE: {
                        switch (this.gameState) {
                            case 0: {
                                this.gameState = 1;
                                break;
                            }
                            case 2: {
                                this.bumpPending = true;
                                break;
                            }
                            case 4: {
                                this.bannerSprite = null;
                                System.gc();
                                AssetStore.clearCache();
                                // advanceLevel already raised level, so level - 2 picks the banner
                                // of the level just cleared: clearing level 1 loads banner 1.
                                this.bannerSprite = Sprite.loadNumbered(1 + (this.level - 2) % 10, 64);
                                this.gameState = 5;
                                break;
                            }
                            case 5: {
                                this.gameState = 7;
                                break;
                            }
                            case 8: {
                                this.gameState = 9;
                                break;
                            }
                        }
                        break;
                    }
                }
                break;
            }
        }
    }

    public final boolean isPauseKey(final int keyCode) {
        return keyCode == GameCanvas.leftSoftKey;
    }

    public final boolean isMessageKey(final int keyCode) {
        return keyCode == GameCanvas.rightSoftKey;
    }

    /**
     * Soft keys are ignored so held movement keys stay as they are.
     */
    public final void handleKeyRelease(final int keyCode, final int action) {
        if (this.isPauseKey(keyCode) || this.isMessageKey(keyCode)) {
            return;
        }
        switch (action) {
            case Canvas.LEFT: {
                this.leftHeld = false;
                break;
            }
            case Canvas.RIGHT: {
                this.rightHeld = false;
                break;
            }
        }
    }

    /**
     * State 7 draws the banner with the loading text and switches to 6, so resetGame runs on the
     * next paint while that text stays visible. States 5 and 6 skip updateFrame.
     */
    public final void paint(final Graphics g) {
        if (this.gameState == 7) {
            this.bannerSprite.drawFrame(g, 0, 0, 0);
            AssetStore.textUtil.drawText(g, this.loadingLabel, 10000, (SlotGame.screenHeight - AssetStore.currentFont.height >> 1) - (MenuScreen.lineHeight >> 1));
            this.gameState = 6;
        }
        else {
            if (this.gameState != 6) {
                if (this.gameState == 5) {
                    this.bannerSprite.drawFrame(g, 0, 0, 0);
                }
                else {
                    this.updateFrame(g);
                }
            }
            switch (this.gameState) {
                case 0: {
                    // Blinking screens use a 200 frame delay and toggle blink each paint; play
                    // uses 25.
                    GameCanvas.setFrameDelay(200);
                    final Sprite fontSave = AssetStore.currentFont;
                    AssetStore.currentFont = this.titleSprite;
                    this.drawCentered(g, this.levelLabel + " " + this.level, this.bestLabel + " " + AssetStore.highScore, false);
                    AssetStore.currentFont = fontSave;
                    this.blink = !this.blink;
                    this.markDirty();
                    break;
                }
                case 1: {
                    GameCanvas.setFrameDelay(25);
                    AssetStore.pausePressed = false;
                    this.gameState = 2;
                    break;
                }
                case 2: {
                    // When AssetStore.pausePressed is set, pauses as pauseGame does.
                    if (AssetStore.pausePressed) {
                        AssetStore.pausePressed = false;
                        this.savedState = this.gameState;
                        this.savedTick = GameCanvas.getFrameDelay();
                        this.gameState = 3;
                        break;
                    }
                    break;
                }
                case 3: {
                    GameCanvas.setFrameDelay(200);
                    if (this.blink) {
                        AssetStore.textUtil.drawText(g, this.continueLabel, 1, SlotGame.screenHeight - MenuScreen.lineHeight - 1);
                        // The drawText call with null graphics supplies the width for right
                        // alignment.
                        AssetStore.textUtil.drawText(g, this.menuLabel, SlotGame.screenWidth - AssetStore.textUtil.drawText(null, this.menuLabel, 0, 0) - 1, SlotGame.screenHeight - MenuScreen.lineHeight - 1);
                    }
                    this.blink = !this.blink;
                    this.markDirty();
                    break;
                }
                case 4: {
                    GameCanvas.setFrameDelay(200);
                    this.drawCentered(g, this.levelClearedLabel, null, false);
                    this.blink = !this.blink;
                    this.markDirty();
                    break;
                }
                case 5: {
                    this.drawCentered(g, "", null, true);
                    this.blink = !this.blink;
                    break;
                }
                case 6: {
                    this.resetGame(false);
                    break;
                }
                case 8: {
                    GameCanvas.setFrameDelay(200);
                    final Sprite fontSave = AssetStore.currentFont;
                    AssetStore.currentFont = this.titleSprite;
                    this.drawCentered(g, this.gameOverLabel, this.scoreLabel + " " + this.score, false);
                    AssetStore.currentFont = fontSave;
                    this.blink = !this.blink;
                    this.markDirty();
                    break;
                }
                case 9: {
                    this.resetGame(true);
                    break;
                }
            }
        }
    }

    /**
     * Panels go into screenImage, which is then copied out. The reels, wheel, symbolsSprite,
     * particles and shot are drawn over it in that order. The frame ends by checking for a cleared
     * level or game over.
     */
    public final void updateFrame(final Graphics graphics) {
        final long currentTime = System.currentTimeMillis();
        // elapsed time in 14-bit fixed point seconds, capped at 0.1 s
        final long elapsed = (this.lastFrameTime != 0L && this.gameState == 2) ? Math.min((currentTime - this.lastFrameTime << 14) / 1000L, 1638L) : 0L;
        this.lastFrameTime = currentTime;
        for (int i = 0; i < 3; ++i) {
            this.panels[i].paint(SlotGame.screenGraphics);
        }
        graphics.drawImage(SlotGame.screenImage, 0, 0, 20);
        int symbolFrame = 0;
        boolean idle = true;
        boolean landedReel = false;
        if (this.invulnTimer == 0) {
            this.scrollTimer -= (int)elapsed;
        }
        // Runs once even without a step so move still reports edges. It repeats to catch up, so
        // 819 elapsed against a 312 delay takes several steps.
        do {
            int scrollDx = 0;
            int scrollDy = 0;
            if (this.scrollTimer < 0) {
                this.scrollTimer += this.spawnDelay;
                this.useUpSprite = !this.useUpSprite;
                // spinPhase only goes from 0 to 1 in the loop below, so one edge contact starts
                // one descent.
                if (this.spinPhase == 1) {
                    scrollDy = 4;
                    this.spinPhase = 2;
                }
                else {
                    if (this.spinPhase == 2) {
                        this.scrollFlip = !this.scrollFlip;
                        this.spinPhase = 0;
                    }
                    scrollDx = (this.scrollFlip ? 2 : -2);
                }
            }
            for (int i = 0; i < 7; ++i) {
                if (this.reels[i].move(scrollDx, scrollDy) && this.spinPhase == 0) {
                    this.spinPhase = 1;
                }
            }
            if (scrollDy == 4) {
                landedReel |= this.checkLanding();
            }
        } while (this.scrollTimer < 0);
        for (int i = 0; i < 7; ++i) {
            if (this.reels[i].drawStep(graphics, this.useUpSprite, elapsed, (this.invulnTimer > 0) ? 0L : elapsed)) {
                idle = false;
            }
        }
        // The wheel moves 22 px/s; after a hit frame it restarts on a random side.
        switch (this.phase) {
            case 0: {
                this.pulseTimer -= (int)elapsed;
                if (this.pulseTimer < 0) {
                    // Heads for the side opposite where it is parked.
                    this.phase = ((this.wheelX < 0) ? 1 : 2);
                    this.subState = 2;
                    break;
                }
                break;
            }
            case 1: {
                this.wheelX += (int)(22L * elapsed);
                if (this.wheelX > SlotGame.screenWidth << 14) {
                    this.phase = 0;
                    this.pulseTimer = 131072;
                    break;
                }
                break;
            }
            case 2: {
                this.wheelX -= (int)(22L * elapsed);
                if (this.wheelX < 0 - this.bumperWidth << 14) {
                    this.phase = 0;
                    this.pulseTimer = 131072;
                    break;
                }
                break;
            }
            default: {
                this.pulseTimer -= (int)elapsed;
                if (this.pulseTimer < 0) {
                    this.phase = 0;
                    this.pulseTimer = 131072;
                    this.wheelX = ((AssetStore.random(2) == 0) ? (SlotGame.screenWidth << 14) : (0 - this.bumperWidth << 14));
                    break;
                }
                break;
            }
        }
        this.wheelLeft = this.wheelX >> 14;
        if (this.phase != 0) {
            this.groundSprite.drawFrame(graphics, this.subState, this.wheelLeft, this.wheelTop);
        }
        if (this.invulnTimer > 0) {
            this.invulnTimer -= (int)elapsed;
            // Flashes frames 1 and 2 every 128 ms during play.
            symbolFrame = ((this.gameState == 2) ? (1 + (int)(currentTime >> 7 & 0x1L)) : 1);
        }
        else {
            // Clears the negative overshoot left by the countdown.
            this.invulnTimer = 0;
            // With no balls left, the end of protection ends the game.
            if (this.gameState == 2 && this.ballsLeft == 0) {
                landedReel = true;
            }
            if (this.leftHeld) {
                // 36 px/s, clamped so the sprite stays 2 px from either edge.
                this.cameraX -= (int)(elapsed * 36L);
                if (this.cameraX < 32768) {
                    this.cameraX = 32768;
                }
            }
            if (this.rightHeld) {
                this.cameraX += (int)(elapsed * 36L);
                if (this.cameraX > SlotGame.maxCameraX - (this.symbolsSprite.width << 14)) {
                    this.cameraX = SlotGame.maxCameraX - (this.symbolsSprite.width << 14);
                }
            }
        }
        this.cameraPixelX = this.cameraX >> 14;
        Particle.updateAll(graphics, this, elapsed);
        this.symbolsSprite.drawFrame(graphics, symbolFrame, this.cameraPixelX, SlotGame.reelY);
        if (this.bumpPending) {
            this.bumpPending = false;
            // A shot starts only when none is flying and protection is off. It starts at the top
            // of frame 1, centred on the sprite, and rises 87 px/s until within 10 px (163840) of
            // the top.
            if (this.fallOffset == 0 && this.invulnTimer == 0) {
                ++this.bumps;
                this.fallOffset = SlotGame.reelY - this.symbolsSprite.frames[1].getHeight() << 14;
                this.wheelOffset = (this.cameraX >> 14) + (this.symbolsSprite.width - 3 >> 1);
            }
        }
        if (this.fallOffset > 0) {
            this.fallOffset -= (int)(elapsed * 87L);
            if (this.fallOffset < 163840) {
                this.fallOffset = 0;
            }
        }
        if (this.checkReelHits()) {
            this.fallOffset = 0;
        }
        if (this.fallOffset > 0) {
            this.markerSprite.drawFrame(graphics, 1, this.wheelOffset, this.fallOffset >> 14);
        }
        // A level clears when no reel drew anything, meaning every row is gone and every marker
        // has expired. There must also be no particles, no shot and an idle wheel; otherwise a
        // landing or no balls left ends the game.
        if (idle && this.gameState == 2 && Particle.activeHead == null && this.fallOffset == 0 && this.phase == 0) {
            this.advanceLevel();
        }
        else if (landedReel) {
            this.saveBestScore();
        }
    }

    /**
     * Restores the saved background, then draws up to six icons. The buffer is three icons plus 2
     * px wide and ends 1 px from the right edge, so after three icons drawX reaches screenWidth
     * and wraps, giving two rows of three.
     */
    public final void drawBalls() {
        SlotGame.screenGraphics.drawImage(this.bufferImage, this.bufferX, this.bufferY, 20);
        int count = Math.min(this.ballsLeft, 6);
        int drawX = this.bufferX;
        int drawY = this.bufferY;
        for (int i = 0; i < count; ++i) {
            this.symbolsSprite.drawFrame(SlotGame.screenGraphics, 3, drawX, drawY);
            drawX += this.symbolWidth + 1;
            if (drawX >= SlotGame.screenWidth) {
                drawX = this.bufferX;
                drawY += this.symbolHeight + 1;
            }
        }
    }

    /**
     * Restores the background under five digit cells, then draws the score capped at 99999 with
     * digits overlapping by one pixel. 305 skips two zeros and draws 3, 0, 5; 0 still draws one
     * digit because the ones place forces output.
     */
    public final void drawScore() {
        SlotGame.screenGraphics.drawImage(this.digitImage, this.scoreX, this.scoreY, 20);
        int remaining = this.score;
        int place = 10000;
        final int startX = this.scoreX;
        int x = startX;
        boolean started = false;
        if (remaining > 99999) {
            remaining = 99999;
        }
        // leading zeros are skipped
        while (place > 0) {
            final int digit = remaining / place;
            if (digit > 0 || place == 1) {
                started = true;
            }
            if (started) {
                this.digitFont.drawFrame(SlotGame.screenGraphics, digit, x, this.scoreY);
                x += this.digitFont.width;
                --x;
            }
            remaining -= digit * place;
            place /= 10;
        }
    }

    /**
     * The title goes above the middle and the optional label on it, with spacing halved when there
     * is no label. The blinking press-fire line goes below, or at the bottom when bannerPos keeps
     * the banner clear.
     */
    public final void drawCentered(final Graphics g, final String title, final String label, final boolean bannerPos) {
        final int spread = (MenuScreen.lineHeight + MenuScreen.itemSpacing) / ((label == null) ? 2 : 1);
        final int middleY = SlotGame.screenHeight - MenuScreen.lineHeight >> 1;
        AssetStore.textUtil.drawText(g, title, 10000, middleY - spread);
        if (label != null) {
            AssetStore.textUtil.drawText(g, label, 10000, middleY);
        }
        if (this.blink) {
            int y = middleY + spread;
            if (bannerPos) {
                y = SlotGame.screenHeight - MenuScreen.lineHeight - 1;
            }
            AssetStore.textUtil.drawText(g, this.pressFireLabel, 10000, y);
        }
    }

    public final void markDirty() {
        this.dirty = true;
    }

    public final int getNextScreen() {
        return this.nextScreen;
    }

    /**
     * Saves state and frame delay so resumePlay or showMessage can restore them.
     */
    public final void pauseGame(final boolean userPaused) {
        this.savedState = this.gameState;
        this.savedTick = GameCanvas.getFrameDelay();
        this.gameState = 3;
    }

    /**
     * Raises and persists the stored level before showing level cleared, so a new SlotGame starts
     * at it.
     */
    public final void advanceLevel() {
        AssetStore.levelCount++;
        ++this.level;
        AssetStore.persist();
        this.gameState = 4;
    }
}
