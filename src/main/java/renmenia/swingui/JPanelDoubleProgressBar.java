/*
 * Builds the progress card: a scaled splash image, a status label and two progress bars stacked in
 * a grid. setValueGeneral is the path for progress; the launcher's updateProgress calls it with a
 * percentage, and it moves the general bar and sets the label to the running message from the
 * bundle. setLabel adds a trailing ellipsis to every text.
 */
package renmenia.swingui;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

public class JPanelDoubleProgressBar extends JPanel
{
    private final JLabel image;
    private final JLabel label;
    private final JProgressBar barreGenerale;
    private final JProgressBar barreSecondaire;
    private final ResourceBundle bundle;


    public JPanelDoubleProgressBar(ResourceBundle bundle)
    {
        this.bundle = bundle;
        // Fits the image inside 750×400 and keeps its aspect ratio: a 1500×600 image becomes
        // 750×300, and a 1000×800 image becomes 500×400. A missing resource gives a label with no
        // icon.
        ImageIcon imageIcon = ImageFactory.getScaledImage("/images/splash/image_chargement.png", 750, 400, true);
        image = new JLabel(imageIcon);
        label = new JLabel();
        barreGenerale = new JProgressBar();
        barreGenerale.setForeground(new Color(103, 166, 206));
        barreSecondaire = new JProgressBar();
        barreSecondaire.setForeground(new Color(108, 173, 86));
        setLabel(this.bundle.getString("popup.progress.message"));

        setLayout(new GridBagLayout());

        JPanel panelGeneral = new JPanel(new GridBagLayout());
        panelGeneral.add(image,new GridBagConstraints(0, 0, 1, 1, 1, 0,
                GridBagConstraints.SOUTH, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));
        panelGeneral.add(label,new GridBagConstraints(0, 1, 1, 1, 1, 0,
                GridBagConstraints.SOUTH, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));
        // The general bar sits in row 3 and the secondary bar in row 2, so the secondary bar is
        // drawn above it; both take the spare vertical space.
        panelGeneral.add(barreGenerale,new GridBagConstraints(0, 3, 1, 1, 1, 1,
                GridBagConstraints.SOUTH, GridBagConstraints.BOTH, new Insets(5, 5, 0, 5), 0, 0));
        panelGeneral.add(barreSecondaire,new GridBagConstraints(0, 2, 1, 1, 1, 1,
                GridBagConstraints.SOUTH, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));

        add(panelGeneral,new GridBagConstraints(0, 0, 1, 1, 1, 1,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
    }

    public JLabel getImageLabel()
    {
        return image;
    }

    public void retireIcone()
    {
        image.setIcon(null);
        image.repaint();
    }

    public void setLabel(String toAff)
    {
        label.setText(toAff+" ...");
    }

    /**
     * value is a percentage, which matches JProgressBar's default range of 0 to 100.
     */
    public void setValueGeneral(int value)
    {
        barreGenerale.setValue(value);

        String m = bundle.getString("popup.progress.message.running");
        if(!label.getText().equalsIgnoreCase(m))
        {
            setLabel(m);
        }
    }
}
