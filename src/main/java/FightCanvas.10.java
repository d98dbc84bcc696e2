import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Control;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class FightCanvas extends Canvas implements Runnable
{
	private String[] heroNames = new String[]{"风间仁", "白头山", "艾丽莎", "雷武龙", "凌晓雨", "里奥", "杰克", "斗神"};
	private String[] labels;
	private Image[] images,cgImages,effectImages;	
	private byte phase;
	private static int tileWidth = 24;
	private static int tileHeight = 24;
	private static int gridSize = 100;
	private boolean paused,paused2,atEnd,canRetry;
	private String currentText,currentScript,message;
	private int cursor,cursorY,frameCounter2 = 0,frameDelay = 30;
	private Image background,battleBackground;
	private Menu currentMotion,cpuProgress,dataStoreC,dataStoreD,angerPanel;
	private String statusLabel = "null";
	private Actor cursorRole,enemy,player;
	private static byte difficulty;
	private static Font font;
	private static int lineHeight;
	public String pendingScene = null;
	private LineList actorList = new LineList();
	private static byte[] resourceData;
	private static byte currentSection;
	private short bgOffset;
	public static int gameMode;
	private static int musicTrack;
	private static LineList scriptLines;
	private static Hashtable resourceTable;
	private static LineList eventQueue;
	private LineList eventTable;
	private static Random random;
	private int challengeIndex,eventIndex,introPhase,volume,frameCounter,animTick;
	private boolean inBattle;
	private String helpText;
	public boolean autoPlay, actionPressed;
	public int lastTrack = -1;
	private boolean clearScreen;
	
	/**
	 * Runs only in mode 5. In battle, no trigger fires until one fighter reaches 0 hp. Type 0
	 * fires without a condition and does not return, so later entries are still checked in the
	 * same pass.
	 */
	private boolean checkTriggers()
	{
		boolean triggered = false;
		
		if (gameMode == 5)
		{
			for (int i = 0; i < eventTable.size(); ++i)
			{
				if (inBattle && player.hp > 0 && player.opponent.hp > 0)
				{
					// no triggers while both fighters are still standing in battle
				}
				else
				{
					String[] behaviorItem = (String[])eventTable.get(i);
					String trigName = behaviorItem[0];
					int condType = Integer.parseInt(behaviorItem[1]);
					LineList condsList = splitTokens(behaviorItem[3], "|");
					
					switch (condType)
					{
						case 0:
						{
							pendingScene = trigName;
							musicTrack = 0;
							setMode(4);
							callScript(pendingScene);
							flushPendingWaits();
							triggered = true;
							break;
						}
							
						case 3:
						{							
							// (byte)(state>>8) reads bits 8-15 of the state. A nonzero value
							// blocks this trigger, and so does a running combo.
							if (comboCount > 0 || (byte)(player.state>>8) != 0 || (byte)(player.opponent.state>>8) != 0 || pendingScene == trigName)
							{}
							else
							{
								// A strict comparison, so a tie in hp goes to the branch where the
								// player's state is changed.
								if (player.hp > player.opponent.hp)
								{
									pendingScene = trigName;
																		
									// 0xf00 sets bits 8-15 to 0x0f, which is the same field tested
									// above.
									changeActorState(player.opponent, null, (short)0xf00);
								}
								else
								{
									pendingScene = behaviorItem[3];
									
									changeActorState(player, null, (short)0xf00);
								}
								
								// musicTrack serves as the script line pointer here; it is reset
								// to 0 before the scene script starts.
								musicTrack = 0;
								callScript(pendingScene);
								triggered = true;
								resetInput();
								
								return triggered;
							}
			
							
							if (difficulty == 2)
							{
								// On difficulty 2, challengeIndex picks an extra failure rule. For
								// example, index 2 fires once the player drops below half of
								// maxHp.
								if (((challengeIndex == 1 && comboCount <= 19) || 
									 (challengeIndex == 2 && player.hp < player.maxHp / 2) || 
									 (challengeIndex == 3 && comboCount <= 39) || 
									 (challengeIndex == 4 && player.hp < player.maxHp))
									 && 
									(byte)(player.state>>8) == 0 && (byte)(player.opponent.state>>8) == 0 && pendingScene != trigName)
								{
										pendingScene = behaviorItem[3];										
										changeActorState(player, null, (short)0xf00);
										
										musicTrack = 0;
										callScript(pendingScene);
										triggered = true;
										resetInput();
										return triggered;
								}
							}
							
							break;
							
						}
						
						case 4:						
						{
							Actor aa = null;
							boolean is_anger = false;
							
							// condsList holds a role name in column 0 and a state value in column
							// 1. The trigger fires when that actor's state equals the value and
							// clearScreen is off.
							if ((aa=getRole(findRoleIndex(condsList.getString(0)))) != null && (short)condsList.getInt(1) == aa.state && !clearScreen)
							{
								is_anger = true;
							}
										
							if (is_anger && pendingScene != trigName)
							{
								pendingScene = trigName;
								
								musicTrack = 0;
								
								callScript(pendingScene);
								triggered = true;
								resetInput();
								return triggered;
							}
							
							break;
						}
					}
				}
			}
		}
		
		return triggered;
	}
	
	/**
	 * Ids -1 and -2 clear every trigger and reset eventIndex. Any other id removes only the last
	 * entry whose column 4 matches; a non-numeric column reads as 0.
	 */
	private void removeTriggerById(int id)
	{	
		if (id == -1 || id == -2)
		{
			eventTable.clear();
			eventIndex = 0;
		}
		else
		{
			for (int i=eventTable.size()-1; i>=0; --i)
			{
				String[] tab = (String[])eventTable.get(i);
				if (parseIntOrZero(tab[4]) == id)
				{
					eventTable.remove(i);
					new StringBuffer().append("delTrig=").append(i).toString();
					break;
				}
			}
		}
	}
	
	private void removeTrigger(String stNa, int id)
	{
		if (stNa != null && stNa != "")
		{
			for (int i=eventTable.size()-1; i>=0; --i)
			{
				String[] tab = (String[])eventTable.get(i);
				if (tab[0].equals(stNa))
				{
					eventTable.remove(i);
					new StringBuffer().append("delTrig=").append(stNa).toString();
					break;
				}
			}
		}
		else
			removeTriggerById(id);
	}
	
	/**
	 * Never overwrites; returns false if the name already exists, compared without regard to case.
	 */
	private boolean declareVariable(String vr, String vl)
	{
		if (findVariable(vr) == -1)
		{
			String[] VariableStruct = new String[2];
			VariableStruct[0] = vr;			
			VariableStruct[1] = String.valueOf(vl);
			new StringBuffer().append(vr).append(" = ").append(vl).toString();
			eventQueue.add((Object) VariableStruct);
			return true;
		}
		
		return false;
	}
	
	/**
	 * Declaring first ensures storeVariable finds a slot. A value that names a variable copies
	 * that variable's value; any other text is parsed, and a non-number becomes 0.
	 */
	private void assignVariable(String vr, String vl)
	{
		declareVariable(vr, vl);
		int i = findVariable(vl);
		if (i >= 0)
			storeVariable(vr, resolveValue(vl));
		else
			storeVariable(vr, parseIntOrZero(vl));
	}
	
	/**
	 * The variable must already exist, because findVariable returns -1 otherwise.
	 */
	private void storeVariable(String vr, int vl)
	{
		Object[] vrt = (Object[])eventQueue.get(findVariable(vr));
		vrt[1] = String.valueOf(vl);
	}
	
	/**
	 * "l" in any case gives 1; every other value gives 2.
	 */
	private static int parseDirection(String val) 
	{
		int dir = 2;
		if (val.toLowerCase().compareTo("l") == 0) dir = 1;
		return dir;
	}
	
	/**
	 * Only one && or || is split, and && wins if both appear. An operator at index 0 is not
	 * treated as a split. A true condition jumps to targ. A false one with a target returns true
	 * without moving. A false one with no target moves the pointer to the next type-9 line.
	 */
	private boolean evaluateCondition(String opd, String targ)
	{		
		int op_idx = opd.indexOf("&&");
		int opo_idx = opd.indexOf("||");
		
		String v1 = "";
		String v2 = "";
		boolean ret = false;
		
		if (op_idx > 0 || opo_idx > 0)
		{
			int split = op_idx > 0 ? op_idx : opo_idx;
			v1 = opd.substring(0, split).trim();
			v2 = opd.substring(split+2, opd.length()).trim();
		}
		
		if (op_idx > 0)
		{		
			ret = (evaluateComparison(v1) && evaluateComparison(v2));
		}
		else if (opo_idx > 0)
		{
			ret = (evaluateComparison(v1) || evaluateComparison(v2));
		}
		else
			ret = evaluateComparison(opd);
			
		if (ret)
			jumpToLabel(targ);
		else
			if (targ.length() > 0) return true;
			else
				// no target label: advance to the next script line of type 9
				for (int i=musicTrack; i<scriptLines.size(); ++i)
				{
					LineList tab = (LineList)scriptLines.get(i);
					int attr = tab.getInt(0);
					if (attr == 9)
					{
						return true;
					}
					
					++musicTrack;
				}
			
		return false;
	}
	
	/**
	 * The first character of "=!<>[]" present in the text decides the test. '[' means <= and ']'
	 * means >=. The left side is read as a variable and the right side as a literal, so "hp[10" is
	 * true when hp is at most 10.
	 */
	private boolean evaluateComparison(String opd)
	{
		for (int i = 0; i < 6; ++i)
		{
			int idx = opd.indexOf("=!<>[]".charAt(i));
			if (idx == -1) continue;
			
			String v1 = opd.substring(0, idx);
			String v2 = opd.substring(idx+1, opd.length());			
			int vl1 = resolveValue(v1);
			int vl2 = parseIntOrZero(v2);
			
			switch (i)
			{
				case 0: 
					if (vl1 == vl2) return true;
					break;
				case 1: 
					if (vl1 != vl2) return true;
					break;
				case 2: 
					if (vl1 < vl2) return true;
					break;
				case 3: 
					if (vl1 > vl2) return true;
					break;
				case 4: 
					if (vl1 <= vl2) return true;
					break;
				case 5: 
					if (vl1 >= vl2) return true;
					break;
			}
			
			break;
		}
		
		return false;
	}
	
	/**
	 * Labels are script lines whose first token is the name plus ':', matched without regard to
	 * case. If none matches, the pointer is left unchanged.
	 */
	private static void jumpToLabel(String tar)
	{
		LineList tbl;
		
		for (int i=0; i<scriptLines.size(); ++i)
		{
			tbl = (LineList)scriptLines.get(i);
			String name = tbl.getString(0);
			String name2 = name.toLowerCase();
			tar = tar.toLowerCase();
			boolean eql = name2.equals(tar+":");
			if (eql)
			{
				new StringBuffer().append("falg=").append(tar).append(":").append(i).toString();
				musicTrack = i;
				break;
			}
		}
	}
	
	private void computeAssignment(String stm)
	{
		LineList parts = splitTokens(stm, "=");
		String opd = parts.getString(0).trim();
		String[] vrt = (String[])eventQueue.get(findVariable(opd));
		
		for (int k = 0; k < 5; ++k)
		{
			int sig = stm.indexOf("+-*/%".charAt(k));
			if (sig < 0) continue;
			
			String ops = stm.substring(stm.indexOf('=') + 1, sig).trim();
			String opd2 = stm.substring(sig + 1, stm.length()).trim();
			
			int op1 = resolveValue(ops);
			if (op1 == 0) op1 = parseIntOrZero(ops);
				
			int op2 = resolveValue(opd2);
			if (op2 == 0) op2 = parseIntOrZero(opd2);
			
			int v = 0;
			switch (k)
			{
				case 0: 
					v = op1 + op2; 
					break;
				case 1: 
					v = op1 - op2; 
					break;				
				case 2: 
					v = op1 * op2; 
					break;
				case 3: 
					// Division by zero is treated as division by 1.
					if (op2 == 0) op2 = 1;
					v = op1 / op2; 
					break;
				case 4: 
					v = op1 % op2; 
					break;
			}
			
			new StringBuffer().append(vrt[0]).append("=").append(v).toString();
			storeVariable(vrt[0], v);
			break;
		}
	}	
 
	private static int findVariable(String tar)
	{
		tar = tar.toLowerCase();
		for (int i = 0; i<eventQueue.size(); ++i)
		{
			String name = ((String[])eventQueue.get(i))[0].toLowerCase();
			if (name.equals(tar))
			{
				return i;
			}
		}
		
		return -1;
	}
 
	/**
	 * Strips one leading '$' and ignores case. An unknown name gives 0.
	 */
	private int resolveValue(String tar)
	{
		if (tar.toLowerCase().charAt(0) == '$') tar = tar.substring(1);
		tar = tar.toLowerCase();
		for (int i=0; i<eventQueue.size(); ++i)
		{
			String[] tb = (String[])eventQueue.get(i);
			String name = tb[0].toLowerCase();
			if (name.compareTo(tar) == 0)
				return parseIntOrZero((tb)[1]);
		}
		
		return 0;
	}
	
	// Quoted tokens may contain the delimiter; "$name" tokens are replaced by the variable's value.
	private LineList splitTokens(String tar, String delim)
	{
		// The delimiter is appended so the last token is terminated like the others. An empty
		// input with a one-character delimiter yields a single empty token.
		String sk = tar + delim;
		LineList temp = new LineList();
		String img = "\"";
		int tChar = 0;
		int i = 0;
		
		if (sk.length() < 2)
		{
			temp.add("");
			return temp;
		}
		
		i = sk.indexOf(delim, 0);
		while (i < sk.length() && i >= 0)
		{
			String str = sk.substring(tChar, i);
			if (str.charAt(0) == img.charAt(0))
			{
				// A quoted token ends at the next quote. Stepping past that quote lets tChar then
				// skip the delimiter after it.
				i = sk.indexOf(img, tChar+1);
				str = sk.substring(tChar + 1, i);
				i += 1;
			}
			
			if (str.charAt(0) == '$')
				str = String.valueOf(resolveValue(str.substring(1)));
			
			temp.add(str);
			tChar = i + 1;
			i = sk.indexOf(delim, tChar);
		}
		
		return temp;
	}
	
	/**
	 * A trailing delimiter is added if missing so the last field counts. For example, "a|b"
	 * becomes "a|b|" and gives 2. The search starts at index 1, so a delimiter at index 0 is not
	 * counted.
	 */
	private static int countOccurrences(String tar, String delim)
	{
		String sk = tar;
		if (!tar.substring(tar.length() - 1).equals(delim))
		sk += delim;
		int k = 0;
		int count = 0;
		
		while (k != -1)
		{
			k = sk.indexOf(delim, k + 1);
			if (k != -1)
				count += 1;
		}
		
		return count;
	}
	
	private static int parseIntOrZero(String str)
	{
		int r = 0;
		try {
			r = Integer.parseInt(str);
		} catch (Exception expt) {
			r = 0;
		}
		
		return r;
	}
	
	/**
	 * The stream starts with a short count, followed by that many 16-bit chars. Any failure gives
	 * null.
	 */
	private StringBuffer readUtf16String(String filename)
	{
	    final StringBuffer data = new StringBuffer();
	    try
	    {
	    	final DataInputStream is = openResource(filename);
	    	final short count = is.readShort();
		    for(int i = 0; i < count; ++i)
		    {
		        final char c = (char)is.readShort();
		        data.append(c);
		    }
		    is.close();
		    new StringBuffer().append((Object) data).append("").toString();
		    return data;
	    }catch(Exception e){return null;}
	}
	
	/**
	 * Returns 0 when max <= 0. The shift by 1 makes the seed non-negative, so min 2, max 5 gives
	 * seed%3+2, which falls in 2..4.
	 */
	private static int randomRange(int sd, int min, int max)
	{
		int offset =  0;
		if((max <= 0) & (max <= 0)) return 0; 
		int seed = random.nextInt() >>> 1;
		offset = seed % (max - min) + min;
		return offset;
	}
	
	/**
	 * The sheet holds ten equal digit cells. Each character is clipped to one cell, and the sheet
	 * is shifted left by digit*width. For width 8, digit 3 at i=1 draws the sheet at x-16, showing
	 * sheet columns 24..31. The clip is reset to the full 320x240 screen afterward.
	 */
	private static void drawDigits(Graphics graphics, String text, Image sheet, int x, int y)
    {
        final int top = sheet.getHeight();
        final int width = sheet.getWidth() / 10;
        for(int i = 0; i < text.length(); ++i)
        {
            int digit = text.charAt(i) - 48;
            graphics.setClip(x + i * width, y, width, top);
            graphics.drawImage(sheet, x + (i - digit) * width, y, 0);
        }
        graphics.setClip(0, 0, 320, 240);
    }

    private static void fillScreen(Graphics g, int color)
    {
        g.setColor(color);
        // Fills 20 pixels below the 240-pixel screen height.
        g.fillRect(0, 0, 320, 240 + 20);
    }

	/**
	 * Reads byte by byte until end of stream. Any failure gives null.
	 */
	private byte[] readResourceBytes(String arg)
	{
	    try
	    {
	    	final DataInputStream is = openResource(arg);
		    final ByteArrayOutputStream bos = new ByteArrayOutputStream();

		    int data;
	    	while((data = is.read()) != -1)
		    {
		        bos.write(data);
		    }
		    is.close();
		    return bos.toByteArray();
	    }catch(Exception e){new StringBuffer().append("no").append(arg).toString();return null;}
	}
	
	/**
	 * Big-endian. The & 255 stops sign extension, so the bytes 00 00 01 2C give 300.
	 */
	private static int readInt32(byte[] image, int offset)
	{
	    final int a = (image[offset + 0] & 255) << 24;
	    final int b = (image[offset + 1] & 255) << 16;
	    final int c = (image[offset + 2] & 255) << 8;
	    final int d = (image[offset + 3] & 255) << 0;
	    return a | b | c | d;
	}
	
	private static Object[] cache;
	private boolean[] imageLoaded;
	
	private Player midiPlayer;
	private VolumeControl volumeControl;
	private int currentTrack;
	private static String[] bgmFiles;
	
	/**
	 * If creation fails, midiPlayer stays null, and the error from setLoopCount is swallowed. A
	 * loop count of -1 repeats the track indefinitely.
	 */
	private void loadMidi(int index) {
		midiPlayer = null;
		try {
			midiPlayer = Manager.createPlayer(openResource(bgmFiles[index]),
			"audio/midi");
			midiPlayer.realize();
			} catch (Exception e) {
		}
		try {
			midiPlayer.setLoopCount(-1);
		} catch (Exception e) {
		}
	}

	/** Starts the midi player at the current volume, reloading the track first in mode 1. */
	private void playMusic(int index) {
		// No music plays in introPhase 0 or at volume 0. Only introPhase 1 reloads the track;
		// other phases restart the current player.
		if (introPhase == 0 || volume <= 0) {
			return;
		}
		
		if (introPhase == 1){
			stopMusic();
			loadMidi(index);
		}
		Control[] control = ((Controllable) midiPlayer).getControls();
		for (int i = 0; i < control.length; i++) {
			if (control[i] instanceof VolumeControl)
				volumeControl = ((VolumeControl) control[i]);
		}
		volumeControl.setLevel(volume);

		try {
			midiPlayer.start();
		} catch (Exception e) {
		}
		currentTrack = index;
	}
	
	private void stopMusic() {		
		try {
			midiPlayer.close();
		} catch (Exception e) {
		}
	}
	
	/**
	 * The frame count depends on lastTrack and, for tracks 3 and 29, on currentSection. Unlisted
	 * values give 1.
	 */
	private byte getAnimState()
	{
		byte frames = 1;
		new StringBuffer().append("!!!gameState = !!!!!!!!!!!!!!!!!!!!!!!!!!!!se").append(gameState).toString();
		switch (lastTrack)
		{
			case 3:
			case 29:
				switch (currentSection)
				{
					case 1:
					case 2: frames = 1; break;
					case 3:
					case 6: frames = 3; break;
					case 4: 
					case 8: frames = 5; break;
					case 5: 
					case 7: frames = 4; break;
				}
				break;
			case 22:
			case 23:
			case 24:
			case 25:
				frames = 2;
				break;
			case 27:
				frames = 1;
				break;
		}
		
		return (byte)frames;
	}
	
	private DataInputStream openResource(String arg)
	{
		new StringBuffer().append("openStream ").append(arg).toString();
		return new DataInputStream(openResourceStream(arg));
	}
		
	/**
	 * Close errors are ignored, and a garbage collection is requested after the stream is
	 * released.
	 */
	private static void closeQuietly(DataInputStream arg)
    {
        try
        {
        	arg.close();
        	System.gc();
        }
        catch (Exception ex) {}
    }
	
	private int creditTimer;
		
	private void drawPanel(Graphics graphics, Image title, int x, int y, int width, int height)
	{
		animTick++;
		// animTick%3 jitters the four corner copies by 0 to 2 pixels each frame.
		int ab = animTick % 3;
        graphics.drawImage(title, x + ab, y + ab, 0);
        graphics.drawRegion(title, 0, 0, title.getWidth(), title.getHeight(), 6, x + ab, y + 25 - ab, 0);
        drawFrame(graphics, title, x + width - ab, y + ab, 0);
        drawMirrored(graphics, title, x + width - ab, y + 25 - ab, 0);
	}
	
	private void drawMainMenu(Graphics graphics)
    {
		graphics.setClip(0, 0, 320, 240);
        final int[] buttonX = { 87, 87, 42, 132, 82, 197};
        final int[] buttonY = { 131, 184, 156, 156, 154, 154};
        final int[] textX = { 99, 99, 53, 143, 93, 212};
        final int[] textY = { 133, 186, 158, 158, 158, 154};
        // creditTimer indexes highlightX, which has 8 entries, so it must stay in 0..7. For values
        // 2..6 the digit shown comes from this table; for example, creditTimer 3 shows "7".
        final int[] active = { 0, 0, 0, 7, 8, 1, 9};
        if(creditTimer == 0)
        {
            final int rand = frameCounter % 3;
            final Image highlight = rand != 0 ? effectImages[9] : effectImages[8];
            graphics.drawImage(highlight, buttonX[0], buttonY[0], 0);
        }
        else
        {
            graphics.drawImage(effectImages[8], buttonX[0], buttonY[0], 0);
        }        
        if(creditTimer == 1 || creditTimer ==  7)
            graphics.drawImage(effectImages[frameCounter % 3 != 0 ? 7 : 6], 82, 154, 0);
        else
            graphics.drawImage(effectImages[6], 82, 154, 0);
        
        graphics.drawImage(effectImages[8], buttonX[1], buttonY[1], 0);
        graphics.drawImage(effectImages[8], buttonX[2], buttonY[2], 0);
        graphics.drawImage(effectImages[8], buttonX[3], buttonY[3], 0);                  
        boolean hasView = (creditTimer >= 2 && creditTimer < active.length);
        if(hasView)
        {
            final int rand = frameCounter % 3;
            final Image highlight = rand != 0 ? effectImages[7] : effectImages[6];
            graphics.drawImage(highlight, buttonX[5], buttonY[5], 0);
        }
        else
        {
            graphics.drawImage(effectImages[6], buttonX[5], buttonY[5], 0);
        }
        hasView = (creditTimer >= 2 && creditTimer < active.length);
        if(hasView)
        {
            final int rand = frameCounter % 3;
            final Image highlight = rand != 0 ? effectImages[7] : effectImages[6];
            graphics.drawImage(highlight, buttonX[5], buttonY[5], 0);
        }
        else
        {
            graphics.drawImage(effectImages[6], buttonX[5], buttonY[5], 0);
        }
        int i = frameCounter % 3;
        boolean offset = false;
        // The selected item drops 2 pixels on two of every three frames.
        if(i != 0 && creditTimer == 0)
            offset = true;
        graphics.drawImage(effectImages[4], textX[0], textY[0] + (offset ? 2 : 0), 0);
        drawMirrored(graphics, effectImages[4], textX[1], textY[1], 0);
        graphics.drawImage(effectImages[3], textX[2], textY[2], 0);
        drawFrame(graphics, effectImages[3], textX[3], textY[3], 0);
        offset = false;
        offset = (i != 0 && (creditTimer == 1 || creditTimer == active.length));
        graphics.drawImage(effectImages[5], textX[4], textY[4] + (offset ? 2 : 0), 0);
        if(hasView)
        {
            final String option = "" + active[creditTimer];
            final Image sheet = getImage(7);
            final int y = textY[5];
            final int y2 = i == 0 ? y + 4 : y + 6;
            drawDigits(graphics, option, sheet, textX[5], y2);
        }
        final int[] highlightX = { buttonX[0] + 3, 90, buttonX[5] + 8, buttonX[5] + 8, buttonX[5] + 8, buttonX[5] + 8, buttonX[5] + 8, 90};
        final int[] highlightY = { buttonY[0] - 23, 133, buttonY[5] - 21, buttonY[5] - 21, buttonY[5] - 21, buttonY[5] - 21, buttonY[5] - 21, 133};
        if(i == 0)
            graphics.drawImage(effectImages[1], highlightX[creditTimer], highlightY[creditTimer], 0);
        else
            graphics.drawImage(effectImages[2], highlightX[creditTimer], highlightY[creditTimer], 0);
    }
	
	private void drawHelpText(Graphics graphics)
	{
		if (helpText != null)
		{
			// The text wraps at the 320-pixel width, with '^' marking forced breaks. The first
			// line sits one lineHeight above the bottom edge, and each further line is drawn
			// lower.
			LineList tab = wrapText(helpText, font, 320, '^');
			// 65280 is 0x00FF00, which is green.
			graphics.setColor(65280);
			graphics.setFont(font);
			
			for (int i=0; i<tab.size(); ++i)
			drawAlignedText(graphics, tab.get(i).toString(), 160, 240 - lineHeight + i * lineHeight, 3);
		}
	}
	
	private int comboCount;
	private static int gameState;
	
	private static boolean isSame(int frames, int state)
	{
		if (frames == state) return true;
		return false;
	}
	
	private boolean isAttackCode(int code)
	{
		if (isSame(code, 5) || isSame(code, 103) || isSame(code, 6))
			return true;
		return false;
	}
	
	private boolean isItemCode(int code)
	{
		return isSame(code, 7);
	}
	
	private boolean isRunCode(int code)
	{
		return isSame(code, 6);
	}
	
	private boolean isHealCode(int code)
	{
		if (isSame(code, 3) || isSame(code, 102))
			return true;
		return false;
	}
	
	private boolean isDefendCode(int code)
	{
		if (isSame(code, 4) || isSame(code, 104))
			return true;
		return false;
	}
	
	private int getImageWidth(int index)
	{
		return ((Image)loadResource(index)).getWidth();
	}
	
	private int getImageHeight(int index)
	{
		return ((Image)loadResource(index)).getHeight();
	}
	
	private Image getImage(int index)
	{
		return (Image)loadResource(index);
	}
}
