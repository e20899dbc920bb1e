/*
 * Simple XML mapping of the channel index. The root "data" element holds a category tree, optional
 * global subscription and permission lists, and a required list of editions. Every class uses
 * strict=false, so unknown elements and attributes are ignored. Editions refer to categories,
 * permissions and subscriptions by id, and ChannelIndexParser resolves those ids through the
 * global lists. Dates, price, flags and sizes are kept as raw text and converted by the caller.
 */
package de.seltatec.android.core.xml;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * The root element must be named "data".
 */
@Root(name="data", strict=false)
public class ChannelIndexParserResponse {
    /**
     * Required by default. A document without <categories> fails to deserialize.
     */
    @Element(name = "categories")
    private CategoryList categories = new CategoryList();

    /**
     * Optional. When present, its entries map subscription ids to identifiers.
     */
    @Element(name = "subscriptions", required = false)
    private SubscriptionList subscriptions = new SubscriptionList();

    @Element(name = "permissions", required = false)
    private PermissionList permissions = new PermissionList();

    /**
     * Required. Holds every edition together with an optional common base path.
     */
    @Element(name = "editions")
    private EditionList editions = new EditionList();

    public CategoryList getCategories() {
        return this.categories;
    }

    public SubscriptionList getSubscriptions() {
        return this.subscriptions;
    }

    public PermissionList getPermissions() {
        return this.permissions;
    }

    public EditionList getEditions() {
        return this.editions;
    }

    /**
     * The inline list reads <category> elements placed directly under <categories>, with no
     * wrapper element.
     */
    @Root(name = "categories", strict=false)
    public static class CategoryList {
        @ElementList(name = "category", inline = true, required = false)
        private List<Category> categories;

        public List<Category> getCategories() {
            return categories;
        }

        /**
         * Recursive, because each category may contain nested <category> elements directly. These
         * form the tree that addCategories walks.
         */
        @Root(name = "category", strict = false)
        public static class Category {

            /**
             * Required, and used as the stored category id that editions refer to.
             */
            @Attribute(name = "id")
            private String id;

            /**
             * Required, and stored as the category title.
             */
            @Attribute(name = "name")
            private String name;

            @ElementList(name = "category", inline = true, required = false)
            private List<Category> categories;

            public String getId() { return this.id; }
            public String getName() { return this.name; }
            public List<Category> getCategories() { return this.categories; }
        }
    }

    /**
     * Global subscription table; each entry pairs an id with an identifier.
     */
    @Root(name = "subscriptions", strict = false)
    public static class SubscriptionList {
        @ElementList(name="subscription", inline = true, required = false)
        private List<Subscription> subscriptions;

        public List<Subscription> getSubscriptions() { return this.subscriptions; }

        @Root(name="subscription", strict = false)
        public static class Subscription {
            @Attribute(name = "id")
            private String id;

            @Attribute(name = "identifier")
            private String identifier;

            public String getId() { return this.id; }
            public String getIdentifier() { return this.identifier; }
        }
    }

    /**
     * Global permission table; each entry pairs an id with a title.
     */
    @Root(name = "permissions", strict = false)
    public static class PermissionList {
        @ElementList(name="permission", inline = true, required = false)
        private List<Permission> permissions;

        public List<Permission> getPermissions() { return this.permissions; }

        @Root(name="permission", strict = false)
        public static class Permission {
            @Attribute(name = "id")
            private String id;

            @Attribute(name = "title")
            private String title;

            public String getId() { return this.id; }
            public String getTitle() { return this.title; }
        }
    }

    @Root(name = "editions", strict = false)
    public static class EditionList {
        /**
         * Optional base path. Its value is put before each edition path only when that edition
         * also has a path.
         */
        @Attribute(name="path", required = false)
        private String path;

        public String getPath() { return this.path; }

        /**
         * Unlike the other lists, this one is required.
         */
        @ElementList(name = "edition", inline = true)
        private List<Edition> editions = new ArrayList<Edition>();

        public List<Edition> getEditions() { return this.editions; }

        /**
         * One book in the index. Id, version, title, valid_from, valid_to, public, price and cover
         * are required, and all other fields are optional.
         */
        @Root(name = "edition", strict = false)
        public static class Edition {
            @Attribute(name = "id")
            private String id;

            /**
             * Can carry a dotted suffix, which the caller cuts off at the first dot.
             */
            @Attribute(name = "version")
            private String version;

            /**
             * When absent, the edition is treated as active. Otherwise only "active", in any case,
             * is imported.
             */
            @Attribute(name = "state", required = false)
            private String state;

            @Attribute( name = "path", required=false )
            private String path;

            @Element(name = "title")
            private String title;

            @Element(name = "subtitle", required = false)
            private String subtitle;

            @Element(name = "description", required = false)
            private String description;

            @Element(name = "authors", required = false)
            private String authors;

