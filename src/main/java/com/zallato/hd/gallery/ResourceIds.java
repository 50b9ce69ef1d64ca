/*
 * Holds styleable attribute tables in the shape of Android's R.styleable. Each int array lists the
 * attribute resource ids that one custom view or XML element reads, and each Array_attr constant
 * is that attribute's position in the array. Code passes an array to obtainStyledAttributes and
 * reads the returned TypedArray with the matching constant, so a constant selects a slot by
 * position, not by attribute. An array and its constants must change together, because an index at
 * or past the array length points at nothing.
 */
package com.zallato.hd.gallery;

/**
 * Serves only as the container for AttrIds and declares no members of its own.
 */
public final class ResourceIds {
	/**
	 * Each array is followed by its index constants. The same attribute id can sit at different
	 * positions in different arrays, so an index is valid only with its own array.
	 */
	public static final class AttrIds {
		/**
		 * Eight ids, so the constants that follow run from 0 to 7: maxAppCellCountX reads slot 0
		 * and clingFocusedY reads slot 7.
		 */
		public static final int[] AppsCustomizePagedView = {
			2130771973, 2130771974, 2130771975, 2130771976, 2130771977,
			2130771978, 2130771979, 2130771980
		};
		public static final int AppsCustomizePagedView_maxAppCellCountX = 0;
		public static final int AppsCustomizePagedView_maxAppCellCountY = 1;
		public static final int AppsCustomizePagedView_widgetCellWidthGap = 2;
		public static final int AppsCustomizePagedView_widgetCellHeightGap = 3;
		public static final int AppsCustomizePagedView_widgetCountX = 4;
		public static final int AppsCustomizePagedView_widgetCountY = 5;
		public static final int AppsCustomizePagedView_clingFocusedX = 6;
		public static final int AppsCustomizePagedView_clingFocusedY = 7;
		public static final int[] CellLayout = {
			2130771981, 2130771982, 2130771983, 2130771984, 2130771985
		};
		public static final int CellLayout_cellWidth = 0;
		public static final int CellLayout_cellHeight = 1;
		public static final int CellLayout_widthGap = 2;
		public static final int CellLayout_heightGap = 3;
		public static final int CellLayout_maxGap = 4;
		/**
		 * The two android: attributes come first here, orientation at 0 and background at 1, so
		 * the custom attributes start at slot 2.
		 */
		public static final int[] CirclePageIndicator = {
			16842948, 16842964, 2130771968, 2130771986, 2130771987,
			2130771988, 2130771989, 2130771990, 2130772038
		};

        // android:background
		public static final int CirclePageIndicator_android_background = 1;

        // android:orientation
		public static final int CirclePageIndicator_android_orientation = 0;

		/**
		 * centered reads slot 2, which holds the same id as slot 1 of LinePageIndicator, where
		 * LinePageIndicator_centered is 1.
		 */
		public static final int CirclePageIndicator_centered = 2;
		public static final int CirclePageIndicator_fillColor = 3;
		public static final int CirclePageIndicator_pageColor = 4;
		public static final int CirclePageIndicator_radius = 5;
		public static final int CirclePageIndicator_snap = 6;
		public static final int CirclePageIndicator_strokeColor = 7;
		/**
		 * strokeWidth reads the last slot, 8. The same id is also the last entry of
		 * LinePageIndicator and StrokedTextView, where it is read through indices 6 and 2.
		 */
		public static final int CirclePageIndicator_strokeWidth = 8;
        
		/**
		 * A single-entry array like this has only index 0.
		 */
		public static final int[] Cling = {
			2130771991
		};
		public static final int Cling_drawIdentifier = 0;
        
		/**
		 * These arrays are empty, so a TypedArray obtained with them has no entries and no index
		 * constants exist for them.
		 */
		public static final int[] CustomClingText = {
		};
		public static final int[] CustomClingTitleText = {
		};
        
		public static final int[] DrawableStateProxyView = {
			2130771992
		};
		public static final int DrawableStateProxyView_sourceViewId = 0;
        
		public static final int[] Extra = {
			2130771993, 2130771994
		};
		public static final int Extra_key = 0;
		public static final int Extra_value = 1;
		/**
		 * Eleven ids, with constants covering every slot in array order, from className at 0 to
		 * uri at 10.
		 */
		public static final int[] Favorite = {
			2130771995, 2130771996, 2130771997, 2130771998, 2130771999,
			2130772000, 2130772001, 2130772002, 2130772003, 2130772004,
			2130772005
		};
		public static final int Favorite_className = 0;
		public static final int Favorite_packageName = 1;
		public static final int Favorite_container = 2;
		public static final int Favorite_screen = 3;
		public static final int Favorite_x = 4;
		public static final int Favorite_y = 5;
		public static final int Favorite_spanX = 6;
		public static final int Favorite_spanY = 7;
		public static final int Favorite_icon = 8;
		public static final int Favorite_title = 9;
		public static final int Favorite_uri = 10;
        
