/*
 * Models one item held in a slot: a type (-1 when empty, 0–2 basic, 3–8 mid-tier, 9 drink, 10
 * energy item) with an optional bake layer on basic types or slice layer on mid types, each layer
 * a variant 0–2 or -1 for none. createRandom picks a type and layer from the override rules or a
 * per-customer weighted table, and buildWith clamps them to what the allowMid and upgrade flags
 * permit. Drawing finds animations in AnimationCache through spriteIds and viewIds at indexes
 * computed from type and layer, and getValue scores the same fields plus the shared static level.
 */
import javax.microedition.lcdui.Graphics;

public final class Building// building slot contents
{
	//attributes
	private int type;
	
	/**
	 * -1 means no layer; otherwise the value picks one of three variants 0–2, as drawn by
	 * buildWith.
	 */
	private int sliceType;// cutter (slice) and oven (bake) layers; slice only applies to mid-tier types, bake to basic ones
	private int bakeType;
	
	/**
	 * getValue only checks whether this is above 0, which picks the higher layer bonus.
	 */
	private int upgradeLevel;// upgrade of the station that made it
	///
	private static int level = 0;// added to the value of mid-tier items
	/**
	 * Laid out by index: 0–8 are the bases for types 0–8, 9 + type*3 + bakeType the baked basic
	 * layers (9–17), 18 + (type-3)*3 + sliceType the slice layers (18–35), 36 the drink and 37 the
	 * energy item.
	 */
	public static final Integer[] spriteIds = {new Integer(786442), new Integer(786447), new Integer(786452), new Integer(786457), new Integer(786459), new Integer(786461),
		new Integer(786463), new Integer(786465), new Integer(786467), new Integer(786444), new Integer(786445), new Integer(786446), new Integer(786449), new Integer(786450),
		new Integer(786451), new Integer(786454), new Integer(786455), new Integer(786456), new Integer(786469), new Integer(786470), new Integer(786471),
		new Integer(786472), new Integer(786473), new Integer(786474), new Integer(786475), new Integer(786476), new Integer(786477), new Integer(786478),
		new Integer(786479), new Integer(786480), new Integer(786481), new Integer(786482), new Integer(786483), new Integer(786484), new Integer(786485),
		new Integer(786486), new Integer(786501), new Integer(786503)};
	/**
	 * Indexes 0–8 are picked by type, 9 drink, 10 energy item, 11 + bakeType a baked basic item
	 * and type + 11 a sliced mid item (14–19), so the baked view follows the bake variant and the
	 * sliced view follows the mid type.
	 */
	private static Integer[] viewIds = new Integer[] {new Integer(786443), new Integer(786448), new Integer(786453), new Integer(786458), new Integer(786460),
		new Integer(786462), new Integer(786464), new Integer(786466), new Integer(786468), new Integer(786502), new Integer(786504), new Integer(917551),
		new Integer(917552), new Integer(917553), new Integer(917554), new Integer(917554), new Integer(917555), new Integer(917556), new Integer(917554),
		new Integer(917557)};
		
	private Integer lastSprite = new Integer(786443);
	private Gauge view;//mechanical sprite
	
	//generation rules
	public static int[][] overrides;//[i][0] contains the chance of the rule being applied; [i][1]: type, [i][2]: layer type
	
	Building()
	{
		reset();
	}
	
	/**
	 * type must be 0–10 here, since updateSprite indexes viewIds with it directly.
	 */
	Building(int type, int bakeType, int sliceType)
	{
		reset();
		
		this.type = type;
		this.bakeType = bakeType;
		this.sliceType = sliceType;
		
		updateSprite();
	}
	
	/**
	 * Copies type, layers and upgrade level but not the view; a null source is ignored, and when
	 * the copied type is -1 the previous view object stays in place.
	 */
	public final void copyFrom(Building target)
	{
		if(target != null)
		{
			this.type = target.type;
			this.sliceType = target.sliceType;
			this.bakeType = target.bakeType;
			this.upgradeLevel = target.upgradeLevel;
			
			if(isPlaced())
			{
				updateSprite();
			}
		}
	}
	
	/**
	 * Picks the viewIds entry in priority order drink, energy item, baked basic, sliced mid, plain
	 * type; e.g. basic type 1 with bakeType 2 gives viewIds[13], mid type 6 with a slice gives
	 * viewIds[17].
	 */
	private void updateSprite()
	{
		Integer spriteResId;
		
		if(isDrink())
		{
			spriteResId = viewIds[9];
		}
		else if(isEnergyItem())
		{
			spriteResId = viewIds[10];
		}
		else if(isBasicType() && bakeType != -1)//building type already takes a bake layer
		{
			spriteResId = viewIds[9 + 2 + bakeType];
		}
		else if(isMidType() && sliceType != -1)//building already has a slice layer
		{
			spriteResId = viewIds[type + 9 + 2];
		}
		else
		{
			spriteResId = viewIds[0 + type];
		}
		
		// Reference comparison works because lastSprite holds the viewIds element itself, so
		// choosing the same entry again keeps the current view.
		if(view == null || spriteResId != lastSprite)
		{
			lastSprite = spriteResId;
			view = new Gauge(AnimationCache.getAnimationById(lastSprite));
		}
		
		view.setActive(true, 1);
	}
	
