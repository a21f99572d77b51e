/*
 * Shows a paged image search as a grid gallery: a pluggable provider fetches result pages, and
 * thumbnails load lazily around the visible area. A search runs from _startSearch into
 * _initializeSearchProvider, which clears the list and builds a new provider. Then
 * _loadNextSearchPageIfNecessary appends each page as PENDING items to state.galleryList, and
 * _loadNextResultImagesIfNecessary hands the pending items nearest the visible centre to
 * _loadItemThumbAsync on a two-thread pool. The shared state is the gallery list (locked with
 * synchronized on it), the imagesLoading counter, and the identity of mSearchProvider, which thumb
 * tasks check so stale results are dropped. Long presses build a selection that drives a
 * contextual action mode for sharing, wallpaper, details and deletion, and trimMemory turns loaded
 * thumbs far from view back into PENDING items.
 */
package com.zalvotec.ImageSearchActivity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.app.WallpaperManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.ShareActionProvider;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.solvelin.appsupport.activity.BaseActivity;
import com.solvelin.appsupport.activity.BaseApplication;
import com.solvelin.appsupport.activity.BaseContentFragment;
import com.solvelin.appsupport.components.GalleryView;
import com.solvelin.appsupport.dialogs.DialogConfirm;
import com.solvelin.appsupport.dialogs.DialogInfo;
import com.solvelin.appsupport.graphics.Size;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.runnables.Function;
import com.solvelin.appsupport.runnables.Runnable1;
import com.zalvotec.ImageSearchActivity.helpers.SearchHelper;
import com.zalvotec.ImageSearchActivity.helpers.WallpaperHelper;
import com.zalvotec.ImageSearchActivity.search.providers.AbstractPagedImageSearch;
import com.zalvotec.ImageSearchActivity.search.providers.PagedImageSearchHelper;
import com.zalvotec.ImageSearchActivity.search.providers.flickr.AbstractFlickrPagedSearch;
import com.zalvotec.ImageSearchActivity.search.providers.flickr.FlickrPagedSearch;
import com.zalvotec.ImageSearchActivity.search.providers.google.GoogleImagesPagedSearch;
import com.zalvotec.ImageSearchActivity.search.providers.local.FilesystemPagedImageSearch;
import com.zalvotec.ImageSearchActivity.search.providers.local.MediaQueryPagedImageSearch;
import com.zalvotec.ImageSearchActivity.widgets.SearchGalleryAdapter;
import com.zalvotec.ImageSearchActivity.widgets.SearchGalleryAdapter.Item;
import com.zalvotec.ImageSearchActivity.widgets.ThumbGalleryAdapter;
import com.zalvotec.ImageSearchActivity.widgets.ThumbGalleryAdapter.Item.Status;
import com.zalvotec.analytics.A;
import com.zalvotec.debug.D;
import com.zalvotec.helpers.Str;
import com.zalvotec.utils.MemoryTrimmer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The host activity is cast to BasicSearchActivity throughout, so it must be one. The fragment
 * registers with MemoryTrimmer in onCreate so that trimMemory can drop thumbnails under memory
 * pressure.
 */
