// Stand-in for a look-and-feel library offered on the update host, used to try/test an update
// entry with "lnfclass": make.sh compiles it into GreenMetal.jar, which DownloadUpdate registers
// in the [lnf] settings group. A Metal look and feel with green colours, so the switch is seen.
package lnf;

import javax.swing.plaf.ColorUIResource;
import javax.swing.plaf.metal.DefaultMetalTheme;
import javax.swing.plaf.metal.MetalLookAndFeel;

public class GreenMetalLookAndFeel extends MetalLookAndFeel
{
	public GreenMetalLookAndFeel()
	{
		setCurrentTheme(new DefaultMetalTheme()
		{
			public String getName() { return "Green"; }
			protected ColorUIResource getPrimary1() { return new ColorUIResource(0x2e6b2e); }
			protected ColorUIResource getPrimary2() { return new ColorUIResource(0x5fa55f); }
			protected ColorUIResource getPrimary3() { return new ColorUIResource(0x9fd89f); }
			protected ColorUIResource getSecondary3() { return new ColorUIResource(0xd0e8d0); }
		});
	}

	public String getName() { return "Green Metal"; }
	public String getID() { return "GreenMetal"; }
	public String getDescription() { return "Green Metal look and feel"; }
}
