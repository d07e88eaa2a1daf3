/*
 * Runs the game's menus and keeps its saved data in MIDP record stores: options, unlocks, two
 * best-score tables, and three career save slots holding money, track progress and a garage in
 * records 4 to 8. handleKey either moves to another screen or opens a message overlay. rebuildMenu
 * then fills in the title, items and labels, and paintScreen draws them. Painting also sets
 * dimmed, canAct, canAfford, purchaseRequired, rewardAmount and chosenCar, which handleKey reads
 * next, so a screen must be painted before its selection is acted on. Static fields keep the open
 * stores, the chosen slot and raceMode from one instance to the next, across a race.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Instance fields describe the one screen currently shown. Static fields are shared by every
 * instance and outlive it.
 */
public class LockMenu {

	/**
	 * Price of car ids 0 to 3. It is also the base of every upgrade cost and of the resale value.
	 * Buying in a career slot needs at least this much money.
	 */
	public static final int[] carPrices = { 18000,45000,80000,150000 };
	/**
	 * Base handling of each car id, on the 1 to 10 scale drawn as boxes on the car screen. It also
	 * weights the resale price, as do the power and speed tables below.
	 */
	public static final int[] handlingRatings = { 3,5,4,7 };
	public static final int[] powerRatings = { 2,5,7,9 };
	public static final int[] speedRatings = { 3,4,8,9 };
	/**
	 * Indexed by track 0 to 6. It is the entry fee of a paid career race and, doubled, part of the
	 * reward for finishing that track.
	 */
	public static final int[] cumulativeCost = { 0,400,1000,1600,3000,5500,10000 };
	/**
	 * Indexed by upgrade part 0 to 4. The car price is divided by this to get the part's cost
	 * step, so a smaller divisor makes a dearer part.
	 */
	public static final int[] durations = { 30,18,9,15,12 };
	public static final int[] rivalCars = { 0,0,1,1,2,2,3 };

	/**
	 * The stores are static and opened once by openStores, so every later LockMenu reuses them
	 * without reopening.
	 */
	private static RecordStore optionsStore=null;
	private static RecordStore lockedStore=null;
	private static RecordStore quickStore=null;
	private static RecordStore trialStore=null;
	private static RecordStore slot1Store=null;
	private static RecordStore slot2Store=null;
	private static RecordStore slot3Store=null;
	/**
	 * Template for initStores. It is written once with bytes 0 to 2 set and once with byte 2
	 * cleared. Its first three bytes also fill the placeholder slot records.
	 */
	public byte[] lockBytes=new byte[10];
	/**
	 * Store of the open career slot. Every money, garage and progress helper works on it, so while
	 * it is null they return 0 or -2, or do nothing.
	 */
	public RecordStore activeStore=null;
	/**
	 * Set by paintScreen on the car screen when a quick or trial car is still locked. handleKey
	 * will not go on to the track screen while it is true.
	 */
	public boolean dimmed=false;
	/**
	 * Set by paintScreen on the track screen when the shown track still needs unlocking. A race
	 * cannot start while it is true.
	 */
	public boolean purchaseRequired=false;
	/**
	 * Set by paintScreen on the track screen. It is false only for a paid career race whose fee is
	 * above the money, which blocks the start.
	 */
	public boolean canAfford=false;
	/**
	 * Colour row last painted on the car screen. It is used for the sprite on the track screen and
	 * for the Meter colour in quick and trial races.
	 */
	public static int savedColour=0;
	/**
	 * Order row last painted on the track screen. A quick or trial race gets chosenOrder-1 as
	 * difficulty, so rows 0 to 2 give -1 to 1.
	 */
	public static int chosenOrder=0;
	/**
	 * Car id last shown on the car screen, which is the car raced in quick and trial modes.
	 */
	public static int chosenCar=0;
	/**
	 * Career slot 1 to 3, or 0 outside career. Because it is static, the LockMenu built after a
	 * race uses it to reopen the same slot store.
	 */
	private static int slotChoice=0;
	/**
	 * Resale value computed while painting the sell screen. It is credited when the sale is
	 * selected.
	 */
	public int rewardAmount;

	private SkidLock midlet;
	private RaceCanvas canvas;
	/**
	 * Screen shown: 0 main, 1 car, 2 track, 3 slot list, 6 credits, 7 options, 8 career, 9 garage,
	 * 10 parts, 11 part levels, 12 name entry, 13 and 14 confirmations.
	 */
	private int screenState;
	private int prevState;
	/**
	 * Index into backImages for the background. It is 1 for screens 7, 9, 10, 11, 13 and 14, 2 for
	 * credits and 0 otherwise. Screen 12 keeps the previous value.
	 */
	private int menuKind=0;

	private Image logoImage;
	public Image[] backImages;
	public Image upArrow;
	public Image downArrow;
	private Image menuIcon;

	/**
	 * Horizontal choice: car, track or name-grid column. Left and right wrap it within 0 to
	 * columnCount-1.
	 */
	private int cursorCol;
	/**
	 * Vertical choice: list row, colour row, order row or credits scroll position. Up and down
	 * wrap it within 0 to itemCount-1.
	 */
	private int cursorIndex;
	private int columnCount;
	private int itemCount;
	private int yPos;
	/**
	 * Widest item plus 5 pixels, set by rebuildMenu. drawItem centres every row as one block of
	 * this width, so all rows share a left edge.
	 */
	private int textWidth;
	private String[] items;
	private String title;
	private String leftLabel;
	private String rightLabel;
	/**
	 * While true, refresh forces the repaint at once, so the wait message appears during long
	 * store writes.
	 */
	public static boolean busy = false;

	public int lastKey;
	private String message;
	private String enteredCode="";

	public static boolean soundOn=true;
	private static byte volumeLevel=33;
	/**
	 * True while a beaten score waits for a name on screen 12. Confirming the name writes the
	 * score and clears this flag.
	 */
	private boolean hasPending=false;
	/**
	 * slotIndex, pendingValue and pendingScore hold the track index and the two values of a beaten
	 * score until the name is entered.
	 */
	public int slotIndex;
	public int pendingValue;
	public int pendingScore;
	/**
	 * quickBeaten marks entry slot+7 as beaten and normalBeaten marks entry slot. The table they
	 * refer to is the one raceMode picks.
	 */
	public boolean quickBeaten=false;
	public boolean normalBeaten=false;
	/**
	 * Main-menu choice: 1 quick race, 2 trial, 3 career, 4 credits, 5 options. It decides how the
	 * car and track screens behave and what back does.
	 */
	private static int menuMode=0;
	/**
	 * Career-menu choice: 1 race with entry fee, 2 race without fee, 3 slot delete.
	 */
	private static int sourceMode=0;
	/**
	 * Garage action chosen on screen 9: 1 choose the car to drive, 2 buy, 3 sell, 4 upgrade.
	 */
	private static int subMode=0;
	/**
	 * Part row 0 to 4 chosen on screen 10. Part p is stored in byte p+2 of a garage record.
	 */
	private static int upgradePart=0;
	private static int spareValue=0;
	private static int spareCount=0;
	/**
	 * savedColumn and savedRow keep the car screen's column and row from the last selection.
	 * Screen 1 restores its row from savedRow.
	 */
	private static int savedColumn=0;
	private static int savedRow=0;
	private static int savedMode=0;
	private static int savedFlag=0;
	private static int savedCount=0;
	private static int savedValue=0;
	private static int savedStage=0;

	/**
	 * Set when a race starts: 0 quick, 1 trial, 2 career with fee, 3 career without fee. The
	 * post-race constructor reads it to pick a score table or to book the result.
	 */
	public static int raceMode;
	private static int activeSlot=0;

	private boolean unusedFlag=false;
	public boolean hasOptions=false;
	/**
	 * Nonzero while a message overlay is shown. The overlay takes over rebuildMenu and
	 * paintScreen, and any select closes it back to returnState.
	 */
	public int submenu;
	public int returnState;
	/**
	 * True when the booked career race was completed. It picks overlay 9's title.
	 */
	public boolean inProgress=false;
	/**
	 * Lines shown by overlay 9, filled by bookCareerRace. Null entries are painted as blank lines.
	 */
	public String[] messages;
	/**
	 * Cleared while painting the sell screen when the sale must be refused. It blocks every select
	 * until rebuildMenu sets it again.
	 */
	public static boolean canAct=true;
	public RecordStore badRecStore=null;


	/**
	 * Opens the stores and starts the menu music. A nonzero slotChoice left from a career race
	 * reopens that slot at the career screen instead of the main menu.
	 */
	public LockMenu(SkidLock midlet, RaceCanvas canvas) {
		// Repaints are flushed before and after openStores, which may rebuild every store while
		// showing a wait message.
		canvas.repaint();
		canvas.serviceRepaints();
		this.messages=new String[1];

		this.midlet = midlet;
		this.canvas = canvas;
		this.screenState = 0;
		this.prevState = 0;
		cursorIndex = 0;
		this.message = "";
		this.lastKey = 0;

		canvas.repaint();
		canvas.serviceRepaints();

		openStores();
		canvas.repaint();
		canvas.serviceRepaints();

		leftLabel = SplashScreen.strings[202];
		rightLabel = SplashScreen.strings[189];
		canvas.music.playTrack("/sound/music_menu_N60s.mid",-1);

		if(slotChoice!=0) {
			if(slotChoice==1) { activeStore=slot1Store; }
			if(slotChoice==2) { activeStore=slot2Store; }
			if(slotChoice==3) { activeStore=slot3Store; }
			screenState=8;
		}
		// paintScreen indexes backImages, which stays null until the images are loaded.
		loadImages();
		RaceCanvas.toast=null;
		rebuildMenu();
	}


	/**
	 * Built after a race. raceMode, set when the race started, picks the table to check. A beaten
	 * entry opens name entry (screen 12) with the figures kept in slotIndex, pendingValue and
	 * pendingScore.
	 */
	public LockMenu(SkidLock midlet,RaceCanvas canvas,int slot,int results,int newHighScore,int needHighScore,int calcNewHighScore) {

		this.midlet = midlet;
		this.canvas = canvas;
		this.screenState = 0;
		this.prevState = 0;
		cursorIndex = 0;
		this.message = "";
		this.lastKey = 0;
		// The stores are static, so this only opens them when no earlier instance has done so.
		openStores();
		this.screenState = 0;
		this.prevState = 0;
		quickBeaten = false;
		normalBeaten = false;
		this.canvas.music.playTrack("/sound/music_menu_N60s.mid",-1);
		this.messages=new String[1];
		// high score check
		switch(raceMode) {
			// Quick race: checked only when the caller passes needHighScore 1. Each value must
			// exceed the stored one, so higher is better in both entries.
			case 0: {
				if(needHighScore==1) {
					if(results>readCost(slot,quickStore)) {
						normalBeaten=true;
					}
					if(newHighScore > readCost(slot+7,quickStore)) {
						quickBeaten=true;
					}
				}
				break;
			}

			// Trial: entry slot is beaten by a larger results, and entry slot+7 by a smaller
			// calcNewHighScore. A stored 0 there counts as empty, so any value wins it.
			case 1: {
				screenState=0;
				prevState=0;
				if(results>readCost(slot,trialStore)) {
					normalBeaten=true;
				}
				if(readCost(slot+7,trialStore)==0||calcNewHighScore<readCost(slot+7,trialStore)) {
					quickBeaten=true;
				}
				break;
			}

			// activeStore must be restored from slotChoice first, because bookCareerRace reads and
			// writes the slot through it.
			case 2: {
				screenState=8;
				prevState=8;
				if(slotChoice==1) { activeStore=slot1Store; }
				if(slotChoice==2) { activeStore=slot2Store; }
				if(slotChoice==3) { activeStore=slot3Store; }
				bookCareerRace(results,newHighScore,slot,needHighScore);
				break;
			}

			// Career race without fee: the slot is reopened but nothing is booked.
			case 3: {
				screenState=8;
				prevState=8;
				if(slotChoice==1) { activeStore=slot1Store; }
				if(slotChoice==2) { activeStore=slot2Store; }
				if(slotChoice==3) { activeStore=slot3Store; }
				break;
			}
		}
		// Only the quick and trial branches set these flags, so career races never open name
		// entry.
		if(normalBeaten||quickBeaten) {
			hasPending=true;
			screenState=12;
			prevState=12;
			this.slotIndex=slot;
			this.pendingValue=results;
			// Trial keeps calcNewHighScore for entry slot+7; quick keeps newHighScore.
			if(raceMode==1) {
				this.pendingScore=calcNewHighScore;
			}
			else {
				this.pendingScore=newHighScore;
			}
		}
		leftLabel = SplashScreen.strings[202];
		rightLabel = SplashScreen.strings[189];

		loadImages();
		rebuildMenu();
	}


