package codeblockutil;

import java.awt.Insets;

import javax.swing.JButton;

/**
 * Stand-in for the block toolkit's graphite button, which is not part of this project: a plain
 * JButton with a text label.
 */
public class CGraphiteButton extends JButton
{
	private static final long	serialVersionUID	= 1L;

	/**
	 * @param text the button's label
	 */
	public CGraphiteButton(String text)
	{
		super(text);
		setMargin(new Insets(2, 2, 2, 2));
	}
}
