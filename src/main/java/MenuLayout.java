/*
 * Builds the static menu pages for a list of external links, one Menu per non-null link, plus an
 * info page and an error page that share one title. setup reads parallel id arrays through
 * GameScreen, compacts the links and their pages into equal-length arrays, and must run before any
 * page is shown. run opens pendingUrl through the platform and sets selection to -1 when that
 * fails. The class keeps all of its state in static fields.
 */
import javax.microedition.lcdui.Image;

public final class MenuLayout
implements Runnable {

	static Menu currentPage;

	static Menu[] entries;

	static String pendingUrl;
	
	static int    currentIndex;
	
	static int    selection;
	
	static int    returnIndex;
	
	public static int bounceTime;

	static String[] links;

	static Menu errorPage;

	static Menu infoPage;

	static Image leftIcon;

	static Image rightIcon;

	static int openKey;

	static int[][] linkData;

	static int linkCount;

	public final void run()
    {
        // Clear the selection when the request could not be started
        if(!MainMidlet.platformOpen(pendingUrl))
            selection = -1;
    }

	/**
	 * The id arrays are indexed by link position, so links must be no longer than textIds, and the
	 * other id arrays must be at least as long as textIds.
	 */
	public static void setup
	(
		int[] textIds, int[] leftIconIds, int[] rightTextIds,
		int[] rightIconIds, String[] links, int openKeyId, int backKeyId
	)
    {
        int length = textIds.length;
        String[]      texts      = new String[length];
        Image[]       leftIcons  = new Image[length];
        String[]      rightTexts = new String[length];
        Image[]       rightIcons = new Image[length];

        for(int index = 0; index < length; index++)
        {
            texts[index]      = GameScreen.readString(textIds[index]);
            leftIcons[index]  = GameScreen.loadImage(leftIconIds[index]);
            rightTexts[index] = GameScreen.readString(rightTextIds[index]);
            rightIcons[index] = GameScreen.loadImage(rightIconIds[index]);
        }

        MenuLayout.links = links;
        linkCount = 0;
        for(int index = 0; index < links.length; index++)
        {
            if(links[index] != null)
                linkCount++;
        }

        openKey = 34;
        int iconWidth = 0;
        // Arrow icons are loaded only when there is more than one link to switch between. Their
        // widths plus 10 are then taken out of each page's layout width.
        if(linkCount > 1)
        {
            leftIcon  = GameScreen.loadImage(262144);
            rightIcon = GameScreen.loadImage(262145);
            iconWidth = leftIcon.getWidth() + rightIcon.getWidth() + 10;
        }
        MenuLayout.links = new String[linkCount];
        entries  = new Menu[linkCount];
        int itemIndex = 0;
        for(int linkIndex = 0; linkIndex < links.length; linkIndex++)
        {
            if(links[linkIndex] == null)
                continue;
            MenuLayout.links[itemIndex] = links[linkIndex];
            int hasRightIcon = 0;
            Image leftImage = null;
            if(leftIcons[linkIndex] != null)
                leftImage = leftIcons[linkIndex];
            String leftText = null;
            if(texts[linkIndex] != null)
                leftText = texts[linkIndex];
            Image rightImage = null;
            if(rightIcons[linkIndex] != null)
            {
                rightImage = rightIcons[linkIndex];
                hasRightIcon = 1;
            }
            String rightText = null;
            if(rightTexts[linkIndex] != null)
            {
                rightText = (new StringBuffer()).append(rightTexts[linkIndex]).append(GameScreen.getLinkNote(2)).toString();
            }
            Menu menu;
            (menu = new Menu()).init(1, 2, hasRightIcon);
            menu.setHeader(leftText, leftImage, 1);
            if(rightImage != null)
            {
                menu.setItem(0, 1, null, new Image[] {
                    rightImage
                }, 0);
                menu.setItem(1, 1, rightText, null, 0);
            } else
            {
                menu.setItem(0, 1, rightText, null, 0);
            }
            // Each link page maps key code 34 to item 0 and key code 5 to item 1.
            menu.setKeyCode(34, 0);
            menu.setKeyCode(5, 1);
            menu.setLayoutSize(GameScreen.getScreenWidth() - iconWidth, GameScreen.getScreenHeight());
            entries[itemIndex] = menu;
            itemIndex++;
        }

        String title = GameScreen.readString(46);
        (infoPage = new Menu()).init(1, 1, 0);
        infoPage.setHeader(title, null, 1);
        infoPage.setItem(0, 1, GameScreen.readString(65547), null, 0);
        infoPage.setKeyCode(1, 0);
        infoPage.setLayoutSize(GameScreen.getScreenWidth(), GameScreen.getScreenHeight());
        (errorPage = new Menu()).init(1, 1, 0);
        errorPage.setHeader(title, null, 1);
        errorPage.setItem(0, 1, GameScreen.readString(65548), null, 0);
        errorPage.setKeyCode(1, 0);
        errorPage.setLayoutSize(GameScreen.getScreenWidth(), GameScreen.getScreenHeight());
    }
}
