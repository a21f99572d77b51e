/*
 * Sets up the search gallery with a fixed provider name and links it to the local preview
 * activity. It also adds an expandable floating button with two labeled entries. Clicking either
 * the label or the icon runs the action for that entry's position and then collapses the menu
 * through rfabHelper. That field is assigned only at the end of _initGallery, and the click
 * listener depends on it.
 */
package com.zalvotec.ImageViewer;

import com.solvelin.appsupport.helper.DH;
import com.calnotro.bitmapviewer.BVPreviewActivity;
import com.calnotro.bitmapviewer.BVSearchFragment;
import com.wangjie.rapidfloatingactionbutton.RapidFloatingActionButton;
import com.wangjie.rapidfloatingactionbutton.RapidFloatingActionHelper;
import com.wangjie.rapidfloatingactionbutton.RapidFloatingActionLayout;
import com.wangjie.rapidfloatingactionbutton.contentimpl.labellist.RFACLabelItem;
import com.wangjie.rapidfloatingactionbutton.contentimpl.labellist.RapidFloatingActionContentLabelList;

import java.util.ArrayList;
import java.util.List;

public class SearchFragment extends BVSearchFragment <SearchActivity> {

	// for Rapid Floating Action Button
    RapidFloatingActionHelper rfabHelper;


	// implicit search settings for: com.zalvotec.ImageViewer
	public SearchFragment() {
		// Set in the constructor, so the provider name is in place before any fragment lifecycle
		// callback runs.
		mImplicitSearchProviderName = "mediaquery";
	}

    @Override
    protected Class<? extends BVPreviewActivity<?, ?>> getPreviewActivityClass() {
        return PreviewActivity.class;
    }

	@Override
	protected void _initGallery() {
		// The layout must contain activity_main_rfal and activity_main_rfab, because both are cast
		// and handed to the helper below.
		super._initGallery();

		// Prepare some item s info... Can be AppIcon or something else
		List<RFACLabelItem> items = new ArrayList<>();
		// Insertion order sets the positions that doFabAction reads: 0 opens the image chooser and
		// 1 opens settings. Reordering or adding items means updating that method as well.
		items.add(new RFACLabelItem()
				.setLabel(activity.getString(R.string.t_Open_image))
				.setDrawable(DH.getDrawableTinted(activity, R.drawable.ic_collections_white_24dp)));
		items.add(new RFACLabelItem()
				.setLabel(activity.getString(R.string.t_More))
				.setDrawable(DH.getDrawableTinted(activity, R.drawable.ic_settings_black_24dp)));
		// If we want to show the item's label use the label field - as shown above. If not show it - don't set the "label" field.

		RapidFloatingActionContentLabelList labelList = new RapidFloatingActionContentLabelList(activity);
		labelList.setItems(items);
		labelList.setOnRapidFloatingActionContentLabelListListener(new RapidFloatingActionContentLabelList.OnRapidFloatingActionContentLabelListListener() {
			@Override
			public void onRFACItemLabelClick(int position, RFACLabelItem item) {
				doFabAction(position);
				// Both handlers do the same thing, so a tap on the label and a tap on the icon
				// behave identically.
				rfabHelper.toggleContent();
			}

			@Override
			public void onRFACItemIconClick(int position, RFACLabelItem item) {
				doFabAction(position);
				rfabHelper.toggleContent();
			}
		});

		// Kept in a field so that the click listener above can collapse the menu through it.
		rfabHelper = new RapidFloatingActionHelper(
				activity,
				(RapidFloatingActionLayout) findViewById(R.id.activity_main_rfal),
				(RapidFloatingActionButton) findViewById(R.id.activity_main_rfab),
				labelList
		).build();

	}

    private void doFabAction(int position) {
        // Any position other than 0 or 1 does nothing.
        if(position == 0) {
            BVSearchFragment._showImageActivityChooser(activity, R.string.t_Select_app_to_browse_for_picture);
        }
        if(position == 1) {
            activity.openSettings();
        }
    }

}
