import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class FightCanvas
extends Canvas
implements Runnable
{
	private int frame;
	private String[] heroNames = {"\u98ce\u95f4\u4ec1", "\u767d\u5934\u5c71", "\u827e\u4e3d\u838e", "\u96f7\u6b66\u9f99",
			"\u51cc\u6653\u96e8", "\u91cc\u5965", "\u6770\u514b", "\u6597\u795e"};
	private String[] labels;
	private static int rowHeight = 117;
	private static int tileWidth = 24;
	private static int tileHeight = 24;
	private static int gridSize = 100;
	private boolean paused;
	private byte exitMode;
	private String currentScript;
	private String message;
	private boolean canRetry;
	private int cursor;
	private int cursorY;
	private int colorMode;
	private Image background;
	private RecordStore recordStore;
	private int frameCounter2 = 0;
	private boolean paused2;
	private Menu currentMotion;
	private Menu cpuProgress;
	private Menu angerPanel;
	private boolean atEnd;
	private Image[] cgImages;
	private int frameDelay = 30;
	private int roundTimer;
	private Actor cursorRole;
	private String characterKey;
	private byte characterIndex;
	private static long lastTime;
	private boolean autoPlay2;
	private int battleRound;
	private static int gameState;
	public String pendingScene = null;
	private Actor player;
	private LineList choiceList;
	public int fadeAmount;
	public boolean autoPlay;
	private Dialog commandLabel;
	public static int cameraX;
	public static int cameraY;
	private static int mapWidth;
	private short[][] collisionMap;
	private int comboTimer;
	private int comboDamage;
	private Actor activeFighter;
	private boolean aiEnabled;
	private int cameraOffsetX = 160;
	private static int bottomBarY;
	private boolean fixedBounds;
	private LineList actorList = new LineList();
	private static byte[] animationFrames;
	private short bgOffset;
	private Image[] effectImages;
	private byte branchStep;
	private int animFrame;
	private short bobOffset;
	private byte bobDirection;
	private short bobOffset2;
	private LineList hitEffects;
	public static int gameMode;
	private static int musicTrack;
	private static LineList scriptLines;
	private static Hashtable globals;
	private static LineList eventQueue;
	private int bgmTimer;
	private boolean canContinue;
	private boolean cutsceneActive;
	private LineList eventTable;
	private int eventIndex;
	private static Random random;
	private Player midiPlayer;
	private int frameCounter;
	private int enemyLife;
	private int playerLife;
	private int hudY;
	private String helpText;
	private static String[] characterIds;
	private byte attackIndex;
	private boolean pauseRequested;
	private int maxSpawns;

	private void drawStage(Graphics g){
		switch (characterIndex)  {
		case 0:
			g.drawImage(effectImages[0], 0, 0 - cameraY, 0);
			// (0 - cameraX) >> 1 scrolls this layer at half the camera speed, so cameraX 100 draws
			// it at x -50.
			g.drawImage(effectImages[1], 0 - cameraX >> 1, 31 - cameraY, 0);
			g.drawImage(effectImages[2], 0 - cameraX, 107 - cameraY, 0);
			// These pieces are drawn only on every third frame, so they flicker.
			if (frameCounter % 3 == 0) {
				g.drawImage(effectImages[3], 109 - cameraX, 178 - cameraY, 0);
				g.drawImage(effectImages[4], 120 - cameraX, 199 - cameraY, 0);
				g.drawImage(effectImages[4], 121 - cameraX, 220 - cameraY, 0);
			} 
			break;
		case 1:
			g.drawImage(effectImages[1], 0 - cameraX / 10, 0 - cameraY, 0);
			g.drawImage(effectImages[2], 0 - cameraX >> 1, 93 - cameraY, 0);
			g.drawImage(effectImages[0], 0 - cameraX, 117 - cameraY, 0);
			// A 20-frame cycle: frames 0 to 4 draw image 3, frames 5 to 9 and 15 to 19 draw image
			// 4, frames 10 to 14 draw nothing, and the counter resets at 20.
			bobOffset++;
			if (bobOffset < 5) {
				g.drawImage(effectImages[3], 284 - cameraX, 154 - cameraY, 0);
			} else if (bobOffset < 10) {
				g.drawImage(effectImages[4], 284 - cameraX, 154 - cameraY, 0);
			} else if (bobOffset >= 15) {
				if (bobOffset < 20) {
					g.drawImage(effectImages[4], 284 - cameraX, 154 - cameraY, 0);
				} else {
					bobOffset = 0;
				} 
			} 
			// animFrame counts down every frame and restarts at 320 after passing -(mapWidth +
			// 320).
			if (animFrame < -(mapWidth + 320)) {
				animFrame = 320;
			}
			animFrame--;
			break;
		case 2:
			g.drawImage(effectImages[0], 0, 0 - cameraY, 0);
			g.drawImage(effectImages[1], 0 - cameraX, 0 - cameraY, 0);
			if (frameCounter % 3 == 0) {
				g.drawImage(effectImages[2], 267 - cameraX, 158 - cameraY, 0);
			} 
			break;
		case 3:
			if (frameCounter % 3 == 0) {
				// Every third frame bobOffset2 moves one step, rising to 4 and falling back to 0.
				if (bobDirection == 0) {
					bobOffset2++;
					if (bobOffset2 >= 4) {
						bobDirection = 1;
					}
				} else if (bobDirection == 1) {
					bobOffset2--;
					if (bobOffset2 <= 0) {
						bobDirection = 0;
					}
				} 
			}
			g.drawImage(effectImages[0], 0, -6 + bobOffset2, 0);
			g.drawImage(effectImages[1], 58 - (cameraX >> 2), 99 - cameraY + (bobOffset2 >> 1), 0);
			animFrame++;
			if (animFrame < 10) {
				g.drawImage(effectImages[2], 60, 30 - cameraY, 0);
			} else if (animFrame < 15) {
				g.drawImage(effectImages[3], 60, 30 - cameraY, 0);
			} else if (animFrame < 20) {
				g.drawImage(effectImages[4], 60, 30 - cameraY, 0);
			} else {
				g.drawImage(effectImages[2], 60, 30 - cameraY, 0);
				animFrame = 1;
			} 
			bobOffset++;
			if (bobOffset < 5) {
				g.drawImage(effectImages[5], 0 - cameraX, 182 - cameraY, 0);
			} else if (bobOffset < 10) {
				g.drawImage(effectImages[6], 0 - cameraX, 182 - cameraY, 0);
			} else if (bobOffset < 15) {
				g.drawImage(effectImages[7], 0 - cameraX, 182 - cameraY, 0);
			} else {
				g.drawImage(effectImages[6], 0 - cameraX, 182 - cameraY, 0);
				bobOffset = 1;
			} 
			break;
		case 4:
			g.drawImage(effectImages[0], 0, 0 - cameraY, 0);
			g.drawImage(effectImages[1], 0 - cameraX, 0 - cameraY, 0);
			break;
		case 5:
			// Two copies 233 apart, with the offset wrapping at 233, keep the scrolling layer
			// seamless.
			g.drawImage(effectImages[0], 0, 0 - cameraY - bobOffset2, 0);
			g.drawImage(effectImages[0], 0, 233 - cameraY - bobOffset2, 0);
			bobOffset2++;
			if (bobOffset2 > 233) {
				bobOffset2 = 0;
			}
			g.drawImage(effectImages[1], 80 - cameraX, 0 - cameraY - bobOffset, 0);
			g.drawImage(effectImages[1], 80 - cameraX, 122 - cameraY - bobOffset, 0);
			g.drawImage(effectImages[1], 80 - cameraX, 244 - cameraY - bobOffset, 0);
			g.drawImage(effectImages[1], 80 - cameraX, 366 - cameraY - bobOffset, 0);
			// Moves 2 per frame and wraps after 244, which is two copy spacings of 122.
			bobOffset = (short)(bobOffset + 2);
			if (bobOffset > 244) {
				bobOffset = 0;
			}
			g.drawImage(effectImages[2], 0 - cameraX, 0 - cameraY, 0);
			animFrame++;
			if (animFrame < 2) {
				g.drawImage(effectImages[3], 223 - cameraX, 180 - cameraY, 0);
			} else if (animFrame < 4) {
				g.drawImage(effectImages[4], 223 - cameraX, 180 - cameraY, 0);
			} else if (animFrame < 6) {
				g.drawImage(effectImages[5], 223 - cameraX, 180 - cameraY, 0);
			} else {
				g.drawImage(effectImages[3], 223 - cameraX, 180 - cameraY, 0);
				animFrame = 0;
			} 
			break;
		case 6:
			g.drawImage(effectImages[0], 0, 0 - cameraY, 0);
			g.drawImage(effectImages[1], 0 - cameraX >> 1, 51 - cameraY, 0);
			g.drawImage(effectImages[2], 0 - cameraX, 91 - cameraY, 0);
			break;
		case 7:
			g.drawImage(effectImages[0], 0 - cameraX >> 2, 0 - cameraY, 0);
			g.drawImage(effectImages[1], 0 - cameraX, 124 - cameraY, 0);
			break;
		}   
	}      

	private void drawOverlay(Graphics g)  {
		if (gameState == 3){
			drawStage(g);
		} else if (gameState == 29){
			drawStage(g);
		} else if (gameState == 27 || gameState == 31){
			g.drawImage(effectImages[0], 0, 0, 0);
		} else if (gameState == 35||gameState==38||gameState==39){
			drawStage(g);
		}   
	}

	/**
	 * Mode 4 pushes a wait marker. The script stays paused until flushPendingWaits removes every
	 * marker.
	 */
	public final void setMode(int gameMode) {
		if (gameMode == 4) {
			this.hitEffects.add (new Integer (gameMode));  
		}   
		this.gameMode = gameMode;
	}  

	private void flushPendingWaits()  {
		// Walks backwards so that removing an entry does not shift the entries still to be
		// checked.
		for (int index = this.hitEffects.size() - 1; index >= 0; index--) {
			int value;
			if ((value = ((Integer) this.hitEffects.get (index)).intValue()) == 4) {
				this.hitEffects.remove (index);
			}     
		}
		// Only once no wait is left does mode 3 let stepScript run again.
		if (this.hitEffects.isEmpty() ) {
			this.gameMode = 3;
		}
	}

	// Splits the chapter text into "[section]" blocks of command lines and stores each block in globals.
	public final String loadChapter(String filename)  {
		// Mode 5 stops stepScript until a script is called. musicTrack is the index of the next
		// line to run in scriptLines.
		this.gameMode = 5; 
		scriptLines.clear();
		globals.clear();
		System.gc();
		musicTrack = 0;

		String text = readUtf16String (filename).toString();
		int lineStart = 0;
		String sectionName = null;
		String firstSection = null;
		LineList section = new LineList();
		for (int pos = 0; pos < text.length(); pos++) {
			// A ']' ends a section header. The stored name keeps its brackets, and parsing resumes
			// at the next newline.
			if (text.charAt(pos) == ']') {
				String header = text.substring(lineStart, pos + 1).trim();                 
				sectionName = new String(header);
				lineStart = pos + 1;
				pos = text.indexOf(10, pos);
			}       
			if (text.charAt(pos) == '\n') {
				String line = new String(text.substring(lineStart, pos).trim());
				// The next line starts at the newline itself. The trim on the next substring drops
				// that newline.
				lineStart = pos;         
				if (line.trim().length() > 0 ) {
					LineList lineList;
					(lineList = splitTokens(line.substring(1), ",")).add(
							new StringBuffer().append(line.charAt(0) - '0').append("").toString(), 0);
					section.add(lineList);
				}
			}
			// A '[' that opens the next section, or the end of the text, closes the current
			// section. It is stored under its bracketed name, such as "[intro]", which is the key
			// findScript builds. A copy is stored because the list is cleared and reused.
			if (text.charAt(pos) == '[' && pos > 0 || pos == text.length() - 1) {
				if (firstSection == null) {
					firstSection = sectionName.substring(1, sectionName.length() - 1);
				}      
				globals.put (sectionName, section.copy()); 
				section.clear();         
			}      
		}    
		// The first section's name without brackets, for the caller to pass to callScript.
		return firstSection; 
	}  

	public final void callScript(String scriptName)  {
		try {
			LineList script; 
			if ((script = findScript(scriptName)) == null) {
				return;
			}
			if (musicTrack > 0) {
				musicTrack = 0;
			}          
			// hitEffects is cleared first, so the flush below always finds it empty and puts the
			// new script into running mode 3.
			scriptLines.clear();
			hitEffects.clear();
			scriptLines = script.copy();
			flushPendingWaits();
			(new StringBuffer()).append ("call[").append (scriptName).append ("]").toString(); 
			return;
		} catch (Exception e) {
		}
		// Reached only on an exception. The script is dropped and its position reset.
		scriptLines.clear();
		musicTrack = 0;
	}  

	private static LineList findScript(String name) {
		LineList result;
		try {
			result = (LineList)(globals.get (new StringBuffer ().append ("[").append (name).append ("]").toString()));
			return result;
		} catch (Exception e) {
			return null;
		}
	}                      

	public final void stepScript() {
		switch (gameMode) {
		case 3: {
			// Running past the last line ends the script and returns to idle mode 5.
			if (musicTrack >= scriptLines.size ()) {               
				this.gameMode = 5;   
				if (!this.scriptLines.isEmpty ()) {
					this.scriptLines.clear ();  
				}                                                                                        
			} else {          
				runCommand ((LineList)scriptLines.get (musicTrack));
				musicTrack++;           
			}
		}
		}
	}   

	private void runCommand(LineList command) { 
		int opcode;
		// opcodes 13 and 9 are markers and do nothing here
		if ((opcode = command.getInt(0)) == 13 || opcode == 9) {
			return;
		}
		switch (opcode) {
		case 0: {      
			String sceneText = command.getString(1);
			command.getBoolean(2);
			boolean flag = command.getBoolean(3);
			this.pendingScene = null;
			this.commandLabel = new Dialog(this, sceneText, 3, flag);
			return;
		}
		case 2:{      
			this.gameState = 3;
			this.autoPlay = false;
			return;
		}
		case 3:{      
			// callScript only resets musicTrack when it is above 0. The -1 set here survives, and
			// stepScript's increment after this command makes the new script start at line 0.
			musicTrack = -1;
			this.callScript(command.getString(1));
			return;
		}
		case 4: {      
			declareVariable (command.getString(1), command.getString(2));
			return;
		}
		case 5: {      
			assignVariable (command.getString(1), command.getString(2));
			return;
		}
		case 6: {      
			String name = command.getString(1);
			int index;
			if ((index = findVariable(name)) >= 0) {
				eventQueue.remove(index);
			}        
			return;
		}
		case 7: {      
			computeAssignment(command.getString(1));
			return;
		} 
		case 8: {     
			if (this.evaluateCondition (command.getString(1), command.getString(2))) {
				return;
			}    
			return;
		}
		case 10: {      
			this.jumpToLabel (command.getString(1));
			return;
		}
		case 11: {      
			this.gameMode = 5;
			// Moves the position past the end, so the script finishes on the next step.
			musicTrack = this.scriptLines.size();
			return;
		}
		case 12: {      
			this.skipToLabel(command.getString(1));
			return;
		}
		case 14: {   
			this.setMode(4);
			this.bgmTimer = command.getInt(1);
			this.canContinue= true;
			return;
		}
		case 15: {      
			String triggerName = command.getString(1);
			String triggerArg = command.getString(2);
			String conditions = command.getString(3);
			String[] trigger;
			(trigger = new String[5])[0] = triggerName; 
			trigger[1] = triggerArg;
			trigger[2] = String.valueOf(countOccurrences (conditions,"|"));
			trigger[3] = conditions;
			trigger[4] = String.valueOf(eventIndex);
			eventIndex++;
			(new StringBuffer()).append ("add Trigger=").append(trigger[0]).toString();
			eventTable.add ((Object) trigger);
			return;
		}
		case 16: {      
			this.removeTrigger (command.getString(1), command.getInt(2));
			return;
		}
		case 17: {     
			String stageName = command.getString(1);
			command.getString(2);
			loadStage(stageName);
			return;
		}
		case 18: {      
			return;
		}
		case 19: {            
			return;
		}
		case 20: {      
			return;
		}
		case 21: {      
			this.addRole (command.getInt(1),
					command.getInt(2), command.getInt(3), 
					parseDirection (command.getString(4)),
					command.getInt(5), 
					command.getString(6));
			return;
		}
		case 22: {     
			this.deleteRole(this.findRoleIndex(command.getString(1)));
			return;
		}
		case 24: 
		case 23:{
			short state;
			this.setMode(4);    
			Actor actor = this.getRole(this.findRoleIndex(command.getString(1)));
			int[] center;
			center = tileCenter (command.getInt(2), 
					command.getInt(3));
			actor.x = center[0];
			actor.y = center[1];
			// Opcode 24 puts the actor in state 5 and opcode 23 in state 4. Both pause the script
			// with a wait.
			if (opcode == 24) {
				state = 5;
			}
			else {            
				state = 4;
			}       
			this.changeActorState (actor,null, state); 
			return;
		}
		case 25:{     
			int roleIndex = this.findRoleIndex (command.getString(1));
			int tileX = command.getInt(2);
			int tileY = command.getInt(3);
			Actor actor = this.getRole (roleIndex);
			setRolePosition (actor, tileX, tileY); 
			return;
		}
		case 26:{ 
			this.getRole(this.findRoleIndex(command.getString(1))).setDirection(
					this.parseDirection(command.getString(2)));
			return;
		}
		case 27:{
			int roleIndex = this.findRoleIndex (command.getString(1));            
			String spriteArg = command.getString(2);
			String hpArg = command.getString(3);
			String mpArg = command.getString(4);
			String animArg = command.getString(5);
			String cur = "cur";
			String max = "max";   
			Actor actor = this.getRole (roleIndex);                                                             
			// Per field, "cur" (any case) keeps the current value, "max" uses the maximum, and
			// anything else is parsed as a number.
			actor.spriteIndex = spriteArg.toLowerCase ().compareTo (cur) == 0 ? 
					actor.spriteIndex : parseIntOrZero(spriteArg);   
			actor.hp = hpArg.toLowerCase ().compareTo (max) == 0 ?
					actor.maxHp : (hpArg.toLowerCase ().compareTo (cur) == 0 ? actor.hp : parseIntOrZero (hpArg));
			(new StringBuffer ()).append ("spt.hp ").append (actor.hp).toString();
			actor.mp = mpArg.toLowerCase ().compareTo (max) == 0 ?
					actor.maxMp : (mpArg.toLowerCase ().compareTo (cur) == 0 ? actor.mp : parseIntOrZero (mpArg));
			actor.animName = animArg.toLowerCase ().compareTo (cur) == 0 ? actor.animName : animArg;
			return;
		}
		case 28:{       
			this.disableAi(this.findRoleIndex(command.getString(1)));
			return;
		}
		case 29:{       
			this.enableAi(this.findRoleIndex(command.getString(1)));
			return;
		}
		case 30:{       
			this.setRoleVisible(command.getString(1), command.getBoolean(2));
			return;
		}
		case 31:{    
			return;
		}
		case 32:{     
			Actor actorLoaded = this.getRole(this.findRoleIndex(command.getString(1)));
			short state = (short)(command.getInt(2));

			this.changeActorState(actorLoaded,null,state);
			String frameArg = command.getString(3);
			if (frameArg != "") {
				this.setFrame (actorLoaded, parseIntOrZero (frameArg), actorLoaded.getDirection (), true );
			}   
			return;
		}
		case 33:{}
		case 34: {      
			return;
		}
		case 35: {    
			this.aiEnabled = true;
			this.setMode(4); 
			setFocus (command.getInt(1), command.getInt(2), command.getInt(3), command.getInt(4), command.getBoolean(5));
			return;
		}
		case 36: {       
			this.setMode(4);
			this.aiEnabled=true; 
			int roleIndex = this.findRoleIndex(command.getString(1)); 
			boolean snap = command.getBoolean(2);
			this.activeFighter = this.getRole(roleIndex); 
			if (snap) {  
				cameraX = activeFighter.centerX - cameraOffsetX;
				cameraY = activeFighter.centerY - bottomBarY;
				// fixedBounds is switched off only for this one camera update and is then
				// restored.
				boolean savedFixedBounds = this.fixedBounds;
				this.comboTimer=4;
				this.comboDamage=4;
				this.fixedBounds= false;
				this.pauseRequested=true;
				updateCamera();
				this.fixedBounds=savedFixedBounds;
			}    
			FightCanvas.cameraX = 80;
			if (FightCanvas.cameraX < 0) {
				cameraX  = 0;
			}       
			// The camera never goes above the top of the map.
			if (FightCanvas.cameraY < 0) {
				FightCanvas.cameraY = 0;
			}         
			return;
		}
		case 37: {   
			String text = command.getString(1);
			int y = command.getInt(2);
			// The literal text "null" clears the help text. A y of 0 falls back to 40.
			if (text.compareTo ("null") == 0) {    
				this.helpText = null;
			} else {
				this.helpText = text;
				this.hudY = y;
				(new StringBuffer()).append ("message:").append(this.helpText).toString();
				if (this.hudY == 0) {
					this.hudY = 40;
				}         
			}           
			return;
		}
		case 38: {
			this.setMode(4);      
			String title = command.getString(1);
			String body = command.getString(2);
			this.showMessage (title, body);
			return;
		}
		case 39: {   
			this.setMode(4);   
			this.startFlash(command.getInt(1));
			return;
		}
		case 40: {       
			this.setMode(4); 
			this.startFlash(command.getInt(1));
			return;
		}
		case 41: {   
			return;
		} 
		case 42: {  
			return;
		}
		case 43: {   
			command.getBoolean(1);
			return;
		}
		case 44: {    
			this.loadResourceNamed(command.getString(1));
			return;
		}
		case 46: {   
			String name = command.getString(1); 
			this.clearResourceNamed(name);
			return;
		}
		case 47: {   
			return;
		}
		case 48: {  
			int screen = command.getInt(1);
			String sceneArg = command.getString(2);  
			if (screen ==20) { 
				this.setScreen(screen);
				this.setMode(4);
				return;
			} 
			if  (sceneArg!="") {  
				this.enterScene (screen, command.getBoolean(2));
				return;
			}    
			this.setScreen(screen);
			return;
		}
		case 49: {
			int killed = 0;
			// Starts at index 1, so the actor at index 0 is never affected. At most maxSpawns
			// hostile actors are killed.
			for (int index = 1; index < this.actorList.size(); ++index) {
				Actor actor; 
				if (!isHostileKind((actor = this.getRole(index)).kind) || killed >= this.maxSpawns) continue;
				actor.hp = -1;
				this.applyAttack(actor, null);
				++killed;
			}
			return;
		}
		case 50:{    
			this.cutsceneActive = command.getInt(1)==1;
			return;
		}
		case 51: {        
			Actor actor = this.getRole(this.findRoleIndex(command.getString(1))); 
			actor.hp = actor.maxHp;
			return;
		}
		case 52: {    
			this.resetRound();
			return;
		}
		case 53: {  
			this.autoPlay2 = command.getBoolean(1);
			return;
		}
		case 54: {  
			this.enemyLife = this.resolveValue("k");
			this.playerLife = this.resolveValue("i");  

			this.atEnd=false; 
			// Set when either the player or the linked actor has full hp.
			if (this.player.hp == this.player.maxHp || this.player.linked.hp == this.player.linked.maxHp) {
				this.atEnd = true;
			}

			this.autoPlay2 = true; 
			this.disableAi(-2);
			return;
		}
		case 55: {    
			String heroName = command.getString(1);
			String partnerName = command.getString(2);
			this.setCharacters(heroName, partnerName);
			return;
		}
		case 56: {   
			this.applyUnlock(command.getInt(1));
			return;
		}
		case 57: {  
			// Steps 1 to 6 each load the next opponent from characterIds through animationFrames.
			// Past step 6 the run ends and returns to scene 2.
			if (++this.branchStep > 6) {
				byte characterCode;
				if ((characterCode = getCharacterCode()) == -1) {     
					this.enterScene(2, false);
					return;
				}   
				if (this.attackIndex != 0) {  
					this.applyUnlock(getCharacterCode());
				}     
				this.enterScene(2, false);
			} else {    
				this.setCharacters(this.characterKey, FightCanvas.characterIds[FightCanvas.animationFrames[this.branchStep]]);
				this.resetRound();
			}                        
			return;
		}    
		}
	}

	private void skipToLabel(String labelName) {
		if (evaluateComparison(labelName)) {
			String varName = null;
			int compareValue = 0;
			// Splits at the first operator found, checked in the order = ! < > [ ]. The right side
			// is read as a variable when one exists by that name, otherwise as an integer.
			for (int opIndex = 0; opIndex < 6; opIndex++) {
				int opPos = labelName.indexOf ("=!<>[]".charAt(opIndex));
				if (opPos == -1) {
					continue;
				}
				varName = labelName.substring (0, opPos);
				String rhs = labelName.substring(opPos + 1, labelName.length());
				if (findVariable(rhs) != -1) {
					compareValue = resolveValue(rhs);
				} else {
					compareValue = parseIntOrZero(rhs);
				}
				break;
			}
			// Runs the lines after this command in place until the variable reaches the value. An
			// opcode 13 line sends the scan back to musicTrack instead of moving on.
			int scanIndex = musicTrack + 1;
			while (resolveValue ( varName) < compareValue ) {
				LineList cmdLine;
				int cmd = (cmdLine = (LineList)scriptLines.get(scanIndex)).getInt (0); 
				runCommand(cmdLine);
				if (cmd == 13) {
					scanIndex = musicTrack;
				} else {
					scanIndex++;
				}     
			}
			// Leaves musicTrack one before scanIndex, because stepScript increments it after this
			// command and execution then resumes at scanIndex. If the loop body never ran,
			// musicTrack is unchanged.
			musicTrack = scanIndex - 1;
		}                         
	}

	private void tickTrigger() {
		if (this.canContinue) {
			// Post-decrement, so a timer of 3 releases the waits on the fourth call.
			if (this.bgmTimer-- <= 0) {
				this.flushPendingWaits();
				this.canContinue = false;
			}        
		}
	}

	// Steps value by direction and wraps it within 0..bound.
	private static int wrapIndex(int value, int bound, int direction) {
		if (direction < 0) {
			if ((value += direction) < 0) {
				value =  bound;
			} 
			return  value;
		}
		if ((value += direction) > bound) {
			value = 0;
		}
		return value;
	}
}