	/**
	 * upgradeLevel is not compared, so items differing only in upgrade match; otherItem must be
	 * non-null.
	 */
	public final boolean isSameItem(Building otherItem)
	{
		if(type == otherItem.type && sliceType == otherItem.sliceType && bakeType == otherItem.bakeType)
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	public final void draw(Graphics g, int drawX, int drawY)
	{
		drawView(g, drawX, drawY);
	}
	
	public final void drawView(Graphics g, int drawX, int drawY)
	{
		if(view != null)
		{
			view.drawFlash(g, drawX, drawY);
		}
	}
	
	public final void drawFull(Graphics g, int drawX, int drawY)
	{
		drawWithProgress(g, drawX, drawY, 1000);
	}
	
	/**
	 * Reveals the item from the bottom up as progress rises: clip height is frameHeight * progress
	 * / 1000, e.g. a 40-pixel frame at progress 250 keeps its bottom 10 rows, and the clip spans
	 * the whole screen width.
	 */
	public final void drawWithProgress(Graphics g, int drawX, int drawY, int progress)//progress runs from 0 to 1000
	{
		if(!isPlaced())
		{
			return;
		}
		
		Animator anim;
		if(isDrink())
		{
			anim = AnimationCache.getAnimationById(Building.spriteIds[36]);
		
			//thinning clip
			if(progress < 1000)
			{
				int clipHeight = anim.getFrameHeight() * progress / 1000;
		
				g.setClip(0, drawY - anim.getOffsetY() + anim.getFrameHeight() - clipHeight, GameScreen.getScreenWidth(), clipHeight);
			}
			
			anim.paintAt(g, drawX, drawY);
		}
		else if(isEnergyItem())
		{
			if(progress < 1000)//frame chosen by progress
			{
				anim = AnimationCache.getAnimation(786506);
				// Maps progress onto the frames, e.g. 5 frames at progress 600 gives frame 4 * 600
				// / 1000 = 2; progress 1000 shows the static completed pose instead.
				int onFrame = (anim.getFrameCount() - 1) * progress / 1000;
				anim.resetToFrame(onFrame);
				anim.paintAt(g, drawX, drawY);
			}
			else// completed item
			{
				//static pose of full item
				anim = AnimationCache.getAnimation(786503);
				anim.paintAt(g, drawX, drawY);
			}
		}
		else if(bakeType != -1)
		{
			// Baked layer index, e.g. type 2 with bakeType 1 gives spriteIds[16]; it is painted
			// unclipped when progress is 1000.
			anim = AnimationCache.getAnimationById(spriteIds[9 + (type * 3) + bakeType]);// building with bake layer
			
			if(progress < 1000)
			{
				//building base
				anim = AnimationCache.getAnimationById(spriteIds[0 + type]);
				anim.paintAt(g, drawX, drawY);
				
				//thinning clip
				anim = AnimationCache.getAnimationById(spriteIds[9 + (type * 3) + bakeType]);
				int clipHeight = anim.getFrameHeight() * progress / 1000;
				g.setClip(0, drawY - anim.getOffsetY() + anim.getFrameHeight() - clipHeight, GameScreen.getScreenWidth(), clipHeight);
				// Sets the shared PizzaScreen.stationReady flag while progress is below 1000; the
				// view is refreshed below only when that flag is false.
				PizzaScreen.stationReady = true;
			}
			
			anim.paintAt(g, drawX, drawY);
			if(!PizzaScreen.stationReady)
			{
				updateSprite();
			}
		}
		else
		{
			anim = AnimationCache.getAnimationById(spriteIds[0 + type]);
			
			if(isBasicType())
			{
				int onFrame = (anim.getFrameCount() - 1) * progress / 1000;
				anim.resetToFrame(onFrame);
				anim.paintAt(g, drawX, drawY);
			}
			else
			{
				if(sliceType == -1)// mid building
				{
					//thinning clip
					int clipHeight = anim.getFrameHeight() * progress / 1000;
					g.setClip(0, drawY - anim.getOffsetY() + anim.getFrameHeight() - clipHeight, GameScreen.getScreenWidth(), clipHeight);
					
					anim.paintAt(g, drawX, drawY);
				}
				else// mid building with a slice layer
				{
					anim.paintAt(g, drawX, drawY);
					
					// Slice layer index, e.g. type 5 with sliceType 2 gives 18 + 6 + 2 = 26; the
					// base above is drawn in full and only this layer is clipped.
					anim = AnimationCache.getAnimationById(spriteIds[18 + ((type - 3) * 3) + sliceType]);
					
					//thinning clip
					int clipHeight = anim.getFrameHeight() * progress / 1000;
					g.setClip(0, drawY - anim.getOffsetY() + anim.getFrameHeight() - clipHeight, GameScreen.getScreenWidth(), clipHeight);
					
					anim.paintAt(g, drawX, drawY);
					if(!PizzaScreen.stationReady)
					{
						updateSprite();
					}
				}
			}
		}
		
		// Restores the full clip on the shared Graphics, since the clipped branches above leave it
		// narrowed.
		g.setClip(0, 0, DCPizza.savedWidth, DCPizza.savedHeight);
	}
	
	//advances the animations
	public final void advance(int dt)
	{
		if(view != null)
		{
			view.advance(dt);
		}
		
		// This animation lives in the shared cache, so each Building's advance call moves it
		// forward by dt.
		AnimationCache.getAnimation(786503).advance(dt);
	}
	
	//generate a random item matching the param
	public static final Building createRandom(int customerType, int midTypeCount, boolean allowMid, boolean midUpgrade, boolean basicUpgrade)
	{
		Building randomItem = null;
		
		if(customerType != 6)
		{
			int randomType = 1000;
			int randomLayer = 1000;
			
			if(overrides != null)
			{
				for(int i = 0; i < overrides.length; i++)
				{
					if(MathUtil.chance(overrides[i][0]))
					{
						randomType = overrides[i][1];
						randomLayer = overrides[i][2];
						
						return buildWith(midTypeCount, randomType, randomLayer, allowMid, midUpgrade, basicUpgrade);
					}
				}
			}
			
			//if applying a new distribution, pick an index by range checking
			if(GameConstants.ITEM_REQUIREMENTS[customerType].length > 0)
			{
				// The table is flat triples [weight, type, layer]: with weights 30, 50, 20 and
				// index 45, row 0 is passed since 45 > 30, and the walk stops at row 1 since 45 is
				// not above 80; an index past all weights keeps the 1000 random defaults.
				int index = MathUtil.nextRandom() % 100;
				
				int min = 0;
				int i = 0;
				
				while(i < GameConstants.ITEM_REQUIREMENTS[customerType].length / 3 && index > min + GameConstants.ITEM_REQUIREMENTS[customerType][i * 3])//[Rule] [Type] [Layer]
				{
					min += GameConstants.ITEM_REQUIREMENTS[customerType][i * 3];
					i++;
				}
				
				if(i < GameConstants.ITEM_REQUIREMENTS[customerType].length / 3)
				{
					randomType = GameConstants.ITEM_REQUIREMENTS[customerType][(i * 3) + 1];
					
					if(randomType == 3)
					{
						// Type 3 in the table stands for any mid type, drawn from 3 to 3 +
						// midTypeCount - 1.
						randomType = 3 + (MathUtil.nextRandom() % midTypeCount);
					}
					
					randomLayer = GameConstants.ITEM_REQUIREMENTS[customerType][(i * 3) + 2];
				}
			}
			
			return buildWith(midTypeCount, randomType, randomLayer, allowMid, midUpgrade, basicUpgrade);
		}
		else
		{
			return randomItem;// customer type 6 orders nothing
		}
	}
	
	/**
	 * Resolves the 1000 sentinels: a type of 3 or more, drinks included, becomes random when
	 * allowMid is false, and a random type is mid-tier on a random roll if allowed, else basic
	 * 0–2. A layer of -1 stays unset, a given layer turns random when the matching upgrade flag is
	 * off, and a random layer is a variant 0–2 only with that upgrade and a passing roll, else -1.
	 */
	private static Building buildWith(int midTypeCount, int randomType, int randomLayer, boolean allowMid, boolean midUpgrade, boolean basicUpgrade)
	{
		Building randomItem = new Building();
		
		//determine the final type
		if(randomType >= 3 && !allowMid)
		{
			randomType = 1000;
		}
		
		if(randomType == 1000)
		{
			//randomly select an item type
			if(allowMid && MathUtil.nextRandom() % 10 < 5)
			{
				randomType = 3 + (MathUtil.nextRandom() % midTypeCount);
			}
			else
			{
				randomType = MathUtil.nextRandom() % 3;
			}
		}
		
		randomItem.type = randomType;
		
		//assign the final layer
		randomType = randomLayer;// note that randomType is reassigned
		
		if(randomType != -1)
		{
			if(randomItem.isMidType() && !midUpgrade)
			{
				randomType = 1000;
			}
			else if(!randomItem.isMidType() && !basicUpgrade)
			{
				randomType = 1000;
			}
			
			if(randomType == 1000)
			{
				if(randomItem.isMidType())
				{
					if(midUpgrade && MathUtil.nextRandom() % 100 >= 50)//whether or not to add an additional layer to mid-tier item
					{
						randomType = MathUtil.nextRandom() % 3;
					}
					else
					{
						randomType = -1;
					}
				}
				else if(randomItem.isBasicType())
				{
					if(basicUpgrade && MathUtil.nextRandom() % 100 >= 50)//whether or not to add an additional layer to basic item
					{
						randomType = MathUtil.nextRandom() % 3;
					}
					else
					{
						randomType = -1;
					}
				}
			}
			
			// Drink and energy types are neither mid nor basic, so any layer chosen for them is
			// not stored.
			if(randomItem.isMidType())
			{
				randomItem.sliceType = randomType;
			}
			else if(randomItem.isBasicType())
			{
				randomItem.bakeType = randomType;
			}
		}
		
		return randomItem;
	}
	
	public final boolean isPlaced()
	{
		return type != -1;
	}
	
	public final void reset()
	{
		type = -1;
		sliceType = -1;
		bakeType = -1;
		upgradeLevel = 0;
	}
	
	public final void setType(int newType)
	{
		type = newType;
	}
	
	public final void setSliceType(int newSlice)
	{
		sliceType = newSlice;
	}
	
	public final void setBakeType(int newBake)
	{
		bakeType = newBake;
	}
	
	public final int setUpgradeLevel(int newLevel)
	{
		return (upgradeLevel = newLevel);
	}
		
	public final int getType()
	{
		return type;
	}
	
	/**
	 * Gives 0–5 for mid types 3–8 and a negative number for basic types.
	 */
	public final int getTier()
	{
		return type - 3;
	}
	
	public final int getUpgradeLevel()
	{
		return upgradeLevel;
	}
	
	/**
	 * Returns 0 for an empty slot; otherwise the base, drink or energy frame height, ignoring any
	 * layer.
	 */
	public final int getSpriteHeight()
	{
		if(!isPlaced())
		{
			return 0;
		}
		
		if(isDrink())
		{
			return AnimationCache.getAnimationById(spriteIds[36]).getFrameHeight();
		}
		else if(isEnergyItem())
		{
			return AnimationCache.getAnimationById(spriteIds[37]).getFrameHeight();
		}
		else
		{
			return AnimationCache.getAnimationById(spriteIds[0 + type]).getFrameHeight();
		}
	}
	
	public final String toString()
	{
		return "Type: " + type + " D: " + sliceType + " W: " + bakeType + " U: " + upgradeLevel;
	}
	
	public final boolean isMidType()
	{
		if(type >= 3 && type < 3 + 6)//types 3 to 8
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	//internal
	private boolean isBasicType()
	{
		if(type >= 0 && type < 3)//types 0 to 2
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	public final boolean isDrink()
	{
		if(type == 9)
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	private boolean isEnergyItem()
	{
		if(type == 9 + 1)
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	/**
	 * Basic items are worth 10, plus 15 with a bake layer or 20 if upgraded; mid items 20 + level,
	 * plus 25 with a slice or 30 if upgraded; drinks, energy items and empty slots 0. E.g. a
	 * sliced mid item with upgradeLevel 1 and level 5 is worth 20 + 5 + 30 = 55.
	 */
	public final int getValue()
	{
		int bonus = 0;
		
		if(isBasicType())
		{
			switch(type)
			{
				case 0:
					bonus = 10;
					break;
				case 1:
					bonus = 10;
					break;
				case 2:
					bonus = 10;
					break;
				default:
			}
			
			if(bakeType != -1)
			{
				bonus += upgradeLevel > 0 ? 20 : 15;
			}
		}
		else if(isMidType())
		{
			bonus = 20 + level;
			
			if(sliceType != -1)
			{
				bonus += upgradeLevel > 0 ? 30 : 25;
			}
		}
		
		return bonus;
	}
	
	public final boolean canSlice()//mid-tier without layer
	{
		if(isPlaced() && isMidType() && sliceType == -1)
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	public final boolean canBake()//basic without layer
	{
		if(isPlaced() && isBasicType() && bakeType == -1)
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	/**
	 * Static, so it changes getValue for every mid item at once.
	 */
	public static void setLevel(int newLevel)
	{
		level = newLevel;
	}
}
