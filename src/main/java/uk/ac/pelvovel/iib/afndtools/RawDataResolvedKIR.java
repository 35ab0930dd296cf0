/*
 * RawDataKIR variant with its own title, required whenever TEST_MODE is off, ignoring
 * MainPanel.ambiguousKIR.
 */
package uk.ac.pelvovel.iib.afndtools;

public class RawDataResolvedKIR extends RawDataKIR {

	public RawDataResolvedKIR(MainPanel p, int id) {
		super(p, id);
	}

	@Override
	public boolean isRequired() {
		if (AFNDTool.TEST_MODE)
			return false;
		return true;
	}

	public String getTitleBar() {
		return "KIR Raw Data";
	}
}
