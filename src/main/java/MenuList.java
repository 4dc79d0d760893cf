/*
 * Keeps a fixed number of menu item slots (type, label, icons, id, state) and lays them out,
 * scrolls them and paints them on a MIDP Graphics, in one of two modes: uniform one-line rows
 * where focus moves item by item, or word-wrapped text scrolled line by line. A caller runs init,
 * then applyStyle, setTitle and setItem as needed, then layout or layoutAt, which measures every
 * item and turns each raw label into stored text lines. Each frame, onInput records at most one
 * pending event, advance moves scrolling and the marquees and hands that event back, and paint
 * draws the result. The title and the focused item share one set of marquee scratch fields, which
 * advance copies in and out around each scrollMarquee call.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static fonts and the scroll arrow image are read by init and paint, so they need values before a
 * list is built or shows arrows.
 */
public final class MenuList {
	/**
	 * How to lay out and paint:<br>
	 * 0. uniform cell heights, one line per item<br>
	 * 1. word-wrapped text details<br>
	 */
	private int layoutMode;
	
	/**
	 * Icon used to paint scroll arrow
	 */
	static Image scrollArrow;
	/**
	 * Space reserved above the list for the up scroll arrow
	 */
	static int topMargin;
	/**
	 * Space reserved below the list for the down scroll arrow
	 */
	static int bottomMargin;
	
	/**
	 * Cache the screen width & height for full width lists
	 */
	private int screenWidth;
	/**
	 * Cached by init; layout subtracts statusBarHeight from it to find the lowest usable pixel
	 * row.
	 */
	private int screenHeight;
	
	/**
	 * Filled from MainCanvas.getRowHeight and treated as a strip at the bottom of the screen that
	 * the list never covers.
	 */
	private int statusBarHeight;
	
	/**
	 * Draw options
	 */
	private int anchorX;
	/**
	 * Set by layoutAt; layout reads the value held at the time it runs to find the list's bottom
	 * edge.
	 */
	private int anchorY;
	/**
	 * Size after layout has taken 8 pixels off each dimension for an inner border, when that style
	 * is on.
	 */
	private int width;
	private int height;
	
	/**
	 * Bit 1 centres the title horizontally within its available width.
	 */
	private int titleAlign;
	
	/**
	 * Layout values computed by layout()
	 */
	private int titleHeight;
	/**
	 * Includes 8 pixels of padding; the marquee treats titleTextWidth - 8 as the visible text
	 * width.
	 */
	private int titleTextWidth;
	/**
	 * Title icon width plus an 8 pixel gap, or 0 without an icon.
	 */
	private int titleIconWidth;
	private int titleLeftPad;
	private int contentLeft;
	/**
	 * Offset from the list origin to the first item; layout adds the title, padding, arrow margin
	 * and any centring gap.
	 */
	private int contentTop;
	private int contentWidth;
	/**
	 * Height of the area items are drawn into; in mode 1 it is a whole number of text line steps.
	 */
	private int viewHeight;
	/**
	 * Bottom of the last item, so scrolling runs from 0 to contentHeight - viewHeight.
	 */
	private int contentHeight;
	
	/**
	 * Bit 1 centres items horizontally; bit 2 centres the whole list vertically when it is shorter
	 * than the view.
	 */
	private int itemAlign;
	
	private int visibleItemCount;
	/**
	 * Mode 0: shared cell height; mode 1: one text line step, textLineHeight + 4.
	 */
	private int rowHeight;
	
	/**
	 * Marquee state of the focused item; setFocus resets it whenever focus moves.
	 */
	private int itemScrollOffset;
	private int itemScrollDirection;
	private int itemScrollTimer;
	
	/**
	 * Default fonts for new lists
	 */
	static BitmapFont defaultTitleFont;
	static BitmapFont defaultTextFont;
	static BitmapFont defaultLabelFont;

	/**
	 * Instance font data
	 */
	private BitmapFont titleFont;
	/**
	 * Cached from the font so layout and paint need not query it again.
	 */
	private int titleLineHeight;
	private BitmapFont textFont;
	private int textLineHeight;
	private BitmapFont labelFont;
	private int labelLineHeight;
	
	/**
	 * Word-wrap font
	 */
	private static BitmapFont wrapFont;

  /**
   * Item graphics options
   */
	private boolean hasOuterFrame;
	/**
	 * Shrinks the layout by 8 pixels each way, shifts painting by 4, draws nested rectangles and
	 * drops padding to 1.
	 */
	private boolean hasInnerBorder;
	/**
	 * When true the title spans the whole screen width from the screen's top-left corner rather
	 * than the list's box.
	 */
	private boolean isTitleFullWidth;
	/**
	 * When true a gradient box is painted behind the title and the content frame starts below it.
	 */
	private boolean hasTitleSeparator;
	/**
	 * Start colour of the content gradient and the colour of one inner border ring.
	 */
	private int highlightColor;
	private int highlightBorderColor;
	private int frameLightColor;
	private int frameDarkColor;
	/**
	 * Fill colour behind the focused row in mode 0.
	 */
	private int selectionColor;
	/**
	 * When true layout reserves arrow space even if everything fits, as long as at least three
	 * rows fit.
	 */
	private boolean showScrollBar;
	private int paddingX;
	private int paddingY;
	
	/**
	 * Scroll options
	 */
	private int scrollState;
	/**
	 * Pixels the content is scrolled up; kept between 0 and contentHeight - viewHeight.
	 */
	private int scrollOffset;
	/**
	 * Milliseconds of held-key time not yet turned into whole pixels of scrolling.
	 */
	private int scrollRemainder;

	/**
	 * List of items
	 */
	int itemCount;
	/**
	 * The event ready to be output
	 */
	private boolean hasPendingEvent;
	/**
	 * Index 0 holds the event kind (0 for a key, 1 for an item), index 1 the key code or item id;
	 * advance hands back this same array each time.
	 */
	private final int[] pendingEvent = new int[2];
	/**
	 * Soft key codes for select and back, -1 when unset
	 */
	final int[] softKeyCodes = new int[2];
	
	/**
	 * Title marquee state
	 */
	private int titleScrollOffset;
	/**
	 * 1 moves the title text forward, 0 moves it back.
	 */
	private int titleScrollDirection;
	private int titleScrollTimer;
	
	/**
	 * Title options
	 */
	private boolean hasTitle;
	/**
	 * Raw title from setTitle; layout moves it into titleLines and sets it to null.
	 */
	private String titleText;
	private String[] titleLines;
	private Image titleIconImage;
	
	/**
	 * List arrays
	 */
	private int[] itemTypes;// type of each item
	/**
	 * Four ints per item: x, y, width and height, at index i << 2 onward.
	 */
	private int[] itemLayout;
	/**
	 * Mode 1 only: how many text lines sit beside the item's icon and are indented by it.
	 */
	private int[] itemRowSpans;
	/**
	 * Text column width per item, including 8 pixels of padding.
	 */
	private int[] itemContentWidths;
	/**
	 * Icon column width per item; in mode 0 every item gets the widest icon.
	 */
	private int[] itemLeadWidths;
	/**
	 * Icons indexed by set: 0 normal, 1 focused, 2 when the state is not 0, 3 for option items at
	 * selection 0.
	 */
	private Image[][] itemImages;
	/**
	 * Raw labels from setItem; layout moves them into itemTextLines and sets them to null.
	 */
	private String[] itemTexts;
	private String[][] itemTextLines;
	/**
	 * -1 when no item can take focus.
	 */
	int focusedIndex;
	/**
	 * A state of 1 blocks activation and hides the select soft key for that item.
	 */
	private int[] itemStates;
	/**
	 * Reported in pendingEvent[1] when an item event fires.
	 */
	private int[] itemIds;
	
	/**
	 * Scroll arrow positions
	 */
	private int arrowX;
	/**
	 * Arrow centres relative to the list origin, placed in the middle of the top and bottom
	 * margins.
	 */
	private int upArrowY;
	private int downArrowY;
	/**
	 * 0 just after a scroll key press, 1 once advance has scrolled, 2 if the key was released
	 * before that first step.
	 */
	private int keyHoldState;
	/**
	 * Marquee options
	 */
	private int marqueeOffset;
	/**
	 * Scratch copy used by scrollMarquee for whichever text is being scrolled.
	 */
	private int marqueeDirection;
	private int marqueeTimer;
	