	/**
	 * Books a career race in the active slot and opens overlay 9, or overlay 10 the first time the
	 * last track is completed. A completed value of 1 pays the reward, marks the track done and
	 * opens the next track for quick races.
	 */
	public void bookCareerRace(int results,int score,int level,int completed) {
		messages=new String[7];
		if(completed==1) {
			inProgress=true;
			try {
				// If unlock record 1 cannot be read, the message setup is skipped and the
				// seven-entry array from above stays in place.
				lockedStore.getRecord(1);
				// The unlock lines are added only for tracks 2 to 5 on their first completion.
				// They name the next track from the same strings the track screen uses.
				if(level>1&&level!=6&&readRecordByte(3,level+2)!=1) {
					messages=new String[7];
					messages[2]=SplashScreen.strings[101];
					messages[3]=SplashScreen.strings[102];
					messages[4]=SplashScreen.strings[203]+" "+SplashScreen.strings[119+level+1]+"!";
				}
				else {
					messages=new String[4];
				}
			} catch (Exception ex) { }
			// Example: results 1600 on track 2 gives ((1600>>4)+1000*2)*2 = (100+2000)*2 = 4200,
			// below that track's cap of 20000.
			int reward=((results>>4)+cumulativeCost[level]*2)*2;
			// capped until the last level has been completed once
			if(readRecordByte(9,0)==-1) {
				int cap;
				switch(level) {
					case 0: { cap=5000; break; }
					case 1: { cap=10000; break; }
					case 2: { cap=20000; break; }
					case 3: { cap=35000; break; }
					case 4: { cap=60000; break; }
					default: { cap=80000; break; }
				}
				if(reward>cap) { reward=cap; }
			}
			messages[1]="$"+reward+"!";
			writeMoney(2,readMoney(2)+reward);

			// Byte 2+level of record 3 keeps the track's completion value. The track screen shows
			// it, and the next track needs it to be 1.
			writeRecordByte(3,2+level,completed);
			try {
				// Setting byte level+1 of unlock record 1 opens the next track in quick and trial
				// modes.
				byte[] qoTotalSize=lockedStore.getRecord(1);
				qoTotalSize[level+1]=1;
				lockedStore.setRecord(1,qoTotalSize,0,qoTotalSize.length);
				lockedStore.setRecord(1,qoTotalSize,0,qoTotalSize.length);
			} catch (Exception ex) { }
			// The first completion of track 6 sets the flag that lifts the reward caps and shows
			// overlay 10. It also clears every track's completion byte, so the career track locks
			// start over.
			if(level==6&&readRecordByte(9,0)==-1) {
				writeRecordByte(9,0,1);
				openSubmenu(10,8);
				for(int qoScoreEnd=2;qoScoreEnd<=8;qoScoreEnd++) {
					writeRecordByte(3,qoScoreEnd,0);
				}
				return;
			}
		}
		else {
			// A race that was not completed writes its value only while the byte is still 0, so a
			// nonzero value is never replaced.
			if(readRecordByte(3,2+level) == 0) { writeRecordByte(3,2+level,completed); }
			inProgress=false;
		}
		openSubmenu(9,8);
	}

	/**
	 * Fills title, items, labels, cursor and layout for the current overlay or screen. It must run
	 * after every change of screenState or submenu, because paintScreen and handleKey read items
	 * and itemCount.
	 */
	public void rebuildMenu() {
		canAct = true;
		yPos = 50;
		leftLabel = SplashScreen.strings[202];
		rightLabel = SplashScreen.strings[188];

		if(submenu != 0) {
			menuKind = 0;
			title = SplashScreen.strings[31];
			leftLabel = SplashScreen.strings[202];
			rightLabel = "";

			// Overlay 10 has seven lines, so its list starts at the top, and paintScreen blanks
			// its title.
			if(submenu==10) { yPos=0; }

			switch (submenu) {
				case 1: {
					itemCount=4;
					items=new String[itemCount];
					items[0]=SplashScreen.strings[88];
					items[1]=SplashScreen.strings[89];
					items[2]=SplashScreen.strings[90];
					items[3]=SplashScreen.strings[91];
					break;
				}
				case 2: {
					itemCount=2;
					items=new String[itemCount];
					items[0]=SplashScreen.strings[92];
					items[1]=SplashScreen.strings[93];
					break;
				}
				case 3: {
					itemCount=2;
					items=new String[itemCount];
					items[0]=SplashScreen.strings[94];
					items[1]=SplashScreen.strings[95];
					break;
				}
				case 4: {
					itemCount=2;
					items=new String[itemCount];
					items[0]=SplashScreen.strings[96];
					items[1]=SplashScreen.strings[97];
					break;
				}
				case 5: {
					itemCount=1;
					items=new String[itemCount];
					items[0]=SplashScreen.strings[98];
					break;
				}
				case 6: {
					itemCount=1;
					items=new String[itemCount];
					items[0]=SplashScreen.strings[99];
					break;
				}
				case 7: {
					itemCount=1;
					items=new String[itemCount];
					items[0]=SplashScreen.strings[100];
					break;
				}
				case 8: {
					itemCount=2;
					items=new String[itemCount];
					items[0]=SplashScreen.strings[101];
					items[1]=SplashScreen.strings[102];
					break;
				}
				case 9: {
					// Overlay 9 copies the lines bookCareerRace built. Its title depends on
					// whether the race was completed.
					itemCount=messages.length;
					items=new String[messages.length];
					if(inProgress) { title=SplashScreen.strings[99]; } else { title=SplashScreen.strings[100]; }
					for(int qoImageIndex=0;qoImageIndex<messages.length;qoImageIndex++) {
						items[qoImageIndex]=messages[qoImageIndex];
					}
					break;
				}
				case 10: {
					itemCount=7;
					items=new String[itemCount];
					items[0]=SplashScreen.strings[81];
					items[1]=SplashScreen.strings[82];
					items[2]=SplashScreen.strings[83];
					items[3]=SplashScreen.strings[84];
					items[4]=SplashScreen.strings[85];
					items[5]=SplashScreen.strings[86];
					items[6]=SplashScreen.strings[87];
					break;
				}
			}
		}
		else {

			switch (screenState) {
				case 0: {
					yPos=64;
					menuKind=0;
					title="";
					itemCount=5;
					items=new String[itemCount];
					items[0]=SplashScreen.strings[28];
					items[1]=SplashScreen.strings[29];
					items[2]=SplashScreen.strings[30];
					items[3]=SplashScreen.strings[31];
					items[4]=SplashScreen.strings[32];
					cursorIndex = 0;
					leftLabel = SplashScreen.strings[202];
					rightLabel = SplashScreen.strings[188];
					break;
				}

				case 1: {
					menuKind=0;
					title="";
					// Four car columns and four colour rows. In the garage's select and sell
					// modes, paintScreen replaces columnCount with the number of owned cars.
					columnCount=4;
					itemCount=4;
					// The colour row returns to where it was at the last selection on this screen.
					// Screen 8 resets it to 0.
					cursorIndex=savedRow;
					cursorCol = savedColumn;
					cursorCol=0;
					leftLabel = SplashScreen.strings[202];
					rightLabel = SplashScreen.strings[189];
					break;
				}

				case 2: {
					menuKind=0;
					title="";
					// Seven track columns and three order rows.
					columnCount=7;
					itemCount=3;
					cursorCol=0;
					cursorIndex=0;
					leftLabel = SplashScreen.strings[202];
					rightLabel = SplashScreen.strings[189];
					break;
				}

				case 3: {
					yPos=80;
					menuKind=0;
					title=SplashScreen.strings[53];
					itemCount=3;
					items=new String[itemCount];
					// Record 1 of each slot holds its name, or the new-game label written by
					// initSlot.
					try {
						items[0]=new String(slot1Store.getRecord(1));
						items[1]=new String(slot2Store.getRecord(1));
						items[2]=new String(slot3Store.getRecord(1));
					} catch (Exception ex) { }
					cursorIndex=0;
					leftLabel=SplashScreen.strings[202];
					rightLabel = SplashScreen.strings[189];
					break;
				}
				case 6: {
					yPos=50;
					menuKind=2;
					title=SplashScreen.strings[133];
					itemCount=53;
					// Ten spare entries leave room for lines split at '#'.
					items=new String[itemCount+10];
					int qoItemCounter=0;
					// a '#' splits a credits line in two
					for(int qoShiftCount=0;qoShiftCount<53;qoShiftCount++){
						String qoInputText=SplashScreen.strings[134+qoShiftCount];
						int qoInputLength=qoInputText.indexOf("#");
						if(qoInputLength==-1) {
							items[qoItemCounter++]=qoInputText;
						}
						else {
							items[qoItemCounter++]=qoInputText.substring(0,qoInputLength);
							items[qoItemCounter++]=qoInputText.substring(qoInputLength+1);
						}
					}
					// itemCount becomes the real number of lines. handleKey uses it to stop the
					// scroll seven lines before the end.
					itemCount=qoItemCounter;
					cursorIndex = 0;
					leftLabel = "";
					rightLabel = SplashScreen.strings[189];
					break;
				}
				case 7: {
					yPos=70;
					// The array has room for three, but only two options are filled, so itemCount
					// ends at 2.
					items = new String[3];
					menuKind = 1;
					title = SplashScreen.strings[32];
					itemCount=0;
					items[itemCount++]=SplashScreen.strings[34];
					items[itemCount++] = SplashScreen.strings[36];
					cursorCol=0;
					cursorIndex = 0;
					leftLabel = SplashScreen.strings[202];
					rightLabel = SplashScreen.strings[189];
					break;
				}

				case 8: {
					yPos=70;
					menuKind=0;
					title="";
					itemCount=4;
					items=new String[itemCount];
					items[0]=SplashScreen.strings[54];
					items[1]=SplashScreen.strings[55];
					items[2]=SplashScreen.strings[56];
					items[3]=SplashScreen.strings[41];

					cursorIndex=0;
					leftLabel=SplashScreen.strings[202];
					rightLabel=SplashScreen.strings[189];
					savedRow = 0;
					savedColumn = 0;
					break;
				}

				case 9: {
					yPos = 70;
					menuKind = 1;
					title = "";
					itemCount = 4;
					items = new String[itemCount];
					items[0] = SplashScreen.strings[57];
					items[1] = SplashScreen.strings[58];
					items[2] = SplashScreen.strings[59];
					items[3] = SplashScreen.strings[60];
					cursorIndex = 0;
					leftLabel = SplashScreen.strings[202];
					rightLabel = SplashScreen.strings[189];
					break;
				}
				case 10: {
					menuKind = 1;
					// The title names the selected car: byte 0 of record 3+(byte 0 of record 3).
					// If the read fails, the previous title stays.
					try { title=SplashScreen.strings[197]+" "+SplashScreen.strings[103+activeStore.getRecord(3+readRecordByte(3,0))[0]]; } catch(Exception ex) { }
					cursorIndex = 0;
					yPos = 70;
					itemCount = 5;
					items = new String[itemCount];
					items[0] = SplashScreen.strings[61];
					items[1] = SplashScreen.strings[62];
					items[2] = SplashScreen.strings[63];
					items[3] = SplashScreen.strings[64];
					items[4] = SplashScreen.strings[65];
					leftLabel = SplashScreen.strings[202];
					rightLabel = SplashScreen.strings[189];
					break;
				}
				case 11: {
					menuKind = 1;
					// Parts use strings 61 to 65. Part p's three level names are strings 66+3p to
					// 68+3p, so part 2 uses 72 to 74.
					try { title=SplashScreen.strings[103+activeStore.getRecord(3+readRecordByte(3,0))[0]]+" "+SplashScreen.strings[61+upgradePart]; } catch(Exception ex) { }
					cursorIndex = 0;
					yPos = 70;
					itemCount = 3;
					items = new String[itemCount];
					items[0] = SplashScreen.strings[66+upgradePart*3];
					items[1] = SplashScreen.strings[66+upgradePart*3+1];
					items[2] = SplashScreen.strings[66+upgradePart*3+2];
					leftLabel = SplashScreen.strings[202];
					rightLabel = SplashScreen.strings[189];
					break;
				}

				case 12: {
					cursorCol = 0;
					cursorIndex = 0;
					// There are no items: the name grid is drawn straight from strings 0 to 27,
					// seven columns by four rows.
					items = null;
					columnCount = 7;
					itemCount = 4;
					title = SplashScreen.strings[52];
					leftLabel = SplashScreen.strings[202];
					rightLabel = SplashScreen.strings[189];
					break;
				}
				case 13: {
					yPos=70;
					menuKind=1;
					title=SplashScreen.strings[36];
					itemCount=2;
					items = new String[itemCount];
					items[0] = SplashScreen.strings[47];
					items[1] = SplashScreen.strings[48];
					cursorIndex = 0;
					leftLabel = SplashScreen.strings[202];
					rightLabel = SplashScreen.strings[189];
					break;
				}
				case 14: {
					yPos=70;
					menuKind=1;
					title=SplashScreen.strings[41];
					itemCount=2;
					items = new String[itemCount];
					// The order is reversed compared with screen 13, so strings[48] sits on the
					// default row 0 and strings[47] is row 1.
					items[0] = SplashScreen.strings[48];
					items[1] = SplashScreen.strings[47];
					cursorIndex = 0;
					leftLabel = SplashScreen.strings[202];
					rightLabel = SplashScreen.strings[189];
					break;
				}
			}
		}
		// The width uses the same large system font paintScreen draws with, so the centring
		// matches. Null items are skipped.
		Font qoText = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
		textWidth=0;
		for(int qoStringCount=0;qoStringCount<itemCount;qoStringCount++) {
			if (items==null) { continue; }
			if (items[qoStringCount]==null) { continue; }
			int qoPixelWidth=qoText.stringWidth(items[qoStringCount]);
			if(qoPixelWidth>textWidth) {
				textWidth=qoPixelWidth;
			}
		}
		textWidth+=5;
		// Screen 7 uses a fixed width instead of the measured one.
		if(screenState==7) {
			textWidth=100;
		}
	}

