package uk.ac.pelvovel.iib.afndtools;

import javax.swing.text.AbstractDocument;
import javax.swing.text.BoxView;
import javax.swing.text.ComponentView;
import javax.swing.text.Element;
import javax.swing.text.IconView;
import javax.swing.text.LabelView;
import javax.swing.text.ParagraphView;
import javax.swing.text.StyleConstants;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;

/**
 * The views of WrapEditorKit: those of StyledEditorKit, except that a run of text has no minimum
 * width, so a long word wraps at any character instead of widening the text pane.
 */
class WrapColumnFactory implements ViewFactory {
	@Override
	public View create(Element elem) {
		String kind = elem.getName();
		if (AbstractDocument.ParagraphElementName.equals(kind))
			return new ParagraphView(elem);
		if (AbstractDocument.SectionElementName.equals(kind))
			return new BoxView(elem, View.Y_AXIS);
		if (StyleConstants.ComponentElementName.equals(kind))
			return new ComponentView(elem);
		if (StyleConstants.IconElementName.equals(kind))
			return new IconView(elem);
		return new LabelView(elem) {
			@Override
			public float getMinimumSpan(int axis) {
				if (axis == View.X_AXIS)
					return 0;
				return super.getMinimumSpan(axis);
			}
		};
	}
}
