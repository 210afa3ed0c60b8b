/*
 * An AWT panel that turns mouse and key input into edits of a Scene. In DRAW mode it casts a
 * camera ray through the pointer onto the grid and adds, stretches or erases lines there; in GRID
 * and CAMERA modes drag deltas move, turn or bend the grid or the camera. The first layout must
 * run before anything else, since it creates the off-screen buffer and the scene that the
 * handlers, most setters and paint use. A thread started by start calls repaint every 50 ms. Key
 * presses, and DRAW and GRID presses through to release, are bracketed by scene.startCommand and
 * endCommand.
 */
package v3d.editor;

import java.awt.Color;
import java.awt.Event;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Panel;

/*
 *
 * AWT panel for usual applications.
 *
 */

class UIPanel extends Panel implements Runnable{

    //* Constructors & initialization

    static public final int DRAW=0, GRID=1, CAMERA=2, FILE=3;
    /**
     * Sub-mode values continue the numbering from 4 to 15, so every mode constant is distinct and
     * a setter rejects a value from another group, e.g. setDrawMode(GRID_MOVE) throws.
     */
    static public final int DRAW_FREEHAND=4, DRAW_LINE=5, DRAW_ERASER=6;
    static public final int GRID_MOVE=7, GRID_PUSHROLL=8, GRID_ROTATE=9, GRID_BEND=10;
    static public final int CAMERA_MOVE = 11, CAMERA_PANTILT=12, CAMERA_ROTATE=13, CAMERA_DOLLYROLL=14, CAMERA_ZOOM=15;

    /**
     * The top-level mode plus a remembered sub-mode for each tool, so switching back to a tool
     * keeps its last sub-mode.
     */
    int mode = DRAW, drawMode=DRAW_FREEHAND, gridMode=GRID_MOVE, cameraMode=CAMERA_MOVE;
    int currentDrawingColor = 0;
    float eraserSize = 10f;
	/**
	 * When true, paint draws scene.renderHistory instead of scene.render.
	 */
	boolean historyView = false;

    public UIPanel(Editor editor) {
        setBackground(Color.white);
        prevPnt=new Vector3D();
        prevHit=false;
        drawState=false;
        this.editor=editor;
    }

	//* UI mode controlling

    public void setUIMode(int mode) {
        // Only the four top-level values are accepted; anything else throws
        // IllegalArgumentException and leaves the mode unchanged.
        switch (mode) {
            case DRAW:
            case GRID:
            case CAMERA:
            case FILE:
                this.mode=mode;
                break;
            default:throw new IllegalArgumentException();
        }
    }

    public void setDrawMode(int mode) {
        switch (mode) {
            case DRAW_FREEHAND:
            case DRAW_LINE:
            case DRAW_ERASER:
                drawMode=mode;
                break;
            default:throw new IllegalArgumentException();
        }
    }

    public void setGridMode(int mode) {
        switch (mode) {
            case GRID_MOVE:
            case GRID_PUSHROLL:
            case GRID_ROTATE:
            case GRID_BEND:
                gridMode=mode;
                break;
            default:throw new IllegalArgumentException();
        }
    }

    public void setGridVisibility(boolean visible) {
        // Like the other grid setters, this forwards to the scene, which is null until the first
        // layout, so an earlier call throws NullPointerException.
        if (visible) scene.showGrid();
        else scene.hideGrid();
    }

	public void setGridStepping(boolean stepping) {
		scene.grid.setStepping(stepping);
	}

	public void setGridStepSize(float stepSize) {
		scene.grid.setStepSize(stepSize);
	}

	public void setGridSnapping(boolean snapping) {
		scene.grid.setSnapping(snapping);
	}

	public void setGridSize(float gridSize) {
		scene.grid.setSize(gridSize);		
	}

	public void resetGrid() {
		scene.grid.reset();
        // The editor's controls are told about the reset grid, as zoom tells them about a new
        // field of view.
        editor.getControls().notifyGridChange(scene.grid);
	}
    
	public void setCameraMode(int mode) {
        switch (mode) {
            case CAMERA_MOVE:
            case CAMERA_PANTILT:
            case CAMERA_ROTATE:
            case CAMERA_DOLLYROLL:
            case CAMERA_ZOOM:
                cameraMode=mode;
                break;
            default:throw new IllegalArgumentException();
        }
    }

