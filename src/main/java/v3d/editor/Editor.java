/*
 * Applet that also runs as an application through main. init builds the scene panel, the file I/O
 * helper and a messages panel as two cards of one view, with the controls bar beneath them. start
 * then starts the UI and I/O and pushes the scene's camera, grid and history into the controls and
 * messages. isApplet must be set before init, because it picks which FileIO subclass is built.
 */
package v3d.editor;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Panel;

public class Editor extends Applet implements Runnable
{
	// Main areas

	Panel view;

	MessagesPanel messages;
	UIPanel ui;
	FileIO io;

	UIControls controls;

	// Engine

	Thread engine = null;

	// Global flags

	boolean isApplet = true;

	// Current Editor
	String currentEditor;

	public void init()
	{
		setLayout(new BorderLayout());
		ui = new UIPanel(this);
		if(isApplet) io = new AppletFileIO(this);
		else io = new ApplicationFileIO(this);
		messages = new MessagesPanel(this);

		view = new Panel();
		view.setLayout(new CardLayout());
		view.add("UI", ui);
		view.add("Messages", messages);

		controls = new UIControls(this);

		add("Center", view);
		add("South", controls);
		// Lays the applet out, which creates the scene before its host calls start. In main the
		// editor has no peer yet, so this does nothing there.
		validate();
	}

	public static void main(String args[])
	{
		ApplicationFrame frame = new ApplicationFrame("Editor");
		Editor editor = new Editor();

		frame.add("Center", editor);
		frame.resize(800, 400);
		frame.setResizable(false);
		// Set before init so that init builds ApplicationFileIO rather than AppletFileIO.
		editor.isApplet = false;

		editor.init();

		frame.show();
		editor.start();
	}

	public void start()
	{
		ui.start();
		io.start();

		// Runs after ui.start, so the scene handed out is the one the UI has just started with.
		notifySceneLoaded();

		if(isApplet)
			showStatus(getAppletInfo());

		requestFocus();
	}

	public void stop()
	{
		ui.stop();
	}

	public void run() { }

	/**
	 * Sends the text both to standard output and to the status bar.
	 */
	private void print(String s)
	{
		System.out.println(s);
		showStatus(s);
	}

	// Information

	public Scene getScene() { return ui.getScene();	}

	public void setUserMsg(String s) { messages.setMessage(s); }
	public String getUserMsg() { return messages.getMessage(); }

	/**
	 * Both switches rely on the card names given to view.add in init.
	 */
	public void showUI() { ((CardLayout) view.getLayout()).show(view, "UI"); }
	public void showMessages() { ((CardLayout) view.getLayout()).show(view, "Messages"); }

	public byte[] getThumbnailTGA(int size) { return ui.getThumbnailTGA(size); }

	public FileIO getFileIO() { return io; }
	public UIControls getControls() { return controls;	}
	public UIPanel getUI() { return ui;	}

	/**
	 * Applied to the scene only on the next notifySceneLoaded.
	 */
	public void setCurrentEditor(String s)
	{
		currentEditor = s;
	}

	// Loading a new scene
	public void notifySceneLoaded()
	{
		// Syncs the controls and messages with a newly loaded scene: field of view, grid and
		// history, with the current editor name stamped on the scene first.
		Scene scene = ui.getScene();
		scene.setEditor(currentEditor);
		controls.notifyFOVChange(scene.cam);
		controls.notifyGridChange(scene.grid);
		messages.setHistory(scene.history);
	}
}
