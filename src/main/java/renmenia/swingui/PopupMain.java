/*
 * Shows an undecorated dialog that holds the welcome and progress panels as CardLayout cards and
 * starts on the welcome card. The constructor sizes, centres and displays the dialog itself.
 * Callers only attach listeners to the exposed buttons and later call showProgress to switch
 * cards, and the launcher feeds progress through getDoubleProgressBar. main opens the dialog on
 * its own and switches to the progress card when online is pressed.
 */
package renmenia.swingui;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;

/**
 * Main Grad3D windows (splashscreen).
 *
 */
public class PopupMain extends JDialog
{
    private final JPanelDoubleProgressBar panelDoubleProgressBar;
    private final JPanelWelcomeWithOffline panelWelcome;
    /**
     * The card names are used both when the panels are added and in showProgress, so the two uses
     * must match.
     */
    final static String PANEPROGRESS = "PANEPROGRESS";
    final static String PANEWELCOME = "PANEWELCOME";
    JPanel cards;

    public PopupMain(ResourceBundle bundle, boolean isFirstInstall)
    {
        super();
        setTitle(bundle.getString("popup.welcome.title"));

        setIconImage(ImageFactory.ICONE_LOGICIEL.getImage());
        setUndecorated(true);

        panelDoubleProgressBar = new JPanelDoubleProgressBar(bundle);
        panelWelcome = new JPanelWelcomeWithOffline(bundle, isFirstInstall);

        cards = new JPanel(new CardLayout());
        // The first card added is the one CardLayout shows at start.
        cards.add(panelWelcome, PANEWELCOME);
        cards.add(panelDoubleProgressBar, PANEPROGRESS);

        Icon icone = panelWelcome.getImageLabel().getIcon();
        int toadd = 125;
        if (System.getProperty("os.name").contains("OS X"))
        {
            toadd = 100;
        }
        // The width follows the scaled image and the height adds room for the label and buttons: a
        // 750×400 image gives 750×525, or 750×500 on OS X.
        setPreferredSize(new Dimension(icone.getIconWidth(), icone.getIconHeight()+toadd));

        add(cards);

        // pack must run before setLocationRelativeTo so that centring uses the final size.
        pack();

        // Tab moves from online to offline and wraps back; online is the policy's first and
        // default component.
        ArrayList<Component> order = new ArrayList<Component>(2);
        order.add(getOnlineButton());
        order.add(getOfflineButton());
        JPanelWelcomeWithOffline.MyOwnFocusTraversalPolicy newPolicy = new JPanelWelcomeWithOffline.MyOwnFocusTraversalPolicy(order);
        setFocusTraversalPolicy(newPolicy);
        setLocationRelativeTo(null);
        setVisible(true);
    }

    /**
     * Switches cards in place, and the dialog keeps its packed size.
     */
    public void showProgress()
    {
        CardLayout cl = (CardLayout) cards.getLayout();
        cl.show(cards, PANEPROGRESS);
    }



    public static void main(String[] args)
    {
        ResourceBundle bundle = null;
        if (bundle == null)
        {
            try
            {
                bundle = ResourceBundle.getBundle("i18n.bundle", Locale.getDefault() );
            }
            catch (MissingResourceException e)
            {
                bundle = ResourceBundle.getBundle("i18n.bundle", new Locale("en") );
            }
        }

        PopupMain p = new PopupMain(bundle, true );
        p.getOnlineButton().addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                p.showProgress();
            }
        });
    }

    public JButton getOfflineButton()
    {
        return panelWelcome.getOfflineButton();
    }

    public JButton getOnlineButton()
    {
        return panelWelcome.getOnlineButton();
    }


    public JPanelDoubleProgressBar getDoubleProgressBar()
    {
        return panelDoubleProgressBar;
    }
}
