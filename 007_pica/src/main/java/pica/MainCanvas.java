package pica;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class MainCanvas extends Canvas implements CommandListener
{
    // Index of the tab that is shown
    private int currentTab = 0;

    public static Screen current;
    public Vector screens;
    public int savedState;

    public static int ellipsisWidth = Pica.font.stringWidth("...");

    private static int ACTION_A = 0;
    private static int ACTION_B = 1;
    private static int ACTION_C = 2;
    private static int ACTION_D = 3;

    public static byte ALIGN_LEFT = 0;
    public static byte ALIGN_RIGHT = 1;
    public static byte ALIGN_TIME = 2;

    private static int iconY = 2;
    /**
     * Subtraction binds tighter than the shift, so this is (18 - fontHeight) / 2, which centres
     * text in the 18-pixel header; a 12-pixel font gives 3.
     */
    private static int textY = 18 - Pica.fontHeight >> 1;
    public boolean dirty = false;;

    public static int contentTop = Screen.headerHeight + Pica.padding;

    public MainCanvas()
    {
        screens = new Vector();
    }

    public final void paint(final Graphics g)
    {
        g.setFont( Pica.font );

        clearBackground( g );
        // The screen is validated before drawing, so layout changes since the last paint are
        // applied first.
        current.validate();

		// An exception from the screen's own drawing is caught here so the header below is still
		// painted.
		try
		{
			current.draw( g );
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

        // The header is drawn after the content so it covers anything the screen scrolled under
        // it.
        drawContent( g );

        // A collection is requested only when free heap drops under 10000 bytes after a paint.
        if( Runtime.getRuntime().freeMemory() < 10000 )
        {
			System.gc();
		}
    }

    public final void selectTab(final int index) 
    {
        currentTab = index;

        if( current != null )
        {
			// The old screen is hidden before the new one is shown; during next.show the static
			// current still points to the old screen.
			current.hide(this, current.getSelection());
		}

        Screen next = (Screen)screens.elementAt( index );
        next.validate();
        next.show(this, next.getSelection());

        // make this the current screen
        current = next;

        // This runs after current is reassigned, so it scrolls the newly shown screen.
        current.scrollToSelection();
    }


    protected final void keyPressed( final int keyCode )
    {
    	//Snap to best view for grid size
        if (Pica.fixedGrid == false )
        {
            Pica.gridSize = Pica.gridSizes[0];
            Pica.gridChanged = true;
        }

        int action = getGameAction( keyCode );

        switch( action )
        {
            case Canvas.LEFT:
				if( Pica.tabsEnabled )
				{
					previousTab();
				}
            break;

            case Canvas.RIGHT:
				if( Pica.tabsEnabled )
				{
					nextTab();
				}
            break;

            case Canvas.UP:
				if( (current instanceof ListScreen) || (current instanceof SearchScreen) )
				{
					runAction( ACTION_A );
				}
				else
				{
					current.moveUp();
				}
            break;

            case Canvas.DOWN:
				if( (current instanceof ListScreen) || (current instanceof SearchScreen) )
				{
					runAction( ACTION_B );
				}
				else
				{
					current.moveDown();
				}
            break;
            
            case Canvas.FIRE:
                current.fire();
            break;
        }

        // Both switches run for every key, so a key code that is also mapped to a game action
        // triggers both handlers.
        switch( keyCode )
        {
            case (int)'1':
				if( (current instanceof ListScreen) || (current instanceof SearchScreen) )
				{
					runAction( ACTION_C );
				}
				else
				{
					current.pageUp();
				}
            break;

            case (int)'7':
				if( (current instanceof ListScreen) || (current instanceof SearchScreen) )
				{
					runAction( ACTION_D );
				}
				else
				{
					current.pageDown();
				}
            break;

            case Canvas.KEY_STAR:
                Pica.display.setCurrent( new MenuScreen( this ) );
            break;

            case Canvas.KEY_NUM3:
                // Section jumps are ignored on the detail screen.
                if( current instanceof DetailScreen )
                {
					break;
				}

				this.savedState = current.getSelection();
				current.previousSection();
				current.validate();
				current.scrollToSelection();

				// Listeners are told only when the jump actually moved the selection.
				if( this.savedState != current.getSelection() )
				{
					current.selectionChanged(this, this.savedState, current.getSelection());
				}
            break;

            case Canvas.KEY_NUM9:
                if( current instanceof DetailScreen )
                {
					break;
				}

				this.savedState = current.getSelection();
				current.nextSection();
				current.validate();
				current.scrollToSelection();

				if( this.savedState != current.getSelection() )
				{
					current.selectionChanged(this, this.savedState, current.getSelection() );
				}
            break;

            case Canvas.KEY_NUM0: //Toggle grid sizes
                toggleMode();
            break;
            
            case Canvas.KEY_POUND: //Toggle Sound
                toggleSound();
            break;
        }
        this.repaint();
    }
    
    
    private void previousTab() 
    {
        // The tab index is re-read from the current screen's position. If current is not in the
        // list, indexOf gives -1: previousTab then does nothing and nextTab selects tab 0.
        currentTab = screens.indexOf(current);
		// Tab 3 blocks left and right navigation entirely.
		if( currentTab == 3 )
		{
			return;
		}

        if( currentTab > 0) 
        {
            currentTab--;
            selectTab(currentTab);
        }
    }
    
    private void nextTab() 
    {
		currentTab = screens.indexOf(current);
		if( currentTab == 3 )
		{
			return;
		}

        if( currentTab < (screens.size() - 1) )
        {
            currentTab++;
            selectTab(currentTab);
        }
    }


    public final void commandAction( final Command c, final  Displayable d )
    {
        if ( current != null )
        {
			current.handleCommand( c );
		}

		//Snap to best view for grid size
        if (Pica.fixedGrid == false )
        {
            Pica.gridSize = Pica.gridSizes[0];
            Pica.gridChanged = true;
        }

		this.repaint();
    }

    private void drawContent(final Graphics g)
    {
		try
        {
            // Tile the header image across the whole screen width
            int times = Pica.screenWidth / Pica.headerImage.getWidth();
            if( (times * Pica.headerImage.getWidth()) != Pica.screenWidth )
            {
				times++;
			}
            for( int i=0; i<times; i++ )
            {
                g.drawImage( Pica.headerImage, i * Pica.headerImage.getWidth(), 0, Graphics.TOP | Graphics.LEFT );
            }

            if( currentTab == 0 )
            {
                drawIcon( g );

                // Draw title text
                g.setColor( 0x0 );
                g.drawString( Pica.title, Layout.textX, textY, Graphics.TOP | Graphics.LEFT );
                
                
                if( Pica.tabsEnabled )
                {
                    Pica.drawRegion(g, Pica.screenWidth - 40, 0, Pica.arrowsImage,
                        40, 0, 20, 18 );

                    Pica.drawRegion(g, Pica.screenWidth - 20, 0, Pica.arrowsImage,
                        40, 0, 20, 18 );

                    Pica.drawRegion(g, Pica.screenWidth - 40, 0, Pica.arrowsImage,
                        0, 0, 40, 18 );
                }
            }
            else if( currentTab == 1 )
            {
                if( Pica.tabsEnabled )
                {
					 Pica.drawRegion(g, 2, 0, Pica.arrowsImage,
                                40, 0, 20, 18 );

                     drawIcon( g );

                     Pica.drawRegion(g, 22, 0, Pica.arrowsImage,
							0, 0, 20, 18 );


                     Pica.drawRegion(g, Pica.screenWidth - 20, 0, Pica.arrowsImage,
                            40, 0, 20, 18 );

                     Pica.drawRegion(g, Pica.screenWidth - 20, 0, Pica.arrowsImage,
                            20, 0, 20, 18 );
                }
                else
                {
					drawItem( g );
                }

            }
            else if( currentTab == 2 )
            {
                Pica.drawRegion( g, 2, 0, Pica.arrowsImage,
					40, 0, 20, 18 );
               
                Pica.drawRegion( g, 22, 0, Pica.arrowsImage,
					40, 0, 20, 18 );
                    
                drawIcon( g );
                Pica.drawRegion( g, 22, 0, Pica.arrowsImage,
					0, 0, 20, 18 );

                Pica.drawRegion( g, 42, 0, Pica.arrowsImage,
					20, 0, 20, 18 );

                // The caller's colour is restored after the black title text.
                int color = g.getColor();
               
                // Draw title text
                g.setColor( 0x0 );
                g.drawString( Pica.currentFeed.name, 67, textY, Graphics.TOP | Graphics.LEFT );
                
                g.setColor( color );
            }
            else if( currentTab == 3 )
            {
                drawItem( g );
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private static void drawIcon( final Graphics g )
    {
        // Icons are 14-pixel cells in one strip; only types 4, 5, 6 and 9 draw anything.
        if( Pica.iconType == 4 )
        {
            Pica.drawRegion( g, Layout.iconX, iconY, Pica.iconsImage,
				56, 0, 14, 14 );
        }
        else if( Pica.iconType == 5 )
        {
            Pica.drawRegion( g, Layout.iconX, iconY, Pica.iconsImage,
				70, 0, 14, 14 );
        }
        else if( Pica.iconType == 6 )
        {
            Pica.drawRegion( g, Layout.iconX, iconY, Pica.iconsImage,
				84, 0, 14, 14 );
        }
        else if( Pica.iconType == 9 )
        {
            Pica.drawRegion( g, Layout.iconX, iconY, Pica.iconsImage,
				98, 0, 14, 14 );
        }
    }

    private void drawItem( final Graphics g )
    {
        // Draw item icon and title text
        g.setColor( 0x0 );
        g.setFont( Pica.font );

        // Status 1 always uses the cell at x 14, whatever the type. Otherwise the cell is 14 *
        // type, so type 3 reads x 42.
        if( Pica.itemView.item.status == 1 )
        {
			Pica.drawRegion( g, Layout.iconX, iconY, Pica.iconsImage,
				14, 0, 14, 14 );
		}
		else
		{
			Pica.drawRegion( g, Layout.iconX, iconY, Pica.iconsImage,
                14 * Pica.itemView.item.type, 0,  14, 14 );
		}

		g.drawString( truncate( getText( Pica.itemView.item ), ALIGN_LEFT),
                Layout.textX, textY, Graphics.TOP | Graphics.LEFT );

		// The anchor is painted only when at least one anchor exists.
		if( Pica.anchors.size() > 0 )
		{
			// Now let anchor draw itself
			Pica.itemView.anchor.paint( g );
		}
    }

    /**
     * This returns "" for null or blank text. Otherwise it keeps the characters whose running
     * width stays under the space left after the text start, a 12-pixel margin and the ellipsis.
     */
    public static String truncate( String text, int align )
    {
        String out = "";
        if( ( text == null ) || ( text.trim().length() == 0 ) )
        {
			return out;
		}

        int available = 0;

        if( align == ALIGN_LEFT )
        {
			available = Pica.screenWidth - Layout.textX - 12 - ellipsisWidth;
		}
		else if( align == ALIGN_RIGHT )
		{
			available = Pica.screenWidth - Layout.secondaryTextX - 12 - ellipsisWidth;
		}
		else if( align == ALIGN_TIME )
		{
			// Time rows also reserve the width of the sample prefix string.
			available = Pica.screenWidth - Screen.indent - Pica.font.stringWidth( "(88:88):" )
				- 12 - ellipsisWidth;
		}

		int width = 0;
        boolean isFull = false;
        // Index of the last character that still fits
        int last = 0;
        char ch[] = text.toCharArray();

        for( int i = 0 ; i < text.length() ; i++ )
        {
            width += Pica.font.charWidth( ch[ i ] );
            // Because last starts at 0, at least one character is kept even when the first already
            // overflows.
            if( width >= available ) 
            {
			   isFull = true;
			   break;
			}
            last = i;
        }

        if( !isFull )
		{
			return text.substring( 0, last + 1 );
		}

        return ( text.substring( 0, last + 1 ) ) + "...";
    }

    private static String getText( Item item )
    {
		String text = null;

		if( item == null )
		{
			return null;
		}

		// Types 7 and 8 show the summary instead of the title.
		if( ( item.type == 7 ) ||
		( item.type == 8 ) )
		{
			text = item.summary;
		}
		else
		{
			text = item.title;
		}

        return text;
    }

    private static void clearBackground( final Graphics g )
    {
		g.setColor( 255, 255, 255 );
		// The clip is reset to the full screen so the fill is not limited by a clip left from an
		// earlier paint.
		g.setClip( 0, 0, Pica.screenWidth, Pica.screenHeight );
		g.fillRect( 0, 0, Pica.screenWidth, Pica.screenHeight );

		g.setColor( 0x0 );
    }

    // Grid: 10 20 60 or the default size
    private void toggleMode()
    {
		String newMode = "";

        // The counter cycles 1 to 4. Values above 4 wrap to 1, and 0 becomes 1.
        Pica.gridMode++;

        if (Pica.gridMode > 4)
        {
			Pica.gridMode = 1;
		}

        switch( Pica.gridMode )
        {
            case 1:
                Pica.fixedGrid = true;
                Pica.gridSize = 10;
                newMode = Pica.strings[47];
            break;

            case 2:
                Pica.fixedGrid = true;
                Pica.gridSize = 20;
                newMode = Pica.strings[48];
            break;


            case 3:
                Pica.fixedGrid = true;
                Pica.gridSize = 60;
                newMode = Pica.strings[49];
            break;

            // Mode 4 returns to automatic grid snapping and flags the change.
            case 4:
                Pica.fixedGrid = false;
				Pica.gridChanged = true;
                Pica.gridSize = Pica.gridSizes[0];
				newMode = Pica.strings[198];
            break;
        }

        // Only fixed modes report a size in the alert.
        if( Pica.gridMode < 4 )
        {
            Pica.showAlert( Pica.strings[35],
            Pica.strings[50] + " " + newMode +
            "\n" + Pica.strings[51] + " " + Pica.gridSize + " " + Pica.strings[52], this );
        }
        else
        {
            Pica.showAlert( Pica.strings[35], Pica.strings[199], this );
        }
    }
    
    private void toggleSound()
    {
        Pica.settings.soundOn = !Pica.settings.soundOn;
        //Store
        Pica.settings.save();

        if( Pica.settings.soundOn )
        {
            Pica.showNotice( Pica.strings[53], 2000, this );
        }
        else
        {
            Pica.showNotice( Pica.strings[54], 2000, this );
        }
    }

    public final void refresh( final Screen screen )
    {
        // Repaints requested by screens that are not shown are dropped.
        if( screen == current )
        {
			repaint();
		}
    }

    private void runAction(int action)
    {
        this.savedState = current.getSelection();

        if( action == ACTION_A )
        {
            current.moveUp();
        }

        else if (action == ACTION_B)
        {
            current.moveDown();
        }

        else if (action == ACTION_C)
        {
            current.pageUp();
        }

        else if (action == ACTION_D)
        {
            current.pageDown();
        }

        // Validation comes before scrolling so the scroll uses the updated layout.
        current.validate();
        current.scrollToSelection();

        if (this.savedState != current.getSelection())
        {
			current.selectionChanged( this, this.savedState, current.getSelection() );
        }
    }
}
