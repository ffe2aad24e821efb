/*
 * Full-screen splash canvas whose own thread runs three phases and then hands the display back.
 * First it shows the game logo, the star rating and a sound prompt for about 1.5 seconds. It keeps
 * repainting that screen until keyPressed, or a corner tap through pointerReleased, records the
 * sound choice. It then plays the animated logo, row by row from frameTable on large screens or
 * one image per second otherwise. The static flags introActive, softKeysEnabled, showingLogo and
 * paused select which loop run executes and what paint draws.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

public final class GplusCanvas extends Canvas implements Runnable {
    private static int screenWidth;
    private static int screenHeight;
    private MIDlet midlet;
    private Displayable previousDisplayable;
    private static boolean soundEnabled = false;
    private static boolean showingLogo = false;
    private static boolean introActive = true;
    /**
     * True while the sound prompt waits for an answer. keyPressed clears it, which ends the
     * waiting loop in run.
     */
    private static boolean softKeysEnabled;
    /**
     * Set from the fixed 320-pixel height, so it is true after construction and the large-screen
     * paths are the ones taken.
     */
    private static boolean largeScreen;
    private int starLevel;
    private int soundType = 0; // 0=midi,1=wav,2=mp3
    private static Player player;
    private Image bgImage;
    private Image logoSmall;
    private Image[] logoImages;
    private Image gameLogo;
    private Image soundAsk;
    private Image starImage;
    private Image logo51;
    private Image logo52;
    private static Image moreGameImage;
    private int starsX;
    private int starsY;
    private int starSpacing;
    private int logoOffsetY;
    private int pieceOffsetY;
    private static boolean starsEnabled = true;
    private static boolean paused = false;
    private static boolean started = false;
    private volatile Thread thread;
    private long lastFrameTime = 0;
    /**
     * Default pause in ms for each row. It is copied into frameTable when the table is built and
     * is also used in run as the minimum spacing between logo frames.
     */
    private static int frameDelay = 40;
    private static long mediaTime = 0L;
    private static int frameIndex = 0;
    private int[] logoXPositions = new int[] { 35, 88, 140 };
    private int[] frameOffsets = new int[] { 16, 14, 5, 1, -3, -2, 2 };
    private int[] frameKinds = new int[] { 18, 15, -2, 0 };
    /**
     * Index 6 of each row is the pause in ms after that frame is shown: 500 on the first row and
     * 1000 on the last.
     */
    private int[][] frameTable = new int[][] {
        // 帧数据表：每行为三个图块的 (类型, 纵向偏移)，随后是停留时间
        new int[]{2,2,0,2,1,2,500},
        new int[]{2,5,0,5,1,5,frameDelay},
        new int[]{2,14,0,14,1,14,frameDelay},
        new int[]{2,16,0,16,1,16,frameDelay,2},
        new int[]{-1,18,-1,18,-1,18,frameDelay},
        new int[]{-1,18,5,18,-1,18,frameDelay},
        new int[]{-1,18,5,15,-1,18,frameDelay},
        new int[]{-1,18,5,-2,-1,18,frameDelay},
        new int[]{-1,18,5,0,-1,18,frameDelay},
        new int[]{-1,18,5,18,-1,18,frameDelay},
        new int[]{-1,18,5,15,5,18,frameDelay,1},
        new int[]{-1,18,5,-2,5,15,frameDelay},
        new int[]{5,18,5,0,5,-2,frameDelay},
        new int[]{5,15,5,18,5,0,frameDelay},
        new int[]{5,-2,5,15,5,18,frameDelay},
        new int[]{5,0,5,-2,5,15,frameDelay},
        new int[]{5,18,5,0,5,-2,frameDelay},
        new int[]{5,15,5,18,5,0,frameDelay},
        new int[]{5,-2,2,16,5,18,frameDelay},
        new int[]{5,0,2,14,5,15,frameDelay},
        new int[]{5,18,2,5,5,-2,frameDelay},
        new int[]{5,15,2,1,5,0,frameDelay},
        new int[]{5,-2,2,-3,5,18,frameDelay},
        new int[]{5,0,2,-2,5,15,frameDelay},
        new int[]{3,16,2,2,5,-2,frameDelay},
        new int[]{3,14,2,2,5,0,frameDelay},
        new int[]{3,5,2,2,5,18,frameDelay},
        new int[]{3,1,2,2,5,15,frameDelay},
        new int[]{3,-3,2,2,5,-2,frameDelay},
        new int[]{3,-2,2,2,5,0,frameDelay},
        new int[]{4,16,2,2,3,2,frameDelay},
        new int[]{4,14,2,2,3,2,frameDelay},
        new int[]{4,5,2,2,3,2,frameDelay},
        new int[]{4,2,2,2,3,2,1000}
    };

    public GplusCanvas(MIDlet midlet, Displayable previous, int width, int height, boolean softKeys) {
        GameWorld.switchingDisplay = true;
        setFullScreenMode(true);
        this.midlet = midlet;
        this.previousDisplayable = previous;
        softKeysEnabled = softKeys;
        String starProp = midlet.getAppProperty("gplus-star");
        // A missing property counts as 0, which hides the stars. A non-numeric value throws
        // NumberFormatException out of the constructor.
        this.starLevel = starProp != null ? Integer.parseInt(starProp.trim()) : 0;
        if (this.starLevel == 0) starsEnabled = false;
        String soundProp = midlet.getAppProperty("gplus-sound");
        this.soundType = soundProp != null ? Integer.parseInt(soundProp.trim()) : this.soundType;
        screenWidth = 240;
        screenHeight = 320;
        largeScreen = screenHeight > 203;
        loadImages();
        // Music is prepared only when the prompt is shown on a large screen. soundType 0, 1 and 2
        // select the MIDI, WAV and MP3 file, and any failure is swallowed, so the splash then runs
        // without music.
        if (softKeysEnabled && largeScreen) {
            try {
                switch (this.soundType) {
                    case 0: player = Manager.createPlayer(midlet.getClass().getResourceAsStream("/gplus/sound1.mid"), "audio/midi"); break;
                    case 1: player = Manager.createPlayer(midlet.getClass().getResourceAsStream("/gplus/sound1.wav"), "audio/x-wav"); break;
                    case 2: player = Manager.createPlayer(midlet.getClass().getResourceAsStream("/gplus/sound1.mp3"), "audio/mpeg"); break;
                }
                player.realize(); player.prefetch();
            } catch (Exception ignored) {}
        }
        // Images are loaded before the canvas becomes current and the thread starts, because paint
        // uses them straight away.
        Display.getDisplay(this.midlet).setCurrent(this);
        thread = new Thread(this);
        thread.start();
    }

    protected final void pointerReleased(int x, int y) {
        if (softKeysEnabled) {
            // A release in the bottom-left corner, 23 by 33 pixels, acts as key -6, and the
            // bottom-right corner acts as -7. Touch therefore follows the same path as keys,
            // including the paused check.
            if (x < 23 && y > screenHeight - 33) keyPressed(-6);
            else if (x > screenWidth - 23 && y > screenHeight - 33) keyPressed(-7);
        }
    }

    public final void keyPressed(int keyCode) {
        if (paused) {
            // While paused, only these codes resume music and unpause, and every other key is
            // dropped. 53 is KEY_NUM5, which matches the on-screen prompt.
            if (keyCode == -5 || keyCode == -20 || keyCode == 20 || keyCode == 53) {
                resumeMusic(); paused = false; return;
            }
            return;
        }
        if (softKeysEnabled) {
            if (keyCode == -6 || keyCode == -5 || keyCode == -21 || keyCode == 53 || keyCode == 21) {
                // The first group turns sound on, so on a large screen soundEnabled becomes true.
                // Both groups start the logo phase and clear softKeysEnabled, which releases run
                // from its waiting loop.
                soundEnabled = largeScreen;
                showingLogo = true;
                softKeysEnabled = false;
                SoundPlayer.enableSound(); SoundSettings.save();
            } else if (keyCode == -7 || keyCode == -22 || keyCode == 22) {
                // The second group turns sound off, so on a large screen soundEnabled becomes
                // false.
                soundEnabled = !largeScreen;
                showingLogo = true;
                softKeysEnabled = false;
                SoundPlayer.disableSound(); SoundSettings.save();
            }
        }
    }

    public final void hideNotify() {
        if (paused) return;
        if (soundEnabled && largeScreen) {
            // The playback position is saved before stopping, so resumeMusic can continue from it.
            try { if (player != null) { if (mediaTime > 0) mediaTime = 0L; mediaTime = player.getMediaTime(); player.stop(); } } catch (Exception ignored) {}
        }
        // Pausing freezes tick and frame counting in run and makes paint show the resume prompt.
        paused = true;
    }

    public final void showNotify() {}

    public final void paint(Graphics g) {
        if (paused) {
            g.setColor(0); g.fillRect(0, 0, screenWidth, screenHeight);
            g.setColor(0xFF0000);
            // The font is monospace, bold and medium. Anchor 17 is HCENTER|TOP.
            g.setFont(Font.getFont(32, 1, 0));
            g.drawString("按5键或中间键继续", screenWidth / 2, screenHeight / 2, 17);
            return;
        }
        // This branch is reached once the intro ticks are over and the sound answer is given. When
        // the logo phase is not active, only a black screen remains.
        if (!introActive && !softKeysEnabled) {
            if (showingLogo) {
                g.setColor(0); g.fillRect(0, 0, screenWidth, screenHeight);
                if (largeScreen) {
                    g.drawImage(bgImage, 120, 160, 3);
                    // Column i reads its type at index 2i and its offset at index 2i+1, and type
                    // -1 draws nothing in that column. Ordinary types draw centred at y = offset +
                    // 100 + logoOffsetY, so with logoOffsetY 58, an offset of 2 gives y 160, the
                    // screen centre.
                    for(int i=0;i<3;i++) if(frameTable[frameIndex][i<<1]!=-1){
                        int logoX = logoXPositions[i];
                        // Types 3 and 4 are pinned to the left and right column positions,
                        // whatever column they sit in.
                        if(frameTable[frameIndex][i<<1]==3) logoX = logoXPositions[0];
                        else if(frameTable[frameIndex][i<<1]==4) logoX = logoXPositions[2];
                        // Type 5 picks its image by offset: 18 draws logo51, 15 draws
                        // logoImages[5] and -2 draws logo52. Any other offset, 0 in the table,
                        // draws nothing. nudgeX moves the middle and right columns 1 pixel left.
                        if(frameTable[frameIndex][i<<1]==5){
                            int[] nudgeX=new int[]{0,-1,-1};
                            if(frameTable[frameIndex][(i<<1)+1]==frameKinds[0]) g.drawImage(logo51, logoX+nudgeX[i], 73+pieceOffsetY, 17);
                            else if(frameTable[frameIndex][(i<<1)+1]==frameKinds[1]) g.drawImage(logoImages[frameTable[frameIndex][i<<1]], logoX, 100+logoOffsetY, 3);
                            else if(frameTable[frameIndex][(i<<1)+1]==frameKinds[2]) g.drawImage(logo52, logoX+nudgeX[i], 72+pieceOffsetY, 17);
                        } else g.drawImage(logoImages[frameTable[frameIndex][i<<1]], logoX, frameTable[frameIndex][(i<<1)+1]+100+logoOffsetY, 3);
                    }
                } else { g.drawImage(logoImages[frameIndex], screenWidth - logoImages[frameIndex].getWidth() >> 1, screenHeight - logoImages[frameIndex].getHeight() >> 1, 20); }
            } else { g.setColor(0); g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight()); }
            return;
        }
        g.setColor(0); g.fillRect(0, 0, screenWidth, screenHeight);
        // By operator precedence these are (240 - width) >> 1 and (160 - height) >> 1, which
        // centre the logo in the upper half. A logo 60 pixels high gets y 50. Anchor 20 is
        // TOP|LEFT.
        g.drawImage(gameLogo, screenWidth - gameLogo.getWidth() >> 1, (screenHeight / 2) - gameLogo.getHeight() >> 1, 20);
        if (starsEnabled) {
            g.drawImage(largeScreen ? logoImages[2] : logoSmall, starsX, starsY, 20);
            int starY = starsY + ((largeScreen ? logoImages[2].getHeight() : logoSmall.getHeight()) - starImage.getHeight() >> 1);
            for (int i=0;i<5;i++) {
                // Star i sits after the logo plus one spacing. Each step adds one spacing plus
                // half the star image width.
                int starX = starsX + (largeScreen ? logoImages[2].getWidth() : logoSmall.getWidth()) + starSpacing + i*(starSpacing + (starImage.getWidth() >> 1));
                // 星星图左半为亮星，右半为暗星
                int clipOffset = i >= starLevel ? starImage.getWidth() >> 1 : 0;
                // Clipping to half the image and shifting it left by clipOffset shows the dim
                // right half for stars at or past starLevel. With starLevel 3, stars 0 to 2 are
                // lit and stars 3 and 4 are dim. The clip is reset after each star.
                g.setClip(starX, starY, starImage.getWidth() >> 1, starImage.getHeight());
                g.drawImage(starImage, starX - clipOffset, starY, 20);
                g.setClip(0,0,screenWidth,screenHeight);
            }
        } else {
            g.drawImage(largeScreen ? logoImages[2] : logoSmall, screenWidth/2, starsY, 17);
        }
        g.drawImage(soundAsk, 0, screenHeight - soundAsk.getHeight(), 20);
    }

    private synchronized void stopThread() { if (thread != null) thread = null; }

    public final void run() {
        try {
            int ticks = 0;
            // Three unpaused ticks of 500 ms, about 1.5 seconds, end the intro; paused ticks do
            // not count.
            while (introActive) {
                repaintNow(-1);
                Thread.sleep(500L);
                if(!paused) ++ticks;
                introActive = ticks < 3;
            }
            // Polls every 200 ms until keyPressed answers. If the canvas was built without soft
            // keys, this loop and the logo loop are both skipped, because only keyPressed sets
            // showingLogo.
            while (softKeysEnabled) { repaintNow(-1); Thread.sleep(200L); }
            while (showingLogo) {
                if(!started) started=true;
                if(largeScreen) {
                    // Music starts, or restarts, whenever the first row is about to be shown.
                    if(frameIndex==0) resumeMusic();
                    repaintNow(-1);
                    Thread.sleep((long)frameTable[frameIndex][6]);
                    // After the last of the 34 rows, showingLogo is cleared and frameIndex then
                    // moves past the end. paint checks showingLogo before it reads the table.
                    if(!paused && frameIndex + 1 >= frameTable.length) showingLogo=false;
                    if(!paused) frameIndex++;
                    // Tops up the wait so that successive frames are at least frameDelay ms apart,
                    // measured from the end of the previous iteration.
                    if(lastFrameTime!=0L){
                        long delta = System.currentTimeMillis() - lastFrameTime;
                        if(delta < frameDelay) Thread.sleep(frameDelay - delta);
                    }
                    lastFrameTime = System.currentTimeMillis();
                } else {
                    repaintNow(-1);
                    // Small screens show each logo image for one second and stop after the last
                    // one.
                    Thread.sleep(1000L);
                    if(!paused) frameIndex++;
                    if(frameIndex >= logoImages.length) showingLogo=false;
                }
            }
        } catch (Exception e) {
            // Every exit path (normal, Exception or Error) does the same cleanup: it clears
            // GameWorld.logoShowing, restores the previous Displayable with switchingDisplay set
            // around the switch, and drops images and the player. An Error is rethrown afterwards.
            stopThread(); GameWorld.logoShowing = false;
            if (previousDisplayable != null) { GameWorld.switchingDisplay = true; Display.getDisplay(midlet).setCurrent(previousDisplayable); GameWorld.switchingDisplay = false; releaseImages(); }
            return;
        } catch (Error err) {
            stopThread(); GameWorld.logoShowing = false;
            if (previousDisplayable != null) { GameWorld.switchingDisplay = true; Display.getDisplay(midlet).setCurrent(previousDisplayable); GameWorld.switchingDisplay = false; releaseImages(); }
            throw err;
        }
        stopThread(); GameWorld.logoShowing = false;
        if (previousDisplayable != null) { GameWorld.switchingDisplay = true; Display.getDisplay(midlet).setCurrent(previousDisplayable); GameWorld.switchingDisplay = false; releaseImages(); }
    }

    private void loadImages() {
        try {
            starImage = Image.createImage("/gplus/star.png");
            gameLogo = Image.createImage("/gplus/gameLogo.png");
            soundAsk = Image.createImage("/gplus/soundAsk.png");
            // Large screens use six logo images, logo0 to logo5; other screens use three.
            logoImages = new Image[largeScreen ? 6 : 3];
            for(int i=0;i<logoImages.length;i++) logoImages[i]=Image.createImage("/gplus/logo"+i+".png");
            if (largeScreen) {
                bgImage = Image.createImage("/gplus/bg.png");
                logo51 = Image.createImage("/gplus/logo51.png");
                logo52 = Image.createImage("/gplus/logo52.png");
                // Large-screen columns are centred on x 120 and sit lower, through logoOffsetY and
                // pieceOffsetY.
                logoXPositions[0]=67; logoXPositions[1]=120; logoXPositions[2]=172;
                logoOffsetY=58; pieceOffsetY=38;
            } else {
                logoSmall = Image.createImage("/gplus/logoo.png");
            }
            starSpacing = 2;
            // Precedence shifts the whole difference, which centres the logo plus five stars. With
            // a 20-pixel star image, a 60-pixel logo and spacing 2: (240 - 60 - 60 - 2) >> 1 = 59.
            starsX = screenWidth - (5*(starSpacing + (starImage.getWidth()/2))) - (largeScreen ? logoImages[2] : logoSmall).getWidth() - starSpacing >> 1;
            starsY = screenHeight >> 1;
        } catch(Exception ignore) {}
    }

    private static void resumeMusic(){
        if (soundEnabled && largeScreen) {
            try {
                if (player != null) {
                    VolumeControl volumeControl;
                    // Volume is set to 100, and playback resumes from the position saved by
                    // hideNotify, if there is one.
                    if ((volumeControl = (VolumeControl) ((Controllable) player).getControl("VolumeControl")) != null) volumeControl.setLevel(100);
                    if (mediaTime > 0L) player.setMediaTime(mediaTime);
                    player.start(); Thread.yield();
                }
            } catch(Exception ignore){}
        }
    }

    private void releaseImages() {
        // Runs only after the display has switched back, so paint no longer needs these images.
        // The static player is also stopped, closed and cleared.
        gameLogo=null; soundAsk=null; starImage=null; bgImage=null;
        for(int i=0;i<logoImages.length;i++) logoImages[i]=null;
        logoImages=null; logo51=null; logo52=null; logoSmall=null;
        if(player!=null){ try { player.stop(); player.close(); player=null; } catch(Exception ignore){} }
    }

    /**
     * serviceRepaints blocks until paint has run, so each frame is on screen before run sleeps.
     */
    private void repaintNow(int ignored) { repaint(0,0,screenWidth,screenHeight); serviceRepaints(); }

    // 更多游戏
    public static void drawMoreGame(Graphics g,int x,int y){
        g.setColor(0); g.fillRect(0,0,240,320);
        // The image is loaded on first use and kept in a static field for later calls. It is drawn
        // centred on a black 240 by 320 area.
        if(moreGameImage==null) try{ moreGameImage=Image.createImage("/gplus/moreGame.png"); }catch(Exception ignored){}
        g.drawImage(moreGameImage,120,160,3);
    }
    /**
     * Each call creates and starts a new MoreGameLauncher.
     */
    public static void openMoreGame(boolean launch){ new MoreGameLauncher(true).start(); }
}
