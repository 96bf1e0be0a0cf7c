/*
 * A JPanel subclass that adds nothing beyond serialVersionUID.
 */
package obvania.community;

import javax.swing.JPanel;

public class ModelReferencePanel extends JPanel
{
	private static final long	serialVersionUID	= 1L;
}