            @Element(name = "publisher", required = false)
            private String publisher;

            /**
             * Eight-digit year-month-day text, parsed later. A malformed value makes the caller
             * skip the edition.
             */
            @Element(name = "valid_from")
            private String validFrom;

            @Element(name = "valid_to")
            private String validTo;

            /**
             * Raw text, compared case-insensitively with "true".
             */
            @Element(name = "public")
            private String publicFlag;

            /**
             * Decimal text that may use a comma or a dot as separator, converted later to cents.
             */
            @Element(name = "price")
            private String price;

            @Element(name = "cover")
            private String cover;

            /**
             * Optional as a whole, but when present its file and size elements are required.
             */
            @Element(name = "download", required = false)
            private Download download;

            /**
             * Declared as Integer, so a missing element reads as null, which the caller maps to 0.
             */
            @Element(name = "page_count", required = false)
            private Integer pageCount;

            @Element(name = "isbn", required = false)
            private String isbn;

            @Element(name = "ordering_number", required = false)
            private String orderingNumber;

            /**
             * The literal text "null / null" is treated by the caller like an absent value.
             */
            @Element(name = "edition_number", required = false)
            private String editionNumber;

            /**
             * Each nested holder starts as an empty instance.
             */
            @Element(name = "previews", required = false)
            private Previews previews = new Previews();

            @Element(name = "subscriptions", required = false)
            private Subscriptions subscriptions = new Subscriptions();

            @Element(name = "permissions", required = false)
            private Permissions permissions = new Permissions();

            /**
             * Holds plain category id texts that must match a Category id attribute.
             */
            @Element(name = "categories", required = false)
            private EditionCategoryList categories = new EditionCategoryList();

            public String getTitle() { return this.title; }
            public String getId() { return this.id; }
            public String getVersion() { return this.version; }
            public String getState() { return this.state; }
            public String getPath() { return this.path; }
            public String getSubtitle() { return this.subtitle; }
            public String getValidFrom() { return this.validFrom; }
            public String getValidTo() { return this.validTo; }
            public String getDescription() { return this.description; }
            public String getAuthors() { return this.authors; }
            public String getPublisher() { return this.publisher; }
            public String getPrice() { return this.price; }
            public String getPublicFlag() { return this.publicFlag; }
            public String getCover() { return this.cover; }
            public Download getDownload() { return this.download; }
            public Integer getPageCount() { return this.pageCount; }
            public String getIsbn() { return this.isbn; }
            public String getOrderingNumber() { return this.orderingNumber; }
            public String getEditionNumber() { return this.editionNumber; }
            public Previews getPreviews() { return this.previews; }
            public Subscriptions getSubscriptions() { return this.subscriptions; }
            public Permissions getPermissions() { return this.permissions; }
            public EditionCategoryList getCategories() { return this.categories; }

            @Root(name = "previews", strict=false)
            public static class Previews {
                /**
                 * Reads each <image> entry as a relative file name, which the caller prefixes with
                 * the path.
                 */
                @ElementList(entry = "image", inline = true, required = false)
                List<String> images;

                public List<String> getImages() { return this.images; }
            }

            @Root(name = "download", strict=false)
            public static class Download {
                @Element(name = "file")
                private String file;

                /**
                 * Text that the caller parses as an int.
                 */
                @Element(name = "size")
                private String size;

                public String getFile() {
                    return this.file;
                }

                public String getSize() {
                    return this.size;
                }
            }

            /**
             * Per-edition subscription references. Whether an entry has a type decides how the
             * caller resolves it.
             */
            @Root(name = "subscriptions", strict = false)
            public static class Subscriptions {
                @ElementList(entry="subscription", inline = true, required = false)
                List<Subscription> subscriptions;

                public List<Subscription> getSubscriptions() { return this.subscriptions; }

                @Root(name="subscription", strict=false)
                public static class Subscription {
                    @Attribute(name = "id")
                    private String id;

                    /**
                     * Optional. When blank, the id is looked up in the global subscription list;
                     * otherwise the id is stored as it is.
                     */
                    @Attribute(name="type", required = false)
                    private String type;

                    public String getId() { return this.id; }
                    public String getType() { return this.type; }
                }
            }

            /**
             * Per-edition permission references that carry only an id, resolved through the global
             * permission titles.
             */
            @Root(name = "permissions", strict = false)
            public static class Permissions {
                @ElementList(entry="permission", inline = true, required = false)
                List<Permission> permissions;

                public List<Permission> getPermissions() { return this.permissions; }

                @Root(name="permission", strict=false)
                public static class Permission {
                    @Attribute(name = "id")
                    private String id;

                    public String getId() { return this.id; }
                }
            }

            @Root(name = "categories", strict = false)
            public static class EditionCategoryList {
                @ElementList(entry="category", inline = true, required = false)
                List<String> categories;

                public List<String> getCategories() { return this.categories; }
            }
        }
    }
}
