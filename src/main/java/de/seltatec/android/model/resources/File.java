/*
 * Describes a file resource by URL, local path, MIME type and whether it is offline or online,
 * with offline as the default. Copies are shallow Object.clone copies that keep the runtime class,
 * and Image depends on that.
 */
package de.seltatec.android.model.resources;

import java.io.Serializable;

/**
 * Generic component that represents a file resource
 */
public class File implements Serializable, Cloneable {

	public enum Location
	{
		OFFLINE,
		ONLINE
	}
	
	private String url;
	private String localPath;
	private String mimeType = "";
	private Location location = Location.OFFLINE;

	public File()
	{
		
	}
	
	public Location getLocation()
	{
		return location;
	}
	
	public void setLocation(Location location)
	{
		this.location = location;
	}
	
	public void setUrl(String url)
	{
		this.url = url;
	}
	
	public String getUrl()
	{
		return this.url;
	}
	
	public void setLocalPath(String localPath)
	{
		this.localPath = localPath;
	}
	
	public String getLocalPath()
	{
		return localPath;
	}
	
	/**
	 * Delegates to copy, so a subclass that overrides copy also controls clone.
	 */
	@Override
	public Object clone()
	{
		return copy();
	}
	
	public File copy() 
	{
	    try {
	        // Because File implements Cloneable, Object.clone does not throw here; the catch only
	        // satisfies the checked exception.
	        return (File)super.clone();
	    } 
	    catch( CloneNotSupportedException e ) {
	        throw new RuntimeException(e);
	    }
	}
}
