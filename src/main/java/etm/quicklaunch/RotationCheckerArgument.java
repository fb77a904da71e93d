package etm.quicklaunch;

import etm.rotation.MapDownload;
import etm.rotation.UIRotation;
import etm.util.StringTable;
import etm.util.et.checker.Checker;

import java.awt.Frame;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 * Checks a map rotation list as the rotation tab does and downloads the maps that are missing.
 */
public class RotationCheckerArgument extends Argument {
    private String url = null;

    public RotationCheckerArgument(boolean active) {
        super(active);
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void executeArgument() {
        // The rotation defaults, url1 among them, are needed by the download as well (unrarpath,
        // clearRar...).
        Hashtable settings = UIRotation.getSettings();
        String list = url;
        if(list == null)
            list = (String)settings.get("url1");

        Checker.initFolderList();
        Checker checker = Checker.createChecker(list);
        if(!checker.loadServerList()) {
            // The rotation tab's message
            Hashtable lang = StringTable.getGroup("rotation");
            JOptionPane.showMessageDialog(getOwner(), (String)lang.get("erMsReadSv"),
                    (String)lang.get("erTlReadSv"), JOptionPane.ERROR_MESSAGE);
            return;
        }
        checker.loadLocalList();
        Vector missing = checker.getMissing();
        if(missing.size() > 0)
            new MapDownload(getOwner(), missing, list);
    }

    /**
     * DownloadDialog needs a frame to sit on: the shown frame the launch dialog came from.
     */
    private static JFrame getOwner() {
        Frame[] frames = Frame.getFrames();
        for(int i = 0; i < frames.length; i++)
            if(frames[i] instanceof JFrame && frames[i].isShowing())
                return (JFrame)frames[i];
        return new JFrame();
    }
}
