/*
 * Builds the editor's control strip and keeps it in step with the editor's UIPanel. A row of mode
 * buttons chooses which card of a CardLayout options panel is shown: Draw, Grid, Camera or File.
 * setUIEvent receives UIPanel constants, switches the card and forwards the mode or sub-mode to
 * the UIPanel. action routes button, checkbox and text field events by the current UI mode and the
 * widget's label or identity, and clamps numeric input before passing it on. The notify methods
 * copy camera, grid and colour state back into the widgets.
 */
package v3d.editor;

import java.awt.Button;
import java.awt.CardLayout;
import java.awt.Checkbox;
import java.awt.Color;
import java.awt.Container;
import java.awt.Event;
import java.awt.FlowLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;

/**
*     Controls panel
**/
class UIControls extends Panel3D {
	Editor editor;
	/**
	 * CardLayout cards are added under the names "Draw", "Grid", "Camera" and "File", and
	 * setUIEvent shows them by the same strings, so both places must match.
	 */
	Panel optionsPanel;
	ColorPicker colorPicker;
	/**
	 * The text fields are matched by identity in action to tell which one fired, and
	 * notifyGridChange and notifyFOVChange overwrite their text.
	 */
	TextField gridStepSize;
	TextField gridSize;
	TextField cameraFOV;
	Checkbox gridStep;
	Checkbox gridSnap;
	Checkbox gridHide;
	
