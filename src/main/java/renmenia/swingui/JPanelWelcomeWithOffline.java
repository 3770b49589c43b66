/*
 * Builds the welcome card: the scaled splash image and a message across two columns, with offline
 * and online buttons side by side below them. The buttons have no listeners here; PopupMain
 * exposes them so the launcher can attach its mode choice. In first-install mode both buttons are
 * disabled. The nested focus policy walks a fixed list of components and wraps at both ends.
 */
package renmenia.swingui;

import java.awt.Component;
import java.awt.Container;
import java.awt.FocusTraversalPolicy;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class JPanelWelcomeWithOffline extends JPanel
{
    private final JLabel image;
    private final JLabel label;
    private final JButton offlineBtn;
    private final JButton onlineBtn;

    public JPanelWelcomeWithOffline(ResourceBundle bundle, boolean isFirstInstall)
    {
        ImageIcon imageIcon = ImageFactory.getScaledImage("/images/splash/image_chargement.png", 750, 400, true);
        image = new JLabel(imageIcon);
        label = new JLabel();
        // setLabel can run before the buttons exist because it only reads the panel's own font,
        // enlarged to 18 points.
        setLabel(bundle.getString("popup.welcome.message"));

        offlineBtn = new JButton(bundle.getString("popup.welcome.button.offline"));
        onlineBtn= new JButton(bundle.getString("popup.welcome.button.online"));
        offlineBtn.requestFocus();

        setLayout(new GridBagLayout());

        JPanel panelGeneral = new JPanel(new GridBagLayout());
        // The image and the message span both columns (gridwidth 2), so they are centred above the
        // two buttons.
        panelGeneral.add(image,new GridBagConstraints(0, 0, 2, 1, 1, 0,
                GridBagConstraints.SOUTH, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));
        panelGeneral.add(label,new GridBagConstraints(0, 1, 2, 1, 1, 0,
                GridBagConstraints.CENTER, GridBagConstraints.VERTICAL, new Insets(5, 5, 5, 5), 0, 0));
        panelGeneral.add(offlineBtn,new GridBagConstraints(0, 2, 1, 1, 1, 0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
        panelGeneral.add(onlineBtn,new GridBagConstraints(1, 2, 1, 1, 1, 0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));

        // With both buttons disabled the user cannot choose a mode, and the launcher's timer then
        // selects online.
        if(isFirstInstall)
        {
            offlineBtn.setEnabled(false);
            onlineBtn.setEnabled(false);
        }

        add(panelGeneral,new GridBagConstraints(0, 0, 1, 1, 1, 1,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));
    }

    /**
     * Cycles focus through a copy of the given list, so later changes to the caller's list have no
     * effect on the order.
     */
    public static class MyOwnFocusTraversalPolicy extends FocusTraversalPolicy
    {
        ArrayList<Component> order;

        public MyOwnFocusTraversalPolicy(ArrayList<Component> order)
        {
            this.order = new ArrayList<Component>(order.size());
            this.order.addAll(order);
        }

        public Component getComponentAfter(Container focusCycleRoot, Component aComponent)
        {
            // With two components, the one at index 1 wraps to (1+1)%2=0. A component not in the
            // list has index -1 and yields the first one. An empty list throws ArithmeticException
            // from the modulo.
            int idx = (order.indexOf(aComponent) + 1) % order.size();
            return order.get(idx);
        }

        public Component getComponentBefore(Container focusCycleRoot, Component aComponent)
        {
            // Index 0, or a component not in the list, wraps to the last entry.
            int idx = order.indexOf(aComponent) - 1;
            if(idx < 0)
            {
                idx = order.size() - 1;
            }
            return order.get(idx);
        }

        public Component getDefaultComponent(Container focusCycleRoot)
        {
            return order.get(0);
        }

        public Component getLastComponent(Container focusCycleRoot)
        {
            return order.get(order.size() - 1);
        }

        public Component getFirstComponent(Container focusCycleRoot)
        {
            return order.get(0);
        }
    }

    public JLabel getImageLabel()
    {
        return image;
    }

    public JButton getOfflineButton()
    {
        return offlineBtn;
    }

    public JButton getOnlineButton()
    {
        return onlineBtn;
    }

    public void retireIcone()
    {
        image.setIcon(null);
        image.repaint();
    }

    public void setLabel(String toAff)
    {
        label.setText(toAff);
        // On each call the font is derived again from the panel's font at 18 points.
        label.setFont(getFont().deriveFont(18f));
    }
}