	/**
	 * Loads the arrows, logo, cursor icon and three backgrounds. The first image that fails to
	 * load stops the rest, which keep their previous values.
	 */
	public void loadImages() {
		System.gc();
		try {
			upArrow=Image.createImage("/menu/up.png");
			downArrow=Image.createImage("/menu/down.png");
			backImages=new Image[3];
			logoImage=Image.createImage("/menu/logo.png");
			menuIcon=Image.createImage("/menu/menuicon.png");
			backImages[0]=Image.createImage("/menu/carback.png");
			backImages[1]=Image.createImage("/menu/spannerback.png");
			backImages[2]=Image.createImage("/menu/flagback.png");
		} catch (Exception ex) { }
	}

	/**
	 * Draws the background, banner and title, then either the overlay lines or the current screen.
	 * On the car and track screens it also sets the flags and values that handleKey acts on.
	 */
	public void paintScreen(Graphics g) {
		int drawY=yPos;

		if(backImages[menuKind] != null) { g.drawImage(backImages[menuKind],0,0,0); }
		canvas.drawBanner(g,leftLabel,rightLabel);
		g.setColor(0,0,60);
		Font qoMenuFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
		g.setFont(qoMenuFont);
		if(submenu==10) { title=""; }

		// A '#' in the title splits it over two centred lines at y 10 and 30. Without one, the
		// title is centred at y 26.
		String qoTitlePart1=null;
		String qoTitlePart2=null;
		String qoTitleCursor=title;
		int qoTitleCursorIndex=qoTitleCursor.indexOf("#");
		if(qoTitleCursorIndex != -1) {
			qoTitlePart1=qoTitleCursor.substring(0,qoTitleCursorIndex);
			qoTitlePart2=qoTitleCursor.substring(qoTitleCursorIndex+1);
		}
		g.setColor(0,0,60);
		if(title!=null && qoMenuFont!=null) {
			if (title.indexOf("#") == -1) {
				drawText(g, title, (RaceCanvas.screenWidth - qoMenuFont.stringWidth(title)) / 2, 26, 0);
			} else {
				drawText(g, qoTitlePart1, (RaceCanvas.screenWidth - qoMenuFont.stringWidth(qoTitlePart1)) / 2, 10, 0);
				drawText(g, qoTitlePart2, (RaceCanvas.screenWidth - qoMenuFont.stringWidth(qoTitlePart2)) / 2, 30, 0);
			}
		}
		if(submenu!=0) {
			// Overlay lines use the full width less 10, so drawItem's centring places them 5
			// pixels from the left.
			textWidth=RaceCanvas.screenWidth-10;
			for(int qoMessageCount=0;qoMessageCount<itemCount;qoMessageCount++) {
				// Null lines, such as those in a four- or seven-entry messages array, become a
				// blank so indexOf can run on them.
				if(items[qoMessageCount]==null) { items[qoMessageCount]=" "; }
				String MtextString=items[qoMessageCount];
				int MbarShift=MtextString.indexOf("#");
				if(MbarShift == -1) {
					drawItem(g,MtextString,10,drawY,2,false,true);
					drawY += 20;
				}
				else {
					drawItem(g,MtextString.substring(0,MbarShift),10,drawY,2,false,true);
					drawY += 20;
					drawItem(g,MtextString.substring(MbarShift+1),10,drawY,2,false,true);
					drawY += 20;
				}
			}
		}
		else {
			switch (screenState) {
				case 0: {
					if(logoImage!=null) {
						g.drawImage(logoImage,30,10,0);
					}
					for(int qoLoopCount=0;qoLoopCount<itemCount;qoLoopCount++) {
						drawItem(g,items[qoLoopCount],10,drawY,2,qoLoopCount == cursorIndex,true);
						drawY += 20;
					}
					// The version comes from the MIDlet-Version attribute and is drawn at the
					// lower right.
					String qoVerString="v" + midlet.getAppProperty("MIDlet-Version");
					drawText(g,qoVerString,RaceCanvas.screenWidth-3,RaceCanvas.screenHeight-17,Graphics.BOTTOM|Graphics.RIGHT);
					break;
				}
				case 1: {
					// catalogue cars, or the cars owned in the active slot
					boolean catalogue = true;
					boolean showColours = true;
					boolean showMoney = false;
					boolean showPrice = false;
					boolean showSalePrice = false;
					String qoSelected = "";
					if(menuMode==1) { qoSelected=SplashScreen.strings[28]; }
					if(menuMode==2) { qoSelected=SplashScreen.strings[29]; }
					if(menuMode==3) {
						showMoney=true;
						if(subMode==1) {
							qoSelected=SplashScreen.strings[57];
							catalogue=false;
							showColours=false;
							// When browsing owned cars, columnCount becomes the count of filled
							// garage places, so left and right wrap over those only.
							columnCount=countFilled();
						}
						if(subMode==2) {
							qoSelected=SplashScreen.strings[58];
							showPrice=true;
						}
						if(subMode==3) {
							qoSelected=SplashScreen.strings[59];
							catalogue=false;
							showColours=false;
							showSalePrice=true;
							columnCount=countFilled();
						}
					}
					drawText(g, qoSelected, 5, 1, 0);
					if(showMoney) {
						drawCoins(g);
					}
					String qoInputText="";
					String MbarShiftMC="";
					String MbarShiftMN="";
					String qoInputLength="";
					// In catalogue mode the column is the car id. For owned cars, the id and
					// colour come from bytes 0 and 1 of garage record 4+column.
					int qoCar=cursorCol;
					chosenCar=qoCar;
					try {
						if (!catalogue) {
							qoCar = activeStore.getRecord(4 + cursorCol)[0];
							cursorIndex = activeStore.getRecord(4 + cursorCol)[1];
						}
					} catch(Exception ex) { }
					int handling=handlingRatings[qoCar];
					int power=powerRatings[qoCar];
					int speed=speedRatings[qoCar];
					switch (qoCar) {
						case 0: {
							qoInputText=SplashScreen.strings[103];
							MbarShiftMC=SplashScreen.strings[107];
							MbarShiftMN=SplashScreen.strings[108];
							qoInputLength=SplashScreen.strings[109];
							break;
						}
						case 1: {
							qoInputText=SplashScreen.strings[104];
							MbarShiftMC=SplashScreen.strings[110];
							MbarShiftMN=SplashScreen.strings[111];
							qoInputLength=SplashScreen.strings[112];
							break;
						}
						case 2: {
							qoInputText=SplashScreen.strings[105];
							MbarShiftMC=SplashScreen.strings[113];
							MbarShiftMN=SplashScreen.strings[114];
							qoInputLength=SplashScreen.strings[115];
							break;
						}
						case 3: {
							qoInputText=SplashScreen.strings[106];
							MbarShiftMC=SplashScreen.strings[116];
							MbarShiftMN=SplashScreen.strings[117];
							qoInputLength=SplashScreen.strings[118];
							break;
						}
					}
					if(showPrice) {
						// The price is red when it is above the money in record 2, and green
						// otherwise.
						if(carPrices[qoCar]>readMoney(2)) {
							g.setColor(0xFF2400);
						}
						else {
							g.setColor(0x08AB00);
						}
						g.drawString("$"+carPrices[qoCar],161,125,Graphics.TOP|Graphics.RIGHT);
						g.setColor(0);
					}
					if(showSalePrice) {
						// Example for car 0 (price 18000; ratings 3, 2, 3): 9000 + 257*3 + 180*2 +
						// 200*3 = 10731, with each division truncated.
						rewardAmount=carPrices[qoCar]/2+carPrices[qoCar]/70*handling+carPrices[qoCar]/100*power+carPrices[qoCar]/90*speed;
						// Selling the only car is refused, by clearing the select label and
						// canAct, unless the money afterwards reaches the price of car 0.
						if(countFilled() == 1 && rewardAmount+readMoney(2) < carPrices[0]) {
							canvas.drawBanner(g,"",rightLabel);
							canAct=false;
						}
						g.drawString("$"+rewardAmount,161,125,Graphics.TOP|Graphics.RIGHT);
					}
					drawText(g, "< "+qoInputText+" >", RaceCanvas.screenWidth/2, 50, Graphics.BASELINE|Graphics.HCENTER);
					try {
						if (!catalogue) {
							cursorIndex=activeStore.getRecord(4+cursorCol)[1];
						}
					} catch (Exception ex) { }
					// The colour row plus 1, kept within 0 to 3, is passed to the sprite. The
					// track screen uses the same mapping.
					Car.drawSprite(g, qoCar, 40, 80, cursorIndex+1 & 3);
					if(showColours) {
						int qoColour=cursorIndex;
						savedColour=qoColour;
						g.drawImage(upArrow,12,70,0);
						g.drawImage(downArrow,12,110,0);
						g.fillRect(12,79,8,29);
						g.setColor(0x0013C5);
						g.fillRect(13,81,6,6);
						g.setColor(0x00CB0E);
						g.fillRect(13,87,6,6);
						g.setColor(0xEEFF34);
						g.fillRect(13,94,6,6);
						g.setColor(0xDE0000);
						g.fillRect(13,101,6,6);
						// The white frame marks the chosen swatch: row r is drawn at y 79+7r.
						int qoPinLength=qoColour&3;
						g.setColor(0xFFFFFF);
						g.drawRect(12,79+qoPinLength*7,7,7);
					}
					g.setColor(0);
					drawText(g, SplashScreen.strings[191],90,80,0);
					g.fillRect(101,83,61,7);
					drawText(g, SplashScreen.strings[192],90,95,0);
					g.fillRect(101,98,61,7);
					drawText(g, SplashScreen.strings[193],90,110,0);
					g.fillRect(101,113,61,7);
					g.setColor(0xF6EE18);
					// Each bar has ten 5-pixel boxes with 1-pixel gaps, at x = 102+6i. Boxes 0-3
					// are yellow, 4-6 orange and 7-9 red, and box i is filled while rating-1 >= i.
					for (int qoBoxCount0=0; qoBoxCount0<=9; qoBoxCount0++) {
						if(qoBoxCount0>3) { g.setColor(0xFFAE00); }
						if(qoBoxCount0>6) { g.setColor(0xFF2400); }
						if(handling-1>=qoBoxCount0) { g.fillRect(102+qoBoxCount0*5+qoBoxCount0,84,5,5); }
						if(power-1>=qoBoxCount0) { g.fillRect(102+qoBoxCount0*5+qoBoxCount0,99,5,5); }
						if(speed-1>=qoBoxCount0) { g.fillRect(102+qoBoxCount0*5+qoBoxCount0,114,5,5); }
					}
					if (!catalogue) {
						// upgrades fitted to an owned car extend the bars
						try {
							qoCar = activeStore.getRecord(4 + cursorCol)[0];
							int qoSlot=4+cursorCol;
							// Part levels are bytes 2..6 of the place record. Handling gains
							// part0+2*part1+part2, power 2*part3+part4, and speed part2+2*part4.
							int handlingBonus=activeStore.getRecord(qoSlot)[2]+activeStore.getRecord(qoSlot)[3]*2+activeStore.getRecord(qoSlot)[4];
							int powerBonus=activeStore.getRecord(qoSlot)[5]*2+activeStore.getRecord(qoSlot)[6];
							int speedBonus=activeStore.getRecord(qoSlot)[4]+activeStore.getRecord(qoSlot)[6]*2;
							g.setColor(0x3F2BFF);
							int handlingWidth=handlingBonus*2;
							int powerWidth=powerBonus*2;
							int speedWidth=speedBonus*2;
							// Bonus width is 2 px per point after the base boxes. Past 60 px it is
							// clipped and a + is drawn. Example: handling 7 fills 42 px, a bonus of 10
							// adds 20, and 62 > 60, so the width becomes 60-42-2 = 16.
							if(handling*5+handling+handlingWidth>60) {
								handlingWidth=60-handling*5-handling-2;
								g.drawString("+",164,79,0);
							}
							if(power*5+power+powerWidth>60) {
								powerWidth=60-power*5-power-2;
								g.drawString("+",164,93,0);
							}
							if(speed*5+speed+speedWidth>60) {
								speedWidth=60-speed*5-speed-2;
								g.drawString("+",164,108,0);
							}
							g.fillRect(102+handling*5+handling,84,handlingWidth,5);
							g.fillRect(102+power*5+power,99,powerWidth,5);
							g.fillRect(102+speed*5+speed,114,speedWidth,5);
							g.setColor(0);
						} catch (Exception ex) { }
					}
					// In quick and trial modes, cars 2 and 3 stay locked until their byte in
					// unlock record 2 is set. Buying that car in a career slot sets it.
					boolean qoExclusiveLocked=false;
					if(menuMode==1||menuMode==2) {
						try {
							byte[] qoLockedArray=lockedStore.getRecord(2);
							if(qoCar>1 && qoLockedArray[qoCar] == 0) { qoExclusiveLocked=true; }
						} catch (Exception ex) { }
					}
					// dimmed is worked out again on every paint, and it blocks the selection in
					// handleKey.
					dimmed=false;
					if(qoExclusiveLocked) {
						dimmed=true;
						MbarShiftMC=SplashScreen.strings[194];
						MbarShiftMN=SplashScreen.strings[195];
						qoInputLength=SplashScreen.strings[196];
					}
					g.setColor(0);
					drawText(g, MbarShiftMC,3,RaceCanvas.screenHeight-17-57-3,0);
					drawText(g, MbarShiftMN,3,RaceCanvas.screenHeight-17-38-3,0);
					drawText(g, qoInputLength,3,RaceCanvas.screenHeight-17-19-3,0);
					break;
				}

				case 2: {
					boolean qoShowOrder=false;
					switch(menuMode) {
						case 1: {
							qoShowOrder=true;
							break;
						}
						case 3: {
							if(sourceMode==1) { drawCoins(g); }
							break;
						}
					}
					drawText(g, SplashScreen.strings[49], 5, 1, 0);
					purchaseRequired=false;
					try {
						if(menuMode==3) {
							// With no open slot this read throws, which leaves purchaseRequired
							// false.
							activeStore.getRecord(3);
							// Career: tracks 3 to 6 need the completion byte of the track before
							// them to be 1; tracks 0 to 2 are always open. For example, track 4
							// reads byte 5, which belongs to track 3.
							if(cursorCol>2 && readRecordByte(3,cursorCol+1) != 1) { purchaseRequired=true; }
						}
						else {
							byte[] qoArrayCount=lockedStore.getRecord(1);
							// Quick and trial: tracks 3 to 6 need their own byte in unlock record
							// 1, which finishing the previous track in a career sets.
							if(cursorCol>2 && qoArrayCount[cursorCol] != 1) { purchaseRequired=true; }
						}
					} catch (Exception ex) { }
					// chosenOrder follows the painted order row and becomes the race difficulty.
					chosenOrder=cursorIndex;
					String qoColorUnlocked = "";
					switch(cursorCol) {
						case 0: { qoColorUnlocked=SplashScreen.strings[119]; break; }
						case 1: { qoColorUnlocked=SplashScreen.strings[120]; break; }
						case 2: { qoColorUnlocked=SplashScreen.strings[121]; break; }
						case 3: { qoColorUnlocked=SplashScreen.strings[122]; break; }
						case 4: { qoColorUnlocked=SplashScreen.strings[123]; break; }
						case 5: { qoColorUnlocked=SplashScreen.strings[124]; break; }
						case 6: { qoColorUnlocked=SplashScreen.strings[125]; break; }
					}
					drawText(g,qoColorUnlocked,RaceCanvas.screenWidth/2,60,Graphics.BASELINE|Graphics.HCENTER);
					drawText(g,"<",10,60,Graphics.BASELINE|Graphics.HCENTER);
					drawText(g,">",RaceCanvas.screenWidth-10,60,Graphics.BASELINE|Graphics.HCENTER);
					if(purchaseRequired) {
						String qoUnlockedText=SplashScreen.strings[194];
						drawText(g,qoUnlockedText,RaceCanvas.screenWidth/2,100,Graphics.BASELINE|Graphics.HCENTER);
						String qoButtonText0=SplashScreen.strings[220];
						drawText(g,qoButtonText0,RaceCanvas.screenWidth/2,120,Graphics.BASELINE|Graphics.HCENTER);
						String qoButtonText1=SplashScreen.strings[196];
						drawText(g,qoButtonText1,RaceCanvas.screenWidth/2,140,Graphics.BASELINE|Graphics.HCENTER);
					}
					else {
						try {
							switch(menuMode) {
								case 1:
								case 2: {
									Car.drawSprite(g, chosenCar, 75, 90, savedColour+1 & 3);
									break;
								}
								case 3: {
									// Career shows the car of the selected garage place in its
									// stored colour, using the same +1 modulo 4 mapping.
									Car.drawSprite(g, activeStore.getRecord(3+readRecordByte(3,0))[0], 75, 90, (activeStore.getRecord(3+readRecordByte(3,0))[1]+1)%4);
									break;
								}
							}
						} catch (Exception ex) { }
					}
					if(qoShowOrder) {
						String qoOrderText="";
						switch (cursorIndex) {
							case 0: { qoOrderText=SplashScreen.strings[208]; break; }
							case 1: { qoOrderText=SplashScreen.strings[209]; break; }
							case 2: { qoOrderText=SplashScreen.strings[210]; break; }
						}
						g.drawImage(upArrow,26,100-upArrow.getHeight()-2,0);
						g.drawImage(downArrow,26,122,0);
						drawText(g,qoOrderText,30,100,Graphics.TOP|Graphics.HCENTER);
					}
					String qoCostText1ready="";
					String qoCostText1purchase="";
					String qoCostText2ready="";
					String qoCostText2purchase="";
					int qoCarCursor0=cursorCol;
					if(menuMode==1) {
						canAfford=true;
						qoCostText1ready=SplashScreen.strings[45];
						qoCostText1purchase=SplashScreen.strings[46];
						// Shows both best entries of this track, entry cursorCol and entry
						// cursorCol+7, each as value then name.
						qoCostText2ready=readCost(qoCarCursor0,quickStore)+" "+readName(qoCarCursor0,quickStore);
						qoCostText2purchase=readCost(qoCarCursor0+7,quickStore)+" "+readName(qoCarCursor0+7,quickStore);
					}
					if (menuMode==2) {
						canAfford=true;
						qoCostText1ready=SplashScreen.strings[45];
						qoCostText1purchase=SplashScreen.strings[204];
						qoCostText2ready=readCost(qoCarCursor0,trialStore)+" "+readName(qoCarCursor0,trialStore);
						qoCostText2purchase=readCost(qoCarCursor0+7,trialStore)+"s "+readName(qoCarCursor0+7,trialStore);
					}
					if(menuMode==3) {
						if(sourceMode==1) {
							qoCostText1ready=SplashScreen.strings[206];
						}
						else {
							qoCostText1ready="";
						}
						qoCostText1purchase=SplashScreen.strings[207];
						if(sourceMode==1) {
							// A paid career race shows its entry fee. The second line shows the
							// track's completion byte, or '-' while it is 0.
							qoCostText2ready="$"+cumulativeCost[cursorCol];
						}
						else {
							qoCostText2ready="";
						}
						if(readRecordByte(3,2+cursorCol)!=0) {
							qoCostText2purchase=""+readRecordByte(3,2+cursorCol);
						}
						else {
							qoCostText2purchase="-";
						}
					}
					drawText(g,qoCostText1ready,10,160,Graphics.BASELINE|Graphics.LEFT);
					drawText(g,qoCostText1purchase,10,175,Graphics.BASELINE|Graphics.LEFT);
					if(menuMode==3&&sourceMode==1) {
						// canAfford for a paid career race is decided here: a fee above the money
						// turns red and blocks the start.
						if(cumulativeCost[cursorCol]>readMoney(2)) {
							canAfford=false;
							g.setColor(0xFF2400);
						}
						else {
							canAfford=true;
							g.setColor(0x08AB00);
						}
					}
					if(menuMode==3&&sourceMode==2) {
						canAfford=true;
					}
					drawText(g,qoCostText2ready,RaceCanvas.screenWidth-10,160,Graphics.BASELINE|Graphics.RIGHT);
					drawText(g,qoCostText2purchase,RaceCanvas.screenWidth-10,175,Graphics.BASELINE|Graphics.RIGHT);
					break;
				}
				case 3: {
					for(int qoButtonLoop1=0;qoButtonLoop1<itemCount;qoButtonLoop1++) {
						drawItem(g,items[qoButtonLoop1],10,drawY,2,qoButtonLoop1 == cursorIndex,true);
						drawY += 20;
					}
					break;
				}
				case 6: {
					// seven credit lines from the scroll position
					for(int qoButtonLoop2=0;qoButtonLoop2<7;qoButtonLoop2++) {
						// handleKey keeps cursorIndex at most itemCount-7, so the seven lines stay
						// within the list.
						drawItem(g,items[qoButtonLoop2+cursorIndex],10,drawY,2,false,true);
						drawY += 20;
					}
					break;
				}
				case 7: {
					int qoLetterCount=drawY;
					for(int qoBoxCount2=0;qoBoxCount2<itemCount;qoBoxCount2++) {
						drawItem(g,items[qoBoxCount2],10,drawY,2,qoBoxCount2 == cursorIndex,true);
						drawY += 20;
					}
					int qoBoxCount2=qoLetterCount;
					String qoSoundMarker="";
					// Volume steps are 0, 33, 66 and 99. Step 0 shows its own string, and the
					// others show 1 to 3.
					switch(canvas.music.volume) {
						case 0: {qoSoundMarker = SplashScreen.strings[38]; break; }
						case 33: {qoSoundMarker = "1"; break; }
						case 66: {qoSoundMarker = "2"; break; }
						case 99: {qoSoundMarker = "3"; break; }
					}
					String MbarShiftM2="["+qoSoundMarker+"]";
					drawText(g, MbarShiftM2,RaceCanvas.screenWidth-10,qoBoxCount2,Graphics.TOP|Graphics.RIGHT);
					qoBoxCount2+=20;
					break;
				}
				case 8: {
					drawCoins(g);
					textWidth=RaceCanvas.screenWidth-32;
					// The career list starts one row above yPos.
					drawY-=20;
					if(countFilled()>0) {
						try {
							// The bottom label names the car in the selected garage place. It
							// appears only when a car is owned.
							String qoInputLabel=SplashScreen.strings[201]+" ["+SplashScreen.strings[103+activeStore.getRecord(3+readRecordByte(3,0))[0]]+"]";
							drawText(g, qoInputLabel,3,RaceCanvas.screenHeight-17-17-1-3,0);
						} catch (Exception ex) { }
					}
					for(int qoBoxCount1=0;qoBoxCount1<itemCount;qoBoxCount1++) {
						String MtextString=items[qoBoxCount1];
						int MbarShift=MtextString.indexOf("#");
						if(MbarShift == -1) {
							drawItem(g,MtextString,10,drawY,2,qoBoxCount1 == cursorIndex,true);
							drawY += 20;
						}
						else {
							drawItem(g,MtextString.substring(0,MbarShift),10,drawY,2,qoBoxCount1 == cursorIndex,true);
							drawY += 20;
							textWidth-=32;
							drawItem(g,MtextString.substring(MbarShift+1),10,drawY,2,false,true);
							drawY += 20;
						}
					}
					break;
				}
				case 9: {
					drawCoins(g);
					drawY-=20;
					if(countFilled()>0) {
						try {
							String qoInputLabel=SplashScreen.strings[201]+" ["+SplashScreen.strings[103+activeStore.getRecord(3+readRecordByte(3,0))[0]]+"]";
							drawText(g, qoInputLabel,3,RaceCanvas.screenHeight-17-17-1-3,0);
						} catch (Exception ex) { }
					}
					for(int qoBoxCount3=0;qoBoxCount3<itemCount;qoBoxCount3++) {
						drawItem(g,items[qoBoxCount3],10,drawY,2,qoBoxCount3 == cursorIndex,true);
						drawY += 20;
					}
					break;
				}
				case 10: {
					drawCoins(g);
					int qoRowStart=drawY;
					for(int qoBoxCount4=0;qoBoxCount4<itemCount;qoBoxCount4++) {
						drawItem(g,items[qoBoxCount4],13,drawY,0,qoBoxCount4 == cursorIndex,true);
						drawY += 20;
					}
					int qoRowY=qoRowStart;
					// level currently fitted for each part
					try {
						// The right column shows each part's fitted level: byte p+2 of the
						// selected garage record, added to the first of that part's three level
						// names.
						drawText(g,"["+SplashScreen.strings[66+activeStore.getRecord(3+readRecordByte(3,0))[2]]+"]",RaceCanvas.screenWidth-1,qoRowY,Graphics.TOP|Graphics.RIGHT);
						qoRowY+=20;
						drawText(g,"["+SplashScreen.strings[69+activeStore.getRecord(3+readRecordByte(3,0))[3]]+"]",RaceCanvas.screenWidth-1,qoRowY,Graphics.TOP|Graphics.RIGHT);
						qoRowY+=20;
						drawText(g,"["+SplashScreen.strings[72+activeStore.getRecord(3+readRecordByte(3,0))[4]]+"]",RaceCanvas.screenWidth-1,qoRowY,Graphics.TOP|Graphics.RIGHT);
						qoRowY+=20;
						drawText(g,"["+SplashScreen.strings[75+activeStore.getRecord(3+readRecordByte(3,0))[5]]+"]",RaceCanvas.screenWidth-1,qoRowY,Graphics.TOP|Graphics.RIGHT);
						qoRowY+=20;
						drawText(g,"["+SplashScreen.strings[78+activeStore.getRecord(3+readRecordByte(3,0))[6]]+"]",RaceCanvas.screenWidth-1,qoRowY,Graphics.TOP|Graphics.RIGHT);
					} catch (Exception ex) { }
					break;
				}
				case 11: {
					int qoRowStart=drawY;
					for(int qoButtonLoop2=0;qoButtonLoop2<itemCount;qoButtonLoop2++) {
						drawItem(g,items[qoButtonLoop2],20,drawY,0,qoButtonLoop2 == cursorIndex,true);
						drawY += 20;
					}
					int qoRowY=qoRowStart;
					drawCoins(g);
					try {
						int qoCarButton=upgradePart;
						byte qoCarCol=activeStore.getRecord(3+readRecordByte(3,0))[qoCarButton+2];
						int qoCarIterator=2;
						int qoSkipIndex=-1;
						byte qoShiftCount=activeStore.getRecord(3+readRecordByte(3,0))[0];
						// Part 1 level 2 is not offered for cars 0 and 1, so its price is replaced
						// by N/A.
						if(qoCarButton == 1 && (qoShiftCount == 0 || qoShiftCount == 1)) { qoSkipIndex=2; }
						for(int qoBoxCount0=0;qoBoxCount0<=qoCarIterator;qoBoxCount0++) {
							// Level k costs price/durations[p]*(2k+1). Parts 0, 1, 3 and 4 then
							// use a tenth of that plus a per-level step; part 2 keeps the full
							// amount. Example: car 1, part 0, level 1: 45000/30*3 = 4500, then 300
							// + 450 = 750.
							int qoPinCycle=carPrices[activeStore.getRecord(3+readRecordByte(3,0))[0]]/durations[qoCarButton]*((qoBoxCount0+1)*2-1);
							switch (qoCarButton) {
								case 0: { qoPinCycle=300*qoBoxCount0+qoPinCycle/10; break; }
								case 1: { qoPinCycle=750*qoBoxCount0+qoPinCycle/10; break; }
								case 3: { qoPinCycle=1000*qoBoxCount0+qoPinCycle/10; break; }
								case 4: { qoPinCycle=1500*qoBoxCount0+qoPinCycle/10; break; }
							}
							if(qoPinCycle>readMoney(2)) { g.setColor(0xFF2400); } else { g.setColor(0x08AB00); }
							String qoTitleText="$"+qoPinCycle;
							if(qoSkipIndex==qoCarIterator && qoBoxCount0==2) { g.setColor(0); qoTitleText="N/A"; }
							// The fitted level shows '---' instead of a price.
							if(qoBoxCount0!=qoCarCol) {
								drawText(g, qoTitleText,RaceCanvas.screenWidth-10,qoRowY, Graphics.TOP|Graphics.RIGHT);
								qoRowY+=20;
							}
							else {
								g.setColor(0);
								drawText(g, "---",RaceCanvas.screenWidth-10,qoRowY, Graphics.TOP|Graphics.RIGHT);
								qoRowY+=20;
							}
						}
						g.setColor(0);
					} catch (Exception ex) { }
					break;
				}
				case 12: {
					g.drawString(enteredCode,80,65,Graphics.BASELINE|Graphics.HCENTER);
					int qoConfirmCount=0;
					// 7x4 grid of letters
					for(int qoButtonCount0=0;qoButtonCount0<=3;qoButtonCount0++) {
						for(int qoButtonCount1=0;qoButtonCount1<=6;qoButtonCount1++) {
							// Letters come from strings 0 to 27 in row order, at index col+7*row,
							// the same index handleKey uses.
							g.drawString(SplashScreen.strings[qoConfirmCount],30+qoButtonCount1*16,80+qoButtonCount0*16,0);
							qoConfirmCount++;
						}
					}
					// The cursor frame surrounds the cell at column cursorCol and row cursorIndex,
					// with cells 16 pixels apart.
					g.drawRect(30+cursorCol*16-2,80+cursorIndex*16+2,14,15);
					break;
				}
				case 13: {
					for(int qoBoxCount5=0;qoBoxCount5<itemCount;qoBoxCount5++) {
						drawItem(g,items[qoBoxCount5],10,drawY,2,qoBoxCount5 == cursorIndex,true);
						drawY += 20;
					}
					break;
				}
				case 14: {
					for(int qoBoxCount6=0;qoBoxCount6<itemCount;qoBoxCount6++) {
						drawItem(g,items[qoBoxCount6],10,drawY,2,qoBoxCount6 == cursorIndex,true);
						drawY += 20;
					}
					break;
				}
			}
		}
	}

