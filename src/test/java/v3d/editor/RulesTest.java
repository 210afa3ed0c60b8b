/*
 * Builds line and vertex buffers, line sets, undo buffers and scenes without any window. It checks
 * their rules through slot numbers, reference counts, VRML text and a log of undo steps. Each step
 * is a small command that logs its name with a sign, and scene files reach Scene.deserialize from
 * in-memory streams.
 */
package v3d.editor;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * The rules the jobs rest on: the buffers' free lists, compress, the undo queues and the scene
 * file reader.
 */
public class RulesTest {
	static Vector3D v(float x, float y, float z) { return new Vector3D(x, y, z); }

	// Line and vertex buffers

	@Test public void freedLineSlotGoesToTheTailAndTheBufferGrowsAfterIt() {
		LineBuffer lb = new LineBuffer(4);
		VertexBuffer vb = new VertexBuffer(4);
		// Lines get slots 0 to 2; once slot 1 is freed, the next lines take slot 3 first, then 1,
		// then slots past the old end. Seven lines with no shared ends need 14 vertices, one
		// reference each.
		for (int i = 0; i < 3; i++) assertEquals(i, lb.line(vb, v(i, 0, 0), v(i, 1, 0), 0));
		lb.removeLine(vb, 1);
		List<Integer> slots = new ArrayList<Integer>();
		for (int i = 0; i < 5; i++) slots.add(lb.line(vb, v(i, 2, 0), v(i, 3, 0), 0));
		assertEquals(List.of(3, 1, 4, 5, 6), slots);
		assertEquals(7, lb.lineCount);
		assertEquals(11, lb.bufferSize);
		assertEquals(14, vb.getVertexCount());
		for (int i = 0; i < 7; i++) {
			assertTrue(lb.lines[i].nextEmptyIdx < 0);
			assertEquals(1, vb.vertices[lb.lines[i].startIdx].refCount);
			assertEquals(1, vb.vertices[lb.lines[i].endIdx].refCount);
		}
	}

	@Test public void sharedVertexIsFreedWithItsLastLine() {
		LineBuffer lb = new LineBuffer(4);
		VertexBuffer vb = new VertexBuffer(8);
		// lineFromPreviousEnd reuses the end vertex of line a, giving it two references; removing
		// both lines frees it to -1, and addReference on a freed slot leaves it at -1.
		int a = lb.line(vb, v(0, 0, 0), v(1, 0, 0), 0);
		int b = lb.lineFromPreviousEnd(vb, v(2, 0, 0), 0);
		int shared = lb.lines[a].endIdx;
		assertEquals(shared, lb.lines[b].startIdx);
		assertEquals(2, vb.vertices[shared].refCount);
		lb.removeLine(vb, a);
		assertEquals(1, vb.vertices[shared].refCount);
		lb.removeLine(vb, b);
		assertEquals(-1, vb.vertices[shared].refCount);
		assertEquals(0, vb.getVertexCount());
		vb.addReference(shared);
		assertEquals(-1, vb.vertices[shared].refCount);
	}

