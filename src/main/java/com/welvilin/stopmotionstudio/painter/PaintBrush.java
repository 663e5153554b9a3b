/*
 * A mutable set of brush settings: type, ARGB color, width and size. The defaults are paint,
 * opaque red, width 1.0 and size 5. The setters only assign values, and the fields are also
 * public.
 */
package com.welvilin.stopmotionstudio.painter;

public class PaintBrush {
	
	// Brush type
	public enum BrushType {
		CABrushTypePaint(0),
		CABrushTypeEraser(1),
		CABrushTypeMove(2);
		
		private final int value;
		BrushType(final int value) { this.value = value; }
	};
	
	public int color;
	public float width;

	public int size;
	public BrushType brushType;
	
	public PaintBrush() {
		super();
		this.brushType = BrushType.CABrushTypePaint;
		// ARGB order: alpha FF, red FF, green and blue 00.
		this.color = 0xFFFF0000;  // Red.
		this.width = 1.0f;
		this.size  = 5;
		
	}
	
	public void setWidth(float w) {
		this.width = w;
	}
	
	public void setColor(int r) {
		this.color = r;
	}
	
	public void setBrushType(BrushType t) { 
		this.brushType = t;
	}
	
	public void setSize(int s) {
		this.size = s;
	}
	
}