	public void setCurrentDrawingColor(int c) {
		currentDrawingColor=c;
	}

	/**
	 * The history color lives in scene.history, unlike the drawing color, which this panel stores
	 * itself.
	 */
	public void setCurrentHistoryColor(int c) {
		scene.history.setCurrentColor(c);
	}

	public int getCurrentDrawingColor() {
		return currentDrawingColor;
	}

	public int getCurrentHistoryColor() {
		return scene.history.getCurrentColor();
	}

	public int getUIMode() {
		return mode;
	}
	
	public Scene getScene() {
		return scene;
	}

	public void setHistoryView(boolean view) {
		historyView=view;
	}

	public boolean isHistoryView() {
		return historyView;
	}
	
	//### Input handling

    public boolean handleEvent(Event e) {
        // Returning true marks an event as handled; ids not listed fall through to return false,
        // so AWT's 1.0 event model passes them on.
        switch (e.id) {
            case Event.WINDOW_DESTROY:
                // Closing the window ends the whole program, so the return after it is never
                // reached.
                System.exit(0);
                return true;
            case Event.KEY_PRESS:
                switch(e.key) {
                    // Each key applies one fixed step of keySpeed (10) to the grid inside its own
                    // startCommand/endCommand pair, passing true where mouse drags pass false.
                    // Other keys are ignored but still reported as handled.
                    case '1':scene.startCommand();scene.grid.bendX(keySpeed,true);scene.endCommand();break;
                    case '2':scene.startCommand();scene.grid.bendX(-keySpeed,true);scene.endCommand();break;
                    case '3':scene.startCommand();scene.grid.bendZ(keySpeed,true);scene.endCommand();break;
                    case '4':scene.startCommand();scene.grid.bendZ(-keySpeed,true);scene.endCommand();break;
                    case 'q':scene.startCommand();scene.grid.move(new Vector3D(0f,0f,keySpeed),true);scene.endCommand();break;
                    case 'e':scene.startCommand();scene.grid.move(new Vector3D(0f,0f,-keySpeed),true);scene.endCommand();break;
                    case 'w':scene.startCommand();scene.grid.move(new Vector3D(0f,keySpeed,0f),true);scene.endCommand();break;
                    case 's':scene.startCommand();scene.grid.move(new Vector3D(0f,-keySpeed,0f),true);scene.endCommand();break;
                    case 'a':scene.startCommand();scene.grid.move(new Vector3D(-keySpeed,0f,0f),true);scene.endCommand();break;
                    case 'd':scene.startCommand();scene.grid.move(new Vector3D(keySpeed,0f,0f),true);scene.endCommand();break;
                    case 'r':scene.startCommand();scene.grid.rotateZ(keySpeed,true);scene.endCommand();break;
                    case 'y':scene.startCommand();scene.grid.rotateZ(-keySpeed,true);scene.endCommand();break;
                    case 't':scene.startCommand();scene.grid.rotateX(keySpeed,true);scene.endCommand();break;
                    case 'g':scene.startCommand();scene.grid.rotateX(-keySpeed,true);scene.endCommand();break;
                    case 'f':scene.startCommand();scene.grid.rotateY(keySpeed,true);scene.endCommand();break;
                    case 'h':scene.startCommand();scene.grid.rotateY(-keySpeed,true);scene.endCommand();break;
                }
                return true;
            case Event.KEY_RELEASE:
                // Releasing any key resets the grid's step cumulation, as press and release do in
                // GRID mode.
                scene.grid.resetStepCumulation();
                return true;
            case Event.KEY_ACTION:
                return true;
            case Event.KEY_ACTION_RELEASE:
                return true;
            case Event.MOUSE_DRAG:
                {
                    // Pixel movement since the last drag or press; prevX and prevY are updated at
                    // the end, so each drag sees only its own delta. Press at (100,50), then drag
                    // to (104,47), gives xdiff 4 and ydiff -3.
                    int xdiff=e.x-prevX,ydiff=e.y-prevY;
                    switch (mode) {
                        case DRAW:
                            {
                                // When the ray misses the grid, the drag does nothing in DRAW mode
                                // and the stroke state is kept for the next hit.
                                LineSegment ls=scene.cam.getRay(e.x,e.y);
                                Vector3D hitPnt=new Vector3D();
                                boolean hit=scene.grid.getIntersection(ls,hitPnt);
                                if (hit) {
                                    switch (drawMode) {
                                        // drawState means prevPnt holds a start on the grid;
                                        // prevHit means this stroke already made a segment. The
                                        // first segment joins prevPnt to the hit, later ones
                                        // continue from the previous end, so the stroke is one
                                        // chain. After a press that missed, the first hit only
                                        // sets the start point.
                                        case DRAW_FREEHAND:
                                            if (drawState) {
                                                if (!prevPnt.isEqual(hitPnt)) {
                                                    if (!prevHit) {
                                                        scene.lineset.line(prevPnt,hitPnt,currentDrawingColor);
                                                    } else {
                                                        if (!prevPnt.isEqual(hitPnt)) scene.lineset.lineFromPreviousEnd(hitPnt,currentDrawingColor);
                                                    }
                                                    prevHit=true;
                                                }
                                            } else drawState=true;
                                            // prevPnt advances to the latest hit even when no
                                            // segment was added.
                                            prevPnt.copy(hitPnt);
                                            break;
                                        // The first moving drag creates a line and keeps its index
                                        // in currentLine; later drags only move that line's end,
                                        // so the start stays at the first point while the end
                                        // follows the pointer.
                                        case DRAW_LINE:
                                            if (drawState) {
                                                if (!prevPnt.isEqual(hitPnt)) {
                                                    if (!prevHit) {
                                                        currentLine=scene.lineset.line(prevPnt,hitPnt,currentDrawingColor);
                                                    } else {
                                                        scene.lineset.changeLineEnd(currentLine,hitPnt);
                                                    }
                                                    prevHit=true;
                                                }
                                            } else drawState=true;
                                            prevPnt.copy(hitPnt);
                                            break;
                                        case DRAW_ERASER:
                                            // The eraser acts at every hit point and ignores
                                            // drawState and prevPnt.
                                            scene.lineset.erase(hitPnt,eraserSize);
                                            break;
                                    }
                                }
                            }
                            break;
                        case GRID:
                            switch (gridMode) {
                                case GRID_MOVE:
                                    // Screen y grows downward, so ydiff is negated to make an
                                    // upward drag a positive y move; scene.cam is passed along
                                    // with the delta.
                                    scene.grid.move(new Vector3D(xdiff,-ydiff,0f),scene.cam,false);
                                    break;
                                case GRID_PUSHROLL:
                                    // The larger drag component picks the action, here and in the
                                    // branches below: xdiff 5 with ydiff -2 gives |5|>|2|, so the
                                    // grid rolls by 5. On a tie the vertical branch runs.
                                    if (Math.abs(xdiff)>Math.abs(ydiff)) scene.grid.rotateZ(xdiff,scene.cam,false);
                                    else scene.grid.move(new Vector3D(0f,0f,-ydiff),scene.cam,false);
                                    break;
                                case GRID_ROTATE:
                                    if (Math.abs(xdiff)>Math.abs(ydiff)) scene.grid.rotateY(-xdiff,scene.cam,false);
                                    else scene.grid.rotateX(-ydiff,scene.cam,false);
                                    break;
                                case GRID_BEND:
                                    if (Math.abs(xdiff)>Math.abs(ydiff)) scene.grid.bendZ(-xdiff,false);
                                    else scene.grid.bendX(-ydiff,false);
                                    break;
                            }
                            break;
                        case CAMERA:
                            switch (cameraMode) {
                                case CAMERA_MOVE:
                                    // The camera moves by half the pixel delta, opposite in x: a
                                    // drag of (10,4) moves it by (-5,2,0).
                                    scene.cam.move(new Vector3D(-0.5f*xdiff,0.5f*ydiff,0f));
                                    break;
                                case CAMERA_ROTATE:
                                    // Rotation scales pixels by 0.005, so 20 pixels right gives
                                    // rotateY(0.1), while dolly moves by the raw ydiff.
                                    if (Math.abs(xdiff)>Math.abs(ydiff)) scene.cam.rotateY(xdiff*0.005f);
                                    else scene.cam.rotateX(ydiff*0.005f);
                                    break;
                                case CAMERA_DOLLYROLL:
                                    if (Math.abs(xdiff)>Math.abs(ydiff)) scene.cam.roll(-xdiff*0.005f);
                                    else scene.cam.move(new Vector3D(0f,0f,ydiff));
                                    break;
                                case CAMERA_PANTILT:
                                    // Pan and tilt use a finer 0.001 factor than rotate and roll.
                                    if (Math.abs(xdiff)>Math.abs(ydiff)) scene.cam.pan(-xdiff*0.001f);
                                    else scene.cam.tilt(-ydiff*0.001f);
                                    break;
                                case CAMERA_ZOOM:
                                    // Zoom follows vertical movement only: ydiff 10 zooms by 1.0.
                                    scene.cam.zoom(ydiff*0.1f);
                                    editor.getControls().notifyFOVChange(scene.cam);
                                    break;
                            }
                            break;
                        default:break;
                    }
                    // Recorded after every drag, in any mode, so the next delta is measured from
                    // here.
                    prevX=e.x;
                    prevY=e.y;
                }
                return true;
            case Event.MOUSE_DOWN:
                switch (mode) {
                    case DRAW:
                        {
                            // Opens the command that the MOUSE_UP branch for DRAW mode closes;
                            // line edits made during the drag fall between the two.
                            scene.startCommand();
                            LineSegment ls=scene.cam.getRay(e.x,e.y);
                            Vector3D hitPnt=new Vector3D();
                            boolean hit=scene.grid.getIntersection(ls,hitPnt);
                            // The eraser acts on the press point too, not only on later drags.
                            if (hit) if (drawMode==DRAW_ERASER) scene.lineset.erase(hitPnt,eraserSize);
                            // A new stroke starts with no segment, and with a start point only if
                            // the press hit the grid; prevPnt is copied even on a miss, but
                            // drawState false keeps it from being used.
                            prevHit=false;
                            drawState=hit;
                            prevPnt.copy(hitPnt);
                        }
                        break;
                    case GRID:
						// All grid changes of one drag fall inside a single command from press to
						// release.
						scene.startCommand();
						scene.grid.resetStepCumulation();
                        break;
                }
                // Stored in every mode so the first drag's delta starts from the press point.
                prevX=e.x;
                prevY=e.y;
                return true;
            case Event.MOUSE_UP:
                switch (mode) {
                    case DRAW:
                        {
                            // Release adds the last stretch up to the release point; if no drag
                            // made a segment, the line from the start point is created here.
                            LineSegment ls=scene.cam.getRay(e.x,e.y);
                            Vector3D hitPnt=new Vector3D();
                            boolean hit=scene.grid.getIntersection(ls,hitPnt);
                            if (hit) {
                                switch (drawMode) {
                                    case DRAW_FREEHAND:
                                        if (drawState && !prevPnt.isEqual(hitPnt)) {
                                            if (!prevHit) {
                                                scene.lineset.line(prevPnt,hitPnt,currentDrawingColor);
                                            } else {
                                                scene.lineset.lineFromPreviousEnd(hitPnt,currentDrawingColor);
                                            }
                                        }
                                        break;
                                    case DRAW_LINE:
                                        if (drawState && !prevPnt.isEqual(hitPnt)) {
                                            if (!prevHit) {
                                                scene.lineset.line(prevPnt,hitPnt,currentDrawingColor);
                                            } else {
                                                scene.lineset.changeLineEnd(currentLine,hitPnt);
                                            }
                                        }
                                        break;
                                }
                            }
                            // endCommand runs whether or not the release hit the grid, so it pairs
                            // with the startCommand of the press.
                            scene.endCommand();
                        }
                        break;
                    case GRID:
						scene.grid.resetStepCumulation();
                        scene.endCommand();
                        break;
                }
                // Stroke state is cleared in every mode so the next press starts a new stroke.
                drawState=false;
                prevHit=false;
                return true;
        }
        return false;
    }

