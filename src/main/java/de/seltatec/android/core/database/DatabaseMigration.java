package de.seltatec.android.core.database;

import de.seltatec.android.domain.news.NewsChannel;

import io.realm.ab;
import io.realm.ac;
import io.realm.ah;
import io.realm.al;
import io.realm.g;
import io.realm.h;
import io.realm.i;

import java.util.Date;

public class DatabaseMigration implements ac {

    @Override
    public void a(g realm, long oldVersion, long newVersion) {
        al schema = realm.m();

        if (oldVersion < 1) {
            schema.b("NewsSliderItem")
                    .a("sliderItemType", int.class)
                    .a("id", String.class, i.PRIMARY_KEY, i.REQUIRED)
                    .a("position", int.class)
                    .a("category", String.class)
                    .a("title", String.class, i.REQUIRED)
                    .a("color", String.class)
                    .a("imageUrl", String.class)
                    .a("imageBackgroundUrl", String.class)
                    .a("buttonTitle", String.class)
                    .a("objectId", String.class);

            oldVersion++;
        }

        if (oldVersion < 2) {

            ah objectSchema = schema.a("NewsArticle");
            objectSchema.a("validFrom", Date.class, i.REQUIRED);
            objectSchema.a("validTo", Date.class, i.REQUIRED);
            // validity range given to already stored objects
            final Date validFromDate = new Date(Long.parseLong("1"));
            final Date validToDate = new Date(Long.parseLong("7258118400000"));
            objectSchema.a(new ah.c_2() {
                @Override
                public void a(h obj) {
                    obj.a("validFrom", validFromDate);
                    obj.a("validTo", validToDate);
                }
            });

            objectSchema = schema.a("NewsSliderItem");
            objectSchema.a("validFrom", Date.class, i.REQUIRED);
            objectSchema.a("validTo", Date.class, i.REQUIRED);
            objectSchema.a(new ah.c_2() {
                @Override
                public void a(h obj) {
                    obj.a("validFrom", validFromDate);
                    obj.a("validTo", validToDate);
                }
            });


            oldVersion++;
        }

        if (oldVersion < 3) {
            schema.a("NewsChannel")
                    .a("sorting", Integer.class, i.REQUIRED)
                    .a(new ah.c_2() {
                        @Override
                        public void a(h obj) {
                            obj.a("sorting", obj.a("channelType") == NewsChannel.ChannelType.EVENTS.getValue() ? NewsChannel.Sorting.ASCENDING.getValue() : NewsChannel.Sorting.DESCENDING.getValue());
                        }
                    });
            oldVersion++;
        }

        if (oldVersion < 4) {
            schema.a("BookCategory")
                    .a("order", int.class)
                    .a(new ah.c_2() {
                        @Override
                        public void a(h obj) {
                            obj.a("order", 0);
                        }
                    });

            oldVersion++;
        }

        if (oldVersion < 5) {
            ah objectSchema = schema.a("BookChapter");
            objectSchema.a("parent", objectSchema);
            objectSchema.b("subchapters", objectSchema);
            objectSchema.a(new ah.c_2() {
                @Override
                public void a(h obj) {
                    obj.a("parent", (h) null);
                    obj.a("subchapters", new ab());
                }
            });

            oldVersion++;
        }

        if (oldVersion < 6) {
            realm.a("BookVolume");
            realm.a("BookSection");
            realm.a("BookChapter");

            schema.a("BookVolume")
                    .a("id");

            schema.a("BookSection")
                    .a("id");

            schema.a("BookChapter")
                    .a("id", String.class, i.REQUIRED)
                    .a("id");

            oldVersion++;
        }

        if (oldVersion < 7) {
            // Bookmark
            ah bookmarkSchema = schema.b("Bookmark")
                    .a("bookmarkType", int.class)
                    .a("title", String.class)
                    .a("target", String.class, i.REQUIRED);

            ah bookSchema = schema.a("Book");
            bookSchema.b("bookmarks", bookmarkSchema);
            bookSchema.a(new ah.c_2() {
                @Override
                public void a(h obj) {
                    obj.a("bookmarks", new ab());
                }
            });

            oldVersion++;
        }

        if (oldVersion < 8) {
            ah objectSchema = schema.a("NewsChannel");
            objectSchema.a("numberOfDashboardItems", int.class);
            objectSchema.a(new ah.c_2() {
                @Override
                public void a(h obj) {
                    obj.a("numberOfDashboardItems", 6);
                }
            });

            oldVersion++;
        }

        if (oldVersion < 9) {
            ah objectSchema = schema.a("NewsChannel");
            objectSchema.a("requiresGlobalSubscription", boolean.class);
            objectSchema.a(new ah.c_2() {
                @Override
                public void a(h obj) {
                    obj.a("requiresGlobalSubscription", false);
                }
            });
        }


    }
}
