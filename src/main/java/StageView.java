/*
 * Draws a golf course scene and a figure preview with the MascotCapsule micro3d renderer, and
 * converts between the game's integer coordinates and float world units. The constructor builds
 * the shared stage actor, course and camera in static fields. loadCourse then fills them and picks
 * a backdrop, reporting progress and stopping early when updateLoading returns true. Each frame,
 * updateActors moves the stage and camera from game coordinates, and render draws the scrolled
 * backdrop, then the shadow, course and stage, in one bind/flush/release pass. The preview path
 * needs prepareFigure, through startFigureAnimation or preloadFigures, before drawFigure reads the
 * cached figures and transforms.
 */
import com.mascotcapsule.micro3d.v3.ActionTable;
import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Figure;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Texture;

import java.io.DataInputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class StageView {
   private static final int TABLE_SIZE = 128;
   public static float COS_45 = 0.70710677F;
   private static final float TWO_PI = 6.2831855F;
   // angle (in turns) for each slope step within one octant
   private static float[] atanTable;
   private int screenWidth;
   /**
    * Static, so setScreenSize or any new StageView changes the height that every instance's
    * background drawing uses.
    */
   public static int screenHeight;
   private Image backdrop = null;
   private Image overlayImage = null;
   private int backdropWidth;
   private int backdropType = -1;
   /**
    * stage, camera and course are static and replaced by each constructor call, so the static
    * helpers below act on the most recently built view.
    */
   public static Actor3D stage;
   public static Camera camera;
   public static Course course;
   private int skyColor;
   private int groundColor;
   private Shadow shadow;
   private static int cameraMode;
   /**
    * Passed to camera.update on every updateActors call, together with cameraMode.
    */
   private static int cameraDistance = 20;
   /**
    * Wall-clock milliseconds truncated to int, set when a figure preview starts; preview animation
    * times are measured from it.
    */
   private static int startTime;
   /**
    * Filled lazily by getModels and set back to null by dispose, so the next getModels call reads
    * the stream again.
    */
   private static Hashtable figures = null;
   private Graphics3D renderer = null;
   /**
    * Four slots indexed 0 to 3, filled by prepareFigure with the items stored under ids 70 to 73.
    */
   private static Figure[] cachedFigures;
   private static ActionTable[] cachedMotions;
   /**
    * affineTrans is the figure's own rotation; figureTrans and viewFigureTrans hold the products
    * formed in drawFigure and are reused every frame rather than allocated.
    */
   private static AffineTrans affineTrans;
   private static FigureLayout layout;
   private static AffineTrans figureTrans;
   private static AffineTrans viewFigureTrans;

   public StageView(int width, int height) {
      this.screenWidth = width;
      screenHeight = height;
      initAtanTable();
      stage = new Actor3D();
      course = new Course();
      camera = new Camera(width, height);
      this.renderer = new Graphics3D();
   }

   public final void dispose() {
      stage.release();
      Camera.clearMap();
      this.backdrop = null;
      this.overlayImage = null;
      this.shadow = null;
      figures = null;
      cachedFigures = null;
      System.gc();
   }

   private static void clearFigureCache() {
      cachedFigures = null;
   }

   private static boolean updateLoading(int progress) {
      return MiniGolfCastles.updateLoading(progress);
   }

   /**
    * 8.533334 is the reciprocal of the 0.1171875 world scale, so this turns world units back into
    * game units, with z negated; for example x = 12 gives game x 102.
    */
   public static final int getSurfaceAt(float x, float z) {
      return MiniGolfCastles.getSurfaceAt((int)(8.533334F * x), (int)(8.533334F * -z));
   }

   public static final int getGameState() {
      return MiniGolfCastles.getGameState();
   }

   public static final int getGameSubState() {
      return MiniGolfCastles.getGameSubState();
   }

   /**
    * Any checkpoint where updateLoading returns true aborts the load, leaving later steps undone
    * and the stage counter unset. The backdrop is reloaded only when backdropType changes, so
    * loading the same course again keeps the decoded images.
    */
   public final void loadCourse(byte[][] objectData, byte[][] courseData, byte[][] surfaceData, byte[][] cameraData, int courseIdx, int subType) {
      clearFigureCache();
      System.gc();
      if (updateLoading(35)) {
         return;
      }

      // Case 1 is the only branch that loads an overlay image; every other branch leaves
      // overlayImage null. The default uses the same image as case 2 but type 4, so switching
      // between them still reloads it.
      switch (courseIdx) {
      case 1:
         this.skyColor = 6466867;
         this.groundColor = 5808338;
         if (this.backdrop == null || this.backdropType != 1) {
            // Both references are dropped and a collection is requested before decoding, so the
            // old and new images are not held at once.
            this.backdrop = null;
            this.overlayImage = null;
            System.gc();
            this.backdrop = ResourceLoader.createImage(19);
            this.overlayImage = ResourceLoader.createImage(22);
         }

         this.backdropType = 1;
         break;
      case 2:
         this.skyColor = 10066278;
         this.groundColor = 2064835;
         if (this.backdrop == null || this.backdropType != 2) {
            this.backdrop = null;
            this.overlayImage = null;
            System.gc();
            this.backdrop = ResourceLoader.createImage(20);
         }

         this.backdropType = 2;
         break;
      case 3:
         this.skyColor = 7777590;
         this.groundColor = 2068701;
         if (this.backdrop == null || this.backdropType != 3) {
            this.backdrop = null;
            this.overlayImage = null;
            System.gc();
            this.backdrop = ResourceLoader.createImage(21);
         }

         this.backdropType = 3;
         break;
      default:
         this.skyColor = 10066278;
         this.groundColor = 2064835;
         if (this.backdrop == null || this.backdropType != 4) {
            this.backdrop = null;
            this.overlayImage = null;
            System.gc();
            this.backdrop = ResourceLoader.createImage(20);
         }

         this.backdropType = 4;
      }

      this.backdropWidth = this.backdrop.getWidth();
      if (updateLoading(40)) {
         return;
      }

      // Without object or course data only the backdrop and colors change; the course, shadow and
      // camera map keep their previous contents.
      if (objectData != null && courseData != null) {
         course.reset();
         course.load(courseData, surfaceData, objectData, courseIdx);
         if (updateLoading(50)) {
            return;
         }

         this.shadow = new Shadow();
         this.shadow.load(surfaceData);
         Camera.clearMap();
         if (updateLoading(60)) {
            return;
         }

         // Model ids start at 70, the same base that prepareFigure uses for its four preview
         // figures.
         stage.loadModel(70 + subType);
         if (updateLoading(70)) {
            return;
         }

         stage.loadParts(objectData);
         if (updateLoading(75)) {
            return;
         }

         camera.setMap(cameraData);
         if (updateLoading(80)) {
            return;
         }
      }

      setStageCounter(1000);
   }

   public static void setStageCounter(int value) {
      stage.phase = value;
   }

   /**
    * Coordinates are scaled by 0.1171875, so 1024 becomes 120, and the angle counts 1024 steps per
    * turn, so 256 becomes π/2 radians. An exception from either call is swallowed, and the rest of
    * that update is skipped.
    */
   public static void updateActors(int x, int y, int z, int state, boolean isFlying, int subType, int angle) {
      try {
         stage.place(
                 x * 0.1171875F,
                 y * 0.1171875F,
                 z * 0.1171875F, state, isFlying, subType, angle * 3.1415927F * 2.0F / 1024.0F);
         camera.update(x * 0.1171875F,
                 y * 0.1171875F,
                 z * 0.1171875F,
                 cameraMode,
                 angle * 3.1415927F * 2.0F / 1024.0F,
                 cameraDistance, state);
      } catch (Exception e) {
      }

   }

   /**
    * The raw height is shifted right by 3 before scaling; a raw 80 becomes 10 and then 1.171875
    * world units.
    */
   public static final float getHeightAt(float x, float z) {
      return (float)(MiniGolfCastles.getHeightAt(
              (int)(x * 8.533334F),
              (int)(-z * 8.533334F)) >> 3) * 0.1171875F;
   }

   /**
    * 1024 steps make one turn, so 512 returns 0.5.
    */
   public static final float getDirectionFraction() {
      return (float)MiniGolfCastles.getDirection() / 1024.0F;
   }

   public static final void setCameraDistance(int distance) {
      cameraDistance = distance;
   }

   public static final void setCameraMode(int mode) {
      cameraMode = mode;
   }

   /**
    * The stream is read once and the table is cached. A read failure keeps whatever items were
    * stored so far, and because figures is already non-null the load is not retried.
    */
   public static final Hashtable getModels() {
      if (figures == null) {
         DataInputStream in = ResourceLoader.openStream(-2147483585);
         try {
            figures = new Hashtable();
            int figureCount = in.readInt();
            int motionCount = in.readInt();
            // One texture is loaded and shared by every figure whose flag byte is 1.
            Texture texture = Actor3D.loadTexture();

            // The stream holds figureCount Figures, each followed by a texture flag byte, and then
            // motionCount ActionTables. All are keyed by an Integer id.
            for (int i = 0; i < figureCount + motionCount; ++i) {
               // Each record is an id, a byte length and that many bytes of figure or motion data.
               int key = in.readInt();
               int dataSize = in.readInt();
               byte[] data = new byte[dataSize];
               in.readFully(data);
               Object item;
               if (i < figureCount) {
                  item = new Figure(data);
                  byte textureBindFlag = in.readByte();
                  if (textureBindFlag == 1) {
                     ((Figure)item).setTexture(texture);
                  }
               } else {
                  item = new ActionTable(data);
               }

               figures.put(new Integer(key), item);
            }
         } catch (Throwable e) {
         }
         try {
            in.close();
         } catch (Throwable e) {
         }
      }

      return figures;
   }

   /**
    * Scrolls the backdrop horizontally with camera yaw and moves its baseline with pitch. overlayX
    * comes from the unwrapped heading, so the overlay keeps moving while the backdrop repeats.
    */
   private void drawBackground(Graphics graphics) {
      float heading = camera.getYaw();
      int overlayX = (int)(heading * (float)(this.backdropWidth >> 1));

      // Keeps heading at most 2, which spans one full backdrop width; for a 400-pixel backdrop,
      // heading 2.5 wraps to 0.5 and gives backdropX 100.
      while(heading > 2.0F) {
         heading -= 2.0F;
      }

      int backdropX = (int)(heading * (float)(this.backdropWidth >> 1));
      // The baseline sits a fifth of the screen below the middle and shifts by pitch times screen
      // height; with height 200 and pitch 0 it is 140.
      int horizonY = (screenHeight >> 1) + (int)(camera.getPitch() * (float)screenHeight) + screenHeight / 5;
      graphics.setColor(this.skyColor);
      graphics.fillRect(0, horizonY, this.screenWidth, screenHeight - horizonY);
      int topHeight;
      // topHeight is the image's top edge. When it is positive, the strip above the image is
      // filled with groundColor; the copies below also use it as their y.
      if ((topHeight = horizonY - this.backdrop.getHeight()) > 0) {
         graphics.setColor(this.groundColor);
         graphics.fillRect(0, 0, this.screenWidth, topHeight);
      }

      graphics.drawImage(this.backdrop, backdropX, horizonY - this.backdrop.getHeight(), 0);
      // The left copy covers the gap before backdropX. A right copy is drawn only when the first
      // copy ends before the screen edge.
      graphics.drawImage(this.backdrop, backdropX - this.backdropWidth, topHeight, 0);
      if (backdropX + this.backdropWidth < this.screenWidth) {
         graphics.drawImage(this.backdrop, backdropX + this.backdropWidth, topHeight, 0);
      }

      if (this.overlayImage != null) {
         // Anchored by its bottom-right corner on the baseline.
         graphics.drawImage(this.overlayImage, overlayX, horizonY, Graphics.BOTTOM | Graphics.RIGHT);
      }

   }

   public static final float getElevation() {
      return MiniGolfCastles.getElevation() * 0.1171875F;
   }

   public static final boolean isActive() {
      return MiniGolfCastles.isActive();
   }

   public static final boolean isFinished() {
      return MiniGolfCastles.isFinished();
   }

   public final void startFigureAnimation(int index) {
      prepareFigure(index);
      camera.update(0.0F, 0.0F, 0.0F, 6, 0.0F, 0, 0);
      startTime = (int)System.currentTimeMillis();
   }

   /**
    * Reports progress 0, 25, 50, 75 and 100; the result of updateLoading is not checked, so this
    * cannot be cut short.
    */
   public final void preloadFigures() {
      int progress = 0;
      updateLoading(0);

      for(int i = 0; i < 4; ++i) {
         prepareFigure(i);
         progress += 25;
         updateLoading(progress);
      }

      camera.update(0.0F, 0.0F, 0.0F, 4, 0.0F, 0, 0);
      startTime = (int)System.currentTimeMillis();
   }

   /**
    * i must be 0 to 3. The arrays and transforms are created on first use, and each call resets
    * the figure rotation to identity. A cached figure is not looked up again until
    * clearFigureCache or dispose empties the cache.
    */
   private static void prepareFigure(int i) {
      if (cachedFigures == null) {
         cachedFigures = new Figure[4];
         cachedMotions = new ActionTable[4];
      }

      if (affineTrans == null) {
         affineTrans = new AffineTrans();
         figureTrans = new AffineTrans();
         viewFigureTrans = new AffineTrans();
      }

      affineTrans.setIdentity();
      if (cachedFigures[i] == null) {
         cachedFigures[i] = (Figure)Actor3D.findItem(70 + i);
         cachedMotions[i] = Actor3D.findMotion(70 + i);
      }

   }

   public final void drawAnimatedFigure(Graphics graphics, int index) {
      int elapsed;
      int time;
      // The first 3000 ms play times 3400 to 6399 once; after that, times loop over 6600 to 12599
      // every 6000 ms. For example, elapsed 10000 gives 6600 + 7000 % 6000 = 7600.
      if ((elapsed = (int)System.currentTimeMillis() - startTime) > 3000) {
         time = 6600 + (elapsed - 3000) % 6000;
      } else {
         time = elapsed + 3400;
      }

      this.drawFigure(graphics, index, time);
   }

   /**
    * Camera mode 4 is reapplied each frame, and the figure turns about Y by 0.4 units per
    * millisecond, so 1000 ms gives 400. affineTrans and the selected figure must already be
    * prepared.
    */
   public final void drawSpinningFigure(Graphics graphics) {
      camera.update(0.0F, 0.0F, 0.0F, 4, 0.0F, 0, 0);
      int elapsed = (int)System.currentTimeMillis() - startTime;
      int time = 6600 + elapsed % 6000;
      affineTrans.setIdentity();
      affineTrans.rotationY((int)(elapsed * 32.0F / 80.0F));
      this.drawFigure(graphics, Profile.selectedFigure, time);
   }

   /**
    * applyLookAt runs first so that viewTrans is current. The figure's world matrix is its
    * rotation times the stage matrix, then the camera view times that.
    */
   private final void drawFigure(Graphics graphics, int figureIdx, int time) {
      try {
         camera.applyLookAt();
         this.renderer.bind(graphics);
         figureTrans.mul(affineTrans, stage.matrix3d);
         viewFigureTrans.mul(camera.viewTrans, figureTrans);
         layout = camera.layout;
         layout.setAffineTrans(viewFigureTrans);
         cachedFigures[figureIdx].setPosture(cachedMotions[figureIdx], 0, time * 2000);
         this.renderer.renderFigure(cachedFigures[figureIdx], 0, 0, layout, Actor3D.effect);
         this.renderer.flush();
         this.renderer.release(graphics);
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * A 200 by 200 area is cleared to a fixed color first. The background uses plain Graphics calls
    * before bind, and all 3D drawing sits between bind and release. Shadow, course and stage are
    * drawn in that order. An exception skips the rest of the frame silently.
    */
   public final void render(Graphics graphics, boolean showShadow) {
      try {
         graphics.setColor(34816);
         graphics.fillRect(0, 0, 200, 200);
         camera.applyLookAt();
         this.drawBackground(graphics);
         this.renderer.bind(graphics);
         this.shadow.render(this.renderer, camera.layout, camera.viewTrans);
         course.render(this.renderer, camera.layout, camera.viewTrans, (int)camera.posX, (int)camera.posY, (int)camera.posZ);
         stage.render(this.renderer, camera.layout, camera.viewTrans, showShadow);
         this.renderer.flush();
         this.renderer.release(graphics);
      } catch (Exception e) {
      }

   }

   public static void resetCamera() {
      Camera.requestReset();
   }

   /**
    * Entry i is the angle, in turns, whose sine is i * COS_45 / 128. Entry 64 holds about 0.0575,
    * and the last entry about 0.1234, just short of an eighth of a turn.
    */
   private static void initAtanTable() {
      atanTable = new float[TABLE_SIZE];

      for(int i = 0; i < TABLE_SIZE; ++i) {
         atanTable[i] = asin(i * COS_45 / TABLE_SIZE) / TWO_PI;
      }

   }

   // direction of (x, y) in turns, 0 to 1
   public static final float angleOf(float x, float y) {
      // Rotates each quadrant onto the first and adds its quarter-turn offset, so results run from
      // +y (0) through +x (0.25), −y (0.5) and −x (0.75). For example, (0.7071, −0.7071) becomes
      // (0.7071, 0.7071) and returns about 0.373.
      if (x >= 0.0F) {
         if (y >= 0.0F) {
            return 0.0F + octantAngle(x, y);
         } else {
            float t = x;
            x = -y;
            y = t;
            return 0.25F + octantAngle(x, y);
         }
      } else if (y < 0.0F) {
         x = -x;
         y = -y;
         return 0.5F + octantAngle(x, y);
      } else {
         float t = -x;
         x = y;
         y = t;
         return 0.75F + octantAngle(x, y);
      }
   }

   /**
    * Expects (x, y) in the first quadrant and of unit length, because the table is indexed
    * by the raw component rather than by a ratio. Past 45 degrees (x > COS_45) it mirrors about
    * the diagonal and measures y instead. The index is clamped to 0..127, so any input,
    * including values over length 1, still reads the table.
    */
   private static float octantAngle(float x, float y) {
      int index;
      if (x > COS_45) {
         // Maps 0..COS_45 onto 0..128. For example, y = 0.3536 gives index 64.
         index = (int)(y * (TABLE_SIZE / COS_45));
         if (index < 0) {
            index = 0;
         }

         if (index >= TABLE_SIZE) {
            index = TABLE_SIZE - 1;
         }

         // Mirrors about the diagonal: for (0.866, 0.5) the index is 90, and the result is 0.25 −
         // 0.0828 ≈ 0.167, a sixth of a turn.
         return 0.25F - atanTable[index];
      } else {
         // For example, x = 0.5 gives index 90 and returns about 0.0828 turns.
         index = (int)(x * (TABLE_SIZE / COS_45));
         if (index < 0) {
            index = 0;
         }

         if (index >= TABLE_SIZE) {
            index = TABLE_SIZE - 1;
         }

         return atanTable[index];
      }
   }

   // arcsine by its Taylor series up to x^7
   private static float asin(float x) {
      // The coefficients are 1/6, 3/40 and 5/112. The largest table input, 0.7016, gives 0.7756
      // against an exact value near 0.7776.
      float x2 = x * x;
      float x3 = x2 * x;
      float x5 = x3 * x2;
      float x7 = x5 * x2;
      return x + 0.16666667F * x3 + 0.075F * x5 + 0.04464286F * x7;
   }

   /**
    * 162.97466 is 1024 / 2π, which turns radians into 1024 steps per turn, so π/2 becomes step
    * 256; the 1/1024 factor maps a result of 1024 to 1.0.
    */
   public static final float fixedSin(float radians) {
      return (float)MiniGolfCastles.sin((int)(radians * 162.97466172610083)) * 0.0009765625F;
   }

   public static final float fixedCos(float radians) {
      return (float)MiniGolfCastles.cos((int)(radians * 162.97466172610083)) * 0.0009765625F;
   }

   /**
    * Updates the width and the shared static height that drawBackground reads.
    */
   public final void setScreenSize(int gameWidth, int gameHeight) {
      this.screenWidth = gameWidth;
      screenHeight = gameHeight;
   }
}
