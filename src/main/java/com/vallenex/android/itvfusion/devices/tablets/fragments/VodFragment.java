/*
 * Shows video-on-demand browsing as a title bar over a vertical stack of horizontal galleries. The
 * first gallery holds the current category's playables and one more gallery follows for each
 * subcategory. getContentView picks the loader (recommendations or VOD manager) and builds the
 * galleries, so it must run before getTitleView, which reads that loader. The title bar shows
 * root-category tabs at root level and a breadcrumb path below it. Loads are requested through
 * postLoadCategory and arrive later in notifyDataChanged, which matches the changed root to a
 * gallery by its view tag and fills it or shows an error there.
 */
package com.vallenex.android.itvfusion.devices.tablets.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vallenex.android.AbsDataManager;
import com.vallenex.android.ItvList;
import com.vallenex.android.ItvPlayableObject;
import com.vallenex.android.backoffice.BrandingDataManager;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.LoadableCategory;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.adapters.RecyclerAdapter;
import com.vallenex.android.itvfusion.devices.shared.constants.ItvFragmentType;
import com.vallenex.android.itvfusion.devices.shared.throwables.FragmentDetachedException;
import com.vallenex.android.itvfusion.devices.shared.views.FragmentLayout;
import com.vallenex.android.itvfusion.devices.tablets.MainActivity;
import com.vallenex.android.itvfusion.devices.tablets.adapters.VodAssetsAdapter;
import com.vallenex.android.utils.ItvLog;

import java.util.Stack;

public class VodFragment extends ItvFragment {
	private static final String TAG = VodFragment.class.getSimpleName();
	/**
	 * Static, so every instance of this fragment shares one bundle; restoreState replaces it and
	 * saveState writes the title scroll position into it.
	 */
	private static Bundle savedContentState;
	/**
	 * Horizontal scroll offset of the root-category tab strip, kept so the strip can be scrolled
	 * back after the title is rebuilt.
	 */
	private int titleScrollPosition;
	/**
	 * Loader for the shown content, chosen in getContentView; notifyDataChanged ignores updates
	 * from any other manager.
	 */
	private LoadableCategory loadableCategory;
	/**
	 * -1 means no branding override, so the layout's own text color stays.
	 */
	private int subCategoryTextColor = -1;
	private int categoryPathTextColor = -1;

