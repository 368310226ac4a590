import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

public final class AchievementTracker
{
	public static final int STAT_NUM = 41;
	
	private int[] counters = new int[STAT_NUM];// current value of each stat
	private boolean[] unlocked;// something that has been unlocked at some point
	
	private Vector pending;//queue of unlocked entries not yet polled
	private int lastPopped;
	
	//singleton
	private static AchievementTracker instance = null;
	
	//singleton
	protected AchievementTracker()
	{
		//initialize the counters to 0
		for(int i = 0; i < STAT_NUM; i++)
		{
			counters[i] = 0;
		}
		
		unlocked = new boolean[GameConstants.ACHIEVEMENT_TABLE.length];//sized for all possible unlockables
		for(int i = 0; i < GameConstants.ACHIEVEMENT_TABLE.length; i++)
		{
			unlocked[i] = false;
		}
		
		pending = null;//created later if needed
	}
	
	//singleton
	public static AchievementTracker getInstance()
	{
		if(instance == null)
		{
			instance = new AchievementTracker();
		}
		
		return instance;
	}
	
	public final void readState(DataInputStream in)
	{
		//load achievement info
		try
		{
			for(int i = 0; i < STAT_NUM; i++)
			{
				counters[i] = in.readInt();
			}
			for(int i = 0; i < GameConstants.ACHIEVEMENT_TABLE.length; i++)
			{
				unlocked[i] = in.readBoolean();
			}
		}
		catch(Exception ex)
		{
		}
	}
	
	public final void writeState(DataOutputStream out)
	{
		//save achievement info
		try
		{
			for (int i = 0; i < STAT_NUM; i++)
			{
				out.writeInt(counters[i]);
			}
			for(int i = 0; i < GameConstants.ACHIEVEMENT_TABLE.length; i++)
			{
				out.writeBoolean(unlocked[i]);
			}
		}
		catch (Exception ex)
		{
		}
	}
	
	public final void reset()
	{
		//zero out the counters
		for(int i = 0; i < STAT_NUM; i++)
		{
			counters[i] = 0;
		}
		
		//lock the achievements
		for(int i = 0; i < GameConstants.ACHIEVEMENT_TABLE.length; i++)
		{
			unlocked[i] = false;
		}
	}
	
	public final boolean increment(int stat)
	{
		//increment the provided stat
		if(stat != -1 && stat < STAT_NUM)
		{
			counters[stat]++;
		}
		
		return tryUnlock(stat);
	}
	
	public final boolean checkBonus(int stat)
	{
		//set the provided stat to 1 if it is still 0
		if(stat != -1 && stat < STAT_NUM && counters[stat] == 0)
		{
			counters[stat] = 1;
		}
		
		//if all of stats 28 to 39 are set...
		boolean bonus = true;
		for(int i = 0; i < 12; i++)
		{
			if(counters[28+i] == 0)
			{
				bonus = false;
			}
		}
		
		if(bonus)// ...raise stat 40
		{
			return raiseCounter(40, 1);
		}
		else
		{
			return false;
		}
	}
	
	public final boolean raiseCounter(int stat, int val)
	{
		//if the input value is higher, overwrite the current stat value
		if(stat != -1 && stat < STAT_NUM && val > counters[stat])
		{
			counters[stat] = val;
		}
		
		return tryUnlock(stat);
	}
	
	private boolean tryUnlock(int stat)
	{
		int i = GameConstants.ACHIEVEMENT_TABLE.length;
		while(--i >= 0)
		{
			if(!unlocked[i])//if the achievement isn't already unlocked...
			{
				//...and it corresponds to the stat that the method caller has modified...
				if(GameConstants.ACHIEVEMENT_TABLE[i][0] == stat)
				{
					//...and the counter of the stat has reached the achievement's limit...
					if(getCounterValue(stat) >= GameConstants.ACHIEVEMENT_TABLE[i][1])
					{
						unlocked[i] = true;
						
						//add to queue
						if(pending == null)
						{
							pending = new Vector();
						}
						pending.addElement(new Integer(i));
						
						return true;
					}
				}
			}
		}
		
		return false;
	}
	
	public final int pollPending()
	{
		if(pending != null && pending.size() != 0)
		{
			lastPopped = ((Integer)pending.elementAt(0)).intValue();
			pending.removeElementAt(0);
			return lastPopped;
		}
		
		return -1;
	}
	
	public final int getLastPopped()
	{
		return lastPopped;
	}
	
	public final boolean isUnlocked(int id)
	{
		return unlocked[id];
	}
	
	public final int getCounterValue(int stat)
	{
		if(stat == 20 || stat == 21)
		{
			return counters[stat] / 3600;
		}
		else
		{
			return counters[stat];
		}
	}
	
	//factory methods to load the relevant sprites
	public static Animator createUnlockedSprite()
	{
		return new Animator(Animator.loadSprite(917544), true);
	}
	
	public static Animator createPopupSprite()
	{
		return new Animator(Animator.loadSprite(917548), false);
	}
	
	public static Animator createLockedSprite()
	{
		return new Animator(Animator.loadSprite(917545), true);
	}
}
