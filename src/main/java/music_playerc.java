/*
 * Plays the rows of main_app.scale_melody_vector from a thread whose run loop never exits. Each
 * pass takes the current row, retriggers some of an 8 by 2 grid of sampleplayerc voices (one row
 * per octave, column 0 into the left array, column 1 into the right) with notes drawn from a
 * Random seeded by that row, then renders 200 blocks into a 48 kHz 16-bit stereo line. is_playing
 * gates note triggering and mixing, but silence is still written while stopped.
 */
import java.util.Random;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

class music_playerc extends Thread
{
	Random rand;


    SourceDataLine output_line;
    double volume = 10;

    sampletablec table[];
    sampleplayerc player[][];

    boolean is_playing = false;
    int note_step = 0;
    int playing_index = 0;
    int song_start = 0;
    int song_end = 0;

    int notes_per_octave = 12;
    static double base_freq = 16;

    static double cents_to_freq(double p_cents)
    {
        // Gives base_freq * 2^(cents/1200); with base 16, 5500 cents is 16 * 2^4.583, about 383.6
        // Hz.
        return Math.exp(Math.log(2)*(p_cents/1200))*base_freq;
    }

	music_playerc()
	{
		rand = new Random();

        output_line = createline(48000);

		table = new sampletablec[8];

        // Octave slots 4 to 7 get their own tables with growing filter_steps, and slots 0 to 3
        // reuse table[4], so five octaves share one sample object.
        table[7] = new sampletablec(16384,0,8000);
        table[7].makesampletable_string(8);
        table[6] = new sampletablec(16384,0,16000);
        table[6].makesampletable_string(16);
		table[5] = new sampletablec(32768,0,32000);
		table[5].makesampletable_string(32);
		table[4] = new sampletablec(32768,0,64000);
        table[4].makesampletable_string(64);
        table[2] = table[4];
        table[3] = table[4];
        table[0] = table[4];
        table[1] = table[4];

		player = new sampleplayerc[8][2];

		for(int i=0;i<8;i++)
		{
			for(int j=0;j<2;j++)
			{
				player[i][j] = new sampleplayerc();
				
			}
		}
        // song_end is fixed here, so the size check in run catches a vector that later shrinks.
        song_end = main_app.scale_melody_vector.size();

	}



    public SourceDataLine createline(int samplerate)
    {
        AudioFormat stereo = new AudioFormat(samplerate,16,2,true,true);
        SourceDataLine res = null;
        DataLine.Info info = new DataLine.Info(SourceDataLine.class, stereo);
        try
        {
            res = (SourceDataLine)AudioSystem.getLine(info);
            res.open(stereo);
        }
        catch(LineUnavailableException e)
        {
            e.printStackTrace();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        res.start();
        return res;
    }	

    static int numcliping = 0;
    static int numclipsamples = 0;
    /**
     * Clamps to [-1, 1] and counts clamped values; both counters restart every 10000 calls.
     */
    public static double clip(double p_val)
    {
        double res = p_val;
        if (res > 1)
        {
            res = 1;
            numcliping++;
        }
        if (res < -1)
        {
            res = -1;
            numcliping++;
        }

        numclipsamples++;
        if (numclipsamples >= 10000)
        {
            if (numcliping > 0)
            {
            }
            numclipsamples = 0;
            numcliping = 0;
        }
        return res;
    }

	public void run()
    {
		int buf_size = 128;
        float left[] = new float[buf_size];
        float right[] = new float[buf_size];
        byte[] buffer = new byte[buf_size*4];

        while (true)
        {
            if (is_playing)
            {
				int index = main_app.main_panel.selected_index;
				// a selected row below the song, or a song that got shorter: play from the first row
				if (index >= main_app.scale_melody_vector.size())
				{
					index = 0;
				}
				// Picking another row in the panel restarts that row's 16-step pattern at step 0.
				if (playing_index != index)
				{
					playing_index = index;
					note_step = 0;
				}

				// Chooses which octaves retrigger: 6 and 7 every step, from 4 on even steps, from
				// 2 on multiples of 4, and all on multiples of 8. For step 12, 12&3 is 0 but 12&7
				// is 4, so octaves 2 to 7 sound.
				int start_octave = 6;
				if ((note_step & 1) == 0)
				{
					start_octave = 4;
				}
				if ((note_step & 3) == 0)
				{
					start_octave = 2;
				}

				if ((note_step & 7) == 0)
				{
					start_octave = 0;
				}
				// On step 16 the next row becomes current and selected; start_octave is already 0,
				// and the reset note_step makes the seed reload below.
				if (note_step == 16)
				{
					playing_index++;
					if (playing_index == song_end)
					{
						playing_index = song_start;
					}
                    if (playing_index >= main_app.scale_melody_vector.size())
                    {
                        playing_index = 0;
                    }
					main_app.main_panel.selected_index = playing_index;
					index = playing_index;

					note_step = 0;
					main_app.main_panel.repaint();
				}
				scale_melodyc scale_melody = (scale_melodyc)main_app.scale_melody_vector.get(index);


				// each set of 16 notes will use the same seed
				if ((note_step & 0xf) == 0)
				{
					rand.setSeed(scale_melody.seed);
				}

				for(int i=start_octave;i<8;i++)
				{
					// Octave i starts at 1200*i cents and each voice adds 100 cents per stored
					// note index, so i=4 with index 7 gives 5500 cents.
					double freq = 1200*i;
					{
						double spacing = notes_per_octave;
						int note = scale_melody.get_note_index(rand.nextInt(7));
						double freq_next = freq + note*1200/spacing;
						player[i][0].note(cents_to_freq(freq_next),.01,table[i]);
					}
					{
						double spacing = notes_per_octave;
						int note = scale_melody.get_note_index(rand.nextInt(7));
						double freq_next = freq + note*1200/spacing;

						player[i][1].note(cents_to_freq(freq_next),.01,table[i]);
					}
				}
				note_step++;
            }
            // 200 blocks of 128 frames, 25600 frames, make each step about 0.53 s at 48000 Hz;
            // write blocks until the line takes the data, which paces the loop.
            for (int k = 0; k < 200; k++)
            {
                for(int i=0;i<buf_size;i++)
                {
                    left[i] = 0;
                    right[i] = 0;
                }

                if (is_playing)
                {
					for(int i=0;i<8;i++)
					{
						player[i][0].play(left,buf_size);
						player[i][1].play(right,buf_size);
					}
                }
                double output_volume = volume * 0.01;

                for (int i = 0; i < buf_size; i++)
                {
                    double output = clip(left[i] * output_volume);
                    // 32500 stays under the 16-bit limit; bytes are big-endian, with right in
                    // bytes 0-1 of each frame and left in bytes 2-3.
                    int out_val = (int)(output * 32500);

                    buffer[i*4+3] = (byte)(out_val & 0xff);
                    buffer[i*4+2] = (byte)(out_val >> 8);

					output = clip(right[i] * output_volume);

                    out_val = (int)(output * 32500);
                    buffer[i*4+1] = (byte)(out_val & 0xff);
                    buffer[i*4+0] = (byte)(out_val >> 8);
                }
                output_line.write(buffer,0,buf_size*4);
            }
        }
    }
}