	/**
	 * Shows the active slot's money from record 2 at the top right. With no slot open it shows $0.
	 */
	public void drawCoins(Graphics g) {
		String qoCashAmount="$"+readMoney(2);
		drawText(g,qoCashAmount,RaceCanvas.screenWidth-2,1,Graphics.TOP|Graphics.RIGHT);
	}

	public void drawText(Graphics g,String MtextDraw,int MspaceX,int MspaceY,int qoRound) {
		g.drawString(MtextDraw,MspaceX,MspaceY,qoRound);
	}

	/* mode 2 centres the item, mode 3 places it left of centre */
	public void drawItem(Graphics g,String text,int x,int y,int mode,boolean selected,boolean shown) {
		// Mode 2 centres a block of width textWidth: x = (screenWidth-textWidth)>>1, with the
		// subtraction done before the shift. For a 176-pixel screen and textWidth 106, x is 35.
		if(mode==2) { x=RaceCanvas.screenWidth-textWidth >> 1; }
		// Mode 3 uses half the spare width less a quarter of it: with 70 spare pixels, 35-17 = 18.
		// Other modes keep x as given.
		if(mode==3) { x=(RaceCanvas.screenWidth-textWidth >> 1)-(RaceCanvas.screenWidth-textWidth >> 2); }
		// The cursor icon sits left of the text, its own width plus 2 pixels away.
		if(selected) { g.drawImage(menuIcon,x-menuIcon.getWidth()*1-2,y+5,0); }
		g.setColor(0);
		drawText(g, text,x,y,0);
	}

