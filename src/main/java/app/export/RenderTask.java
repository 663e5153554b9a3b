/*
 * Pairs the project to export with the chosen export format; each renderer reads both from
 * params[0] in doInBackground.
 */
package app.export;

import stopmotion.project.Project;

public class RenderTask
{
	private Project		project;
	private ExportFormat	option;

	public RenderTask(Project project, ExportFormat option)
	{
		this.project	= project;
		this.option		= option;
	}

	public ExportFormat getOption()
	{
		return option;
	}

	public Project getProject()
	{
		return project;
	}
}