	/**
	 * Type 5: widest badge image + 8; type 4: width of the bar graph.
	 */
	private int[] itemBadgeWidths;
	private int[] itemBadgeTextWidths;
	/**
	 * Current option per item, for types 4 and 5; these option arrays are not allocated by init.
	 */
	int[] itemSelections;
	int[] itemOptionCounts;
	String[][] itemBadgeTexts;
	Image[][] itemBadgeImages;
	
	/**
	 * Flags
	 */
	private boolean keepScroll;

	/**
	 * Sizes every per-item array to aItemCount and marks each slot empty; item text, icons and
	 * titles come later. Both soft keys start unset, fonts come from the static defaults when set,
	 * style 2 is applied, and the screen size is cached for layout.
	 */
	public final void init(int aLayoutMode, int aItemCount, int anItemAlign) {
		layoutMode = aLayoutMode;
		focusedIndex = -1;
		scrollOffset = 0;
		scrollState = 0;
		itemAlign = anItemAlign;
		scrollRemainder = 0;
		titleAlign = anItemAlign;
		itemTypes = new int[aItemCount];
		
		int i = 0;
		while (i < aItemCount) {
			// -1 marks an empty slot: isSelectable rejects it and setItem only clears slots that
			// differ from it.
			itemTypes[i] = -1;
			i++;
		}

		itemTexts = new String[aItemCount];
		itemTextLines = new String[aItemCount][];
		itemIds = new int[aItemCount];
		itemStates = new int[aItemCount];
		itemImages = new Image[aItemCount][];
		itemCount = aItemCount;
		titleScrollDirection = 1;
		hasTitle = false;
		itemScrollDirection = 1;

		// -1 means no soft key, so resetScroll skips registering it.
		softKeyCodes[0] = -1;
		softKeyCodes[1] = -1;

		BitmapFont title = defaultTitleFont;
		BitmapFont text = defaultTextFont;
		BitmapFont label = defaultLabelFont;

		MenuList ml = this;
		if (title != null) {
			ml.titleFont = title;
			ml.titleLineHeight = title.getLineHeight();
		}

		if (text != null) {
			ml.textFont = text;
			ml.textLineHeight = text.getLineHeight();
		}

		if (label != null) {
			ml.labelFont = label;
			ml.labelLineHeight = label.getLineHeight();
		}
  	
		// Style 2 does not set the highlight or frame colours, so they keep their defaults.
		applyStyle(2);
		
		this.screenWidth = MainCanvas.getScreenWidth();
		this.screenHeight = MainCanvas.getScreenHeight();
		this.statusBarHeight = MainCanvas.getRowHeight();
	}
	
	/**
	 * Sets the frame, title and colour flags for styles 1 to 5; any other number leaves them as
	 * they are. Padding is recomputed in every case from hasInnerBorder, so it has to run before
	 * layout to affect measurements.
	 */
	public final void applyStyle(int nVisualStyle) {
		switch (nVisualStyle) {
			case 1:
				hasOuterFrame = true;
				highlightColor = 7587105;
				highlightBorderColor = 7587105;
				isTitleFullWidth = false;
				hasTitleSeparator = false;
				selectionColor = 9756489;
				hasInnerBorder = false;
				showScrollBar = true;
				break;
			
			case 2:
				hasOuterFrame = false;
				isTitleFullWidth = true;
				selectionColor = 11005792;
				hasInnerBorder = false;
				showScrollBar = true;
				break;
				
			case 3:
				hasOuterFrame = true;
				highlightColor = 13434828;
				highlightBorderColor = 10092441;
				isTitleFullWidth = false;
				hasTitleSeparator = true;
				frameLightColor = 13421823;
				frameDarkColor = 10066431;
				selectionColor = 11005792;
				hasInnerBorder = false;
				showScrollBar = true;
				break;
				
			case 4:
				hasOuterFrame = true;
				highlightColor = 13434828;
				highlightBorderColor = 10092441;
				isTitleFullWidth = true;
				hasTitleSeparator = true;
				frameLightColor = 13421823;
				frameDarkColor = 10066431;
				selectionColor = 11005792;
				hasInnerBorder = true;
				showScrollBar = false;
				break;
				
			case 5:
				hasOuterFrame = true;
				highlightColor = 13434828;
				highlightBorderColor = 10092441;
				isTitleFullWidth = false;
				hasTitleSeparator = true;
				selectionColor = 11005792;
				hasInnerBorder = true;
				showScrollBar = false;
				break;

			default:
				break;
		}

		// Inner border styles use minimal padding
		if (hasInnerBorder) {
			paddingX = 1;
			paddingY = 1;
		} else {
			paddingX = 6;
			paddingY = 8;
		}
	}
	
	/**
	 * Either argument alone is enough for a title. titleLines is cleared so the next layout
	 * rebuilds it from titleText.
	 */
	public final void setTitle(String titleText, Image titleIcon, int anAlign) {
		hasTitle = titleText != null || titleIcon != null;

		this.titleText = titleText;
		this.titleLines = null;
		this.titleIconImage = titleIcon;
		this.titleAlign = anAlign;
		return;
	}
	
	/**
	 * Fills one slot, which must be below itemCount. An occupied slot is cleared first, which can
	 * move focus; the label is only measured and wrapped by the next layout.
	 */
	public final void setItem(int anIndex, int aType, String aLabel, Image[] anIcon, int anId) {
		if (itemTypes[anIndex] != -1) {
			clearItem(anIndex);
		}
		
		itemTypes[anIndex] = aType;
		itemIds[anIndex] = anId;
		itemImages[anIndex] = anIcon;
		itemTexts[anIndex] = aLabel;
	}
	
	/**
	 * When the focused item is removed, focus moves to the next selectable item. If that search
	 * wraps to a lower index, the previous selectable item is used instead. For example, with five
	 * selectable items and item 4 focused, the next search wraps to 0, so focus goes to item 3.
	 */
	private void clearItem(int anIndex)	{
		if ((itemTypes[anIndex] != -1) && (focusedIndex == anIndex))	{
			focusedIndex = nextFocusable(anIndex);
			if (focusedIndex < anIndex)	{
				focusedIndex = previousFocusable(anIndex);
			}
		}
		if (itemImages != null)	{
			itemImages[anIndex] = null;
		}
		if (itemBadgeImages != null)	{
			itemBadgeImages[anIndex] = null;
		}
		itemTexts[anIndex] = null;
		itemTextLines[anIndex] = null;
		itemTypes[anIndex] = -1;
		if (itemBadgeTexts != null)	{
			itemBadgeTexts[anIndex] = null;
		}
		
		return;		
	}