public class BasicSearchFragment<APP extends BaseApplication<?>, T extends BasicSearchActivity<APP, ?, ?, ?>>
    extends BaseContentFragment<APP, T> implements MemoryTrimmer.MemoryTrimmable
{
	/**
	 * Bundle key under which the whole State object is serialized in onSaveInstanceState and read
	 * back in onCreate.
	 */
	protected static final String KEY_FRAGMENT_STATE = "fragment.state";
    /**
     * Cap on imagesLoading: _loadNextResultImagesIfNecessary starts no new thumb task while this
     * many are in flight.
     */
    protected static final int MAX_CONCURRENT_LOADING_IMAGES = 10;
    /**
     * Number of items scanned before the first and after the last visible item when looking for
     * thumbs to load; trimMemory also uses it as a distance threshold.
     */
    protected static final int MAX_PRELOAD_RANGE = 60;

	protected static float THUMB_IDEAL_WIDTH_RATIO = 0.3f; // the ratio of the shortest screen edge, which represents the ideal thumb width
    protected static float THUMB_BITMAP_RESIZE_RATIO = 1.5f; // the maximum ratio of the thumb bitmap loaded to the actual thumb size wanted, above which it will be resized, to save memory on adapter items
    /**
     * Objects of this class store the data that needs to have a persistent state, like selection of images
     * This object is saved in onSaveInstanceState() and restored in onCreate() when the activity is rebuilt
     */
	public static class State implements Serializable
	{
		/**
		 * A fixed serial id keeps a State saved into the Bundle readable when it is deserialized
		 * again.
		 */
		private static final long serialVersionUID = -355699155712274362L;

		public TreeMap<String, String> searchParams; // will be set to null until onSaveInstanceState is called
        /**
         * The same list instance is handed to SearchGalleryAdapter, so changes here show up after
         * notifyDataSetChanged. Page and thumb loading lock it with synchronized(galleryList).
         */
        public ArrayList<Item> galleryList = new ArrayList<>();
		/**
		 * Name of the provider in use, kept in sync by setActiveSearchProvider and used to
		 * recreate the provider after a rebuild.
		 */
		public String activeProviderName = null;
		/**
		 * Set only when setActiveSearchProvider is called with userChosen true. inflateMenu and
		 * _toggleSearchView restore it in preference to the default.
		 */
		public String userSelectedProviderName = null;
		/**
		 * Whether the search widget is expanded. It decides between the explicit (default) and
		 * implicit providers, and whether a blank query is rejected.
		 */
		public boolean searchViewOpen = false;
		protected State() { }
	}
	/**
	 * Created or restored in onCreate, so every later method assumes it is non-null.
	 */
	protected State state;

	/**
	 * Non-null only while at least one gallery item is selected; onDestroyActionMode and
	 * onDestroyView reset it.
	 */
	protected ActionMode mSelectionActionMode;
	/**
	 * _setDefaultShareIntent pushes its intent here only while this is non-null.
	 */
	protected ShareActionProvider mShareActionProvider = null;
	/**
	 * Created in _initSearchView during menu inflation, so it is null before that and when there
	 * is no toolbar; hence the null checks.
	 */
	protected SearchView mSearchView;

	protected GalleryView mGallery;
	/**
	 * Both stay -1 until the first onScroll. With -1/-1 the preload scan in
	 * _loadNextResultImagesIfNecessary covers items 0 to 59.
	 */
	protected int mGalleryFirstVisibleItem = -1;
	protected int mGalleryLastVisibleItem = -1;

	/**
	 * Replaced on every new search. Thumb tasks compare against it to discard results of an older
	 * search, and _loadNextSearchPageIfNecessary uses it as its lock.
	 */
	protected AbstractPagedImageSearch mSearchProvider;
	/**
	 * Provider for explicit searches; an intent extra "searchProvider" overrides it in onCreate.
	 */
	protected String mDefaultSearchProviderName = "flickr";
	/**
	 * Provider used while the search widget is closed.
	 */
	protected String mImplicitSearchProviderName = "mediaquery";

	protected SearchGalleryAdapter mGalleryAdapter;

    /**
     * Created lazily in _executeThumbTask and shut down by _initializeSearchProvider on each new
     * search.
     */
    protected ThreadPoolExecutor thumbThreadExecutor;
    /**
     * Thumb tasks in flight. It is incremented under the gallery-list lock when a task starts,
     * decremented in onPostExecute, and reset to 0 on a new search.
     */
    protected int imagesLoading = 0;

    /**
     * Deletes the entries directly inside the directory, without recursing. A null or empty path,
     * or a path that is not a directory, returns without doing anything.
     */
    public static void _emptyDir(String path)
    {
		if(path == null) return;
        if(path.length() == 0) return;
        File fi_dir = new File(path);
        if(!fi_dir.isDirectory()) return;

        for(File fi : fi_dir.listFiles())
            fi.delete();
    }

	@Override public int getFragmentLayoutId() { return R.layout.search_frag_body; }

	/**
	 * Either rebuilds the provider and items from saved State, or starts fresh from the launching
	 * intent; the download and cache directories are set up in both cases.
	 */
	@Override public void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);

		MemoryTrimmer.addTrimmable(this);

		if(savedInstanceState != null && savedInstanceState.getSerializable(KEY_FRAGMENT_STATE) != null)
		{
			state = (State) savedInstanceState.getSerializable(KEY_FRAGMENT_STATE);
			// The provider is rebuilt from the saved params so paging continues for the same
			// query.
			mSearchProvider = PagedImageSearchHelper.create(activity, state.activeProviderName, state.searchParams);
			state.searchParams = null; // only needed to recreate the search provider

            // repair the loaded gallery list, because of the transient fields
            for(Item item : state.galleryList)
            {
				// Bitmaps do not come back from the saved State. An item with a cached thumb file
				// gets its bitmap from that file, and otherwise the status check below requeues
				// it.
				if(item.result.hasCachedThumbFile())
				{
					Bitmap bmp = SearchHelper.loadItemCachedThumbCache(item);
					_setItemBitmap(item, bmp);
				}
				else if(item.status == Status.LOADING || (item.status == Status.LOADED && item.getBitmap() == null)) // if after reading the item is still in loading state, mark it as pending, so it gets loaded next time
                	item.status = Status.PENDING;
            }
			// The visible range is still -1/-1 at this point, so this queues loads for pending
			// items among the first 60.
			_loadNextResultImagesIfNecessary();
            SearchHelper.setupItemsTransientFields(activity, state.galleryList);
		}
		else {
			state = new State();

			// A launch as a search action starts with the widget open and the default provider;
			// otherwise the implicit provider browses the gallery with an empty query.
			state.searchViewOpen = ((BasicSearchActivity) activity).isSearchAction();
			String requestedProviderName = ((BasicSearchActivity) activity).getIntent().getStringExtra("searchProvider");
			if (requestedProviderName != null)
				mDefaultSearchProviderName = requestedProviderName;

			state.activeProviderName = state.searchViewOpen ?
					mDefaultSearchProviderName : mImplicitSearchProviderName;
			mSearchProvider = PagedImageSearchHelper.create(activity, state.activeProviderName, "");
		}

		SearchHelper.initDownloadsAndCacheDirectories(activity);
	}

	@Override public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated( view, savedInstanceState);
		// The gallery needs the inflated view, so it is wired here rather than in onCreate.
		_initGallery();

	}

	/**
	 * Returning false makes inflateMenu skip the search menu, the search view and the provider
	 * list.
	 */
	protected boolean hasSearch() { return true; }

	@Override
	public void onStart()
	{
		D.i();
		super.onStart();

		// With force false this re-searches only when the local gallery looks outdated, or runs a
		// pending intent autosearch.
		refresh(false);
	}

	/**
	 * Local providers (media query and filesystem) need storage permission first. Once every
	 * permission is granted, the implicit search is rerun if forced or if _galleryMayBeOutdated
	 * says so. For remote providers, the intent's "query" runs only when the "autosearch" extra is
	 * true and the gallery is empty, so returning to a filled gallery does not repeat it.
	 */
	public void refresh(final boolean force)
	{
		D.i("force=" + force);

		if(mSearchProvider instanceof MediaQueryPagedImageSearch || mSearchProvider instanceof FilesystemPagedImageSearch)
		{
			activity.runWithPermissions(BaseActivity.permission.READ_WRITE_EXTERNAL_STORAGE, new BaseActivity.OnPermissionsGrantedListener()
			{
				@Override
				public void onPermissionsGranted(boolean allGranted, int[] requestCode)
				{
					if(allGranted)
					{
						boolean isOldGallery = _galleryMayBeOutdated();
						if (force || isOldGallery)
							_startSearch(null, false);
					}
				}
			});
		}
		else {
			boolean issuedHiddenQuery = ((BasicSearchActivity) activity).getIntent().getBooleanExtra("autosearch", false);
			String issuedQuery = ((BasicSearchActivity) activity).getIntent().getStringExtra("query");
			if (issuedHiddenQuery && state.galleryList.isEmpty())
			{
				if (mSearchView != null) // none without a toolbar
					mSearchView.setQuery(issuedQuery, false); // just populate the field without triggering the submit listener

				_startSearch(issuedQuery, false);

				// Hiding the keyboard is posted to a later pass of the UI loop so it happens after
				// the search view has taken the query.
				if (mSearchView != null)
					mSearchView.post(new Runnable() {
						@Override
						public void run() {
							hideKeyboard();
						}
					});
				}
		}
	}

	@Override
	protected void onInitFinished()
	{
		super.onInitFinished();
		if(!((BasicSearchActivity)activity).isSearchAction()) // if called from the launcher (actionbar icon) no search should be performed on startup, just a view of the gallery
			_loadNextSearchPageIfNecessary();
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// The search view is cleared of focus on every resume so the soft keyboard does not pop up
		// over the gallery.
		hideKeyboard();
	}
	protected void hideKeyboard()
	{
		if(mSearchView != null)
			mSearchView.clearFocus();
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// Provider params are captured only at save time; onCreate uses them to rebuild an
		// equivalent provider and then nulls them.
		state.searchParams = mSearchProvider.getParams();
		outState.putSerializable(KEY_FRAGMENT_STATE, state);

		super.onSaveInstanceState(outState);
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();

		// The action mode reference is dropped together with the view; a new selection starts a
		// new mode.
		mSelectionActionMode = null;
	}


	@Override
	protected void inflateMenu()
	{
		if(hasSearch())
		{
			((BasicSearchActivity) activity).getMenuInflater().inflate(R.menu.search, menu);

			_updateGallerySelectionActionMode(); // on rotations the selection remains once the onCreate() for the basic search activity happens
			// The order matters. _initSearchView calls _toggleSearchView, which picks a provider
			// from the open state, and the user's saved choice is applied afterwards so it wins.
			_initSearchView();

			// restore this once the search view has been initiated
			if (activity != null && ((BasicSearchActivity) activity).isSearchAction() && state.userSelectedProviderName != null)
				setActiveSearchProvider(state.userSelectedProviderName, true);

			// Each provider entry in the submenu gets its own listener, because clicks on child
			// items are not routed through the parent item.
			final SubMenu subMenu = menu.findItem(R.id.search_providers_list).getSubMenu();
			for (int i = 0; i < subMenu.size(); i++)
			{  // this needs to be called for every child item of the main provider item
				subMenu.getItem(i).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(final MenuItem item) {
						_searchProviderSelectedMenuItemChange(item);
						// Returning false does not consume the click, so the menu's normal item
						// handling still runs.
						return false;
					}
				});
			}
		}
	}

	/**
	 * Records the picked provider as the user's choice and reruns the current text. _startSearch
	 * returns without a toast if the text is blank for a remote provider.
	 */
	protected void _searchProviderSelectedMenuItemChange(final MenuItem item)
	{
		setActiveSearchProvider(_getSelectedSearchProviderName(item.getItemId()), true);
		_startSearch(mSearchView.getQuery().toString(), false);
	}

	/**
	 * Opening is delegated to the host activity together with the adapter position.
	 */
	public void onImageOpen(File image, SearchGalleryAdapter.Item item, int currentImagePosition)
	{
		((BasicSearchActivity)activity).onImageOpen(image, item, currentImagePosition);
	}

	/**
	 * The adapter is created only once and reused when the view is recreated, so it keeps wrapping
	 * state.galleryList. Intent extras control titles ("thumbInfo", default true) and padding
	 * ("thumbPadding", in dp, converted to px).
	 */
	protected void _initGallery()
	{
		mGallery = (GalleryView) findViewById(R.id.gallery);
		if(mGalleryAdapter == null)
			mGalleryAdapter = new SearchGalleryAdapter(activity, state.galleryList);
        mGalleryAdapter.setItemOverlayResource(R.drawable.gallery_selection_overlay);
		mGalleryAdapter.setShowItemTitle(((BasicSearchActivity) activity).getIntent().getBooleanExtra("thumbInfo", true));
        mGalleryAdapter.setThumbPadding(AH.px(activity, ((BasicSearchActivity) activity).getIntent().getFloatExtra("thumbPadding", 0f)));
        mGallery.setAdapter(mGalleryAdapter);
		mGallery.setOnSizeChangedListener(new GalleryView.OnSizeChangedListener()
		{
			// The column count and thumb size are recomputed whenever the gallery's width changes.
			@Override public void onSizeChanged(int w, int h, int oldw, int oldh)
			{
				_updateGalleryThumbSize(w);
			}
		});


		// attach listeners to the gallery
		mGallery.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			// Outside selection mode, a tap retrieves the image (downloading it if remote) and
			// passes the file to onImageOpen; in selection mode it toggles the item instead.
			@Override public void onItemClick(final AdapterView<?> adapterView, View view, final int currentImagePosition, long l)
			{
                if(mSelectionActionMode == null)
				{
					final SearchGalleryAdapter.Item item = mGalleryAdapter.getItem(currentImagePosition);
					_openItem(item, null, new Runnable1<File>() {
						@Override
						public void run(final File image) {
							onImageOpen(image, item, currentImagePosition);
						}
					});
				}
                else _toggleGalleryItemSelection(currentImagePosition);
			}
		});
		mGallery.setOnSizeChangedListener(new GalleryView.OnSizeChangedListener()
		{
			@Override
			public void onSizeChanged(int w, int h, int oldw, int oldh)
			{
			    _updateGalleryThumbSize(w);
			}
		});
		mGallery.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
		{
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
			{
				_toggleGalleryItemSelection(position);

				// hack: an additional touch event needs to be supplied, with cancel action, so the scroll view disables this touch event
				MotionEvent me = MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0);
				mGallery.onTouchEvent(me);
				me.recycle();

				// Returning true consumes the long press, so the tap handler does not also fire
				// for it.
				return true;
			}
		});
		mGallery.setOnScrollListener(new AbsListView.OnScrollListener()
		{
			@Override public void onScrollStateChanged(AbsListView view, int scrollState)
			{
				// A change in scroll state is the trigger to check whether another result page is
				// needed near the bottom.
				_loadNextSearchPageIfNecessary();
			}
			@Override public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
			{
				// Stores the visible window for distance ranking; for example firstVisibleItem 12
				// with 9 visible gives a last visible item of 20.
				mGalleryFirstVisibleItem = firstVisibleItem;
				mGalleryLastVisibleItem = firstVisibleItem + visibleItemCount - 1;
				_loadNextResultImagesIfNecessary();
			}
		});

		// -1 makes _updateGalleryThumbSize fall back to the device width until the real layout
		// width arrives.
		_updateGalleryThumbSize(-1);
	}

	protected void _toggleGalleryItemSelection(int position)
	{
		// Flips the item's selection, then lets _updateGallerySelectionActionMode start, retitle
		// or finish the action mode to match.
		mGalleryAdapter.setSelected(position, !mGalleryAdapter.isSelected(position));
		_updateGallerySelectionActionMode();

	}

	/**
	 * Selection mode exists exactly while one or more items are selected. Finishing the mode at
	 * zero triggers onDestroyActionMode, which clears the selection and nulls the field.
	 */
	protected void _updateGallerySelectionActionMode()
	{
		// mGallery and the adapter are set up in _initGallery; before that, for example during an
		// early menu inflation, there is nothing to update.
		if(mGallery == null) return;

		final boolean isSelectionMode = mGalleryAdapter.getSelectedItemsCount() >= 1;
		if(isSelectionMode)
		{
			if(mSelectionActionMode == null)
				mSelectionActionMode = ((AppCompatActivity)getActivity()).startSupportActionMode(new SelectionActionMode());

            // The share intent is rebuilt on every selection change so it always matches the
            // current selection.
            _setDefaultShareIntent();
			String title = AH.string(activity, R.string.t_n_selected, mGalleryAdapter.getSelectedItemsCount());
            mSelectionActionMode.setTitle(title);
		}
		else if(isSelectionMode == false && mSelectionActionMode != null) mSelectionActionMode.finish();
	}

	/**
	 * Builds the share intent on a background thread and applies it through _runOnUiThreadSafe,
	 * which drops it if the fragment is finishing.
	 */
	protected void _setDefaultShareIntent()
	{
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				final Intent intent = SearchHelper.getItemsShareIntent(activity, mGalleryAdapter.getSelectedItems());

				_runOnUiThreadSafe(new Runnable()
				{
					@Override
					public void run()
					{
						if(mShareActionProvider != null)
							mShareActionProvider.setShareIntent(intent);
					}
				});
			}
		}).start();
	}

	/**
	 * Requests a square image whose side is the longer screen edge (for example 1080x1920 gives
	 * 1920x1920), then decodes it bounded to twice the ideal wallpaper size and returns to the
	 * home screen.
	 */
	protected void _setWallpaper(SearchGalleryAdapter.Item item)
	{
		Size screenSize = AH.getDeviceSize(activity);
		screenSize.width = screenSize.height = Math.max(screenSize.width, screenSize.height);
		_openItem(item, screenSize, new Runnable1<File>()
		{
			@Override public void run(File image)
			{
				WallpaperManager wm = WallpaperManager.getInstance(activity);
				try {
					WallpaperHelper.WallpaperSizeInfo wi = WallpaperHelper.getWallpaperIdealSize(getContext());
					// The decode bound is twice the ideal maximum width by twice the ideal height
					// reported by WallpaperHelper.
					Size idealSize = new Size(2 * wi.idealWidthMax, 2 * wi.idealHeight);
					wm.setBitmap(SearchHelper.loadLocalImageMemorySafe(image.getAbsolutePath(), idealSize));

					AH.minimizeToDesktop(activity);
				}
				catch (FileNotFoundException e)
				{
					((BasicSearchActivity)activity).toast("Image not found: " + image.getAbsolutePath());
				}
				catch (Throwable e)
				{
					((BasicSearchActivity)activity).toast("There was an error setting the wallpaper: " + e.getMessage());
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Single-item wrapper around _openItems; the action is skipped when nothing could be
	 * retrieved.
	 */
	protected void _openItem(final SearchGalleryAdapter.Item item, final Size thumbIdealSize, final Runnable1<File> action)
	{
		_openItems(Arrays.asList(item), thumbIdealSize, new Runnable1<List<File>>()
		{
			@Override public void run(List<File> files)
			{
				if(files.size() >= 1)
					action.run(files.get(0));
			}
		});
	}

	/**
	 * A null or empty list returns without calling the action. Only the first item decides between
	 * local and remote handling. Local files are gathered at once, skipping those that throw.
	 * Remote items are fetched in parallel behind a progress dialog, and the action gets whatever
	 * was retrieved unless the user canceled.
	 */
	protected void _openItems(final List<SearchGalleryAdapter.Item> items, final Size thumbIdealSize, final Runnable1<List<File>> action)
	{
		if(items == null || items.size() == 0) return;

		if(items.get(0).result.isLocal())
		{
            List<File> files = new ArrayList<>(items.size());
			for(SearchGalleryAdapter.Item item : items)
                try { files.add(item.result.getImageFile(activity)); } catch (IOException e) { e.printStackTrace(); }

			// local files are available right away, so the action runs directly
			action.run(files);
			return;
		}

		new AsyncTask<Void, Void, List<File>>()
		{
			// Worker threads add to the failed and downloaded lists concurrently, so both are
			// synchronized lists.
			ProgressDialog dialog;
			AsyncTask<Void, Void, List<File>> task = this;
			boolean canceled = false;
			List<SearchGalleryAdapter.Item> failedItems = Collections.synchronizedList(new ArrayList<SearchGalleryAdapter.Item>());
			List<File> downloadedFiles = Collections.synchronizedList(new ArrayList<File>(items.size()));


			@Override protected void onPreExecute()
			{
				dialog = new ProgressDialog(activity);
				_updateDialogMessage();
				// Cancel sets canceled so the action never runs, and cancel(true) interrupts the
				// background thread that is waiting.
				dialog.setButton(ProgressDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						canceled = true;
						task.cancel(true);
						dialog.dismiss();
					}
				});
				dialog.show();
			}
			@Override protected List<File> doInBackground(Void... params)
			{
				Thread.currentThread().setName("BasicSearchFragment.ItemsOpenerThread");

				try
				{
					// The pool is sized by the provider's concurrent fetch limit, so several
					// images download at once.
					ExecutorService es = Executors.newFixedThreadPool(mSearchProvider.getConcurrentFetchLimit(5));
					for (final SearchGalleryAdapter.Item item : items)
					{
						es.execute(new Runnable()
						{
							@Override public void run()
							{
								try {
									File image; // a thumb of the requested size, or the full image if no size was given
									if (thumbIdealSize != null)
										image = item.result.getThumbFile(activity, thumbIdealSize, false);
									else image = item.result.getImageFile(activity);
									// A null file counts as neither downloaded nor failed, yet
									// onPostExecute still reports it as missing because it
									// compares sizes.
									if (image != null)
										downloadedFiles.add(image);
									// Each finished item publishes progress so the dialog message
									// is rebuilt on the UI thread.
									publishProgress();
								} catch (Throwable e) {
									failedItems.add(item);
									publishProgress();
									e.printStackTrace();
								}
							}
						});
					}
					// After shutdown, waits up to five minutes for the queued downloads, then
					// returns the files gathered so far.
					es.shutdown();
					es.awaitTermination(5 * 60, TimeUnit.SECONDS);
					return downloadedFiles;
				}
				catch (InterruptedException e) { return null; }
			}
			@Override protected void onProgressUpdate(Void... values)
			{
				_updateDialogMessage();
			}
			void _updateDialogMessage()
			{
				// A single item gets a plain message; batches show counts and a line about
				// failures once any occur.
				if(items.size() == 1)
					dialog.setMessage("Downloading image...");
				else dialog.setMessage("Downloading images (" + failedItems.size() + "/" + items.size() + ")..." + (failedItems.size() > 0 ? "\n\nFailed downloading " + failedItems.size() + " file(s)" :""));
			}
			// Any shortfall is reported; for example 5 items with 3 files gives "2 image(s) could
			// not be downloaded". The action still runs with the partial list unless canceled.
			@Override protected void onPostExecute(List<File> downloaded)
			{
				if(dialog.isShowing())
					dialog.dismiss();

				if(downloaded.size() < items.size())
				{
					if(items.size() == 1)
						((BasicSearchActivity)activity).toast("Image could not be downloaded");
					else
						 ((BasicSearchActivity)activity).toast((items.size() - downloaded.size()) + " image(s) could not be downloaded");
				}

				if(!canceled)
					action.run(downloaded);
			}
		}.execute();
	}
	/**
	 * Picks the column count and square thumb size. The "thumbWidthDp" intent extra overrides the
	 * ratio-based ideal. For example, with no extra, zero padding and a 1080x1920 device, the
	 * ideal is 324 px, columns = (int)(1080/324) = 3 and each thumb is ceil(1080/3) = 360 px.
	 */
	protected void _updateGalleryThumbSize(int layoutWidth)
	{
		int idealThumbLen = AH.px(getActivity(), ((BasicSearchActivity) activity).getIntent().getIntExtra("thumbWidthDp", 0));

		// recalculate number of colums
		final Size deviceSize = AH.getDeviceSize(activity);
		// A negative width means the layout has not been measured yet, so the device width is
		// used.
		if(layoutWidth < 0)
			layoutWidth = deviceSize.width;
		float idealThumbContentLen = Math.min(deviceSize.width, deviceSize.height) * THUMB_IDEAL_WIDTH_RATIO;
		if(idealThumbLen > 0) idealThumbContentLen = idealThumbLen;

        int thumbPadding = mGalleryAdapter.getThumbPadding();
		float layoutFullLen = layoutWidth + 2 * thumbPadding;
		int columnsCount = (int)(layoutFullLen / (idealThumbContentLen + 2 * thumbPadding));
		int thumbContentLen = (int)(Math.ceil(layoutFullLen / columnsCount) - 2 * thumbPadding) + 2 * thumbPadding;
		if(idealThumbLen != 0) thumbContentLen = idealThumbLen; // if manually set, request no resize to calculate the actual size but rather use the manually set one, to avoid differences due to rounding
		int thumbIdealFullLen = thumbPadding * 2 + thumbContentLen;

		mGallery.setNumColumns(columnsCount);
		mGalleryAdapter.setThumbSize(new Size(thumbIdealFullLen, thumbIdealFullLen));
	}

	/**
	 * Applies only to an empty-query media search; every other provider reports false. The gallery
	 * counts as outdated when it is empty, the cursor is missing or has fewer rows than items, or
	 * any item's image id differs from the cursor row at the same position.
	 */
	protected boolean _galleryMayBeOutdated()
	{
		if(mSearchProvider instanceof MediaQueryPagedImageSearch && ((MediaQueryPagedImageSearch)mSearchProvider).isEmptySearch())
        {
			int currentListCount = mGalleryAdapter.getCount();

        	if(currentListCount == 0)
        		return true;

			Cursor cursor = ((MediaQueryPagedImageSearch)mSearchProvider).getCursor();
            // Fewer rows than shown items means images were removed since the gallery was filled.
            if(cursor == null || cursor.getCount() < currentListCount)
            	return true;

            int colID = cursor.getColumnIndex(MediaStore.Images.Media._ID);
			int initialColumnCount = cursor.getColumnCount();
            for(int p = 0; p < mGalleryAdapter.getCount(); p++)
            {
            	Item item = mGalleryAdapter.getItem(p);
            	AbstractPagedImageSearch.Result r = item.result;
            	if(!(r instanceof MediaQueryPagedImageSearch.MediaQueryResult)) continue; // in the unlikely case of adding some other gallery images without them having MediaQueryResult's

                MediaQueryPagedImageSearch.MediaQueryResult mr = (MediaQueryPagedImageSearch.MediaQueryResult)r;
                // Items and cursor rows are compared by position, so this relies on the adapter
                // keeping the cursor's order.
                cursor.moveToPosition(p); // move to the row matching this adapter item
				try
				{
					// The column index is checked before reading. A debug event is sent and the
					// gallery is treated as outdated.
					if (colID >= cursor.getColumnCount())
					{
					    A.sendDebugEvent("BasicSearchFragment._galleryMayBeOutdated() CursorIndexOutOfBoundsException", "Skipping catch for column id == column count, colID = " + colID + ", columnCount = " + cursor.getColumnCount() + " (initial count: " + initialColumnCount + ")");
						return true;
					}

					if (cursor.getInt(colID) != mr.imageId)
						return true;
				}
				catch(CursorIndexOutOfBoundsException e)
                {
                    // A bad row position is reported and that item is skipped; the comparison goes
                    // on with the next one.
                    A.sendDebugEvent("BasicSearchFragment._galleryMayBeOutdated() CursorIndexOutOfBoundsException", "e=" + D.getExceptionInfo(e));
                }
            }
        }
		return false;
	}

	/**
	 * Must run after the activity's menu is inflated, since it attaches the SearchView as the
	 * action view of the query item. The view is capped at 200 dp and starts expanded or collapsed
	 * from state.searchViewOpen.
	 */
	protected void _initSearchView()
	{
		mSearchView = new SearchView(((BasicSearchActivity)activity).getActionbarContext());
		mSearchView.setMaxWidth(AH.pxFromDp(activity, 200f));
		mSearchView.setIconified(!state.searchViewOpen);

		MenuItemCompat.setActionView(((BasicSearchActivity)activity).menu.findItem(R.id.search_query), mSearchView);

		// Brings the provider-list visibility and the active provider in line with the restored
		// open state.
		_toggleSearchView(state.searchViewOpen);

		mSearchView.setOnSearchClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				_toggleSearchView(true);
			}
		});
		mSearchView.setOnCloseListener(new SearchView.OnCloseListener()
		{
			@Override
			public boolean onClose()
			{
				_toggleSearchView(false);

				_startSearch(null, false); // immediately re-initialize the search to the implicit search, without waiting for the menu to animate completely

				return false; // close the SearchView
			}
		});
		mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener()
		{
			@Override public boolean onQueryTextSubmit(String query)
			{
				// An explicit submit shows a toast if the query is blank and the search is
				// rejected.
				_startSearch(query, true);

                // Returning false leaves the SearchView free to perform its default submit action
                // as well.
                return false;
			}

			@Override public boolean onQueryTextChange(String newText)
			{
				return false;
			}
		});
	}

	/**
	 * The parameter shadows the field, hence this.state. For a search-action launch, opening
	 * selects the default provider and closing changes nothing. Otherwise, opening selects the
	 * user's choice or the default, and closing selects the implicit provider.
	 */
	protected void _toggleSearchView(boolean state)
	{
		this.state.searchViewOpen = state;
		((BasicSearchActivity)activity).menu.findItem(R.id.search_providers_list).setVisible(state);

		// the state of the search provider depends if it was opened from the shortcut icon (explicit search) or inline search (implicit search, globally on phone, or the gallery on tablets)
		if(((BasicSearchActivity)activity).isSearchAction())
		{
			if(state)
				setActiveSearchProvider(mDefaultSearchProviderName, false);
		}
		else if(state)
		{
			if(this.state.userSelectedProviderName != null)
				setActiveSearchProvider(this.state.userSelectedProviderName, false);
			else setActiveSearchProvider(mDefaultSearchProviderName, false);
		}
		else setActiveSearchProvider(mImplicitSearchProviderName, false);
	}

	protected void _openSearchViewWithQuery(String query)
	{
		// Only expands the widget and fills the text; nothing is submitted here.
		mSearchView.setIconified(false); // this just expands the search widget, without opening the keyboard
		mSearchView.setQuery(query, false);

		// put the cursor at the beginning of the query, helpful so the user can see the start of the query in case it doesn't fit on the widget
		EditText searchWidget = (EditText)mSearchView.findViewById(R.id.search_src_text);
		searchWidget.setSelection(0);

		hideKeyboard();
	}

	/**
	 * Returns the name kept in state, which can differ from the running provider until the next
	 * search rebuilds it.
	 */
	public String getActiveSearchProviderName() { return state.activeProviderName; }

	/**
	 * Only records the name and updates the menu; the provider object itself is rebuilt by the
	 * next _initializeSearchProvider. For a non-implicit name, the matching menu item is checked
	 * and its icon is copied to the provider-list item; an unknown name throws from
	 * _getSearchProviderMenuItemId.
	 */
	public void setActiveSearchProvider(String searchProviderName, boolean userChosen)
	{
		state.activeProviderName = searchProviderName;
		if(userChosen)
			state.userSelectedProviderName = searchProviderName;
		if(state.activeProviderName.equals(mImplicitSearchProviderName) == false)
		{
			final MenuItem searchProviderItem = ((BasicSearchActivity)activity).menu.findItem(_getSearchProviderMenuItemId(searchProviderName));

			searchProviderItem.setChecked(true);
			((BasicSearchActivity)activity).menu.findItem(R.id.search_providers_list).setIcon(searchProviderItem.getIcon());
		}
	}

	/**
	 * Walks fixed child indices of the SearchView's layout; any mismatch is caught and yields
	 * null.
	 */
	protected AutoCompleteTextView _getSearchViewTextView(SearchView searchV)
	{
		AutoCompleteTextView textView;
		try { textView = (AutoCompleteTextView) ((LinearLayout)((LinearLayout)((LinearLayout)searchV.getChildAt(0)).getChildAt(2)).getChildAt(1)).getChildAt(0); }
		catch(Throwable t)
		{
			textView = null;
		}
		return textView;
	}

	/**
	 * Shows the query in the expanded widget, then runs it with the active provider.
	 */
	public void performSearch(String query, String queryHint)
	{
		_openSearchViewWithQuery(query);
		_startSearch(query, false);
	}

	/**
	 * The query is treated as a color name or code. Flickr is forced unless Google Images is
	 * already active, and the color filter is set on the new provider before its first page is
	 * requested.
	 */
	public void performColorSearch(String query)
	{
		_openSearchViewWithQuery(query);

		// enable only Flickr and Google images for color-only searches
		setActiveSearchProvider(!"googleimages".equals(state.activeProviderName) ? "flickr" : "googleimages", false);

		_initializeSearchProvider(query);
		D.e("mSearchProvider=" + mSearchProvider);
		if(mSearchProvider instanceof FlickrPagedSearch)
			((FlickrPagedSearch)mSearchProvider).setColorCodes(AbstractFlickrPagedSearch.ColorCode.findByClosestColorName(query));
		else ((GoogleImagesPagedSearch)mSearchProvider).setImgColor(GoogleImagesPagedSearch.ImgColor.findByCode(query));

		_toggleSearchProgress(true);
		_loadNextSearchPageIfNecessary();
	}

	protected void _startSearch(String query, boolean showToastOnInvalidQuery)
	{
		D.printCallers();
		// Only the media query and filesystem providers count as implicit; they accept a null or
		// blank query.
		boolean isImplicitSearch = "mediaquery".equals(state.activeProviderName) ||
								   "filesystem".equals(state.activeProviderName) ;
		// An open widget with a remote provider needs real text; a blank query stops here before
		// the old results are cleared.
		if((this.state.searchViewOpen && !isImplicitSearch && Str.isWhitespace(query)))
		{
			if(showToastOnInvalidQuery)
                ((BasicSearchActivity)activity).toast(R.string.t_search_empty_query);
			return;
		}

		// Clearing results and creating the provider must happen before the first page is
		// requested, which the progress indicator then covers.
		_initializeSearchProvider(query);

		_toggleSearchProgress(true);
		_loadNextSearchPageIfNecessary();

		hideKeyboard();
	}
	/**
	 * Discards old items and their selection, cancels the old provider, and interrupts running
	 * thumb tasks with shutdownNow. Aborted tasks skip their decrement in onPostExecute, which is
	 * why imagesLoading is reset to 0 here.
	 */
	protected void _initializeSearchProvider(String query)
	{
        D.i("query=" + query);
		state.galleryList.clear(); // the previous results are discarded, together with their selection
		mGalleryAdapter.notifyDataSetChanged(); // this should remove both the images and their selection states from view

		if(mSearchProvider != null)
			mSearchProvider.cancel();
		mSearchProvider = _createSearchProvider(state.activeProviderName, query);

		if(thumbThreadExecutor != null) thumbThreadExecutor.shutdownNow();
		imagesLoading = 0;
	}
	/**
	 * Overridable factory, so subclasses can supply their own provider for a name.
	 */
	protected AbstractPagedImageSearch _createSearchProvider(String providerName, String query)
	{
		return PagedImageSearchHelper.create(activity, providerName, query);
	}

    /**
     * Throttles page fetches. Nothing happens while a fetch is running or the provider is
     * exhausted, or while the gallery holds more than 10 items past the last visible one (20 when
     * nothing is visible yet). For example, with the last visible item at 35, a count of 50 skips
     * the fetch because 50 > 45, and a count of 40 fetches.
     */
    protected void _loadNextSearchPageIfNecessary()
	{
		if(mSearchProvider == null)
			return;

		// this serves as an controller for the _loadNextSearchPage() method, to protect against excessive calling of it
		synchronized(mSearchProvider)
		{
			if ((mSearchProvider.isFetching() || mSearchProvider.hasNoMoreResults()))
				return; // a page is already being fetched, or there is nothing more to fetch

			int position = mGallery.getLastVisiblePosition();
			int itemCount;
			if ((itemCount = mGallery.getCount()) > (position > 0 ? position + 10 : 20))
			{
				_toggleSearchProgress(false);
				return; // if there are enough images to be loaded in the gallery, don't attempt to load more until the user scrolls to the bottom of the list
			}

			// Three callbacks, for a page of results, no more results and an error, each
			// marshalled onto the UI thread.
			mSearchProvider.readNextPage(new AbstractPagedImageSearch.OnResponseListener()
				{
					@Override
					public void run(final List<AbstractPagedImageSearch.Result> results, final int startPosition)
					{
                        _runOnUiThreadSafe(new Runnable()
						{
							@Override
							public void run()
							{
                                synchronized(state.galleryList)
                                {
									if(results.size() > 0)
                                    {
                                        _toggleSearchProgress(false);

                                        // Drops items at or beyond the page's start so a
                                        // redelivered page replaces rather than duplicates; for
                                        // example, a size of 40 with startPosition 30 removes
                                        // items 30 to 39 before appending.
                                        for (int i = state.galleryList.size() - 1; i >= startPosition; i--)
                                            state.galleryList.remove(i);
                                        if (state.galleryList.size() > startPosition) // the list must end right before the first position of this page
                                            throw new Error("Invalid state: galleryListSize=" + state.galleryList.size() + " must be equal to startPosition=" + startPosition);

                                        for (AbstractPagedImageSearch.Result aResult : results)
                                        {
                                            Item item = new Item();
                                            // New items start PENDING with the shared loading
                                            // placeholder until a thumb task picks them up.
                                            _setItemStatus(item, Status.PENDING);
                                            item.title = aResult.getTitle();
                                            item.result = aResult;
                                            state.galleryList.add(item);
                                            int itemPosition = mGallery.getCount() - 1;
                                        }

	                                    if (results.size() > 0)
		                                    mGalleryAdapter.notifyDataSetChanged();
                                    }
                                }

								// continue loading images and search pages, as long as more are needed
								_loadNextResultImagesIfNecessary();
								// Calling this again after each page keeps fetching until the
								// gallery is far enough ahead of the visible end.
								_loadNextSearchPageIfNecessary();
							}
						});
					}
				}, new Runnable() {
					@Override public void run()
					{
						_runOnUiThreadSafe(new Runnable()
						{
							@Override
							public void run()
							{
								D.i("No more results");
								_toggleSearchProgress(false);
							}
						});
					}
				}, new Runnable1<String>() {
					@Override public void run(final String userError)
					{
						_runOnUiThreadSafe(new Runnable()
						{
							@Override
							public void run()
							{
								D.e("page read error: " + userError);
								((BasicSearchActivity) activity).toast("Error: " + userError);
								// Errors only hide the progress indicator; the provider is not
								// reset, so a later scroll may retry.
								_toggleSearchProgress(false);
							}
						});
					}
				});
		}
	}
	/**
	 * Each pass picks the PENDING item with the lowest visibility distance inside the preload
	 * window, marks it LOADING, counts it and starts its task. The loop ends at the concurrency
	 * cap or when nothing is left to pick. For example, with items 20 to 30 visible, the window is
	 * 0 to 90 and OOM failures are retried only within distance 5.
	 */
	protected void _loadNextResultImagesIfNecessary()
	{
		synchronized(state.galleryList)
		{
			//noinspection InfiniteLoopStatement
			while (true)
			{
				if (imagesLoading >= MAX_CONCURRENT_LOADING_IMAGES) return;

				Item pendingItem = null;
				float pendingItemDist = Float.MAX_VALUE;
				// Half the visible span, used as the radius within which out-of-memory failures
				// are retried.
				float lastDist = (mGalleryLastVisibleItem - mGalleryFirstVisibleItem) / 2f;
				for (int i = Math.max(mGalleryFirstVisibleItem - MAX_PRELOAD_RANGE, 0); i <= Math.min(mGalleryLastVisibleItem + MAX_PRELOAD_RANGE, state.galleryList.size() - 1); i++)
				{
					Item item = state.galleryList.get(i);
					float dist = _getItemVisibilityDist(i);
					if (dist < pendingItemDist && (item.status == Status.PENDING || dist <= lastDist && item.status == Status.ERROR_OOM)) // out of memory failures are retried only close to the visible area
					{
						pendingItem = item;
						pendingItemDist = dist;
					}
				}

				if (pendingItem == null)
				{
					// nothing left to load in range
					return;
				}
				// Marking the item LOADING before the next pass stops the same item being picked
				// again.
				pendingItem.status = Status.LOADING;
				imagesLoading++;
				_loadItemThumbAsync(pendingItem);
			}
		}
	}

	/**
	 * @return the distance of the item from the center of the visible range, weighted by its position
	 */
	protected float _getItemVisibilityDist(int itemPosition)
	{
		float centervalue = (mGalleryFirstVisibleItem + mGalleryLastVisibleItem) / 2f;
		float diff = Math.abs(centervalue - itemPosition);
		float diff2 = 1 / (1 + 4 / (itemPosition + 1));
		return diff * diff2;
	}

	/**
	 * Checks for finishing both before posting and when the action runs, since the activity can
	 * start finishing in between.
	 */
	protected void _runOnUiThreadSafe(final Runnable action)
	{
		if(isFinishing()) return;

		((BasicSearchActivity) activity).runOnUiThread(new Runnable() {
			@Override
			public void run()
			{
				if(isFinishing()) return;

				action.run();
			}
		});
	}

	/**
	 * A weak reference captures the provider the task was started for. _shouldAbort compares it to
	 * the current one so a newer search never receives old thumbs.
	 */
	protected void _loadItemThumbAsync(final Item item)
	{
		item.status = Status.LOADING;
		final WeakReference<AbstractPagedImageSearch> activeSearchProvider = new WeakReference<>(mSearchProvider);

        _executeThumbTask(new AsyncTask<Void, Bitmap, Void>()
	    {
            @Override protected Void doInBackground(Void... params)
            {
				Thread.currentThread().setName("BasicSearchFragment.ItemsThumbLoaderThread");
                if(_shouldAbort()) return null;

                try
                {
                    // Waits with doubling sleeps of 1, 2, 4 up to 8192 ms (about 16.4 s in total)
                    // for the adapter's thumb size, leaving early if canceled or finishing.
                    int i = 1;
                    while(i < 10 * 1000 && (mGalleryAdapter == null || mGalleryAdapter.getThumbSize() == null))
                    {
                        Thread.sleep(i);
						if(isCancelled()) return null;
                        if(isFinishing()) return null;

                        i *= 2;
                    }
                    final Size thumbSize = mGalleryAdapter.getThumbSize();

                    Bitmap thumb = MemoryTrimmer.create(new Function<Bitmap>()
                    {
                        @Override
                        public Bitmap run()
                        {
                            try
                            {
                                return item.result.getThumb(thumbSize, true);
                            }
                            catch (IOException e)
                            {
                                throw new RuntimeException(e);
                            }
                        }
                    });

					// Checked again after the potentially slow fetch, since the search may have
					// changed meanwhile.
					if(_shouldAbort()) return null;

					if(thumb != null)
					{
						// Scales down when both sides exceed the target by more than
						// THUMB_BITMAP_RESIZE_RATIO; for example a 600x600 bitmap for a 200x200
						// thumb gives 3.0, so it is scaled to 200x200.
						float resizeThreshold = Math.min((float) thumb.getWidth() / thumbSize.width, (float) thumb.getHeight() / thumbSize.height);
						if(resizeThreshold > THUMB_BITMAP_RESIZE_RATIO)
						{
                			final int resizedWidth = Math.round(thumb.getWidth() / resizeThreshold);
                			final int resizedHeight = Math.round(thumb.getHeight() / resizeThreshold);
                        	final Bitmap bigThumg = thumb;
                        	Bitmap resizedThumb = MemoryTrimmer.create(new Function<Bitmap>()
							{
                            	@Override
                           		public Bitmap run()
                            	{
                                	return Bitmap.createScaledBitmap(bigThumg, resizedWidth, resizedHeight, true);
                            	}
                        	});
							_setItemBitmap(item, resizedThumb);
						}
						else _setItemBitmap(item, thumb);
					}
					else _setItemBitmap(item, null); // internal error, if this happens treat the item set as faulty
				}
				catch (Throwable e)
                {
					if(!(e instanceof InterruptedException)) // exception thrown after background cancel is ok
					{
						D.e("bad result thumb load: " + (mGalleryAdapter != null ? item.result.getThumbUrl(mGalleryAdapter.getThumbSize(), true) : "?"));
						e.printStackTrace();
					}

					// Errors whose root cause is out of memory become ERROR_OOM, which is retried
					// when near the visible area; everything else becomes ERROR_OTHER.
					_setItemError(item, e);
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void result)
            {
				// An aborted task skips the decrement; _initializeSearchProvider resets the
				// counter when the provider changes.
				if(_shouldAbort())
                    return;

                synchronized(state.galleryList)
                {
                    // Decremented under the same lock used when the count is raised in
                    // _loadNextResultImagesIfNecessary.
                    imagesLoading--;
                }
                mGalleryAdapter.notifyDataSetChanged();

				// load the next ones as well, since they may have been skipped because of the MAX_CONCURRENT_LOADING_IMAGES limit
				_loadNextResultImagesIfNecessary();
            }

            private boolean _shouldAbort()
            {
                return isCancelled() || Thread.currentThread().isInterrupted() || isFinishing() || !isAdded() || mSearchProvider != activeSearchProvider.get(); //this makes sure that no old results get loaded into the screen
            }
        });
	}
	/**
	 * The pool is rebuilt after shutdownNow has terminated it. Its queue is unbounded, so excess
	 * tasks wait rather than being rejected; below API 11 the default execute is used.
	 */
	@SuppressLint("NewApi") protected <P> void _executeThumbTask(AsyncTask<P, ?, ?> task) // there may be a lot of these tasks created, run them on a dedicated pool of 2 threads
	{
		if(Build.VERSION.SDK_INT >= 11)
		{
            if(thumbThreadExecutor == null || thumbThreadExecutor.isTerminating() || thumbThreadExecutor.isTerminated())
                thumbThreadExecutor = new ThreadPoolExecutor(2, 2, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
            task.executeOnExecutor(thumbThreadExecutor, (P[]) null);
		}
		else task.execute((P[]) null);
	}
	/**
	 * Shows or hides the shared progress view.
	 */
	protected void _toggleSearchProgress(boolean state)
	{
		findViewById(R.id.search_progress).setVisibility(state ? View.VISIBLE : View.GONE);
	}

	/**
	 * Maps a provider menu item id to a provider name, the reverse of
	 * _getSearchProviderMenuItemId; an unknown id throws.
	 */
	protected String _getSelectedSearchProviderName(int selectedProviderId)
	{
		if(selectedProviderId == R.id.search_provider_gallery)
			return "mediaquery";
		if(selectedProviderId == R.id.search_provider_filesystem)
			return "filesystem";
		if(selectedProviderId == R.id.search_provider_google_images)
			return "googlecseimages";
		if(selectedProviderId == R.id.search_provider_flickr)
			return "flickr";
		if(selectedProviderId == R.id.search_provider_imgur)
			return "imgur";
		if(selectedProviderId == R.id.search_provider_icon_finder)
			return "iconfinder";
		else throw new RuntimeException("No search provider selected");
	}
	/**
	 * Maps a provider name to its menu item id; an unknown name throws, which
	 * setActiveSearchProvider lets propagate.
	 */
	protected int _getSearchProviderMenuItemId(String providerName)
	{
		if("mediaquery".equals(providerName))
			return R.id.search_provider_gallery;
		if("filesystem".equals(providerName))
			return R.id.search_provider_filesystem;
		if("googlecseimages".equals(providerName))
			return R.id.search_provider_google_images;
		if("flickr".equals(providerName))
			return R.id.search_provider_flickr;
		if("imgur".equals(providerName))
			return R.id.search_provider_imgur;
		if("iconfinder".equals(providerName))
            return R.id.search_provider_icon_finder;
		else throw new RuntimeException("Search provider could not be found");
	}

	/**
	 * Views are looked up in the activity's hierarchy rather than the fragment's own view.
	 */
	protected View findViewById(int id) { return ((BasicSearchActivity)activity).findViewById(id); }

	/**
	 * Ignored once detached, because getResources needs an attached fragment; a null bitmap marks
	 * the item ERROR_OTHER.
	 */
	protected void _setItemBitmap(Item item, Bitmap h_bmp)
	{
        if(!isAdded())
            return;

		if(h_bmp != null) item.setBitmap(getResources(), h_bmp);
		else _setItemStatus(item, Status.ERROR_OTHER);
	}
	protected void _setItemError(Item item, Throwable e)
	{
		// The root cause is examined so an OutOfMemoryError wrapped in another exception is still
		// classified as OOM.
		Throwable re = AH.getRootError(e);
		_setItemStatus(item, re instanceof OutOfMemoryError ? Status.ERROR_OOM : Status.ERROR_OTHER);
	}
	/**
	 * Accepts only PENDING, LOADING and error statuses, pairing each with a shared placeholder
	 * image; any other status throws InvalidParameterException.
	 */
	protected void _setItemStatus(Item item, Status errorStatus)
	{
		if(!isAdded())
			return;

		Resources res = getResources();
		if(errorStatus == Status.PENDING || errorStatus == Status.LOADING)
		{
			Bitmap bmp_loading = SearchHelper.loadResourceImageCached(res, R.drawable.loading);
			item.setBitmap(res, bmp_loading, errorStatus);
		}
		else if(Status.isError(errorStatus) == true)
		{
			Bitmap bmp_loading_error = SearchHelper.loadResourceImageCached(res, R.drawable.bad_image);
			item.setBitmap(res, bmp_loading_error, errorStatus);
		}
		else throw new InvalidParameterException("Invalid status type for this method: " + errorStatus);
	}

	/**
	 * Reverts LOADED items to PENDING by distance and pressure level. For example, with items 20
	 * to 30 visible (lastDist 5), items beyond 125 always go, beyond 65 at medium level, beyond 5
	 * at high level, and all at critical. Positions 0 to 3 have distance 0, so they go only at
	 * critical level. Returns whether anything was reverted.
	 */
	@Override
	public boolean trimMemory(int level)
	{
		if(!isAdded() || isFinishing())
			return false;

		boolean countTrimmed = false;
		for(int i = 0; i < state.galleryList.size(); i++)
		{
			Item item = state.galleryList.get(i);
			float dist = _getItemVisibilityDist(i);
			float lastDist = (mGalleryLastVisibleItem - mGalleryFirstVisibleItem) / 2f;

			if(item.status == Status.LOADED && (
					dist > lastDist + 2 * MAX_PRELOAD_RANGE
					|| dist > lastDist + MAX_PRELOAD_RANGE && MemoryTrimmer.isLevelMedium(level)
					|| dist > lastDist && MemoryTrimmer.isLevelHigh(level)
					|| MemoryTrimmer.isLevelCritical(level)
			))
			{
				// The thumb is replaced by the loading placeholder, and the item reloads once it
				// comes back into the preload window.
				_setItemStatus(item, Status.PENDING);
				countTrimmed = true;
			}
		}

		return countTrimmed;
	}

	/**
	 * Adds the running provider's class name, or "?" when there is none.
	 */
	public void appendExceptionInfo(StringBuilder e)
	{
		e.append("search=").append(mSearchProvider != null ? mSearchProvider.getClass().getName() : "?");
	}

	/**
	 * Callback for the contextual mode that exists while items are selected.
	 */
	protected class SelectionActionMode implements ActionMode.Callback
	{
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu)
		{
			((BasicSearchActivity)activity).getMenuInflater().inflate(R.menu.search_selection, menu);

			// Sharing goes through a click listener that builds the intent and opens a chooser
			// once the files are ready.
			initShareMenuIconLegacy(menu.findItem(R.id.action_share));
			return true;
		}

		private void initShareMenuIcon(MenuItem menuItem)
		{
			mShareActionProvider = new ShareActionProvider(activity);
            MenuItemCompat.setActionProvider(menuItem, mShareActionProvider);
		    mShareActionProvider.setOnShareTargetSelectedListener(new ShareActionProvider.OnShareTargetSelectedListener()
            {
                @Override public boolean onShareTargetSelected(ShareActionProvider provider, Intent intent)
                {
                    addSelectedFilesToShareIntent(intent, null);
                    return true;
                }
            });
		}
		private void initShareMenuIconLegacy(MenuItem menuItem)
		{
			menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
			{
				@Override
				public boolean onMenuItemClick(MenuItem item)
				{
					final Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_SEND);
					intent.setType("image/*");

					// the chooser starts once the (downloaded) streams are in the intent
					addSelectedFilesToShareIntent(intent, new Runnable() {
						@Override public void run()
						{
							startActivity(Intent.createChooser(intent, ((BasicSearchActivity)activity).getString(R.string.t_Share_the_selected_images)));
						}
					});
					return true;
				}
			});
		}
		/**
		 * Any previous stream extra is removed first. An empty file list returns without calling
		 * onAdded, so no chooser opens. One selected item gets a single stream; several switch the
		 * action to SEND_MULTIPLE with a list of URIs.
		 */
		private void addSelectedFilesToShareIntent(final Intent intent, final Runnable onAdded)
		{
			final List<Item> selectedItems = mGalleryAdapter.getSelectedItems();

            _openItems(selectedItems, null, new Runnable1<List<File>>() {
                @Override public void run(List<File> files)
                {
                    intent.removeExtra(Intent.EXTRA_STREAM);
                    if(files.isEmpty())
                        return;
                    if(selectedItems.size() == 1)
                        intent.putExtra(Intent.EXTRA_STREAM, AH.getIntentFileUri(activity, files.get(0)));
                    else
					{
						intent.setAction(Intent.ACTION_SEND_MULTIPLE); // a list of streams is only read (and granted) for SEND_MULTIPLE
						ArrayList<Uri> shareFiles = new ArrayList<>();
						for (File file : files)
							shareFiles.add(AH.getIntentFileUri(activity, file));
                        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, shareFiles);
                    }
                    if(onAdded != null)
                        onAdded.run();
                }
            });
		}
		/**
		 * Set wallpaper is enabled only with exactly one selection, and delete only for the local
		 * providers.
		 */
		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu)
		{
			menu.findItem(R.id.action_set_wallpaper).setEnabled(mGalleryAdapter.getSelectedItemsCount() == 1);
			menu.findItem(R.id.action_delete).setEnabled(mSearchProvider instanceof MediaQueryPagedImageSearch || mSearchProvider instanceof FilesystemPagedImageSearch);

			return false;
		}
		/**
		 * Every handled action returns true; any other id returns false.
		 */
		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem menuItem)
		{
            if(menuItem.getItemId() == R.id.action_set_wallpaper)
		    {
			    if(mGalleryAdapter.getSelectedItemsCount() >= 1)
			        _setWallpaper(mGalleryAdapter.getSelectedItems().iterator().next());
			    return true;
			}
            if(menuItem.getItemId() == R.id.action_details)
            {
                if(mGalleryAdapter.getSelectedItemsCount() >= 1)
                    DialogInfo.display(activity, "File location", Uri.parse(mGalleryAdapter.getSelectedItems().iterator().next().result.getImageUrl()).getPath(), ((BasicSearchActivity)activity).getString(R.string.t_Close), null)
                ;
                return true;
            }
            if(menuItem.getItemId() == R.id.action_delete)
			{
				// After confirmation, each local item's file is deleted (or found already missing)
				// and its media row removed; remote items are skipped. The first file that cannot
				// be deleted stops the loop. The mode is then finished and the implicit search
				// rerun to refresh the gallery.
				DialogConfirm.show(activity, "Confirm delete", "Are you sure you want to delete the selected photos", new Runnable1<Boolean>() {
					@Override public void run(Boolean confirmed)
					{
						if(confirmed == true)
						{
							for (Item item : mGalleryAdapter.getSelectedItems())
							{
								if(item.result.isLocal() == false)
									continue;

								try
								{
                                    File image = item.result.getImageFile(activity);
									if(image.exists() == false || image.delete())
										removeFromMediaProvider(item);
								    else
									{
										((BasicSearchActivity)activity).toast("Could not delete " + image);
										break; // stop deleting after the first failure
									}
								}
								catch(Throwable e)
								{
									D.e("ERROR e=" + e);
									e.printStackTrace();

									if(e instanceof FileNotFoundException) // the file is already gone, so only the media entry is left to remove
										removeFromMediaProvider(item);
								}
							}
							// Finishing triggers onDestroyActionMode, which clears the selection.
							mSelectionActionMode.finish();

							// A null query reruns the implicit search so the deleted images
							// disappear from the gallery.
							_startSearch(null, false);
						}
					}
				});

				return true;
			}
            return false;
		}
		/**
		 * Only media query results have an image id, so only they get their media row deleted by
		 * _ID.
		 */
		private void removeFromMediaProvider(Item item)
		{
			if(item.result instanceof MediaQueryPagedImageSearch.MediaQueryResult)
		        ((BasicSearchActivity)activity).getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        MediaStore.Images.Media._ID + " = ?", new String[] {"" + (((MediaQueryPagedImageSearch.MediaQueryResult) item.result).imageId)} );
		}
		/**
		 * Clears the selection and the mode reference, so the next long press starts a fresh mode.
		 */
		@Override
		public void onDestroyActionMode(ActionMode mode)
		{
			mGalleryAdapter.removeSelection();
		    mSelectionActionMode = null;
		}
	}
}
