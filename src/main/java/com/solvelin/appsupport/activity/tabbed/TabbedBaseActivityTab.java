/*
 * Base item for one tab, holding a content view that subclasses create and that is kept out of
 * serialization. addContentView creates that view, makes sure it sits in the given holder and then
 * runs the restoreState hook. If restoring throws, the error is toasted and reported, and the tab
 * removes itself from its activity. setVisible and destroy act only on an existing view. After the
 * tab has been deserialized or unparcelled, the view is null until addContentView runs again.
 */
package com.solvelin.appsupport.activity.tabbed;

import android.os.Parcel;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.activity.BaseActivity;
import com.solvelin.appsupport.activity.TabbedBaseContentFragment;
import com.solvelin.appsupport.adapter.item.ThumbItem;
import com.zalvotec.analytics.A;
import com.zalvotec.debug.D;

public abstract class TabbedBaseActivityTab extends ThumbItem {

	/* Static */

	private final static long serialVersionUID = -627885607600374309L;

	/* UI */

	@Nullable
	private transient View contentView;

	/* Init */

	public TabbedBaseActivityTab() {
	}

	public TabbedBaseActivityTab(@Nullable String name) {
		super(name, false, 0);
	}

	/**
	 * Reads its fields through readFromParcel.
	 */
	protected TabbedBaseActivityTab(@NonNull Parcel parcel) {
		readFromParcel(parcel);
	}

	/* Implem */

	@UiThread
	@NonNull
	public abstract View createContentView(@Nullable ViewGroup parent);

	@UiThread
	public void addContentView(@NonNull BaseActivity activity, @NonNull ViewGroup parent) {
		// Add content view to parent
		contentView = createContentView(parent);
		// A view already inside parent is left in place. A view held by another parent is removed
		// from it first, because Android refuses to add a view that already has a parent.
		ViewParent parentParent = contentView.getParent();
		if (parent != parentParent) {
			if (parentParent != null)
				((ViewGroup) parentParent).removeView(contentView);
			parent.addView(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		}

		// Restore state
		try {
			// Runs after the view is attached, so a restoring subclass can rely on its view being
			// in the holder.
			restoreState();
		} catch (Throwable e) {
			D.e(e);
			activity.toastNow(R.string.t_read_persisted_state_error_toast_v2);
			A.sendDebugEvent("TabbedBaseActivityTab.addContentView().restoreState() error", "e=" + D.getExceptionInfo(e));
			((TabbedBaseActivity) activity).removeTab(this);
		}
	}

	@Nullable
	public String getName() {
		return name;
	}

	@NonNull
	public String getUsableName() {
		// Falls back to TabbedBaseContentFragment.DEFAULT_TAB_NAME when no name is set.
		return name != null ? name : TabbedBaseContentFragment.DEFAULT_TAB_NAME;
	}

	public void setVisible(boolean visible) {
		// Before addContentView this does nothing.
		if (contentView != null)
			contentView.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	@Nullable
	public View getContentView() {
		return contentView;
	}

	@UiThread
	public void restoreState() {
	}

	public void onPersistState() {
	}

	/**
	 * Removes the content view from its parent.
	 */
	@UiThread
	public void destroy() {
		if (contentView != null) {
			ViewGroup contentParent = (ViewGroup) contentView.getParent();
			if (contentParent != null)
				contentParent.removeView(contentView);
		}
	}

	/* Debug */

	@Override
	public String toString() {
		return getClass().getSimpleName() + "(" + getPropertiesDebug() + ")";
	}

	public String getPropertiesDebug() {
		return "name=\"" + name + "\"";
	}


}
