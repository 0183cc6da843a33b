import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;
import java.util.Random;
import java.util.Vector;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.Timer;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// one test a job of the program, through main_app's statics as main() and run() set them
public class music_maker_testc
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@BeforeClass
	public static void start_app()
	{
		main_app.rand = new Random();
		main_app.scale_melody_vector = new Vector();
		main_app.new_song(12);
		// opens the sound line: on a machine with no sound card PulseAudio's null output
		main_app.music_player = new music_playerc();
	}

	/**
	 * Every test starts from these statics, since they outlive each test and base_freq is static
	 * on music_playerc.
	 */
	@Before
	public void new_song()
	{
		main_app.new_song(12);
		main_app.main_panel = new main_panelc();
		main_app.music_player.notes_per_octave = 12;
		main_app.music_player.song_start = 0;
		main_app.music_player.song_end = 1;
		main_app.music_player.is_playing = false;
		main_app.song_modified = false;
		music_playerc.base_freq = 16;
	}

	scale_melodyc row(int index)
	{
		return (scale_melodyc)main_app.scale_melody_vector.get(index);
	}

	scale_melodyc add_row(int seed,int notes[])
	{
		scale_melodyc sm = new scale_melodyc();
		sm.seed = seed;
		for(int k=0;k<7;k++)
		{
			sm.set_note_index(k,notes[k]);
		}
		main_app.scale_melody_vector.add(sm);
		return sm;
	}

	void key(int keycode)
	{
		main_panelc p = main_app.main_panel;
		p.keyPressed(new KeyEvent(p,KeyEvent.KEY_PRESSED,0,0,keycode,KeyEvent.CHAR_UNDEFINED));
	}

	void drag(int x1,int y1,int x2,int y2)
	{
		main_panelc p = main_app.main_panel;
		p.mousePressed(new MouseEvent(p,MouseEvent.MOUSE_PRESSED,0,0,x1,y1,1,false,MouseEvent.BUTTON1));
		p.mouseReleased(new MouseEvent(p,MouseEvent.MOUSE_RELEASED,0,0,x2,y2,1,false,MouseEvent.BUTTON1));
	}

	// closes the modal dialogs that the code under test opens, giving an input dialog the answer,
	// and tells whether a message was shown
	boolean dialog_seen;
	/**
	 * Modal dialogs block the caller, so the timer is started first and, on the event thread,
	 * closes them every 100 ms.
	 */
	Timer close_dialogs(String answer)
	{
		dialog_seen = false;
		Timer t = new Timer(100,e ->
		{
			for(Window w : Window.getWindows())
			{
				if (w instanceof JDialog && w.isShowing())
				{
					// Expects the option pane as the dialog's first component.
					Component c = ((JDialog)w).getContentPane().getComponent(0);
					if (c instanceof JOptionPane && ((JOptionPane)c).getWantsInput())
					{
						((JOptionPane)c).setInputValue(answer);
					}
					else
					{
						dialog_seen = true;
					}
					w.dispose();
				}
			}
		});
		t.start();
		return t;
	}

	@Test
	public void new_song_is_one_row_along_the_fifths()
	{
		main_app.new_song(12);
		assertEquals(1,main_app.scale_melody_vector.size());
		int expected[] = {0,2,4,6,7,9,11};
		for(int k=0;k<7;k++)
		{
			// Intervals from the first note; +12 keeps the remainder non-negative when a note
			// wrapped lower, e.g. (4-5+12)%12 = 11.
			assertEquals(expected[k],(row(0).get_note_index(k)-row(0).get_note_index(0)+12)%12);
		}

		// through the menu: not a number, or no notes, is refused and the song stays; a number makes a new song
		scale_melodyc song = row(0);
		main_app app = new main_app();
		// "x" and "0" are refused with a message; "19" makes a 19-note song with none.
		for(String answer : new String[]{"x","0","19"})
		{
			Timer t = close_dialogs(answer);
			app.actionPerformed(new ActionEvent(app,ActionEvent.ACTION_PERFORMED,"menunew"));
			t.stop();
			assertEquals(!answer.equals("19"),dialog_seen);
		}
		assertNotSame(song,row(0));
		assertEquals(19,main_app.main_panel.ET);
		assertEquals(19,main_app.music_player.notes_per_octave);
	}

	@Test
	public void save_and_open_text_and_gzip() throws Exception
	{
		add_row(42,new int[]{1,3,5,7,9,11,18});
		add_row(7,new int[]{0,1,2,3,4,5,6});
		main_app.main_panel.ET = 19;
		music_playerc.base_freq = 20.5;
		// Taken before the loop, since new_song below drops these rows.
		long rows[] = {row(0).notes,row(1).notes,row(2).notes};
		int seeds[] = {row(0).seed,row(1).seed,row(2).seed};

		for(String name : new String[]{"song.txt","song.gz"})
		{
			String file = new File(folder.getRoot(),name).getPath();
			main_app.save(file);
			// Set apart from the saved values so the asserts show that open restored them.
			main_app.main_panel.ET = 12;
			music_playerc.base_freq = 16;
			main_app.new_song(12);
			main_app.open(file);

			assertEquals(3,main_app.scale_melody_vector.size());
			for(int i=0;i<3;i++)
			{
				assertEquals(rows[i],row(i).notes);
				assertEquals(seeds[i],row(i).seed);
			}
			assertEquals(19,main_app.main_panel.ET);
			assertEquals(19,main_app.music_player.notes_per_octave);
			assertEquals(20.5,music_playerc.base_freq,0);
			assertEquals(3,main_app.music_player.song_end);
			assertEquals(name.endsWith(".gz"),main_app.isFileCompressed(file));
		}
	}

	@Test
	public void open_a_plain_text_gz_and_refuse_bad_files() throws Exception
	{
		File plain = folder.newFile("plain.gz");
		FileWriter fw = new FileWriter(plain);
		// Plain text under a .gz name must still open.
		fw.write("options,12,16.0\nsm,5,0,2,4,6,7,9,11\nsm,6,1,2,3,4,5,6,7\n");
		fw.close();
		main_app.open(plain.getPath());
		assertEquals(2,main_app.scale_melody_vector.size());
		assertEquals(6,row(1).seed);

		// save onto an existing file: an error, and the file stays as it was
		long length = plain.length();
		// No input dialog comes up here, so the answer is never used.
		Timer t = close_dialogs(null);
		main_app.save(plain.getPath());
		t.stop();
		assertTrue(dialog_seen);
		assertEquals(length,plain.length());

		// a bad number, a short line, no notes per octave, no rows: an error, and the song stays
		String bad_files[] = {"sm,5,0,two,4,6,7,9,11","sm,5,0,2","options,0,16.0",""};
		for(String bad_line : bad_files)
		{
			File bad = new File(folder.getRoot(),"bad.txt");
			fw = new FileWriter(bad);
			// A valid options line and row come first, so only the last line is at fault; the
			// empty case is an empty file.
			fw.write(bad_line.isEmpty() ? "" : "options,19,16.0\nsm,1,0,2,4,6,7,9,11\n" + bad_line + "\n");
			fw.close();
			t = close_dialogs(null);
			main_app.open(bad.getPath());
			t.stop();
			assertTrue(dialog_seen);
			assertEquals(2,main_app.scale_melody_vector.size());
			assertEquals(6,row(1).seed);
			// ET stays 12 although the options line read 19, so open sets nothing from a file that
			// fails later.
			assertEquals(12,main_app.main_panel.ET);
		}
	}

	@Test
	public void options_ok_sets_base_freq_and_cancel_leaves_it()
	{
		options_dialogc dialog = new options_dialogc(null,"options");
		dialog.setVisible(true);
		assertEquals("16.0",dialog.textfield[0].getText());
		dialog.textfield[0].setText("27.5");
		dialog.actionPerformed(new ActionEvent(dialog,ActionEvent.ACTION_PERFORMED,"ok"));
		assertEquals(27.5,music_playerc.base_freq,0);
		assertFalse(dialog.isVisible());

		dialog.setVisible(true);
		dialog.textfield[0].setText("99");
		dialog.actionPerformed(new ActionEvent(dialog,ActionEvent.ACTION_PERFORMED,"cancel"));
		assertEquals(27.5,music_playerc.base_freq,0);
		dialog.dispose();
	}

	@Test
	public void space_plays_and_stops_and_volume_changes_only_while_playing() throws Exception
	{
		music_playerc player = main_app.music_player;
		// Volume doubles or halves per key, and only while playing: 10, then 20, then 5.
		player.volume = 10;
		key(KeyEvent.VK_EQUALS);
		assertEquals(10,player.volume,0);
		key(KeyEvent.VK_SPACE);
		assertTrue(player.is_playing);
		key(KeyEvent.VK_EQUALS);
		assertEquals(20,player.volume,0);
		key(KeyEvent.VK_MINUS);
		key(KeyEvent.VK_MINUS);
		assertEquals(5,player.volume,0);
		key(KeyEvent.VK_SPACE);
		assertFalse(player.is_playing);

		// a selection below the song: the sound thread plays the first row and goes on
		music_playerc sound = new music_playerc();
		// Daemon, so a sound thread still running cannot keep the test run alive.
		sound.setDaemon(true);
		main_app.main_panel.selected_index = 3;
		sound.is_playing = true;
		sound.start();
		Thread.sleep(500);
		boolean alive = sound.isAlive();
		sound.is_playing = false;
		assertTrue(alive);
		assertSame(sound.table[0],sound.player[0][0].table);
	}

	// the strongest lag of the autocorrelation of buf[from..] up to max_lag
	int strongest_period(float buf[],int from,int max_lag)
	{
		// Returns 0 when no lag has a positive sum.
		int best = 0;
		double best_sum = 0;
		for(int lag=2;lag<=max_lag;lag++)
		{
			double sum = 0;
			// Stopping max_lag short of the end keeps buf[i+lag] in range for every lag.
			for(int i=from;i<buf.length-max_lag;i++)
			{
				sum += buf[i]*buf[i+lag];
			}
			if (sum > best_sum)
			{
				best_sum = sum;
				best = lag;
			}
		}
		return best;
	}

	@Test
	public void voice_plays_the_note_at_its_pitch()
	{
		sampletablec table[] = main_app.music_player.table;
		// octave 3 and octave 7 notes, played from the tables music_playerc gives those octaves
		double low = music_playerc.cents_to_freq(1200*3+300);
		double high = music_playerc.cents_to_freq(1200*7+500);

		sampleplayerc voice = new sampleplayerc();
		float buf[] = new float[4096];
		// With no table, play leaves buf as it was.
		Arrays.fill(buf,1);
		voice.play(buf,buf.length);
		for(int i=0;i<buf.length;i++)
		{
			assertEquals(1,buf[i],0);
		}

		voice.note(low,.01,table[3]);
		voice.play(buf,buf.length);
		float fresh[] = new float[4096];
		sampleplayerc voice2 = new sampleplayerc();
		voice2.note(low,.01,table[3]);
		voice2.play(fresh,fresh.length);
		for(int i=0;i<buf.length;i++)
		{
			// play adds to buf, so the result less the 1s equals a render into zeros.
			assertEquals(fresh[i],buf[i]-1,1e-6);
		}
		// The period in samples is 48000/freq; a max_lag of 1.5 periods leaves out the peak at
		// twice the period.
		assertEquals(48000/low,strongest_period(fresh,0,(int)(1.5*48000/low)),1.5);

		// past the end of the table, so that it loops
		voice.note(high,.01,table[7]);
		buf = new float[40000];
		voice.play(buf,buf.length);
		// Measured from 36000, after the table has looped.
		assertEquals(48000/high,strongest_period(buf,36000,(int)(1.5*48000/high)),1.5);
	}

	@Test
	public void editing_keys()
	{
		main_panelc panel = main_app.main_panel;
		row(0).notes = 0;
		// Note 0 at 11, so raising every note wraps it to 0 and lowering twice from 0 gives 10.
		int notes[] = {11,0,2,4,5,7,9};
		for(int k=0;k<7;k++)
		{
			row(0).set_note_index(k,notes[k]);
		}
		key(KeyEvent.VK_PERIOD);
		assertEquals(0,row(0).get_note_index(0));
		assertEquals(1,row(0).get_note_index(1));
		key(KeyEvent.VK_COMMA);
		key(KeyEvent.VK_COMMA);
		assertEquals(10,row(0).get_note_index(0));
		assertEquals(11,row(0).get_note_index(1));

		int seed = row(0).seed;
		key(KeyEvent.VK_A);
		assertEquals(2,main_app.scale_melody_vector.size());
		assertEquals(row(0).notes,row(1).notes);
		assertEquals(2,main_app.music_player.song_end);
		assertTrue(main_app.song_modified);

		panel.selected_index = 1;
		key(KeyEvent.VK_S);
		key(KeyEvent.VK_E);
		assertEquals(1,main_app.music_player.song_start);
		assertEquals(2,main_app.music_player.song_end);

		// Two seeds up and one down on row 1 only: seed+1, with row 0 unchanged.
		key(KeyEvent.VK_W);
		key(KeyEvent.VK_W);
		key(KeyEvent.VK_Q);
		assertEquals(seed+1,row(1).seed);
		assertEquals(seed,row(0).seed);

		// not at the end of the song: song_end stays
		panel.selected_index = 0;
		key(KeyEvent.VK_E);
		key(KeyEvent.VK_A);
		assertEquals(1,main_app.music_player.song_end);

		key(KeyEvent.VK_D);
		assertTrue(panel.double_view);
		key(KeyEvent.VK_D);
		assertFalse(panel.double_view);

		// a selection below the last row: the row keys do nothing
		int size = main_app.scale_melody_vector.size();
		panel.selected_index = size;
		for(int keycode : new int[]{KeyEvent.VK_A,KeyEvent.VK_Q,KeyEvent.VK_W,KeyEvent.VK_COMMA})
		{
			key(keycode);
		}
		assertEquals(size,main_app.scale_melody_vector.size());
	}

	@Test
	public void mouse_selects_and_moves_notes_and_rows()
	{
		main_panelc panel = main_app.main_panel;
		// 13 squares of 10 pixels
		panel.setSize(130,300);
		scale_melodyc first = row(0);
		add_row(1,new int[]{0,2,4,5,7,9,11});
		scale_melodyc third = add_row(2,new int[]{0,2,4,5,7,9,11});

		drag(15,25,15,25);
		assertEquals(2,panel.selected_index);

		// a note's square to an empty column: that note moves
		drag(45,25,65,25);
		assertEquals(6,third.get_note_index(2));
		assertEquals(5,third.get_note_index(3));

		// an empty square: the whole row shifts by the distance
		drag(15,25,35,25);
		assertEquals(2,third.get_note_index(0));
		assertEquals(1,third.get_note_index(6));

		// a row onto another row, and past the last row onto the last one
		drag(125,5,125,15);
		assertSame(first,row(1));
		drag(125,5,125,295);
		assertSame(third,row(1));
		assertEquals(3,main_app.scale_melody_vector.size());

		// pressed below the last row: nothing moves; released above the top: onto the first row;
		// a note released left of the panel stays
		drag(15,295,15,5);
		assertSame(third,row(1));
		drag(125,15,125,-15);
		assertSame(third,row(0));
		long notes = third.notes;
		// Pressed on the middle of note 0's square.
		drag(third.get_note_index(0)*10+5,5,-25,5);
		assertEquals(notes,third.notes);
		assertEquals(3,main_app.scale_melody_vector.size());
	}

	@Test
	public void view_paints_the_rows_notes_and_seed()
	{
		main_panelc panel = main_app.main_panel;
		panel.setSize(130,130);
		add_row(3,new int[]{0,2,4,5,7,9,11});
		BufferedImage image = new BufferedImage(130,130,BufferedImage.TYPE_INT_RGB);

		Graphics g = image.getGraphics();
		panel.paintComponent(g);
		for(int j=0;j<2;j++)
		{
			for(int k=0;k<7;k++)
			{
				int x = row(j).get_note_index(k)*10+5;
				// Note k is drawn in note_color[k] at the column of its value, in row j.
				assertEquals(panel.note_color[k].getRGB(),image.getRGB(x,j*10+5));
			}
		}
		Random rand = new Random(row(1).seed);
		// The four quarters of the seed square at column 12 of row 1, coloured in this order from
		// Random(seed).
		int quarter[][] = {{122,13},{127,13},{122,17},{127,17}};
		for(int q=0;q<4;q++)
		{
			Color c = new Color(rand.nextInt(256),rand.nextInt(256),rand.nextInt(256));
			assertEquals(c.getRGB(),image.getRGB(quarter[q][0],quarter[q][1]));
		}

		panel.offset = 1;
		panel.paintComponent(g);
		// Offset 1 draws row 1 at the top, its note 3 with value 5 at column 5, and under it no
		// row, in white.
		assertEquals(panel.note_color[3].getRGB(),image.getRGB(55,5));
		assertEquals(Color.white.getRGB(),image.getRGB(55,15));
	}
}
