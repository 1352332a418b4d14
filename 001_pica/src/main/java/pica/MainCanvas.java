package pica;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class MainCanvas extends Canvas implements CommandListener {
	private int currentTab = 0;

	public static Page page;
	public Vector pageList = new Vector();
	public int savedState;

	public static int ellipsisWidth = Pica.font.stringWidth("...");

	private static int actionOne = 0;
	private static int actionTwo = 1;
	private static int actionThree = 2;
	private static int actionFour = 3;

	public static byte alignLeft = 0;
	public static byte alignRight = 1;
	public static byte alignTime = 2;
	private static int iconY = 2;

	private static int textY = (20 - Pica.fontHeight) >> 1;

	public boolean repaintPending = false;

	public static int topOffset = Page.headerHeight + Pica.spacing;

	public final void paint(Graphics g) {
		g.setFont(Pica.font);
		clearScreen(g);

		page.updateLayout();
		try {
			page.draw(g);
		} catch (Exception e) {
			e.printStackTrace();
		}

		drawTabBar(g);

		if (Runtime.getRuntime().freeMemory() < 10000) {
			System.gc();
		}
	}

public final void switchTab(final int id) {
this.currentTab = id;
if (page != null) page.onHide(this, page.getSelected());
Page newPage = (Page)pageList.elementAt(id);
newPage.updateLayout();
newPage.onShow(this, newPage.getSelected());
page = newPage;
page.ensureVisible();
}
protected final void keyPressed(final int keyCode) {
if (Pica.manualInterval == false) {
Pica.interval = Pica.intervals[0];
Pica.intervalChanged = true;
}
switch (this.getGameAction(keyCode)) {
case Canvas.UP:
if (page instanceof Form || page instanceof Dialog) {
this.runAction(MainCanvas.actionOne);
}
else {
page.moveUp();
}
break;

case Canvas.DOWN:
if (page instanceof Form || page instanceof Dialog) {
this.runAction(MainCanvas.actionTwo);
}
else {
page.moveDown();
}
break;

case Canvas.FIRE:
page.select();
break;

case Canvas.LEFT:
if (Pica.tabsEnabled) this.prevTab();
break;

case Canvas.RIGHT:
if (Pica.tabsEnabled) this.nextTab();
break;

default:
break;
}

switch (keyCode) {
case '7':
if (page instanceof Form || page instanceof Dialog) {
this.runAction(MainCanvas.actionFour);
}
else {
page.moveBottom();
}
break;

case '9':
if (!(page instanceof Detail)) {
this.savedState = page.getSelected();
page.pageDown();
page.updateLayout();
page.ensureVisible();
if (this.savedState != page.getSelected()) {
page.onSelectionChanged(this, this.savedState, page.getSelected());
}
}
break;

case '3':
if (!(page instanceof Detail)) {
this.savedState = page.getSelected();
page.pageUp();
page.updateLayout();
page.ensureVisible();
if (this.savedState != page.getSelected()) {
page.onSelectionChanged(this, this.savedState, page.getSelected());
}
}
break;

case '1':
if (page instanceof Form || page instanceof Dialog) {
this.runAction(MainCanvas.actionThree);
}
else {
page.moveTop();
}
break;
case '*':
Pica.display.setCurrent(new Menu(this));
break;

case '0':
this.cycleSetting();
break;

case '#':
this.toggleNotify();
break;

default:
break;
}
this.repaint();
}
	private void prevTab() {
		currentTab = pageList.indexOf(page);
		// tab 3 is excluded from left/right navigation
		if(currentTab == 3) return;
		if (currentTab > 0) {
			currentTab--;
			switchTab(currentTab);
		}
	}

	private void nextTab() {
		currentTab = pageList.indexOf(page);
		if(currentTab == 3) return;
		if (currentTab < pageList.size() - 1) {
			currentTab++;
			switchTab(currentTab);
		}
	}

	public final void commandAction(final Command c, final Displayable d) {
		if (page != null)
			page.onCommand(c);

		if (Pica.manualInterval == false) {
			Pica.interval = Pica.intervals[0];
			Pica.intervalChanged = true;
		}

		this.repaint();
	}

	private void drawTabBar(Graphics g) {
		try {
			int count = Pica.screenWidth / Pica.headerImage.getWidth();
			if (count * Pica.headerImage.getWidth() != Pica.screenWidth) {
				count++;
			}

			int i = 0;
			while (i < count) {
				g.drawImage(Pica.headerImage, i * Pica.headerImage.getWidth(), 0,
						Graphics.TOP | Graphics.LEFT);
				i++;
			}

			if(currentTab == 0){
				drawHeaderIcon(g);
				g.setColor(0, 0, 0);
				g.drawString(Pica.title, Layout.textX, textY, Graphics.TOP | Graphics.LEFT);
				if(Pica.tabsEnabled) {
					Pica.drawRegion(g, Pica.screenWidth - 44, 0, Pica.tabImage, 44, 0, 22, 20);
					Pica.drawRegion(g, Pica.screenWidth - 22, 0, Pica.tabImage, 44, 0, 22, 20);
					Pica.drawRegion(g, Pica.screenWidth - 44, 0, Pica.tabImage, 0, 0, 44, 20);
				}
			}
			else if(currentTab == 1) {
				if(Pica.tabsEnabled) {
					Pica.drawRegion(g, 2, 0, Pica.tabImage, 44, 0, 22, 20);
					drawHeaderIcon(g);
					Pica.drawRegion(g, 24, 0, Pica.tabImage, 0, 0, 22, 20);
					Pica.drawRegion(g, Pica.screenWidth - 22, 0, Pica.tabImage, 44, 0, 22, 20);
					Pica.drawRegion(g, Pica.screenWidth - 22, 0, Pica.tabImage, 22, 0, 22, 20);
				}
				else {
					drawStatusBar(g);
				}
				
			}
			else if(currentTab == 2){
				
				Pica.drawRegion(g, 2, 0, Pica.tabImage, 44, 0, 22, 20);
				Pica.drawRegion(g, 24, 0, Pica.tabImage, 44, 0, 22, 20);
				drawHeaderIcon(g);
				Pica.drawRegion(g, 24, 0, Pica.tabImage, 0, 0, 22, 20);
				Pica.drawRegion(g, 46, 0, Pica.tabImage, 22, 0, 22, 20);
				
				int color = g.getColor();
				g.setColor(0x000000);
				g.drawString(Pica.chatPage.title, 73, textY, Graphics.TOP | Graphics.LEFT);
				g.setColor(color);
			}
			else if(currentTab == 3) {
				drawStatusBar(g);
				}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static void drawHeaderIcon(Graphics g) {
		if (Pica.viewMode == 4) {
			Pica.drawRegion(g, Layout.iconX, iconY, Pica.iconImage, 4 * 16, 0, 16, 16);
		}
		else if (Pica.viewMode == 5) {
			Pica.drawRegion(g, Layout.iconX, iconY, Pica.iconImage, 5 * 16, 0, 16, 16);
		}
		else if (Pica.viewMode == 6) {
			Pica.drawRegion(g, Layout.iconX, iconY, Pica.iconImage, 6 * 16, 0, 16, 16);
		}
		else if (Pica.viewMode == 9) {
			Pica.drawRegion(g, Layout.iconX, iconY, Pica.iconImage, 7 * 16, 0, 16, 16);
		}
	}

	private void drawStatusBar(Graphics g) {
		g.setColor(0, 0, 0);
		g.setFont(Pica.font);

		if (Pica.listPage.selectedItem.state == 1) {
			Pica.drawRegion(g, Layout.iconX, iconY, Pica.iconImage, 16, 0, 16, 16);
		}
		else {
			Pica.drawRegion(g, Layout.iconX, iconY, Pica.iconImage, Pica.listPage.selectedItem.type
					* 16, 0, 16, 16);
		}

		g.drawString(truncate(textOf(Pica.listPage.selectedItem), alignLeft), Layout.textX, textY,
				Graphics.TOP | Graphics.LEFT);

		if (Pica.pendingItems.size() > 0) {
			Pica.listPage.pendingIndicator.draw(g);
		}
	}

	public static String truncate(String text, int alignment) {
		if (text == null || text.trim().length() == 0) return "";

		int availableSpace = 0;

		if (alignment == alignLeft) {
			availableSpace = Pica.screenWidth - Layout.textX - 3 * 4 - ellipsisWidth;
		}
		else if (alignment == alignRight) {
			availableSpace = Pica.screenWidth - Layout.subTextX - 3 * 4 - ellipsisWidth;
		}
		else if (alignment == alignTime) {
			availableSpace = Pica.screenWidth - Page.textIndent
					- Pica.font.stringWidth("(88:88):") - 3 * 4 - ellipsisWidth;
		}

		int ind = 0;
		int size = 0;
		boolean exceed = false;
		char[] chars = text.toCharArray();
		for (int i = 0; i < text.length(); i++) {
			size += Pica.font.charWidth(chars[i]);
			if (size >= availableSpace) {
				exceed = true;
				break;
			}
			ind = i;
		}

		if (!exceed) {
			return text.substring(0, ind + 1);
		}

		return text.substring(0, ind + 1) + "...";
	}

	private static String textOf(final Item i) {
		if (i == null)
			return null;

		final String text = (i.type == 7 || i.type == 8) ? i.detail
				: i.label;
		return text;
	}

	private static void clearScreen(final Graphics g) {
		g.setColor(0xffffff);
		g.setClip(0, 0, Pica.screenWidth, Pica.screenHeight);
		g.fillRect(0, 0, Pica.screenWidth, Pica.screenHeight);
		g.setColor(0, 0, 0);
	}

	private void cycleSetting() {
		Pica.intervalMode++;

		if (Pica.intervalMode > 4) {
			Pica.intervalMode = 1;
		}

		String desc = "";

		switch (Pica.intervalMode) {
		case 1:
			Pica.manualInterval = true;
			Pica.interval = 10;
			desc = Pica.texts[47];
			break;

		case 2:
			Pica.manualInterval = true;
			Pica.interval = 20;
			desc = Pica.texts[48];
			break;

		case 3:
			Pica.manualInterval = true;
			Pica.interval = 60;
			desc = Pica.texts[49];
			break;

		case 4:
			Pica.manualInterval = false;
			Pica.intervalChanged = true;
			Pica.interval = Pica.intervals[0];
			desc = Pica.texts[198];
		break;

		}

		if (Pica.intervalMode < 4) Pica.showAlert(Pica.texts[35], Pica.texts[50] + " "
				+ desc + "\n" + Pica.texts[51] + " "
				+ Pica.interval + " " + Pica.texts[52], this);
		
		else Pica.showAlert(Pica.texts[35], Pica.texts[199], this);
		return;
	}

	private void toggleNotify() {
		Pica.settings.notifyOn = !Pica.settings.notifyOn;
		Pica.settings.save();
		if (Pica.settings.notifyOn) Pica.showMessage(Pica.texts[53], 2 * 1000, this);
		else Pica.showMessage(Pica.texts[54], 2 * 1000, this);
	}

	public final void onPageChanged(final Page p) {
		if (p == page) this.repaint();
	}

	private void runAction(final int actionCode) {
		this.savedState = page.getSelected();
		if (actionCode == MainCanvas.actionOne) {
			page.moveUp();
		}
		else if (actionCode == MainCanvas.actionTwo) {
			page.moveDown();
		}
		else if (actionCode == MainCanvas.actionThree) {
			page.moveTop();
		}
		else if (actionCode == MainCanvas.actionFour) {
			page.moveBottom();
		}
		page.updateLayout();
		page.ensureVisible();
		if (this.savedState != page.getSelected()) {
			page.onSelectionChanged(this, this.savedState, page.getSelected());
		}
	}
}
