package de.seltatec.android;

import com.bumptech.glide.d.a_2;

/**
 * Declares no members; all behavior comes from the superclass.
 */
public class SeltatecAppGlideModule extends a_2 {

}
