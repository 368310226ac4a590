/*
 * Caches Animator objects by integer id, loading them from fixed id groups in pages of 50 and
 * filtering the ids of group 2 by the player's level and unlocked event types. tallyEntries must
 * run before loadPage, because loadPage reads the stages and newType it sets. Entries are later
 * read through getAnimation or getAnimationById, combined by buildAnimation, and removed through
 * unloadAnimation, both from loadPage and from unloadGroup. Ids in the pending range are also
 * recorded during loading so that loadPendingPages can cache their images afterwards.
 */
import java.util.Hashtable;

public final class AnimationCache
{
	/**
	 * Maps an Integer id to its loaded Animator; loadPage adds an entry only when the id is
	 * absent, so an id repeated within or across groups still yields one Animator.
	 */
	private static Hashtable animations = new Hashtable();

	/**
	 * Groups of sprite ids indexed by group number; -1 entries are placeholders that loadPage and
	 * unloadAnimation skip.
	 */
	private static final int[][] idGroups = {
		{ 786567, 786568, 786569, 786570, 786571, 786572, 786573, 786574,
				852154, 852155, 852156, 852163, 852157, 852158, 852159, 852160, 852161, 852162, 852164 },
		{ 917521, 917522 }, { 
				917510, 917511, 917512, 917513, 917507, 786432, 786433, 
				786434, 786435, 786436, 786437, 786438, 786439, 786440, 
				786441, 786442, 786443, 786444, 786445, 786446, 786447, 
				786448, 786449, 786450, 786451, 786452, 786453, 786454, 
				786455, 786456, 786457, 786458, 786459, 786460, 786461, 
				786462, 786463, 786464, 786465, 786466, 786467, 786468, 
				786469, 786470, 786471, 786472, 786473, 786474, 786475, 
				786476, 786477, 786478, 786479, 786480, 786481, 786482, 
				786483, 786484, 786485, 786486, 786487, 786488, 786489, 
				786490, 786491, 786492, 786493, 786494, 786495, 786496, 
				786497, 786498, 786499, 786500, 786501, 786502, 786503, 
				786504, 786505, 786506, 786507, 786508, 786509, 786510, 
				786511, 786512, 917550, 917549, 786513, 786514, 786515, 
				786516, 786517, 786518, 786519, 786520, 786521, 786522, 
				786523, 786524, 786525, 786526, 786527, 786528, 786529, 
				786530, 786531, 786532, 786533, 786534, 786535, 786536, 
				786537, 786538, 786539, 786540, 786541, 786542, 786543, 
				786544, 786545, 786546, 786547, 786548, 786549, 786550, 
				786551, 786552, 786553, 786554, 786555, 786556, 917535, 
				786557, 786559, 786558, 786560, 786561, 786562, 786563, 
				786564, 786565, 786566, 786567, 786568, 786569, 786570, 
				786571, 786572, 786573, 786574, 786575, 786576, 851968, 
				851969, 851970, 851971, 851972, 851973, 851974, 851975, 
				851976, 851977, 851978, 851979, 851980, 851981, 851982, 
				851983, 851984, 851985, 851986, 851987, 851988, 851989, 
				851990, 851991, 851992, 851993, 851994, 851995, 851996, 
				851997, 851998, 917514, 851999, 852000, 852001, 852002, 
				852003, 852004, 852005, 852006, 852007, 852008, 852009,
				852010, 852011, 852012, 852013, 852014, 852015, 852016,
				852017, 852018, 852019, 852020, 852021, 852022, 852023,
				852024, 852025, 852026, 852027, 852028, 852029, 852030,
				852031, 852032, 852033, 852034, 852035, 852036, 852037,
				852038, 852039, 852040, 852041, 852042, 852043, 852044,
				852045, 852046, 852047, 852048, 852049, 852050, 852051,
				852052, 852053, 852054, 852055, 852056, 852057, 852058,
				852059, 852060, 852061, 852062, 852063, 852064, 852065,
				852066, 852067, 852068, 852069, 852070, 852071, 852072,
				852073, 852074, -1, 852075, 852076, 852077, 852078,
				852079, 852080, 852081, 852082, 852083, 852084, 852085,
				852086, 852087, 852088, 852089, 852090, 852091, 852092,
				852093, 852094, 852095, 852096, 852097, 852098, 852099,
				852100, 852101, 852102, 852103, 852104, 852105, 852106,
				852107, 852108, 852109, 852110, 852111, 852112, 852113,
				852114, 852115, 852116, 917534, 917543, 852165, 917547,
				917546, 917539, 917551, 917552, 917553, 917554, 917554,
				917555, 917556, 917554, 917557 }, 
		{ -1, -1, -1, -1, -1, 852093, 852094, 852095, 852117, 852118, 786564, 786565, 786566, 852119, 786567, 786568, 786569, 786570, 786571, 786572, 786573, 786574, 786575, 786576, 851968, 851969, 851970, 851971, 851972, 851973, 851974, 851975, 851976, 851977, 851978, 851979, 852120, 852121, 852122, 852123, 852124, 852125, 852126, 852127, 852128, 852129, 852130, 852131, 852132, 852133, 852134, 852135, 852136, 852137, 852138, 852139, 852140, 852141, 852142, 852143, 852144, 852145, 852146, 852147, 852148, 852150, 852149, 852151, 852152, 852153 },
		{ 852165, 917524, 917526, 917523, 917532, 917515, 917516, 917517, 917527, 917525, 917528, 917518, 917519, 917520, 917529, 917531, 917530 }
	};
    /**
     * Inclusive index bounds of sub-ranges within group 2, each found at the id's first position
     * in that group; loadPage applies a different load rule to each range.
     */
    private static final int frameIdsStart = indexInGroup(2, 852013);
    private static final int frameIdsEnd = indexInGroup(2, 852035);
    private static final int gaugeIdsStart = indexInGroup(2, 852038);
    private static final int gaugeIdsEnd = indexInGroup(2, 852063);
    private static final int overlayIdsStart = indexInGroup(2, 852064);
    private static final int overlayIdsEnd = indexInGroup(2, 852072);
    private static final int pendingStart = indexInGroup(2, 852075);
    private static final int pendingEnd = indexInGroup(2, 852085);
    private static final int matchThreeStart = indexInGroup(2, 852096);
    private static final int matchThreeEnd = indexInGroup(2, 917543);
    private static final int unitStart = indexInGroup(2, 851989);
    private static final int unitEnd = indexInGroup(2, 852008);
    private static final int buildingStart  = indexInGroup(2, 786457);
    private static final int buildingEnd = indexInGroup(2, 786492);

