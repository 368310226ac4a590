import javax.microedition.lcdui.Image;

public final class MenuLayout
implements Runnable {

	static Menu firstEntry;

	static Menu[] entries;

	static String pendingText;
	
	static int    lastIndex;
	
	static int    selection;
	
	static int    focusIndex;
	
	public static int scrollOffset;

	static String[] labels;

	static Menu bottomMenu;

	static Menu topMenu;

	static Image leftIcon;

	static Image rightIcon;

	static int rowHeight;

	static int[][] linkData;

	static int labelCount;

	public final void run()
    {
        // Clear the selection when the request could not be started
        if(!MainMidlet.platformOpen(pendingText))
            selection = -1;
    }

	public static void setup
	(
		int[] textIds, int[] leftIconIds, int[] rightTextIds,
		int[] rightIconIds, String[] labels, int width, int height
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

        MenuLayout.labels = labels;
        labelCount = 0;
        for(int index = 0; index < labels.length; index++)
        {
            if(labels[index] != null)
                labelCount++;
        }

        rowHeight = 34;
        int iconWidth = 0;
        if(labelCount > 1)
        {
            leftIcon  = GameScreen.loadImage(262144);
            rightIcon = GameScreen.loadImage(262145);
            iconWidth = leftIcon.getWidth() + rightIcon.getWidth() + 10;
        }
        MenuLayout.labels = new String[labelCount];
        entries  = new Menu[labelCount];
        int itemIndex = 0;
        for(int labelIndex = 0; labelIndex < labels.length; labelIndex++)
        {
            if(labels[labelIndex] == null)
                continue;
            MenuLayout.labels[itemIndex] = labels[labelIndex];
            int hasRightIcon = 0;
            Image leftImage = null;
            if(leftIcons[labelIndex] != null)
                leftImage = leftIcons[labelIndex];
            String leftText = null;
            if(texts[labelIndex] != null)
                leftText = texts[labelIndex];
            Image rightImage = null;
            if(rightIcons[labelIndex] != null)
            {
                rightImage = rightIcons[labelIndex];
                hasRightIcon = 1;
            }
            String rightText = null;
            if(rightTexts[labelIndex] != null)
            {
                String rightTextRaw = rightTexts[labelIndex];
                rightText = (new StringBuffer()).append(rightTextRaw).append(GameScreen.getSoftKeyLabel(2)).toString();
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
            menu.setKeyCode(34, 0);
            menu.setKeyCode(5, 1);
            menu.setLayoutSize(GameScreen.getScreenWidth() - iconWidth, GameScreen.getScreenHeight());
            entries[itemIndex] = menu;
            itemIndex++;
        }

        String title = GameScreen.readString(46);
        (topMenu = new Menu()).init(1, 1, 0);
        topMenu.setHeader(title, null, 1);
        topMenu.setItem(0, 1, GameScreen.readString(65547), null, 0);
        topMenu.setKeyCode(1, 0);
        topMenu.setLayoutSize(GameScreen.getScreenWidth(), GameScreen.getScreenHeight());
        (bottomMenu = new Menu()).init(1, 1, 0);
        bottomMenu.setHeader(title, null, 1);
        bottomMenu.setItem(0, 1, GameScreen.readString(65548), null, 0);
        bottomMenu.setKeyCode(1, 0);
        bottomMenu.setLayoutSize(GameScreen.getScreenWidth(), GameScreen.getScreenHeight());
    }
}
