/*
 * Builds the emulator's display window: a Swing frame holding a ScreenPanel, with a status strip
 * above it, and passes drawing, mode and query calls from the MH20 parent on to the panel. Device
 * coordinates are doubled and shifted by one pixel before they reach the panel. Each forwarded
 * call except the resize first steps a four-frame LED animation that acts as an activity light.
 * The strip also holds four drive labels whose context menus call back into the parent to import,
 * export, reload or save disk images. Closing the window deletes a few working files, saves
 * preferences and ends the process.
 */
package mh;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingConstants;
import javax.swing.filechooser.FileNameExtensionFilter;

public class Screen implements WindowListener {
	/**
	 * Owner that supplies the application path and handles disk image import and export, raw
	 * reload and save, and preference saving; it is used from the drive menus and on close.
	 */
	MH20 theParent;
    JFrame frmHxScreen;
    /**
     * Rendering surface, sized in character cells by setScreenSize; the frame's size is computed
     * around it.
     */
    ScreenPanel screenPanel;
    
	// device coordinate scaling
    private final static int sx = 2;
    private final static int sy = 2;
	// device coordinate offset
    private final static int dx = 1;
    /**
     * Together with the scale, device x=10 becomes panel x=10*2+1=21, and y maps the same way.
     */
    private final static int dy = 1;
    
    JLabel lblLogoLabel;
    JLabel ledBlink;
    /**
     * Index of the LED frame on display, kept in 0..3 by blink's modulo.
     */
    private int idxLed = 0;
    /**
     * Four LED frames loaded from led_1.png to led_4.png; an entry stays null if its resource is
     * missing, and the label then shows no icon for that step.
     */
    private ImageIcon[] led =  new ImageIcon[4];
    /**
     * One label per drive, indexed 0..3; each label's name holds its index as text so menu actions
     * can recover the drive number.
     */
    JLabel[] lblDisk = new JLabel[4];
    /**
     * Index 0 is the idle drive image and index 1 the active one, as chosen by setDiskactivity.
     */
    private ImageIcon[] imgDisk = new ImageIcon[2];  
	
	/**
	 * Create the application.
	 */
	public Screen(MH20 parent) {
		theParent = parent;		
		// initialize builds every component and loads the images; the frame is not made visible
		// here.
		initialize();
	}
	

	/**
     * resize the display to the given number of character cells
	 * @param wCells number of character columns
	 * @param hCells number of character rows
	 */
	public void setScreenSize(int wCells, int hCells) {
	    // Both bounds are read before the panel is resized, so their difference is the space taken
	    // by borders, title bar and status strip; e.g. a 450x300 frame around a 434x240 panel
	    // gives w=16 and h=60.
	    Rectangle rcBounds1 = frmHxScreen.getBounds();
	    Rectangle rcBounds2 = screenPanel.getBounds();
	    int w = rcBounds1.width - rcBounds2.width;
	    int h = rcBounds1.height - rcBounds2.height;
	    
	    // The panel derives its own pixel size from the cell counts, and the frame is sized from
	    // that result below.
	    screenPanel.setScreenSize(wCells, hCells);
	    
	    Dimension size = new Dimension(screenPanel.getWidth() + w, screenPanel.getHeight() + h);
        frmHxScreen.setSize(size);
        // Current, maximum and minimum size are set to the same value, so the frame stays exactly
        // the panel size plus the framing measured above.
        frmHxScreen.setMaximumSize(size);
        frmHxScreen.setMinimumSize(size);
        // The pixel figures undo the 2x scale and 1-pixel offset: a panel 482 pixels wide is shown
        // as 482/2-1 = 240 device pixels.
        frmHxScreen.setTitle(
        		new StringBuilder(" MH-20 Display - [")
        		.append(Integer.toString(wCells)).append("x").append(Integer.toString(hCells))
        		.append(" chars] - [").append((screenPanel.getWidth() / 2 - 1)).append("x").append((screenPanel.getHeight() / 2 - 1))
        		.append(" pixels]")
        		.toString());
	}

	/**
     * update screen buffer with current content
	 * @param screen
	 * @param cursorX the cursor column
	 * @param cursorY the cursor row
	 */
	public void updateScreen(char[] screen, int cursorX, int cursorY) {
	    // Blinking before delegating makes each screen refresh step the activity LED.
	    blink();
	    screenPanel.updateScreen(screen, cursorX, cursorY);
	}

	/**
	 * show/hide cursor
	 * @param visible
	 */
	public void setCursor(boolean visible) {
        blink();
	    screenPanel.setCursor(visible);
	}

