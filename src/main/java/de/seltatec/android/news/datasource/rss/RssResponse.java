/*
 * Maps an RSS document to objects with Simple XML: the rss root holds one channel, the channel
 * holds a flat list of item elements, and each item holds its texts, dates, link, enclosures and
 * an optional event location. strict=false on the roots lets unknown elements through instead of
 * failing the parse. All values stay strings; NewsParserRss turns the dates into Date objects and
 * picks enclosures by type.
 */
package de.seltatec.android.news.datasource.rss;

import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "rss", strict = false)
public class RssResponse
{
	/**
	 * Required by default, so a document without a channel element fails to deserialize.
	 */
	@Element(name = "channel")
    private Channel channel;
	public Channel getChannel()
	{
		return channel;
	}
	
    @Root(name="channel", strict=false)
    public static class Channel
    {
    	/**
    	 * inline=true reads the item elements directly under channel, with no wrapping list
    	 * element.
    	 */
    	@ElementList(inline=true, name="item")
    	private List<FeedItem> items;

		public List<FeedItem> getItems()
		{
			return items;
		}
    }
    
    @Root(name = "item", strict = false)
    public static class FeedItem
    {
    	/**
    	 * Required attribute: an item without an id fails the whole parse. The id becomes part of
    	 * the article key.
    	 */
    	@Attribute(name = "id")
    	private String id;
    	public String getId()
    	{
    		return id;
    	}
    	
    	/**
    	 * title and pubDate are required elements; the other fields are optional and stay null
    	 * when absent.
    	 */
    	@Element(name = "title")
        private String title;
    	public String getTitle() 
    	{
            return title;
        }

    	/**
    	 * Kept as text so the parser can try the ISO and RFC date formats in turn.
    	 */
    	@Element(name = "pubDate")
        private String pubDate;
    	public String getPubDate() 
    	{
            return pubDate;
        }
    	
    	@Element(name = "startDate", required = false)
        private String startDate;
    	public String getStartDate() 
    	{
            return startDate;
        }
    	
    	@Element(name = "endDate", required = false)
        private String endDate;
    	public String getEndDate() 
    	{
            return endDate;
        }
    	
    	@Element(name = "link", required = false)
        private String link;
    	public String getLink() 
    	{
            return link;
        }

    	@Element(name = "description", required = false)
        private String description;
    	public String getDescription() 
    	{
            return description;
        }

    	/**
    	 * Used as the long text, with the description as its fallback.
    	 */
    	@Element(name = "encoded", required = false)
        private String encoded;
    	public String getEncoded() 
    	{
            return encoded;
        }
    	
    	/**
    	 * Optional inline list of enclosure elements; it is null, not empty, when an item has
    	 * none.
    	 */
    	@ElementList(inline=true, required = false)
    	List<Enclosure> enclosures;
    	
    	public List<Enclosure> getEnclosures()
    	{
    		return enclosures;
    	}
    	
    	// location stuff for events channels
    	@Element(name = "locationName", required = false)
    	private String locationName;
    	public String getLocationName() 
    	{
            return locationName;
        }
    	
      	@Element(name = "locationStreet", required = false)
    	private String locationStreet;
      	public String getLocationStreet()
      	{
      		return locationStreet;
      	}
      	
      	@Element(name = "locationZip", required = false)
    	private String locationZip;
      	public String getLocationZip()
      	{
      		return locationZip;
      	}
      	
      	@Element(name = "locationCity", required = false)
    	private String locationCity;
      	public String getLocationCity()
      	{
      		return locationCity;
      	}
      	
      	/**
      	 * Latitude and longitude stay strings, and nothing checks here that they are numeric.
      	 */
      	@Element(name = "locationLatitude", required = false)
    	private String locationLatitude;
      	public String getLocationLatitude()
      	{
      		return locationLatitude;
      	}
    
      	@Element(name = "locationLongitude", required = false)
    	private String locationLongitude;
      	public String getLocationLongitude()
      	{
      		return locationLongitude;
      	}
      	
        @Root(strict=false)
        public static class Enclosure
        {
        	/**
        	 * url and type are both optional; the parser skips any enclosure that lacks either
        	 * one.
        	 */
        	@Attribute(name = "url", required = false)
        	private String url;
        	public String getUrl()
        	{
        		return url;
        	}
        	
        	@Attribute(name = "type", required = false)
        	private String type;
        	public String getType()
        	{
        		return type;
        	}
        }
    }
}
