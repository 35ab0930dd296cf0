/*
 * Supplies a styled editor kit whose getViewFactory returns a single WrapColumnFactory created
 * along with each kit instance.
 */
package uk.ac.pelvovel.iib.afndtools;

import javax.swing.text.StyledEditorKit;
import javax.swing.text.ViewFactory;

class WrapEditorKit extends StyledEditorKit {
	private static final long serialVersionUID = 5411857170298544830L;
ViewFactory defaultFactory = new WrapColumnFactory();
  @Override
  public ViewFactory getViewFactory() {
    return defaultFactory;
  }
}
