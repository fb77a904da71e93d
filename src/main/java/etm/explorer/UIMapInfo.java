package etm.explorer;

import etm.ManagerListener;
import etm.quicklaunch.LaunchDialog;
import etm.util.Settings;
import etm.util.StringTable;
import etm.util.Util;
import etm.util.et.Pk3File;
import etm.util.et.script.ArenaBlock;
import etm.util.ui.ColorTextPane;
import etm.util.ui.TargaImage;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Hashtable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.border.BevelBorder;
import javax.swing.border.EmptyBorder;

/**
 * Panel showing one arena of a pk3: levelshot and command map thumbnails, the arena values, and a
 * button that launches the map. Clicking a thumbnail opens a full-size preview.
 */
public class UIMapInfo extends JPanel implements ManagerListener, MouseListener, ActionListener {

	private JFrame base;

	private Pk3File pk3 = null;
	private ArenaBlock arena = null;

	private Image levelshot = null;
	private Image commandMap = null;

	private static Image unknownmap = null;

	private JLabel lbPicLvlShot = new JLabel();
	private JLabel lbPicCmdMap = new JLabel();

	// >> labels
	private JLabel lbMap = new JLabel();
	private JLabel lbLongName = new JLabel();
	private JLabel lbType = new JLabel();
	private JLabel lbTimeLimit = new JLabel();
	private JLabel lbAlliesTime = new JLabel();
	private JLabel lbAxisTime = new JLabel();
	private JLabel lbMapPosition = new JLabel();
	// >> infos
	private JLabel iMap = new JLabel("-");
	private JLabel iType = new JLabel("-");
	private JLabel iTimeLimit = new JLabel("-");
	private JLabel iAlliesTime = new JLabel("-");
	private JLabel iAxisTime = new JLabel("-");
	private JLabel iMapPosition = new JLabel("-");

	private JButton bLaunch = new JButton();

	// Long names may contain color codes, so they are shown in a ColorTextPane
	private ColorTextPane iLongName = new ColorTextPane();

	private Hashtable lang;

	public UIMapInfo(JFrame base) {
		super();
		this.base = base;
		setLayout(new BorderLayout());

		// WEST

		JPanel west = new JPanel();
		west.setLayout(new BorderLayout());
		west.setBorder(new EmptyBorder(3, 3, 3, 3));

		JPanel northWest = new JPanel();
		northWest.setLayout(new GridLayout(2, 1));
		lbPicLvlShot.setBorder(new BevelBorder(BevelBorder.LOWERED));
		lbPicLvlShot.addMouseListener(this);
		northWest.add(lbPicLvlShot);
		lbPicCmdMap.setBorder(new BevelBorder(BevelBorder.LOWERED));
		lbPicCmdMap.addMouseListener(this);
		northWest.add(lbPicCmdMap);

		west.add(northWest, BorderLayout.NORTH);
		add(west, BorderLayout.WEST);

		// EAST

		JPanel east = new JPanel();
		east.setLayout(new BorderLayout());
		east.setBorder(new EmptyBorder(3, 0, 3, 3));

		JPanel northEast = new JPanel();
		northEast.setLayout(new BorderLayout());
		northEast.setBorder(new EmptyBorder(0, 0, 3, 0));

		JPanel labels = new JPanel();
		labels.setLayout(new GridLayout(7, 1));
		labels.setBorder(new EmptyBorder(0, 0, 0, 3));
		labels.add(lbMap);
		labels.add(lbLongName);
		labels.add(lbType);
		labels.add(lbTimeLimit);
		labels.add(lbAlliesTime);
		labels.add(lbAxisTime);
		labels.add(lbMapPosition);
		northEast.add(labels, BorderLayout.WEST);

		JPanel info = new JPanel();
		info.setLayout(new GridLayout(7, 1));
		info.add(iMap);
		iLongName.setDefaultTextColor(Color.BLACK);
		// Change the background to look the same as the labels
		iLongName.setBackground(lbLongName.getBackground());
		info.add(iLongName);
		info.add(iType);
		info.add(iTimeLimit);
		info.add(iAlliesTime);
		info.add(iAxisTime);
		info.add(iMapPosition);
		northEast.add(info, BorderLayout.CENTER);

		east.add(northEast, BorderLayout.NORTH);

		bLaunch.addActionListener(this);
		east.add(bLaunch, BorderLayout.SOUTH);

		add(east, BorderLayout.CENTER);

		// END

		setVisible(true);

		onLangChange();
	}

