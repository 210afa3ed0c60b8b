/*
 * Checked exception that carries a message about badly formed file content.
 */
package v3d.editor;

class FileFormatException extends Exception
{
	public FileFormatException(String msg)
	{
		super(msg);
	}
}
