/**
 * Smooths a stream of samples through a ring of size slots: each call advances index circularly
 * and moves that slot a fraction s toward the input, so each slot is a one-pole smoother revisited
 * once per size samples. A second ring tracks the first ring's deviation from its mean, and the
 * output is the second ring's deviation from its own mean, scaled by am. run pushes length samples
 * of r through filter into r2.
 */
class filterc
        {
        int size; // filter size
        int index; // filter index
        
        double findex; // filter index, fractional component
        
        
        double filter[];
        double filter2[];
        
        double s, am;
        
        double filtersum, filtersum2;
        
        double fswitch=1.0;
        
        filterc (int size_new, double seek, double am_new)
        	{
        	size=size_new;
        	filter=new double[size];
        	filter2=new double[size];
        	
        	s=seek;
        	am=am_new;
        	}
        
        double filter (double xi)
        	{
        	index=(index+1)%size;
        	
        	double new_index_value;
        	
        	// Subtracting the slot's old value before the update and adding the new one after
        	// keeps filtersum equal to the ring's sum without summing all size slots.
        	filtersum-=filter[index];
        	filter[index]+=(xi-filter[index])*s;
        	filtersum+=filter[index];
        	
        	new_index_value=(filter[index]-(filtersum/size)-filter2[index])*s;
        	
        	filtersum2-=filter2[index];
        	filter2[index]+=new_index_value;
        	filtersum2+=filter2[index];
        	
        	return ((filter2[index]-(filtersum2/size))*am);
        	}
        
        double filter2 (double xi)
        	{
        	index=(index+1)%size;
        	
        	double new_index_value;
        	
        	filter[index]+=(xi-filter[index])*s;
        	new_index_value=(filter[index]-filter2[index])*s;
        	filter[index]=-filter[index];
        	
        	filter2[index]+=new_index_value;
        	filter2[index]=-filter2[index];
        	
        	return ((-filter2[index]));
        	}
        
        void run (double r[], double r2[], int length)
        	{
        	for (int i=0; i<length; i++)
        		{r2[i]=filter(r[i]);
                }
            }
        }// filterc