	public void loadArena(Pk3File pk3, ArenaBlock arena) {
		this.pk3 = pk3;
		this.arena = arena;
		// pk3 and arena are stored first because loadImage reads pk3. The wait cursor is restored
		// in finally even if loading throws.
		Util.getFrame(this).setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

		try {
			levelshot = loadImage(arena.getMap());
			// The command map is looked up as levelshots/<map>_cc, beside the levelshot.
			commandMap = loadImage(arena.getMap() + "_cc");
			setPicToolTip();

			Dimension d = getSize();
			// Each thumbnail is a square. Its side is the smaller of half the panel height less 6
			// and a third of the width. For example, a 400x300 panel gives min(144, 133) = 133.
			int height = (d.height / 2) - 6;
			int width = d.width / 3;

			int imgSize = (height < width) ? height : width;

			lbPicLvlShot.setIcon(new ImageIcon(createThumb(levelshot, imgSize)));
			lbPicLvlShot.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			lbPicCmdMap.setIcon(new ImageIcon(createThumb(commandMap, imgSize)));
			lbPicCmdMap.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		} finally {
			Util.getFrame(this).setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		}

		setData();
	}

	public void onLangChange() {
		lang = StringTable.getGroup("explorer");

		lbMap.setText((String) lang.get("map_lbMap"));
		lbLongName.setText((String) lang.get("map_lbLongName"));
		lbType.setText((String) lang.get("map_lbType"));
		lbTimeLimit.setText((String) lang.get("map_lbTimeLimit"));
		lbAlliesTime.setText((String) lang.get("map_lbAlliesTime"));
		lbAxisTime.setText((String) lang.get("map_lbAxisTime"));
		lbMapPosition.setText((String) lang.get("map_lbMapPosition"));
		bLaunch.setText((String) lang.get("map_bLaunch"));

		setPicToolTip();
	}

	public void setPicToolTip() {
		// The placeholder is matched by identity, so this works only because loadImage always
		// hands out the one shared instance. lang must already be set.
		if ((lbPicLvlShot != null) && (levelshot == unknownmap))
			lbPicLvlShot.setToolTipText((String) lang.get("map_ttErrorPic"));
		else
			lbPicLvlShot.setToolTipText(null);
		if ((lbPicCmdMap != null) && (commandMap == unknownmap))
			lbPicCmdMap.setToolTipText((String) lang.get("map_ttErrorPic"));
		else
			lbPicCmdMap.setToolTipText(null);
	}

	public void setData() {
		iMap.setText(arena.getMap());
		iLongName.setText(arena.getLongName());
		iType.setText(arena.getType());

		iTimeLimit.setText(""+arena.getTimeLimit());
		iAlliesTime.setText(""+arena.getAlliedRespawnTime());
		iAxisTime.setText(""+arena.getAxisRespawnTime());

		iMapPosition.setText(arena.getMapPosition_X() + ", " + arena.getMapPosition_Y());
	}

	public void onRefresh() {
		setData();
	}

	public void onClosing() {
		// Flush datas before cleaning memory
		try {
			((ImageIcon) lbPicLvlShot.getIcon()).getImage().flush();
		} catch (NullPointerException e) {
		}
		lbPicLvlShot.setIcon(null);
		try {
			((ImageIcon) lbPicCmdMap.getIcon()).getImage().flush();
		} catch (NullPointerException e) {
		}
		lbPicCmdMap.setIcon(null);

		// The shared placeholder is never flushed, since other panels may still display it.
		if ((levelshot != null) && (levelshot != unknownmap))
			levelshot.flush();
		levelshot = null;
		if ((commandMap != null) && (commandMap != unknownmap))
			commandMap.flush();
		commandMap = null;
	}

	public Image loadImage(String file) {
		ZipFile zip = null;
		try {
			zip = new ZipFile(pk3.getAbsolutePath());

			Image img;
			boolean jpg = false;

			// .tga is tried before .jpg. The jpg flag is set even when the .jpg entry is also
			// missing, but it is then unused.
			ZipEntry entry = zip.getEntry("levelshots/" + file + ".tga");

			if (entry == null) {
				entry = zip.getEntry("levelshots/" + file + ".jpg");
				jpg = true;
			}

			if (entry != null) {
				if (jpg == false)
					img = (new TargaImage(zip.getInputStream(entry))).getImage();
				else
					img = ImageIO.read(ImageIO.createImageInputStream(zip.getInputStream(entry)));

				zip.close();
				if (img != null) {
					return img;
				}
			} else
				zip.close();
			// Shared placeholder picture, recognised by the tooltip and kept on closing
			if (unknownmap == null)
				unknownmap = Util.loadImage("unknownmap.tga");
			// Both a missing entry and an undecodable image give the same static placeholder. It
			// is loaded once and compared by reference elsewhere.
			return unknownmap;
		} catch (IOException e) {
			e.printStackTrace();
			try {
				if (zip != null)
					zip.close();
			} catch (IOException ex) {
			}
		}
		// null only after an IOException. createPreview ignores null images.
		return null;
	}