	/**
	 * Ids from the pending range loaded by loadPage, at most 10, later replayed by
	 * loadPendingPages.
	 */
	private static int[] pendingIds;
	private static int pendingCount;

	/**
	 * stages[t] counts unlocked event entries of type t (0 to 10); newType is a type unlocked
	 * exactly at the current level, or -1.
	 */
	private static int[] stages;
	private static int newType;

	// Always searches group 2, whatever group is passed
	private static int indexInGroup(int group, int id) {
		// Linear scan returning the first matching index, or -1 when the id is -1 or absent.
		int[] ids = idGroups[2];
		int i = 0;
		while (i < ids.length) {
			if (id == -1) {
				return -1;
			}
			if (id != ids[i]) {
				i++;
			} else {
				return i;
			}
		}
		return -1;
	}

	public static void tallyEntries(int level, int frame)
	{
		// EVENT_TABLE is read as triples of (level threshold, type, third value); only types below
		// 10000 are counted. For example, entries (0,3,x) and (5,3,y) at level 5 give stages[3] =
		// 2. With frame 0 and level 5, newType becomes 3, and the last matching entry wins.
		stages = new int[11];
		newType = -1;
		for (int i = 0; i < GameConstants.EVENT_TABLE.length / 3; i++) {
			if (level >= GameConstants.EVENT_TABLE[i * 3] && GameConstants.EVENT_TABLE[i * 3 + 1] < 10000) {
				stages[GameConstants.EVENT_TABLE[i * 3 + 1]]++;
				if (level > 0 && level == GameConstants.EVENT_TABLE[i * 3] && frame == 0) {
					newType = GameConstants.EVENT_TABLE[i * 3 + 1];
				}
			}
		}
	}

