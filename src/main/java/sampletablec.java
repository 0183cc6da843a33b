/*
 * Holds a looping table of signed 8-bit samples, built by makesampletable_string from seeded noise
 * that is smoothed and passed through a filterc. That method also replaces the constructor's
 * samplerate.
 */
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Random;

class sampletablec
{
    byte sample[];
    int size;
    int looppoint;
	int base_wave_length;

	boolean loopon = true;
    double samplerate;
	double env_am_attack;
	double env_am_decay;
	double env_am_sustain;
	double env_am_release;

    sampletablec(int p_size,int p_loop,double p_samplerate)
    {
        size = p_size;
        looppoint = p_loop;
        samplerate = p_samplerate;
        loopon = true;
        // An extra slot gets a copy of sample[0], so index size reads the start again.
        sample = new byte[size+1];

		env_am_attack = 1;
		env_am_decay = .1;
		env_am_sustain = 1;
		env_am_release = .1;
	}

	void set_envelope(double attack,double decay,double sustain,double release)
	{
		env_am_attack = attack;
		env_am_decay = decay;
		env_am_sustain = sustain;
		env_am_release = release;
	}

    void output_to_file(String fileName)
    {
        try
        {
            DataOutputStream output;

            output = new DataOutputStream(new BufferedOutputStream(new
                                            FileOutputStream(fileName,true)));

            for (int i = 0; i < size; i++)
            {
                output.writeByte(sample[i]);
            }

            output.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

	void makesampletable_string(int filter_steps)
	{
        long noise_seed = 5;
		filterc filter = new filterc(filter_steps,.1,1);
		int num_clip = 0;
double out = 0;
        samplerate = filter.size*1000.0;


		Random rand = new Random();
		rand.setSeed(noise_seed);

		double last = 0;
		int dest_i = 0;
		// Running twice the table length keeps the second pass, written with smoothing and filter
		// state carried over from the first.
		for(int i=0;i<size*2;i++)
		{
			// the same noise sequence repeats for each loop of the table
			if (dest_i >= size-looppoint)
			{
				dest_i = 0;
				rand.setSeed(noise_seed);
			}
                        // Moves last 0.5% toward fresh noise: from 0, a draw of 1.0 gives 0.005.
                        last += ((rand.nextDouble()*2-1)-last)*.005;
            out = filter.filter(last)*400;
                        
			if (out > 1)
			{
				out = 1;
				num_clip++;
			}
			if (out < -1)
			{
				out = -1;
				num_clip++;
			}
			
			// Clamping then scaling by 126 keeps bytes within -126..126.
			sample[dest_i] = (byte)(out*126);

			dest_i++;
			
		}
		sample[size] = sample[0];
		System.out.println("num times cliped: " + num_clip);

   
	}



}