	/**
	 * Paging trigger: the adapter reports each item it binds, and a load is requested once binding
	 * nears the end of the loaded list.
	 */
	private RecyclerAdapter.OnDataPresentedListener onDataPresentedListener = new RecyclerAdapter.OnDataPresentedListener() {
		@Override
		public void onDataPresented(RecyclerView gallery, View view, int index, int items) {
			ItvLog.d(TAG, "presenting " + index + " : " + items);
			// Within the last 25 items: with 100 items, index 76 onward requests more; with 10
			// items the limit is -15, so every bound item requests a load.
			if (index > (items - 25)) {
				// The main gallery is tagged vod_category and subcategory galleries
				// vod_subcategory, so one of the two tags names the category to extend.
				CommonInfo root = (CommonInfo) gallery.getTag(R.id.vod_category);
				if (root == null) {
					root = (CommonInfo) gallery.getTag(R.id.vod_subcategory);
				}
				loadableCategory.postLoadCategory(root);
			}
		}
	};


	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView gallery, final View child, int position, long id) {
			ItvLog.d(TAG, "" + child.getTag(R.id.index));
			final CommonInfo object = (CommonInfo) child.getTag();
			// Categories open a new VodFragment for that category; assets and bundles open a
			// preview; any other type is ignored.
			switch (object.getType()) {
				case CATEGORY:
					try {
						getMainActivity().presentFragment(ItvFragment.newInstance(VodFragment.class, object));
					} catch (FragmentDetachedException e) {
						ItvLog.w(TAG, e.toString());
					}
					break;
				case ASSET:
				case BUNDLE:
					// Marks the item activated for 200 ms as tap feedback while the preview opens.
					child.setActivated(true);
					try {
						previewDetails(object);
					} catch (FragmentDetachedException e) {
						ItvLog.e(TAG, e.getMessage());
					}
					child.postDelayed(new Runnable() {
						@Override
						public void run() {
							child.setActivated(false);
						}
					}, 200);
					break;
			}
		}
	};

	/**
	 * Root tab click: switches this fragment to the tapped root category and re-presents the
	 * existing layout for it.
	 */
	private View.OnClickListener categoryClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			CommonInfo category = (CommonInfo) v.getTag();
			if (category != null) {
				try {
					View layout = getView();
					if (layout != null) {
						// showCategory records the tab strip scroll before the root changes, so
						// the rebuilt strip can scroll back to it.
						showCategory(category);
						presentView(layout);
					}
				} catch (java.lang.InstantiationException e) {
					ItvLog.w(TAG, e.toString());
				}
			}
		}
	};

	/**
	 * Size button listener; switches the VOD size
	 */
	private View.OnClickListener sizeChangeClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				switchSize();
			} catch (FragmentDetachedException e) {
				ItvLog.e(TAG, e.getMessage());
			}
		}
	};

	@Override
	public View getContentView(ViewGroup parent) throws java.lang.InstantiationException {
		// The branding comes from the category's root, or from the category itself when no root is
		// found, so subcategories take their root's colors.
		CommonInfo contentRoot = getParentObject();
		View vodContent = LayoutInflater.from(getActivity()).inflate(R.layout.vod_content, parent, false);
		try {
			CommonInfo rootCategory = vodDataManager.getRootForCategory(contentRoot);
			if (rootCategory == null) {
				rootCategory = contentRoot;
			}
			if (rootCategory != null) {
				BrandingDataManager.VodCategoryBranding categoryBranding = brandingDataManager.getBrandingForCategory(rootCategory);
				// Branding color fields apply only when their has-checks pass; otherwise the
				// layout defaults stay.
				if (categoryBranding.hasBackgroundColor()) {
					vodContent.setBackgroundColor(categoryBranding.getBackgroundColor());
				}
				if (categoryBranding.hasTitleTextColor()) {
					subCategoryTextColor = categoryBranding.getContentTextColor();
					categoryPathTextColor = categoryBranding.getContentTextColor();
				}
			}
		} catch (Fragment.InstantiationException e) {
			ItvLog.w(TAG, e.toString());
		}
		// Recommendation roots load through the recommendations manager when one exists;
		// everything else loads through the VOD manager.
		if (contentRoot.getType() == ItvObjectType.RECOMMENDATION && recommendationsDataManager != null) {
			loadableCategory = recommendationsDataManager;
		} else if (vodDataManager != null) {
			loadableCategory = vodDataManager;
		}
		LinearLayout galleryLayout = (LinearLayout) vodContent.findViewById(R.id.vod_expanded_galleries);
		initViewRoot(galleryLayout, contentRoot);
		return vodContent;
	}


	/**
	 * Called from notifyDataChanged once the current category's data has arrived: refreshes the
	 * main gallery (child 0) and adds the subcategory galleries if they are not there yet.
	 */
	private void addContentForCategory(LinearLayout categoriesView, CommonInfo categoryRoot) throws java.lang.InstantiationException {
		View mainCategoryContent = categoriesView.getChildAt(0);
		RecyclerView gallery = (RecyclerView) mainCategoryContent.findViewById(R.id.vod_expanded_single_gallery_gallery);
		ItvList<CommonInfo> categoryPlayables = loadableCategory.getCategoryPlayables(categoryRoot, false);
		// An empty list with the end reached means the category has no content, so the gallery is
		// hidden; an empty list without the end reached goes through setContent and is hidden
		// there too.
		if (categoryPlayables.isEmpty() && loadableCategory.isEndOfCategoryReached(categoryRoot)) {
			mainCategoryContent.setVisibility(View.GONE);
		} else {
			setContent(gallery, categoryPlayables);
		}

		try {
			// For recommendations, the asset that is playing now is passed to the recommendations
			// manager.
			if (getParentObject().getType() == ItvObjectType.RECOMMENDATION) {
				ItvPlayableObject currentAsset = getMainActivity().getCurrentAssetPlayable(getMainActivity());
				if (recommendationsDataManager != null && currentAsset != null) {
					recommendationsDataManager.setLastSeenAsset(currentAsset);
				}
			}

			ItvList<CommonInfo> subcategories = loadableCategory.getAllSubCategories(getParentObject());
			// A child count of 1 means only the main gallery exists, so subcategory galleries are
			// added at most once per view build.
			if (subcategories != null && subcategories.size() > 0 && categoriesView.getChildCount() == 1) {
				addSubCategories(categoriesView, subcategories);
			}
		} catch (FragmentDetachedException e) {
			// fragment detached; nothing more to update
		}
	}

	/**
	 * Builds every subcategory gallery first, then requests all of them in a single
	 * postLoadCategory call; results come back per category through notifyDataChanged.
	 */
	private void addSubCategories(LinearLayout categoriesView, ItvList<CommonInfo> subCategories) {
		CommonInfo[] subCats = subCategories.toArray();
		for (int i = 0; i < subCats.length; i++) {
			addSubCategory(categoriesView, subCats[i]);
		}
		long time = System.currentTimeMillis();
		loadableCategory.postLoadCategory(subCats);
		ItvLog.d(TAG, "loading took " + (System.currentTimeMillis() - time) + " ms");
	}

	/**
	 * Rebuilds the gallery stack from scratch: the main gallery for categoryRoot first, then one
	 * gallery per subcategory.
	 */
	private void initViewRoot(LinearLayout categoriesView, CommonInfo categoryRoot) {
		categoriesView.removeAllViews();

		ItvList<CommonInfo> loadableCategories = loadableCategory.getAllSubCategories(categoryRoot);
		int subCatCount = (loadableCategories != null ? loadableCategories.size() : 0);

		View mainCategoryContent = LayoutInflater.from(getActivity()).inflate(R.layout.vod_single_category, categoriesView, false);
		// INVISIBLE rather than GONE, so the main gallery keeps the title's space and lines up
		// with the titled subcategory galleries.
		mainCategoryContent.findViewById(R.id.vod_expanded_single_gallery_title).setVisibility(View.INVISIBLE);
		RecyclerView gallery = (RecyclerView) mainCategoryContent.findViewById(R.id.vod_expanded_single_gallery_gallery);
		gallery.setOverScrollMode(View.OVER_SCROLL_NEVER);
		gallery.setTag(R.id.vod_category, categoryRoot);
		gallery.setFocusableInTouchMode(true);
		gallery.setLayoutManager(new LinearLayoutManager(this.getActivity(), LinearLayoutManager.HORIZONTAL, false));
		ItvList<CommonInfo> playables = loadableCategory.getCategoryPlayables(categoryRoot, false);
		// The adapter starts empty; data arrives only through setContent, either now from cached
		// playables or later from notifyDataChanged.
		VodAssetsAdapter adapter = new VodAssetsAdapter(getActivity(), R.layout.vod_assets_item, new ItvList<CommonInfo>(), vodDataManager, brandingDataManager);
		adapter.setOnDataPresentedListener(onDataPresentedListener);
		adapter.setOnItemClickListener(onItemClickListener);
		gallery.setAdapter(adapter);

		categoriesView.addView(mainCategoryContent);

		if (playables.isEmpty() && loadableCategory.isEndOfCategoryReached(categoryRoot)) {
			mainCategoryContent.setVisibility(View.GONE);
		} else {
			// Nothing cached and the end not reached: a load is requested and the gallery is
			// filled when notifyDataChanged reports the result.
			if (playables.isEmpty()) {
				loadableCategory.postLoadCategory(categoryRoot);
			} else {
				setContent(gallery, playables);
			}
		}

		if (subCatCount > 0) {
			addSubCategories(categoriesView, loadableCategories);
		}
	}

	/**
	 * Hides the gallery's parent row when the list is empty, then swaps the adapter's items for
	 * the new list.
	 */
	private void setContent(RecyclerView gallery, ItvList<CommonInfo> content) {
		int visibility = content.isEmpty() ? View.GONE : View.VISIBLE;
		((View) gallery.getParent()).setVisibility(visibility);
		VodAssetsAdapter adapter = (VodAssetsAdapter) gallery.getAdapter();
		adapter.replaceAll(content);
		adapter.notifyDataSetChanged();
	}

	/**
	 * Appends one titled gallery for a subcategory; returns without adding anything if the
	 * fragment is detached.
	 */
	private void addSubCategory(LinearLayout container, CommonInfo subCategory) {
		MainActivity mainActivity;

		try {
			mainActivity = getMainActivity();
		} catch (FragmentDetachedException e) {
			return;
		}

		Activity activity = mainActivity;

		ItvLog.d(TAG, "uri " + subCategory.toString() + " title " + subCategory.getTitle());
		View category = LayoutInflater.from(activity).inflate(R.layout.vod_single_category, container, false);
		TextView subCategoryTitle = (TextView) category.findViewById(R.id.vod_expanded_single_gallery_title);
		subCategoryTitle.setText(subCategory.getTitle());
		if (subCategoryTextColor != -1) {
			subCategoryTitle.setTextColor(subCategoryTextColor);
		}
		RecyclerView gallery = (RecyclerView) category.findViewById(R.id.vod_expanded_single_gallery_gallery);
		// This tag lets notifyDataChanged and the paging listener find the gallery that belongs to
		// this subcategory.
		gallery.setTag(R.id.vod_subcategory, subCategory);
		gallery.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));
		ItvList<CommonInfo> subCatContent = loadableCategory.getCategory(subCategory, false);


		VodAssetsAdapter adapter = new VodAssetsAdapter(activity, R.layout.vod_assets_item, new ItvList<CommonInfo>(), vodDataManager, brandingDataManager);
		adapter.setOnDataPresentedListener(onDataPresentedListener);
		adapter.setOnItemClickListener(onItemClickListener);
		gallery.setAdapter(adapter);
		container.addView(category);
		// Already-cached content is shown at once; an empty, fully loaded subcategory hides its
		// row.
		if (subCatContent.isEmpty() && loadableCategory.isEndOfCategoryReached(subCategory)) {
			category.setVisibility(View.GONE);
		} else {
			ItvLog.d(TAG, "subcat " + subCategory.getTitle() + " already loaded");
			setContent(gallery, subCatContent);
		}
	}

	/**
	 * view a category
	 *
	 * @param category
	 * @throws java.lang.InstantiationException
	 */
	private void showCategory(CommonInfo category) throws java.lang.InstantiationException {
		// Stores the current tab strip offset before the root object changes.
		titleScrollPosition = getTitleScrollPosition();
		setRootObject(category);
	}

	/**
	 * Marks the tab whose tag equals the current category as selected and disabled, so tapping the
	 * current tab does nothing; all other tabs are enabled and unselected.
	 */
	private void setSelectedCategory(LinearLayout categoriesSelector) {
		CommonInfo parent = getParentObject();
		for (int i = 0; i < categoriesSelector.getChildCount(); i++) {
			View subview = categoriesSelector.getChildAt(i);
			if (parent != null &&
					parent.equals(subview.getTag())) {
				subview.setEnabled(false);
				subview.setSelected(true);
			} else {
				subview.setEnabled(true);
				subview.setSelected(false);
			}
		}
	}

	/**
	 * Vertical gradient from the branding color to a fixed dark color, with its center at 80% of
	 * the height.
	 */
	private Drawable makeGradient(int color, Drawable gradientBackground) {
		GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{color, color, 0xe1191919});
		gradient.setGradientCenter(0, 0.8f);
		Drawable result = gradient;
		if (gradientBackground != null) {
			// LayerDrawable draws in array order, so the view's existing background is drawn over
			// the gradient.
			result = new LayerDrawable(new Drawable[]{result, gradientBackground});
		}
		return result;
	}

	/**
	 * -1 means a color is not set. With both colors it returns a state list; with one, a plain
	 * color drawable used in every state; with neither, null, so the caller keeps the layout
	 * background.
	 */
	private Drawable makeSelector(int selectedColor, int nonselectedColor) {
		/*
		 * build a background from the selected and non-selected tab colors
		 */
		Drawable selectedDrawable = null,
				nonselectedDrawable = null;
		if (selectedColor != -1) {
			selectedDrawable = new ColorDrawable(selectedColor);
		}
		if (nonselectedColor != -1) {
			nonselectedDrawable = new ColorDrawable(nonselectedColor);
		}
		Drawable result;
		if (nonselectedDrawable != null && selectedDrawable != null) {
			int[] stateSelected = {android.R.attr.state_selected},
					stateNonSelected = {};
			StateListDrawable stateBg = new StateListDrawable();
			stateBg.addState(stateSelected, selectedDrawable);
			// The empty state set matches any state, so it has to be added after the selected
			// state or it would always win.
			stateBg.addState(stateNonSelected, nonselectedDrawable);
			result = stateBg;
		} else if (selectedDrawable != null) {
			result = selectedDrawable;
		} else {
			result = nonselectedDrawable;
		}
		return result;
	}

	@SuppressLint("NewApi")
	private void populateRootCategories(final LinearLayout categoriesSelector) throws java.lang.InstantiationException {
		ViewGroup.LayoutParams categoryParams = new ViewGroup.LayoutParams((int) getResources().getDimension(R.dimen.day_width), ViewGroup.LayoutParams.MATCH_PARENT);

		categoriesSelector.removeAllViews();
		ItvList<CommonInfo> rootCategories = new ItvList<>();
		if (recommendationsDataManager != null) {
			rootCategories.add(recommendationsDataManager.getVodRecommendationsRoot());
		}
		rootCategories.addAll(new ItvList<CommonInfo>(vodDataManager.getAllRootCategories()));

		BrandingDataManager branding = brandingDataManager;
		for (CommonInfo category : rootCategories) {
			LinearLayout categoryView = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.vod_category, categoriesSelector, false);

			TextView categoryTitle = (TextView) categoryView.findViewById(R.id.vod_category_title);
			categoryView.setLayoutParams(categoryParams);
			ImageView categoryIcon = (ImageView) categoryView.findViewById(R.id.vod_category_icon);
			categoryTitle.setText(category.getTitle());
			if (branding != null) {
				int[] stateSelected = new int[]{android.R.attr.state_selected},
						stateNonSelected = {};
				BrandingDataManager.VodCategoryBranding categoryBranding = branding.getBrandingForCategory(category);
				/*
				 * assign background
				 */
				Drawable categoryBg = null;
				// A gradient is used only when branding asks for one and gives a background color;
				// otherwise the selected and non-selected tab colors are used.
				if (categoryBranding.wantsGradientBackground() && categoryBranding.hasBackgroundColor()) {
					categoryBg = makeGradient(categoryBranding.getBackgroundColor(), categoryView.getBackground());
				} else {
					categoryBg = makeSelector(categoryBranding.getSelectedTabBackground(), categoryBranding.getNonselectedTabBackground());
				}
				if (categoryBg != null) {
					// setBackground exists only from Jelly Bean on; older versions need the
					// deprecated setBackgroundDrawable.
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
						categoryView.setBackgroundDrawable(categoryBg);
					} else {
						categoryView.setBackground(categoryBg);
					}
				}

				/*
				 * assign icon
				 */
				if (categoryBranding.hasIcon()) {
					categoryIcon.setImageBitmap(categoryBranding.getIcon());
				}

				/*
				 * calculate and assign text colors
				 */
				ColorStateList currentState = categoryTitle.getTextColors();
				int defaultColor = currentState.getDefaultColor();
				int selectedColor = currentState.getColorForState(stateSelected, defaultColor);
				int selectedTabColor = categoryBranding.getSelectedTabTextColor(),
						nonselectedTabColor = categoryBranding.getNonselectedTabTextColor();
				if (selectedTabColor != -1) {
					selectedColor = selectedTabColor;
				}
				if (nonselectedTabColor != -1) {
					defaultColor = nonselectedTabColor;
				}
				currentState = new ColorStateList(
						new int[][]{stateSelected, stateNonSelected},
						new int[]{
								selectedColor,
								defaultColor
						}
				);
				categoryTitle.setTextColor(currentState);
			}
			categoryView.setTag(category);
			categoryView.setOnClickListener(categoryClickListener);
			categoriesSelector.addView(categoryView);
			// Posted to run after the current pass, so the scroll back to titleScrollPosition
			// applies to the strip once the tabs are added; one runnable is posted per tab, each
			// with the same offset.
			categoriesSelector.post(new Runnable() {
				@Override
				public void run() {
					((HorizontalScrollView) categoriesSelector.getParent()).scrollTo(titleScrollPosition, 0);
				}
			});
		}
	}

	/**
	 * Builds the breadcrumb text by popping the stack, which empties it. The top holds the current
	 * category, so each title is prepended: Root, Movies, Action gives "Action", then "Movies >
	 * Action", then "Root > Movies > Action".
	 */
	private void showCategoryPath(ViewGroup frame, Stack<CommonInfo> path) {
		ViewGroup.LayoutParams categoryParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		String categoryPath = "";
		while (!path.isEmpty()) {
			CommonInfo category = path.pop();
			categoryPath = category.getTitle() + categoryPath;
			// A separator is added only while titles remain, so none precedes the root title.
			if (path.size() != 0) {
				categoryPath = " > " + categoryPath;
			}
		}
		ItvLog.d(TAG, categoryPath);
		TextView categoryPathView = (TextView) LayoutInflater.from(getActivity()).inflate(R.layout.epg_day, frame, false);
		categoryPathView.setSingleLine();
		// Ellipsizing at the start keeps the current category, at the end of the text, visible
		// when the path is too long.
		categoryPathView.setEllipsize(TextUtils.TruncateAt.START);
		categoryPathView.setText(categoryPath);
		categoryPathView.setFocusable(false);
		categoryPathView.setBackgroundResource(R.drawable.category_path_bg);
		categoryPathView.setGravity(Gravity.CENTER);
		if (categoryPathTextColor != -1) {
			categoryPathView.setTextColor(categoryPathTextColor);
		}
		frame.addView(categoryPathView, categoryParams);
	}


	/**
	 * generate the title to be shown. Two modes: while browsing Vod, this
	 * might contain a list of all root categories. While browsing inside a category,
	 * a "breadcrumbs" list is shown, containing the list of current category, parent category
	 * and so on up to the root category.
	 */
	@Override
	public View getTitleView(ViewGroup parent) throws java.lang.InstantiationException {
		// Expects getContentView to have set loadableCategory already; the null checks here only
		// log.
		CommonInfo currentCategory = getParentObject();
		if (currentCategory == null) {
			ItvLog.e(TAG, "null vod root");
		}
		if (loadableCategory == null) {
			ItvLog.e(TAG, "null loader for " + currentCategory.toString());
		}

		ViewGroup vodTitle;
		if (loadableCategory.isRootCategory(currentCategory)) {
			/*
			 * we're at the root level of VOD browsing, here we'll
			 * want to be able to switch between categories at the root
			 * level
			 */
			vodTitle = (ViewGroup) LayoutInflater.from(getActivity()).inflate(R.layout.vod_title, parent, false);
			LinearLayout categoriesSelector = (LinearLayout) vodTitle.findViewById(R.id.vod_categories_holder);
			populateRootCategories(categoriesSelector);
			setSelectedCategory(categoriesSelector);
		} else {
			/*
			 * at some other level. the title bar shows the category breadcrumbs
			 * instead of switching between categories, from the root category
			 * down to the category we're at now.
			 */
			vodTitle = new FrameLayout(parent.getContext());
			vodTitle.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			CommonInfo category = currentCategory;
			Stack<CommonInfo> categoryPath = new Stack<CommonInfo>();
			// Walks up from the current category with the VOD manager, inserting each one at index
			// 0, until the parent is a root. The root is then added at index 0, so index 0 is the
			// root and the top of the stack is the current category.
			do {
				categoryPath.insertElementAt(category, 0);
				category = vodDataManager.getParentForCategory(category);
			} while (!vodDataManager.isRootCategory(category));
			categoryPath.insertElementAt(category, 0);
			ItvLog.d(TAG, "Category path length: " + categoryPath.size());
			showCategoryPath(vodTitle, categoryPath);

			// An empty listener makes the breadcrumb bar clickable, so taps on it are consumed and
			// do nothing.
			vodTitle.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
				}
			});
		}


		return vodTitle;
	}

	/**
	 * Reads the live offset only at root level, where the tab strip exists; at other levels it
	 * returns the last stored value. It also updates the field as a side effect.
	 */
	private int getTitleScrollPosition() {
		boolean currentCategoryIsRoot = vodDataManager.isRootCategory(getParentObject());
		View fragment = getView();
		if (fragment != null && currentCategoryIsRoot) {
			HorizontalScrollView scroll = ((HorizontalScrollView) fragment.findViewById(R.id.vod_categories_selector));
			if (scroll != null) {
				titleScrollPosition = scroll.getScrollX();
			}
		}
		return titleScrollPosition;
	}

	@Override
	public Bundle saveState() {
		// Writes the scroll into the shared static bundle and returns that bundle, not a new one.
		savedContentState.putInt("title_scroll", getTitleScrollPosition());
		return savedContentState;
	}

	/**
	 * Rebinds every gallery row, main and subcategory, without reloading any data.
	 */
	@Override
	public void refresh() {
		View content = getView();
		if (content != null) {
			LinearLayout list = (LinearLayout) content.findViewById(R.id.vod_expanded_galleries);
			int count = list.getChildCount();
			for (int i = 0; i < count; i++) {
				RecyclerView gallery = (RecyclerView) list.getChildAt(i).findViewById(R.id.vod_expanded_single_gallery_gallery);
				if (gallery != null) {
					gallery.getAdapter().notifyDataSetChanged();
				}
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
		FragmentLayout vodFragment = (FragmentLayout) inflater.inflate(R.layout.vod, parent, false);
		/*
		 * set background
		 */
		vodFragment.setBackgroundColor(brandingDataManager.getBackground());
		/*
		 * init resize button
		 */
		vodFragment.findViewById(R.id.vod_size_controller).setOnClickListener(sizeChangeClickListener);
		try {
			// The resize button icon shows the current fullscreen state; if the fragment is
			// detached, the layout's default icon stays.
			if (isFullscreen()) {
				((ImageView) vodFragment.findViewById(R.id.vod_size_controller)).setImageResource(R.drawable.btn_fullscreen_dn);
			} else {
				((ImageView) vodFragment.findViewById(R.id.vod_size_controller)).setImageResource(R.drawable.btn_fullscreen_up);
			}
		} catch (FragmentDetachedException e) {
			ItvLog.e(TAG, e.getMessage());
		}

		presentView(vodFragment);
		return vodFragment;
	}

	@Override
	public Bundle saveSettings() {
		return savedContentState;
	}

	/**
	 * Keeps the given bundle as the shared state, restores the tab strip offset and switches to
	 * the saved category if the VOD manager still knows its URI.
	 */
	@Override
	public void restoreState(Bundle savedState) {
		savedContentState = savedState;
		titleScrollPosition = savedState.getInt("title_scroll");
		String uri = savedState.getString("category_uri");
		try {
			CommonInfo category = vodDataManager.getCategoryByUri(uri);
			if (category != null) {
				showCategory(category);
			}
		} catch (java.lang.InstantiationException e) {
			ItvLog.w(TAG, e.toString());
		}
	}

	@Override
	public ItvFragmentType getType() {
		return ItvFragmentType.VOD;
	}

	/**
	 * Inflates the error view into a gallery row and makes the row visible, since rows for empty
	 * categories may have been hidden.
	 */
	private void showError(final ViewGroup category) throws FragmentDetachedException {
		View commErr = LayoutInflater.from(getMainActivity()).inflate(R.layout.comm_error, category, false);
		category.setVisibility(View.VISIBLE);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
		);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		category.addView(commErr, params);
	}

	/**
	 * Load result handler. Updates from other managers, or updates that arrive while the fragment
	 * has no view, are ignored.
	 */
	@Override
	public void notifyDataChanged(AbsDataManager manager, CommonInfo root, Exception e) {
		View view = getView();
		if (manager == loadableCategory && view != null) {
			LinearLayout categoryLayout = (LinearLayout) view.findViewById(R.id.vod_expanded_galleries);
			if (categoryLayout != null) {
				// Case one: the update is for the category this fragment shows, so the main
				// gallery (child 0) gets content or the error view.
				if (root.equals(getParentObject())) {

					ItvLog.d(TAG, "got update for " + root.getTitle() + " exception " + e);
					if (e == null) {
						try {
							addContentForCategory(categoryLayout, root);
						} catch (Exception e1) {
							ItvLog.e(TAG, e1.toString());
						}
					} else {
						try {
							showError((ViewGroup) categoryLayout.getChildAt(0));
						} catch (FragmentDetachedException e1) {
							e1.printStackTrace();
						}
					}
				} else if (manager == recommendationsDataManager && e == null && !root.equals(recommendationsDataManager.getVodRecommendationsRoot())) {
					if (categoryLayout.getChildCount() > 1) {
						// replace the previous subcategory view, keep the main gallery
						categoryLayout.removeViewAt(1);
					}
					addSubCategory(categoryLayout, root);
				} else {
					// Case three: searches the subcategory rows from index 1 (index 0 is the main
					// gallery, which has no vod_subcategory tag) and updates or marks the row
					// whose tag equals root.
					int galleriesCount = categoryLayout.getChildCount();
					for (int i = 1; i < galleriesCount; i++) {
						RecyclerView gallery = (RecyclerView) categoryLayout.getChildAt(i).findViewById(R.id.vod_expanded_single_gallery_gallery);
						CommonInfo category = (CommonInfo) gallery.getTag(R.id.vod_subcategory);
						if (root.equals(category)) {
							if (e == null) {
								ItvList<CommonInfo> content = loadableCategory.getCategory(root, false);
								setContent(gallery, content);
							} else {
								try {
									showError((ViewGroup) categoryLayout.getChildAt(i));
								} catch (FragmentDetachedException e1) {
									e1.printStackTrace();
								}
							}
						}
					}
				}
			}
		}
	}
}
