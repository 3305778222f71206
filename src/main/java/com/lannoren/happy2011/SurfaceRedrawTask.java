package com.lannoren.happy2011;

/*
 * Runnable drawing the next frame of the editor surface.
 */
/*package*/ final class SurfaceRedrawTask implements Runnable
{
	private OSLWPreviewSurface surface;
	
	/*package*/ SurfaceRedrawTask(OSLWPreviewSurface surface)
	{
		this.surface = surface;
	}
	@Override
	public final void run() 
	{
		// Wraps redraw so it can be posted or scheduled as a Runnable.
		this.surface.redraw();
	}
}
