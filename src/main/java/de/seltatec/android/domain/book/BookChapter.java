/*
 * Represents one chapter of a book section as a Realm object. It holds navigation targets for
 * plain, EPUB and audio use, an optional audio track, a back link to its parent chapter and
 * section, and an ordered list of subchapters. Public accessors delegate to realmGet$/realmSet$
 * methods over the fields. subchapterList flattens the subchapter tree with depth levels, and
 * BookSection.chapterList calls it to build a full table of contents.
 */
package de.seltatec.android.domain.book;

import android.util.Pair;

import de.seltatec.android.domain.media.AudioTrack;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.ArrayList;
import java.util.List;

public class BookChapter extends RealmObject {

    /**
     * Primary key, set to "0" by the constructor until a real id is assigned.
     */
    @PrimaryKey
    private String id;
    private String title;
    /**
     * The three target strings start empty rather than null, so callers can compare them without a
     * null check on a fresh chapter.
     */
    private String target;
    private String targetEpub;
    private String targetAudio;
    /**
     * The audio track, parent and section references are left null by the constructor and stay
     * null until their setters run.
     */
    private AudioTrack audio;
    private BookChapter parent;
    /**
     * Starts as an empty list, so subchapterList on a new chapter returns an empty result.
     */
    private RealmList<BookChapter> subchapters;
    private BookSection section;

    public BookChapter () {
        realmSet$id("0");
        realmSet$title("");
        realmSet$target("");
        realmSet$targetEpub("");
        realmSet$targetAudio("");

        realmSet$subchapters(new RealmList<BookChapter>());
    }


    public String getId() {
        return realmGet$id();
    }


    public String getTitle() {
        return realmGet$title();
    }


    public String getTarget() {
        return realmGet$target();
    }

    public String getTargetEpub() {
        return realmGet$targetEpub();
    }

    public String getTargetAudio() {
        return realmGet$targetAudio();
    }

    public BookChapter getParent() {
        return realmGet$parent();
    }

    public AudioTrack getAudio() {
        return realmGet$audio();
    }

    public RealmList<BookChapter> getSubchapters() {
        return realmGet$subchapters();
    }

    public BookSection getSection() {
        return realmGet$section();
    }

    public AudioTrack realmGet$audio() {
        return audio;
    }

    public String realmGet$id() {
        return id;
    }

    public BookChapter realmGet$parent() {
        return parent;
    }

    public BookSection realmGet$section() {
        return section;
    }

    /**
     * Raw RealmList; getSubchapters returns it typed as RealmList<BookChapter> through an
     * unchecked conversion.
     */
    public RealmList realmGet$subchapters() {
        return subchapters;
    }

    public String realmGet$target() {
        return target;
    }

    public String realmGet$targetAudio() {
        return targetAudio;
    }

    public String realmGet$targetEpub() {
        return targetEpub;
    }

    public String realmGet$title() {
        return title;
    }

    public void realmSet$audio(AudioTrack audio) {
        this.audio = audio;

    }

    public void realmSet$id(String id) {
        this.id = id;

    }

    public void realmSet$parent(BookChapter parent) {
        this.parent = parent;

    }

    public void realmSet$section(BookSection section) {
        this.section = section;

    }

    public void realmSet$subchapters(RealmList subchapters) {
        this.subchapters = subchapters;

    }

    public void realmSet$target(String target) {
        this.target = target;

    }

    public void realmSet$targetAudio(String targetAudio) {
        this.targetAudio = targetAudio;

    }

    public void realmSet$targetEpub(String targetEpub) {
        this.targetEpub = targetEpub;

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

    public void setTarget (String newVal) {
        realmSet$target(newVal);
    }

    public void setTargetEpub (String newVal) {
        realmSet$targetEpub(newVal);
    }

    public void setTargetAudio (String newVal) {
        realmSet$targetAudio(newVal);
    }

    public void setParent (BookChapter newVal) {
        realmSet$parent(newVal);
    }

    public void setSubchapters (RealmList<BookChapter> newVal) {
        realmSet$subchapters(newVal);
    }

    public void setAudio (AudioTrack newVal) {
        realmSet$audio(newVal);
    }

    public void setSection (BookSection newVal) {
        realmSet$section(newVal);
    }

    /**
     * Builds a pre-order list of (chapter, level) pairs. Each direct subchapter is tagged with
     * level; when deep is true, that child's own subtree follows it immediately, one level higher.
     * Example: children A (with child A1) and B, called with (true, 0), give (A,0), (A1,1), (B,0).
     * With deep false only (A,0) and (B,0) come back. The subchapter links must form a tree,
     * because a cycle would recurse without end.
     */
    public List<Pair<BookChapter, Integer>> subchapterList (boolean deep, int level) {
        List<Pair<BookChapter, Integer>> res = new ArrayList<Pair<BookChapter, Integer>>();

        for (BookChapter chapter : getSubchapters()) {
            res.add(new Pair<BookChapter, Integer>(chapter, level));
            if (deep) {
                // Recursing before moving to the next sibling keeps each subtree directly under
                // its parent in the result.
                res.addAll(chapter.subchapterList(true, level + 1));
            }
        }
        return res;
    }
}
