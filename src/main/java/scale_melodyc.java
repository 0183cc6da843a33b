/**
 * Holds a seed and seven note indices of 0 to 511 packed nine bits apiece into one long; the copy
 * constructor copies both.
 */
class scale_melodyc
{
	scale_melodyc()
	{

	}
	scale_melodyc(scale_melodyc src)
	{
		seed = src.seed;
		notes = src.notes;
	}
	int seed;
	// seven note indices packed into 9 bits each
	long notes;
	int get_note_index(int p_index)
	{
		return (int)((notes>>(p_index*9))&0x1ff);
	}
	void set_note_index(int p_index,int p_val)
	{
		notes = (notes ^ (notes & (511L<<(p_index*9))));
		notes = notes | ((p_val & 511L)<<(p_index*9));
	}

}