	/**
	 * editor.getFileIO() must already return a component here, because the File card embeds its
	 * GUI during construction.
	 */
	public UIControls(Editor editor) {
		this.editor = editor;
		this.setLayout(new FlowLayout(FlowLayout.LEFT, 2,2));
		this.setBackground(Color.lightGray);
		
		// Control type panel
		Container controlTypePanel = new Panel3D();
		controlTypePanel.setLayout(new FlowLayout(FlowLayout.LEFT, 1,1));
		// Each label is paired with a UIPanel constant, and setUIEvent switches on those
		// constants.
		SwitchPanel typePanel = new SwitchPanel(this);
		typePanel.add("Draw", UIPanel.DRAW);
		typePanel.add("Grid", UIPanel.GRID);
		typePanel.add("Camera", UIPanel.CAMERA);		
		typePanel.add("File", UIPanel.FILE);		
		controlTypePanel.add(typePanel);
		
		this.optionsPanel = new Panel();
		// CardLayout shows the first card added, "Draw", until setUIEvent selects another.
		optionsPanel.setLayout(new CardLayout());
		
		// Drawing controls
		Container drawControls = new Panel3D();
		drawControls.setLayout(new FlowLayout(FlowLayout.LEFT, 1,1));
		SwitchPanel drawPanel = new SwitchPanel(this);
		drawPanel.add("Freehand", UIPanel.DRAW_FREEHAND);
		drawPanel.add("Line", UIPanel.DRAW_LINE);
		drawPanel.add("Eraser", UIPanel.DRAW_ERASER);
		drawControls.add(drawPanel);
		// notifyColorChange only reacts when the notifying picker is this instance.
		this.colorPicker = new ColorPicker(this, 80, 21);
		drawControls.add(colorPicker);
		
		// Undo and redo
		Container undoAndRedo = new Panel();
		undoAndRedo.setLayout(new FlowLayout(FlowLayout.LEFT, 5,3));
		// action matches "Undo", "Redo" and "History" by label text, so renaming them breaks their
		// handling.
		undoAndRedo.add(new Button("Undo"));
		undoAndRedo.add(new Button("Redo"));
		undoAndRedo.add(new Checkbox("History"));
		drawControls.add(undoAndRedo);

		optionsPanel.add("Draw", drawControls);

		// Grid controls
		Container gridControls = new Panel3D();
		gridControls.setLayout(new FlowLayout(FlowLayout.LEFT, 1,1));
		SwitchPanel gridPanel = new SwitchPanel(this);
		gridPanel.add("Move", UIPanel.GRID_MOVE);
		gridPanel.add("Push/Roll", UIPanel.GRID_PUSHROLL);
		gridPanel.add("Rotate", UIPanel.GRID_ROTATE);
		gridPanel.add("Bend", UIPanel.GRID_BEND);
		gridControls.add(gridPanel);
		Container gridControlRow1 = new Panel();
		gridControlRow1.setLayout(new FlowLayout(FlowLayout.LEFT, 3,3));
		Container gridStepPanel = new Panel();
		gridStepPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0,0));
		// The label includes the colon because action compares against "Step:" exactly.
		this.gridStep = new Checkbox("Step:");
		gridStepPanel.add(gridStep);
		gridControlRow1.add(gridStepPanel);
		// The grid fields start at "1" and are replaced once notifyGridChange runs.
		this.gridStepSize = new TextField("1");
		gridStepPanel.add(gridStepSize);
		gridStepPanel.add(new Label("Size:", Label.RIGHT));
		gridStepPanel.add(new SpacePanel(3,10));
		this.gridSize = new TextField("1");
		gridStepPanel.add(gridSize);
		gridStepPanel.add(new SpacePanel(7,10));
		this.gridSnap = new Checkbox("Snap");
		gridStepPanel.add(gridSnap);
		this.gridHide = new Checkbox("Hide");
		gridStepPanel.add(gridHide);
		// "Reset" is handled in action only while the UI mode is GRID.
		gridStepPanel.add(new Button("Reset"));
		gridControlRow1.add(gridStepPanel);
		gridControls.add(gridControlRow1);
		optionsPanel.add("Grid", gridControls);

		// Camera controls
		Container cameraControls = new Panel3D();
		cameraControls.setLayout(new FlowLayout(FlowLayout.LEFT, 1,1));
		SwitchPanel cameraPanel = new SwitchPanel(this);
		cameraPanel.add("Move", UIPanel.CAMERA_MOVE);
		cameraPanel.add("Pan/Tilt", UIPanel.CAMERA_PANTILT);
		cameraPanel.add("Rotate", UIPanel.CAMERA_ROTATE);
		cameraPanel.add("Dolly/Roll", UIPanel.CAMERA_DOLLYROLL);
		cameraPanel.add("Zoom", UIPanel.CAMERA_ZOOM);
		cameraControls.add(cameraPanel);
		Container cameraControlRow1 = new Panel();
		cameraControlRow1.setLayout(new FlowLayout(FlowLayout.LEFT, 3,3));
		cameraControlRow1.add(new Label("FOV:", Label.RIGHT));
		this.cameraFOV = new TextField("60");
		cameraControlRow1.add(cameraFOV);
		cameraControls.add(cameraControlRow1);
		optionsPanel.add("Camera", cameraControls);

		// File controls
		Container fileControls = new Panel3D();
		fileControls.setLayout(new FlowLayout(FlowLayout.LEFT, 1,1));
		Container fileControlRow1 = new Panel();
		fileControlRow1.setLayout(new FlowLayout(FlowLayout.LEFT, 4,4));
		fileControlRow1.add(new Button("New"));
		fileControls.add(fileControlRow1);
		// The file IO component is placed in the File card below the "New" button row.
		fileControls.add(this.editor.getFileIO().getGUI());
		optionsPanel.add("File", fileControls);

		// The mode row is added before the options panel, so FlowLayout places it first.
		this.add(controlTypePanel);
		this.add(optionsPanel);
	}
	
	/** Mouse and tab events from the UI **/
	public void setUIEvent(int event) {
		UIPanel ui = editor.getUI();
		
		// 0-3: control types, 4-6: draw modes, 7-10: grid modes, 11-15: camera modes
		switch (event) {
		case UIPanel.DRAW:
			((CardLayout)optionsPanel.getLayout()).show(optionsPanel, "Draw");
			editor.showUI();
			ui.setUIMode(event);
			break;
		case UIPanel.GRID:
			((CardLayout)optionsPanel.getLayout()).show(optionsPanel, "Grid");
			editor.showUI();
			ui.setUIMode(event);
			break;
		case UIPanel.CAMERA:
			((CardLayout)optionsPanel.getLayout()).show(optionsPanel, "Camera");
			editor.showUI();
			ui.setUIMode(event);
			break;
		// Unlike the other three card types, File calls showMessages instead of showUI.
		case UIPanel.FILE:
			((CardLayout)optionsPanel.getLayout()).show(optionsPanel, "File");
			editor.showMessages();
			ui.setUIMode(event);
			break;
		// Sub-mode events only forward the mode; the visible card is unchanged. Values that match
		// no case fall through the switch and are ignored.
		case UIPanel.DRAW_FREEHAND:
			ui.setDrawMode(event);
			break;
		case UIPanel.DRAW_LINE:
			ui.setDrawMode(event);
			break;
		case UIPanel.DRAW_ERASER:
			ui.setDrawMode(event);
			break;
		case UIPanel.GRID_MOVE:
			ui.setGridMode(event);
			break;
		case UIPanel.GRID_PUSHROLL:
			ui.setGridMode(event);
			break;
		case UIPanel.GRID_ROTATE:
			ui.setGridMode(event);
			break;
		case UIPanel.GRID_BEND:
			ui.setGridMode(event);
			break;
		case UIPanel.CAMERA_MOVE:
			ui.setCameraMode(event);
			break;
		case UIPanel.CAMERA_PANTILT:
			ui.setCameraMode(event);
			break;
		case UIPanel.CAMERA_ROTATE:
			ui.setCameraMode(event);
			break;
		case UIPanel.CAMERA_DOLLYROLL:
			ui.setCameraMode(event);
			break;
		case UIPanel.CAMERA_ZOOM:
			ui.setCameraMode(event);
			break;
		}
	}
	
	/** Notify that colour has changed on one of the ColorPickers **/
	public void notifyColorChange(ColorPicker s) {
		UIPanel ui = editor.getUI();
		
		// Colour changes from any other picker are ignored.
		if (s == this.colorPicker) {
			// In history view the picked colour replaces the history colour; otherwise it replaces
			// the drawing colour.
			if (ui.isHistoryView())
				ui.setCurrentHistoryColor(s.getCurrentColor());
			else
				ui.setCurrentDrawingColor(s.getCurrentColor());
		}
	}

	/** Notify the camera FOV has changed **/
	public void notifyFOVChange(Camera camera) {
		// Text field - set to camera FOV
		Float fov = new Float(camera.getFov());
		// Float.toString always shows a decimal part, so a FOV of 60 appears as "60.0".
		cameraFOV.setText(fov.toString());
		this.repaint();
	}

	/**  Notify the grid settings (size, step size, ...) has changed  **/
	public void notifyGridChange(Grid grid) {
		// Grid size text field - set to grid size
		Float size = new Float(grid.getSize());
		gridSize.setText(size.toString());

		// Grid step size text field - set to grid step size
		Float scale = new Float(grid.getStepSize());
		gridStepSize.setText(scale.toString());

		// Grid step check box - set to grid stepping
		gridStep.setState(grid.getStepping());
		
		// Grid snap check box - set to grid snapping
		gridSnap.setState(grid.getSnapping());
		
		this.repaint();
	}
	
	/** Implementation of action events **/
	public boolean action(Event event, Object o) {
		UIPanel ui = editor.getUI();

		// Buttons
		if (event.target instanceof Button) {
			// For AWT 1.0 button actions the argument is the button's label string.
			String label = (String) o;			
			// Buttons are told apart by current mode plus label, so a label only acts in the mode
			// whose card holds it.
			if (ui.getUIMode() == UIPanel.DRAW) {
				if (label.equals("Undo")) ui.getScene().undoCommand();
				else if (label.equals("Redo")) ui.getScene().redoCommand();
			} else if (ui.getUIMode() == UIPanel.GRID) {
				if (label.equals("Reset")) ui.resetGrid();
				
			} else if (ui.getUIMode() == UIPanel.FILE) {
				if (label.equals("New")) {
					QuerySpawner qs = new QuerySpawner();
					// A result of 1 is treated as the Ok answer; any other result leaves the scene
					// untouched.
					int n = qs.doQuery("", 
						"Are you sure you want to delete your drawing and start a new one?", 
						"Ok", 
						"Cancel", null);
					if (n == 1) {
						// The scene is cleared first, then the editor is told a scene was loaded
						// so dependent views refresh.
						ui.getScene().reset();
						this.editor.notifySceneLoaded();
					}
				}
			}
		} 
		
		// Checkboxes
		else if (event.target instanceof Checkbox) {
			// Checkboxes are identified by label text, not by the stored fields.
			String label = ((Checkbox)event.target).getLabel();
			if (ui.getUIMode() == UIPanel.DRAW) {
				if (label.equals("History")) {
					// After toggling, the picker is set to the colour of the active view, matching
					// the target that notifyColorChange writes to.
					ui.setHistoryView(((Checkbox)event.target).getState());
					
					// Set the picked color to the history or drawing color
					if (ui.isHistoryView())
						this.colorPicker.setCurrentColor(ui.getCurrentHistoryColor());
					else
						this.colorPicker.setCurrentColor(ui.getCurrentDrawingColor());
				}
			}
				
			// A separate if rather than else-if, but the mode can match only one branch.
			if (ui.getUIMode() == UIPanel.GRID) {
				if (label.equals("Hide")) {
					// The checkbox state is inverted, so ticking Hide sets visibility to false.
					ui.setGridVisibility(!((Checkbox)event.target).getState());
				} else if (label.equals("Step:")) {
					ui.setGridStepping(((Checkbox)event.target).getState());
				} else if (label.equals("Snap")) {
					ui.setGridSnapping(((Checkbox)event.target).getState());
				}
			}
		}				
		
		// Text fields
		else if (event.target instanceof TextField) {
			if (ui.getUIMode() == UIPanel.GRID) {
				if (event.target == gridStepSize) {
					// Unparseable text becomes 0, which the clamp raises to 0.01; for example
					// "abc" gives 0.01 and "250" gives 100.
					Float s = null;  
					try { s = new Float(((TextField)event.target).getText()); } 
					catch (NumberFormatException e) { s = new Float(0); }
					float f = s.floatValue();
					if (f < 0.01f) f = 0.01f;
					else if (f > 100f) f = 100f;
					
					ui.setGridStepSize(f);
					
					// The clamped value is written back, so typing "0" leaves "0.01" in the field.
					Float fNew = new Float(f);
					((TextField)event.target).setText(fNew.toString());
					
				} else if (event.target == gridSize) {
					Float s = null;  
					try { s = new Float(((TextField)event.target).getText()); } 
					catch (NumberFormatException e) { s = new Float(10f); }
					float f = s.floatValue();
					if (f < 0.1f) f = 0.1f;
					else if (f > 100f) f = 100f;
					
					ui.setGridSize(f);
					
					Float fNew = new Float(f);
					((TextField)event.target).setText(fNew.toString());
				}

			} else if (ui.getUIMode() == UIPanel.CAMERA) {
				if (event.target == cameraFOV) {
					Float fov = null;  
					try { fov = new Float(((TextField)event.target).getText()); } 
					catch (NumberFormatException e) { fov = new Float(0); }
					float f = fov.floatValue();
					if (f < 5f) f = 5f;
					else if (f > 170f) f = 170;
					
					ui.setFov(f);
					
					Float fNew = new Float(f);
					((TextField)event.target).setText(fNew.toString());
					
				}
			}
		}
				
		// Every action is reported as handled, including ones no branch matched, so AWT does not
		// pass it on to the parent container.
		return true;
	}
}