	/**
	 * Acts on one key code for the current screen. Keypad codes 50, 56, 52, 54 and 53 work like
	 * the canvas's up, down, left, right and action codes. Code -6 also selects, and -7 goes back.
	 */
	public void handleKey(int qoButtonCode) {
		// Kept to detect a screen change, which sets prevState and rebuilds the menu at the end.
		int qoPreviousState = screenState;
		if(qoButtonCode==56||qoButtonCode==canvas.keyDownCode) {
			cursorIndex++;
			if(cursorIndex == itemCount) { cursorIndex=0; }
			// On the credits screen the scroll stops once seven lines reach the end. With 60
			// lines, index 54 would need lines up to 60, so it drops back to 53.
			if(screenState==6 && cursorIndex+7 > itemCount) { cursorIndex--; }
		}
		else if(qoButtonCode==50||qoButtonCode==canvas.keyUpCode) {
			cursorIndex--;
			// Credits stop at the top, while other lists wrap to their last row.
			if(screenState==6 && cursorIndex < 0) { cursorIndex=0; }
			if(cursorIndex < 0) { cursorIndex=itemCount-1; }
		}
		else if(qoButtonCode==canvas.keyLeftCode||qoButtonCode==52) {
			cursorCol--;
			// columnCount is whatever the current screen set: 4 cars, 7 tracks or the number of
			// owned cars.
			if(cursorCol<0) { cursorCol=columnCount-1; }
			// On options row 0, left lowers the volume by 33. Reaching 0 stops and disables the
			// music, and the new value is saved in the options record.
			if(screenState==7&&cursorIndex==0) {
				if(canvas.music.volume>0) {
					canvas.music.volume=canvas.music.volume-33;
				}
				if(canvas.music.volume==0){
					canvas.music.stop();
					canvas.music.setVolume(canvas.music.volume);
					canvas.music.enabled=false;
				}
				writeOption(canvas.music.volume);
				canvas.music.setVolume(canvas.music.volume);
			}
		}
		else if(qoButtonCode==canvas.keyRightCode||qoButtonCode==54) {
			cursorCol++;
			if(cursorCol==columnCount) { cursorCol=0; }
			// On options row 0, right raises the volume through cycleVolume.
			if(screenState==7&&cursorIndex==0) { cycleVolume(); }
		}
		else if(qoButtonCode==53||qoButtonCode==-6||qoButtonCode==canvas.keyActionCode) {
			// Any select on an overlay only closes it and returns to the screen it was opened
			// from.
			if(submenu != 0) {
				submenu = 0;
				screenState = returnState;
				rebuildMenu();
			}
			else if(canAct) {
				switch (screenState) {
					case 0: {
						switch (cursorIndex) {
							case 0: {
								screenState = 1;
								menuMode = 1;
								break;
							}
							case 1: {
								screenState = 1;
								menuMode = 2;
								break;
							}
							case 2: {
								screenState = 3;
								menuMode = 3;
								break;
							}
							case 3: {
								screenState = 6;
								menuMode = 4;
								break;
							}
							case 4: {
								screenState = 7;
								menuMode = 5;
								break;
							}
						}
						break;
					}
					case 1: {
						// Column and row are saved first, and the select, buy and sell branches
						// act on these copies.
						savedColumn = cursorCol;
						savedRow = cursorIndex;
						switch (menuMode) {
							case 1:
							case 2: {
								if(!dimmed) { screenState=2; }
								break;
							}
							case 3: {
								switch (subMode) {
									case 1: {
										// select the car to drive
										writeRecordByte(3, 0, 1+savedColumn);
										screenState = 9;
										break;
									}
									case 2: {
										// buy into the next free garage place
										if(readMoney(2) >= carPrices[savedColumn]) {
											if(countFilled()<4) {
												// The colour (byte 1) is written before the car id
												// (byte 0) because countFilled counts byte 0, so
												// both writes reach the same empty place. Example:
												// with two cars, both writes go to record 6, and the
												// selection then becomes 3, which points at record
												// 6.
												writeRecordByte(4+countFilled(),1,savedRow);
												writeRecordByte(4+countFilled(),0,savedColumn);
												writeMoney(2,readMoney(2)-carPrices[savedColumn]);
												writeRecordByte(3,0,countFilled());
												try {
													// Buying a car also unlocks it for quick and trial
													// modes.
													byte[] MexclusMod=lockedStore.getRecord(2);
													MexclusMod[savedColumn]=1;
													lockedStore.setRecord(2,MexclusMod,0,MexclusMod.length);
												} catch (Exception ex) { }
												screenState=9;
											}
											else {
												// With a full garage, overlay 4 is shown and select
												// returns to the garage menu.
												openSubmenu(4,9);
											}
										}
										break;
									}
									case 3: {
										// sell the car
										try { writeMoney(2,readMoney(2)+rewardAmount); } catch (Exception ex) { }
										// Place 1 is selected while the records shift. Afterwards
										// place 1+savedColumn is selected, which after the shift
										// holds the car that followed the sold one, or the car
										// before it when the sold one was the last.
										writeRecordByte(3,0,1);
										shiftSlots(savedColumn+1);
										screenState=9;
										if(savedColumn==countFilled()&&savedColumn>0) { savedColumn--; }
										writeRecordByte(3,0,1+savedColumn);
										break;
									}
								}
								break;
							}
						}
						break;
					}
					case 2: {
						// Both flags come from the last paint of the track screen.
						if(!purchaseRequired&&canAfford) {
							int track=cursorCol;
							int solo;
							// Quick and trial clear slotChoice, so the menu after the race opens
							// on the main screen; career races keep it.
							if(menuMode==1) { raceMode=0; solo=0; slotChoice=0; }
							else if(menuMode==2) { raceMode=1; solo=1; slotChoice=0; }
							else if(sourceMode==1) { raceMode=2; solo=0; }
							else { raceMode=3; solo=1; }
							int car=chosenCar;
							Meter garageMeter=new Meter();
							garageMeter.colour=savedColour;
							// Quick and trial use the order row as difficulty -1 to 1. Career
							// races replace it below.
							int difficulty=chosenOrder-1;
							if(raceMode==2||raceMode==3) {
								try {
									// Career races use the selected garage place: bytes 0 to 6
									// give the car id, colour and five part levels for the Meter.
									chosenCar=activeStore.getRecord(3+readRecordByte(3,0))[0];
									car=activeStore.getRecord(3+readRecordByte(3,0))[0];
									garageMeter.colour=activeStore.getRecord(3+readRecordByte(3,0))[1];
									garageMeter.tyres=activeStore.getRecord(3+readRecordByte(3,0))[2];
									garageMeter.steering=activeStore.getRecord(3+readRecordByte(3,0))[3];
									garageMeter.chassis=activeStore.getRecord(3+readRecordByte(3,0))[4];
									garageMeter.engine=activeStore.getRecord(3+readRecordByte(3,0))[5];
									garageMeter.turbo=activeStore.getRecord(3+readRecordByte(3,0))[6];
									if(sourceMode==1) {
										// The entry fee is taken before the race is loaded,
										// whatever the result.
										writeMoney(2,readMoney(2)-cumulativeCost[track]);
									}
									difficulty=readMoney(9);
								} catch (Exception ex) { }
							}
							garageMeter.setCar(car);
							canvas.music.playTrack("/sound/music_game_N60s.mid",-1);
							// raceMode, already stored statically, tells the post-race LockMenu
							// how to book the result.
							midlet.loadRace(solo,track,car,difficulty,garageMeter);
						}
						break;
					}
					case 3: {
						// an unnamed save slot asks for a name first
						enteredCode = "";
						try {
							switch (cursorIndex) {
								case 0: {
									slotChoice = 1;
									// A slot still carrying initSlot's label goes to name entry.
									// The break leaves activeStore unset until the name is
									// confirmed.
									if (new String(slot1Store.getRecord(1)).equals(SplashScreen.strings[187])) {
										screenState = 12;
										break;
									}
									activeStore = slot1Store;
									screenState = 8;
									activeSlot=0;
									break;
								}
								case 1: {
									slotChoice = 2;
									if (new String(slot2Store.getRecord(1)).equals(SplashScreen.strings[187])) {
										screenState = 12;
										break;
									}
									activeStore = slot2Store;
									screenState = 8;
									activeSlot=1;
									break;
								}
								case 2: {
									slotChoice = 3;
									if (new String(slot3Store.getRecord(1)).equals(SplashScreen.strings[187])) {
										screenState = 12;
										break;
									}
									activeStore = slot3Store;
									screenState = 8;
									activeSlot=2;
									break;
								}
							}
						} catch (Exception ex) { }
						break;
					}
					case 7: {
						// Options row 0 raises the volume, and row 1 opens the score-reset
						// confirmation.
						int qoDifficulty4=0;
						if(cursorIndex==qoDifficulty4) { cycleVolume(); }
						qoDifficulty4++;
						if(cursorIndex==qoDifficulty4)  { screenState = 13; }
						break;
					}
					case 8: {
						switch (cursorIndex) {
							case 0: {
								screenState = 9;
								sourceMode = 0;
								break;
							}
							case 1: {
								// Races need a car: with an empty garage, overlay 3 is shown and
								// the screen stays the same.
								if (countFilled() == 0) {
									openSubmenu(3, screenState);
									break;
								}
								screenState = 2;
								sourceMode = 1;
								break;
							}
							case 2: {
								if (countFilled() == 0) {
									openSubmenu(3, screenState);
									break;
								}
								screenState = 2;
								sourceMode = 2;
								break;
							}
							case 3: {
								screenState = 14;
								sourceMode = 3;
								break;
							}
						}
						// Each career choice starts its next screen on row 0.
						cursorIndex = 0;
						break;
					}
					case 9: {
						switch (cursorIndex) {
							case 0: {
								if (countFilled() == 0) {
									openSubmenu(3, screenState);
									break;
								}
								screenState = 1;
								subMode = 1;
								break;
							}
							case 1: {
								// Buying is allowed with an empty garage, unlike the other garage
								// actions.
								screenState = 1;
								subMode = 2;
								break;
							}
							case 2: {
								if (countFilled() == 0) {
									openSubmenu(3, screenState);
									break;
								}
								screenState = 1;
								subMode = 3;
								break;
							}
							case 3: {
								if (countFilled() == 0) {
									openSubmenu(3, screenState);
									break;
								}
								screenState = 10;
								subMode = 4;
								break;
							}
						}
						break;
					}
					case 10: {
						screenState = 11;
						// The part row becomes upgradePart, which screen 11 uses for its level
						// names and prices.
						upgradePart = cursorIndex;
						break;
					}
					case 11: {
						/* upgrade a part if there is enough money */
						int qoCarChange=cursorIndex;
						int qoCarPosition=upgradePart;
						try {
							// Choosing the level already fitted does nothing.
							if(qoCarChange==activeStore.getRecord(3+readRecordByte(3,0))[qoCarPosition+2]) { return; }
							if(qoCarChange==0) {
								// Costs match the prices painted on screen 11. Level k is
								// price/durations[p]*(2k+1); for parts 0, 1, 3 and 4 this becomes
								// a tenth of that plus k times 300, 750, 1000 or 1500. Example:
								// car 1, part 4, level 2: 45000/12*5 = 18750, then 3000 + 1875 =
								// 4875.
								int qoPinCost=carPrices[activeStore.getRecord(3+readRecordByte(3,0))[0]]/durations[qoCarPosition]*1;
								switch (qoCarPosition) {
									case 0: { qoPinCost/=10; break; }
									case 1: { qoPinCost/=10; break; }
									case 3: { qoPinCost/=10; break; }
									case 4: { qoPinCost/=10; break; }
								}
								// When money is short, it returns without changing screen or
								// rebuilding.
								if(readMoney(2)<qoPinCost) { return; }
								writeMoney(2,readMoney(2)-qoPinCost);
								writeRecordByte(3+readRecordByte(3,0),2+qoCarPosition,0);
							}
							else if(qoCarChange==1) {
								int qoPinCost=carPrices[activeStore.getRecord(3+readRecordByte(3,0))[0]]/durations[qoCarPosition]*3;
								switch (qoCarPosition) {
									case 0: { qoPinCost=300+qoPinCost/10; break; }
									case 1: { qoPinCost=750+qoPinCost/10; break; }
									case 3: { qoPinCost=1000+qoPinCost/10; break; }
									case 4: { qoPinCost=1500+qoPinCost/10; break; }
								}
								if(readMoney(2)<qoPinCost) { return; }
								writeMoney(2,readMoney(2)-qoPinCost);
								writeRecordByte(3+readRecordByte(3,0),2+qoCarPosition,1);
							}
							else if(qoCarChange==2) {
								int qoPinCost=carPrices[activeStore.getRecord(3+readRecordByte(3,0))[0]]/durations[qoCarPosition]*5;
								byte qoShippingReceipt=activeStore.getRecord(3+readRecordByte(3,0))[0];
								switch (qoCarPosition) {
									case 0: { qoPinCost=600+qoPinCost/10; break; }
									case 1: { qoPinCost=1500+qoPinCost/10; break; }
									case 3: { qoPinCost=2000+qoPinCost/10; break; }
									case 4: { qoPinCost=3000+qoPinCost/10; break; }
								}
								if(readMoney(2)<qoPinCost) { return; }
								// Part 1 level 2 is refused for cars 0 and 1, matching the N/A
								// price. This check comes after the money check.
								if(qoShippingReceipt<2 && qoCarPosition==1) { return; }
								writeMoney(2,readMoney(2)-qoPinCost);
								writeRecordByte(3+readRecordByte(3,0),2+qoCarPosition,2);
							}
						} catch(Exception ex) { }
						screenState = 10;
						upgradePart=cursorIndex;
						rebuildMenu();
						break;
					}
					case 12: {
						String qoTuneProcess;
						// Cell (6,3) confirms and cell (5,3) deletes; any other cell appends its
						// letter.
						if(cursorCol==6&&cursorIndex==3) {
							// confirm the entered name
							if(enteredCode.equals("")) { return; }
							// A pending score writes the entered name into the beaten entries of
							// the table raceMode picks, then shows the track screen.
							if(hasPending) {
								if(raceMode==0) {
									if (normalBeaten) {
										writeCost(slotIndex,pendingValue,quickStore);
										writeName(slotIndex,enteredCode,quickStore);
									}
									if (quickBeaten) {
										writeCost(slotIndex+7, pendingScore,quickStore);
										writeName(slotIndex+7, enteredCode,quickStore);
									}
									screenState=2;
									rebuildMenu();
								}
								if(raceMode==1) {
									if(normalBeaten) {
										writeCost(slotIndex,pendingValue,trialStore);
										writeName(slotIndex,enteredCode,trialStore);
									}
									if(quickBeaten) {
										writeCost(slotIndex+7,pendingScore,trialStore);
										writeName(slotIndex+7,enteredCode,trialStore);
									}
									screenState=2;
									rebuildMenu();
								}
								hasPending = false;
								break;
							}
							switch (menuMode) {
								case 3: {
									qoTuneProcess=enteredCode;
									try {
										if (slotChoice == 1) {
											slot1Store.setRecord(1, qoTuneProcess.getBytes(), 0, qoTuneProcess.getBytes().length);
											activeStore = slot1Store;
										} else if (slotChoice == 2) {
											slot2Store.setRecord(1, qoTuneProcess.getBytes(), 0, qoTuneProcess.getBytes().length);
											activeStore = slot2Store;
										} else if (slotChoice == 3) {
											slot3Store.setRecord(1, qoTuneProcess.getBytes(), 0, qoTuneProcess.getBytes().length);
											activeStore = slot3Store;
										}
									} catch (Exception ex) { }
									/* a new save slot starts with 20000 */
									writeMoney(2,20000);
									screenState = 8;
									prevState = qoPreviousState;
									// Overlay 1 is shown once for a new slot and returns to the
									// career screen.
									openSubmenu(1, 8);
									rebuildMenu();
									break;
								}
							}
							break;
						}
						if(cursorCol==5&&cursorIndex==3) {
							// delete the last letter
							if(enteredCode.length()>0) { enteredCode = enteredCode.substring(0,enteredCode.length() - 1); }
							break;
						}
						// Names keep at most three letters. The letter index is col+7*row,
						// matching the grid, and trim drops surrounding spaces.
						if(enteredCode.length()<3) { enteredCode=enteredCode+SplashScreen.strings[cursorCol+7*cursorIndex].trim(); }
						break;
					}
					case 13: {
						// Row 0 (strings[47]) resets both score tables.
						if(this.cursorIndex==0) { resetSaves();resetSaves(); }
						screenState = 7;
						break;
					}
					case 14: {
						if(this.cursorIndex==1) {
							// Row 1 clears the chosen slot back to a new game and leaves for the
							// main menu with no slot open.
							initSlot(slotChoice);
							screenState = 0;
							activeStore=null;
							break;
						}
						screenState = 8;
						break;
					}
				}
			}
			if(qoPreviousState!=screenState) {
				prevState=qoPreviousState;
				rebuildMenu();
			}
		}
		else if(qoButtonCode==-7) {
			// Back returns one level. On the main menu it ends the MIDlet, and on name entry it
			// goes to the main menu without writing a name.
			switch(screenState) {
				case 0: {
					midlet.destroyApp(true);
					return;
				}
				case 1: {
					switch(menuMode) {
						case 1:
						case 2: screenState=0; break;
						case 3: screenState=9; break;
					}
					break;
				}
				case 2: {
					switch(menuMode) {
						case 1:
						case 2: screenState=1; break;
						case 3: screenState=8; break;
					}
					break;
				}
				case 3:
				case 6:
				case 7: { screenState=0; break; }
				case 8: { screenState=3; break; }
				case 9: { screenState=8; break; }
				case 10: { screenState=9; break; }
				case 11: { screenState=10; break; }
				case 12: { screenState=0; break; }
				case 13: { screenState=7; break; }
				case 14: { screenState=8; break; }
			}
			if(qoPreviousState!=screenState) {
				prevState=qoPreviousState;
				rebuildMenu();
			}
		}
	}
	/**
	 * Shows overlay qoSlotChange over the current screen. qoBuyAction is the screen the next
	 * select returns to.
	 */
	public void openSubmenu(int qoSlotChange,int qoBuyAction) {
		submenu=qoSlotChange;
		returnState=qoBuyAction;
		rebuildMenu();
	}
	public void refresh() {
		/* adds a progress dot to the wait message */
		RaceCanvas.toast=RaceCanvas.toast+".";
		canvas.repaint();
		// Without busy, the repaint is only queued.
		if(busy) { canvas.serviceRepaints(); }
	}
	/**
	 * Runs only while optionsStore is null, which means once per application run, since the stores
	 * are static.
	 */
	public void openStores() {
		// a leftover xxxBadRec store marks an interrupted initialisation, so the stores are rebuilt
		if(optionsStore==null) {
			try {
				try { badRecStore=RecordStore.openRecordStore("xxxBadRec",false);
				} catch(Exception ex) { badRecStore=null; }
				if(badRecStore==null) {
					// Volume and canvas.active come from bytes 0 and 1 of options record 1. A
					// volume of 0 also disables music.
					optionsStore=RecordStore.openRecordStore("skidLock-Options",true);
					canvas.music.volume=readVolume();
					canvas.music.setVolume(canvas.music.volume);
					if(canvas.music.volume==0) { canvas.music.enabled=false; }
					if(readFlag()!=0) { canvas.active=true; }
					else { canvas.active=false; }
					lockedStore=RecordStore.openRecordStore("skidLock-Locked",true);
					quickStore=RecordStore.openRecordStore("skidLock-Quick",true);
					trialStore=RecordStore.openRecordStore("skidLock-Trial",true);
					slot1Store=RecordStore.openRecordStore("skidLock-Slot1",true);
					slot2Store=RecordStore.openRecordStore("skidLock-Slot2",true);
					slot3Store=RecordStore.openRecordStore("skidLock-Slot3",true);
					/* initialise */
					if(optionsStore.getNumRecords()==0) { initStores(); }
					return;
				}
				// Recovery: the marker is closed, every store is opened, the marker is deleted and
				// initStores runs again.
				badRecStore.closeRecordStore();
				badRecStore=null;
				optionsStore=RecordStore.openRecordStore("skidLock-Options",true);
				lockedStore=RecordStore.openRecordStore("skidLock-Locked",true);
				quickStore=RecordStore.openRecordStore("skidLock-Quick",true);
				trialStore=RecordStore.openRecordStore("skidLock-Trial",true);
				slot1Store=RecordStore.openRecordStore("skidLock-Slot1",true);
				slot2Store=RecordStore.openRecordStore("skidLock-Slot2",true);
				slot3Store=RecordStore.openRecordStore("skidLock-Slot3",true);
				RecordStore.deleteRecordStore("xxxBadRec");
				initStores();
				return;
			} catch (Exception ex) {
				// Any failure leaves the stores after it null.
				return;
			}
		}
	}