	/**
	 * Measures the title and every item, fills itemLayout, fixes the view and content heights, and
	 * scrolls to the focused item. It consumes titleText and itemTexts, so calling it again reuses
	 * the stored lines instead of wrapping the raw labels again.
	 */
	public final void layout(int aWidth, int aHeight) {
		// The inner border takes 4 pixels on each side.
		if (hasInnerBorder) {
			aWidth -= 8;
			aHeight -= 8;
		}
		width = aWidth;
		height = aHeight;
		contentLeft = paddingX;
		// For example, a width of 176 with style 2 padding of 6 leaves 164.
		contentWidth = aWidth - (paddingX << 1);

		// Title box
		if (hasTitle) {
			int iconWidth = 0;
			int iconHeight = 0;
			if (titleIconImage != null) {
				iconWidth = titleIconImage.getWidth() + 8;
				iconHeight = titleIconImage.getHeight();
			}
			titleIconWidth = iconWidth;
			// The taller of the text line and the icon, plus 8 pixels of padding.
			titleHeight = Math.max(titleLineHeight, iconHeight) + 8;
			int usedWidth = iconWidth;
			int availableWidth = isTitleFullWidth ? screenWidth : width;
			if (titleText != null) {
				// The title is kept as one line; from the second layout on titleText is null and
				// the lines already stored are used.
				titleLines = new String[] { titleText };
			}

			int maxTextWidth = 0;
			boolean hasText = false;
			if (titleLines != null) {
				for (int i = 0; i < titleLines.length; i++) {
					String line = titleLines[i];
					maxTextWidth = Math.max(maxTextWidth, titleFont.measureString(line));
				}
				hasText = true;
				titleText = null;
			}
			if (hasText) {
				// Text width is capped at what is left after the icon and padding, then 8 is added
				// back. With 176 available, a 24 pixel icon column and 80 pixels of text this
				// gives 88, and a centred title gets a left pad of (176 - 112) >> 1 = 32.
				titleTextWidth = Math.min(maxTextWidth, availableWidth - usedWidth - 8) + 8;
				usedWidth += titleTextWidth;
			} else {
				titleTextWidth = 0;
			}
			titleLeftPad = 0;
			if ((titleAlign & 1) != 0) {
				titleLeftPad = availableWidth - usedWidth >> 1;
			}
		} else {
			titleHeight = 0;
		}

		int baseTop;
		if (hasTitle) {
			baseTop = titleHeight;
			if (isTitleFullWidth) {
				baseTop += paddingY;
			}
		} else {
			baseTop = paddingY;
		}
		contentTop = baseTop;
		// Lowest pixel row the list may use, above the status strip.
		int screenBottom = 0 + screenHeight - statusBarHeight;
		int listBottom = anchorY + height;
		// Item area height without arrows: down to the list bottom minus padding, but never past
		// the screen bottom.
		int plainViewHeight = Math.min(listBottom - contentTop - paddingY, screenBottom - contentTop);
		// Same measure with topMargin and bottomMargin reserved for the arrows.
		int arrowViewHeight = Math.min(listBottom - paddingY - bottomMargin, screenBottom) - contentTop - topMargin;

		// Measure icons shared by all cells in uniform mode
		int maxIconWidth = 0;
		int maxCellHeight = 0;
		boolean hasBadges = false;
		// Uniform mode uses the widest icon and the tallest icon or badge over all items, so every
		// row shares one icon column and one height.
		if (layoutMode == 0) {
			for (int i = 0; i < itemCount; i++) {
				Image[] icons;
				if ((icons = itemImages[i]) != null) {
					for (int j = 0; j < icons.length; j++) {
						if (icons[j] != null) {
							maxIconWidth = Math.max(maxIconWidth, icons[j].getWidth() + 8);
							maxCellHeight = Math.max(maxCellHeight, icons[j].getHeight() + 8);
						}
					}
				}
				// hasBadges is only worked out in mode 0; the badge width arrays below are
				// allocated only when it is set.
				hasBadges |= itemTypes[i] == 4 || itemTypes[i] == 5;
				Image[] badgeIcons;
				if (itemTypes[i] == 5 && (badgeIcons = itemBadgeImages[i]) != null) {
					for (int j = 0; j < badgeIcons.length; j++) {
						if (badgeIcons[j] != null) {
							maxCellHeight = Math.max(maxCellHeight, badgeIcons[j].getHeight() + 8);
						}
					}
				}
			}
		}
		itemLayout = new int[itemCount << 2];
		itemLeadWidths = new int[itemCount];
		itemContentWidths = new int[itemCount];
		if (layoutMode == 1) {
			itemRowSpans = new int[itemCount];
		}
		if (hasBadges) {
			itemBadgeWidths = new int[itemCount];
			itemBadgeTextWidths = new int[itemCount];
		}
		if (layoutMode == 0) {
			// Mode 0 rows are the tallest icon cell or a label line plus 8, whichever is larger.
			rowHeight = Math.max(maxCellHeight, labelLineHeight + 8);
		} else {
			rowHeight = textLineHeight + 4;
		}

		// Measure every item: itemLayout holds x, y, width, height per item
		for (int i = 0; i < itemCount; i++) {
			int leadWidth = 0;
			int cellHeight = 0;
			if (layoutMode == 0) {
				leadWidth = maxIconWidth;
				cellHeight = maxCellHeight;
			} else if (itemImages[i] != null) {
				// Mode 1 measures only the first image of each item.
				leadWidth = itemImages[i][0].getWidth() + 8;
				cellHeight = itemImages[i][0].getHeight();
			}
			itemLeadWidths[i] = leadWidth;
			int cellWidth = 0;
			if (itemTypes[i] == 5) {
				int badgeWidth = 0;
				Image[] badgeIcons;
				if ((badgeIcons = itemBadgeImages[i]) != null) {
					for (int j = 0; j < badgeIcons.length; j++) {
						if (badgeIcons[j] != null) {
							badgeWidth = Math.max(badgeWidth, badgeIcons[j].getWidth() + 8);
						}
					}
				}
				itemBadgeWidths[i] = badgeWidth;
				int badgeTextWidth = 0;
				if (itemBadgeTexts[i] != null) {
					for (int j = 0; j < itemBadgeTexts[i].length; j++) {
						String badgeText;
						if ((badgeText = itemBadgeTexts[i][j]) != null) {
							badgeTextWidth = Math.max(badgeTextWidth, labelFont.measureString(badgeText));
						}
					}
					badgeTextWidth += 8;
				}
				itemBadgeTextWidths[i] = badgeTextWidth;
				// A type 5 cell starts with the widest badge image plus the widest badge label,
				// each with 8 pixels of padding.
				cellWidth = 0 + (badgeWidth + badgeTextWidth);
			}
			if (itemTypes[i] == 4) {
				// Room for itemOptionCounts - 1 bars, 6 wide and 7 apart, plus margins; 5 options
				// give 6 + 21 + 8 = 35 pixels.
				int graphWidth = 6 + (itemOptionCounts[i] - 2) * 7 + 8;
				itemBadgeWidths[i] = graphWidth;
				itemBadgeTextWidths[i] = 0;
				cellWidth += graphWidth;
			}
			int wrapIndent = 0;
			int indentedLines = 0;
			if (layoutMode == 1) {
				if (itemImages[i] != null) {
					wrapIndent = itemImages[i][0].getWidth() + 8;
					int iconHeight = itemImages[i][0].getHeight();
					// Lines beside the icon, rounded up: a 20 pixel icon with a 14 pixel line step
					// gives 19 / 14 + 1 = 2.
					indentedLines = (iconHeight - 1) / (textLineHeight + 4) + 1;
				}
				itemRowSpans[i] = indentedLines;
			}
			if (layoutMode == 0) {
				cellWidth += leadWidth;
			}
			// Falls back to the lines stored by an earlier layout once the raw label has been
			// consumed.
			String[] strings = itemTextLines[i];
			String text;
			if ((text = itemTexts[i]) != null) {
				if (layoutMode == 0) {
					strings = new String[] { text };
				} else {
					int maxLineWidth = contentWidth - 8 - cellWidth;
					// Only mode 1 reaches this branch, so the text font is the one chosen.
					wrapFont = layoutMode == 0 ? labelFont : textFont;

					// Word-wrap the text, breaking at spaces, '.' or '/'
					char[] breakChars = { '.', '/' };
					int lineStart = 0;
					int paragraphEnd = 0;
					int length = text.length();
					Vector vector = new Vector();
					int lineCount = 0;
					// An empty label still gives one empty line; the loop below does not run for
					// it.
					if (text.length() == 0) {
						vector.addElement(text);
					}
					while (paragraphEnd < length) {
						// The Java literal "\\n" is the two characters backslash and n, so
						// paragraphs split on that pair, not on a newline character.
						if ((paragraphEnd = text.indexOf("\\n", lineStart)) == -1) {
							paragraphEnd = length;
						}
						boolean paragraphDone = false;
						while (!paragraphDone) {
							int pos = lineStart;
							int lineWidth = 0;
							int lastSpace = -1;
							int maxWidth = maxLineWidth;
							// Lines beside the icon lose the icon column's width.
							if (lineCount < indentedLines) {
								maxWidth -= wrapIndent;
							}
							// Adds character widths until the line overflows; the character that
							// overflows is still counted in pos.
							while (lineWidth <= maxWidth && pos < paragraphEnd) {
								char c = text.charAt(pos);
								lineWidth += wrapFont.measureChar(c);
								pos++;
								if (c == ' ') {
									lastSpace = pos;
								}
							}
							// The rest of the paragraph fits, so it becomes the last line of this
							// paragraph.
							if (pos == paragraphEnd && lineWidth <= maxWidth) {
								paragraphDone = true;
							} else if (lastSpace != -1) {
								// lastSpace holds the index after the space, so the line ends just
								// before that space.
								pos = lastSpace - 1;
							} else {
								// With no space, the overflowing character is dropped and the line
								// breaks after the last '.' or '/' past lineStart, or at the width
								// limit if neither occurs.
								pos--;
								boolean found = false;
								for (int k = pos; k > lineStart && !found; k--) {
									char c = text.charAt(k);
									int n = breakChars.length;
									while (--n >= 0 && !found) {
										if (c == breakChars[n]) {
											pos = k + 1;
											found = true;
										}
									}
								}
							}
							vector.addElement(text.substring(lineStart, pos));
							lineCount++;
							// Skip the line break or the space
							if (paragraphDone && pos < length) {
								pos += 2;
							} else if (lastSpace != -1) {
								pos++;
							}
							lineStart = pos;
						}
					}
					String[] wrapped = new String[vector.size()];
					for (int n = 0; n < wrapped.length; n++) {
						wrapped[n] = (String) vector.elementAt(n);
					}
					wrapFont = null;
					strings = wrapped;
				}
			}
			if (strings != null) {
				int maxWidth = 0;
				for (int j = 0; j < strings.length; j++) {
					String line = strings[j];
					int lineWidth = layoutMode == 0 ? labelFont.measureString(line)
							: textFont.measureString(line);
					// Lines beside the icon count its width so the widest line is measured
					// correctly.
					if (j < indentedLines) {
						lineWidth += wrapIndent;
					}
					maxWidth = Math.max(maxWidth, lineWidth);
				}
				// Text may not take more than the content width left after badges and padding.
				int textWidth = Math.min(maxWidth, contentWidth - cellWidth - 8);
				itemContentWidths[i] = textWidth + 8;
				cellWidth += itemContentWidths[i];
				int textHeight;
				if (layoutMode == 0) {
					textHeight = labelLineHeight + 8;
				} else {
					// Mode 1 text height is one 4 pixel spaced line step per wrapped line.
					textHeight = textLineHeight * strings.length + 4 * strings.length;
				}
				cellHeight = Math.max(cellHeight, textHeight);
				// The wrapped lines replace the raw label, so the wrapping stays fixed for later
				// layouts.
				itemTexts[i] = null;
				itemTextLines[i] = strings;
			} else if (itemImages[i] == null) {
				cellHeight = 0;
			}
			if (layoutMode == 1 && strings == null) {
				cellWidth += leadWidth;
			}
			// Option items fill the full content width so their badge or graph sits at the right
			// edge.
			if (itemTypes[i] == 5 || itemTypes[i] == 4) {
				cellWidth = contentWidth;
			}
			// Every visible mode 0 row gets exactly the shared rowHeight.
			if (layoutMode == 0 && cellHeight > 0) {
				cellHeight = rowHeight;
			}
			itemLayout[(i << 2) + 2] = cellWidth;
			itemLayout[(i << 2) + 3] = cellHeight;
		}

		for (int i = 0; i < itemCount; i++) {
			if ((itemAlign & 1) != 0) {
				// Centres each item in the content width; for example, width 164 and a cell of 100
				// give x = 32.
				itemLayout[i << 2] = contentWidth - itemLayout[(i << 2) + 2] >> 1;
			}
		}

		// Lay out vertically; repeat once with room for scroll arrows if needed
		boolean withArrows = false;
		// The first pass lays out without arrows. A second pass with arrow room follows if the
		// content overflows, or if showScrollBar is set and at least three rows fit; it clears the
		// flag, so the loop runs at most twice.
		do {
			if (withArrows) {
				contentTop = baseTop + topMargin;
				viewHeight = arrowViewHeight;
				arrowX = width >> 1;
				// Each arrow is centred in its reserved margin above or below the view.
				upArrowY = contentTop - topMargin + (topMargin >> 1);
				downArrowY = contentTop + viewHeight + (bottomMargin >> 1);
			} else {
				viewHeight = plainViewHeight;
			}
			if (layoutMode == 1) {
				// Mode 1 takes 4 pixels top and bottom, cuts the view to whole line steps and
				// splits the leftover above. A view of 100 becomes 92; with a 14 pixel step, 92 %
				// 14 = 8, so contentTop moves down 4 and viewHeight becomes 84.
				contentTop += 4;
				viewHeight -= 8;
				int lineStep = textLineHeight + 4;
				contentTop += viewHeight % lineStep >> 1;
				viewHeight = viewHeight / lineStep * lineStep;
			}
			int itemY = 0;
			for (int i = 0; i < itemCount; i++) {
				itemLayout[(i << 2) + 1] = itemY;
				itemY += itemLayout[(i << 2) + 3];
				// Each mode 1 item starts on a line step boundary: a running y of 30 with a 14
				// pixel step becomes (29 / 14 + 1) * 14 = 42.
				if (layoutMode == 1 && itemY != 0) {
					itemY = ((itemY - 1) / (textLineHeight + 4) + 1) * (textLineHeight + 4);
				}
			}
			if (itemCount > 0) {
				// Bottom of the last item; with no items the previous value stays.
				contentHeight = itemLayout[(itemCount - 1 << 2) + 1] + itemLayout[(itemCount - 1 << 2) + 3];
			}
			if (withArrows) {
				withArrows = false;
			} else if (contentHeight > viewHeight) {
				withArrows = true;
			} else if (showScrollBar) {
				if (layoutMode == 0 && arrowViewHeight / rowHeight >= 3) {
					withArrows = true;
				} else if (layoutMode == 1 && arrowViewHeight / (textLineHeight + 4) >= 3) {
					withArrows = true;
				}
			}
		} while (withArrows);

		visibleItemCount = viewHeight / rowHeight;
		if (focusedIndex == -1) {
			focusedIndex = 0;
		}
		// This pair keeps a selectable focus where it is; otherwise focus goes to the nearest
		// selectable item before it, wrapping. With item 0 selectable, 1 not and 2 selectable, a
		// focus on 1 becomes 2 and then 0.
		focusedIndex = nextFocusable(focusedIndex);
		if (focusedIndex != -1) {
			focusedIndex = previousFocusable(focusedIndex);
		}
		// Scrolling restarts from the top, and setFocus then moves the view to show the focused
		// item.
		scrollOffset = 0;
		if (focusedIndex != -1) {
			setFocus(focusedIndex);
		}
		if (layoutMode == 0 && viewHeight < contentHeight) {
			// When rows overflow, the leftover space below the last whole row is split above and
			// below.
			contentTop += viewHeight - visibleItemCount * rowHeight >> 1;
		}
	}
	