	// Groups are loaded in pages of 50 ids
	public static int pageCount(int group) {
		// Integer division plus one, so 19 ids give 1 page and exactly 50 ids give 2 pages, the
		// second empty.
		return 1 + idGroups[group].length / 50;
	}

	public static void loadPage(int group, int page, int level)
	{
		// Covers indexes page*50 through page*50+49, stopping early at the end of the group; ids
		// of other groups, and ids of group 2 outside every range, load with no filter.
		for (int i = page * 50; i < (page + 1) * 50; i++) {
			if (i >= idGroups[group].length) {
				break;
			}
			int id = idGroups[group][i];
			if (id != -1) {
				int wanted = 0;
				if (group == 2) {
					if (i >= frameIdsStart && i <= frameIdsEnd) {
						// Frame and gauge ids load only when they match the current stage of some
						// type; stages must already be set or matchesTable throws
						// NullPointerException.
						if (!matchesTable(id, IdTables.frameIds)) {
							continue;
						}
					} else if (i >= gaugeIdsStart && i <= gaugeIdsEnd) {
						if (!matchesTable(id, IdTables.gaugeIds)) {
							continue;
						}
					} else if (i >= overlayIdsStart && i <= overlayIdsEnd) {
						// At level 0, only the two listed overlays load. Otherwise, while the
						// overlay of newType is not cached, every other overlay id met here is
						// unloaded and only that one is loaded.
						if (level == 0 && (id == 852068 || id == 852065)) {
							wanted = 1;
						} else if (newType != -1 && getAnimationById(IdTables.overlayIds[newType]) == null) {
							if (IdTables.overlayIds[newType].intValue() != id) {
								unloadAnimation(id);
							} else {
								wanted = 1;
							}
						}
						if (wanted == 0) {
							continue;
						}
					} else if (i >= matchThreeStart && i <= matchThreeEnd) {
						// Match-three ids load only from level 1000 up.
						if (level < 1000) {
							continue;
						}
					} else if (i >= unitStart && i <= unitEnd) {
						// A unit id loads when any unlocked customer type (type minus 10000
						// indexes CUSTOMER_STATS) lists it in column 8, 9 or 10, or when type 4 is
						// unlocked for id 852008.
						for (int j = 0; j < GameConstants.EVENT_TABLE.length / 3; j++) {
							if (level >= GameConstants.EVENT_TABLE[j * 3]) {
								int type = GameConstants.EVENT_TABLE[j * 3 + 1];
								if (type >= 10000) {
									if (id == GameConstants.CUSTOMER_STATS[type - 10000][8] || id == GameConstants.CUSTOMER_STATS[type - 10000][10] || id == GameConstants.CUSTOMER_STATS[type - 10000][9]) {
										wanted = 1;
										break;
									}
								} else if (id == 852008 && type == 4) {
									wanted = 1;
									break;
								}
							}
						}
						if (wanted == 0) {
							continue;
						}
					} else if (i >= buildingStart && i <= buildingEnd) {
						// The scan stops at the first entry above the level, so it depends on
						// EVENT_TABLE being ordered by level; building ids load once type 2 is
						// reached.
						for (int j = 0; j < GameConstants.EVENT_TABLE.length / 3; j++) {
							if (GameConstants.EVENT_TABLE[j * 3] > level) {
								break;
							} else {
								if (GameConstants.EVENT_TABLE[j * 3 + 1] == 2) {
									wanted = 1;
									break;
								}
							}
						}
						if (wanted == 0) {
							continue;
						}
					}
				}

				Integer aniKey = new Integer(id);
				if (animations.get(aniKey) == null) {
					Animator anim = new Animator(Animator.loadSprite(id), true);
					// Only newly created pending-range animations are recorded, and any beyond the
					// tenth are not recorded.
					if (i >= pendingStart && i <= pendingEnd) {
						if (pendingIds == null) {
							pendingIds = new int[10];
							pendingCount = 0;
						}
						if (pendingCount < pendingIds.length) {
							pendingIds[pendingCount] = id;
							pendingCount++;
						}
					}

					animations.put(aniKey, anim);
				}
			}
		}
	}