	/**
	 * Rebuilds both score tables empty, leaving slots and unlocks alone. The marker store is
	 * created first and deleted only after both tables are written, so an interrupted reset makes
	 * openStores rebuild the stores next time.
	 */
	public void resetSaves() {
		try {
			try {
				badRecStore=RecordStore.openRecordStore("xxxBadRec",true);
				badRecStore.closeRecordStore();
			} catch (Exception ex) { }
			// canvas.transitioning is switched off during the rewrite and restored afterwards.
			boolean busyStore = canvas.transitioning;
			canvas.transitioning = false;
			// busy makes refresh paint the wait message at once.
			busy = true;
			RaceCanvas.toast = "Please wait";
			refresh();
			quickStore.closeRecordStore();
			trialStore.closeRecordStore();
			RecordStore.deleteRecordStore("skidLock-Quick");
			RecordStore.deleteRecordStore("skidLock-Trial");
			quickStore=RecordStore.openRecordStore("skidLock-Quick",true);
			trialStore=RecordStore.openRecordStore("skidLock-Trial",true);
			// 14 entries of 7 bytes: "---" name and a zero score
			byte[] recordSpace=new byte[98];
			for(int charNumber=0;charNumber<98;charNumber++) {
				if(charNumber%7!=0 && charNumber%7!=1 && charNumber%7!=2) {
					recordSpace[charNumber]=0;
				}
				else {
					recordSpace[charNumber]=45;
				}
			}
			quickStore.addRecord(recordSpace,0,98);
			trialStore.addRecord(recordSpace,0,98);
			RaceCanvas.toast=null;
			canvas.transitioning = busyStore;
			busy = false;
			RecordStore.deleteRecordStore("xxxBadRec");
		} catch (Exception ex) { }
	}

