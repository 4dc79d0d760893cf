/*
 * Builds the screens for a list of external links and opens the chosen link's address.
 * buildLinkList splits a configured string into per-link addresses and appends tracking and
 * language query parameters. buildMenu turns parallel id arrays into one scrollable panel per
 * non-null label, plus two single-line message panels. run opens currentUrl and resets the
 * selection when that fails, so currentUrl must be set before it runs.
 */
import javax.microedition.lcdui.Image;

public final class LinkMenu implements Runnable {

    static MenuList headerPanel;
    static MenuList[] itemPanels;
    static MenuList footerPanel;
    static MenuList commandPanel;
    static int openKey;
    static int itemCount;
    static String[] itemLabels;
    static int selectedIndex;
    static int focusIndex;
    static int returnIndex;
    static int validItemCount;
    static Image arrowLeftImage;
    static Image arrowRightImage;
    static String currentUrl;
    static int[][] itemImageCodes;
    public static int scrollOffset;

    public final void run() {
        if (!GameMidlet.openUrl(currentUrl)) {
            selectedIndex = -1;
        }
    }

    public static String[] buildLinkList() {
        String linkString;
        // Without the configuration entry the list is the single placeholder "none".
        if ((linkString = MainCanvas.getConfigValue(5)) == null) {
            return new String[]{"none"};
        }
        // links are separated by "!.!"; count the segments first
        int linkCount = 0;
        int pos = 0;
        int sep;
        // Counts segments, ignoring an empty tail. "a!.!b" gives 2 and "a!.!" gives 1. An empty
        // string gives 0, so an empty array is returned.
        for (; pos < linkString.length(); pos = sep + 3) {
            linkCount++;
            if ((sep = linkString.indexOf("!.!", pos)) == -1) break;
        }
        String[] links = new String[linkCount];
        pos = 0;
        String lang = MainCanvas.readString(550);
        for (int idx = 0; idx < linkCount; idx++) {
            int next = linkString.indexOf("!.!", pos);
            int end = (next == -1) ? linkString.length() : next;
            // An empty segment, as in "!.!b", becomes "nolink". "none" becomes null, which
            // buildMenu treats as a skipped entry. Only real addresses get the query parameters.
            if (pos < end) {
                links[idx] = linkString.substring(pos, end);
                if ("none".equals(links[idx])) {
                    links[idx] = null;
                } else if (!"nolink".equals(links[idx])) {
                    links[idx] += "&aid=1086&clk=0&car=" + MainCanvas.getConfigValue(2) + "&lng=" + lang;
                }
            } else {
                links[idx] = "nolink";
            }
            pos = end + 3;
        }
        return links;
    }

    public static void buildMenu(int[] titleTextIds, int[] titleImageIds, int[] descTextIds, int[] descImageIds, String[] labels, int panelX, int panelY) {
        // This local shadows the static itemCount. The id arrays are read at every index below
        // labels.length, so they must be at least as long as labels.
        int itemCount = titleTextIds.length;
        String[] titleTextIdsArr = new String[itemCount];
        Image[] titleImgArr = new Image[itemCount];
        String[] descTextIdsArr = new String[itemCount];
        Image[] descImgArr = new Image[itemCount];
        for (int i = 0; i < itemCount; i++) {
            titleTextIdsArr[i] = MainCanvas.readString(titleTextIds[i]);
            titleImgArr[i] = MainCanvas.loadImage(titleImageIds[i]);
            descTextIdsArr[i] = MainCanvas.readString(descTextIds[i]);
            descImgArr[i] = MainCanvas.loadImage(descImageIds[i]);
        }
        String[] descriptions = descTextIdsArr;
        Image[] descriptionImages = descImgArr;
        Image[] buttonImages = titleImgArr;
        String[] titles = titleTextIdsArr;
        itemLabels = labels;
        validItemCount = 0;
        int totalCount = labels.length;
        // Only non-null labels produce panels, and itemLabels is rebuilt below in compacted order.
        for (int b = 0; b < totalCount; b++) {
            if (labels[b] != null) {
                validItemCount++;
            }
        }
        openKey = 34;
        int marginX = 0;
        // Side arrows are loaded only when there is more than one page to scroll through. Their
        // widths plus 10 pixels are taken from each panel's layout width.
        if (validItemCount > 1) {
            arrowLeftImage = MainCanvas.loadImage(131118);
            arrowRightImage = MainCanvas.loadImage(131119);
            marginX = arrowLeftImage.getWidth() + arrowRightImage.getWidth() + 10;
        }
        itemLabels = new String[validItemCount];
        itemPanels = new MenuList[validItemCount];
        int itemSlot = 0;
        for (int s = 0; s < totalCount; s++) {
            if (labels[s] != null) {
                itemLabels[itemSlot] = labels[s];
                Image page = null;
                Image buttonImage = null;
                String description = null;
                String titleText = null;
                int layoutMode = 3;
                if (buttonImages[s] != null) {
                    buttonImage = buttonImages[s];
                }
                if (titles[s] != null) {
                    titleText = titles[s];
                }
                // Layout mode 1 is used when there is a description image. The image becomes the
                // first item and the text the second. Otherwise one text item is shown in mode 3.
                if (descriptionImages[s] != null) {
                    page = descriptionImages[s];
                    layoutMode = 1;
                }
                if (descriptions[s] != null) {
                    description = descriptions[s];
                    // A localized label is appended to each description.
                    description = description + MainCanvas.getLocalizedLabel(2);
                }
                MenuList panel = new MenuList();
                panel.init(1, 2, layoutMode);
                panel.setTitle(titleText, buttonImage, 1);
                if (page != null) {
                    panel.setItem(0, 1, null, new Image[]{page}, 0);
                    panel.setItem(1, 1, description, null, 0);
                } else {
                    panel.setItem(0, 1, description, null, 0);
                }
                panel.softKeyCodes[0] = 34;
                panel.softKeyCodes[1] = 5;
                panel.layout(MainCanvas.getScreenWidth() - marginX, MainCanvas.getScreenHeight());
                itemPanels[itemSlot] = panel;
                itemSlot++;
            }
        }
        Image titleImage = null;
        String header = MainCanvas.readString(41);
        // The two single-item panels share the header and a single soft key, and differ only in
        // their message text.
        commandPanel = new MenuList();
        commandPanel.init(1, 1, 3);
        commandPanel.setTitle(header, titleImage, 1);
        commandPanel.setItem(0, 1, MainCanvas.readString(551), null, 0);
        commandPanel.softKeyCodes[0] = 1;
        commandPanel.layout(MainCanvas.getScreenWidth(), MainCanvas.getScreenHeight());
        footerPanel = new MenuList();
        footerPanel.init(1, 1, 3);
        footerPanel.setTitle(header, titleImage, 1);
        footerPanel.setItem(0, 1, MainCanvas.readString(552), null, 0);
        footerPanel.softKeyCodes[0] = 1;
        footerPanel.layout(MainCanvas.getScreenWidth(), MainCanvas.getScreenHeight());
    }
}
