/*
 * A Swing panel that shows a character-cell screen in one of two modes, rendering everything into
 * an off-screen back buffer that is then copied to the panel. In text mode, while m_screen is
 * non-null, updateScreen hands over a character buffer and cursor position, and paint rebuilds the
 * back buffer from glyphs cut out of a font strip image. The graphics-mode setters set m_screen to
 * null, so paint only copies out what drawLine, fillRect and drawString drew into the back buffer.
 * The constructor loads the default font, and setScreenSize must run before painting or drawing,
 * because it derives the cell size from the font image and allocates the back buffer. A popup menu
 * copies the text, or the panel itself as a Transferable image, to the system clipboard.
 */
package mh;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

public class ScreenPanel extends JPanel implements Transferable
 {
 /**
  * Row-major character buffer of m_widthCells by m_heightCells cells; null means graphics mode,
  * which paint, the text copy and the popup menu all check.
  */
 private char[]			m_screen   						                     = null;

 //private variables     
 private int            m_widthCells		;
 private int            m_heightCells		;
 private Dimension      m_size				;   
 private int            m_X				; // The cursor X position, measured in character cells
 private int            m_Y				; // The cursor Y position, measured in characters  
 private boolean        showCursor			  ;   
  
 private int            m_lineSpacing		;
 
 private int            m_cellWidth		  ;
 private int            m_cellHeight   ;
 /**
  * Font strip with glyphs side by side in one row, each m_cellWidth wide, where code 32 sits at
  * x=0.
  */
 private BufferedImage  m_biCharacters ;
 /**
  * Holds the picture between paints, so graphics drawn here stay until it is refilled or
  * reallocated.
  */
 private BufferedImage  m_biBackBuffer ;
 private JMenuItem 		mnuCopy        ;
 private JMenuItem 		mnuCopyPicture ;

 //Three color sets with four colors each
 Color[][] m_ColorSets =
  { { new Color( 0x205520), new Color( 0xEE_EE20), new Color( 0x2020EE), new Color( 0xEE_2020) },
    { new Color( 0xFF_FFFF), new Color( 0x40EEEE), new Color( 0xEE20EE), new Color( 0xFFAA20) },
    { new Color( 0x00_0000), new Color( 0xFF_FFFF), new Color( 0x00_0000), new Color( 0xFF_FFFF) } };
 
 /**
  * Indexes into m_ColorSets; the back/fore pair also sets the XOR colour used for glyphs.
  */
 byte   m_idxColorSet 	                                 = 0 ;
 byte   m_idxForeColor                                   = 1 ;
 byte   m_idxBackColor                                   = 0 ;
 
 public ScreenPanel()
  {
  super();
  
  m_size = new Dimension(10,10);         
  // Inside the anonymous listeners, this would be the listener, so the panel is kept here to hand
  // to the clipboard.
  final ScreenPanel sp=this;
  
  //Create the popup menu.
  final JPopupMenu popupMenu = new JPopupMenu();	  
  addPopup(this, popupMenu);
		          
  mnuCopy = new JMenuItem("Copy Text");
  mnuCopy.addActionListener(new ActionListener() 
   {
	 @Override
   public void actionPerformed(ActionEvent e) 
   {
	 // If the MHess screen is NOT in graphics mode	 
	 if (m_screen != null)
    {	   	
	   Clipboard theClipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
	   StringBuffer sb = new StringBuffer();
		 int offset=0;		
		 
		 // Convert from screen memory to lines of text
		 for(int y=0; y<m_heightCells;y++, offset+=m_widthCells)
		  {
			// The leading dot stops trim from touching leading spaces, so only trailing blanks and
			// control characters go; for example "  AB  " becomes ".  AB" and then "  AB".
			String s = "."+String.copyValueOf(m_screen, offset, m_widthCells);
			sb.append(s.trim().substring(1));
			sb.append("\r\n");
		  }
		 theClipboard.setContents(new StringSelection(sb.toString()), null);						
	   }
    }
  });

  mnuCopy.setMnemonic('T');
  popupMenu.add(mnuCopy);
  
  mnuCopyPicture = new JMenuItem("Copy Picture");
  mnuCopyPicture.addActionListener(new ActionListener() 
    {
	  @Override
	  public void actionPerformed(ActionEvent e) 
	    {	 
	 	  Clipboard theClipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
		  // The clipboard gets the panel itself and later pulls the image through getTransferData.
		  theClipboard.setContents(sp, null);
	      }
    });
  
  mnuCopyPicture.setMnemonic('P');
  popupMenu.add(mnuCopyPicture);

  
  // Index 0 selects the US glyph set, so m_biCharacters is ready before setScreenSize divides its
  // width.
  setCountryCode(0);
  } 
 
 /////////////////////////////////////////////////////////////////////////////////////////////////
 /////////////////////////////////////////////////////////////////////////////////////////////////
 /////////////////////////////////////////////////////////////////////////////////////////////////
 /////////////////////////////////////////////////////////////////////////////////////////////////
  
 protected void setScreenSize(int widthCells, int heightCells)
  {
  m_widthCells = widthCells;
  m_heightCells = heightCells;
  // The strip is taken to be 128 cells wide; a 1536-pixel-wide image, for example, gives 12-pixel
  // cells.
  m_cellWidth = (m_biCharacters.getWidth() / 128);
  m_cellHeight = m_biCharacters.getHeight();
  m_lineSpacing = 3;
  showCursor = true;
  // The 2 extra pixels leave a 1-pixel border column on each side; each row takes cellHeight plus
  // line spacing, so 40x16 cells of 12x16 give 482x304.
  m_size = new Dimension( m_widthCells * m_cellWidth + 2, m_heightCells * (m_cellHeight + m_lineSpacing));
  
  this.setSize(m_size);          
  this.setMaximumSize(m_size);   
  this.setPreferredSize(m_size); 

  // Reallocation drops anything drawn earlier in graphics mode.
  m_biBackBuffer = new BufferedImage(m_size.width, m_size.height, BufferedImage.TYPE_INT_RGB);
  }
 
 @Override
 public Dimension getSize() 
  { 
  return m_size; 
  }
 
 @Override
 public int getWidth() { return m_size.width; }
 
 @Override
 public int getHeight() { return m_size.height; }
 
 //Load a character set from the resources folder
 //Possible Strings: US:0  US:1  US:2  DK:3  SE:4  DE:5  FR:6  NO:7
 protected void setCountryCode(int countryCode)
  {
  String country[] = { "US", "US", "US", "DK", "SE", "DE", "FR", "NO" };
  // The index wraps modulo 8, so 8 maps back to the US set.
  String s = "/resources/MH-20_12x16_"+ country[countryCode%8] + ".png";
  InputStream is;
  
   try 
    {
    is = MH20.class.getResourceAsStream(s);
    // If the resource is missing, m_biCharacters keeps its previous image.
    if (is != null)
     {
    	 m_biCharacters = ImageIO.read(is);
     is.close();
     }
    else  
    	{
    	System.err.println("*** Fatal: Cannot find font file '"+s+"'"); 
    	}

    } 
   catch (IOException e) 
    {
    e.printStackTrace();
    System.err.println("Cannot find font file '"+s+"'");
    }
  
  }
 
 protected void setCursor(boolean state) { showCursor = state; }

 @Override
 public void paint(Graphics g)
  {
  if (m_biBackBuffer != null)
   {
   Graphics gBack= m_biBackBuffer.getGraphics();
   
   // If the MHess screen is NOT in graphics mode	 
   if (m_screen != null)
    {
	   gBack.setColor(m_ColorSets[m_idxColorSet][m_idxBackColor]);
	   gBack.fillRect(0, 0, m_size.width, m_size.height);
	   
	   // dstY starts at m_lineSpacing, so the spacing sits above each row; srcY stays 0 because
	   // the strip has one row.
	   int idxScreen = 0, dstY=m_lineSpacing, srcY=0;

	   // Glyphs are drawn in XOR mode against back XOR fore, so their shown colours come from the
	   // chosen pair rather than from the font image.
	   int xorRgb     = m_ColorSets[m_idxColorSet][m_idxBackColor ].getRGB() ^ 
				              m_ColorSets[m_idxColorSet][m_idxForeColor ].getRGB();
	   Color xorColor = new Color(xorRgb);				       
	   gBack.setXORMode(xorColor);
	   
	   // Read all screen characters into the backbuffer
	   for(int y=0; y<m_heightCells; y++, dstY+=(m_cellHeight + m_lineSpacing))
	    {
		  int dstX=1;
		  for(int x=0; x<m_widthCells; x++,idxScreen++,dstX+=m_cellWidth)
	      {
		    // Only the low byte counts; codes 33 to 159 map to strip cells 1 to 127, so 'A' (65)
		    // reads from x = 33 * cellWidth, while other codes leave the cell blank.
		    int idxCode = m_screen[idxScreen]&0xFF;
			if ((idxCode>32)&&(idxCode<160))
			   {
			   int srcX =	(idxCode-32) * m_cellWidth;
			   // The image array is limited to the ascii subset in the image source file,
			   // where the offset is set to 32 for the space character. (First character is Ascii 32)
			   gBack.drawImage(m_biCharacters, 
			                      dstX, dstY, dstX + m_cellWidth, dstY + m_cellHeight, 
		  						srcX,    srcY, srcX + m_cellWidth,      srcY + m_cellHeight, this);	
			   
		       }
		   }
	    }
	   
	      
	    
	  // Print border
	  gBack.setPaintMode();
	  Color c = Color.decode("#118811" );
	  gBack.setColor(c); 
	  gBack.drawRect(0, 0, m_size.width-1, m_size.height-1);
		
	  // Print cursor
	  if (showCursor)
	   {
	   c = Color.decode("#44FF44" ); 
	   gBack.setColor(c);
	   // XOR against the back colour turns background pixels exactly into #44FF44, while glyph
	   // pixels get a different colour, so the character stays visible under the cursor.
	   gBack.setXORMode(m_ColorSets[m_idxColorSet][m_idxBackColor]);
       // With 12x16 cells and spacing 3, a cursor at (2,1) starts at x=25, y=20.
       gBack.fillRect(m_X * m_cellWidth+1, m_Y * (m_cellHeight + m_lineSpacing) + 1, m_cellWidth-1, m_cellHeight+1);
       gBack.setPaintMode();
	   }
	   
	    
     } // end Text Mode
    
   // In graphics mode this copies out only what the drawing methods left in the back buffer.
   g.drawImage(m_biBackBuffer, 
		             0, 0, m_size.width ,m_size.height, 
		             0, 0, m_size.width, m_size.height, null);
   gBack.dispose();
   } 
  }

 protected void updateScreen( char[] screen,  int X, int Y)  
  {
  // Only the array reference is kept, so later changes to the caller's array show up on the next
  // paint.
  m_screen = screen;
  m_X = X;
  m_Y = Y;
  repaint();
  }
 
 private void setGraphMode( byte idxBackColor)
  {
  m_screen = null;
  Graphics gBack= m_biBackBuffer.getGraphics();
  // Fills with the back colour index the caller has just set, then outlines the screen area in a
  // darker shade.
  gBack.setColor(m_ColorSets[m_idxColorSet][m_idxBackColor]); 
  gBack.fillRect(0, 0, this.getWidth(), this.getHeight());
  gBack.setColor(m_ColorSets[m_idxColorSet][m_idxBackColor].darker()); 
  gBack.drawRect(0, 0, m_widthCells * m_cellWidth + 2, m_heightCells * (m_cellHeight + m_lineSpacing));
  gBack.dispose();
  repaint();
  }

 protected void setLowResGraphMode( byte  idxBackColor)
  {
  m_idxColorSet = 0;
  // The foreground is the next index in the set; a back colour of 3 gives back 3 and fore 0.
  m_idxBackColor = (byte) (idxBackColor % 4);
  m_idxForeColor = (byte) ((idxBackColor + 1) % 4);
  setGraphMode(idxBackColor);
  }

 protected void setHiresGraphMode( byte  idxBackColor)
  {
  m_idxColorSet = 2;
  // Set 2 alternates black and white, so indices mod 2 choose between them; 1 gives a white back
  // and a black fore.
  m_idxBackColor = (byte) (idxBackColor % 2);
  m_idxForeColor = (byte) (( idxBackColor+1) % 2);
  setGraphMode(idxBackColor);
  }

 protected void setTextMode( byte idxBackColor)
  {
  // Only repaints; text drawing resumes once updateScreen supplies a non-null buffer.
  repaint();
  }

 protected void setColorSet( byte idxColorSet)
  {
  // The sign is dropped before the modulo, so -4 selects set 1; nothing is repainted here.
  int colorSet = (idxColorSet<0 ? -idxColorSet : idxColorSet ) % 3;
  m_idxColorSet = (byte) colorSet; 
  }

 protected void drawLine(int x0, int y0, int x1, int y1, int idxColor, int width)
  {
  // The colour index is the absolute value mod 4, so -5 uses colour 1.
  int color = (( idxColor<0 ? -idxColor : idxColor  ) % 4); 
  Graphics2D gBack= (Graphics2D) m_biBackBuffer.getGraphics();
  gBack.setStroke( new BasicStroke(width) );
  gBack.setColor(m_ColorSets[m_idxColorSet][color]);
  gBack.drawLine(x0, y0, x1, y1);
  
  // The result is pushed to the screen at once instead of waiting for a repaint.
  Graphics g = getGraphics();
  g.drawImage(m_biBackBuffer, 
          0, 0, m_size.width ,m_size.height, 
          0, 0, m_size.width, m_size.height, null);  
  g.dispose();
  gBack.dispose();
  }
 
 protected void fillRect( int x0, int y0, int x1, int y1, int idxColor)
  {
  int color = (( idxColor<0 ? -idxColor : idxColor  ) % 4);
  Graphics gBack= m_biBackBuffer.getGraphics();
  gBack.setColor(m_ColorSets[m_idxColorSet][color]);
  // (x1,y1) is the exclusive corner: (10,10,30,20) fills 20x10 pixels.
  gBack.fillRect(x0, y0, x1-x0, y1-y0);

  Graphics g = getGraphics();
  g.drawImage(m_biBackBuffer, 
          0, 0, m_size.width ,m_size.height, 
          0, 0, m_size.width, m_size.height, null);
  
  g.dispose();
  gBack.dispose();
  }

 protected void drawString( int x, int y, String s)
  {
  Graphics gBack = m_biBackBuffer.getGraphics();
  
  for (int i=0; i<s.length(); i++)
   {
   char c = s.charAt(i);
   
   // Uses the same code range as paint; other characters draw nothing but still advance x by one
   // cell.
   if ((c>32) &&(c<160))
    {
    int srcX =	(c-32) * m_cellWidth;
    int srcY = 0;
    
    int xorRgb     = m_ColorSets[m_idxColorSet][m_idxBackColor].getRGB() ^ 
                      m_ColorSets[m_idxColorSet][m_idxForeColor].getRGB();
    Color xorColor = new Color(xorRgb);               
    gBack.setXORMode(xorColor);

    
    gBack.drawImage(m_biCharacters, 
                    x, y, x + m_cellWidth, y + m_cellHeight, 
                    srcX, srcY, srcX + m_cellWidth,srcY + m_cellHeight, this);  

    // The back buffer is copied to the screen after every glyph.
    Graphics g = getGraphics();
    g.drawImage(m_biBackBuffer, 
            0, 0, m_size.width ,m_size.height, 
            0, 0, m_size.width, m_size.height, null);
    g.dispose();
    }
   
   x+=m_cellWidth;
   }
  gBack.dispose();
  }

 // Returns the color index of a pixel at a x,y position in the Mhess screen
 protected int getPoint(int x, int y)
  {
  int idxReturn = 0;
  
  // Points outside the panel report colour index 0.
  if ((x < 0) || (y < 0) || (x >= m_size.width) || (y >= m_size.height))
   return idxReturn;
  
  int rgb = m_biBackBuffer.getRGB(x, y);
  
  //Based upon the RGB value from the BackBuffer, find the color index in one of the palette sets
  for (int idxColorSet=0; idxColorSet<2; idxColorSet++)
  for (int idxColor=0; idxColor<4; idxColor++)
   {
   if (rgb == m_ColorSets[idxColorSet][idxColor].getRGB())
    { 
    idxReturn = idxColor+(idxColorSet*10);
    break;
    }
   }
  return idxReturn;
  }
 
 
 
 /////////////////////////////////////////////////////////////////////////////////////////////////
 /////////////////////////////////////////////////////////////////////////////////////////////////
 /////////////////////////////////////////////////////////////////////////////////////////////////
 /////////////////////////////////////////////////////////////////////////////////////////////////  
 private void addPopup(Component component, final JPopupMenu popup) 
  {
  // Both press and release are checked because platforms differ in which event is the popup
  // trigger.
  component.addMouseListener(new MouseAdapter() 
  {
  @Override
  public void mousePressed(MouseEvent e) 
   {
   if (e.isPopupTrigger())
    {
    showMenu(e);
    }
   }
  
  @Override
  public void mouseReleased(MouseEvent e) 
   {
   if (e.isPopupTrigger())
    {
    showMenu(e);
    }
   }
  
  private void showMenu(MouseEvent e) 
   {
   // If the MHess screen is NOT in graphics mode	 
   if (m_screen != null)
    {
    // Copying text only makes sense while a character buffer is present.
    mnuCopy.setEnabled(true);
    }
   else
    {   
    mnuCopy.setEnabled(false); 
    }

   popup.show(e.getComponent(), e.getX(), e.getY());
   }

  });
  }
   
 @Override
 public DataFlavor[] getTransferDataFlavors()
  {
  DataFlavor[] df = new DataFlavor[1];
  // The single offered flavour carries a java.awt.Image.
  df[0] = new DataFlavor("image/x-java-image; class=java.awt.Image","image/x-java-image");
  return df;
	}
	
 @Override
 public boolean isDataFlavorSupported(DataFlavor flavor)
  {
  // Only the MIME type is compared, not the representation class.
  return flavor.isMimeTypeEqual("image/x-java-image");
  }
 
 @Override
 public Object getTransferData(DataFlavor flavor)
  {
 Object o = null;
  if (isDataFlavorSupported(flavor))
   {
		// Renders through paint, which copies the back buffer, into a new image the size of
		// m_size.
		Image theImage = this.createImage(getWidth(),getHeight());
		Graphics dst = theImage.getGraphics();
		
		this.paint(dst);
		
		dst.drawImage(theImage, 0, 0,null);
		dst.dispose();
		o = theImage;
	  }  
  return o;
  }
 }
