/*
 * A drop-down preference whose rows preview themes: each row is painted with colors from the
 * ThemeInfo at its position, shows the entry title and an optional subtitle, and checks a radio
 * indicator on the row matching the stored value. createAdapter returns an adapter that builds
 * both closed and drop-down rows from itemResourceId, reading entries from the preference itself.
 * The row named "Default" uses fixed light or dark colors picked by ThemeInfo.isDarkTheme instead
 * of a ThemeInfo. Subtitles and theme infos come through the setters and must line up with the
 * entries by index before rows are built.
 */
package com.solvelin.appsupport.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import android.support.v7.preference.DropDownPreference;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.adapter.item.ThemeInfo;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.helper.DH;
import android.support.design.card.MaterialCardView;

public class ThemesListPreference extends DropDownPreference {

	private int itemResourceId;
	private CharSequence[] mEntriesSubtitles;
	private ThemeInfo[] themesInfos;

	public ThemesListPreference(final Context context, final AttributeSet attrs) {

		super(context, attrs);

		// itemResourceId falls back to R.layout.item_extlist_dropdown when the ExtListPreference
		// itemResource attribute is absent, and the TypedArray is recycled right after reading it.
		final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ExtListPreference);

		itemResourceId = a.getResourceId(R.styleable.ExtListPreference_itemResource, R.layout.item_extlist_dropdown);

		a.recycle();
	}

	/**
	 * Gives -1 when the current value is not among the entry values, in which case no row is
	 * checked.
	 */
	public int getValueIndex() {
		return findIndexOfValue(getValue());
	}

	@Override
	protected ArrayAdapter createAdapter() {
		return new ArrayAdapter<String>(getContext(), R.layout.item_extlist_dropdown) {
			@Override
			public View getDropDownView(int position, View convertView, ViewGroup parent) {
				return _getView(position, convertView, parent);
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				return _getView(position, convertView, parent);
			}

			private View _getView(int position, View convertView, ViewGroup parent) {

				LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

				View view = convertView;
				ViewHolder holder = null;

				// A recycled row reads its holder from the tag, and a new row is inflated from
				// itemResourceId, whose layout must contain every id looked up below.
				if (convertView != null) {
					holder = (ViewHolder) convertView.getTag();
				}

				if (convertView == null) {
					view = inflater.inflate(itemResourceId, parent, false);

					holder = new ViewHolder();
					holder.containerLinearLayout = view.findViewById(R.id.custom_list_view_row_table_row);
					holder.menuCheckImageButton = view.findViewById(R.id.menuCheckImageButton);
					holder.menuIconImageButton = view.findViewById(R.id.menuIconImageButton);
					holder.fabImageButton = view.findViewById(R.id.fabImageButton);
					holder.fabMaterialCardView = view.findViewById(R.id.fabMaterialCardView);
					holder.title = (TextView) view.findViewById(R.id.custom_list_view_row_text_view);
					holder.subTitle = (TextView) view.findViewById(R.id.custom_list_view_row_subtext_view);
					holder.selectedIndicator = (RadioButton) view.findViewById(R.id.custom_list_view_row_selected_indicator);
					view.setTag(holder);
				}
				// The entry text is compared with "Default", so that row needs no ThemeInfo, while
				// every other position must have a themesInfos element at the same index.
				if ((getEntries()[position]).equals("Default")) {
					holder.containerLinearLayout.setBackgroundColor(ThemeInfo.isDarkTheme ? 0xFF1C1C1C : 0xFFFDFDFD);
					holder.menuIconImageButton.setImageDrawable(null);
					holder.menuCheckImageButton.setImageDrawable(null);
					holder.fabImageButton.setImageDrawable(null);
					AH.setBackgroundTintList(holder.fabMaterialCardView, 0);
					holder.title.setTextColor(ThemeInfo.isDarkTheme ? 0xFFC9C9C9 : 0xFF48454E);

				} else {
					holder.containerLinearLayout.setBackgroundColor(themesInfos[position].colorSurface);
					holder.menuIconImageButton.setImageDrawable(DH.tintNonMaterial3DrawableResId(getContext(), R.drawable.baseline_settings_24, themesInfos[position].colorOnSurfaceVariant));
					holder.menuCheckImageButton.setImageDrawable(DH.tintNonMaterial3DrawableResId(getContext(), R.drawable.baseline_check_box_24, themesInfos[position].colorPrimary));
					holder.fabImageButton.setImageDrawable(DH.tintNonMaterial3DrawableResId(getContext(), R.drawable.baseline_check_24, themesInfos[position].colorOnSurfaceVariant));
					AH.setBackgroundTintList(holder.fabMaterialCardView, themesInfos[position].colorPrimaryContainer);
					holder.title.setTextColor(themesInfos[position].colorOnSurfaceVariant);
				}

				// The title comes from the preference's entries rather than from the adapter's own
				// items.
				holder.title.setText(getEntries()[position]);
				if (mEntriesSubtitles != null) {
					// A null subtitle array hides every subtitle, while a null element hides only
					// that row's.
					holder.subTitle.setVisibility(mEntriesSubtitles[position] != null ? View.VISIBLE : View.GONE);
					holder.subTitle.setText(mEntriesSubtitles[position]);
				} else {
					holder.subTitle.setVisibility(View.GONE);
				}
				// Evaluated each time a row is bound, so the checked row follows the preference
				// value at bind time.
				int selectedPosition = getValueIndex();
				holder.selectedIndicator.setChecked(position == selectedPosition);

				return view;
			}

			class ViewHolder {
				LinearLayout containerLinearLayout;
				ImageButton menuCheckImageButton;
				ImageButton menuIconImageButton;
				ImageButton fabImageButton;
				MaterialCardView fabMaterialCardView;
				TextView title;
				TextView subTitle;
				RadioButton selectedIndicator;
			}
		};
	}

	public void setEntriesSubtitles(CharSequence[] entriesSubtitles) {
		mEntriesSubtitles = entriesSubtitles;
	}

	public void setEntriesThemesInfos(ThemeInfo[] themesInfos) {
		this.themesInfos = themesInfos;
	}
}
