/*
 * Draws a ball-aiming scene with the MascotCapsule 3D API: placed stage entities, an animated body
 * figure beside the ball, a dotted aiming trail and a ground shadow. Static tables map ids to
 * flags and sizes, and findItem, findSprite and findSize search them linearly. Calls must come in
 * this order: construct, loadModel (figures, sprites, body matrix), loadParts (entities), place
 * each frame (ball and shadow matrices), then render. render swallows any exception, so a skipped
 * step shows as nothing drawn rather than an error.
 */
import com.mascotcapsule.micro3d.v3.ActionTable;
import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.Figure;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Texture;

import java.io.IOException;
import java.util.Hashtable;

public final class Actor3D {
	// Four values per entry: id, flags, extra, size
	public static final int[] partTable = {
		25, 1, 0, 300, 26, 3, 0, 300, 31, 1, 0, 300, 32, 3, 0, 300, 33, 1, 0, 300,
		34, 1, 0, 300, 35, 1, 0, 300, 27, 3, 0, 300, 28, 3, 0, 300, 29, 3, 0, 300,
		30, 3, 0, 300, 38, 3, 0, 300, 41, 1, 0, 300, 42, 3, 0, 300, 43, 3, 0, 300,
		44, 3, 5, 300, 47, 3, 0, 300, 48, 0, 0, 300, 49, 3, 0, 850, 50, 3, 0, 300,
		51, 3, 0, 300, 52, 3, 0, 300, 53, 1, 0, 300, 56, 3, 0, 300, 57, 1, 0, 300,
		58, 1, 0, 300, 59, 1, 0, 300, 55, 1, 0, 300, 70, 3, 1, 300, 71, 3, 2, 300,
		72, 3, 3, 300, 73, 3, 4, 300
	};
	/**
	 * Number of four-value entries; lookups scan indices 0 to partCount-1 with a stride of 4.
	 */
	public static final int partCount = partTable.length / 4;

	// Nine values per entry: id first, size last
	public static final int[] bodyTable = {
		40,1,-1,2000,0,128,96,255,300,
		39,3,-1,60,128,144,160,176,200,
		37,3,-1,60,96,144,128,176,200,
		36,3,-1,100,224,144,232,152,200
	};
	public static final int bodyCount = bodyTable.length / 9;

	private Entity[] ents;
	/**
	 * Set by place; gates both advance and renderTrail inside render.
	 */
	private boolean aiming=false;
	/**
	 * Radians, fed to cos and sin and converted to 4096-unit angles in advance.
	 */
	private float heading;
	public int phase;
	private float ballX;
	private float ballY;
	private float ballZ;
	/**
	 * Copied from the ball position at the start of each advance, so they hold the position seen
	 * in the last aiming frame.
	 */
	public float prev_x;
	public float prev_y;
	public float prev_z;
	public float ang;
	private Billboard frontDeco;
	private Billboard trailDeco;
	/**
	 * Static and indexed like bodyTable rows; each constructor replaces it, so a new Actor3D drops
	 * billboards cached by earlier ones.
	 */
	private static Billboard[] decoCache;
	private static Texture decoTex;
	private AffineTrans work;
	private AffineTrans work2;
	public AffineTrans matrix3d;
	/**
	 * Static and reassigned by every constructor; loadParts hands it to each entity.
	 */
	public static Effect3D effect;
	private AffineTrans matrix_shadow;
	private Figure avatarShadow;
	private AffineTrans matrix_body;
	private Figure avatarBody;
	private ActionTable action_body;
	private ActorPart actor;

	public Actor3D(){
		work=new AffineTrans();
		work2=new AffineTrans();
		matrix3d=new AffineTrans();
		matrix3d.setIdentity();
		// 3072 units is three quarters of a turn about X; place applies the same rotation to the
		// shadow.
		matrix3d.rotationX(1024*3);
		effect=new Effect3D();
		matrix_shadow=new AffineTrans();
		decoCache=new Billboard [bodyCount];
	}

	/**
	 * findSprite fails after this until a new Actor3D recreates the static cache; loadTexture
	 * reloads the texture on its next call.
	 */
	public final void release(){
		ents = null;
		decoCache = null;
		decoTex = null;
		avatarBody = null;
		action_body = null;
		avatarShadow = null;
	}