	public void setFov(float fieldOfView) {
		scene.cam.setFov(fieldOfView);
	}

    public void update(Graphics g) {
        // AWT's default update clears the panel before painting; calling paint directly skips
        // that, since paint fills the whole buffer and copies it over in one drawImage, avoiding
        // flicker.
        paint(g);
    }

    public void paint(Graphics g) {
        // The buffer comes from layout, so painting before the first layout throws
        // NullPointerException.
        gDoubleBuffer.setColor(Color.white);
        gDoubleBuffer.fillRect(0,0,size().width, size().height);
	    if (historyView) scene.renderHistory(gDoubleBuffer);
        else scene.render(gDoubleBuffer);
        g.drawImage(imageDoubleBuffer,0,0,null);
    }

    public void layout() {
        // layout builds the buffer, and the scene the first time it runs: scene is null until then,
        // and every handler and setter needs it. Later calls keep the scene and size its camera
        // to the panel.
        if(gDoubleBuffer!=null) gDoubleBuffer.dispose();
        // A new buffer at the panel's current size is made on every layout, after the old Graphics
        // is disposed.
        imageDoubleBuffer=createImage(size().width, size().height);
        gDoubleBuffer=imageDoubleBuffer.getGraphics();
        gDoubleBuffer.setColor(Color.white);
        gDoubleBuffer.fillRect(0,0,size().width, size().height);
        // Rendering settings belong to a Graphics, so each new buffer is configured again.
        configRendering(gDoubleBuffer);
        if(scene==null) scene=new Scene(size().width,size().height);
        else scene.cam.setView(size().width,size().height,scene.cam.getFov(),scene.cam.minZ,scene.cam.maxZ);
    }

