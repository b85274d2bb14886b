/*
 * Provides an abstract full-screen game canvas for Nokia devices. start() shows the canvas and
 * queues run() on the display's event thread. Each run() calls update(), repaints and then queues
 * itself again until stop() clears running. paint() draws either an error screen or the subclass's
 * render(), then an optional outlined message on top. Key events set and clear public boolean
 * flags that subclasses poll. Images and file buffers are cached in fixed-size arrays keyed by
 * name and searched linearly.
 */
package engine.midlet.nokia7650;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class GameScreen extends FullCanvas implements Runnable {

  /**
   * While a key is held and this is false, keyPressed ignores any new press.
   */
  public boolean ready = true;

  private int textAnchor = Graphics.TOP | Graphics.LEFT;
  
  /**
   * This sets the capacity of the image key and sprite arrays, which are allocated once in the
   * constructor.
   */
  private int imageCacheSize = 400;

  private int imageCount = 0;

  private String[] imageKeys;

  private Sprite[] imageCache;

  /**
   * This sets the capacity of the file name and buffer arrays, which are allocated in the
   * constructor.
   */
  private int fileCacheSize = 200;

  private int fileCount = 0;

  private String[] fileNames;

  private StringBuffer[] fileBuffers;

  protected boolean messageVisible;

  protected String messageText = " ";

  protected long timeLimit = 1000000;

  public Start midlet;

  private Thread thread;

  /**
   * The value -2 makes paint() draw the error screen instead of render().
   */
  public int state = 0;

  private String errorText = "";

  public boolean rendering;

  public boolean keyDown;

  public boolean leftSoftKey;

  public boolean rightSoftKey;

  public boolean key0 = false;

  public boolean key1 = false;

  public boolean key2 = false;

  public boolean key3 = false;

  public boolean key4 = false;

  public boolean key5 = false;

  public boolean key6 = false;

  public boolean key7 = false;

  public boolean key8 = false;

  public boolean key9 = false;

  public boolean left = false;

  public boolean right = false;

  public boolean up = false;

  public boolean down = false;

  public boolean fire = false;

  public boolean keyHash = false;

  public boolean keyStar = false;

  public boolean gameA = false;

  public boolean gameB = false;

  public boolean gameC = false;

  public boolean gameD = false;

  private int seed = 12345;

  private Display display;

  public boolean running = true;

  protected Sound sound = null;

  /**
   * The cache arrays are allocated before initResources() runs, so a subclass can call loadImage
   * or addFile from it. DeviceControl.setLights(0, 100) sets display light 0 to full level.
   */
  protected GameScreen() {
    keyDown = false;
    seed = (int)System.currentTimeMillis();
    imageKeys = new String[imageCacheSize];
    imageCache = new Sprite[imageCacheSize];
    fileNames = new String[fileCacheSize];
    fileBuffers = new StringBuffer[fileCacheSize];
    DeviceControl.setLights(0, 100);
    initResources();
  }

  protected void setMidlet(Start midlet) {
    this.midlet = midlet;
  }

  /**
   * The canvas is made current before onStart() runs. callSerially then puts the first run() on
   * the event thread, and run() keeps the loop going after that.
   */
  protected void start(Display display) {
    this.display = display;
    this.display.setCurrent(this);
    onStart();
    thread = new Thread(this);
    this.display.callSerially(this);
  }

  protected void stop() {
    // Drops the thread reference and ends the callSerially loop started in start().
    thread = null;
    running = false;
    onStop();
  }

  /**
   * If getGameAction throws for a key code, action stays 0, which matches no case. Both switches
   * run, so one key can set a direction flag and a key flag at once, if the device maps that key
   * to a game action. The raw codes -6 and -7 are read as the left and right soft keys.
   */
  protected void keyPressed(int keyCode) {
    if (keyDown && !ready) {
      return;
    }
    int action = 0;
    try {
      action = this.getGameAction(keyCode);
    } catch (Exception exception) {}
    keyDown = true;
    switch (action) {
    case UP:
      up = true;
      break;
    case LEFT:
      left = true;
      break;
    case DOWN:
      down = true;
      break;
    case RIGHT:
      right = true;
      break;
    case FIRE:
      fire = true;
      break;
    }

    switch (keyCode) {
    case KEY_STAR:
      keyStar = true;
      break;

    case KEY_POUND:
      keyHash = true;
      break;

    case KEY_NUM0:
      key0 = true;
      break;

    case KEY_NUM1:
      key1 = true;
      break;

    case KEY_NUM2:
      key2 = true;
      break;

    case KEY_NUM3:
      key3 = true;
      break;

    case KEY_NUM4:
      key4 = true;
      break;

    case KEY_NUM5:
      key5 = true;
      break;

    case KEY_NUM6:
      key6 = true;
      break;

    case KEY_NUM7:
      key7 = true;
      break;

    case KEY_NUM8:
      key8 = true;
      break;

    case KEY_NUM9:
      key9 = true;
      break;

    case -6:
      leftSoftKey = true;
      break;

    case -7:
      rightSoftKey = true;
      break;

    case GAME_A:
      gameA = true;
      break;

    case GAME_B:
      gameB = true;
      break;

    case GAME_C:
      gameC = true;
      break;

    case GAME_D:
      gameD = true;
      break;

    }

  }

  /**
   * keyDown is cleared on any release, even if another key is still held. The flags are reset with
   * the same mapping that keyPressed uses to set them.
   */
  protected void keyReleased(int keyCode) {
    int action = 0;
    try {
      action = this.getGameAction(keyCode);
    } catch (Exception exception) {}
    keyDown = false;
    switch (action) {
    case UP:
      up = false;
      break;
    case LEFT:
      left = false;
      break;
    case DOWN:
      down = false;
      break;
    case RIGHT:
      right = false;
      break;
    case FIRE:
      fire = false;
      break;
    }
    switch (keyCode) {
    case KEY_STAR:
      keyStar = false;
      break;

    case KEY_POUND:
      keyHash = false;
      break;

    case KEY_NUM0:
      key0 = false;
      break;

    case KEY_NUM1:
      key1 = false;
      break;

    case KEY_NUM2:
      key2 = false;
      break;

    case KEY_NUM3:
      key3 = false;
      break;

    case KEY_NUM4:
      key4 = false;
      break;

    case KEY_NUM5:
      key5 = false;
      break;

    case KEY_NUM6:
      key6 = false;
      break;

    case KEY_NUM7:
      key7 = false;
      break;

    case KEY_NUM8:
      key8 = false;
      break;

    case KEY_NUM9:
      key9 = false;
      break;

    case -6:
      leftSoftKey = false;
      break;

    case -7:
      rightSoftKey = false;
      break;

    case GAME_A:
      gameA = false;
      break;

    case GAME_B:
      gameB = false;
      break;

    case GAME_C:
      gameC = false;
      break;

    case GAME_D:
      gameD = false;
      break;

    }

  }

  /**
   * Runs on the event thread each frame: a short sleep, update() if rendering, repaint, then queue
   * itself again while running.
   */
  public void run() {
    try {
      Thread.sleep(10L);
    } catch (InterruptedException interruptedexception) {}
    if (rendering) {
      update();
    }
    this.repaint();
    // After stop() sets running to false, run() is not queued again and the frame loop ends.
    if (running) {
      display.callSerially(this);
    }
  }

  protected void paint(Graphics g1) {

    synchronized (g1) {

      // The error screen is drawn at a fixed 176×208 size and returns early, so render() is not
      // called while state is -2.
      if (state == -2) {

        g1.setColor(40, 0, 0);
        g1.fillRect(0, 0, 176, 208);

        g1.setColor(255, 255, 255);
        g1.drawString("!! ERROR !!", 32, 25, textAnchor);
        g1.drawString(errorText, 5, 75, textAnchor);

        // Show Message
        if (messageVisible) {
          // The text is drawn in black at six offsets around (1,21) and then in white at (1,21),
          // which gives it a dark outline.
          g1.setClip(0, 0, 176, 208);

          g1.setColor(0, 0, 0);
          g1.drawString(messageText, 0, 20, textAnchor);
          g1.drawString(messageText, 2, 20, textAnchor);
          g1.drawString(messageText, 0, 21, textAnchor);
          g1.drawString(messageText, 2, 21, textAnchor);
          g1.drawString(messageText, 0, 22, textAnchor);
          g1.drawString(messageText, 2, 22, textAnchor);

          g1.setColor(255, 255, 255);
          g1.drawString(messageText, 1, 21, textAnchor);
        }

        return;
      }

      if (rendering) {
        // The subclass draws only while rendering is true. It gets a wrapper sized to the fixed
        // 176×208 screen.
        render(new CanvasWrapper(g1, 176, 208));
      }

      // Show Message
      if (messageVisible) {
        g1.setClip(0, 0, 176, 208);

        g1.setColor(0, 0, 0);
        g1.drawString(messageText, 0, 20, textAnchor);
        g1.drawString(messageText, 2, 20, textAnchor);
        g1.drawString(messageText, 0, 21, textAnchor);
        g1.drawString(messageText, 2, 21, textAnchor);
        g1.drawString(messageText, 0, 22, textAnchor);
        g1.drawString(messageText, 2, 22, textAnchor);

        g1.setColor(255, 255, 255);
        g1.drawString(messageText, 1, 21, textAnchor);

      }

    }
  }

  public abstract void render(CanvasWrapper gc);

  public abstract void initResources();

  public abstract void update();

  public abstract void onStart();

  public abstract void onStop();

  /**
   * paint() switches to the error screen through state -2. rendering ends up true, so run() keeps
   * calling update() in the error state.
   */
  public void showError(String error) {
    rendering = false;
    errorText = error;
    state = -2;
    rendering = true;
  }

  /**
   * This is a linear search by exact string match, and it returns the first buffer whose name
   * matches. It returns null when no file with that name has been added.
   */
  protected StringBuffer getFileBuffer(String fileName) {

    for (int i = 0; i < fileCount; i++) {

      if (fileNames[i] != null && fileNames[i].compareTo(fileName) == 0) {
        System.out.println("FILE Exist on list");
        return fileBuffers[i];
      }

    }
    return null;

  }

  /**
   * The loop leaves addPosition equal to fileCount, so each call appends to the next free slot.
   * For example, with fileCount 3 the loop stops at 3 and the buffer goes in slot 3. The name is
   * not checked for duplicates.
   */
  protected void addFile(StringBuffer buffer, String fileName) {

    int addPosition = 0;

    for (int i = 0; i < fileCount; i++) {
      addPosition = i + 1;
    }

    fileNames[addPosition] = fileName;
    fileBuffers[addPosition] = buffer;

    fileCount++;

  }

  /**
   * This returns the first cached sprite whose key matches exactly, or null if there is none.
   */
  private Sprite findImage(String imageKey) {

    for (int i = 0; i < imageCount; i++) {

      if (imageKeys[i] != null && imageKeys[i].compareTo(imageKey) == 0) {

        return imageCache[i];
      }
    }

    return null;

  }

  /**
   * Like addFile, this appends at index imageCount, because the loop ends with idx equal to
   * imageCount.
   */
  private void addImage(Sprite sprite, String imageName) {
    int idx = 0;
    for (int i = 0; i < imageCount; i++) {
      idx = i + 1;
    }

    imageKeys[idx] = imageName;
    imageCache[idx] = sprite;

    imageCount++;
  }

  public Sprite loadImage(String fileName) {

    // Declares
    Image image = null;
    Sprite sprite = null;

    // Check If the Image Cache
    sprite = findImage(fileName);
    if (sprite != null) {
      return sprite;
    }

    try {
      // The name maps to a root resource, so "hero" loads "/hero.png". A failed load is not
      // cached, so a later call tries again.
      image = Image.createImage("/" + fileName + ".png");
    } catch (IOException exception) {
      showError("load: " + fileName);
      return null;
    }

    sprite = new Sprite(image, null);

    // Add Image to the Cache
    addImage(sprite, fileName);

    // Return
    return sprite;

  }

  public Sprite createBlankImage(int width, int height) {

    Image image = null;

    Graphics g = null;

    Sprite sprite = null;

    // The cache key is the image size. Two calls with the same size get the same sprite and share
    // its pixels; for example, 16×16 uses the key "w:16 h:16".
    String key = "w:" + width + " h:" + height;

    // Check If the Image Cache
    sprite = findImage(key);
    if (sprite != null) {
      return sprite;
    }

    image = Image.createImage(width, height);

    if (image == null) {
      showError("create image");
      return null;
    }

    g = image.getGraphics();

    // Unlike loaded images, this sprite carries the image's own Graphics, so callers can draw into
    // it.
    sprite = new Sprite(image, g);

    // Add Image to the Cache
    addImage(sprite, key);

    // Return
    return sprite;

  }

  /**
   * stop() runs before the MIDlet is destroyed, so the frame loop ends and onStop() runs first.
   */
  public void exit() {
    stop();
    midlet.notifyDestroyed();
  }

}
