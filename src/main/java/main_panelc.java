/*
 * Draws the song as a grid with one row per song row and one column per note step, filling each of
 * a row's seven notes in its own rainbow colour, and edits the song from mouse drags and key
 * presses. Its fields are shared with the rest of the program: the scroll bar sets offset, the
 * new-song menu and file loading set ET, and the music player's song_start, song_end, volume and
 * is_playing are read and changed here. A mouse press records the cell under the pointer in
 * last_x, last_y and selected_index; the release then moves one note, shifts the whole row, or
 * moves the row to another position. Keys act on selected_index.
 */
import java.awt.Color;
import java.awt.Graphics;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.JPanel;

/**
 * Registers itself as its own mouse listener; main_app adds it to the frame as key and window
 * listener.
 */
class main_panelc extends JPanel implements KeyListener, MouseListener, WindowListener
        {
        /**
         * Colour k belongs to slot k of a row, red through magenta.
         */
        Color note_color[];
        
        int offset=0;
        
        /**
         * Column and row of the last mouse press; the row already includes offset.
         */
        int last_x=0;
        int last_y=0;
        
        /**
         * Row chosen by the last press; it can lie past the end of the song, so each use checks it
         * against the vector size.
         */
        int selected_index;
        
        int ET=12;
        
        main_panelc ()
            {
            note_color=new Color[7];
            this.addMouseListener(this);
            
            note_color[0]=Color.red;
            note_color[1]=Color.orange;
            note_color[2]=Color.yellow;
            note_color[3]=Color.green;
            note_color[4]=Color.cyan;
            note_color[5]=Color.blue;
            note_color[6]=Color.magenta;
            
            }
        
        /**
         * When on, the grid shows 2*ET columns and notes at ET or above keep their own column
         * instead of folding back one octave.
         */
        boolean double_view=false;
        
        /**
         * square_size = w/(max_et+1) leaves one extra column on the right for each row's random
         * squares; for w=500 and ET=12 in single view, squares are 500/13 = 38 pixels and that
         * column starts at x=456.
         */
        protected void paintComponent(Graphics g)
            {
            int w, h;
            int i, j;
            int note_index;
            
            w=this.getWidth();
            h=this.getHeight();
            int max_et=ET;
            if (double_view) max_et=ET+ET;
            int square_size=w/(max_et+1);
            int vector_size=main_app.scale_melody_vector.size();
            
            
            g.setColor(Color.white);
            g.fillRect(0,0,w,h);
            
            // Runs one step past the last visible row so the line under the last row is drawn, and
            // stops once a row would start below the panel.
            for (j=0; j<(vector_size-offset+1); j++)
                {
                if (j*square_size>h) break;
                if (j<(vector_size-offset))
                {
                scale_melodyc scale_melody=(scale_melodyc)main_app.scale_melody_vector.get(j+offset);
                
                for (i=0; i<7; i++)
                    {
                    note_index=scale_melody.get_note_index(i);
                    
                    g.setColor(note_color[i]);
                    
                    
                    // In single view a note in the second octave is drawn one octave lower; with
                    // ET=12, note 14 fills column 2.
                    if (note_index>=ET & !double_view)
                        { 
                        g.fillRect((note_index-ET)*square_size, j*square_size, square_size, square_size);
                        }
                    else
                        {
                        g.fillRect((note_index)*square_size, j*square_size, square_size, square_size);
                        }
                    }
                    
                // Reseeding the shared rand with the row's seed makes the next four colours depend
                // only on that seed, so each repaint shows the same squares for a row.
                main_app.rand.setSeed(scale_melody.seed);
                // max_et is passed as the column, placing the squares in the extra column.
                paint_random_4colored_squares(g, max_et, j, square_size);
                }
                
                int line_start=1;
                g.setColor(Color.black);
                
                // The lines above and below the selected row are drawn blue and two pixels thick.
                if (j==selected_index-offset)
                    {
                    g.setColor(Color.blue);
                    line_start=2;
                    }
                if (j==(selected_index-offset+1))
                    {
                    g.setColor(Color.blue);
                    line_start=2;
                    }
                    
                for (i=0; i<line_start; i++)
                    {
                    g.drawLine(0, j*square_size+i, w, j*square_size+i);
                    }
                }
            
            // A green double line marks the top of the first played row; the red one below marks
            // the top of row song_end, which is one past the last played row.
            int min_j=main_app.music_player.song_start-offset;
            g.setColor(Color.green);
            g.drawLine(0, min_j*square_size-2, w, min_j*square_size-2);
            g.drawLine(0, min_j*square_size-1, w, min_j*square_size-1);
            
            int max_j=main_app.music_player.song_end-offset;
            g.setColor(Color.red);
            g.drawLine(0, max_j*square_size+1, w, max_j*square_size+1);
            g.drawLine(0, max_j*square_size+2, w, max_j*square_size+2);
            
            g.setColor(Color.black);
            // Vertical lines stop at the bottom of the last row, or at the panel's height when the
            // song is taller.
            for (i=0; i<(max_et+1); i++)
                {
                int y=(vector_size-offset)*square_size;
                if (y>h) y=h;
                g.drawLine(i*square_size, 0, i*square_size, y);
                }
            return;
            }// paintComponent
        
        
		/**
		 * i is the column and j the row; the four quadrants take four colours from rand in a fixed
		 * order, which keeps them reproducible after a reseed.
		 */
		void paint_random_4colored_squares (Graphics g, int i, int j, int square_size)
			{
            int half_sq=square_size/2;
            
            g.setColor(main_app.get_random_color());
            g.fillRect(i*square_size, j*square_size, half_sq, half_sq);
            g.setColor(main_app.get_random_color());
            g.fillRect(i*square_size+half_sq, j*square_size, half_sq, half_sq);
            g.setColor(main_app.get_random_color());
            g.fillRect(i*square_size, j*square_size+half_sq, half_sq, half_sq);
            g.setColor(main_app.get_random_color());
            g.fillRect(i*square_size+half_sq, j*square_size+half_sq, half_sq, half_sq);
            }
        
        /**
         * Moves each note of the selected row by shift steps within its own octave block of
         * note_max steps. With note_max=12: note 14 shifted by 1 gives 12+(27%12)=15, note 23
         * gives 12+(36%12)=12 (wraps inside the block), and note 0 shifted by -1 gives (11%12)=11;
         * adding note_max before the modulo keeps a shift of -1 from going negative.
         */
        public void shift_notes (int shift)
            {
            int note_max=ET;
            if (double_view) note_max=ET+ET;
            if (selected_index>=main_app.scale_melody_vector.size()) return;
            scale_melodyc sm=(scale_melodyc)main_app.scale_melody_vector.get(selected_index);
            
            int note_index;
            for (int k=0; k<7; k++)
                {
                note_index=sm.get_note_index(k);
                sm.set_note_index(k, note_index-note_index%note_max+(note_index+shift+note_max)%note_max);
                }
            }
        
        /**
         * Space toggles playback, the plus and minus keys double or halve the volume only while
         * playing, comma and period shift the row, A duplicates it, S and E set the played range,
         * D toggles double view, and Q and W change the row's seed; every key ends with a repaint.
         */
        public void keyPressed(KeyEvent keyEvent)  
        	{
            int keycode;
            
            keycode=keyEvent.getKeyCode();
                
                
            if (keycode==KeyEvent.VK_SPACE)
                {
                main_app.music_player.is_playing=!main_app.music_player.is_playing;
                }
            
            if (main_app.music_player.is_playing)
                {
                if (keycode==KeyEvent.VK_EQUALS) main_app.music_player.volume*=2.0;
                if (keycode==KeyEvent.VK_PLUS) main_app.music_player.volume*=2.0;
                if (keycode==KeyEvent.VK_MINUS) main_app.music_player.volume/=2.0;
                
                if (keycode==KeyEvent.VK_UNDERSCORE) main_app.music_player.volume/=2.0;
                }
            
            if (keycode==KeyEvent.VK_COMMA) 
                {
                shift_notes(-1);
                
                }
            
            if (keycode==KeyEvent.VK_PERIOD) 
                {
                shift_notes(1);
                
                }
            
            
            if (keycode==KeyEvent.VK_A && selected_index<main_app.scale_melody_vector.size()) 
                {
                scale_melodyc scale_melody=(scale_melodyc)main_app.scale_melody_vector.get(selected_index);
                // When song_end marked the old last row, it grows by one so the inserted row stays
                // inside the played range.
                if (main_app.scale_melody_vector.size()==main_app.music_player.song_end)
                    {
                    main_app.music_player.song_end+=1;
                    }
                
                scale_melodyc new_scale_melody=new scale_melodyc(scale_melody);
                
                // The copy goes in at selected_index, pushing the original one row down.
                main_app.scale_melody_vector.add(selected_index, new_scale_melody); 
                main_app.song_modified=true;
                }
            
            if (keycode==KeyEvent.VK_S) 
                {
                // song_start is the first played row; E stores selected_index+1, so song_end is
                // one past the last played row.
                main_app.music_player.song_start=selected_index;
                }
            
            
            if (keycode==KeyEvent.VK_E) 
                {
                main_app.music_player.song_end=selected_index+1;
                }
            
            if (keycode==KeyEvent.VK_D) 
                {
                double_view=!double_view;
                }
                
            if (keycode==KeyEvent.VK_Q && selected_index<main_app.scale_melody_vector.size()) 
                {
                ((scale_melodyc)main_app.scale_melody_vector.get(selected_index)).seed--;
                }
                
            if (keycode==KeyEvent.VK_W && selected_index<main_app.scale_melody_vector.size()) 
                {
                ((scale_melodyc)main_app.scale_melody_vector.get(selected_index)).seed++;
                }
            
            this.repaint();
            }
          
        public void keyReleased(KeyEvent keyEvent)
          {
          }
        
        public void keyTyped(KeyEvent keyEvent)
        {
        }

        
        
        
        
        
        
        
        // window functions
        
        public void windowActivated(WindowEvent windowEvent)
          {
          }

        public void windowClosed(WindowEvent windowEvent)
          {
          }
        
        public void windowClosing(WindowEvent windowEvent)
          {
          main_app.exit2();
          }
          
        public void windowDeactivated(WindowEvent windowEvent)
          {}
          
        public void windowDeiconified(WindowEvent windowEvent)
          {
          }
            
        public void windowIconified(WindowEvent windowEvent)
          {
          }
            
        public void windowOpened(WindowEvent windowEvent)
          {
          }
        
        
        public void mouseClicked(MouseEvent mouseEvent)
          {}
       
        public void mouseEntered(MouseEvent mouseEvent)
          {}
        
        public void mouseExited(MouseEvent mouseEvent)
          {}
        
        /**
         * Maps the pointer to grid cells with the same square size as paintComponent; with w=500,
         * ET=12 and offset 3, a press at (100, 80) gives column 100/38=2 and row 80/38+3=5.
         */
        public void mousePressed(MouseEvent mouseEvent)
          {
          int x;
          int y;
          
          x=mouseEvent.getX();
          y=mouseEvent.getY();
          
          int w=this.getWidth();
            int ET=this.ET;
            int square_size=w/(ET+1);
            if (double_view) square_size=w/(ET+ET+1);
            
            int note_index=x/square_size;
            int melody_number=y/square_size+offset;
            
            selected_index=melody_number;
            
            last_x=note_index;
            last_y=melody_number;
          }
       
        /**
         * Finishes a drag started in mousePressed, using the same cell mapping.
         */
        public void mouseReleased(MouseEvent mouseEvent)
          {
          int x;
          int y;
          
          x=mouseEvent.getX();
          y=mouseEvent.getY();
          
          int w=this.getWidth();
            int ET=this.ET;
            int square_size=w/(ET+1);
            if (double_view) square_size=w/(ET+ET+1);
            
            int max_et=ET;
            if (double_view) max_et=ET+ET;
                
            int note_index=x/square_size;
            int melody_number=y/square_size+offset;
    
            // pressed below the last row: there is no row to move
            if (last_y>=main_app.scale_melody_vector.size())
                {
                repaint();
                return;
                }
            
            scale_melodyc melody_move_from=(scale_melodyc)main_app.scale_melody_vector.get(last_y);
            
            int found_index=-1;
            // When several slots hold the pressed column, the last matching slot is the one moved.
            for (int k=0; k<7; k++)
                {
                if (melody_move_from.get_note_index(k)==last_x)
                    {
                    found_index=k;
                    }
                }
            // Releasing on the colour-square column or further right leaves the notes unchanged;
            // pressing on an empty cell shifts the whole row by the column difference instead of
            // moving one note.
            if (note_index>=0 && note_index<max_et)
                {
                if (found_index!=-1)
                    melody_move_from.set_note_index(found_index, note_index);
                else
                    {
                    shift_notes(note_index-last_x);
                    }
                }
            
            if ( melody_number != last_y)
                {
                // The target row is clamped to 0..size-1 so a drag past either end puts the row
                // first or last.
                if (melody_number>=main_app.scale_melody_vector.size())
                    {
                    melody_number=main_app.scale_melody_vector.size()-1;
                    }
                if (melody_number<0)
                    {
                    melody_number=0;
                    }
                // After removal the later rows move up, so the index refers to the shortened list;
                // dragging row 2 to row 5 of eight rows puts it at index 5 behind the former rows
                // 3 to 5.
                main_app.scale_melody_vector.remove(melody_move_from);
                
                main_app.scale_melody_vector.add(melody_number, melody_move_from);
                }
                
            
            repaint();
          }
        
        
        
        
        
        
        
        
        }// main_panelc