    public void start() {
        // Only one repaint thread runs; a second start while one exists does nothing.
        if(engine==null) {
            engine=new Thread(this);
            engine.start();
        }
    }

    public void stop() {
        if(engine!=null && engine.isAlive()) {
            engine.stop();
        }
        engine=null;
    }

    public void run() {
        while (true) {
            try {
                // Requests a redraw about 20 times a second and runs the garbage collector on each
                // pass.
                repaint();
                System.gc();
                Thread.sleep(50);
            }
            catch(InterruptedException e) {
                stop();
            }
        }
    }

	public byte[] getThumbnailTGA(int downScale) {
		// Width and height are rounded down to a multiple of downScale. For example, 205 with
		// downScale 4 gives 204. A downScale of 0 throws ArithmeticException.
		int width=size().width/downScale*downScale,height=size().height/downScale*downScale;
		// The thumbnail copies the buffer as last painted rather than rendering the scene again;
		// downScale is handed to TGAEncoder with it.
		Image thumbnail=createImage(width,height);
		Graphics gt=thumbnail.getGraphics();
		gt.setColor(Color.white);
		gt.fillRect(0,0,width,height);
		gt.drawImage(imageDoubleBuffer,0,0,null);
		gt.dispose();
		TGAEncoder tgaenc=new TGAEncoder(thumbnail,downScale);
		return tgaenc.getTGA();
	}

