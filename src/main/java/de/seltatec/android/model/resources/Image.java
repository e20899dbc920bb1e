/*
 * Image resource that adds a caption and an alignment, left by default, to File; clone and copy
 * both return an Image.
 */
package de.seltatec.android.model.resources;

import java.io.Serializable;

/**
 * A component representing a media image resource
 */
public class Image extends File implements Serializable, Cloneable {

	public enum Align
	{
		LEFT,
		RIGHT,
		CENTER,
		BOTTOM
	}
	
	private String caption;
	private Align alignment = Align.LEFT;
	
	public Image()
	{
		
	}
	
	@Override
	public Object clone()
	{
		return copyAsImage();
	}
	
	@Override
	public File copy()
	{
		return copyAsImage();
	}
	
	public String getCaption()
	{
		return this.caption;
	}
	
	/**
	 * Calls super.copy rather than copy, because copy is overridden to call this method and
	 * calling it would recurse without end. The cast holds because Object.clone keeps the runtime
	 * class.
	 */
	public Image copyAsImage()
	{
		return (Image)super.copy();
	}
}