		public static final int[] HandleView = {
			2130771969
		};
		public static final int HandleView_direction = 0;
        
		public static final int[] HolographicLinearLayout = {
			2130772006
		};
		public static final int HolographicLinearLayout_sourceImageViewId = 0;
		/**
		 * Hotseat shares its two ids with the last two entries of Workspace. Here cellCountX is 0
		 * and cellCountY is 1, while in Workspace the same attributes sit at 1 and 2 because
		 * defaultScreen takes slot 0.
		 */
		public static final int[] Hotseat = {
			2130772067, 2130772068
		};
		public static final int Hotseat_cellCountX = 0;
		public static final int Hotseat_cellCountY = 1;
		public static final int[] LinePageIndicator = {
			16842964, 2130771968, 2130771970, 2130771972, 2130772007,
			2130772008, 2130772038
		};

        // android:background
		public static final int LinePageIndicator_android_background = 0;

		public static final int LinePageIndicator_centered = 1;
		/**
		 * These constants are declared out of array order, which does not matter because only the
		 * values count: gapWidth reads slot 5 and lineWidth reads slot 4.
		 */
		public static final int LinePageIndicator_gapWidth = 5;
		public static final int LinePageIndicator_lineWidth = 4;
		/**
		 * selectedColor reads slot 2 here, slot 3 in TitlePageIndicator and slot 1 in
		 * UnderlinePageIndicator, and all three slots hold the same id.
		 */
		public static final int LinePageIndicator_selectedColor = 2;
		public static final int LinePageIndicator_strokeWidth = 6;
		public static final int LinePageIndicator_unselectedColor = 3;
		public static final int[] MotaUpdate = {
			2130772009, 2130772010, 2130772011, 2130772012
		};
		public static final int MotaUpdate_oldPackageName = 0;
		public static final int MotaUpdate_oldClassName = 1;
		public static final int MotaUpdate_newPackageName = 2;
		public static final int MotaUpdate_newClassName = 3;
		/**
		 * Nine layout attributes: the four padding constants run from 2 to 5, so pageSpacing sits
		 * at 6 and the two scroll indicator paddings at 7 and 8.
		 */
		public static final int[] PagedView = {
			2130772013, 2130772014, 2130772015, 2130772016, 2130772017,
			2130772018, 2130772019, 2130772020, 2130772021
		};
		public static final int PagedView_pageLayoutWidthGap = 0;
		public static final int PagedView_pageLayoutHeightGap = 1;
		public static final int PagedView_pageLayoutPaddingTop = 2;
		public static final int PagedView_pageLayoutPaddingBottom = 3;
		public static final int PagedView_pageLayoutPaddingLeft = 4;
		public static final int PagedView_pageLayoutPaddingRight = 5;
		public static final int PagedView_pageSpacing = 6;
		public static final int PagedView_scrollIndicatorPaddingLeft = 7;
		public static final int PagedView_scrollIndicatorPaddingRight = 8;
		/**
		 * scaleType is the only android: attribute in this array and comes first, so the riv_
		 * attributes run from 1 to 8.
		 */
		public static final int[] RoundedImageView = {
			16843037, 2130772022, 2130772023, 2130772024, 2130772025,
			2130772026, 2130772027, 2130772028, 2130772029
		};

        // android:scaleType
		public static final int RoundedImageView_android_scaleType = 0;

