/*
 * Models a purchasable section of a book as a Realm object. It carries a price and a paid flag,
 * optional audio, EPUB and PDF locators, and an ordered list of top-level chapters. The accessors
 * delegate to realmGet$/realmSet$ methods over the fields. chapterList flattens the chapters and
 * their subchapters into (chapter, depth) pairs by calling BookChapter.subchapterList for each
 * top-level chapter.
 */
package de.seltatec.android.domain.book;

import android.util.Pair;

import de.seltatec.android.domain.media.AudioTrack;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.ArrayList;
import java.util.List;

public class BookSection extends RealmObject {

    @PrimaryKey
    private String id;
    private String title;
    /**
     * Long amount, 0 by default; the code attaches no unit to it.
     */
    private long price;
    /**
     * The constructor sets this to true, so a new section counts as paid until setPaid(false) is
     * called.
     */
    private boolean paid;
    private AudioTrack audio;
    /**
     * Starts as an empty list, so chapterList on a fresh section returns an empty list.
     */
    private RealmList<BookChapter> chapters;
    /**
     * The EPUB path, PDF page, skip target and audio reference are not set by the constructor and
     * stay null until their setters run.
     */
    private String epubPath;
    private String pdfPage;
    private String epubSkipTarget;

    public BookSection () {
        realmSet$id("0");
        realmSet$title("");
        realmSet$price(0);
        realmSet$paid(true);
        realmSet$chapters(new RealmList<BookChapter>());
    }


    public String getId() {
        return realmGet$id();
    }


    public String getTitle() {
        return realmGet$title();
    }


    public long getPrice() {
        return realmGet$price();
    }

    public boolean isPaid() {
        return realmGet$paid();
    }

    public AudioTrack getAudio() {
        return realmGet$audio();
    }

    public RealmList<BookChapter> getChapters() {
        return realmGet$chapters();
    }

    public String getEpubPath() {
        return realmGet$epubPath();
    }

    public String getPdfPage() {
        return realmGet$pdfPage();
    }

    public String getEpubSkipTarget() {
        return realmGet$epubSkipTarget();
    }

    /**
     * Returns top-level chapters at level 0 in list order. When deep is true, each chapter is
     * followed by its whole subtree, starting at level 1 via subchapterList(true, 1). Example:
     * chapters C1 (with child S1, which has child T1) and C2 give (C1,0), (S1,1), (T1,2), (C2,0).
     * With deep false the result is (C1,0), (C2,0).
     */
    public List<Pair<BookChapter, Integer>> chapterList (boolean deep) {
        List<Pair<BookChapter, Integer>> res = new ArrayList<Pair<BookChapter, Integer>>();

        for (BookChapter chapter : getChapters()) {
            res.add(new Pair<BookChapter, Integer>(chapter, 0));
            if (deep) {
                // Starting the subtree at level 1 keeps depths consistent with the level 0 given
                // to top-level chapters.
                res.addAll(chapter.subchapterList(true, 1));
            }
        }
        return res;
    }

    public AudioTrack realmGet$audio() {
        return audio;
    }

    /**
     * Raw RealmList; getChapters returns it as RealmList<BookChapter> through an unchecked
     * conversion.
     */
    public RealmList realmGet$chapters() {
        return chapters;
    }

    public String realmGet$epubPath() {
        return epubPath;
    }

    public String realmGet$epubSkipTarget() {
        return epubSkipTarget;
    }

    public String realmGet$id() {
        return id;
    }

    public boolean realmGet$paid() {
        return paid;
    }

    public String realmGet$pdfPage() {
        return pdfPage;
    }

    public long realmGet$price() {
        return price;
    }

    public String realmGet$title() {
        return title;
    }

    public void realmSet$audio(AudioTrack audio) {
        this.audio = audio;

    }

    public void realmSet$chapters(RealmList chapters) {
        this.chapters = chapters;

    }

    public void realmSet$epubPath(String epubPath) {
        this.epubPath = epubPath;

    }

    public void realmSet$epubSkipTarget(String epubSkipTarget) {
        this.epubSkipTarget = epubSkipTarget;

    }

    public void realmSet$id(String id) {
        this.id = id;

    }

    public void realmSet$paid(boolean paid) {
        this.paid = paid;

    }

    public void realmSet$pdfPage(String pdfPage) {
        this.pdfPage = pdfPage;

    }

    public void realmSet$price(long price) {
        this.price = price;

    }

    public void realmSet$title(String title) {
        this.title = title;

    }

    public void setId (String newVal) {
        realmSet$id(newVal);
    }

    public void setTitle (String newVal) {
        realmSet$title(newVal);
    }

    public void setPrice(long newVal) {
        realmSet$price(newVal);
    }

    public void setPaid (boolean newVal) {
        realmSet$paid(newVal);
    }

    public void setChapters (RealmList<BookChapter> newVal) {
        realmSet$chapters(newVal);
    }

    public void setEpubPath (String newVal) {
        realmSet$epubPath(newVal);
    }

    public void setPdfPage (String newVal) {
        realmSet$pdfPage(newVal);
    }

    public void setEpubSkipTarget (String newVal) {
        realmSet$epubSkipTarget(newVal);
    }

    public void setAudio (AudioTrack newVal) {
        realmSet$audio(newVal);
    }
}
