/*
 * Modal dialog over the main window showing read-only, word-wrapped text in a scroll pane with a
 * single Ok button. The constructor builds, packs and shows it, and because the dialog is modal,
 * setVisible blocks the caller until the dialog is closed. Either Ok (actionPerformed hides and
 * disposes) or the window close button disposes it.
 */
package uk.ac.pelvovel.iib.afndtools;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Modal dialog showing a block of read-only text
 */
public class InfoBox extends JDialog implements ActionListener {

	private static final long serialVersionUID = -1307171275656896203L;
	JTextArea mess = new JTextArea(7, 60);

	JButton OKButton = new JButton("Ok");

	public InfoBox(String text, String title) {
		super(AFNDTool.Instance, title, true);
		mess.setLineWrap(true);
		mess.setWrapStyleWord(true);
		this.setLayout(new BorderLayout());

		JPanel messagePane = new JPanel();
		messagePane.setLayout(new BorderLayout());

		mess.setText(text);
		mess.setEditable(false);
		// Swing rejects a caret position beyond the document length, so empty text keeps it at 0.
		mess.setCaretPosition(Math.min(1, text.length()));
		messagePane.add(mess, BorderLayout.CENTER);

		JScrollPane js = new JScrollPane(messagePane);
		add(js, BorderLayout.CENTER);

		JPanel buttonPane;
		buttonPane = new JPanel();
		buttonPane.add(OKButton);
		OKButton.addActionListener(this);

		add(buttonPane, BorderLayout.SOUTH);

		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		setPreferredSize(new Dimension(740, 390));
		js.setPreferredSize(new Dimension(700, 340));

		pack();

		setLocationRelativeTo(AFNDTool.Instance);
		// Kept last so that sizing, packing and placement are done before the modal call blocks.
		setVisible(true);
	}

	public void actionPerformed(ActionEvent e) {
		this.setVisible(false);
		this.dispose();
	}

}
