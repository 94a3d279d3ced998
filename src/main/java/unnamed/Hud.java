package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;

/**
 * The "More games" store: one page per game of /moregames, with its logo (game i: resource
 * 124 + i, the images GameCanvas.setMoreGamesShown loads for the store) or title, its wrapped text
 * and two soft keys. GameCanvas fills it from /moregames, paints it and feeds it taps;
 * CareerScreen state 12 runs its screens (state 0 page, 1 link confirmation, 2 notice). A game's
 * links are the JAD properties MG_CATURI_<name> (tab 0) and MG_BUYURI_<name> (tab 1).
 */
final class Hud {
    int width;
    int height;
    boolean active;
    int state;
    // 1 left soft, 2 right soft, 4 fire, 8 up, 16 down, 0x20 left, 0x40 right
    byte pressedKeys;
    Object[] fonts;
    String[] menuNames;
    short[] menuLabelIds;
    short[] menuTitleIds;
    short[] menuTextIds;
    // 0 notice, 4 link question, 5/6 page soft keys (select, back), 7/8 yes/no, 9 title bar,
    // 10 left soft key
    Dialog[] labels = new Dialog[11];
    short[] labelIds = new short[11];

    Image[] pages;
    int selected;
    int tab;
    boolean hasTabs;
    boolean showTabs;
    String[] itemUrls;
    String[] altUrls;
    String url;
    int storeMode;
    MIDlet midlet;

    int blinkCounter;
    boolean showTitleBar = true;
    int titleBarHeight;
    Image logo;
    int logoY;
    int arrowY;
    Dialog titleText;
    Dialog bodyText;
    short[] bodyLines;
    int bodyY;
    boolean leftSoftkeyVisible;
    boolean rightSoftkeyVisible = true;
    int leftSoftkeyX = 20;
    int rightSoftkeyX;
    int softkeyY;
    int selectedSoftkey;
    Dialog leftLabel;
    Dialog rightSoftkeyLabel;
    short[] waitLines;
    short[] errorLines;
    int messageHeight = 30;
    boolean showFooter;
    Dialog footerLeft;
    Dialog footerRight;

    private final Image arrow = Sprites.get(115);
    private final Image arrowLit = Sprites.get(116);

    Hud(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * Reads the links from the JAD and the logos. Without any catalogue link storeMode stays 0 and
     * the main menu leaves the store out.
     */
    void load() {
        midlet = GameCanvas.getApp(GameCanvas.getInstance());
        int n = menuNames.length;
        pages = new Image[n];
        itemUrls = new String[n];
        altUrls = new String[n];
        for (int i = 0; i < n; i++) {
            String name = menuNames[i];
            itemUrls[i] = midlet.getAppProperty("MG_CATURI_" + name);
            altUrls[i] = midlet.getAppProperty("MG_BUYURI_" + name);
            if (itemUrls[i] != null) {
                // A single catalogue link from any game is enough to set store mode 3.
                storeMode = 3;
            }
            if (altUrls[i] != null) {
                // hasTabs is set by any game's buy link; showTabs, set per page in select, needs
                // both links.
                hasTabs = true;
            }
            // Game i's logo is resource 124 + i; a null logo makes select lay out the title
            // instead.
            pages[i] = Sprites.get(124 + i);
        }
    }

    /**
     * Lays out page i. The arrows and the middle of the logo (or title) sit at arrowY, the text
     * below them.
     */
    void select(int i) {
        // Font 4 sets the title-bar height. Font 0 must be current before the body is measured and
        // wrapped below.
        ResourceUtil.setFont(fonts[4]);
        titleBarHeight = ResourceUtil.height() + 2;
        // 13/40 of the height: 104 on a 320-pixel screen.
        arrowY = height * 13 / 40;
        rightSoftkeyX = width - 20;
        softkeyY = height - 2;
        rightSoftkeyLabel = labels[6];
        logo = pages[i];
        leftSoftkeyVisible = itemUrls[i] != null;
        showTabs = itemUrls[i] != null && altUrls[i] != null;
        GameCanvas.getInstance().updateStoreArrows(menuNames[i]);
        titleText = ResourceUtil.getString(menuTitleIds[i], null);
        bodyText = ResourceUtil.getString(menuTextIds[i], null);
        ResourceUtil.setFont(fonts[0]);
        // Putting half the logo height above arrowY centres it there; the text starts 6 pixels
        // below the logo.
        int top = logo != null ? logo.getHeight() : ResourceUtil.height();
        logoY = arrowY - (top >> 1);
        bodyY = logoY + top + 6;
        // Code 124 forces a line break; the 10 pixels are the margin on both sides together.
        bodyLines = ResourceUtil.wrapText(bodyText, null, width - 10, (short) 124);
    }

    void relayout() {
        ResourceUtil.setFont(fonts[0]);
        waitLines = ResourceUtil.wrapText(labels[0], null, width - 10, (short) 124);
        errorLines = ResourceUtil.wrapText(labels[4], null, width - 10, (short) 124);
        // Lays out the current page again for the new size.
        select(selected);
    }

    // The arrows light up for three frames of the seven-frame blink.
    void drawLeftArrow(Graphics g, int x, int y) {
        Image a = blinkCounter > 3 ? arrowLit : arrow;
        g.drawRegion(a, 0, 0, a.getWidth(), a.getHeight(), Sprite.TRANS_MIRROR, x, y, Graphics.LEFT | Graphics.VCENTER);
    }

    void drawRightArrow(Graphics g, int x, int y) {
        g.drawImage(blinkCounter > 3 ? arrowLit : arrow, x, y, Graphics.RIGHT | Graphics.VCENTER);
    }

    /**
     * The label is centred on x with its bottom at y; a selected key is white on the title-bar
     * blue.
     */
    void drawSoftkey(Graphics g, int x, int y, Dialog label, boolean selected) {
        if (selected) {
            g.setColor(0x4D8F);
            // A 40-pixel box, centred on x, one title bar high, ending at y.
            g.fillRect(x - 20, y - titleBarHeight, 40, titleBarHeight);
        }
        ResourceUtil.setFont(fonts[selected ? 4 : 2]);
        ResourceUtil.drawString(label, x, y, Graphics.HCENTER | Graphics.BOTTOM);
    }
}