	public static void loadPendingPages()
	{
		if (pendingIds != null) {
			// Walks the recorded ids from last to first, building a fresh Animator for each to
			// cache its images; these are not stored in animations.
			while (--pendingCount >= 0) {
				new Animator(Animator.loadSprite(pendingIds[pendingCount]), true).cacheImages();
			}
		}
	}

	public static void unloadGroup(int group)
	{
		// Only group 4 is ever unloaded; calls for any other group return at once.
		if (group == 0) {
			return;
		}
		if (group != 4) {
			return;
		}
		for (int i = 0; i < idGroups[group].length; i++) {
			unloadAnimation(idGroups[group][i]);
		}
	}

	private static void unloadAnimation(int id)
	{
		if (id != -1) {
			// Removing the entry before release means a later loadPage builds a fresh Animator;
			// unknown ids are ignored.
			Animator anim = (Animator) animations.remove(new Integer(id));
			if (anim != null) {
				anim.release();
			}
		}
	}

	public static Animator getAnimation(int id)
	{
		// Returns null for -1 or for an id not yet loaded, so callers must check the result.
		if (id == -1) {
			return null;
		}

		Animator anim = (Animator) animations.get(new Integer(id));
		if (anim == null) {
			new StringBuffer().append("Warning: Animation ").append(id).append(" has not been loaded").toString();
		}
		return anim;
	}

	public static Animator getAnimationById(Integer id)
	{
		// Same lookup as getAnimation, but keyed directly by the Integer; a null id throws
		// NullPointerException at intValue.
		if (id.intValue() == -1) {
			return null;
		}

		Animator anim = (Animator) animations.get(id);
		if (anim == null) {
			new StringBuffer().append("Warning: Animation ").append(id).append(" has not been loaded").toString();
		}
		return anim;
	}

	public static Animator buildAnimation(int[] ids)
	{
		// Takes the current sprite of each cached animation in the order given; any -1 or unloaded
		// id makes getAnimation return null and throws NullPointerException here.
		AnimationSet[] sprites = new AnimationSet[ids.length];
		for (int i = 0; i < ids.length; i++) {
			sprites[i] = getAnimation(ids[i]).getCurrentSprite();
		}
		return new Animator(sprites, true);
	}

	private static boolean matchesTable(int id, Integer[][] table)
	{
		// Row i belongs to event type i, and column stages[i]-1 holds the id for that type's
		// current stage; for example, stages[3] = 2 matches table[3][1]. stages has 11 slots, so
		// the table may have at most 11 rows.
		for (int i = 0; i < table.length; i++) {
			// Id 852026 matches whenever type 4 has any stage.
			if (i == 4 && stages[i] > 0 && id == 852026) {
				return true;
			}
			// For frameIds, column 0 of any unlocked type also matches.
			if (stages[i] > 0 && (table[i][stages[i] - 1].intValue() == id || (table == IdTables.frameIds && table[i][0].intValue() == id))) {
				return true;
			}
			// For gaugeIds, type 1 past its first stage also matches rows 9 and 10 at the same
			// column.
			if (table == IdTables.gaugeIds && i == 1 && stages[i] > 1 && (table[9][stages[i] - 1].intValue() == id || table[10][stages[i] - 1].intValue() == id)) {
				return true;
			}
		}
		return false;
	}
}
