/*
 * Builds a popup of twelve category tiles in three rows and turns a tap on a tile into opening
 * that category's level screen. createView inflates the layout, looks up each tile's container,
 * icon and label, sizes them through the activity's scaling helpers, and registers this object as
 * the click listener of every container. onClick maps the tapped container's id to a fixed
 * category name and finds that name in the adapter's room list with indexOfCategory. When the name
 * is found, it marks the room loaded and opens its level screen. Clicks can only arrive after
 * createView, because that is where the listeners are attached.
 */
package com.garnera.part;

import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garnera.wordsearchgame.LevelListAdapter;
import com.garnera.wordsearchgame.R;
import com.garnera.wordsearchgame.WordSearchBaseActivity;

import app.core.AppConfig;

/**
 * One instance is the single click listener for all twelve tile containers, so one switch in
 * onClick handles every tile.
 */
public class CategoryPopup implements View.OnClickListener {
	/**
	 * Host activity; it supplies the scaling helpers, the stored user progress, the sound session
	 * and the level screen navigation used below.
	 */
	private WordSearchBaseActivity activity = null;
	/**
	 * Adapter whose rooms list is searched by name and whose markRoomLoaded is called before a
	 * level screen opens.
	 */
	private LevelListAdapter categories = null;
	/**
	 * Root of the inflated popup; it is replaced each time createView runs.
	 */
	private View rootView = null;

	/**
	 * These public view references stay null until createView fills them. After that they point at
	 * the views from the latest inflation.
	 */
	public LinearLayout mainLayout = null;
	/**
	 * Row containers only get padding; the tiles inside them are sized separately.
	 */
	public LinearLayout row1Layout = null;
	public LinearLayout row2Layout = null;
	public LinearLayout row3Layout = null;
	public LinearLayout barDrinksLayout = null;
	public LinearLayout hollywoodLayout = null;
	public LinearLayout babiesLayout = null;
	public LinearLayout animalLayout = null;
	public LinearLayout jewelryLayout = null;
	public LinearLayout scienceLayout = null;
	public LinearLayout tvShowLayout = null;
	public LinearLayout fruitsLayout = null;
	public LinearLayout oceanLayout = null;
	public LinearLayout placesLayout = null;
	public LinearLayout clothesLayout = null;
	public LinearLayout workplaceLayout = null;

	public ImageView barDrinksIcon = null;
	public ImageView hollywoodIcon = null;
	public ImageView babiesIcon = null;
	public ImageView animalIcon = null;
	public ImageView jewelryIcon = null;
	public ImageView scienceIcon = null;
	public ImageView tvShowIcon = null;
	public ImageView fruitsIcon = null;
	public ImageView oceanIcon = null;
	public ImageView placesIcon = null;
	public ImageView clothesIcon = null;
	public ImageView workplaceIcon = null;

	public TextView barDrinksLabel = null;
	public TextView hollywoodLabel = null;
	public TextView babiesLabel = null;
	public TextView animalLabel = null;
	public TextView jewelryLabel = null;
	public TextView scienceLabel = null;
	public TextView tvShowLabel = null;
	public TextView fruitsLabel = null;
	public TextView oceanLabel = null;
	public TextView placesLabel = null;
	public TextView clothesLabel = null;
	public TextView workplaceLabel = null;

	/**
	 * Only stores references; no view exists until createView is called. The adapter argument
	 * becomes the categories field.
	 */
	public CategoryPopup(WordSearchBaseActivity activity, LevelListAdapter room) {
		this.activity = activity;
		this.categories = room;
	}

	/**
	 * Scans rooms in list order and returns the first index whose name equals categoryName
	 * ignoring case. It returns -1 when no name matches or the list is empty. Example: with rooms
	 * named "Babies", "science", "Science", a call for "Science" returns 1, because the
	 * case-insensitive match on "science" comes first.
	 */
	private int indexOfCategory(String categoryName) {
		for (int i = 0; i < categories.rooms.size(); i++) {
			if (categories.rooms.get(i).name.equalsIgnoreCase(categoryName))
				return i;
		}
		return -1;
	}

