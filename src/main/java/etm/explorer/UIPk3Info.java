package etm.explorer;

import etm.ManagerListener;
import etm.util.et.Pk3File;

import javax.swing.JPanel;

/** SKELETON, to be written (issue 7). */
public class UIPk3Info extends JPanel implements ManagerListener {
	private Pk3File pk3;

	public UIPk3Info(UIExplorer explorer, Pk3File pk3) {
		this.pk3 = pk3;
	}

	public Pk3File getPk3Info() {
		return pk3;
	}

	public void onClosing() {}
	public void onRefresh() {}
	public void onLangChange() {}
}
