/**
 * Gates play behind a launch counter and an optional link, using config values read in the
 * constructor. Each launch increments a one-byte count kept in the "pc" record, and that count
 * decides whether play starts on menu 0 or menu 1. processFrame builds three one-item menus on its
 * first call and shows the one at menuIndex; handleKey can switch menuIndex between frames.
 * Soft-key selections either continue (result 4), open the configured URL, or destroy the app.
 */
public final class DemoController
        implements Runnable {
	MenuList currentMenu;

	private MenuList[] menus;

	private String url;

	int menuIndex = 0;

	int elapsedMs;

	int timeLimitMs;

	boolean continueChosen;

	private int launchCount;

	private int maxLaunches;

	private boolean linkEnabled;

	boolean enabled;

	boolean exiting;


	public DemoController() {
		this.url = MainCanvas.getConfigValue(10);
		// With no config value 10, handleKey returns false, processFrame returns 2 and getUrl
		// returns null.
		this.enabled = (this.url != null);
		this.linkEnabled = (!"nolink".equals(this.url));
		String value;
		if ((value = MainCanvas.getConfigValue(11)) != null) {
			// Seconds become milliseconds, so "30" gives 30000.
			this.timeLimitMs = (Integer.parseInt(value) * 1000);
		}
		if ((value = MainCanvas.getConfigValue(12)) != null) {
			this.maxLaunches = Integer.parseInt(value);
			if (this.maxLaunches != 0) {
				// Count launches in the "pc" record store
				byte[] data;
				// The record holds the count in its first byte only.
				if ((data = MainCanvas.readRecord("pc")) != null) {
					this.launchCount = data[0];
				} else {
					data = new byte[1];
				}
				this.launchCount += 1;
				data[0] = ((byte) this.launchCount);
				MainCanvas.writeRecord("pc", data, 1);
				// With maxLaunches 3, the fourth launch gives a launchCount of 4, which is greater
				// than 3, so play starts on menu 1.
				if (this.launchCount > this.maxLaunches) {
					this.menuIndex = 1;
				}
			}
		}
	}


	public final boolean handleKey(int event) {
		if (!this.enabled) {
			return false;
		}
		// Event 2 returns to the menu chosen by the launch count. Event 4 shows menu 2 and clears
		// continueChosen.
		if (event == 2) {
			MainCanvas.lockRecords();
			if (this.launchCount > this.maxLaunches) {
				this.menuIndex = 1;
			} else {
				this.menuIndex = 0;
			}
			return true;
		}
		if (event == 4) {
			this.continueChosen = false;
			this.menuIndex = 2;
			return true;
		}
		return false;
	}


	public final int processFrame(int input) {
		if (!this.enabled) {
			return 2;
		}
		if (this.exiting) {
			return 0;
		}
		int result = 0;
		if (this.menus == null) {
			buildMenus();
		}
		int[] selection;
		// When the shown menu changes, that frame only resets it, so input is first read on the
		// next frame.
		if ((this.currentMenu == null) || (this.currentMenu != this.menus[this.menuIndex])) {
			this.currentMenu = this.menus[this.menuIndex];
			this.currentMenu.reset();
		} else if ((selection = this.currentMenu.advance(input)) != null) {
			// selection[1] is a soft-key code set in buildMenus: 1 and 5 continue, 24 opens the
			// URL, and 6 exits.
			if (selection[1] == 1) {
				this.continueChosen = true;
				result = 4;
			} else if (selection[1] == 24) {
				GameMidlet.openUrl(this.url);
				this.exiting = true;
			} else if (selection[1] == 5) {
				this.continueChosen = true;
				result = 4;
			} else if (selection[1] == 6) {
				this.exiting = true;
			}
		}
		// Dropping the menus makes the next call rebuild them with fresh strings and counts.
		if (result != 0) {
			this.menuIndex = 0;
			MainCanvas.clearSoftKeys();
			this.currentMenu = null;
			this.menus = null;
		}
		// exiting stays set, so every later call returns 0 at once.
		if (this.exiting) {
			try {
				GameMidlet.instance.destroyApp(false);
			} catch (Exception ignored) {
			}
		}
		return result;
	}


	public final void run() {
	}


	public final void buildMenus() {
		String message = MainCanvas.readString(553);
		String status;
		if (this.maxLaunches > 0) {
			// Remaining launches are maxLaunches - launchCount + 1, so a limit of 3 on the first
			// launch shows 3.
			message = message + "\\n" + MainCanvas.formatString(MainCanvas.readString(554), new String[]{"" + (this.maxLaunches - this.launchCount + 1)});
			if (this.launchCount > this.maxLaunches) {
				status = MainCanvas.readString(555);
			} else {
				status = MainCanvas.readString(556);
			}
		} else {
			status = MainCanvas.readString(556);
		}
		String linkMessage;
		String lastMessage;
		if (this.linkEnabled) {
			// Soft key 24 is registered only when the link is enabled.
			MainCanvas.putSoftKey(24, 557, null, 0);
			linkMessage = status + "\\n" + MainCanvas.readString(558);
			lastMessage = MainCanvas.readString(559);
		} else {
			lastMessage = MainCanvas.readString(560);
			linkMessage = status + "\\n" + lastMessage;
		}
		this.menus = new MenuList[3];
		String title = MainCanvas.readString(561);
		this.menus[0] = new MenuList();
		this.menus[0].init(1, 2, 3);
		this.menus[0].setTitle(title, null, 1);
		this.menus[0].setItem(1, 1, message, null, 0);
		this.menus[0].softKeyCodes[0] = 1;
		this.menus[0].layout(MainCanvas.getScreenWidth(), MainCanvas.getScreenHeight());
		this.menus[1] = new MenuList();
		this.menus[1].init(1, 2, 3);
		this.menus[1].setTitle(title, null, 1);
		this.menus[1].setItem(1, 1, linkMessage, null, 0);
		if (this.linkEnabled) {
			this.menus[1].softKeyCodes[0] = 24;
		}
		this.menus[1].softKeyCodes[1] = 6;
		this.menus[1].layout(MainCanvas.getScreenWidth(), MainCanvas.getScreenHeight());
		this.menus[2] = new MenuList();
		this.menus[2].init(1, 2, 3);
		this.menus[2].setTitle(title, null, 1);
		this.menus[2].setItem(1, 1, lastMessage, null, 0);
		if (this.linkEnabled) {
			this.menus[2].softKeyCodes[0] = 24;
		}
		// Menu 2 offers continue (5) only while under the limit; past it, only exit (6).
		if (this.launchCount > this.maxLaunches) {
			this.menus[2].softKeyCodes[1] = 6;
		} else {
			this.menus[2].softKeyCodes[1] = 5;
		}
		this.menus[2].layout(MainCanvas.getScreenWidth(), MainCanvas.getScreenHeight());
	}

	public final String getUrl() {
		if (!this.enabled) {
			return null;
		}
		// Returns string resource 40, not the url field.
		return MainCanvas.readString(40);
	}
}