	/**
	 * set the graphics mode with given back ground color index. 
	 * @param idxBackColor
	 */
	public void setGraphMode(byte idxBackColor) {
        blink();
        screenPanel.setLowResGraphMode(idxBackColor);
	}	
	/**
	 * set the hires graphics mode with given back ground color index. 
	 * @param idxBackColor
	 */
	public void setHiResGraphMode(byte idxBackColor) {
        blink();
        screenPanel.setHiresGraphMode(idxBackColor);
	}

	/**
	 * set the text mode with the back ground color index. 
	 * @param idxBackColor
	 */
	public void setTextMode(byte idxBackColor) {
        blink();
        screenPanel.setTextMode(idxBackColor);
	}
	
	/**
	 * set the active color set for PX-4/PX-8
	 * @param idxColorSet
	 */
	public void setColorSet(byte idxColorSet) {
        blink();
        screenPanel.setColorSet(idxColorSet);
	}
	
	/**
	 * draw a line (graphics mode)_ 
	 * @param x0
	 * @param y0
	 * @param x1
	 * @param y1
	 * @param idxColor
	 */
	public void drawLine(int x0, int y0, int x1, int y1, int idxColor) {
        blink();
        // Both endpoints pass through the same 2x+1 mapping, so a device line from (3,4) to (5,6)
        // arrives as (7,9) to (11,13).
        screenPanel.drawLine(x0 * sx + dx, y0 * sy + dy, x1 * sx + dx, y1 * sy + dy,
                idxColor, 2);
	    
	}

	/**
	 * fill a rectangle inclusive with the given color index
	 * @param x0
	 * @param y0
	 * @param x1
	 * @param y1
	 * @param idxColor
	 */
	public void fillRect(int x0, int y0, int x1, int y1, int idxColor) {
        blink();
        // Both corners are mapped with the same rule, e.g. (0,0)-(1,1) becomes (1,1)-(3,3).
        screenPanel.fillRect(x0 * sx + dx, y0 * sy + dy, x1 * sx + dx, y1 * sy + dy,
                idxColor);
	}
	
	/**
	 * draw the string starting at given position
	 * @param x
	 * @param y
	 * @param string
	 */
	public void drawString(int x, int y, String string) {
        blink();
        // Only the start position is mapped; the text goes to the panel as given.
        screenPanel.drawString(
                x * sx + dx, y * sy + dy, string);
	}
	/**
	 * get color index of pixel at given position
	 * @param x
	 * @param y
	 */	
	public int getPoint(int x, int y) {
        blink();
	    // The query uses the same mapping as the drawing calls, so it reads the panel pixel that
	    // drawLine or fillRect wrote for that device point.
	    return screenPanel.getPoint(x * sx + dx, y * sy + dy);
	}
	
    public void setCountryCode(int countryCode) {
        blink();
        screenPanel.setCountryCode(countryCode);
    }

    private void blink() {
        // Steps through 0,1,2,3 and back to 0, so four calls return to the same frame.
        idxLed = (idxLed + 1) % 4;
        ledBlink.setIcon(led[idxLed]);
    }

    public void setDiskactivity(int disk, boolean active) {
        // Negative drive numbers are ignored; others wrap modulo 4, so drive 5 lights label 1.
        if (disk >= 0) {
            lblDisk[disk % 4].setIcon(imgDisk[active ? 1 : 0]);
        }
    }