		public static final int RoundedImageView_riv_corner_radius = 1;
		public static final int RoundedImageView_riv_border_width = 2;
		public static final int RoundedImageView_riv_border_color = 3;
		public static final int RoundedImageView_riv_mutate_background = 4;
		public static final int RoundedImageView_riv_oval = 5;
		public static final int RoundedImageView_riv_tile_mode = 6;
		public static final int RoundedImageView_riv_tile_mode_x = 7;
		public static final int RoundedImageView_riv_tile_mode_y = 8;
		/**
		 * Six ids for six constants, from scenePos at 0 through sceneWallpaper at 5.
		 */
		public static final int[] Scene = {
			2130772030, 2130772031, 2130772032, 2130772033, 2130772034,
			2130772035
};
		public static final int Scene_scenePos = 0;
		public static final int Scene_sceneNameResId = 1;
		public static final int Scene_sceneTitleResId = 2;
		public static final int Scene_previewResId = 3;
		public static final int Scene_workspaceResId = 4;
		public static final int Scene_sceneWallpaper = 5;
		public static final int[] StrokedTextView = {
			2130772036, 2130772037, 2130772038
		};
		public static final int StrokedTextView_strokeColor = 0;
		public static final int StrokedTextView_strokeTextColor = 1;
		public static final int StrokedTextView_strokeWidth = 2;
		/**
		 * Fifteen ids: the three android: attributes fill slots 0 to 2, and the custom ones follow
		 * from selectedColor at 3 to topPadding at 14.
		 */
		public static final int[] TitlePageIndicator = {
			16842901, 16842904, 16842964, 2130771970, 2130772039,
			2130772040, 2130772041, 2130772042, 2130772043, 2130772044,
			2130772045, 2130772046, 2130772047, 2130772048, 2130772049
		};

        // android:textSize
		public static final int TitlePageIndicator_android_textSize = 0;

        // android:textColor
		public static final int TitlePageIndicator_android_textColor = 1;

        // android:background
		public static final int TitlePageIndicator_android_background = 2;

		public static final int TitlePageIndicator_selectedColor = 3;
		public static final int TitlePageIndicator_clipPadding = 4;
		public static final int TitlePageIndicator_footerColor = 5;
		public static final int TitlePageIndicator_footerLineHeight = 6;
		public static final int TitlePageIndicator_footerIndicatorStyle = 7;
		public static final int TitlePageIndicator_footerIndicatorHeight = 8;
		public static final int TitlePageIndicator_footerIndicatorUnderlinePadding = 9;
		public static final int TitlePageIndicator_footerPadding = 10;
		public static final int TitlePageIndicator_linePosition = 11;
		public static final int TitlePageIndicator_selectedBold = 12;
		public static final int TitlePageIndicator_titlePadding = 13;
		public static final int TitlePageIndicator_topPadding = 14;
		/**
		 * Three ids, read as name, class and order at slots 0, 1 and 2.
		 */
		public static final int[] TopPackage = {
			2130772050, 2130772051, 2130772052
		};
		public static final int TopPackage_topPackageName = 0;
		public static final int TopPackage_topClassName = 1;
		public static final int TopPackage_topOrder = 2;
		/**
		 * Five ids: background is slot 0 and selectedColor slot 1, while fades, fadeDelay and
		 * fadeLength, declared below out of order, take slots 2, 3 and 4.
		 */
		public static final int[] UnderlinePageIndicator = {
			16842964, 2130771970, 2130772053, 2130772054, 2130772055
		};
		public static final int UnderlinePageIndicator_fadeDelay = 3;
		public static final int UnderlinePageIndicator_fadeLength = 4;
		public static final int UnderlinePageIndicator_fades = 2;

		public static final int UnderlinePageIndicator_selectedColor = 1;

		public static final int UnderlinePageIndicator_android_background = 0;

		/**
		 * Four ids, indexed 0 to 3 in the order the constants are declared.
		 */
		public static final int[] UnreadShortcut = {
			2130772056, 2130772057, 2130772058, 2130772059
		};
		public static final int UnreadShortcut_unreadPackageName = 0;
		public static final int UnreadShortcut_unreadClassName = 1;
		public static final int UnreadShortcut_unreadKey = 2;
		public static final int UnreadShortcut_unreadType = 3;

		/**
		 * Six style attributes, one per indicator kind, at slots 0 to 5.
		 */
		public static final int[] ViewPagerIndicator = {
			2130772060, 2130772061, 2130772062, 2130772063, 2130772064,
			2130772065
		};
		public static final int ViewPagerIndicator_vpiCirclePageIndicatorStyle = 0;
		public static final int ViewPagerIndicator_vpiIconPageIndicatorStyle = 1;
		public static final int ViewPagerIndicator_vpiLinePageIndicatorStyle = 2;
		public static final int ViewPagerIndicator_vpiTitlePageIndicatorStyle = 3;
		public static final int ViewPagerIndicator_vpiTabPageIndicatorStyle = 4;
		public static final int ViewPagerIndicator_vpiUnderlinePageIndicatorStyle = 5;

		/**
		 * Three ids: defaultScreen reads slot 0, and the two cell counts shared with Hotseat read
		 * slots 1 and 2.
		 */
		public static final int[] Workspace = {
			2130772066, 2130772067, 2130772068
		};
		public static final int Workspace_defaultScreen = 0;
		public static final int Workspace_cellCountX = 1;
		public static final int Workspace_cellCountY = 2;
	}
}
