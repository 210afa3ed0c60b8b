/*
 * Opens a fresh editor frame through Editor.main before each test. Each test drives the editor by
 * sending AWT events straight to the UI panel, the controls and the colour picker on the event
 * thread, then checks the scene's lines, vertices, grid, camera and history. Queries are answered
 * from the test thread by polling for a showing QueryPopup. Files go to a temporary folder and are
 * checked by reading their bytes or by loading them into a second editor; every frame opened is
 * stopped and disposed afterwards.
 */
package v3d.editor;

import static org.junit.Assert.*;

import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Container;
import java.awt.Event;
import java.awt.EventQueue;
import java.awt.Label;
import java.awt.TextField;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

/**
 * The desktop jobs, driven through the editor's own entry points, started by Editor.main.
 */
public class EditorTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	@Rule public Timeout timeout = Timeout.seconds(30);

	/**
	 * Every frame opened by open(), including second editors for load tests, so close() can stop
	 * and dispose all of them.
	 */
	List<Window> frames = new ArrayList<Window>();
	Editor editor;
	UIPanel ui;
	UIControls controls;
	ApplicationFileIO io;
	String dir;

	/**
	 * Lets test code throw checked exceptions from inside event-thread lambdas.
	 */
	interface Action { void run() throws Exception; }

	/** Runs on the event thread, where AWT runs the editor's handlers. */
	static void edt(Action a) throws Exception {
		// An exception thrown on the event thread is stored here and rethrown on the test thread,
		// so the failure reaches JUnit unwrapped.
		Exception[] failure = new Exception[1];
		EventQueue.invokeAndWait(() -> {
			try { a.run(); } catch (Exception e) { failure[0] = e; }
		});
		if (failure[0] != null) throw failure[0];
	}

	/** Starts the program through Editor.main and returns the editor of the frame it opens. */
	Editor open() throws Exception {
		Editor[] result = new Editor[1];
		edt(() -> {
			// The window list is taken before main runs, so the new ApplicationFrame is the one
			// absent from it; its first component is the editor.
			List<Window> before = Arrays.asList(Window.getWindows());
			Editor.main(new String[0]);
			for (Window w : Window.getWindows())
				if (w instanceof ApplicationFrame && !before.contains(w)) {
					frames.add(w);
					result[0] = (Editor) w.getComponent(0);
				}
		});
		return result[0];
	}

	@Before public void start() throws Exception {
		editor = open();
		ui = editor.getUI();
		controls = editor.getControls();
		io = (ApplicationFileIO) editor.getFileIO();
		dir = tmp.getRoot().getPath();
	}

	@After public void close() throws Exception {
		// An error query that a test did not expect would hold the event thread; it is answered.
		for (Window w : Window.getWindows())
			if (w instanceof QueryPopup && w.isShowing()) ((QueryPopup) w).action(new Event(new Button("Ok"), Event.ACTION_EVENT, "Ok"), "Ok");
		// Stops each editor before its frame is disposed.
		edt(() -> { for (Window w : frames) { ((Editor) ((Container) w).getComponent(0)).stop(); w.dispose(); } });
	}

	Scene scene() { return editor.getScene(); }
	/**
	 * Counts lines in use in the drawing's line buffer, not slots.
	 */
	int lines() { return scene().lineset.originalLines.lineCount; }

	void mouse(int id, int x, int y) throws Exception {
		// A bare event at panel coordinates, with no modifiers and no key.
		edt(() -> ui.handleEvent(new Event(ui, 0L, id, x, y, 0, 0)));
	}

	/** Presses at the first point, drags through the middle ones and releases at the last. */
	void drag(int... xy) throws Exception {
		mouse(Event.MOUSE_DOWN, xy[0], xy[1]);
		// The arguments are x,y pairs; with only two pairs there is no drag event at all.
		for (int i = 2; i < xy.length - 2; i += 2) mouse(Event.MOUSE_DRAG, xy[i], xy[i + 1]);
		mouse(Event.MOUSE_UP, xy[xy.length - 2], xy[xy.length - 1]);
	}

	void key(int key) throws Exception {
		edt(() -> ui.handleEvent(new Event(ui, 0L, Event.KEY_PRESS, 0, 0, key, 0)));
	}

	void tab(int event) throws Exception { edt(() -> controls.setUIEvent(event)); }

	/**
	 * Runs on the calling thread, so answer() can queue it without waiting; button() is the
	 * blocking form.
	 */
	void press(String label) { controls.action(new Event(new Button(label), Event.ACTION_EVENT, label), label); }

	void button(String label) throws Exception { edt(() -> press(label)); }

	void check(String label, boolean state) throws Exception {
		Checkbox box = new Checkbox(label, state);
		// A new Checkbox with the given label and state is the event's target; the state is also
		// passed as the argument.
		edt(() -> controls.action(new Event(box, Event.ACTION_EVENT, state), state));
	}

	void type(TextField field, String text) throws Exception {
		// The text is set before the action, because the controls read the field when handling the
		// event.
		edt(() -> { field.setText(text); controls.action(new Event(field, Event.ACTION_EVENT, text), text); });
	}

	Vector3D hit(int x, int y) {
		Vector3D v = new Vector3D();
		// Casts the camera ray through the screen point onto the grid; a miss fails the test
		// instead of returning an unset vector.
		assertTrue(scene().grid.getIntersection(scene().cam.getRay(x, y), v));
		return v;
	}

	Line line(int n) {
		LineBuffer lb = scene().lineset.originalLines;
		// A slot with nextEmptyIdx below zero is in use, so n counts used slots in slot order; it
		// returns null if there are fewer than n+1 lines.
		for (int i = 0; i < lb.bufferSize; i++) if (lb.lines[i].nextEmptyIdx < 0 && n-- == 0) return lb.lines[i];
		return null;
	}

	Vector3D vertex(int idx) { return scene().lineset.originalBuffer.vertices[idx].vec; }

	/** Starts an action that opens a query, answers it with the button and returns its question. */
	String answer(Action action, String reply) throws Exception {
		boolean[] done = new boolean[1];
		// The action is queued with invokeLater, not edt, so that this thread stays free to find
		// and answer the query while the action waits on it.
		EventQueue.invokeLater(() -> {
			try { action.run(); } catch (Exception e) { throw new RuntimeException(e); }
			done[0] = true;
		});
		QueryPopup popup = null;
		// Polls up to 200 times at 50 ms intervals, about ten seconds, for a showing query.
		for (int i = 0; i < 200 && popup == null; i++) {
			for (Window w : Window.getWindows()) if (w instanceof QueryPopup && w.isShowing()) popup = (QueryPopup) w;
			Thread.sleep(50);
		}
		assertNotNull("no query was shown", popup);
		QueryPopup p = popup;
		// The question is the first label in the popup's first container.
		String question = ((Label) ((Container) p.getComponent(0)).getComponent(0)).getText();
		edt(() -> p.action(new Event(new Button(reply), Event.ACTION_EVENT, reply), reply));
		// An empty event-thread task runs only after the queued action has finished, so done can
		// be checked.
		edt(() -> { });
		assertTrue(done[0]);
		return question;
	}

	// Drawing

	@Test public void freehandStrokeAddsChainedLines() throws Exception {
		// Four points give three segments, each starting at the vertex where the previous one
		// ended, and the last end lies on the grid under the release point.
		drag(260, 100, 310, 120, 360, 140, 410, 160);
		assertEquals(3, lines());
		assertEquals(line(0).endIdx, line(1).startIdx);
		assertEquals(line(1).endIdx, line(2).startIdx);
		assertTrue(vertex(line(2).endIdx).isEqual(hit(410, 160)));
	}

	@Test public void lineModeLeavesOneLineFromPressToRelease() throws Exception {
		tab(5);
		// The intermediate drag points leave nothing: one line with two vertices, from the grid
		// point under the press to the one under the release.
		drag(260, 100, 310, 120, 360, 150, 410, 170, 420, 200);
		assertEquals(1, lines());
		assertEquals(2, scene().lineset.originalBuffer.getVertexCount());
		assertTrue(vertex(line(0).startIdx).isEqual(hit(260, 100)));
		assertTrue(vertex(line(0).endIdx).isEqual(hit(420, 200)));
	}

	@Test public void eraserRemovesALineItTouches() throws Exception {
		tab(5);
		drag(260, 100, 270, 100);
		drag(420, 200, 500, 200);
		tab(6);
		// The press lands on the first short line only, so the second line remains.
		drag(265, 100, 265, 101);
		assertEquals(1, lines());
		assertTrue(vertex(line(0).startIdx).isEqual(hit(420, 200)));
	}

	@Test public void colourPickerSetsTheColourOfNewLines() throws Exception {
		ColorPicker picker = controls.colorPicker;
		// A press at (200, 2) in the picker is expected to pick 0xff0000 for lines drawn
		// afterwards.
		edt(() -> picker.handleEvent(new Event(picker, 0L, Event.MOUSE_DOWN, 200, 2, 0, 0)));
		drag(260, 100, 360, 150);
		assertEquals(0xff0000, line(0).color);
	}

	@Test public void undoRemovesAStrokeAndRedoBringsItBack() throws Exception {
		// Two undos remove the strokes in reverse order, and each stroke goes as a whole: first
		// its one line, then its two.
		drag(260, 100, 310, 120, 360, 140);
		drag(260, 200, 360, 200);
		button("Undo");
		assertEquals(2, lines());
		button("Undo");
		assertEquals(0, lines());
		button("Redo");
		assertEquals(2, lines());
		button("Redo");
		assertEquals(3, lines());
		// With every step undone, grid settings made outside a command must still work.
		button("Undo");
		button("Undo");
		tab(1);
		type(controls.gridSize, "20");
		assertEquals(20f, scene().grid.getSize(), 0f);
		button("Reset");
		assertEquals(15f, scene().grid.getSize(), 0f);
	}

	@Test public void historyViewTurnsOnAndOff() throws Exception {
		drag(260, 100, 360, 150);
		int history = scene().history.getCurrentColor();
		// In history view, the picker shows the history colour instead of the drawing colour.
		check("History", true);
		assertTrue(ui.isHistoryView());
		assertEquals(history, controls.colorPicker.getCurrentColor());
		ColorPicker picker = controls.colorPicker;
		// This pick changes the history colour to the asserted value and leaves the drawing colour
		// at 0.
		edt(() -> picker.handleEvent(new Event(picker, 0L, Event.MOUSE_DOWN, 1, 2, 0, 0)));
		assertEquals(history & 0x00ffff, scene().history.getCurrentColor());
		assertEquals(0, ui.getCurrentDrawingColor());
		check("History", false);
		assertFalse(ui.isHistoryView());
		// Leaving history view returns the picker to the drawing colour.
		assertEquals(0, controls.colorPicker.getCurrentColor());
	}

	// Grid

	@Test public void gridByMouse() throws Exception {
		tab(1);
		// Every grid mode from GRID_MOVE to GRID_BEND must change the grid's serialized state for
		// the same drag.
		for (int mode = UIPanel.GRID_MOVE; mode <= UIPanel.GRID_BEND; mode++) {
			tab(mode);
			String before = scene().grid.serialize();
			drag(420, 200, 430, 180, 440, 160);
			assertNotEquals("grid mode " + mode, before, scene().grid.serialize());
		}
		assertNotEquals(0f, scene().grid.xBend, 0f);
	}

	@Test public void gridByKeys() throws Exception {
		tab(1);
		key('w');
		// One 'w' press sets transform entry [3][1] to 5, and one '1' press sets xBend to 2e-4.
		assertEquals(5f, scene().grid.transform.values[3][1], 1e-4f);
		key('1');
		assertEquals(2e-4f, scene().grid.xBend, 1e-9f);
		String before = scene().grid.serialize();
		key('r');
		assertNotEquals(before, scene().grid.serialize());

		check("Step:", true);
		// With stepping on and a step size of 100, a 40-pixel drag leaves 20 in
		// stepMoveCumulation.x; releasing 'w' clears it while the mouse is still held.
		type(controls.gridStepSize, "100");
		mouse(Event.MOUSE_DOWN, 420, 200);
		mouse(Event.MOUSE_DRAG, 460, 200);
		assertEquals(20f, scene().grid.stepMoveCumulation.x, 1e-4f);
		edt(() -> ui.handleEvent(new Event(ui, 0L, Event.KEY_RELEASE, 0, 0, 'w', 0)));
		assertEquals(0f, scene().grid.stepMoveCumulation.x, 0f);
		mouse(Event.MOUSE_UP, 460, 200);
	}

	@Test public void gridSettings() throws Exception {
		tab(1);
		// Bad text falls back to the asserted value, which is also written back into the field;
		// "500" is expected to become 100 and a size of "0" becomes 0.1.
		type(controls.gridStepSize, "abc");
		assertEquals(0.01f, scene().grid.getStepSize(), 0f);
		assertEquals("0.01", controls.gridStepSize.getText());
		type(controls.gridStepSize, "500");
		assertEquals(100f, scene().grid.getStepSize(), 0f);
		type(controls.gridSize, "abc");
		assertEquals(10f, scene().grid.getSize(), 0f);
		assertEquals("10.0", controls.gridSize.getText());
		type(controls.gridSize, "0");
		assertEquals(0.1f, scene().grid.getSize(), 0f);

		check("Step:", true);
		assertTrue(scene().grid.getStepping());
		check("Snap", true);
		assertTrue(scene().grid.getSnapping());
		check("Hide", true);
		assertFalse(scene().gridVisible);
		check("Hide", false);
		assertTrue(scene().gridVisible);

		key('w');
		// Reset returns the transform, size, step size and the step checkbox to their starting
		// values, which the fields then show.
		button("Reset");
		assertEquals(0f, scene().grid.transform.values[3][1], 0f);
		assertEquals(15f, scene().grid.getSize(), 0f);
		assertFalse(scene().grid.getStepping());
		assertEquals("15.0", controls.gridSize.getText());
		assertEquals("1.0", controls.gridStepSize.getText());
		assertFalse(controls.gridStep.getState());
	}

	// Camera

	@Test public void cameraModesAndFovField() throws Exception {
		// The field of view is vertical: the ray through the top edge is half of it above the axis,
		// and the projection puts that ray's points on the top edge.
		Vector3D top = new Vector3D();
		// The ray through the top-middle pixel is taken into camera space to measure its angle to
		// the axis.
		scene().cam.viewMatrix.transform(scene().cam.getRay(ui.size().width / 2, 0).end, top);
		assertEquals(Math.tan(Math.toRadians(30)), top.y / top.z, 1e-3);
		Vector4D v = new Vector4D(), p = new Vector4D();
		v.x = top.x; v.y = top.y; v.z = top.z; v.w = 1f;
		scene().cam.projectionMatrix.project(v, p);
		assertEquals(1f, p.y / p.w, 1e-3f);

		tab(2);
		for (int mode = UIPanel.CAMERA_MOVE; mode <= UIPanel.CAMERA_DOLLYROLL; mode++) {
			tab(mode);
			String before = scene().cam.serialize();
			drag(420, 200, 425, 160, 430, 120);
			assertNotEquals("camera mode " + mode, before, scene().cam.serialize());
		}
		// Zoom alone is dragged with the press and release points equal.
		tab(UIPanel.CAMERA_ZOOM);
		drag(420, 200, 420, 150, 420, 150);
		assertEquals(55f, scene().cam.getFov(), 0f);
		assertEquals("55.0", controls.cameraFOV.getText());

		// The field shows 170.0 for "500" and 5.0 for "abc", and the camera takes the asserted fov
		// in each case.
		type(controls.cameraFOV, "500");
		assertEquals("170.0", controls.cameraFOV.getText());
		assertEquals(159.9f, scene().cam.getFov(), 0f);
		type(controls.cameraFOV, "abc");
		assertEquals("5.0", controls.cameraFOV.getText());
		assertEquals(4.9f, scene().cam.getFov(), 0f);
	}

	// File

	@Test public void newAsksAndClearsOnlyOnOk() throws Exception {
		drag(260, 100, 360, 150);
		tab(3);
		// Cancel must keep the drawing; Ok clears it and leaves a single history entry.
		String question = answer(() -> press("New"), "Cancel");
		assertTrue(question.startsWith("Are you sure"));
		assertEquals(1, lines());
		answer(() -> press("New"), "Ok");
		assertEquals(0, lines());
		assertEquals(1, scene().history.getSize());
	}

	@Test public void saveThenLoadGivesTheSameLinesBack() throws Exception {
		tab(5);
		// One line plus a two-line stroke, three lines in all.
		drag(260, 100, 310, 150, 360, 200);
		tab(4);
		drag(260, 300, 310, 280, 360, 250);
		edt(() -> io.save(dir, "a.3d6b"));
		String saved = scene().lineset.serialize();
		// A second editor loads the file, so nothing can come from the first editor's state in
		// memory.
		Editor other = open();
		edt(() -> ((ApplicationFileIO) other.getFileIO()).load(dir, "a.3d6b"));
		assertEquals(saved, other.getScene().lineset.serialize());
		assertEquals(3, other.getScene().lineset.originalLines.lineCount);
	}

	@Test public void savedBendAndZoomLoadBack() throws Exception {
		drag(260, 100, 310, 150, 360, 200);
		tab(1);
		// Two '1' presses give 4.0E-4, which must appear in the file as that text and come back
		// exactly on load.
		key('1');
		key('1');
		key('w');
		tab(2);
		tab(UIPanel.CAMERA_ZOOM);
		drag(420, 200, 420, 180, 420, 180);
		edt(() -> io.save(dir, "a.3d6b"));
		assertTrue(new String(Files.readAllBytes(new File(dir, "a.3d6b").toPath())).contains("4.0E-4"));
		Editor other = open();
		edt(() -> ((ApplicationFileIO) other.getFileIO()).load(dir, "a.3d6b"));
		Scene loaded = other.getScene();
		assertEquals(scene().lineset.serialize(), loaded.lineset.serialize());
		assertEquals(4.0E-4f, loaded.grid.xBend, 0f);
		assertEquals(20, loaded.grid.cellCount);
		assertEquals(15f, loaded.grid.getSize(), 0f);
		assertEquals(scene().cam.getFov(), loaded.cam.getFov(), 0f);
		assertEquals(scene().grid.serialize(), loaded.grid.serialize());
	}

	@Test public void malformedFileShowsTheErrorAndLeavesAResetScene() throws Exception {
		drag(260, 100, 360, 150);
		// A vertex record followed by a quoted string where a record name should be.
		Files.write(new File(dir, "bad.3d6b").toPath(), "v 1 2 3\n\"not a record\"\n".getBytes());
		// The error is shown as a query whose text starts with the exception's class name; after
		// Ok, no lines or vertices remain, the grid still has lines and history holds one entry.
		String error = answer(() -> io.load(dir, "bad.3d6b"), "Ok");
		assertTrue(error, error.startsWith("v3d.editor.FileFormatException"));
		assertEquals(0, lines());
		assertEquals(0, scene().lineset.originalBuffer.getVertexCount());
		assertTrue(scene().grid.originalLines.lineCount > 0);
		assertEquals(1, scene().history.getSize());
	}

	@Test public void exportVRMLWritesTheLinesOnScreen() throws Exception {
		tab(5);
		drag(260, 100, 310, 120, 360, 150, 410, 170);
		tab(4);
		drag(260, 250, 320, 250, 380, 250, 440, 250);
		tab(6);
		// Erasing in the middle of the second stroke changes it, so the export must reflect the
		// lines after erasing.
		drag(350, 250, 351, 250);
		List<String> onScreen = new ArrayList<String>();
		// Lines are compared as sorted pairs of end points, so neither slot order nor vertex
		// numbering matters.
		for (int n = 0; n < lines(); n++)
			onScreen.add(vertex(line(n).startIdx).getVRML() + "|" + vertex(line(n).endIdx).getVRML());
		Collections.sort(onScreen);

		edt(() -> io.exportVRML(dir, "a.wrl"));
		String vrml = new String(Files.readAllBytes(new File(dir, "a.wrl").toPath()));
		assertTrue(vrml.contains("geometry IndexedLineSet {"));
		String[] points = vrml.substring(vrml.indexOf("point [") + 7, vrml.indexOf("]", vrml.indexOf("point ["))).trim().split(",\\s*");
		String[] index = vrml.substring(vrml.indexOf("coordIndex [") + 12, vrml.indexOf("]", vrml.indexOf("coordIndex ["))).trim().split("\\s+");
		List<String> written = new ArrayList<String>();
		// Index entries are read in threes, the first two being the line's ends, and each must
		// fall inside the point list.
		for (int i = 0; i < index.length; i += 3) {
			assertTrue(Integer.parseInt(index[i]) < points.length);
			assertTrue(Integer.parseInt(index[i + 1]) < points.length);
			written.add(points[Integer.parseInt(index[i])] + "|" + points[Integer.parseInt(index[i + 1])]);
		}
		Collections.sort(written);
		assertEquals(onScreen, written);

		String scene = scene().lineset.serialize();
		// An Undo right after the export must leave the line set as it was before the Undo.
		button("Undo");
		assertEquals(scene, scene().lineset.serialize());
	}

	@Test public void exportImageWritesATGAOfThePanel() throws Exception {
		drag(260, 100, 360, 150);
		edt(() -> io.exportImage(dir, "a.tga"));
		byte[] tga = Files.readAllBytes(new File(dir, "a.tga").toPath());
		// The TGA header holds width at bytes 12–13 and height at bytes 14–15, low byte first;
		// type 2 is uncompressed true colour, followed by 3 bytes per pixel after the 18-byte
		// header.
		int w = (tga[12] & 0xff) | (tga[13] & 0xff) << 8, h = (tga[14] & 0xff) | (tga[15] & 0xff) << 8;
		assertEquals(ui.size().width, w);
		assertEquals(ui.size().height, h);
		assertEquals(2, tga[2]);
		assertEquals(18 + w * h * 3, tga.length);
	}

	@Test public void messagesPanelShowsHistoryAndKeepsTheMessage() throws Exception {
		edt(() -> scene().setEditor("second session"));
		tab(3);
		// The history area lists every entry's description, one per line, including the session
		// set just before.
		edt(() -> editor.notifySceneLoaded());
		String shown = editor.messages.historyArea.getText();
		assertEquals(scene().history.getEntry(0).getDescription() + "\nsecond session\n" + scene().history.getEntry(2).getDescription() + "\n", shown);
		edt(() -> editor.messages.messageArea.setText("a note"));
		// Switching away and back must keep the text typed into the message area.
		tab(0);
		tab(3);
		assertEquals("a note", editor.getUserMsg());
	}
}