    public void setDiskLabels(String diskLabels) {
        // Uses exactly the first four characters: "ABCD" gives the labels A:, B:, C:, D:, later
        // characters are ignored, and a string shorter than four throws
        // StringIndexOutOfBoundsException.
        for (int i = 0; i < 4; i++) {
            String s = new StringBuilder(Character.toString(diskLabels.charAt(i))).append(":").toString();
            lblDisk[i].setText(s);
            lblDisk[i].setFont(new Font("Dialog", Font.BOLD, 16));
        }
    }
	
	
	/**
	 * Initialize the contents of the frame.
	 */
	private void initialize() {
		frmHxScreen = new JFrame();
		frmHxScreen.setResizable(false);
		frmHxScreen.setBounds(100, 100, 450, 300);
		// The frame does nothing on its own when closed; windowClosing, registered next, does the
		// cleanup and exits.
		frmHxScreen.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		frmHxScreen.addWindowListener(this);
        
        screenPanel = new ScreenPanel();
        frmHxScreen.getContentPane().add(screenPanel, BorderLayout.CENTER);
		
		JPanel panel = new JPanel();
		panel.setBackground(new Color(119, 136, 153));
		// The cast depends on a new JPanel having a FlowLayout; zero gaps and left alignment pack
		// the LED, logo and drive labels edge to edge.
		FlowLayout flowLayout = (FlowLayout) panel.getLayout();
		flowLayout.setVgap(0);
		flowLayout.setHgap(0);
		flowLayout.setAlignment(FlowLayout.LEFT);
		frmHxScreen.getContentPane().add(panel, BorderLayout.NORTH);
		
		lblLogoLabel = new JLabel();
		lblLogoLabel.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(final MouseEvent e) {
                // The popup is checked on both press and release because platforms differ about
                // which of the two events is the popup trigger.
                if(e.isPopupTrigger()) {
                    final JLabel theLabel = (JLabel)e.getComponent();
                    handlePopup(e, theLabel);
                }
            }
            @Override
            public void mouseReleased(final MouseEvent e) {
                if(e.isPopupTrigger()) {
                    final JLabel theLabel = (JLabel)e.getComponent();
                    handlePopup(e, theLabel);
                }
            }
            
            private void handlePopup(MouseEvent e, JLabel theLabel) {
                JPopupMenu popupMenu = new JPopupMenu();                      
                JMenuItem mnuAbout = new JMenuItem("About...");
                mnuAbout.setActionCommand( theLabel.getName() ); 
                mnuAbout.addActionListener( new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        String msg = 
                        		"A display and disk emulator for\n" +
								"the Epson HX-20, PX-4 and PX-8\n" + 
                        		"portable computers.\n\n" +
                        		"For details read the documentation.\n\n" +
                        		"Jan Example, 2019-2020";
                        JOptionPane.showMessageDialog(
                                theLabel, 
                                msg, 
                                "About MH-20",
                                JOptionPane.INFORMATION_MESSAGE);
                    } 
                });
                
