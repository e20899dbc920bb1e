/*
 * Upgrades a stored Realm database step by step to the current schema. Each block handles one
 * version: it runs when the old version is below its number, changes the schema through the
 * dynamic API, fills new fields on existing objects with transform, and raises oldVersion so the
 * next block runs too. A database at version 3 therefore passes through the blocks for 4 to 9 in
 * order. newVersion is never read.
 */
package de.seltatec.android.core.database;

import de.seltatec.android.domain.news.NewsChannel;

import io.realm.RealmList;
import io.realm.RealmMigration;
import io.realm.RealmObjectSchema;
import io.realm.RealmSchema;
import io.realm.DynamicRealm;
import io.realm.DynamicRealmObject;
import io.realm.FieldAttribute;

import java.util.Date;

public class DatabaseMigration implements RealmMigration {

    @Override
    public void migrate(DynamicRealm realm, long oldVersion, long newVersion) {
        RealmSchema schema = realm.getSchema();

        // Creates NewsSliderItem with a required string primary key; it has no validity fields
        // until step 2 adds them.
        if (oldVersion < 1) {
            schema.create("NewsSliderItem")
                    .addField("sliderItemType", int.class)
                    .addField("id", String.class, FieldAttribute.PRIMARY_KEY, FieldAttribute.REQUIRED)
                    .addField("position", int.class)
                    .addField("category", String.class)
                    .addField("title", String.class, FieldAttribute.REQUIRED)
                    .addField("color", String.class)
                    .addField("imageUrl", String.class)
                    .addField("imageBackgroundUrl", String.class)
                    .addField("buttonTitle", String.class)
                    .addField("objectId", String.class);

            oldVersion++;
        }

        if (oldVersion < 2) {

            RealmObjectSchema objectSchema = schema.get("NewsArticle");
            // Required date fields are added to both news classes, and every existing object gets
            // the same fixed range set below.
            objectSchema.addField("validFrom", Date.class, FieldAttribute.REQUIRED);
            objectSchema.addField("validTo", Date.class, FieldAttribute.REQUIRED);
            // validity range given to already stored objects
            final Date validFromDate = new Date(Long.parseLong("1"));
            final Date validToDate = new Date(Long.parseLong("7258118400000"));
            objectSchema.transform(new RealmObjectSchema.Function() {
                @Override
                public void apply(DynamicRealmObject obj) {
                    obj.setDate("validFrom", validFromDate);
                    obj.setDate("validTo", validToDate);
                }
            });

            objectSchema = schema.get("NewsSliderItem");
            objectSchema.addField("validFrom", Date.class, FieldAttribute.REQUIRED);
            objectSchema.addField("validTo", Date.class, FieldAttribute.REQUIRED);
            objectSchema.transform(new RealmObjectSchema.Function() {
                @Override
                public void apply(DynamicRealmObject obj) {
                    obj.setDate("validFrom", validFromDate);
                    obj.setDate("validTo", validToDate);
                }
            });


            oldVersion++;
        }

        if (oldVersion < 3) {
            // Existing channels get their sorting from channelType: EVENTS channels sort ascending
            // and all others descending.
            schema.get("NewsChannel")
                    .addField("sorting", Integer.class, FieldAttribute.REQUIRED)
                    .transform(new RealmObjectSchema.Function() {
                        @Override
                        public void apply(DynamicRealmObject obj) {
                            obj.setInt("sorting", obj.getInt("channelType") == NewsChannel.ChannelType.EVENTS.getValue() ? NewsChannel.Sorting.ASCENDING.getValue() : NewsChannel.Sorting.DESCENDING.getValue());
                        }
                    });
            oldVersion++;
        }

        if (oldVersion < 4) {
            schema.get("BookCategory")
                    .addField("order", int.class)
                    .transform(new RealmObjectSchema.Function() {
                        @Override
                        public void apply(DynamicRealmObject obj) {
                            // Every existing category gets order 0.
                            obj.setInt("order", 0);
                        }
                    });

            oldVersion++;
        }

        if (oldVersion < 5) {
            RealmObjectSchema objectSchema = schema.get("BookChapter");
            // The chapter class refers to itself, which gives a tree of chapters. Existing
            // chapters start as roots, with no parent and an empty subchapter list.
            objectSchema.addRealmObjectField("parent", objectSchema);
            objectSchema.addRealmListField("subchapters", objectSchema);
            objectSchema.transform(new RealmObjectSchema.Function() {
                @Override
                public void apply(DynamicRealmObject obj) {
                    obj.setObject("parent", (DynamicRealmObject) null);
                    obj.setList("subchapters", new RealmList());
                }
            });

            oldVersion++;
        }

        if (oldVersion < 6) {
            // All volumes, sections and chapters are deleted before the primary keys are added, so
            // addPrimaryKey never meets duplicate ids among old objects and the new chapter id
            // needs no value for old rows.
            realm.delete("BookVolume");
            realm.delete("BookSection");
            realm.delete("BookChapter");

            schema.get("BookVolume")
                    .addPrimaryKey("id");

            schema.get("BookSection")
                    .addPrimaryKey("id");

            schema.get("BookChapter")
                    .addField("id", String.class, FieldAttribute.REQUIRED)
                    .addPrimaryKey("id");

            oldVersion++;
        }

        if (oldVersion < 7) {
            // Bookmark
            RealmObjectSchema bookmarkSchema = schema.create("Bookmark")
                    .addField("bookmarkType", int.class)
                    .addField("title", String.class)
                    .addField("target", String.class, FieldAttribute.REQUIRED);

            RealmObjectSchema bookSchema = schema.get("Book");
            bookSchema.addRealmListField("bookmarks", bookmarkSchema);
            bookSchema.transform(new RealmObjectSchema.Function() {
                @Override
                public void apply(DynamicRealmObject obj) {
                    obj.setList("bookmarks", new RealmList());
                }
            });

            oldVersion++;
        }

        if (oldVersion < 8) {
            RealmObjectSchema objectSchema = schema.get("NewsChannel");
            objectSchema.addField("numberOfDashboardItems", int.class);
            objectSchema.transform(new RealmObjectSchema.Function() {
                @Override
                public void apply(DynamicRealmObject obj) {
                    // Every existing channel gets 6 dashboard items.
                    obj.setInt("numberOfDashboardItems", 6);
                }
            });

            oldVersion++;
        }

        // The last step does not raise oldVersion because no later block reads it; a step added
        // after it needs that increment here first.
        if (oldVersion < 9) {
            RealmObjectSchema objectSchema = schema.get("NewsChannel");
            objectSchema.addField("requiresGlobalSubscription", boolean.class);
            objectSchema.transform(new RealmObjectSchema.Function() {
                @Override
                public void apply(DynamicRealmObject obj) {
                    // Existing channels default to not requiring a global subscription.
                    obj.setBoolean("requiresGlobalSubscription", false);
                }
            });
        }


    }
}
