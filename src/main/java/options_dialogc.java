/*
 * A non-modal dialog that edits music_playerc.base_freq: show loads the current value into its
 * single text field, ok parses and stores it, and cancel only hides.
 */
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;

class options_dialogc extends JDialog implements ActionListener
{
	int num_options;

	JTextField textfield[];


    options_dialogc(Frame parent,String title)
    {
        super(parent,title,false);
        setBounds(0,0,200,200);
		// Room for 20 options; add_option fills slots in order through num_options.
		textfield = new JTextField[20];

		getContentPane().setLayout(new GridLayout(2,2));
		add_option("lowest note freq:");
		create_button("ok","ok");
		create_button("cancel","cancel");
    }

	void add_option(String text)
	{
	    JLabel temp_label = new JLabel(text);
		getContentPane().add(temp_label);
	    textfield[num_options] = new JTextField("");
		getContentPane().add(textfield[num_options]);
		num_options++;
	}

    JButton create_button(String text, String command)
    {
        JButton res;
        res = new JButton(text);
        res.setActionCommand(command);
        res.addActionListener(this);

        getContentPane().add(res);
        return res;
    }

    public void show()
    {
        super.show();

		textfield[0].setText(Double.toString(music_playerc.base_freq));
    }

    public void actionPerformed(ActionEvent e)
    {
        String command = e.getActionCommand();

        if (command.equals("ok"))
    	{
            hide();
			// hide runs first, so text that is not a number throws NumberFormatException with the
			// dialog already closed and base_freq unchanged.
			double freq = Double.parseDouble(textfield[0].getText());

			// The value is static, so the player's next cents_to_freq calls use it.
			music_playerc.base_freq = freq;
		}
        if (command.equals("cancel"))
    	{
            hide();
    	}
    }
}