	/**
	 * Create a square thumb
	 * @param src The image to get thumb from
	 * @param size the width and the height of the result
	 * @return the target image
	 * @see #createThumb(Image, int, int)
	 */
	public Image createThumb(Image src, int size) {
		return createThumb(src, size, size);
	}

	/**
	 * Create a thumb, scaled to the given size
	 * @param src The image to get thumb from
	 * @param width how much should the width of the result be
	 * @param height how much should the height of the result be 
	 * @return the target image
	 */
	public Image createThumb(Image src, int width, int height) {
		// RGB without alpha: transparent source pixels end up over the zeroed, black background.
		BufferedImage thumb = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D graph2D = thumb.createGraphics();
		graph2D.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		graph2D.drawImage(src, 0, 0, width, height, null);

		return thumb;
	}

	public void mouseClicked(MouseEvent e) {
		// Before an arena is loaded there is no picture to preview.
		if (arena == null)
			return;
		if (e.getSource() == lbPicLvlShot)
			createPreview(levelshot, arena.getMap() + ".tga");
		else if (e.getSource() == lbPicCmdMap)
			createPreview(commandMap, arena.getMap() + "_cc.tga");
	}

	public void createPreview(Image img, String title) {
		if (img == null)
			return;

		Container frame = this;
		// Walks up to the enclosing JFrame, which the modal preview dialog needs as owner. The
		// panel must sit inside a JFrame.
		while ((frame instanceof JFrame) == false)
			frame = frame.getParent();

		Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
		// 6 and 24 allow for the dialog borders and title bar, matching setSize below. If that
		// does not fit within the screen less 100, the image is shrunk to a square of screen
		// height less 100. For example, on 1024x768 it becomes 668x668 in a 674x692 dialog.
		if (((dim.height - 100) < (img.getHeight(null) + 24)) || ((dim.width - 100) < (img.getWidth(null) + 6)))
			img = createThumb(img, (dim.height - 100));

		JDialog preview = new JDialog((JFrame) frame);
		preview.setSize(img.getWidth(null) + 6, img.getHeight(null) + 24);
		preview.setResizable(false);
		preview.setTitle(title);

		// Centres the dialog on the screen.
		int x = (dim.width / 2) - (preview.getWidth() / 2);
		int y = (dim.height / 2) - (preview.getHeight() / 2);
		preview.setLocation(x, y);

		Container cont = preview.getContentPane();
		cont.setLayout(new BorderLayout());

		JLabel lbPicture = new JLabel();
		lbPicture.setIcon(new ImageIcon(img));
		cont.add(lbPicture, BorderLayout.CENTER);

		lbPicture.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		// Clicking the picture closes the preview by climbing from the label to its dialog.
		lbPicture.addMouseListener(new MouseAdapter() {public void mouseClicked(MouseEvent e) {
Container dialog = (JLabel) e.getSource();
while ((dialog instanceof JDialog) == false)
dialog = dialog.getParent();

((JDialog) dialog).dispose();
}
});

		// Modal, so setVisible blocks until the preview is disposed.
		preview.setModal(true);
		preview.setVisible(true);
	}

	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == bLaunch) {
			// Path of etmain with a trailing separator, so pk3.getName() can be appended directly.
			String etmain = Settings.getGroup("global").get("etpath") + File.separator + "etmain" + File.separator;

			// A pk3 outside etmain is moved there, not copied, before launching. Its original
			// folder loses the file.
			if (pk3.getAbsoluteFile().getParent().equals(new File(etmain).getAbsolutePath()) == false) {
				if (new File(etmain).exists() == false)
                    System.err.println("etmain doesn't exist");

				File map = new File(pk3.getAbsolutePath());
				File dest = new File(etmain + pk3.getName());

				// If renameTo fails, an error is shown and nothing is launched.
				if (map.renameTo(dest) == false) {
					JOptionPane.showMessageDialog(this, (String) lang.get("map_erMsLaunchMove"), (String) lang
							.get("map_erTlLaunchMove"), JOptionPane.ERROR_MESSAGE);
					return;
				}
			}

			LaunchDialog.createDialogForMap(base, arena.getMap());
		}
	}

	// Unused mouse events
	public void mouseEntered(MouseEvent e) {
	}

	public void mouseExited(MouseEvent e) {
	}

	public void mousePressed(MouseEvent e) {
	}

	public void mouseReleased(MouseEvent e) {
	}
}