	public final void loadModel(int id){
		Actor3D.loadTexture();
		// Null when the id is absent from partTable or its flags lack bit 0.
		avatarBody=(Figure) (findItem(id));
		action_body=Actor3D.findMotion(id);
		matrix_body=new AffineTrans();
		matrix_body.setIdentity();
		// Seeds the body at the last placed ball position; advance rebuilds this matrix while
		// aiming.
		matrix_body.m03=(int) ballX;
		matrix_body.m13=(int) ballY;
		matrix_body.m23=(int) ballZ;
		avatarShadow=(Figure) findItem(38);
		frontDeco=Actor3D.findSprite(37);
		trailDeco=Actor3D.findSprite(39);
	}

	public final void place(float x,float y,float z,int ballState,boolean flying,int firedPart,float rot){
		// The trail and body advance run only while the ball is aimed (state 0) and not flying.
		aiming=(ballState==0&&flying==false);
		heading = rot;
		ballX = x;
		ballY = y;
		ballZ = z;
		matrix_shadow.setIdentity();
		// Tilts the shadow an eighth of a turn (512 of 4096 units) about Z or X for surface types
		// 2 to 5; any other value leaves it flat.
		switch (StageView.getSurfaceAt(ballX, ballZ)) {
			case 2: matrix_shadow.rotationZ(512); break;
			case 3: matrix_shadow.rotationX(512); break;
			case 4: matrix_shadow.rotationX(-512); break;
			case 5: matrix_shadow.rotationZ(-512); break;
		}
		work.setIdentity();
		work.rotationX(1024*3);
		matrix_shadow.mul(work);
		matrix_shadow.m03=(int) x;
		// The shadow sits on the terrain height under the ball, not at the ball's own y.
		matrix_shadow.m13=(int) StageView.getHeightAt(x,z);
		matrix_shadow.m23=(int) z;
		frontDeco.setPosition((int) x,(int) (y+30),(int) z);
		if (firedPart!=-1) {
			// Throws if firedPart is out of range or that entity is not an ActorPart.
			actor = (ActorPart) ents[firedPart];
			actor.restart();
		}
	}

	/**
	 * Example: id 25 has flags 1, so its model is fetched from the stage model table; id 48 has
	 * flags 0 and yields null, as does any id missing from partTable.
	 */
	public static final Object findItem(int id){
		for (int i = 0; i<partCount; i++){
			if (id==partTable[i*4+0]){
				if ((partTable[i*4+1]&0x1)!=0)
					return StageView.getModels().get(new Integer(id));
				return null;
			}
		}
		return null;
	}

	// Motions are stored under the figure id with the high bit set
	public static final ActionTable findMotion(int id){
		Hashtable fg=StageView.getModels();
		return (ActionTable) fg.get(new Integer(id | 0x80000000));
	}
	public static final Billboard findSprite(int id){
		for (int i = 0; i<bodyCount; i++){
			if (id==bodyTable[i*9+0]){
				// Created lazily and shared per bodyTable row, so every request for the same id
				// returns the same Billboard.
				if (decoCache[i]==null) decoCache[i]=new Billboard(id);
				return decoCache[i];
			}
		}
		return null;
	}
	/**
	 * Example: id 49 gives 850 from partTable, id 40 gives 300 from bodyTable's last column, an
	 * unlisted id gives 100; partTable is searched first.
	 */
	private static float findSize(int id){
		for (int i = 0; i<partCount; i++){
			if (id==partTable[i*4+0]){
				return partTable[i*4+3];
			}
		}
		for (int i = 0; i<bodyCount; i++){
			if (id==bodyTable[i*9+0]){
				return bodyTable[i*9+8];
			}
		}
		return 100.0f;
	}

	public final void loadParts(byte[][] data){
		ents = new Entity[data.length];
		for (int i=0;i<data.length;i++){
			// The first byte of each record selects the part type; records need at least five
			// bytes.
			switch (data[i][0]){
				// Type 0x1b sets the camera pivot and then falls through to build a plain Entity.
				case 0x1b:
					Camera.setPivot(data[i][1],data[i][2]);
				default:
					ents[i]=new Entity(data[i][0],findSize(data[i][0]));
					break;
				case 0x31:
					ents[i]=new ActorPart(data[i][0],findSize(data[i][0]));
					break;
				case 0x30:
					ents[i]=new MarkerPart(data[i][0],findSize(data[i][0]));
					break;
				case 0x39:
					ents[i]=new SparkleEffect(data[i][0],findSize(data[i][0]));
					break;
			}
			// Cells are 120 units and x and z land on cell centres: x byte 2 gives 300, z byte 2
			// gives -300, height byte 16 shifts to 2 and gives 240, and fourth byte 4 gives 128.
			ents[i].setTransform(data[i][1]*120.0f+60.0f,(data[i][3]>>3)*120.0f,-data[i][2]*120.0f-60.0f,data[i][4]*32.0f);
			ents[i].effect=effect;
		}
	}