	/**
	 * Lays out for the given size, then stores the position that the one-argument paint draws at.
	 */
	public final void layoutAt(final int x, final int y, final int w, final int h) {
		layout(w, h);
		anchorX = x;
		anchorY = y;
	}

	/**
	 * Restores the soft keys and the item marquee timer, stops line scrolling and restarts the
	 * title marquee.
	 */
	public final void reset() {
		this.resetScroll();
		this.scrollState = 0;
		this.titleScrollTimer = 0;
	}

	/**
	 * Runs once per frame with the elapsed milliseconds. Line scrolling and the marquees advance
	 * first, then any event recorded by onInput is handed back once; otherwise the result is null.
	 */
	public final int[] advance(int frameTimeDelta) {
		if (scrollState != 0 && contentHeight > viewHeight) {
			int itemScrollDistance;

			/* Scroll by one line every 300 ms */
			scrollRemainder += frameTimeDelta;
			// One line step per 300 ms in whole pixels; the unused time is kept. For example, 100
			// ms with a 14 pixel step scrolls 100 * 14 / 300 = 4 pixels and keeps 100 - 1200 / 14
			// = 15 ms.
			itemScrollDistance = scrollRemainder * (textLineHeight + 4) / 300;
			scrollRemainder -= itemScrollDistance * 300 / (textLineHeight + 4);
			if (scrollState == 2) {
				scrollOffset -= itemScrollDistance;
			} else if (scrollState == 1) {
				scrollOffset += itemScrollDistance;
			}

			// A key released before the first step still scrolls this one step, then stops.
			if (keyHoldState == 2) {
				scrollState = 0;
			} else {
				keyHoldState = 1;
			}

			// This branch only runs when content is taller than the view, so the clamp range is
			// never empty.
			scrollOffset = Math.max(scrollOffset, 0);

			scrollOffset = Math.min(scrollOffset, contentHeight - viewHeight);
		}

		if (hasTitle) {
			String[] titleLines = null;

			if (this.titleLines != null) {
				titleLines = this.titleLines;
			}

			if (titleLines != null) {
				// The title's marquee state is loaded into the shared scratch fields and saved
				// back after the step.
				marqueeTimer = titleScrollTimer;
				marqueeOffset = titleScrollOffset;
				marqueeDirection = titleScrollDirection;

				scrollMarquee(frameTimeDelta, titleFont.measureString(titleLines[0]),
						titleTextWidth - 8);

				titleScrollOffset = marqueeOffset;
				titleScrollDirection = marqueeDirection;
				titleScrollTimer = marqueeTimer;
			}
		}

		// Only the focused item's text marquee moves.
		for (int i = 0; i < itemCount; i++) {
			if (i != focusedIndex || itemTextLines[i] == null) {
				continue;
			}

			marqueeTimer = itemScrollTimer;

			final String[] itemTextLines = this.itemTextLines[i];

			if (itemTextLines != null) {
				marqueeOffset = itemScrollOffset;
				marqueeDirection = itemScrollDirection;
				scrollMarquee(frameTimeDelta, labelFont.measureString(itemTextLines[0]),
						itemContentWidths[i] - 8);
				itemScrollOffset = marqueeOffset;
				itemScrollDirection = marqueeDirection;
			}

			itemScrollTimer = marqueeTimer;
		}

		// The event is returned once; the array is reused, so its values are only valid until the
		// next event.
		if (hasPendingEvent) {
			hasPendingEvent = false;
			return pendingEvent;
		}
		return null;
	}

