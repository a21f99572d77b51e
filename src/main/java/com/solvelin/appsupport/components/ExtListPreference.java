/*
 * A ListPreference whose dialog shows each entry as a row with an optional colour strip, an
 * optional subtitle and a radio indicator, and has no OK button. A row tap picks that entry and
 * closes the dialog. onPrepareDialogBuilder records the index of the current value and builds the
 * row adapter. The row's click listener stores the tapped index and reports a positive result to
 * the preference. onDialogClosed then saves the entry value at that index, if the change listener
 * accepts it. Subtitles and colours must be set through their setters before the dialog opens, as
 * arrays that run parallel to the entries.
 */
package com.solvelin.appsupport.components;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.solvelin.appsupport.R;

public class ExtListPreference extends ListPreference
{
    private String mValue;

    /**
     * Index of the row to mark and, after a tap, of the row to save; it is -1 when the current
     * value matches no entry value.
     */
    private int mClickedDialogEntryIndex;

    /**
     * Optional subtitles, one per entry; a null element hides the subtitle on that row only.
     */
    private CharSequence[] mEntriesSubtitles;

    /**
     * Optional row colours; when set, this array must have at least as many elements as there are
     * entries, because each row reads the element at its own position.
     */
    private int[] mEntriesColors;

    public ExtListPreference(Context context, AttributeSet attrs)
    {

        super(context, attrs);

    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder)
    {
        super.onPrepareDialogBuilder(builder);

        CharSequence[] entries = getEntries();
        CharSequence[] entryValues = getEntryValues();
        mEntriesSubtitles = getEntriesSubtitles();
        mValue = getValue();
        // Rows are marked by comparing their position with this index, so a value found in no
        // entry value gives -1 and leaves every radio button unchecked.
        mClickedDialogEntryIndex = getValueIndex();

        if (entries == null)
            throw new IllegalStateException("Invalid mEntries=" + entries);
        if (entryValues == null)
            throw new IllegalStateException("Invalid mEntryValues=" + entryValues);

        final CharSequence[] entriesCs = entries;
        // The adapter takes the entries as they are, whatever the array's runtime type.
        ArrayAdapter<CharSequence> listAdapter = new ArrayAdapter<CharSequence>(getContext(), R.layout.two_lines_list_preference_row, entries)
        {
            class ViewHolder
            {
                LinearLayout colorLinearLayout;
                TextView title;
                TextView subTitle;
                RadioButton selectedIndicator;
            }

            ViewHolder holder;

            @Override
            public View getView(final int position, View convertView, ViewGroup parent)
            {
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                // A new row is inflated only when there is no recycled view, and its holder is
                // stored as the view's tag; a recycled view hands back its holder through the tag
                // and skips the view lookups.
                if (convertView == null)
                {
                    convertView = inflater.inflate(R.layout.two_lines_list_preference_row, null);
                    holder = new ViewHolder();
                    holder.colorLinearLayout = (LinearLayout) convertView.findViewById(R.id.colorLinearLayout);
                    holder.title = (TextView) convertView.findViewById(R.id.custom_list_view_row_text_view);
                    holder.subTitle = (TextView) convertView.findViewById(R.id.custom_list_view_row_subtext_view);
                    holder.selectedIndicator = (RadioButton) convertView.findViewById(R.id.custom_list_view_row_selected_indicator);
                    convertView.setTag(holder);
                }
                else
                {
                    holder = (ViewHolder) convertView.getTag();
                }

                // Each of these fields is set on every call, both on and off, because a recycled
                // row may still show the colour and subtitle of the entry it last displayed.
                if (mEntriesColors != null)
                {
                    holder.colorLinearLayout.setVisibility(View.VISIBLE);
                    holder.colorLinearLayout.setBackgroundColor(mEntriesColors[position]);
                }
                else
                    holder.colorLinearLayout.setVisibility(View.GONE);

                holder.title.setText(entriesCs[position]);

                if (mEntriesSubtitles != null)
                {
                    holder.subTitle.setVisibility(mEntriesSubtitles[position] != null ? View.VISIBLE : View.GONE);
                    holder.subTitle.setText(mEntriesSubtitles[position]);
                }
                else
                {
                    holder.subTitle.setVisibility(View.GONE);
                }

                // The indicator follows the recorded index, not a tap in progress, so only the row
                // for the value at dialog open appears checked.
                holder.selectedIndicator.setChecked(position == mClickedDialogEntryIndex);

                return convertView;
            }
        };

        builder.setAdapter(listAdapter, new DialogInterface.OnClickListener()
        {

            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // The tapped position is kept so that onDialogClosed can map it to an entry value.
                mClickedDialogEntryIndex = which;

                // Reporting BUTTON_POSITIVE to the preference marks the close as confirmed, so the
                // dismiss on the next line reaches onDialogClosed with positiveResult true.
                ExtListPreference.this.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                dialog.dismiss();

            }
        });

        // Without an OK button, a row tap is the only way to confirm a choice, and any other close
        // reports a negative result.
        builder.setPositiveButton(null, null);

    }

    @Override
    protected void onDialogClosed(boolean positiveResult)
    {
        // The base class receives false so it does not save a selection of its own; the value is
        // saved below from this class's recorded index.
        super.onDialogClosed(false);

        CharSequence[] entryValues = getEntryValues();
        // Example: the entry values are "a","b","c", and the user taps row 2; entryValues[2] is
        // "c", which is offered to the change listener and saved only if the listener returns
        // true.
        if (positiveResult && mClickedDialogEntryIndex >= 0 && entryValues != null)
        {
            String value = entryValues[mClickedDialogEntryIndex].toString();
            if (callChangeListener(value))
            {
                setValue(value);
            }
        }
    }

    private int getValueIndex()
    {
        return findIndexOfValue(mValue);
    }

    public CharSequence[] getEntriesSubtitles()
    {
        return mEntriesSubtitles;
    }

    public void setEntriesSubtitles(CharSequence[] entriesSubtitles)
    {
        mEntriesSubtitles = entriesSubtitles;
    }

    public void setEntriesColors(int[] entriesColors)
    {
        mEntriesColors = entriesColors;
    }
}
