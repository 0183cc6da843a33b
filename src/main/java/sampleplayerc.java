class sampleplayerc
{
    sampletablec table;
    double position;
    double step;
    double volume;

    sampleplayerc()
    {
    }

	void note(double freq,double p_volume,sampletablec p_table)
	{
		table = p_table;
		volume = p_volume;
		position = 0;
		// the table sounds at 1000 Hz when read at its samplerate, the line runs at 48000 Hz
		step = freq/1000*table.samplerate/48000;
	}

	void play(float buf[],int length)
	{
		if (table == null)
		{
			return;
		}
		for(int i=0;i<length;i++)
		{
			int p = (int)position;
			double frac = position-p;
			buf[i] += (table.sample[p]*(1-frac)+table.sample[p+1]*frac)*volume;

			position += step;
			// Wraps back to looppoint and keeps position below size, so sample needs size+1
			// entries for sample[p+1].
			while (position >= table.size)
			{
				position -= table.size-table.looppoint;
			}
		}
	}
}