	/**
	 * Draws the title, frame, visible items and scroll arrows at the given origin, then restores
	 * the clip that was set on entry. The origin is shifted 4 pixels in when the inner border is
	 * on.
	 */
	public final void paint(final Graphics graphics, int x, int y) {
		int oldClipX;
		int oldClipY;
		int oldClipWidth;
		int oldClipHeight;

		int borderX;
		int borderY;
		int borderWidth;
		int borderHeight;

		int titleX = 0;
		int titleY = 0;
		int titleWidth = 0;
		int titleHeight = 0;

		if (hasInnerBorder) {
			x += 4;
			y += 4;
		}

		oldClipX = graphics.getClipX();
		oldClipY = graphics.getClipY();
		oldClipWidth = graphics.getClipWidth();
		oldClipHeight = graphics.getClipHeight();

		borderX = x;
		borderY = y;
		borderWidth = this.width;
		borderHeight = this.height;

		if (hasTitle) {
			if (isTitleFullWidth) {
				titleX = 0;
				titleY = 0;
				titleWidth = this.screenWidth;
			} else {
				titleX = x;
				titleY = y;
				titleWidth = this.width;
			}

			titleHeight = this.titleHeight;
		}

		// The title box is painted first and the content frame then starts below it.
		if (hasTitle && hasTitleSeparator) {
			// Paint the title's box
			graphics.setClip(titleX, titleY, titleWidth, titleHeight);
			fillGradient(graphics, titleX, titleY, titleWidth, titleHeight, frameLightColor,
					frameDarkColor, 2);

			borderY += titleHeight;
			borderHeight -= titleHeight;
		}

		if (hasOuterFrame) {
			// Paint the content's box
			graphics.setClip(borderX, borderY, borderWidth, borderHeight);
			fillGradient(graphics, borderX, borderY, borderWidth, borderHeight, highlightColor,
					highlightBorderColor, 2);
		}

		if (hasInnerBorder) {
			// Grows the box back out by the 4 pixel border, and over the title when the title is
			// inside the frame, before drawing the rings.
			if (!isTitleFullWidth && hasTitleSeparator) {
				borderY -= titleHeight;
				borderHeight += titleHeight;
			}

			borderX -= 4;
			borderY -= 4;
			borderWidth += 8;
			borderHeight += 8;

			int clipX = graphics.getClipX();
			int clipY = graphics.getClipY();
			int clipWidth = graphics.getClipWidth();
			int clipHeight = graphics.getClipHeight();

			graphics.setClip(borderX, borderY, borderWidth, borderHeight);
			graphics.setColor(0xFF);
			graphics.drawRect(borderX, borderY, borderWidth - 1, borderHeight - 1);
			graphics.drawRect(borderX + 1, borderY + 1, borderWidth - 3, borderHeight - 3);
			graphics.drawRect(borderX + 3, borderY + 3, borderWidth - 7, borderHeight - 7);

			graphics.setColor(highlightColor);
			graphics.drawRect(borderX + 2, borderY + 2, borderWidth - 5, borderHeight - 5);

			graphics.setClip(clipX, clipY, clipWidth, clipHeight);
		}

		int listTop = y;

		// Index -2 tells paintItemIcon and paintItemText to draw the title.
		if (hasTitle) {
			int titleLeft = titleX + this.titleLeftPad;
			graphics.setClip(titleLeft, titleY, titleWidth, this.titleHeight);
			paintItemIcon(graphics, -2, titleLeft, titleY, this.titleIconWidth, titleHeight);
			paintItemText(graphics, -2, titleLeft + this.titleIconWidth, titleY, this.titleTextWidth,
					titleHeight);
			listTop += this.titleHeight;
		}

		graphics.setClip(x, listTop, this.width, this.height - this.titleHeight);

		// A list shorter than its view is moved down by half the gap when itemAlign bit 2 is set.
		if ((this.itemAlign & 2) != 0 && this.contentHeight < this.viewHeight) {
			y += this.viewHeight - this.contentHeight >> 1;
		}

		if (layoutMode == 0) {
			for (int i = 0; i < this.itemCount; i++) {
				int listX = x + this.contentLeft + this.itemLayout[i << 2];
				int listY = this.itemLayout[(i << 2) + 1] - this.scrollOffset;
				int listWidth = this.itemLayout[(i << 2) + 2];
				int listHeight = this.itemLayout[(i << 2) + 3];

				// Mode 0 skips any row that is not wholly inside the view.
				if (listY < 0 || listY + listHeight > this.viewHeight) {
					// Do nothing as it's not onscreen!
				} else {
					listY += y + this.contentTop;
					graphics.setClip(x + this.contentLeft, y + this.contentTop, this.contentWidth, this.viewHeight);
					paintItem(graphics, i, listX, listY, listWidth, listHeight, x);
				}
			}
		} else if (layoutMode == 1) {
			for (int i = 0; i < this.itemCount; i++) {
				int listX = this.contentLeft + this.itemLayout[i << 2];
				int listY = this.contentTop + this.itemLayout[(i << 2) + 1] - this.scrollOffset;
				int listWidth = this.itemLayout[(i << 2) + 2];
				int listHeight = this.itemLayout[(i << 2) + 3];

				// Mode 1 draws items that are only partly visible; the clip cuts off the rest.
				if (listY + listHeight < this.contentTop || listY >= this.contentTop + this.viewHeight) {
					// Do nothing as it's not onscreen!
				} else {
					graphics.setClip(x + this.contentLeft, y + this.contentTop, this.contentWidth, this.viewHeight);
					paintItem(graphics, i, x + listX, y + listY, listWidth, listHeight, x);
				}
			}
		}

		boolean showUpScroll = this.scrollOffset > 0;
		boolean showDownScroll = this.scrollOffset + this.viewHeight < this.contentHeight;

		// Paint scroll arrows: the top half of the image points up, the bottom half down
		if (showUpScroll) {
			int centerX = x + this.arrowX;
			int centerY = y + this.upArrowY;
			int arrowLeft = centerX - (scrollArrow.getWidth() >> 1);
			// The arrow image has the up arrow in its top half and the down arrow in its bottom
			// half. The clip shows one half, and the down arrow is drawn half a height higher so
			// its bottom half lands in the clip.
			int arrowTop = centerY - (scrollArrow.getHeight() >> 2);

			graphics.setClip(arrowLeft, arrowTop, scrollArrow.getWidth(), scrollArrow.getHeight() >> 1);
			MainCanvas.drawAnchored(graphics, scrollArrow, arrowLeft, arrowTop, Graphics.TOP | Graphics.LEFT);
		}

		if (showDownScroll) {
			int centerX = x + this.arrowX;
			int centerY = y + this.downArrowY;
			int arrowLeft = centerX - (scrollArrow.getWidth() >> 1);
			int arrowTop = centerY - (scrollArrow.getHeight() >> 2);

			graphics.setClip(arrowLeft, arrowTop, scrollArrow.getWidth(), scrollArrow.getHeight() >> 1);
			MainCanvas.drawAnchored(graphics, scrollArrow, arrowLeft, arrowTop - (scrollArrow.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
		}

		graphics.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
	}

	public final void paint(final Graphics graphics) {
		paint(graphics, this.anchorX, this.anchorY);
	}

	/**
	 * type is 0 for a press, 1 for a release and 3 for a soft key. At most one event waits at a
	 * time; while one is pending, further input is ignored until advance collects it.
	 */
	public final void onInput(int key, int type) {
		int event = -1;

		if (!this.hasPendingEvent) {
			switch (type) {
				case 0: { // key press
					int mappedKey = MainCanvas.mapKeyCode(key);
					int nOldSelected;

					// Left and right change the option of a focused, enabled type 4 or 5 item in
					// mode 0. Type 4 stops at the ends and type 5 wraps: with 3 options at
					// selection 0, left gives (−1 + 3) % 3 = 2 for type 5 and stays at 0, with no
					// event, for type 4.
					if (layoutMode == 0 && focusedIndex != -1 && (itemTypes[focusedIndex] == 4 || itemTypes[focusedIndex] == 5) && itemStates[focusedIndex] != 1) {
						nOldSelected = itemSelections[focusedIndex];

						if (mappedKey == 52) { // K4
							itemSelections[focusedIndex]--;
						} else if (mappedKey == 54) { // K6
							itemSelections[focusedIndex]++;
						}

						if (itemTypes[focusedIndex] == 4) {
							itemSelections[focusedIndex] = Math.max(Math.min(itemSelections[focusedIndex], itemOptionCounts[focusedIndex] - 1), 0);
						} else {
							itemSelections[focusedIndex] = (itemSelections[focusedIndex] + itemOptionCounts[focusedIndex]) % itemOptionCounts[focusedIndex];
						}

						if (itemSelections[focusedIndex] != nOldSelected) {
							event = 1;
						}
					}

					// In mode 0 the centre key activates a type 0 item or steps an option item; in
					// mode 1 it reports event 0 carrying the select soft key code.
					if (mappedKey == 53) { // K5
						if (layoutMode == 0) {
							if (focusedIndex == -1 || itemStates[focusedIndex] == 1)
								break;

							if (itemTypes[focusedIndex] == 0) {
								event = 1;
							} else if (itemTypes[focusedIndex] == 5 || itemTypes[focusedIndex] == 4) {
								itemSelections[focusedIndex] = (itemSelections[focusedIndex] + 1) % itemOptionCounts[focusedIndex];
								event = 1;
							}
						} else {
							event = 0;
							key = softKeyCodes[0];
						}
					} else if (mappedKey == 50) { // K2
						if (layoutMode == 0) {
							// Focus moves to the previous selectable item, wrapping from the first
							// to the last, and the soft keys are refreshed.
							if ((nOldSelected = previousFocusable(this.focusedIndex)) != -1) {
								setFocus(nOldSelected);
								resetScroll();
							}
						} else if (layoutMode == 1) {
							// State 2 makes advance lower scrollOffset, moving the text toward its
							// start.
							this.scrollState = 2;
							this.keyHoldState = 0;
						}
					} else if (mappedKey == 56) { // K8
						if (layoutMode == 0) {
							if ((nOldSelected = nextFocusable(this.focusedIndex)) != -1) {
								setFocus(nOldSelected);
								resetScroll();
							}
						} else if (layoutMode == 1) {
							this.scrollState = 1;
							this.keyHoldState = 0;
						}
					}
				}
				break;
				case 1: // key release
					// A release after a scroll step stops scrolling now; an earlier release lets
					// advance make one step first.
					if (keyHoldState == 1) {
						// Already scrolled at least one step
						this.scrollState = 0;
					} else {
						// Stop after the first step
						keyHoldState = 2;
					}
				break;
				
				case 3: // soft key
					if (layoutMode == 0) {
						// In mode 0 the back soft key gives event 0, and the select soft key on an
						// enabled focused item gives event 1; for an option item, select also
						// steps its option.
						if (key == softKeyCodes[1]) { // Back
							event = 0;
						}

						if (focusedIndex != -1 && itemStates[this.focusedIndex] != 1) {
							if (key == this.softKeyCodes[0]) { // Select
								if (this.itemTypes[this.focusedIndex] == 4 || itemTypes[this.focusedIndex] == 5) {
									this.itemSelections[this.focusedIndex] = (this.itemSelections[this.focusedIndex] + 1) % this.itemOptionCounts[this.focusedIndex];
								}
								event = 1;
							}
						}
					} else {
						// In mode 1 every soft key is reported as event 0 with its key code.
						event = 0;
					}
				break;

				default:
				break;
			}
		}

		if (event != -1) {
			this.hasPendingEvent = true;
			this.pendingEvent[0] = event;
			// Item events carry the focused item's id; key events carry the key code.
			if (event != 1) {
				this.pendingEvent[1] = key;
			} else {
				this.pendingEvent[1] = itemIds[focusedIndex];
			}
		}
	}

	/**
	 * Focuses anIndex if it is selectable, else the next selectable item, and resets that item's
	 * marquee. The scroll position is worked out in whole rows from anIndex's y, so the chosen row
	 * sits in the middle of the view where possible.
	 */
	public final void setFocus(int anIndex) {
		this.focusedIndex = this.nextFocusable(anIndex - 1);

		if (this.focusedIndex != -1) {
			this.keepScroll = true;

			this.itemScrollTimer = 0;
			this.itemScrollOffset = 0;
			this.itemScrollDirection = 0;

			// Adjust the scroll offset so that the focused item is visible
			if (this.contentHeight > this.viewHeight) {
				int nSourceTopItemIndex = this.scrollOffset / this.rowHeight;
				int totalItems = this.contentHeight / this.rowHeight;
				int anIndexItem = this.itemLayout[(anIndex << 2) + 1] / this.rowHeight;
				// Keeps the current top row clamped between target - (visible >> 1) and target -
				// ((visible - 1) >> 1). With an odd count these bounds are equal: 5 visible rows
				// and target row 10 give a top row of 8.
				int offsetAdjust = Math.min(Math.max(nSourceTopItemIndex, anIndexItem - (this.visibleItemCount >> 1)), anIndexItem - (this.visibleItemCount - 1 >> 1));

				// Clamp to the scrollable range
				offsetAdjust = Math.min(Math.max(offsetAdjust, 0), totalItems - this.visibleItemCount);
				// A limit of totalItems - visibleItemCount keeps the last row at the bottom of the
				// view; for example, 20 rows with 5 visible give a highest top row of 15.
				this.scrollOffset = offsetAdjust * this.rowHeight;
			} else {
				this.scrollOffset = 0;
			}

			this.itemScrollDirection = 0;
			this.itemScrollOffset = 0;
		}
	}

	/**
	 * Fills the rectangle in bands of step pixels, each coloured by linear interpolation of every
	 * RGB channel at i / (h - 1); the last band is cut to fit. For example, a red channel going
	 * from 0 to 190 over h = 20 is 10 * 190 / 19 = 100 at i = 10. Equal colours give a single
	 * solid fill.
	 */
	private static void fillGradient(Graphics graphics, int x, int y, int w, int h,
			int colourFrom, int colourTo, int step) {

		if (colourFrom != colourTo) {
			int incr;

			/* Extract the red, green and blue components of the start colour */
			int r = colourFrom >> 16 & 0xFF;
			int g = colourFrom >> 8 & 0xFF;
			int b = colourFrom & 0xFF;

			/* Extract the red, green and blue components of the difference */
			int rDif = (colourTo >> 16 & 0xFF) - r;
			int gDif = (colourTo >> 8 & 0xFF) - g;
			int bDif = (colourTo & 0xFF) - b;

			/* Fill the region, using the calculated values */
			for (int i = 0; i < h; i += step) {
				if (i + step > h) {
					step = h - i;
				}

				incr = i * rDif / (h - 1);
				int red = r + incr;
				incr = i * gDif / (h - 1);
				int green = g + incr;
				incr = i * bDif / (h - 1);
				int blue = b + incr;

				graphics.setColor(red, green, blue);
				graphics.fillRect(x, y + i, w, step);
			}
		} else {
			graphics.setColor(colourFrom);
			graphics.fillRect(x, y, w, h);
		}
	}

	/**
	 * If the text is wider than the view, moves marqueeOffset 1 pixel per 40 ms of elapsed time
	 * between -25 and overflow + 25, reversing at each end. paintItemText ignores negative offsets
	 * and caps the shift at the overflow, so the extra 25 pixels at each end act as a pause of
	 * about 1 second. Text 150 wide in a 100 pixel view bounces between -25 and 75.
	 */
	private void scrollMarquee(final int frameTimeDelta, int textWidth, int viewWidth) {
		/* Scroll each line, if necessary */
		if ((textWidth -= viewWidth) > 0) {
			textWidth += 25;

			marqueeTimer -= frameTimeDelta;

			while (marqueeTimer < 0) {
				// Direction 0 counts down, so after setFocus the marquee first runs through the
				// starting pause before moving forward.
				if (marqueeDirection == 1) {
					marqueeOffset++;
				} else {
					marqueeOffset--;
				}

				if (marqueeOffset > textWidth) {
					marqueeOffset = textWidth;
					marqueeDirection = 0;
				} else if (marqueeOffset < -25) {
					marqueeOffset = -25;
					marqueeDirection = 1;
				}

				marqueeTimer += 40;
			}
		} else {
			marqueeOffset = 0;
		}
	}

	/**
	 * Draws one item's focus fill, icon, text and, for option items, the current badge or bar
	 * graph. x and y are screen positions, and originX is the list's left edge used for the
	 * full-width focus fill.
	 */
	private void paintItem(Graphics graphics, int anIndex, int x, int y, int width, int height, int originX) {
		int itemWidth = itemContentWidths[anIndex];
		int iconWidth = itemLeadWidths[anIndex];

		// Mode 1 text is not moved right by the icon; paintItemText indents only the lines beside
		// it.
		if (layoutMode == 1 && itemWidth > 0) {
			iconWidth = 0;
		}

		if (anIndex == focusedIndex && layoutMode == 0) {
			graphics.setColor(selectionColor);
			graphics.fillRect(originX + contentLeft, y, contentWidth, height);
		}

		paintItemIcon(graphics, anIndex, x, y, itemLeadWidths[anIndex], height);
		paintItemText(graphics, anIndex, x + iconWidth, y, itemWidth, height);

		/* Paint the icon and label of the currently selected option */
		if (itemTypes[anIndex] == 5) {
			int badgeStateIndex;
			Image optionGraphic;
			int graphicOffstageX, graphicOffsetY, textOffsetX;
			int graphicWidth;

			/* Move the Image and element count labels into position */
			graphicOffstageX = x + width - itemBadgeTextWidths[anIndex] - itemBadgeWidths[anIndex];

			graphicWidth = itemBadgeWidths[anIndex] ;

			/* Paint the graphics element for the currently selected option */
			badgeStateIndex = itemSelections[anIndex];

			if (itemBadgeImages[anIndex] != null) {
				optionGraphic = itemBadgeImages[anIndex][badgeStateIndex];

				if (optionGraphic != null) {
					MainCanvas.drawAnchored(graphics, optionGraphic, graphicOffstageX + (graphicWidth >> 1), y + (height >> 1), Graphics.VCENTER | Graphics.HCENTER);
				}
			}

			/* Paint the current option label */
			if (itemBadgeTexts[anIndex] != null) {
				String optionName = itemBadgeTexts[anIndex][badgeStateIndex];
				if (optionName != null) {
					textOffsetX = graphicOffstageX + graphicWidth + 4;
					graphicOffsetY = y + (height - labelLineHeight >> 1);
					labelFont.drawText(graphics, optionName, textOffsetX, graphicOffsetY, Graphics.LEFT | Graphics.TOP);
				}
			}
		}

		/* Paint a bar graph of rising bars, filled up to the current value */
		if (itemTypes[anIndex] == 4) {
			int graphicXOffset = x + width - itemBadgeTextWidths[anIndex] - itemBadgeWidths[anIndex];
			// itemOptionCounts - 1 bars grow in height from 1/barCount to the full label line
			// height. Bars up to the current selection use the first colour: with 5 options and
			// selection 2, bars 1 and 2 use it and bars 3 and 4 use the second.
			int barCount = itemOptionCounts[anIndex] - 1;
			int barSpacing = 7;
			int currentValueIndex = itemSelections[anIndex];
			int barY, barHeight;

			for (int i = 1; i <= barCount; i++) {
				// Bars stand on the bottom of a label line centred in the row.
				barY = y + (height + labelLineHeight >> 1);
				barHeight = labelLineHeight * i / barCount;

				if (currentValueIndex >= i) {
					graphics.setColor(0xFF0000);
				} else {
					graphics.setColor(0x000000);
				}

				graphics.fillRect(graphicXOffset + barSpacing * (i - 1) + 4, barY - barHeight, 6, barHeight);
			}
		}

		return;
	}

	/**
	 * Picks the icon for the item's state and focus and centres it in its column. The title (index
	 * -2) and mode 1 items always use image set 0.
	 */
	private void paintItemIcon(Graphics graphics, int nIndex, int itemX, int itemY, int imageWidth, int rowHeight) {
		int iconImageSet;
		final boolean isTitle = nIndex == -2;

		if (!isTitle && layoutMode != 1) {
			if (itemStates[nIndex] == 0) {
				iconImageSet = focusedIndex == nIndex ? 1 : 0;
			} else {
				iconImageSet = 2;
			}
			// Option items at their first value use the fourth image
			if ((itemTypes[nIndex] == 5 || itemTypes[nIndex] == 4) && itemSelections[nIndex] == 0) {
				iconImageSet = 3;
			}
		} else {
			iconImageSet = 0;
		}

		Image itemIcon = null;

		if (isTitle) {
			itemIcon = titleIconImage;
		} else {
			if (itemImages[nIndex] != null) {
				itemIcon = itemImages[nIndex][iconImageSet];
			}
		}

		if (itemIcon != null) {
			int iconOffsetX = itemX + (imageWidth - itemIcon.getWidth()>> 1);

			if (!isTitle && layoutMode != 0) {
				// In mode 1 the icon is centred over the lines beside it only when the text runs
				// past them; otherwise it stays at the item's top. Two lines of 10 pixel text give
				// 2 * 14 - 4 = 24, so a 20 pixel icon moves down 2.
				if (itemTextLines[nIndex] != null && itemTextLines[nIndex].length > itemRowSpans[nIndex]) {
					int textHeight = itemRowSpans[nIndex] * (textLineHeight + 4) - 4;

					if (itemIcon.getHeight() > textHeight) {
						textHeight += 4;
					}

					itemY += textHeight - itemIcon.getHeight() >> 1;
				}
			} else {
				// The title and mode 0 icons are centred vertically in the row.
				itemY += rowHeight - itemIcon.getHeight() >> 1;
			}
			MainCanvas.drawAnchored(graphics, itemIcon, iconOffsetX, itemY, Graphics.TOP | Graphics.LEFT);
		}

		return;
	}

	/**
	 * Draws an item's text, or the title's for index -2. Mode 1 items draw every wrapped line that
	 * falls inside the clip; otherwise only the first line is drawn, centred vertically and
	 * shifted by its marquee when it is too wide.
	 */
	private void paintItemText(Graphics graphics, int nIndex, int textOffsetX, int itemY, int textWidth, int rowHeight) {
		String[] itemTextLines = null;

		if (nIndex == -2) {
			itemTextLines = this.titleLines;
		} else {
			itemTextLines = this.itemTextLines[nIndex];
		}

		if (itemTextLines != null) {
			textOffsetX += 4;

			int lineHeight;
			BitmapFont font;

			if (nIndex == -2) {
				lineHeight = titleLineHeight;
				font = titleFont;
			} else if (layoutMode == 0) {
				lineHeight = labelLineHeight;
				font = labelFont;
			} else {
				lineHeight = textLineHeight;
				font = textFont;
			}

			/* Paint all wrapped lines of the item */
			if (nIndex != -2 && layoutMode == 1) {
				int lineOffsetY = lineHeight + 4;
				int itemLineStart = itemY;
				int startOffstageY = graphics.getClipY();
				int clipHeight = graphics.getClipHeight();
				int startLineIndex = 0;

				/* Work out the first line inside the clip */
				if (itemLineStart < startOffstageY) {
					startLineIndex = startOffstageY - itemLineStart;
					startLineIndex /= lineOffsetY;
				}

				/* Work out the last line to paint */
				int nItemNameLine = startOffstageY + clipHeight - (itemLineStart + (startLineIndex * lineOffsetY));

				/* Equivalent of ceilingDiv(nItemNameLine, lineOffsetY) */
				nItemNameLine = nItemNameLine == 0 ? 0 : ((nItemNameLine - 1) / lineOffsetY) + 1;
				// Lines below the clip are skipped as well, and the count never passes the number
				// of stored lines.
				nItemNameLine = Math.min(startLineIndex + nItemNameLine , this.itemTextLines[nIndex].length);

				/* Lines beside the icon are indented by the icon width */
				int nItemLeadWidthStored = 0;
				int nItemRowSpanStored = 0;

				if (layoutMode == 1) {
					nItemLeadWidthStored = itemLeadWidths[nIndex];
					nItemRowSpanStored = itemRowSpans[nIndex];
				}

				for (int idxLine = startLineIndex; idxLine < nItemNameLine; idxLine++) {
					String textLine = this.itemTextLines[nIndex][idxLine];
					int currentTextOffset = textOffsetX;

					int wrappedOffsetY = itemLineStart + (lineOffsetY * idxLine);

					if (idxLine < nItemRowSpanStored) {
						currentTextOffset += nItemLeadWidthStored;
					} else {
						if ((itemAlign & 1) != 0) {
							// Centred lines subtract the 4 pixel inset added above so they centre
							// within textWidth.
							currentTextOffset += (textWidth - font.measureString(textLine) >> 1) - 4;
						}
					}

					font.drawText(graphics, textLine, currentTextOffset, wrappedOffsetY, Graphics.TOP | Graphics.LEFT);
				}
			} else {
				// Only paint the first line of text, scrolling it when it does not fit
				int textTop = itemY + (rowHeight - lineHeight >> 1);
				int lineWidth;
				boolean bStringFitsContainer = ((lineWidth = font.measureString(itemTextLines[0])) <= textWidth - 8);

				int oldClipX, oldClipY;
				int oldClipWidth, oldClipHeight;

				oldClipX = graphics.getClipX();
				oldClipY = graphics.getClipY();
				oldClipWidth = graphics.getClipWidth();
				oldClipHeight = graphics.getClipHeight();

				// Text that does not fit is clipped to its own box, inside the current clip, and
				// moved left by the marquee offset, never more than its overflow.
				if (!bStringFitsContainer) {
					int clipRight = oldClipX + oldClipWidth;
					int clipBottom = oldClipY + oldClipHeight;
					int clipX = Math.max(oldClipX, textOffsetX);
					int clipY = Math.max(oldClipY, itemY);

					graphics.setClip(clipX, clipY, Math.max(clipX, Math.min(clipRight, textOffsetX + (textWidth - 8))) - clipX,
							Math.max(clipY, Math.min(clipBottom, itemY + rowHeight)) - clipY);
					
					// Scroll the line, if necessary
					if (nIndex == -2) {
						if (titleScrollOffset >= 0) {
							textOffsetX -= Math.min(lineWidth - (titleTextWidth - 8), titleScrollOffset);
						}
					} else if (nIndex == focusedIndex && itemScrollOffset >= 0) {
						textOffsetX -= Math.min(lineWidth - (itemContentWidths[nIndex] - 8), itemScrollOffset);
					}
				}

				font.drawText(graphics, itemTextLines[0], textOffsetX, textTop, Graphics.LEFT | Graphics.TOP);
				graphics.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
			}
		}

		return;
	}

	/**
	 * Registers the soft keys again: select unless the focused item's state is 1, and back
	 * whenever it is set. Mode 1 also jumps back to the top, and the item marquee timer is zeroed
	 * unless setFocus has just asked to keep it.
	 */
	private void resetScroll() {
		MainCanvas.clearSoftKeys();
		int keyState = 0;

		if (itemStates != null
				&& (focusedIndex < itemStates.length && focusedIndex != -1)) {
			keyState = itemStates[focusedIndex];
		}

		if (softKeyCodes[0] != -1 && keyState != 1) {
			MainCanvas.setSoftKey(softKeyCodes[0], 0);
		}

		if (softKeyCodes[1] != -1) {
			MainCanvas.setSoftKey(softKeyCodes[1], 0);
		}

		if (layoutMode == 1) {
			scrollOffset = 0;
		}

		if (keepScroll) {
			keepScroll = false;
		} else {
			itemScrollTimer = 0;
		}
	}

	/**
	 * Searches forward from the item after anIndex, wrapping, and checks each item once, anIndex
	 * itself last; -1 starts the search at 0. Returns -1 when nothing is selectable.
	 */
	private int nextFocusable(int anIndex) {
		if (this.itemCount == 0) {
			return -1;
		} else {
			int touched = 0;
			int nItemCount = this.itemCount;

			while (touched++ < nItemCount) {
				anIndex = (anIndex + 1) % this.itemCount;

				if (isSelectable(anIndex)) {
					return anIndex;
				}
			}

			return -1;
		}
	}

	/**
	 * Searches backward, wrapping, and checks each item once; -1 is treated as 0, so the search
	 * starts at the last item.
	 */
	private int previousFocusable(int anIndex) {
		if (this.itemCount == 0) {
			return -1;
		} else {
			if (anIndex == -1) {
				anIndex = 0;
			}

			int touched = 0;
			int nItemCount = this.itemCount;

			while (touched++ < nItemCount) {
				anIndex = (anIndex + this.itemCount - 1) % this.itemCount;

				if (isSelectable(anIndex)) {
					return anIndex;
				}
			}

			return -1;
		}
	}

	/**
	 * Types 0, 3, 4, 5 and 7 can take focus; empty slots (-1) and every other type are skipped.
	 */
	private boolean isSelectable(final int anIndex) {
		return itemTypes[anIndex] == 0
				|| itemTypes[anIndex] == 3
				|| itemTypes[anIndex] == 4
				|| itemTypes[anIndex] == 5
				|| itemTypes[anIndex] == 7;

	}

	/**
	 * Empties every slot, moving focus away as each focused item goes; the arrays keep their size
	 * for new setItem calls.
	 */
	public final void clearItems() {
		if (this.itemTypes != null) {
			for (int i = 0; i < this.itemCount; i++) {
				clearItem(i);
			}
		}
	}
}
