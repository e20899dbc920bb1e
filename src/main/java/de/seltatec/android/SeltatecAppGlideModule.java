/*
 * Registers the app's Glide module, keeping Glide's default settings.
 */
package de.seltatec.android;

import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;

@GlideModule
public class SeltatecAppGlideModule extends AppGlideModule {

}
