/*
 * Base for file I/O helpers: start does nothing and getGUI returns null.
 */
package v3d.editor;

import java.awt.Panel;

class FileIO
{
		Editor editor;
		Panel ioPanel;

		public FileIO(Editor editor)
		{
			this.editor = editor;
			ioPanel = null;
		}

		public void start() { }

		public Panel getGUI() { return ioPanel; }
}