	/**
	 * Stores the first three name bytes at offset slot*7 of record 1, padding with spaces (32).
	 * The whole 98-byte record is written back, and errors are ignored.
	 */
	public void writeName(int qoSlotNumber,String qoSlotName,RecordStore qoSelfRecord) {
		try {
			byte[] MHighReader=qoSelfRecord.getRecord(1);
			byte[] MnameWriter=qoSlotName.getBytes();
			/* write three letter name */
			for(int qoLetterFind=0;qoLetterFind<3;qoLetterFind++) {
				if(qoLetterFind<MnameWriter.length) {
					MHighReader[qoSlotNumber*7+qoLetterFind]=MnameWriter[qoLetterFind];
				}
				else {
					MHighReader[qoSlotNumber*7+qoLetterFind]=32;
				}
			}
			qoSelfRecord.setRecord(1,MHighReader,0,MHighReader.length);
		} catch (Exception ex) { }
	}
	/**
	 * Example: 4200 is 0x1068, stored in bytes 3 to 6 of the entry as 0x68, 0x10, 0, 0.
	 */
	public void writeCost(int qoSlotNumber,int qoSlotCost,RecordStore qoSelfRecord) {
		try {
			byte[] MHighReader=qoSelfRecord.getRecord(1);
			byte[] MscoreWriter=new byte[4];
			/* write four byte score, low byte first */
			MscoreWriter[0]=(byte)(qoSlotCost & 0xFF);
			MscoreWriter[1]=(byte)(qoSlotCost >> 8 & 0xFF);
			MscoreWriter[2]=(byte)(qoSlotCost >> 16 & 0xFF);
			MscoreWriter[3]=(byte)(qoSlotCost >> 24 & 0xFF);
			MHighReader[qoSlotNumber*7+3]=MscoreWriter[0];
			MHighReader[qoSlotNumber*7+4]=MscoreWriter[1];
			MHighReader[qoSlotNumber*7+5]=MscoreWriter[2];
			MHighReader[qoSlotNumber*7+6]=MscoreWriter[3];
			qoSelfRecord.setRecord(1,MHighReader,0,MHighReader.length);
		} catch(Exception ex) { }
	}
	/**
	 * Returns the three name bytes of an entry, or an empty string when the record cannot be read.
	 */
	public String readName(int qoSlotCheck,RecordStore qoReadCheck) {
		try {
			byte[] MHighReader=qoReadCheck.getRecord(1);
			byte[] MnameReader=new byte[3];

			MnameReader[0]=MHighReader[qoSlotCheck*7];
			try { MnameReader[1]=MHighReader[qoSlotCheck*7+1]; } catch (Exception ex) { }
			try { MnameReader[2]=MHighReader[qoSlotCheck*7+2]; } catch (Exception ex) { }
			return new String(MnameReader);
		} catch(Exception ex) { return ""; }
	}
	/**
	 * Rebuilds the little-endian int that writeCost stored. It returns 0, the value an empty entry
	 * holds, when the record cannot be read.
	 */
	public int readCost(int qoSlotLoad,RecordStore qoCostLoad) {
		int MTempX=0;
		try {
			byte[] MHighReader=qoCostLoad.getRecord(1);
			byte[] MscoreReader=new byte[4];
			MscoreReader[0]=MHighReader[qoSlotLoad*7+3];
			MscoreReader[1]=MHighReader[qoSlotLoad*7+4];
			MscoreReader[2]=MHighReader[qoSlotLoad*7+5];
			MscoreReader[3]=MHighReader[qoSlotLoad*7+6];
			MTempX=(MscoreReader[0] & 0xFF)+((MscoreReader[1] & 0xFF)<<8)+((MscoreReader[2] & 0xFF)<<16)+((MscoreReader[3] & 0xFF)<<24);
		}
		catch(Exception ex) {}
		return MTempX;
	}
	/**
	 * Adds the first records of every store in order, since record IDs in a new store are given as
	 * 1, 2 and so on. That makes options record 1, unlock records 1 (tracks 0-2 open) and 2 (cars
	 * 0-1 open), nine placeholders per slot, and one score record per table.
	 */
	public void initStores() {
		lockBytes[0]=1;
		lockBytes[1]=1;
		lockBytes[2]=1;
		for(int MbarShiftMNA=3;MbarShiftMNA<=9;MbarShiftMNA++) { lockBytes[MbarShiftMNA]=0; }
		boolean busyStore=canvas.transitioning;
		canvas.transitioning = false;
		RaceCanvas.toast="Please wait";
		try {
			badRecStore=RecordStore.openRecordStore("xxxBadRec",true);
			badRecStore.closeRecordStore();
		} catch (Exception ex) { }
		refresh();
		try {
			byte[] MtimeWriter={0,0,0,0};
			optionsStore.addRecord(MtimeWriter,0,4);
			lockedStore.addRecord(lockBytes,0,10);
			lockBytes[2]=0;
			lockedStore.addRecord(lockBytes,0,10);
			refresh();
			// The nine three-byte placeholders exist so that initSlot's setRecord calls on IDs 1
			// to 9 find records to replace.
			for(int qoCarFree=1;qoCarFree<=9;qoCarFree++) {
				slot1Store.addRecord(lockBytes,0,3);
				slot2Store.addRecord(lockBytes,0,3);
				slot3Store.addRecord(lockBytes,0,3);
			}
			refresh();
			byte[] MHighWriter=new byte[98];
			for(int charNumber=0;charNumber<98;charNumber++) {
				if(charNumber%7!=0 && charNumber%7!=1 && charNumber%7!=2) {
					MHighWriter[charNumber]=0;
				}
				else {
					MHighWriter[charNumber]=45;
				}
			}
			quickStore.addRecord(MHighWriter,0,98);
			trialStore.addRecord(MHighWriter,0,98);
			refresh();
			initSlot(1);
			refresh();
			initSlot(2);
			refresh();
			initSlot(3);
			// The marker is deleted only after every store has been written.
			RecordStore.deleteRecordStore("xxxBadRec");
		} catch (Exception ex) { }
		RaceCanvas.toast=null;
		canvas.transitioning = busyStore;
	}
	/**
	 * Resets a slot: record 1 gets the new-game label, record 2 zero money, record 3 ten zero
	 * bytes (selection and track completion) and record 9 {-1} for the reward caps.
	 */
	public void initSlot(int qoSlotNumber) {
		/* clear a save slot */
		String MnewGame=SplashScreen.strings[187];
		byte[] MSlotWriter=new byte[10];
		byte[] MnameWriter=new byte[1];
		MnameWriter[0]=-1;
		for(int charCounter=0;charCounter<=9;charCounter++) { MSlotWriter[charCounter]=0; }
		try {
			switch(qoSlotNumber) {
				case 1: {
					slot1Store.setRecord(1,MnewGame.getBytes(),0,MnewGame.getBytes().length);
					slot1Store.setRecord(2,MSlotWriter,0,4);
					slot1Store.setRecord(3,MSlotWriter,0,10);
					slot1Store.setRecord(9,MnameWriter,0,1);
					for(int qoBoxCount=2;qoBoxCount<=8;qoBoxCount++) {
						writeRecordByte(3,qoBoxCount,0);
					}
					break;
				}
				case 2: {
					slot2Store.setRecord(1,MnewGame.getBytes(),0,MnewGame.getBytes().length);
					slot2Store.setRecord(2,MSlotWriter,0,4);
					slot2Store.setRecord(3,MSlotWriter,0,10);
					slot2Store.setRecord(9,MnameWriter,0,1);
					break;
				}
				case 3: {
					slot3Store.setRecord(1,MnewGame.getBytes(),0,MnewGame.getBytes().length);
					slot3Store.setRecord(2,MSlotWriter,0,4);
					slot3Store.setRecord(3,MSlotWriter,0,10);
					slot3Store.setRecord(9,MnameWriter,0,1);
					break;
				}
			}
			// garage places 4..8 start empty
			MSlotWriter[0]=-1;
			for(int qoConfirmCount=0;qoConfirmCount<=4;qoConfirmCount++) {
				switch(qoSlotNumber) {
					case 1: {
						slot1Store.setRecord(qoConfirmCount+4,MSlotWriter,0,7);
						break;
					}
					case 2: {
						slot2Store.setRecord(qoConfirmCount+4,MSlotWriter,0,7);
						break;
					}
					case 3: {
						slot3Store.setRecord(qoConfirmCount+4,MSlotWriter,0,7);
						break;
					}
				}
			}
		} catch (Exception ex) { }
	}

