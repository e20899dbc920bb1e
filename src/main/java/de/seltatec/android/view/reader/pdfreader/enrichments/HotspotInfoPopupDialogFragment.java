/*
 * Dialog that shows a hotspot info popup: its title, its long text and an optional image.
 * onCreateView fills the texts at once but defers the image until the first global layout, when
 * the image view has a size. loadImage then picks either a file in the book folder or the local
 * path as the source and fits the picture to the view.
 */
package de.seltatec.android.view.reader.pdfreader.enrichments;

import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import de.seltatec.android.core.utils.graphics.ImageUtils;
import de.seltatec.android.domain.book.hotspots.HotspotInfoPopup;
import de.seltatec.android.model.resources.File;
import de.seltatec.android.model.resources.Image;
import de.seltatec.android.view.R;
import de.seltatec.android.view.common.DefaultDialogFragment;

public class HotspotInfoPopupDialogFragment extends DefaultDialogFragment {
	private ImageView imageView;	
	
	public static HotspotInfoPopupDialogFragment newInstance(){
		HotspotInfoPopupDialogFragment f=new HotspotInfoPopupDialogFragment();
		Bundle b=new Bundle();
		f.setArguments(b);
		return f;
	}
	
	private void loadImage(){		
		// dialogData is expected to hold a HotspotInfoPopup here; any other hotspot type fails
		// this cast.
		HotspotInfoPopup hotspotInfoPopup=(HotspotInfoPopup) dialogData.hotspot;
		
		final Image image=hotspotInfoPopup.getImage();
		
		// The view is hidden when there is no image or when both its URL and its local path are
		// blank, so an image with only a URL is still shown.
		if (image==null|| (org.apache.commons.lang3.StringUtils.isBlank(image.getUrl())&&org.apache.commons.lang3.StringUtils.isBlank(image.getLocalPath()))){
			imageView.setVisibility(View.GONE);
		} else {
			imageView.setVisibility(View.VISIBLE);
			
			final int width=imageView.getWidth();
			final int height=imageView.getMeasuredHeight();
			
			// OFFLINE images resolve the URL relative to basePath/bookFolder and are loaded with a
			// target width of 250.
			if (image.getLocation()==File.Location.OFFLINE){
				String dir=dialogData.basePath+java.io.File.separator+dialogData.bookFolder;
				java.io.File file=new java.io.File(dir+"/"+image.getUrl());
				
				com.androidquery.AQuery aq=new com.androidquery.AQuery(imageView).id(imageView);
				aq.image(file, 250);
			} else {
				com.androidquery.AQuery aq=new com.androidquery.AQuery(imageView).id(imageView);
				// Other locations load from the local path without memory cache but with file
				// cache, downsampled to the view width. The blank drawable shows until the
				// callback sets a bitmap scaled to the view's width and measured height.
				aq.image(image.getLocalPath(), false, true, width, R.drawable.blank, new com.androidquery.callback.BitmapAjaxCallback(){															
					@Override
					public void callback(String url, ImageView iv, Bitmap bitmap, com.androidquery.callback.AjaxStatus loadedFrom) {
						Bitmap scaledBitmap=ImageUtils.scaleBitmap(bitmap, width, height);
						iv.setImageBitmap(scaledBitmap);																
					}								
				});									
			}					 
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		HotspotInfoPopup hotspot=(HotspotInfoPopup) dialogData.hotspot;				
		View view=super.inflateDialogView(inflater, container, savedInstanceState, R.layout.reader_info_popup_dialog, "Detailinformationen");
		
		TextView title=(TextView)view.findViewById(R.id.textview_infopopup_title);
		TextView longText=(TextView)view.findViewById(R.id.textview_infopopup_longtext);
		
		title.setText(hotspot.getTitle());
		longText.setText(hotspot.getText());
		
		imageView=(ImageView) view.findViewById(R.id.image_infopopup);
		// Width and height are zero before layout, so loading waits for the first layout pass. The
		// listener removes itself so it runs only once, using the older method name below API 16.
		imageView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			
			@Override
			@SuppressWarnings("deprecation")
			public void onGlobalLayout() {
			    if (Build.VERSION.SDK_INT < 16) {
			    	imageView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			    } else {
			    	imageView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			    }
			    loadImage();
			}
		});
						
		return view;
	}

}