                popupMenu.add(mnuAbout); // Add menu item to Popup Menu
                popupMenu.show(e.getComponent(), e.getX(), e.getY());
            }
		});
		// Its icon is first set by the blink call made during image loading.
		ledBlink = new JLabel();

        for (int i = 0; i < 4; i++) {
            lblDisk[i] = new JLabel();
            // The name is the drive index as text; each menu item copies it into its action
            // command, and the handler parses it back with Integer.parseInt.
            lblDisk[i].setName(Integer.toString(i));
            lblDisk[i].addMouseListener(new MouseAdapter() {
                @Override
                public void mousePressed(final MouseEvent e) {
                    if(e.isPopupTrigger()) {
                        final JLabel theLabel = (JLabel)e.getComponent();
                        handlePopup(e, theLabel);
                    }
                }
                @Override
                public void mouseReleased(final MouseEvent e) {
                    if(e.isPopupTrigger()) {
                        final JLabel theLabel = (JLabel)e.getComponent();
                        handlePopup(e, theLabel);
                    }
                }
                
                private void handlePopup(MouseEvent e, JLabel theLabel) {
                    JPopupMenu popupMenu = new JPopupMenu();                      
                    JMenuItem mnuImportD88 = new JMenuItem("Import D88...");
                    mnuImportD88.setActionCommand( theLabel.getName() ); 
                    mnuImportD88.addActionListener( new ActionListener() {
                        public void actionPerformed(ActionEvent e) {
                            JFileChooser theChooser = new JFileChooser();
                            // The chooser opens in the parent's application path.
                            theChooser.setCurrentDirectory(new File(theParent.getApplicationPath()));
                            FileNameExtensionFilter filter = new FileNameExtensionFilter(
                                    "D88 image files", "D88", "d88");
                            theChooser.setFileFilter(filter);
                            int returnVal = theChooser.showOpenDialog(frmHxScreen);
                            if(returnVal == JFileChooser.APPROVE_OPTION) {
                               File theFile = theChooser.getSelectedFile();
                               // Import runs only for an existing regular file, while export below
                               // passes any chosen path, which lets a new file name be typed.
                               if (theFile.isFile()) {
                                   theParent.importD88(Integer.parseInt(e.getActionCommand()), theFile.getAbsolutePath());
                               }
                            }
                        } 
                    });
                    popupMenu.add(mnuImportD88); // Add menu item to Popup Menu
                    
                    JMenuItem mnuExportD88 = new JMenuItem("Export D88...");
                    mnuExportD88.setActionCommand( theLabel.getName() ); 
                    mnuExportD88.addActionListener( new ActionListener() {
                        public void actionPerformed(ActionEvent e) {
                            JFileChooser theChooser = new JFileChooser();
                            theChooser.setCurrentDirectory(new File(theParent.getApplicationPath()));
                            FileNameExtensionFilter filter = new FileNameExtensionFilter(
                                    "D88 image files", "D88", "d88");
                            theChooser.setFileFilter(filter);
                            int returnVal = theChooser.showSaveDialog(frmHxScreen);
                            if(returnVal == JFileChooser.APPROVE_OPTION) {
                               File theFile = theChooser.getSelectedFile();
                               theParent.exportD88(Integer.parseInt(e.getActionCommand()), theFile.getAbsolutePath());
                            }
                        } 
                    });
                    popupMenu.add(mnuExportD88); // Add menu item to Popup Menu

                    JMenuItem mnuReload = new JMenuItem("Reload Image");
                    mnuReload.setActionCommand( theLabel.getName() ); 
                    mnuReload.addActionListener( new ActionListener() {
                        public void actionPerformed(ActionEvent e) {
                            int i = Integer.parseInt( e.getActionCommand() );
                            // Asks the parent to reload the raw image of drive i; Save Image below
                            // is the matching export.
                            theParent.importRaw(i);
                        } 
                    });
                    popupMenu.add(mnuReload); // Add menu item to Popup Menu

                    JMenuItem mnuSave = new JMenuItem("Save Image");
                    mnuSave.setActionCommand( theLabel.getName() ); 
                    mnuSave.addActionListener( new ActionListener() {
                        public void actionPerformed(ActionEvent e) {
                            int i = Integer.parseInt( e.getActionCommand() );
                            theParent.exportRaw(i);
                        } 
                    });
                    popupMenu.add(mnuSave); // Add menu item to Popup Menu

                    popupMenu.show(e.getComponent(), e.getX(), e.getY());
                }
            });
            // Puts the drive letter to the left of the icon, aligned with its bottom.
            lblDisk[i].setHorizontalTextPosition(SwingConstants.LEFT);
            lblDisk[i].setVerticalTextPosition(SwingConstants.BOTTOM);
        }
        // Sets the initial drive letters from the first entry of the parent's disk configuration,
        // before any image is loaded.
        setDiskLabels(MH20.diskConfig[0]);
        
		try {
			// Resources are looked up on the class path through MH20's class; a null stream means
			// the resource is absent and that image is skipped.
			InputStream is = MH20.class.getResourceAsStream("/resources/icon.png");
			if (is!=null) {
				ImageIcon i = new ImageIcon( ImageIO.read(is) );
				is.close();
				frmHxScreen.setIconImage( i.getImage() );	
			}
            is = MH20.class.getResourceAsStream("/resources/logo.png");
            if (is!=null) {
                ImageIcon i = new ImageIcon( ImageIO.read(is) );
                is.close();
                lblLogoLabel.setIcon( i );
            }
            
            for (int i = 0; i < 4; i++) {
                is = MH20.class.getResourceAsStream("/resources/led_" + (i + 1) + ".png");
                if (is!=null) {
                    led[i] = new ImageIcon(ImageIO.read(is));
                    is.close();
                }
            }
            // Set to 1 so the blink that follows moves to 2 and shows led[2] as the first frame.
            idxLed = 1;
            blink();
            
            for (int i = 0; i < 2; i++) {
                is = MH20.class.getResourceAsStream("/resources/disk_" + (i + 1) + ".png");
                if (is!=null) {
                    imgDisk[i] = new ImageIcon(ImageIO.read(is));
                    is.close();
                }
            }
            
		} catch (IOException e) {
			// An IOException from any read is printed and stops the remaining loads in this block,
			// while construction goes on with the components built so far.
			e.printStackTrace();
		}

		panel.add(ledBlink);
		panel.add(lblLogoLabel);
		for (int i = 0; i < 4; i++) {
		    // Each label is set to idle before it is added, so it starts with imgDisk[0], or with
		    // no icon if disk_1.png was absent.
		    setDiskactivity(i, false);
		    panel.add(lblDisk[i]);
		}
	}
    /**
     * Only windowClosing has behaviour; WindowListener requires the other callbacks, which are
     * left empty.
     */
    @Override
    public void windowOpened(WindowEvent e) {
    }
    @Override
    public void windowClosing(WindowEvent e) {
        // The relative names resolve against the process's working directory; each file is removed
        // only if present, and the result of the delete is ignored.
        deleteFile("DBASIC.SYS");
        deleteFile("step.wav");
        deleteFile("bell.wav");
        deleteFile("bell_1.wav");
        deleteFile("bell_2.wav");
        frmHxScreen.setVisible(false);
        // Preferences are saved after the window is hidden and before System.exit, which ends the
        // process at once.
        theParent.savePreferences();
        System.exit(0);
    }

    private void deleteFile( String fileName ) {
        File f = new File(fileName);
        if (f.exists()) f.delete(); 
    }
    @Override
    public void windowClosed(WindowEvent e) {
    }
    @Override
    public void windowIconified(WindowEvent e) {
    }
    @Override
    public void windowDeiconified(WindowEvent e) {
    }
    @Override
    public void windowActivated(WindowEvent e) {
    }
    @Override
    public void windowDeactivated(WindowEvent e) {
    }


}