	@Test public void drawUnsortedDrawsTheLinesAndNothingElse() {
		LineBuffer lb = new LineBuffer(4);
		VertexBuffer vb = new VertexBuffer(4);
		lb.line(vb, v(20, 2, 0), v(30, 2, 0), 0x0000ff);
		BufferedImage image = new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB);
		// The vertices serve as pixel coordinates here: (25, 2) lies on the line and (5, 5) stays
		// black.
		lb.drawUnsorted(vb, image.getGraphics());
		assertEquals(0x0000ff, image.getRGB(25, 2) & 0xffffff);
		assertEquals(0, image.getRGB(5, 5) & 0xffffff);
	}

	@Test public void compressPacksLinesAndRemapsTheirVertices() {
		LineSet set = new LineSet(4);
		for (int i = 0; i < 4; i++) set.line(v(10 * i, 0, 0), v(10 * i, 0, 5), 0x010101 * i);
		set.changeLineEnd(3, v(30, 0, 9));
		set.erase(v(0, 0, 2.5f), 4);
		set.erase(v(20, 0, 2.5f), 4);
		String before = set.getVRML(0);
		set.originalLines.compress(set.originalBuffer);
		LineBuffer lb = set.originalLines;
		assertEquals(2, lb.lineCount);
		assertTrue(lb.lines[0].nextEmptyIdx < 0 && lb.lines[1].nextEmptyIdx < 0);
		assertEquals(2, lb.firstEmptyIdx);
		assertEquals(List.of(0, 1, 2, 3), List.of(lb.lines[0].startIdx, lb.lines[0].endIdx, lb.lines[1].startIdx, lb.lines[1].endIdx));
		assertTrue(set.originalBuffer.vertices[lb.lines[1].endIdx].vec.isEqual(v(30, 0, 9)));
		assertEquals(0x030303, lb.lines[1].color);
		assertNotEquals(before, set.getVRML(0));
		assertEquals(2, set.line(v(0, 0, 0), v(1, 1, 1), 0));
	}

	@Test public void eraserShortensSplitsAndRemovesLines() {
		LineSet set = new LineSet(8);
		set.line(v(0, 0, 0), v(10, 0, 0), 0);
		set.line(v(0, 5, 0), v(10, 5, 0), 0);
		set.line(v(0, 9, 0), v(10, 9, 0), 0);
		set.line(v(20, 0, 0), v(21, 0, 0), 0);
		set.erase(v(0, 0, 0), 2);
		set.erase(v(10, 9, 0), 2);
		set.erase(v(5, 5, 0), 2);
		set.erase(v(20.5f, 0, 0), 2);
		LineBuffer lb = set.originalLines;
		VertexBuffer vb = set.originalBuffer;
		assertEquals(4, lb.lineCount);
		assertTrue(vb.vertices[lb.lines[0].startIdx].vec.isEqual(v(2, 0, 0)));
		assertTrue(vb.vertices[lb.lines[2].endIdx].vec.isEqual(v(8, 9, 0)));
		assertTrue(vb.vertices[lb.lines[1].endIdx].vec.isEqual(v(3, 5, 0)));
		assertTrue(lb.lines[3].nextEmptyIdx >= 0);
		Line piece = lb.lines[lb.previousLine];
		assertTrue(vb.vertices[piece.startIdx].vec.isEqual(v(7, 5, 0)));
		assertTrue(vb.vertices[piece.endIdx].vec.isEqual(v(10, 5, 0)));
		assertEquals(8, vb.getVertexCount());
	}

	// Undo

	static class Step extends UndoBufferCommand {
		List<String> log; String name;
		Step(List<String> log, String name) { this.log = log; this.name = name; }
		public void undo() { log.add("-" + name); }
		public void redo() { log.add("+" + name); }
	}

	@Test public void undoRingDropsTheOldestAndANewQueueDropsRedo() {
		List<String> log = new ArrayList<String>();
		UndoBuffer ub = new UndoBuffer(3);
		for (String n : new String[] { "a", "b", "c", "d" }) {
			// Each step sits in a queue opened inside another, and the undo is called while the
			// outer queue is still open; the log must stay empty.
			ub.openQueue();
			ub.openQueue();
			ub.storeToQueue(new Step(log, n));
			ub.closeQueue();
			ub.undo();
			ub.closeQueue();
		}
		assertTrue(log.isEmpty());
		// The ring holds three queues, so step a was dropped and the fourth undo does nothing.
		for (int i = 0; i < 4; i++) ub.undo();
		assertEquals(List.of("-d", "-c", "-b"), log);
		ub.redo();
		assertEquals("+b", log.get(3));
		// Opening a new queue after undoing discards the redo of c, so the following redo logs
		// nothing.
		ub.openQueue();
		ub.storeToQueue(new Step(log, "e"));
		ub.closeQueue();
		ub.redo();
		assertEquals(4, log.size());
		ub.undo();
		ub.undo();
		assertEquals(List.of("-e", "-b"), log.subList(4, 6));
	}

	@Test public void undoRestoresBuffersAcrossGrowthAndRedoReplays() {
		Scene scene = new Scene(400, 300);
		scene.startCommand();
		scene.lineset.line(v(0, 0, 0), v(1, 0, 0), 1);
		scene.endCommand();
		String one = scene.lineset.getVRML(0);
		scene.startCommand();
		// 1199 chained lines force both buffers to grow well past their starting size within a
		// single command, which one undo must fully revert.
		for (int i = 1; i < 1200; i++) scene.lineset.lineFromPreviousEnd(v(i + 1, 0, 0), 2);
		scene.lineset.erase(v(600, 0, 0), 50);
		scene.endCommand();
		String many = scene.lineset.getVRML(0);
		assertTrue(scene.lineset.originalLines.bufferSize > 1000);
		scene.undoCommand();
		assertEquals(one, scene.lineset.getVRML(0));
		assertEquals(2, scene.lineset.originalBuffer.getVertexCount());
		scene.redoCommand();
		assertEquals(many, scene.lineset.getVRML(0));
	}

	// Scene files

	static Scene read(String text) throws Exception {
		Scene scene = new Scene(400, 300);
		scene.deserialize(new ByteArrayInputStream(text.getBytes()));
		return scene;
	}

	@Test public void readerSkipsUnknownRecordsAndReadsEveryNumberForm() throws Exception {
		// Skips a comment line and the unknown "foo" record. It reads exponent and leading-dot
		// numbers and ignores the extra field on the fourth line. In the "l" record, the fields
		// after the two vertex indices give the colour: 255, 16 and 1 become 0xff1001.
		Scene scene = read("# comment\nfoo 1 \"x\" 2\nv 1.0E7 -2.5E-4 3\nv 20 -0.5 .5 extra\nl 0 1 255 16 1 0\n"
			+ "history 1 2 3 \"someone\"");
		assertEquals(1, scene.lineset.originalLines.lineCount);
		assertTrue(scene.lineset.originalBuffer.vertices[0].vec.isEqual(v(1.0E7f, -2.5E-4f, 3)));
		assertTrue(scene.lineset.originalBuffer.vertices[1].vec.isEqual(v(20, -0.5f, 0.5f)));
		assertEquals(0xff1001, scene.lineset.originalLines.lines[0].color);
		assertEquals("someone", scene.history.getEntry(0).getDescription());
		// After loading, the line set must use the scene's undo buffer.
		assertSame(scene.undo, scene.lineset.undo);
	}

	@Test public void readerRejectsARecordStartingWithANumberAndClosesTheStream() throws Exception {
		Scene scene = new Scene(400, 300);
		boolean[] closed = new boolean[1];
		// close is overridden to record that deserialize closed the stream even though it failed.
		ByteArrayInputStream in = new ByteArrayInputStream("v 1 2 3\n42 v 1 2 3\n".getBytes()) {
			public void close() throws IOException { closed[0] = true; }
		};
		try {
			scene.deserialize(in);
			fail("no FileFormatException");
		} catch (FileFormatException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("line 2"));
		}
		assertTrue(closed[0]);
		// Even after the failed load, the line set and grid still share the scene's undo buffer.
		assertSame(scene.undo, scene.lineset.undo);
		assertSame(scene.undo, scene.grid.undo);
	}
}
