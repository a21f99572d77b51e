/*
 * Adapts a list of Thumb items to rows inflated from the thumb layout, each showing an icon, a
 * name and an optional comment. Rows are recycled through a Holder stored as the view's tag, so
 * each inflated row looks up its child views only once. The icon comes from the item's drawable,
 * else from a drawable resource looked up by name, with a size-suffixed folder icon as the
 * default. An OutOfMemoryError while the icon is set is logged and shown as a toast, and the row
 * is still filled in.
 */
package com.zalvotec.appchooser;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvotec.debug.D;

import java.util.List;

public class Thumb_BaseAdapter extends BaseAdapter {
	
 // ================================================================= var
    private static final String TAG = "Computer_List_BaseAdapter";
    
    private Context mcontext = null;
    private List<Thumb> mItems = null;
    /**
     * Size suffix for default icon names; with 48, resR("folder") looks up folder_48.
     */
    public int imgRes = 48;
 // ================================================================= constr
 public Thumb_BaseAdapter(Context context, List<Thumb> items) {
    	super();
    	mcontext = context;
    	mItems = items;
    }
 // ================================================================= iface
 @Override
    public int getCount() {
    	// A null list counts as empty.
    	return (mItems != null ? mItems.size() : 0);
    } 
 @Override
 public Thumb getItem(int position) {
    	// Out-of-range positions return null instead of throwing.
    	if (position < 0 || position >= getCount()) return null;
    	return mItems.get(position);
    }    
 @Override
    public long getItemId(int position) {
    	return position;
    }
 public void notifyDataSetChanged() {
 	 D.i("()");
 	 super.notifyDataSetChanged();
 }
    
 @Override
    public View getView(int position, View convertView, ViewGroup parent) {
 	// Unlike getItem, this reads the list directly, so position must be valid.
 	Thumb item = mItems.get(position);
    	
    	Holder holder = null;
    	// A recycled view is reused only if it carries a Holder; otherwise a new row is inflated.
    	if (convertView != null) holder = (Holder)convertView.getTag();

        if (holder == null) {
            LayoutInflater inflater = LayoutInflater.from(mcontext);
            convertView = inflater.inflate(R.layout.thumb, null);
            
            holder = new Holder();
            holder.mfileIcon = (ImageView) convertView.findViewById(R.id.thumbicon);
            holder.mfileName = (TextView) convertView.findViewById(R.id.thumbname);
            holder.mfileComment = (TextView) convertView.findViewById(R.id.thumbcomment);
            
            convertView.setTag(holder);
        }
        
        D.d("item.iconResource=" + item.iconResource);
        // Set the data into one row of the list
        if (holder != null && item != null) {
            try {
            	// Use the item's drawable or named resource if given, 
		        // otherwise the default folder icon
            	if (item.icon != null)
            		holder.mfileIcon.setImageDrawable(item.icon);
            	else if (item.iconResource.equals("none"))
            		holder.mfileIcon.setImageResource(0);
            	else if (item.iconResource.length() > 0)
            		holder.mfileIcon.setImageResource(getR(item.iconResource));
	            else holder.mfileIcon.setImageResource(resR("folder"));
            }
            catch (OutOfMemoryError e) { 
            	handle_process_error(e);
            }
            
            holder.mfileName.setText(item.name);
            holder.mfileComment.setText(item.comment);
            // An empty comment hides its view, so it takes no space in the row.
            holder.mfileComment.setVisibility(item.comment.length() > 0 ? View.VISIBLE : View.GONE);
        }
        
        return convertView;
    }
    
 // ================================================================= other
    
    // the Holder contains the icon, name and comment views of a row
    class Holder {
    	TextView mfileName;
    	ImageView mfileIcon;
    	TextView mfileComment;
    }
    public int resR(String id) { return getR(id + "_" + imgRes); }
    public int getR(String id) {
    	// Returns 0 when this package has no drawable with that name, and the icon then shows
    	// nothing.
    	return mcontext.getResources().getIdentifier(id, "drawable", mcontext.getPackageName());
    }
    protected void handle_process_error(Throwable e) {
		e.printStackTrace();
		String msgStr = e.getMessage();
		// Falls back to the exception's class name when the message is null, empty or the text
		// null, so an OutOfMemoryError with no message shows as "Error: OutOfMemoryError".
		if(msgStr == null || msgStr.length() == 0 || msgStr.equals("null"))
				msgStr = e.getClass().getSimpleName();
		msg("Error: " + msgStr);
	}
    /**
     * Logs the message as an error, then shows it as a long toast.
     */
    private void msg(String msg) {
    	D.e("(" + msg + ")");
    	// failures to show the toast are ignored
    	try { Toast.makeText(mcontext, msg,Toast.LENGTH_LONG).show(); } catch(Throwable ex) {}
    }
  
}
