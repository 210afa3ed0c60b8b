/*
 * Runs the editor as an applet inside a plain AWT frame. Proxy stub and context objects answer
 * parameter, base and showDocument calls, and a loopback HTTP server serves the user message.
 * After a resize, the test checks that the panel, camera and loaded scene follow. It then calls
 * save with System.out captured and checks both the printed text and the document shown
 * afterwards.
 */
package v3d.editor;

import static org.junit.Assert.*;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.EventQueue;
import java.awt.Frame;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

/**
 * The applet path, started in the order its host uses: the frame is shown before init and start.
 */
public class AppletTest {
	/**
	 * The temporary folder serves as both document base and code base; the timeout ends the test
	 * if the event thread blocks.
	 */
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	@Rule public Timeout timeout = Timeout.seconds(30);

	@Test public void loadsItsParametersAndUploadPrintsTheScene() throws Exception {
		// The scene is copied next to the base URL so that the relative "scene" parameter resolves
		// to it.
		Files.copy(new File("example", "scene.3d6b").toPath(), new File(tmp.getRoot(), "scene.3d6b").toPath());
		URL base = tmp.getRoot().toURI().toURL();
		Map<String, String> params = new HashMap<String, String>();
		params.put("scene", "scene.3d6b");
		// This text is expected as the description of the second history entry, after the one
		// stored in the scene file.
		params.put("editingInfo", "Test session");
		// The message comes over the network, its text a moment after the headers.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// The headers give the full body length and are flushed, and the body follows 300 ms
		// later, so the editor must keep reading until the whole message has arrived.
		server.createContext("/message.txt", exchange -> {
			byte[] body = Files.readAllBytes(new File("example", "message.txt").toPath());
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().flush();
			try { Thread.sleep(300); } catch (InterruptedException e) { }
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		// The server was bound to port 0, so the port it actually got is read back from its
		// address.
		params.put("userMessage", "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/message.txt");
		// A relative exit URL; the last assertion expects it resolved against the base and passed
		// to showDocument.
		params.put("exitURL", "done.html");
		List<Object> shown = new ArrayList<Object>();
		// Only showDocument has an effect: its first argument is recorded, and every call returns
		// null.
		AppletContext context = (AppletContext) Proxy.newProxyInstance(getClass().getClassLoader(),
			new Class[] { AppletContext.class }, (p, m, a) -> {
				if (m.getName().equals("showDocument")) shown.add(a[0]);
				return null;
			});
		// Parameters come from the map, both bases are the temporary folder and isActive is true;
		// every other call returns null.
		AppletStub stub = (AppletStub) Proxy.newProxyInstance(getClass().getClassLoader(),
			new Class[] { AppletStub.class }, (p, m, a) -> {
				switch (m.getName()) {
					case "getParameter": return params.get(a[0]);
					case "getDocumentBase": case "getCodeBase": return base;
					case "getAppletContext": return context;
					case "isActive": return true;
					default: return null;
				}
			});

		Editor editor = new Editor();
		Frame frame = new Frame();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		try {
			EventQueue.invokeAndWait(() -> {
				// The stub is set first so that parameter and base lookups made during init and
				// start reach the proxy.
				editor.setStub(stub);
				frame.add("Center", editor);
				frame.resize(800, 400);
				frame.show();
				editor.init();
				editor.start();
			});
			// The host may size its frame once more after start; the loaded scene must stay.
			int width = editor.getUI().size().width;
			// Width grows by 8 and height by 9; only the width is checked, on the panel and on the
			// camera's view width.
			EventQueue.invokeAndWait(() -> { frame.resize(808, 409); frame.validate(); });
			Scene scene = editor.getScene();
			assertEquals(width + 8, editor.getUI().size().width);
			assertEquals(width + 8, scene.cam.viewWidth, 0f);
			assertEquals(4, scene.lineset.originalLines.lineCount);
			assertEquals(0xff0000, scene.lineset.originalLines.lines[0].color);
			assertEquals("Example drawing", scene.history.getEntry(0).getDescription());
			assertEquals("Test session", scene.history.getEntry(1).getDescription());
			assertEquals("Please add a roof to the triangle.", editor.getUserMsg());

			// Output is captured with autoflush, because the applet's save prints the files to
			// standard output.
			System.setOut(new PrintStream(out, true));
			EventQueue.invokeAndWait(() -> ((AppletFileIO) editor.getFileIO()).save());
		} finally {
			System.setOut(stdout);
			server.stop(0);
			// Stop and dispose run on the event thread even when an assertion above has failed.
			EventQueue.invokeAndWait(() -> { editor.stop(); frame.dispose(); });
		}
		String printed = out.toString();
		// The printout holds two VRML headers: scene records come before the first, and the
		// message text comes after the second.
		int vrml = printed.indexOf("#VRML V2.0 utf8");
		int history = printed.indexOf("#VRML V2.0 utf8", vrml + 1);
		assertTrue(printed.startsWith("# 3d6b file"));
		assertTrue(printed.indexOf("l 3 2 0 0 0 0") < vrml);
		assertTrue(vrml > 0 && history > vrml);
		assertTrue(printed.indexOf("Please add a roof to the triangle.") > history);
		assertEquals(new URL(base, "done.html"), shown.get(0));
	}
}