	/**
	 * Replaces byte 0 (volume) of options record 1 and keeps byte 1. The record is written back as
	 * four bytes.
	 */
	public void writeOption(int qoOptionAmount) {
		try {
			byte[] qoSoundVolume=new byte[4];
			qoSoundVolume=optionsStore.getRecord(1);
			qoSoundVolume[0]=(byte)qoOptionAmount;
			optionsStore.setRecord(1,qoSoundVolume,0,4);
		} catch (Exception ex) { }
	}

	/**
	 * Returns byte 0 as 0 to 255, or 0 when the record is missing.
	 */
	public int readVolume() {
		int qoSoundTotal=0;
		try {
			qoSoundTotal=optionsStore.getRecord(1)[0] & 0xFF;
		} catch (Exception ex) { }
		return qoSoundTotal;
	}

	/**
	 * Returns byte 1, which openStores copies into canvas.active.
	 */
	public int readFlag() {
		int qoLightsTotal=0;
		try {
			qoLightsTotal=optionsStore.getRecord(1)[1] & 0xFF;
		} catch (Exception ex) { }
		return qoLightsTotal;
	}

	/**
	 * Raises the volume by 33, up to 99. Going from 0 to 33 re-enables the music and restarts the
	 * menu track. At 99 nothing changes, but the value is saved again.
	 */
	public void cycleVolume() {
		int qoSoundChange=canvas.music.volume;
		if(canvas.music.volume<99) { canvas.music.volume=canvas.music.volume+33; }
		if(canvas.music.volume!=qoSoundChange) {
			canvas.music.enabled=true;
			if(canvas.music.volume==33) { canvas.music.playTrack("/sound/music_menu_N60s.mid",-1); }
		}
		canvas.music.setVolume(canvas.music.volume);
		writeOption(canvas.music.volume);
	}

	/**
	 * Writes a four-byte little-endian int as the whole content of an active-slot record. Callers
	 * use record 2 for money.
	 */
	public void writeMoney(int qoSpendIndex,int qoCountMoney) {
		byte[] MMoneyWriter = new byte[4];
		MMoneyWriter[0]=(byte)(qoCountMoney & 0xFF);
		MMoneyWriter[1]=(byte)(qoCountMoney >> 8 & 0xFF);
		MMoneyWriter[2]=(byte)(qoCountMoney >> 16 & 0xFF);
		MMoneyWriter[3]=(byte)(qoCountMoney >> 24 & 0xFF);
		try {
			activeStore.setRecord(qoSpendIndex,MMoneyWriter,0,4);
		} catch (Exception ex) { }
	}

	/**
	 * Decodes a record's first four bytes as a little-endian int. It returns 0 when no slot is
	 * open or the record is shorter.
	 */
	public int readMoney(int qoMoneyIndex) {
		int MTempX=0;
		try {
			byte[] MMoneyReader=activeStore.getRecord(qoMoneyIndex);
			MTempX=(MMoneyReader[0] & 0xFF)+((MMoneyReader[1] & 0xFF)<<8)+((MMoneyReader[2] & 0xFF)<<16)+((MMoneyReader[3] & 0xFF)<<24);
		} catch (Exception ex) { }
		return MTempX;
	}

	/**
	 * Returns -2 on any failure, so a failed read never matches the -1 empty marker or the 0 and 1
	 * states.
	 */
	public byte readRecordByte(int RGrecordIndex,int RGfreeIndex) {
		try {
			return activeStore.getRecord(RGrecordIndex)[RGfreeIndex];
		} catch (Exception ex) {
			return -2;
		}
	}
	/**
	 * Changes one byte and writes the record back at its own length.
	 */
	public void writeRecordByte(int RGrecordIndex,int RGfreeIndex,int RGafterIndex) {
		try {
			byte[] qoData01=activeStore.getRecord(RGrecordIndex);
			qoData01[RGfreeIndex]=(byte)RGafterIndex;
			activeStore.setRecord(RGrecordIndex,qoData01,0,qoData01.length);
		} catch (Exception ex) { }
	}
	/**
	 * Counts places whose byte 0 is not -1. Buying fills the place after the filled ones and
	 * selling shifts later places down, so filled places stay together from record 4.
	 */
	public int countFilled() {
		/* count of filled garage places, records 4..8 */
		int qoCountFull=0;
		try {
			for(int qoCountThat=4;qoCountThat<=8;qoCountThat++) {
				if(activeStore.getRecord(qoCountThat)[0]!=-1) { qoCountFull++; }
			}
		} catch (Exception ex) { }
		return qoCountFull;
	}

	/**
	 * Closes the gap left by place n (1-based): each record from 3+n to 7 takes a copy of the next
	 * one, and record 8 becomes empty. Example for n = 2: records 5←6, 6←7, 7←8, then 8 is
	 * cleared.
	 */
	public void shiftSlots(int qoCountMove) {
		byte[] MShiftWriter = new byte[10];
		for(int qoCountCursor=0;qoCountCursor<=9;qoCountCursor++) { MShiftWriter[qoCountCursor]=0; }
		MShiftWriter[0]=-1;
		int qoNumberPad=3+qoCountMove;
		try {
			for(;qoNumberPad<=7;qoNumberPad++) {
				activeStore.setRecord(qoNumberPad,activeStore.getRecord(qoNumberPad+1),0,activeStore.getRecord(qoNumberPad+1).length);
			}
			activeStore.setRecord(8,MShiftWriter,0,10);
		} catch (Exception ex) { }
	}
}
