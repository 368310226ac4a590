/*
 * Acts as the one full-screen canvas and static service hub for MainMidlet. It loads packed
 * resource files and per-language strings, saves byte records, plays music, draws two soft-key
 * items and forwards key events to the midlet. A resource ID holds a file number in its high 16
 * bits and an entry index in its low 16 bits. Only one file is cached at a time in resourceData,
 * so loading one file throws away the cache of the last. setMidlet must run first, because many
 * methods use instance. loadGameData must run before texts, languages, itemTable or the font are
 * used.
 */
import com.nokia.mid.ui.DeviceControl;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends GameCanvas implements PlayerListener {
    
    /**
     * Receives every forwarded key event and draws the frame from paint; set by setMidlet.
     */
    private static MainMidlet midlet;
    /**
     * Set by showScreen so that the showNotify this call causes does not restart the midlet.
     */
    private static boolean ignoreNextShow;
    
    /**
     * Item id shown on the left soft key, or -1 when that side is empty; the right-hand fields
     * follow the same rule.
     */
    private static int leftId;
    private static String leftText;
    private static Image leftImage;
    private static int leftType;
    
    private static int rightId;
    private static String rightText;
    private static Image rightImage;
    private static int rightType;
    
    /**
     * Keys are an item id OR'd with a tag in the top byte: 0 holds the text resource id, 0x1000000
     * the text, 0x2000000 the image and 0x3000000 the type.
     */
    private static Hashtable itemTable;
    private static Font font;

    /**
     * Set only while repaintNow runs, so paint ignores repaints that the system asks for.
     */
    private static boolean repainting;
    private static GameScreen instance;
    
    /**
     * Codes of keys held down, in press order; keyHistoryCount is the index of the last one, with
     * -1 meaning none are held.
     */
    private static int[] keyHistory;
    private static int keyHistoryCount;
    private static int fontHeight;

    private static final String[] mimeTypes = {"audio/midi", "audio/wav", "audio/amr", "audio/mpeg"};
    
    private static Player currentPlayer;
    private static int currentMusicId;
    /**
     * Zero means music is off: playMusic does nothing and setMusicState releases the player.
     */
    private static int musicState;
    private static int currentLoopCount;
    private static boolean vibrationEnabled;
    private static boolean lightsEnabled = true;
    
    /**
     * Name of the file now held in resourceData, or null when the last load failed.
     */
    private static String currentResource;
    private static byte[] resourceData;
    
    private static int languageIndex;
    private static String[] languageCodes;
    private static String[][] languages;
    /**
     * 25 texts read from resource "p" and app properties, indexed 1-based through getText.
     */
    private static String[] texts;
    private static String resourcePrefix = "";
    
    private static boolean saveDisabled;
    private static Trial gameState;
    private static TransformRenderer renderer;

    /**
     * Passing false to GameCanvas keeps the keyPressed, keyReleased and keyRepeated callbacks
     * running.
     */
    public GameScreen() {
        super(false);
        setFullScreenMode(true);
        keyHistory = new int[5];
        keyHistoryCount = -1;
    }

    public static int getScreenWidth() {
        return instance.getWidth();
    }

    public static int getScreenHeight() {
        return instance.getHeight();
    }

    public static int getLanguageIndex() {
        return languageIndex;
    }
    
    public static void setLanguage(int index) {
        languageIndex = index;
    }
    
    public static Trial getGameState() {
        if (gameState == null) {
            gameState = new Trial();
        }
        return gameState;
    }
    
    public static TransformRenderer getRenderer() {
        if (renderer == null) {
            renderer = new TransformRenderer();
        }
        return renderer;
    }

    /**
     * Only the first match is replaced; text without the token is returned as given.
     */
    private static String replaceToken(String text, String token, String value) {
        int index = text.indexOf(token);
        if (index >= 0) {
            return new StringBuffer().append(text.substring(0, index)).append(value).append(text.substring(index + token.length())).toString();
        }
        return text;
    }

    /**
     * Also builds the language table by reading strings 0, 1 and 3 of each language file "l<n>_0".
     * It stops at the first n whose file does not exist.
     */
    public static void loadGameData() {
        MainMidlet.skipUpdate = true;
        texts = new String[25];
        if (!"null".equals("null")) {
            resourcePrefix = "null";
        }
        try {
            // The stream is a list of pairs: a key byte, then a UTF string stored at texts[key -
            // 1]. The end of the stream ends the loop.
            InputStream is = instance.getClass().getResourceAsStream(new StringBuffer().append(resourcePrefix).append("p").toString());
            if (is != null) {
                DataInputStream dis = new DataInputStream(is);
                try {
                    while (true) {
                        byte key = dis.readByte();
                        texts[key - 1] = dis.readUTF();
                    }
                } catch (EOFException e) {
                    dis.close();
                }
            }
        } catch (Exception ex) {
        }
        // A JAD or manifest property "DCHOC-<i>" overrides text i; for example "DCHOC-7" replaces
        // texts[6].
        for (int i = 1; i <= 25; i++) {
            String override = getAppProperty(new StringBuffer().append("DCHOC-").append(i).toString());
            if (override != null) {
                texts[i - 1] = override;
            }
        }
        int count = 0;
        Vector entries = new Vector();
        do {
            int nameId = 0;
            int codeId = 1;
            int captionId = 3;
            // readString picks its file by languageIndex, so it is set to the language being read
            // before each read.
            languageIndex = count;
            entries.addElement(readString(nameId));
            entries.addElement(readString(codeId));
            entries.addElement(readString(captionId));
            count++;
        } while (loadResourceFile(new StringBuffer().append("l").append(count).append("_0").toString()));
        
        languages = new String[count][2];
        languageCodes = new String[count];
        int entryIdx = 0;
        int savedIndex = 0;
        
        for (int i = 0; i < count; i++) {
            languages[i][0] = (String) entries.elementAt(entryIdx++);
            languageCodes[i] = (String) entries.elementAt(entryIdx++);
            // The language whose code equals text 7 becomes the current one; if none matches,
            // language 0 stays selected.
            if (languageCodes[i].equals(texts[6])) {
                savedIndex = i;
            }
            languages[i][1] = (String) entries.elementAt(entryIdx++);
        }
        
        languageIndex = savedIndex;
        itemTable = new Hashtable();
        leftId = -1;
        rightId = -1;
        
        font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
        // Adds 6 pixels to the font height as padding around the soft-key text.
        fontHeight = font.getHeight() + 2 + 2 + 2;
    }

    public static String[][] getLanguages() {
        return languages;
    }

    public static void stopMusic() {
        if (currentPlayer != null) {
            try {
                currentPlayer.stop();
            } catch (Exception ex) {
            }
        }
    }

    public static int getFontHeight() {
        return fontHeight;
    }

    /**
     * index is 1-based. Index 5 is a list of parts split by "!.!". Part i is replaced by a
     * non-empty property "DCHOC-GMG-<i>", and a property equal to text 25 counts as "none". The
     * result is null when every part is "none". Example: "a!.!b" with no properties gives 2 parts
     * and returns "a!.!b".
     */
    public static String getText(int index) {
        String text = texts[index - 1];
        if (index == 5) {
            String partsStr = text;
            text = null;
            if (partsStr != null) {
                String defaultFile = texts[24];
                boolean allDefault = true;
                int partCount = 0;
                int pos = 0;
                String token = "!.!";
                
                // Counts the parts first so the array can be sized. A trailing token adds no empty
                // part: "a!.!" counts 1.
                while (pos < partsStr.length()) {
                    partCount++;
                    int nextPos = partsStr.indexOf(token, pos);
                    if (nextPos == -1) {
                        nextPos = partsStr.length();
                    }
                    pos = nextPos + token.length();
                }
                
                String[] parts = new String[partCount];
                pos = 0;
                
                for (int i = 0; i < parts.length; i++) {
                    int nextPos = partsStr.indexOf(token, pos);
                    if (nextPos == -1) {
                        nextPos = partsStr.length();
                    }
                    String part = partsStr.substring(pos, nextPos);
                    String propKey = new StringBuffer().append("DCHOC-GMG-").append(i).toString();
                    String propValue = getAppProperty(propKey);
                    if (propValue != null && !propValue.equals("")) {
                        if (propValue.equals(defaultFile)) {
                            propValue = "none";
                        }
                        part = propValue;
                    }
                    if (!part.equals("none") && allDefault) {
                        allDefault = false;
                    }
                    parts[i] = part;
                    pos = nextPos + token.length();
                }
                
                if (!allDefault) {
                    text = parts[0];
                    for (int i = 1; i < parts.length; i++) {
                        text = new StringBuffer().append(text).append(token).append(parts[i]).toString();
                    }
                }
            }
        }
        return text;
    }

    /**
     * One value replaces "%U"; several values replace "%0U", "%1U" and so on, first match only.
     * For example, {"x","y"} fills "%0U" with x and "%1U" with y. Any exception returns whatever
     * has been replaced so far.
     */
    public static String replacePlaceholders(String text, String[] values) {
        try {
            if (values.length == 1) {
                text = replaceToken(text, "%U", values[0]);
            } else {
                for (int i = 0; i < values.length; i++) {
                    text = replaceToken(text, new StringBuffer().append("%").append(i).append("U").toString(), values[i]);
                }
            }
        } catch (Exception ex) {
        }
        return text;
    }

    /**
     * Replaces the whole store with one record holding data, or just deletes it when data is null.
     * Unlike saveRecord, it ignores disableSaves.
     */
    public static void writeRecord(String name, byte[] data) {
        MainMidlet.skipUpdate = true;
        try {
            RecordStore.deleteRecordStore(name);
        } catch (Exception ex) {
        }
        if (data != null) {
            RecordStore rs = null;
            try {
                rs = RecordStore.openRecordStore(name, true);
                rs.addRecord(data, 0, data.length);
            } catch (Exception ex) {
            }
            closeStore(rs);
        }
    }

    /**
     * Does the same as writeRecord, but does nothing at all once disableSaves has been called.
     */
    public static void saveRecord(String name, byte[] data) {
        MainMidlet.skipUpdate = true;
        if (saveDisabled) {
            return;
        }
        try {
            RecordStore.deleteRecordStore(name);
        } catch (Exception ex) {
        }
        if (data != null) {
            RecordStore rs = null;
            try {
                rs = RecordStore.openRecordStore(name, true);
                rs.addRecord(data, 0, data.length);
            } catch (Exception ex) {
            }
            closeStore(rs);
        }
    }

    /**
     * Reads record 1, the one the first addRecord in a new store gets. A missing store or any
     * error returns null.
     */
    public static byte[] loadRecord(String name) {
        MainMidlet.skipUpdate = true;
        byte[] data = null;
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(name, false);
            data = rs.getRecord(1);
        } catch (Exception ex) {
        }
        closeStore(rs);
        return data;
    }

    // A store left open by a failed read or write would keep the next deleteRecordStore from working
    private static void closeStore(RecordStore rs) {
        if (rs != null) {
            try {
                rs.closeRecordStore();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Example: ID 65540 is 0x10004, so this reads entry 4 of file "r1".
     */
    public static byte[] loadResource(int resourceId) {
        byte[] data = null;
        if (resourceId != -1) {
            int fileIndex = resourceId >>> 16;
            int entryIndex = resourceId & 0xFFFF;
            String fileName = new StringBuffer().append("r").append(fileIndex).toString();
            loadResourceFile(fileName);
            data = readChunk(entryIndex);
        }
        return data;
    }

    /**
     * Returns true at once when the named file is already cached. On failure it returns false and
     * clears currentResource, so the next call tries again.
     */
    private static boolean loadResourceFile(String fileName) {
        boolean success = false;
        if (fileName.equals(currentResource)) {
            return true;
        }
        MainMidlet.skipUpdate = true;
        InputStream is = null;
        currentResource = null;
        resourceData = null;
        try {
            // The first four bytes of the file hold its total length
            resourceData = new byte[4];
            is = instance.getClass().getResourceAsStream(new StringBuffer().append(resourcePrefix).append(fileName).toString());
            if (is != null) {
                is.read(resourceData, 0, 4);
                int totalLength = readBigEndianInt(0);
                int bytesRead = 4;
                // The buffer covers the whole file, header included. Bytes 0 to 3 stay zero, but
                // offsets in the table still count from the start of the file.
                resourceData = new byte[totalLength];
                // read may return fewer bytes than asked for, so it is called until totalLength
                // bytes are in.
                for (; bytesRead < totalLength; bytesRead += is.read(resourceData, bytesRead, totalLength - bytesRead)) {
                }
                is.close();
                currentResource = fileName;
                success = true;
            }
        } catch (Exception ex) {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception ex2) {
                }
            }
        }
        return success;
    }

    /**
     * The layout is: length at byte 0, entry count at byte 4, and a table of 4-byte absolute
     * offsets from byte 8. Each entry ends where the next begins, and the last ends at the end of
     * the file. Example: entry 1 starts at the int at byte 12 and ends at the int at byte 16.
     */
    private static byte[] readChunk(int index) {
        int totalSize = resourceData.length;
        int count = readBigEndianInt(4);
        int offset = readBigEndianInt(8 + (index << 2));
        
        int size;
        if (index == count - 1) {
            size = totalSize - offset;
        } else {
            size = readBigEndianInt(8 + (index << 2) + 4) - offset;
        }
        
        byte[] chunk = new byte[size];
        System.arraycopy(resourceData, offset, chunk, 0, size);
        return chunk;
    }

    private static int readBigEndianInt(int offset) {
        return (resourceData[offset] & 0xFF) << 24 
             | (resourceData[offset + 1] & 0xFF) << 16 
             | (resourceData[offset + 2] & 0xFF) << 8 
             | resourceData[offset + 3] & 0xFF;
    }

    public static String readString(int resourceId) {
        String result = null;
        
        if (resourceId == -1) {
            return null;
        }
        if (resourceId == -2) {
            return "";
        }
        
        try {
            int fileIndex = resourceId >>> 16;
            int entryIndex = resourceId & 0xFFFF;
            String fileName = new StringBuffer().append("l").append(languageIndex).append("_").append(fileIndex).toString();
            loadResourceFile(fileName);
            byte[] data = readChunk(entryIndex);
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
            result = dis.readUTF();
            dis.close();
        } catch (Exception ex) {
        }
        return result;
    }

    /**
     * Finds the entry the same way readChunk does, but wraps that part of the cached buffer
     * without copying it. Loading another file later replaces resourceData, but this stream still
     * refers to the old array.
     */
    public static BitReader openResourceStream(int resourceId) {
        BitReader reader = null;
        if (resourceId != -1) {
            int fileIndex = resourceId >>> 16;
            int entryIndex = resourceId & 0xFFFF;
            String fileName = new StringBuffer().append("r").append(fileIndex).toString();
            loadResourceFile(fileName);
            
            int totalSize = resourceData.length;
            int count = readBigEndianInt(4);
            int offset = readBigEndianInt(8 + (entryIndex << 2));
            int size;
            if (entryIndex == count - 1) {
                size = totalSize - offset;
            } else {
                size = readBigEndianInt(8 + (entryIndex << 2) + 4) - offset;
            }
            
            ByteArrayInputStream bais = new ByteArrayInputStream(resourceData, offset, size);
            reader = new BitReader();
            reader.stream = new DataInputStream(bais);
            reader.length = size;
            reader.active = true;
        }
        return reader;
    }

    /**
     * Returns null for -1; any other ID is copied into its own array through loadResource.
     */
    public static DataInputStream openDataStream(int resourceId) {
        if (resourceId != -1) {
            byte[] data = loadResource(resourceId);
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            return new DataInputStream(bais);
        }
        return null;
    }

    public static Image loadImage(int resourceId) {
        Image image = null;
        if (resourceId != -1) {
            byte[] data = loadResource(resourceId);
            image = Image.createImage(data, 0, data.length);
        }
        return image;
    }

    /**
     * These four IDs are played with mimeTypes[1] and every other ID with mimeTypes[0]. Any
     * failure, including a missing resource, returns null.
     */
    private static Player createPlayer(int resourceId) {
        try {
            byte[] data = loadResource(resourceId);
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            int mimeIndex;
            switch (resourceId) {
                case 458752:
                case 524288:
                case 524289:
                case 589824:
                    mimeIndex = 1;
                    break;
                default:
                    mimeIndex = 0;
                    break;
            }
            Player player = Manager.createPlayer(bais, mimeTypes[mimeIndex]);
            player.addPlayerListener(instance);
            return player;
        } catch (Exception ex) {
            return null;
        }
    }

    private static Player createAndStartPlayer(int resourceId, int loopCount) {
        Player player = null;
        try {
            player = createPlayer(resourceId);
            // Prefetch is skipped when the player is already PREFETCHED (300). Volume is set to
            // 100, the top of the VolumeControl range.
            if (player.getState() != 300) {
                player.prefetch();
            }
            player.setLoopCount(loopCount);
            VolumeControl vc = (VolumeControl) player.getControl("VolumeControl");
            if (vc != null) {
                vc.setLevel(100);
            }
            // When createPlayer returned null, the exception is caught here and null is returned.
            player.start();
        } catch (Exception ex) {
        }
        return player;
    }

    /**
     * The old player is stopped and closed before the new one starts. The ID and loop count are
     * kept so setMusicState can restart the track.
     */
    public static void playMusic(int resourceId, int loopCount) {
        if (musicState == 0 || resourceId == -1) {
            return;
        }
        releaseCurrentPlayer();
        currentLoopCount = loopCount;
        currentPlayer = createAndStartPlayer(resourceId, loopCount);
        currentMusicId = resourceId;
    }

    public final void playerUpdate(Player player, String event, Object data) {
    }

    public static void releaseMusic() {
        releasePlayer(null);
    }

    public static void releaseCurrentPlayer() {
        releasePlayer(currentPlayer);
        currentMusicId = -1;
        currentPlayer = null;
    }

    /**
     * When turning music on, the current player is first stopped, deallocated and closed. A closed
     * player reports state 0 (CLOSED), so a fresh player is built from the saved ID and loop count
     * and the track starts over. Nothing starts if no track was playing.
     */
    public static void setMusicState(int state) {
        musicState = state;
        if (musicState == 0) {
            releaseCurrentPlayer();
        } else {
            releasePlayer(currentPlayer);
            if (musicState != 0 && currentPlayer != null) {
                try {
                    if (currentPlayer.getState() == 0) {
                        currentPlayer = createAndStartPlayer(currentMusicId, currentLoopCount);
                    } else {
                        currentPlayer.start();
                    }
                } catch (Exception ex) {
                }
            }
        }
    }

    public static int getMusicState() {
        return musicState;
    }

    private static void releasePlayer(Player player) {
        if (player != null) {
            try {
                player.stop();
                player.deallocate();
                player.close();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Side 1 forces the left slot and any value other than 0 or 1 forces the right slot. Side 0
     * chooses: types 0 and 1 prefer the left, other types the right. The id must be registered,
     * because its type is unboxed without a null check.
     */
    public static void setDisplayedItem(int id, int side) {
        String text = (String) itemTable.get(new Integer(0x1000000 | id));
        Image image = (Image) itemTable.get(new Integer(0x2000000 | id));
        int type = ((Integer) itemTable.get(new Integer(0x3000000 | id))).intValue();
        
        boolean isLeft = true;
        int swapId = -1;
        
        if (side == 0) {
            if (type == 0 || type == 1) {
                if (leftId != -1) {
                    // Example: left holds type 1 and a type 0 item arrives. The old left item
                    // moves right, and the new one takes the left.
                    if (type < leftType) {
                        swapId = leftId;
                    } else {
                        isLeft = false;
                    }
                }
            } else if (rightId == -1) {
                isLeft = false;
            } else if (type > rightType) {
                swapId = rightId;
                isLeft = false;
            }
            
            if (swapId != -1) {
                // Both sides are cleared before the displaced item is placed again, so the item on
                // the other side is removed.
                clearDisplayedItem();
                if (isLeft) {
                    setDisplayedItem(swapId, 3);
                } else {
                    setDisplayedItem(swapId, 1);
                }
            }
        } else if (side != 1) {
            isLeft = false;
        }
        
        if (isLeft) {
            leftId = id;
            leftImage = image;
            leftText = text;
            leftType = type;
        } else {
            rightId = id;
            rightImage = image;
            rightText = text;
            rightType = type;
        }
    }

    /**
     * With no image, no 0x2000000 entry is stored. The later lookup then yields null and paint
     * draws the text instead.
     */
    public static void registerItem(int id, int textId, Image image, int type) {
        itemTable.put(new Integer(0 | id), new Integer(textId));
        itemTable.put(new Integer(0x1000000 | id), readString(textId));
        if (image != null) {
            itemTable.put(new Integer(0x2000000 | id), image);
        }
        itemTable.put(new Integer(0x3000000 | id), new Integer(type));
    }

    public static void clearDisplayedItem() {
        leftId = -1;
        leftImage = null;
        leftText = null;
        rightId = -1;
        rightImage = null;
        rightText = null;
    }

    /**
     * Text 22 must be a number from 0 to 4 that picks from the last row of noteIds. A non-number
     * throws NumberFormatException. -1, -2, a failed read and a one-character string all end as
     * "".
     */
    public static String getLinkNote(int keyType) {
        String note = null;
        int[][] noteIds = {
            {-1, -2, -2, -2, -2}, 
            {-1, -2, -2, -2, -1}, 
            {-1, 65540, -2, 65541, 65542}
        };
        
        String param = getText(22);
        if (param != null) {
            int idx = Integer.parseInt(param);
            // Example: text 22 = "1" picks 65540, which is entry 4 of language file
            // "l<language>_1".
            note = readString(noteIds[2][idx]);
            if (note != null && note.length() == 1) {
                note = null;
            }
        }
        
        if (note == null) {
            note = "";
        }
        return note;
    }

    public static void vibrate() {
        if (vibrationEnabled) {
            Display.getDisplay(midlet).vibrate(200);
        }
    }

    public static void disableSaves() {
        saveDisabled = true;
    }

    public static String getAppProperty(String key) {
        return MainMidlet.instance.getAppProperty(key);
    }

    public static void setStatusText(String text) {
        // 16777216 is 0x1000000 | 0, the text slot of item 0. A copy already shown on either side
        // is updated as well.
        itemTable.put(new Integer(16777216), text);
        if (leftId == 0) {
            leftText = text;
        }
        if (rightId == 0) {
            rightText = text;
        }
    }

    /**
     * Returns the type stored for a registered id, the same value setDisplayedItem uses for
     * placement.
     */
    public static int getKeyAction(int key) {
        return ((Integer) itemTable.get(new Integer(0x3000000 | key))).intValue();
    }

    /**
     * Mode 0 sends a release (event 1) for every key still held and empties the history. Mode 2
     * reads the media time of a player that is not closed and ignores the result. Other modes,
     * such as the 3 from keyPressed, do nothing here.
     */
    public static void handleKeyQueue(int mode) {
        if (mode == 0) {
            for (int i = 0; i <= keyHistoryCount; i++) {
                midlet.onKeyEvent(keyHistory[i], 1);
            }
            keyHistoryCount = -1;
        }
        if (mode == 2 && currentPlayer != null && currentPlayer.getState() != 0) {
            currentPlayer.getMediaTime();
        }
    }

    public static void keepBacklightOn() {
        if (lightsEnabled) {
            // Nokia UI call that sets light 0 to level 100.
            DeviceControl.setLights(0, 100);
        }
    }

    public static boolean isVibrationEnabled() {
        return vibrationEnabled;
    }

    public static void setVibrationEnabled(boolean enabled) {
        if (!enabled) {
            // A duration of 0 stops any vibration that is running.
            Display.getDisplay(midlet).vibrate(0);
        }
        vibrationEnabled = enabled;
    }

    /**
     * The canvas is created only once; later calls just replace the midlet reference.
     */
    public static void setMidlet(MainMidlet mainMidlet) {
        if (instance == null) {
            instance = new GameScreen();
        }
        midlet = mainMidlet;
    }

    /**
     * serviceRepaints waits until paint has finished, so the flag is true for exactly that paint.
     */
    public static void repaintNow() {
        repainting = true;
        instance.repaint();
        instance.serviceRepaints();
        repainting = false;
    }

    public static Object[] getSaveData() {
        Object[] data = new Object[4];
        // Hands a four-slot array to DCPizza.loadHighScores to fill.
        DCPizza.loadHighScores(data);
        return data;
    }

    public static void showScreen(boolean flag) {
        ignoreNextShow = true;
        Display.getDisplay(MainMidlet.instance).setCurrent(instance);
    }

    /**
     * The midlet draws the frame first. The clip is then reset to the whole screen so the soft-key
     * items are not cut off by a clip left over from that drawing.
     */
    public final void paint(Graphics g) {
        if (!repainting) {
            return;
        }
        midlet.render(g);
        g.setClip(0, 0, instance.getWidth(), instance.getHeight());
        int width = instance.getWidth();
        int bottom = instance.getHeight() - 2;
        g.setFont(font);
        
        if (leftId != -1) {
            if (leftImage != null) {
                int offset = 2;
                // Anchor 20 is TOP|LEFT, so the image sits 2 pixels above the bottom edge.
                g.drawImage(leftImage, offset, bottom - leftImage.getHeight(), 20);
            } else {
                int offset = 0 + 2;
                int baseline = bottom - 1;
                // Black copies offset one pixel left, up, right and down, with white drawn over
                // them, give an outlined label. Anchor 36 is BOTTOM|LEFT.
                g.setColor(0);
                g.drawString(leftText, offset, baseline, 36);
                g.drawString(leftText, offset + 1, baseline - 1, 36);
                g.drawString(leftText, offset + 2, baseline, 36);
                g.drawString(leftText, offset + 1, baseline + 1, 36);
                g.setColor(16777215);
                g.drawString(leftText, offset + 1, baseline, 36);
            }
        }
        
        if (rightId != -1) {
            if (rightImage != null) {
                // The right image ends 2 pixels from the right edge. Text uses anchor 40,
                // BOTTOM|RIGHT, so it ends there too.
                int xPos = width - 2 - rightImage.getWidth();
                g.drawImage(rightImage, xPos, bottom - rightImage.getHeight(), 20);
            } else {
                int xPos = width - 2;
                int baseline = bottom - 1;
                g.setColor(0);
                g.drawString(rightText, xPos - 1, baseline, 40);
                g.drawString(rightText, xPos, baseline - 1, 40);
                g.drawString(rightText, xPos + 1, baseline, 40);
                g.drawString(rightText, xPos, baseline + 1, 40);
                g.setColor(16777215);
                g.drawString(rightText, xPos, baseline, 40);
            }
        }
    }

    protected final void keyPressed(int keyCode) {
        handleKeyQueue(3);
        // When the history array is full, it grows by one slot, copying the old contents.
        keyHistoryCount++;
        if (keyHistoryCount >= keyHistory.length) {
            int[] oldArray = keyHistory;
            keyHistory = new int[oldArray.length + 1];
            System.arraycopy(oldArray, 0, keyHistory, 0, oldArray.length);
        }
        keyHistory[keyHistoryCount] = keyCode;
        
        // Key -6 activates the left item and -7 the right item (event 3, with the item id instead
        // of the key code). Every other key is sent as a press (event 0).
        if (keyCode == -6) {
            if (leftId != -1) {
                midlet.onKeyEvent(leftId, 3);
            }
        } else if (keyCode == -7) {
            if (rightId != -1) {
                midlet.onKeyEvent(rightId, 3);
            }
        } else {
            midlet.onKeyEvent(keyCode, 0);
        }
    }

    /**
     * Removes every copy of the key from the history and closes the gaps. Example: history [4,7,4]
     * with count 2, then releasing 4, leaves [7] with count 0.
     */
    protected final void keyReleased(int keyCode) {
        int skip = 0;
        for (int i = 0; i <= keyHistoryCount; i++) {
            while (i + skip <= keyHistoryCount && keyHistory[i + skip] == keyCode) {
                skip++;
            }
            if (i + skip <= keyHistoryCount) {
                keyHistory[i] = keyHistory[i + skip];
            }
        }
        keyHistoryCount -= skip;
        
        // Releases of -6 and -7 are not forwarded, like their repeats in keyRepeated.
        if (keyCode != -6 && keyCode != -6 && keyCode != -7 && keyCode != -7) {
            midlet.onKeyEvent(keyCode, 1);
        }
    }

    protected final void keyRepeated(int keyCode) {
        if (keyCode != -6 && keyCode != -6 && keyCode != -7 && keyCode != -7) {
            midlet.onKeyEvent(keyCode, 2);
        }
    }

    /**
     * Any error from the midlet is swallowed so it cannot escape the system callback.
     */
    protected final void hideNotify() {
        try {
            midlet.pauseApp();
        } catch (Throwable ex) {
        }
    }

    /**
     * A show caused by showScreen is skipped once; every other show, such as a return after
     * hideNotify, restarts the midlet.
     */
    protected final void showNotify() {
        if (ignoreNextShow) {
            ignoreNextShow = false;
        } else {
            try {
                midlet.startApp();
            } catch (Throwable ex) {
            }
        }
    }

    /**
     * Digits 48 to 57, '*' (42) and '#' (35) pass through unchanged. Otherwise the Canvas game
     * action is mapped to a digit: FIRE (8) to '5', UP (1) to '2', DOWN (6) to '8', LEFT (2) to
     * '4' and RIGHT (5) to '6'. Anything else gives 0.
     */
    public static int mapKeyCode(int keyCode) {
        if ((keyCode >= 48 && keyCode <= 57) || keyCode == 42 || keyCode == 35) {
            return keyCode;
        }
        
        int gameAction = 0;
        try {
            // -11111 never reaches getGameAction; an exception thrown by getGameAction leaves the
            // action at 0.
            if (keyCode != -11111) {
                gameAction = instance.getGameAction(keyCode);
            }
        } catch (Exception ex) {
        }
        
        if (gameAction != 0) {
            int result;
            if (gameAction == 8) {
                result = 53;
            } else if (gameAction == 1) {
                result = 50;
            } else if (gameAction == 6) {
                result = 56;
            } else if (gameAction == 2) {
                result = 52;
            } else if (gameAction == 5) {
                result = 54;
            } else {
                result = 0;
            }
            return result;
        }
        return 0;
    }
}