    //* Private section

    Image imageDoubleBuffer;
    Graphics gDoubleBuffer;
    /**
     * Last mouse position, used for drag deltas.
     */
    int prevX,prevY;
    /**
     * True once the current stroke has a start point on the grid.
     */
    boolean drawState;
	/**
	 * True once the current stroke has made a segment, so later points extend it instead of
	 * starting a new line.
	 */
	boolean prevHit;
	/**
	 * Last grid hit of the current stroke; updated with copy rather than replaced.
	 */
	Vector3D prevPnt;
    /**
     * Index returned by lineset.line for the line stretched in DRAW_LINE mode.
     */
    int currentLine;
    /**
     * Created by the first layout; null before that.
     */
    Scene scene;
	Editor editor;
	/**
	 * Repaint thread; null when stopped.
	 */
	Thread engine=null;
	/**
	 * Step size of each key press in handleEvent.
	 */
	float keySpeed=10f;

	/// Conditional configuration (Java 1.2 vs 1.1 rendering choice)

	void configRendering(Graphics g) {
		boolean java2D=false;
		RenderingSettings rend=null;
		// test if it runs under java 1.2 or not
		try {
			// Java 2D is detected by whether this class loads, and the settings class is then
			// loaded by name, so the Java 2D one is never loaded on a runtime without it. Any
			// failure leaves the Graphics unconfigured.
			Class.forName("java.awt.geom.Point2D");
			java2D=true;
		} catch (Exception e) {}
 		try {
			if (java2D) rend=(RenderingSettings)Class.forName("v3d.editor.Java2DRenderingSettings").newInstance();
 			else rend=(RenderingSettings)Class.forName("v3d.editor.RenderingSettings").newInstance();
			rend.configRendering(g);
		} catch (Exception e) {}
	}

}
