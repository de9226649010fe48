/*
 * Asks for a token PIN in a modal dialog, so showing it blocks the caller until a choice hides it.
 * The caller then reads getSelectedOption(). "Enter" carries the typed PIN as the second option,
 * while "OK" leaves that null and the PIN stays in the field for getPassword(). "Cancel" follows a
 * confirmation whose answer lands in the static result.
 */
package emas.sign;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

public class PasswordDialog extends JDialog
{

	// The answer to "cancel the signing?": JOptionPane.YES_OPTION or NO_OPTION
	public static int result = -1;
	private JPasswordField passwordField = new JPasswordField(16);
	private String selectedOption = "";
	private String secondSelectedOption = null;

	public PasswordDialog()
	{
		setTitle("Token PIN");
		setModal(true);
		// Closing the window is routed through cancel(), so it asks for confirmation just as the
		// Cancel button does.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		JButton okButton = new JButton("OK");
		JButton cancelButton = new JButton("Cancel");
		okButton.addActionListener(e -> choose("OK", null));
		passwordField.addActionListener(e -> choose("Enter", new String(passwordField.getPassword())));
		cancelButton.addActionListener(e -> cancel());
		addWindowListener(new WindowAdapter()
		{
			public void windowClosing(WindowEvent e)
			{
				cancel();
			}
		});
		JPanel panel = new JPanel();
		panel.add(new JLabel("Enter the token PIN"));
		panel.add(passwordField);
		panel.add(okButton);
		panel.add(cancelButton);
		add(panel);
		pack();
		setLocationRelativeTo(null);
	}

	private void choose(String option, String secondOption)
	{
		selectedOption = option;
		secondSelectedOption = secondOption;
		super.setVisible(false);
	}

	private void cancel()
	{
		result = JOptionPane.showConfirmDialog(this, "Cancel the signing?", "Token PIN", JOptionPane.YES_NO_OPTION);
		// The dialog closes as "Cancel" whatever the answer; only result tells the caller whether
		// the user chose to stop.
		choose("Cancel", null);
	}

	// Each showing starts with an empty field and no choice made
	public void setVisible(boolean visible)
	{
		if (visible)
		{
			passwordField.setText("");
			selectedOption = "";
			secondSelectedOption = null;
		}
		super.setVisible(visible);
	}

	public String getSelectedOption()
	{
		return selectedOption;
	}

	public String getSecondSelectedOption()
	{
		return secondSelectedOption;
	}

	public char[] getPassword()
	{
		return passwordField.getPassword();
	}

}
