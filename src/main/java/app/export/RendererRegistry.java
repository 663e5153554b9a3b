/*
 * Maps export formats to renderers. Each call builds new renderer instances, so each AsyncTask it
 * returns can be executed once. getAllOptions lists each renderer's default format,
 * findRendererFor searches every format by uti, and findOptionById searches only the default
 * formats.
 */
package app.export;

import java.util.ArrayList;
import java.util.List;

import app.media.AppLogger;

public class RendererRegistry
{	
	public List<ExportFormat> getAllOptions()	
	{	
		List<ExportFormat> options              = new ArrayList<ExportFormat>();
		List<BaseRenderer> allRenderers         = getAllRenderers();

		for (BaseRenderer baseRenderer : allRenderers)		
		{	
			// A renderer with a null default, such as the project duplicator, adds no entry.
			ExportFormat defaultOption = baseRenderer.getDefaultOption();

			if (defaultOption != null)				
			{	
				options.add(defaultOption);			
			}		
		}

		return options;	}


	public BaseRenderer findRendererFor(ExportFormat expportFomat)	
	{	
		List<BaseRenderer> allRenderers         = getAllRenderers();

		for (BaseRenderer baseRenderer : allRenderers)		
		{	
			for (ExportFormat option : baseRenderer.getOptions())			
			{	
				// Matching is exact and case-sensitive, and the first renderer in list order that
				// has the uti wins.
				if (option.getUti().compareTo(expportFomat.getUti()) == 0)				
				{	
					return baseRenderer;				
				}			
			}		
		}
		AppLogger.logError("No renderer found.");
		return null;
	}

	public ExportFormat findOptionById(String uti)	
	{	
		List<ExportFormat> options              = getAllOptions();

		for (ExportFormat option : options)		
		{	
			// Unlike findRendererFor, this match ignores case and only sees default formats, so an
			// option that is not a default cannot be found by its id.
			if (option.getUti().equalsIgnoreCase(uti))			
			{				
				return option;			
			}		
		}

		return null;	
	}

	public List<BaseRenderer> getAllRenderers()	
	{	
		List<BaseRenderer> renderer             = new ArrayList<BaseRenderer>();
		renderer.add(new Mp4EncoderRenderer());
		renderer.add(new GifRenderer());		
		renderer.add(new ImagesRenderer());
		renderer.add(new PdfExportTask());
		renderer.add(new ArchiveRenderer());	
		renderer.add(new ProjectDuplicateRenderer());
		return renderer;	
	}
}
