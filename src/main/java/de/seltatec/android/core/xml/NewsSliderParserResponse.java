/*
 * Binds the feed XML through Simple XML: an rss root holds one channel, and each item element
 * under it becomes a FeedItem. Every class sets strict=false, so unknown elements and attributes
 * are ignored and only the fields declared here are read. The id, type and position attributes and
 * the title and color elements are required. The other fields are optional and stay null when
 * absent.
 */
package de.seltatec.android.core.xml;

import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name="rss", strict=false)
public class NewsSliderParserResponse {

	@Element(name="channel")
	private Channel channel;

	public Channel getChannel() {
		return channel;
	}

	@Root(name="channel", strict=false)
	public static class Channel {

		/**
		 * inline=true means the item elements sit directly under channel, with no wrapping list
		 * element.
		 */
		@ElementList(inline=true, name="item")
		private List<FeedItem> items;

		public List<FeedItem> getItems() {
			return items;
		}
	}

	@Root(name="item", strict=false)
	public static class FeedItem {

		@Attribute(name="id")
		private String id;

		@Attribute(name="type")
		private String type;

		/**
		 * Bound as Integer, so the position attribute must hold a whole number for the feed to
		 * deserialize.
		 */
		@Attribute(name="position")
		private Integer position;

		/**
		 * Both dates are kept as raw text here. Turning them into dates, and deciding what a
		 * failure means, is left to the code that reads them.
		 */
		@Element(name="startDate", required=false)
		private String startDate;

		@Element(name="endDate", required=false)
		private String endDate;

		@Element(name="category", required=false)
		private String category;

		@Element(name="title")
		private String title;

		@Element(name="imageUrl", required=false)
		private String imageUrl;

		@Element(name="imageBackgroundUrl", required=false)
		private String imageBackgroundUrl;

		@Element(name="color")
		private String color;

		@Element(name="buttonTitle", required=false)
		private String buttonTitle;

		@Element(name="objectId", required=false)
		private String objectId;

		public String getId() {
			return id;
		}

		public String getType() {
			return type;
		}

		public Integer getPosition() {
			return position;
		}

		public String getStartDate() {
			return startDate;
		}

		public String getEndDate() {
			return endDate;
		}

		public String getCategory() {
			return category;
		}

		public String getTitle() {
			return title;
		}

		public String getImageUrl() {
			return imageUrl;
		}

		public String getImageBackgroundUrl() {
			return imageBackgroundUrl;
		}

		public String getColor() {
			return color;
		}

		public String getButtonTitle() {
			return buttonTitle;
		}

		public String getObjectId() {
			return objectId;
		}
	}

}