	public final void render(Graphics3D g,FigureLayout fl,AffineTrans world_matrix,boolean drawShadow){
		try{
			for(int i=0;i<ents.length;i++){
				ents[i].render(g,fl,world_matrix);
			}
			// advance runs before flush so the body matrix is current when renderBody draws after
			// it.
			if (aiming){
				advance();
			}
			g.flush();
			renderBody(g,fl,world_matrix);
			if (aiming){
				renderTrail(g,fl,world_matrix);
			}
			if (drawShadow){
				renderShadow(g,fl,world_matrix);
			}
		}catch(Exception e){}
	}

	private final void renderTrail(Graphics3D g,FigureLayout fl,AffineTrans world_matrix){
		try{
			fl.setAffineTrans(world_matrix);

 			float cx=(float)Math.cos(heading);
			float cz=-(float)Math.sin(heading);
			for (int r=1;r<9;r++){
				// The offset cycles 0 to 74 every 750 ms, so markers creep outward and wrap every
				// 75 units; with m 0 the first marker is 75 units ahead.
				int m=(int) ((System.currentTimeMillis()/10)%75);
				float ax=ballX+cx*(r*75+m);
				float ay;
				float az=ballZ+cz*(r*75+m);
				ay=StageView.getHeightAt(ax,az)+30;
				// Stops at the first marker whose terrain height is 0.1 or less, so the trail ends
				// where the ground drops away.
				if (ay>30.1f){
					trailDeco.setPosition((int)ax,(int)ay,(int)az);
					trailDeco.draw(g,fl);
				}else{
					break;
				}
			}
		}catch(Exception e){}
	}

	public static Texture loadTexture(){
		if (decoTex==null){
			try{
				decoTex = new Texture("/64",true);
			}catch(IOException ioe){
			}
		}
		return decoTex;
	}

	private final void renderShadow(Graphics3D g,FigureLayout fl,AffineTrans world_matrix){
		work.mul(world_matrix,matrix_shadow);
		fl.setAffineTrans(work);
		// m13 holds the truncated terrain height, so the shadow figure is skipped at height 1 or
		// lower while the front sprite is still drawn.
		if (matrix_shadow.m13>1){
			g.renderFigure(avatarShadow, 0, 0, fl, effect);
		}
		fl.setAffineTrans(world_matrix);
		frontDeco.draw(g,fl);
	}

	private boolean bit=false;
	private final void advance(){
		prev_x=ballX;
		prev_y=ballY;
		prev_z=ballZ;
		// Because bit flips on each call, ang alternates between heading+4.1887903 and
		// heading+5.2359879.
		ang=heading+4.1887903f;
		bit=!bit;
		if (bit){
			ang+=1.0471976f;
		}
		try{
			// Builds translate(ball) * rotateY(heading) * translate(-50, 0, -150), placing the
			// body at that fixed offset in the ball's rotated frame.
			matrix_body.setIdentity();

			float bx=(float)Math.cos(heading+1.5707964f);
			float bz=(float)Math.sin(heading+1.5707964f);
			work.setIdentity();
			work.m03=(int)ballX;
			work.m13=(int)ballY;
			work.m23=(int)ballZ;

			work2.setIdentity();
			// 4096 angle units per full turn
			work2.rotationY((int)(heading*651.8986f));
			work.mul(work2);

			work2.setIdentity();
			work2.m03=-50;
			work2.m23=-150;
			matrix_body.mul(work,work2);
		}catch(Exception e){}
	}

	private final void renderBody(Graphics3D g,FigureLayout fl,AffineTrans world_matrix){
		if (avatarBody==null){
			return;
		}
		// Applied right to left: the fixed X rotation, then the body placement, then the world
		// view.
		work.mul(matrix_body,matrix3d);
		work2.mul(world_matrix,work);
		fl.setAffineTrans(work2);
		// Example: phase 3 selects frame 6000.
		avatarBody.setPosture(action_body, 0, this.phase*2000);
		g.renderFigure(avatarBody, 0, 0, fl, effect);
	}
}