	/**
	 * Inflates a fresh layout with no parent and returns it for the caller to place. Calling it
	 * again builds new views and repoints every field at them, so sizes and listeners are set on
	 * the newest copy only.
	 */
	public View createView() {
		rootView = View.inflate(activity, R.layout.child_room_popular, null);
		mainLayout = (LinearLayout) rootView.findViewById(R.id.llMain);
		// Adds only vertical padding, 2 scaled units at top and bottom; each row below gets the
		// same.
		mainLayout.setPadding(0, activity.scaleWidth(2), 0, activity.scaleWidth(2));

		row1Layout = (LinearLayout) rootView.findViewById(R.id.llRow1);
		row1Layout.setPadding(0, activity.scaleWidth(2), 0, activity.scaleWidth(2));

		row2Layout = (LinearLayout) rootView.findViewById(R.id.llRow2);
		row2Layout.setPadding(0, activity.scaleWidth(2), 0, activity.scaleWidth(2));

		row3Layout = (LinearLayout) rootView.findViewById(R.id.llRow3);
		row3Layout.setPadding(0, activity.scaleWidth(2), 0, activity.scaleWidth(2));

		// Every id looked up here must exist in child_room_popular, because each result is
		// dereferenced further down without a null check.
		barDrinksLayout = (LinearLayout) rootView.findViewById(R.id.llBarDrinks);
		hollywoodLayout = (LinearLayout) rootView.findViewById(R.id.llHollywood);
		babiesLayout = (LinearLayout) rootView.findViewById(R.id.llBabies);
		animalLayout = (LinearLayout) rootView.findViewById(R.id.llAnimal);
		jewelryLayout = (LinearLayout) rootView.findViewById(R.id.llJewelry);
		scienceLayout = (LinearLayout) rootView.findViewById(R.id.llScience);
		tvShowLayout = (LinearLayout) rootView.findViewById(R.id.llTvShow);
		fruitsLayout = (LinearLayout) rootView.findViewById(R.id.llFruits);
		oceanLayout = (LinearLayout) rootView.findViewById(R.id.llOcean);
		placesLayout = (LinearLayout) rootView.findViewById(R.id.llPlaces);
		clothesLayout = (LinearLayout) rootView.findViewById(R.id.llClothes);
		workplaceLayout = (LinearLayout) rootView.findViewById(R.id.llWorkplace);

		barDrinksIcon = (ImageView) rootView.findViewById(R.id.ivBarDrinks);
		hollywoodIcon = (ImageView) rootView.findViewById(R.id.ivHollywood);
		babiesIcon = (ImageView) rootView.findViewById(R.id.ivBabies);
		animalIcon = (ImageView) rootView.findViewById(R.id.ivAnimal);
		jewelryIcon = (ImageView) rootView.findViewById(R.id.ivJewelry);
		scienceIcon = (ImageView) rootView.findViewById(R.id.ivScience);
		tvShowIcon = (ImageView) rootView.findViewById(R.id.ivTvShow);
		fruitsIcon = (ImageView) rootView.findViewById(R.id.ivFruits);
		oceanIcon = (ImageView) rootView.findViewById(R.id.ivOcean);
		placesIcon = (ImageView) rootView.findViewById(R.id.ivPlaces);
		clothesIcon = (ImageView) rootView.findViewById(R.id.ivClothes);
		workplaceIcon = (ImageView) rootView.findViewById(R.id.ivWorkplace);

		barDrinksLabel = (TextView) rootView.findViewById(R.id.tvBarDrinks);
		hollywoodLabel = (TextView) rootView.findViewById(R.id.tvHollywood);
		babiesLabel = (TextView) rootView.findViewById(R.id.tvBabies);
		animalLabel = (TextView) rootView.findViewById(R.id.tvAnimal);
		jewelryLabel = (TextView) rootView.findViewById(R.id.tvJewelry);
		scienceLabel = (TextView) rootView.findViewById(R.id.tvScience);
		tvShowLabel = (TextView) rootView.findViewById(R.id.tvTvShow);
		fruitsLabel = (TextView) rootView.findViewById(R.id.tvFruits);
		oceanLabel = (TextView) rootView.findViewById(R.id.tvOcean);
		placesLabel = (TextView) rootView.findViewById(R.id.tvPlaces);
		clothesLabel = (TextView) rootView.findViewById(R.id.tvClothes);
		workplaceLabel = (TextView) rootView.findViewById(R.id.tvWorkplace);

		// One params object, 75 scaled units square, is handed to all twelve tile containers, so
		// they all hold the same instance.
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(activity.scaleWidth(75),
				activity.scaleWidth(75));
		barDrinksLayout.setLayoutParams(layoutParams);
		hollywoodLayout.setLayoutParams(layoutParams);
		babiesLayout.setLayoutParams(layoutParams);
		animalLayout.setLayoutParams(layoutParams);
		jewelryLayout.setLayoutParams(layoutParams);
		scienceLayout.setLayoutParams(layoutParams);
		tvShowLayout.setLayoutParams(layoutParams);
		fruitsLayout.setLayoutParams(layoutParams);
		oceanLayout.setLayoutParams(layoutParams);
		placesLayout.setLayoutParams(layoutParams);
		clothesLayout.setLayoutParams(layoutParams);
		workplaceLayout.setLayoutParams(layoutParams);

		// Adds 2 scaled units of left and right margin to that same params object and sets it
		// again on six of the tiles.
		layoutParams.setMargins(activity.scaleWidth(2), 0, activity.scaleWidth(2), 0);
		hollywoodLayout.setLayoutParams(layoutParams);
		babiesLayout.setLayoutParams(layoutParams);
		scienceLayout.setLayoutParams(layoutParams);
		tvShowLayout.setLayoutParams(layoutParams);
		placesLayout.setLayoutParams(layoutParams);
		clothesLayout.setLayoutParams(layoutParams);

		// Icons share a separate params object: 50 scaled units square, with a 2-unit bottom
		// margin between each icon and its label.
		LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(activity.scaleWidth(50),
				activity.scaleWidth(50));
		imageParams.setMargins(0, 0, 0, activity.scaleWidth(2));
		barDrinksIcon.setLayoutParams(imageParams);
		hollywoodIcon.setLayoutParams(imageParams);
		babiesIcon.setLayoutParams(imageParams);
		animalIcon.setLayoutParams(imageParams);
		jewelryIcon.setLayoutParams(imageParams);
		scienceIcon.setLayoutParams(imageParams);
		tvShowIcon.setLayoutParams(imageParams);
		fruitsIcon.setLayoutParams(imageParams);
		oceanIcon.setLayoutParams(imageParams);
		placesIcon.setLayoutParams(imageParams);
		clothesIcon.setLayoutParams(imageParams);
		workplaceIcon.setLayoutParams(imageParams);

		// COMPLEX_UNIT_PX tells setTextSize that the value is already in pixels, so the activity's
		// scaled size is used without another density conversion.
		barDrinksLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.scaleTextSize(10));
		hollywoodLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.scaleTextSize(10));
		babiesLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.scaleTextSize(10));
		animalLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.scaleTextSize(10));
		jewelryLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.scaleTextSize(10));
		scienceLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.scaleTextSize(10));
		tvShowLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.scaleTextSize(10));
		fruitsLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.scaleTextSize(10));
		oceanLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.scaleTextSize(10));
		placesLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.scaleTextSize(10));
		clothesLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.scaleTextSize(10));
		workplaceLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.scaleTextSize(10));

		// Every label gets the same mid grey, 0x77 in each channel.
		barDrinksLabel.setTextColor(Color.rgb(0x77, 0x77, 0x77));
		hollywoodLabel.setTextColor(Color.rgb(0x77, 0x77, 0x77));
		babiesLabel.setTextColor(Color.rgb(0x77, 0x77, 0x77));
		animalLabel.setTextColor(Color.rgb(0x77, 0x77, 0x77));
		jewelryLabel.setTextColor(Color.rgb(0x77, 0x77, 0x77));
		scienceLabel.setTextColor(Color.rgb(0x77, 0x77, 0x77));
		tvShowLabel.setTextColor(Color.rgb(0x77, 0x77, 0x77));
		fruitsLabel.setTextColor(Color.rgb(0x77, 0x77, 0x77));
		oceanLabel.setTextColor(Color.rgb(0x77, 0x77, 0x77));
		placesLabel.setTextColor(Color.rgb(0x77, 0x77, 0x77));
		clothesLabel.setTextColor(Color.rgb(0x77, 0x77, 0x77));
		workplaceLabel.setTextColor(Color.rgb(0x77, 0x77, 0x77));

		// The typeface comes from stored user progress only when that progress exists; otherwise
		// the labels keep the typeface from the layout.
		if (activity.appStorage.getUserProgress() != null) {
			barDrinksLabel.setTypeface(activity.appStorage.getUserProgress().typeface);
			hollywoodLabel.setTypeface(activity.appStorage.getUserProgress().typeface);
			babiesLabel.setTypeface(activity.appStorage.getUserProgress().typeface);
			animalLabel.setTypeface(activity.appStorage.getUserProgress().typeface);
			jewelryLabel.setTypeface(activity.appStorage.getUserProgress().typeface);
			scienceLabel.setTypeface(activity.appStorage.getUserProgress().typeface);
			tvShowLabel.setTypeface(activity.appStorage.getUserProgress().typeface);
			fruitsLabel.setTypeface(activity.appStorage.getUserProgress().typeface);
			oceanLabel.setTypeface(activity.appStorage.getUserProgress().typeface);
			placesLabel.setTypeface(activity.appStorage.getUserProgress().typeface);
			clothesLabel.setTypeface(activity.appStorage.getUserProgress().typeface);
			workplaceLabel.setTypeface(activity.appStorage.getUserProgress().typeface);
		}

		// Listeners go on the containers, not on the icons or labels, so onClick receives a
		// container id.
		barDrinksLayout.setOnClickListener(this);
		hollywoodLayout.setOnClickListener(this);
		babiesLayout.setOnClickListener(this);
		animalLayout.setOnClickListener(this);
		jewelryLayout.setOnClickListener(this);
		scienceLayout.setOnClickListener(this);
		tvShowLayout.setOnClickListener(this);
		fruitsLayout.setOnClickListener(this);
		oceanLayout.setOnClickListener(this);
		placesLayout.setOnClickListener(this);
		clothesLayout.setOnClickListener(this);
		workplaceLayout.setOnClickListener(this);

		return rootView;
	}

	/**
	 * Each known tile runs the same steps: play the click sound, look up its name, and only on a
	 * match mark the room loaded and open the level screen.
	 */
	@Override
	public void onClick(View v) {
		// Every case plays the click first, even when the category is then not found.
		int index = -1;
		switch (v.getId()) {
			// Each tile maps to a fixed category name that must match a room name, ignoring case.
			// If a category is renamed in the data, its tile only plays the click. Tile ids and
			// names differ, e.g. llBarDrinks is "Drink Items" and llPlaces is "Cities Around The
			// World".
			case R.id.llAnimal:
				activity.session.playSound(AppConfig.clickSound);
				index = indexOfCategory("Animal Kingdom");
				if (index != -1) {
					// The adapter is updated before navigation, and both calls receive the same
					// position in rooms.
					categories.markRoomLoaded(index);
					// The second argument is 0 for every tile.
					activity.openLevelScreen(index, 0);
				}
				break;
			case R.id.llBabies:
				activity.session.playSound(AppConfig.clickSound);
				index = indexOfCategory("Babies");
				if (index != -1) {
					categories.markRoomLoaded(index);
					activity.openLevelScreen(index, 0);
				}
				break;
			case R.id.llBarDrinks:
				activity.session.playSound(AppConfig.clickSound);
				index = indexOfCategory("Drink Items");
				if (index != -1) {
					categories.markRoomLoaded(index);
					activity.openLevelScreen(index, 0);
				}
				break;
			case R.id.llClothes:
				activity.session.playSound(AppConfig.clickSound);
				index = indexOfCategory("Clothes & Accessories");
				if (index != -1) {
					categories.markRoomLoaded(index);
					activity.openLevelScreen(index, 0);
				}
				break;
			case R.id.llFruits:
				activity.session.playSound(AppConfig.clickSound);
				index = indexOfCategory("Vegetables & Fruits");
				if (index != -1) {
					categories.markRoomLoaded(index);
					activity.openLevelScreen(index, 0);
				}
				break;
			case R.id.llHollywood:
				activity.session.playSound(AppConfig.clickSound);
				index = indexOfCategory("Hollywood Movies");
				if (index != -1) {
					categories.markRoomLoaded(index);
					activity.openLevelScreen(index, 0);
				}
				break;
			case R.id.llJewelry:
				activity.session.playSound(AppConfig.clickSound);
				index = indexOfCategory("Jewelry");
				if (index != -1) {
					categories.markRoomLoaded(index);
					activity.openLevelScreen(index, 0);
				}
				break;
			case R.id.llOcean:
				activity.session.playSound(AppConfig.clickSound);
				index = indexOfCategory("Ocean & Navy");
				if (index != -1) {
					categories.markRoomLoaded(index);
					activity.openLevelScreen(index, 0);
				}
				break;
			case R.id.llPlaces:
				activity.session.playSound(AppConfig.clickSound);
				index = indexOfCategory("Cities Around The World");
				if (index != -1) {
					categories.markRoomLoaded(index);
					activity.openLevelScreen(index, 0);
				}
				break;
			case R.id.llScience:
				activity.session.playSound(AppConfig.clickSound);
				index = indexOfCategory("Science");
				if (index != -1) {
					categories.markRoomLoaded(index);
					activity.openLevelScreen(index, 0);
				}
				break;
			case R.id.llTvShow:
				activity.session.playSound(AppConfig.clickSound);
				index = indexOfCategory("TV Shows");
				if (index != -1) {
					categories.markRoomLoaded(index);
					activity.openLevelScreen(index, 0);
				}
				break;
			case R.id.llWorkplace:
				activity.session.playSound(AppConfig.clickSound);
				index = indexOfCategory("Office & Business");
				if (index != -1) {
					categories.markRoomLoaded(index);
					activity.openLevelScreen(index, 0);
				}
				break;
			// A view with any other id gets no sound and no navigation.
			default:
				break;
		}
	}
}
