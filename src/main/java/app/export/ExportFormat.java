package app.export;

import app.media.Size2;

/**
 * An export option: the title shown to the user, the output size, the file extension and the
 * uniform type identifier that renderers and share targets are matched by.
 */
public class ExportFormat
{
	private final String	title;
	private final Size2		size;
	private final String	extension;
	private final String	uti;

	public ExportFormat(String title, Size2 size, String extension, String uti)
	{
		this.title		= title;
		this.size		= size;
		this.extension	= extension;
		this.uti		= uti;
	}

	public String getTitle()
	{
		return title;
	}

	public Size2 getSize()
	{
		return size;
	}

	public String getExtension()
	{
		return extension;
	}

	public String getUti()
	{
		return uti;
	}
}
