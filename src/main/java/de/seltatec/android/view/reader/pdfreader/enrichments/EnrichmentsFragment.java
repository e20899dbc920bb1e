/*
 * Shows one list of enrichments, either hotspots or articles depending on the mode passed to
 * newInstance, with a header switch that toggles their visibility. The mode, print page numbers
 * and initial visibility travel in the fragment arguments. onViewCreated looks up the views,
 * onActivityCreated builds the adapter and listeners and fills the list, and onResume refills it.
 * Items come from the EnrichmentsSelectionListener, which must be set with setSelectionListener
 * before any data appears, and clicks and switch changes are reported back to that same listener.
 */
package de.seltatec.android.view.reader.pdfreader.enrichments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import de.seltatec.android.domain.book.hotspots.Hotspot;
import de.seltatec.android.domain.book.hotspots.HotspotArticle;
import de.seltatec.android.view.R;

import java.util.ArrayList;
import java.util.List;

public class EnrichmentsFragment extends Fragment {
	public enum EnrichmentsMode{HOTSPOTS,ARTICLES};
	
	/**
	 * Read from the arguments in onActivityCreated; it chooses the data source, the texts and
	 * which listener callbacks fire.
	 */
	private EnrichmentsMode mode;	
	private View switchHeader;
	
	private TextView switchLabel;
	private Switch switchView;
	
	private ListView listView;
	private TextView emptyView;

	private EnrichmentsAdapter adapter;
	/**
	 * Current visibility state, taken from saved state when present and written back in
	 * onSaveInstanceState.
	 */
	private boolean hotspotsVisible;
	
	private EnrichmentsSelectionListener selectionListener;
	
	/**
	 * Starts empty so updateItems can run without a listener; when the listener is null the last
	 * fetched list is kept.
	 */
	private List<? extends Hotspot> items=new ArrayList<Hotspot>();
	
	public static EnrichmentsFragment newInstance(EnrichmentsMode mode, String[] pageNumbers, boolean hotspotsVisible) {
		EnrichmentsFragment f = new EnrichmentsFragment();

		Bundle args = new Bundle();
		// The enum is stored by name and parsed back with valueOf, so a null mode becomes the
		// string "null", which valueOf rejects with IllegalArgumentException.
		args.putString("enrichmentsMode", String.valueOf(mode));
		args.putStringArray("pageNumbersPrint", pageNumbers);
		args.putBoolean("hotspotsVisible", hotspotsVisible);

		f.setArguments(args);

		return f;
	}
	
	/**
	 * Pulls the list matching the mode from the listener and hands it to the adapter. It needs
	 * adapter and switchHeader, so it must not run before onActivityCreated. The header with the
	 * switch is hidden when there are zero items, so an empty article list shows only the
	 * empty-text view.
	 */
	public void updateItems(){
		if (selectionListener!=null){
			items=mode==EnrichmentsMode.ARTICLES?selectionListener.getArticles():selectionListener.getHotspots();
		}
		
		adapter.hotspotsChanged(items);
		switchHeader.setVisibility(items.size()>0?View.VISIBLE:View.GONE);
	}
	
	public void setSelectionListener(EnrichmentsSelectionListener selectionListener) {
		this.selectionListener = selectionListener;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// The visibility flag prefers saved state so a toggle survives recreation, while mode and
		// page numbers always come from the arguments.
		Bundle bundle=savedInstanceState!=null?savedInstanceState:getArguments();
		
		boolean visible=bundle.getBoolean("hotspotsVisible");
		
		hotspotsVisible=visible;	
		
		mode=EnrichmentsMode.valueOf(getArguments().getString("enrichmentsMode"));
		
		emptyView.setText(getResources().getString(mode==EnrichmentsMode.ARTICLES?R.string.lvb_reader_articles_empty:R.string.lvb_reader_hotspots_empty));
		
		listView.setEmptyView(emptyView);
		
		// The adapter starts empty; the real items arrive through updateItems at the end of this
		// method.
		adapter=new EnrichmentsAdapter(getActivity(), new ArrayList<Hotspot>(), getArguments().getStringArray("pageNumbersPrint"));
		
		listView.setAdapter(adapter);		
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (selectionListener!=null){
					if (mode==EnrichmentsMode.ARTICLES){
						// In ARTICLES mode the list was filled from getArticles, so the cast to
						// HotspotArticle matches these items.
						selectionListener.onArticleSelected((HotspotArticle)adapter.getHotspot(position));
					} else {
						selectionListener.onHotspotSelected(adapter.getHotspot(position));
					}
				}
			}
		});
		
		switchLabel.setText(getResources().getText(mode==EnrichmentsMode.ARTICLES?R.string.lvb_reader_show_articles:R.string.lvb_reader_show_hotspots));
		switchView.setChecked(visible);
		switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {				
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The stored flag is flipped and pushed back to the switch before the listener is
				// told the new value.
				hotspotsVisible=!hotspotsVisible;
				switchView.setChecked(hotspotsVisible);
				if (selectionListener!=null){
					if (mode==EnrichmentsMode.ARTICLES){
						selectionListener.onArticlesVisibilityChanged(hotspotsVisible);
					} else {
						selectionListener.onHotspotsVisibilityChanged(hotspotsVisible);
					}
				}
			}
		});
		
		updateItems();
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.reader_menu_enrichments, null);
	}

	@Override
	public void onResume() {
		super.onResume();
		updateItems();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putBoolean("hotspotsVisible", hotspotsVisible);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		switchHeader=view.findViewById(R.id.layout_switch_reader_menu_header);
		switchView=(Switch) view.findViewById(R.id.switch_reader_menu_header);
		switchLabel=(TextView) view.findViewById(R.id.textview_reader_menu_header_switch);
		
		listView=(ListView) view.findViewById(R.id.listview_reader_menu_enrichments);
		
		emptyView=(TextView) view.findViewById(R.id.listview_reader_menu_enrichments_empty);
		
	}
	
	/***
	 * Listener interface for receiving click events on the enrichments list and visibility toggle click events
	 *
	 */
	public interface EnrichmentsSelectionListener {
		public void onHotspotSelected(Hotspot hotspot);
		public void onArticleSelected(HotspotArticle article);
		public void onHotspotsVisibilityChanged(boolean visible);
		public void onArticlesVisibilityChanged(boolean visible);
		public List<Hotspot> getHotspots();
		public List<HotspotArticle> getArticles();
	}
}
