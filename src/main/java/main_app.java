/*
 * Starts the program with one random song row, builds the Swing window with its menu, drawing
 * panel and scroll bar, then starts the music player; it also saves and loads songs as
 * comma-separated text, gzip-compressed when the name ends in gz. State lives in static fields
 * that the panel and player read directly: scale_melody_vector holds the song rows, rand serves
 * both new rows and the panel's colours, and song_modified marks unsaved edits. main fills the
 * song before the window is built because the panel paints from the vector. The menu handler
 * routes to new_song, open2, save2, the options dialog and exit2.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FileDialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Random;
import java.util.Vector;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JScrollBar;
import javax.swing.SwingUtilities;

/**
 * One instance serves as the Runnable that builds the window and as the listener for the menu
 * items and the scroll bar.
 */
class main_app implements Runnable, ActionListener, AdjustmentListener
        {
	static JFrame main_frame=null;
	
	/**
	 * Set by the panel when a row is duplicated and cleared after a completed save or load; exit2
	 * keeps prompting while it is true.
	 */
	static boolean song_modified;
	static main_panelc main_panel;
	static JScrollBar scroll_bar;
	
    /**
     * rand and the vector must exist before new_song(12), which clears and fills them; invokeLater
     * then runs run() on the event dispatch thread.
     */
    public static void main(String[] args) throws Exception 
        {
        rand=new Random();
        scale_melody_vector=new Vector();
        
        new_song(12);
        
        SwingUtilities.invokeLater(new main_app());
        }// main
    
    static music_playerc music_player;
    
    static Vector scale_melody_vector;
    
    static Random rand;
    
    /**
     * Replaces the song with a single row of seven notes built by stacking fifths. For ET=12,
     * j=round(0.585*12)=7, and with i=0 the steps u=0..6 give notes 0,7,2,9,4,11,6 placed in slots
     * 0,4,1,5,2,6,3, so slots 0..6 read 0,2,4,6,7,9,11.
     */
    static void new_song (int ET)
		{
		scale_melody_vector.clear();
			
		scale_melodyc sm;
		sm=new scale_melodyc();
		// The seed lies in 0..9999; the panel reseeds rand with it to draw the row's four coloured
		// squares.
		sm.seed=rand.nextInt(10000);
		
		int i,j;
		

		// Random starting step in 0..ET-1 that transposes the whole chain of fifths.
		i=rand.nextInt(ET);
		// number of steps closest to a fifth (frequency ratio 1.5)
		j=(int)((Math.log(1.5)/Math.log(2))*ET+.5);
		// u*4%7 visits each slot 0..6 once, because 4 and 7 share no factor.
		for (int u=0; u<7; u++)
			{
			sm.set_note_index(u*4%7, (u+i)*j%ET);
			}
		scale_melody_vector.add(sm);
			
		}
    
    /**
     * Uses the shared rand, so after the panel reseeds it the same sequence of colours comes back.
     */
    static Color  get_random_color ()
    	{
    	int r, g, b;
    	r=rand.nextInt(256);
    	g=rand.nextInt(256);
    	b=rand.nextInt(256);
    	return (new Color(r, g, b));
    	
    	}
    
    /**
     * setup_menu must run before setJMenuBar because it creates mainmenu; key and window events of
     * the frame go to the panel.
     */
    public void run () 
    	{
    	setup_menu();
    	
    	main_frame=new JFrame();
    	main_frame.setJMenuBar(mainmenu);
    	
    	main_panel=new main_panelc();
    	
    	main_frame.getContentPane().setLayout(new BorderLayout());
    	main_frame.getContentPane().add(main_panel);
    	
    	scroll_bar=new JScrollBar();
    	main_frame.getContentPane().add(scroll_bar, BorderLayout.EAST);
    	scroll_bar.setOrientation(JScrollBar.VERTICAL);
    	
    	// The scroll bar value becomes the panel's first visible row, so rows past about 250
    	// cannot be scrolled to the top.
    	scroll_bar.setMaximum(250);
    	
    	scroll_bar.addAdjustmentListener(this);
    	
    	main_frame.setTitle("sam's java random rainbow music maker program");
    	
    	
    	main_frame.addKeyListener(main_panel);
    	
    	main_frame.addWindowListener(main_panel);
    	
    	main_frame.setBounds(30, 30, 500, 500);
        main_frame.setVisible(true);
        
        
    	music_player=new music_playerc();
    	music_player.start();
    	}
    
    /**
     * The value is the index of the top row drawn, read by paintComponent and by the mouse
     * handlers.
     */
    public void adjustmentValueChanged(AdjustmentEvent adjustmentEvent) 
    	{
    	int value;
    	value=adjustmentEvent.getValue();
    	main_panel.offset=value;
    	main_panel.repaint();
    	}
	
	static options_dialogc options_dialog;
    
	/**
	 * Each command string here matches one set in setup_menu; at most one branch runs per event.
	 */
	public void actionPerformed(ActionEvent ae) 
        {
        String actioncmd=ae.getActionCommand();
        
        if (actioncmd.equals("menunew"))
            {
            String s=null;
            // Returns null when the dialog is cancelled, which leaves the song untouched.
            s=JOptionPane.showInputDialog(main_app.main_frame, "how many notes per octave do you want?","new song", JOptionPane.QUESTION_MESSAGE);
            
            if (s!=null)
                {
                int ET;
                
                try
                    {
                    ET=Integer.valueOf(s).intValue();
                    }
                catch (NumberFormatException nfe)
                    {
                    // Text that is not a whole number becomes 0 so it falls into the error branch
                    // below.
                    ET=0;
                    }
                
                if (ET<1)
                    {
                    JOptionPane.showMessageDialog(main_app.main_frame, new JLabel("error: the notes per octave must be a whole number above 0"), "error", JOptionPane.ERROR_MESSAGE);
                    }
                else
                    {
                    // ET is stored in both the panel and the player so the grid and playback agree
                    // on the note count.
                    main_app.new_song(ET);
                    main_panel.ET=ET;
                    music_player.notes_per_octave=ET;
                    main_panel.repaint();
                    }
                
                
                }
            }
        
        if (actioncmd.equals("menuopen"))
            {
            open2();
            }
        
        if (actioncmd.equals("menusave"))
            {
            save2();
            }
        
        
        if (actioncmd.equals("menuoptions"))
            {
            // Created once on first use and reused afterwards.
            if (options_dialog==null)
                {
                options_dialog=new options_dialogc(main_frame, "options");
                options_dialog.setBounds(0,0, 200,200);
                }
            options_dialog.setVisible(true);
            }
        
        if (actioncmd.equals("menuexit"))
            {
            exit2();
            }
        }
	
    
    static JMenuBar mainmenu;
    
	/**
	 * Gives each item the command string checked in actionPerformed and this object as listener;
	 * the bar is both stored in mainmenu and returned.
	 */
	JMenuBar setup_menu()
		{
		JMenuItem tmp;
		
		mainmenu=new JMenuBar();
		filemenu=new JMenu("file");
		mainmenu.add(filemenu);
		
        tmp=new JMenuItem("new");
        filemenu.add(tmp);
        tmp.setActionCommand("menunew");
        tmp.addActionListener(this);
        
        tmp=new JMenuItem("open");
        filemenu.add(tmp);
        tmp.setActionCommand("menuopen");
        tmp.addActionListener(this);
        
        tmp=new JMenuItem("save");
        filemenu.add(tmp);
        tmp.setActionCommand("menusave");
        tmp.addActionListener(this);
        
        tmp=new JMenuItem("options");
        filemenu.add(tmp);
        tmp.setActionCommand("menuoptions");
        tmp.addActionListener(this);
        
        tmp=new JMenuItem("exit");
        filemenu.add(tmp);
        tmp.setActionCommand("menuexit");
        tmp.addActionListener(this);

	return (mainmenu);
		}
    
            static JMenu filemenu=null;
            
            // checks the gzip magic bytes 0x1f 0x8b
            static boolean 
                isFileCompressed (String filename)
                {
                try
                    {
                    FileInputStream fis;
                    fis=new FileInputStream(filename);
                    int b1, b2;
                    
                    b1=fis.read();
                    b2=fis.read();
                    fis.close();
                    if (b1!=31 || b2!=139)
                        {
                        return false;
                        }
                    return true;
                    }
                catch (Exception e)
                    {
                    e.printStackTrace();
                    }
                return false;
                }
            
            /**
             * Returns the text up to and including the last File.separatorChar, or an empty string
             * when there is none; with '/' as separator, "a/b/c.txt" gives "a/b/".
             */
            static String getpath (String s)
        	{
        	String oldstr="";
        	String str="";
        	char c=0;
        	
        	for (int i=0; i<s.length(); i++)
        		{
        		c=s.charAt(i);
        		str+=c;
        		if (c==File.separatorChar)
        			{oldstr=str;}
        		}
            return oldstr;
        	}
        	
        	/**
        	 * Collects characters from the end until a '.', '\\' or '/', so "song.txt.gz" gives
        	 * "gz", "song." gives "", and a name with no dot such as "dir/song" gives "song".
        	 */
        	static String getfiletype (String s)
        	{
        	String str="";
        	char c=0;
        	
        	for (int i=s.length()-1; i>=0; i--)
        		{
        		c=s.charAt(i);
        		if (c=='.')
        			{
        			break;
                    }
                if (c=='\\')
                    {
                    break;
                    }
                if (c=='/')
                    {
                    break;
                    }
        		str=c+str;
        		}
            return (str);
        	}
        	
		/**
		 * show blocks until the dialog closes; a null file name means the user cancelled.
		 */
		static void save2 ()
			{
			FileDialog fd;
        	
        	try 
        		{

                fd=new FileDialog(main_frame, "save pattern", FileDialog.SAVE);

                fd.show();
                
                if (fd.getFile()!=null)
                	{
                    save(fd.getDirectory()+fd.getFile());
                    main_frame.repaint();
                	}
        		main_frame.requestFocusInWindow();
        		}
        	catch (Exception e) 
        		{
        		System.out.println("menusave error");
        		
        		System.out.println(e.getMessage());
        		e.printStackTrace(); 
        		}
			}
		
		/**
		 * An existing file is never overwritten: the user gets an error and nothing is written.
		 * Only the exact lowercase extension gz selects gzip output.
		 */
		static void save (String filename)
			{
			String filetype;
			
			try
        		{
        		
        		if (filename.length()>0)
                    {
                    filetype=getfiletype(filename);
                    if (new File(filename).exists())
                        {
                        JOptionPane.showMessageDialog(main_frame, new JLabel("file already exists"), "error", JOptionPane.ERROR_MESSAGE);
                        }
                    else
                        {
                        if (filetype.equals("gz"))
                            {
                            savetext(new BufferedWriter(new OutputStreamWriter(new GZIPOutputStream(new FileOutputStream(filename, true)))));
                            }
                        else
                            {
                            savetext( new BufferedWriter(new FileWriter(filename, true)));
                            }
                        }
                    
                    }
        		
        		}
        	catch (Exception e) 
        		{
        		System.out.println("menusave error");
        		e.printStackTrace(); 
        		}
        	updatestatusbar();
			}
			
			static void updatestatusbar ()
				{
				}
			
			/**
			 * Writes one line "options,ET,base_freq", then one line per row "sm,seed,n0,...,n6".
			 * Closing the PrintWriter closes the whole writer chain, which for gzip output also
			 * finishes the compressed stream.
			 */
			static void savetext (BufferedWriter bw)
				{
				try
				    {
				    PrintWriter pw;
				    pw=new PrintWriter(bw);
				    int i;
				    
				    pw.println("options," + main_panel.ET + "," + music_playerc.base_freq);
				    
				    scale_melodyc sm;
				    int length=scale_melody_vector.size();
				    for (int i1=0; i1<length; i1++)
				        {
				        sm=(scale_melodyc)scale_melody_vector.get(i1);
				        
				        pw.print("sm," + sm.seed);
				        for (i=0; i<7; i++)
				            {
				            pw.print("," + sm.get_note_index(i));
				            }
				        pw.println();
				        }
				    
				    pw.close();
				    song_modified=false;
				    }
				catch (Exception e)
				    {
				    e.printStackTrace();
				    }
				}
        
        /**
         * Same dialog flow as save2; focus returns to the frame so its key listener keeps
         * receiving keys.
         */
        static void open2 ()
        	{
			FileDialog fd;
        	
        	try 
        		{

                fd=new FileDialog(main_frame, "open song", FileDialog.LOAD);

                fd.show();
                
                if (fd.getFile()!=null)
                	{
                    open(fd.getDirectory()+fd.getFile());
                	}
        		main_frame.requestFocusInWindow();
        		main_frame.repaint();
        		}
        	catch (Exception e) 
        		{
        		System.out.println("menuopen error");
        		
        		System.out.println(e.getMessage());
        		e.printStackTrace(); 
        		}
        	}
        
        /**
         * A name ending in gz is still read as plain text when its first two bytes are not the
         * gzip marker; an empty name does nothing.
         */
        static void open (String filename)
        	{
        	if (filename.length()>0)
        		{
        		try 
        			{       			
        			String filetype;
                    filetype=getfiletype(filename);
                    if (filetype.equals("gz"))
                        {
                        if (isFileCompressed(filename))
                            {
                            //gzip file
                            opentext(new BufferedReader(new InputStreamReader(new GZIPInputStream(new FileInputStream(filename)))));
                            }
                        else
                            {
                            //open as textfile
                            opentext(new BufferedReader(new FileReader(filename)));
                            }
        			    }
        			else
        			    {
        			    opentext(new BufferedReader(new FileReader(filename)));
        			    }
        			}
        		catch (Exception e) 
        			{
        			System.out.println("menuopen error");
        			e.printStackTrace(); 
        			}
        		}
        	}
        
        /**
         * Each line is split on commas and trimmed; lines whose first field is neither options nor
         * sm are skipped. Any read or number error shows one message dialog and keeps the current
         * song.
         */
        static void opentext (BufferedReader br)
				{
				String line="";
				String part[];
				int i;
				int linenum=0;
				
				boolean error_occurred=false;
				
				scale_melodyc sm;
				
				// the song and its options are read aside, and only a whole file replaces the current song
				Vector new_scale_melody_vector=new Vector();
				int new_ET=main_panel.ET;
				double new_base_freq=music_playerc.base_freq;
				
				try
					{
					
					for (line=br.readLine(); line!=null; line=br.readLine())
						{
						linenum++;
						
						part=line.split(",");
						for (int i1=0; i1<part.length; i1++)
						    {
						    part[i1]=part[i1].trim();
                            }
                        
						// An options line needs three fields; a short line throws
						// ArrayIndexOutOfBoundsException, caught below like a bad number.
						if (part[0].equals("options"))
							{
							new_ET=Integer.valueOf(part[1]);
							if (new_ET<1)
								{
								throw new NumberFormatException("notes per octave below 1");
								}
							new_base_freq=Double.valueOf(part[2]);
							}
						
						// An sm line needs nine fields: the tag, the seed and seven note indices.
						if (part[0].equals("sm"))
							{
							
							sm=new scale_melodyc();
							sm.seed=Integer.valueOf(part[1]);
							for (i=0; i<7; i++)
                                {
                                sm.set_note_index(i, Integer.valueOf(part[i+2]));
                                }
							new_scale_melody_vector.add(sm);
							
						
                     		}
						}
					// A file with only options lines, or no lines at all, is rejected so the
					// current song stays in place.
					if (new_scale_melody_vector.size()==0)
						{
						throw new IOException("the file holds no row of a song");
						}
					scale_melody_vector=new_scale_melody_vector;
					main_panel.ET=new_ET;
					music_player.notes_per_octave=new_ET;
					music_playerc.base_freq=new_base_freq;
					main_panel.repaint();
					// Playback end is set to the row count so the whole loaded song is inside the
					// played range; song_start keeps its old value.
					music_player.song_end=scale_melody_vector.size();
					
					br.close();
					song_modified=false;
					}
				catch (IOException ioexception)
					{
					ioexception.printStackTrace();
					error_occurred=true;
					}
				catch (NumberFormatException | ArrayIndexOutOfBoundsException nfe)
					{
					// line still holds the failing text, because the loop stopped on it.
					System.out.println("error: can not read number, line number is " + linenum + " line is ");
					System.out.println(line);
					error_occurred=true;
					}
				
				
				if (error_occurred)
					{
					JOptionPane.showMessageDialog(main_frame, new JLabel("error: can not open the file, \nsee the console for details"), "error", JOptionPane.ERROR_MESSAGE);
					}
				}
				
		/**
		 * Returns the dialog's choice; choosing yes runs save2, which clears song_modified only
		 * when the save completes.
		 */
		static int save_song_prompt ()
            {
            int n;
            n=JOptionPane.showConfirmDialog(main_app.main_frame, "Do you want to save your song?", "save song?", JOptionPane.YES_NO_OPTION);
            if (n==JOptionPane.YES_OPTION)
                {
                save2();
                }
            return (n);
            }
        
        /**
         * Playback is stopped first. The loop asks again while edits stay unsaved, for example
         * when the save dialog was cancelled or the file existed; only a no answer leaves without
         * saving, while closing the dialog asks again.
         */
        static void exit2 ()
            {
            try
                {
                if (music_player.is_playing)
                    {
                    music_player.is_playing=false;
                    }
                while (song_modified)
                    {
                    if (save_song_prompt()==JOptionPane.NO_OPTION)
                        {
                        break;
                        }
                    }

                // System.exit throws SecurityException when exiting is not permitted, which is
                // caught below.
                System.exit(0);
                }
    	catch (SecurityException e) 
    		{
    		System.out.println("can not exit");
    		}        
            }
        
        

        
        }// main_app
