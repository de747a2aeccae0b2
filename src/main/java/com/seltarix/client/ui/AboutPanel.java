package com.seltarix.client.ui;

import com.seltarix.client.constants.AppConstants;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URI;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;
import javax.swing.border.TitledBorder;

public class AboutPanel extends JPanel {

    /**
     * Built once from the three AppConstants channels and reused by the logo text and frame, the
     * title, and both clickable contact labels, so one change recolors them all.
     */
    private static final Color PRIMARY_COLOR = new Color(AppConstants.COLOR_PRIMARY_R, AppConstants.COLOR_PRIMARY_G,
            AppConstants.COLOR_PRIMARY_B);

    /**
     * Order matters: initializeComponents must install the BorderLayout before setupLayout adds
     * the scroll pane with the CENTER constraint.
     */
    public AboutPanel() {
        initializeComponents();
        setupLayout();
    }

    private void initializeComponents() {
        setLayout(new BorderLayout());
        setBackground(Color.WHITE);
    }

    private void setupLayout() {
        // Main content panel with scroll
        JPanel contentPanel = new JPanel();
        // A vertical BoxLayout stacks the sections top to bottom in the order they are added
        // below.
        contentPanel.setLayout(new BoxLayout(contentPanel, BoxLayout.Y_AXIS));
        contentPanel.setBackground(Color.WHITE);
        // The 40-pixel inset on every side leaves a content width of the viewport width minus 80
        // pixels.
        contentPanel.setBorder(BorderFactory.createEmptyBorder(40, 40, 40, 40));

        // PD Logo panel
        JPanel logoPanel = createLogoPanel();
        
        // App info panel
        JPanel appInfoPanel = createAppInfoPanel();
        
        // Features panel
        JPanel featuresPanel = createFeaturesPanel();
        
        // Contact panel
        JPanel contactPanel = createContactPanel();
        
        // Copyright panel
        JPanel copyrightPanel = createCopyrightPanel();

        contentPanel.add(logoPanel);
        contentPanel.add(Box.createVerticalStrut(20));
        contentPanel.add(appInfoPanel);
        contentPanel.add(Box.createVerticalStrut(20));
        contentPanel.add(featuresPanel);
        contentPanel.add(Box.createVerticalStrut(20));
        contentPanel.add(contactPanel);
        contentPanel.add(Box.createVerticalGlue());
        contentPanel.add(copyrightPanel);

        // Scrollable panel
        JScrollPane scrollPane = new JScrollPane(contentPanel);
        scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
        // Horizontal scrolling is turned off, so content wider than the viewport is clipped rather
        // than scrolled sideways.
        scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        scrollPane.setBorder(null);
        // Makes each arrow click or wheel notch move 16 pixels instead of the default single
        // pixel.
        scrollPane.getVerticalScrollBar().setUnitIncrement(16);

        add(scrollPane, BorderLayout.CENTER);
    }

    private JPanel createLogoPanel() {
        // The centered FlowLayout keeps the logo at its preferred size in the middle of the row
        // instead of stretching it to full width.
        JPanel panel = new JPanel(new FlowLayout(FlowLayout.CENTER));
        panel.setBackground(Color.WHITE);
        
        JLabel logoLabel = new JLabel("PD");
        logoLabel.setFont(new Font("SansSerif", Font.BOLD, 48));
        logoLabel.setForeground(PRIMARY_COLOR); // Royal Blue
        // The compound border draws a 3-pixel colored frame outside 10 pixels of vertical and 15
        // of horizontal padding, so the text sits 13 pixels from the outer edge vertically and 18
        // horizontally.
        logoLabel.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(PRIMARY_COLOR, 3),
            BorderFactory.createEmptyBorder(10, 15, 10, 15)
        ));
        
        panel.add(logoLabel);
        return panel;
    }

    private JPanel createAppInfoPanel() {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.setBackground(Color.WHITE);

        JLabel titleLabel = new JLabel("PD Signer Client v1.0.5.0");
        titleLabel.setFont(new Font("SansSerif", Font.BOLD, 24));
        titleLabel.setForeground(PRIMARY_COLOR);
        titleLabel.setAlignmentX(Component.CENTER_ALIGNMENT);

        JTextArea descArea = new JTextArea();
        descArea.setText(
            "PD Signer Client, dijital belge imzalama ve doğrulama\n" +
            "işlemleriniz için geliştirilmiş güvenli bir uygulamadır.\n\n" +
            "Bu uygulama, modern şifreleme teknolojileri kullanarak\n" +
            "belgelerinizi güvenli bir şekilde dijital olarak imzalamanızı\n" +
            "ve imzaların doğruluğunu kontrol etmenizi sağlar."
        );
        descArea.setEditable(false);
        // A non-editable, non-opaque text area reads as plain wrapped text on the white background
        // while keeping its explicit line breaks.
        descArea.setOpaque(false);
        descArea.setFont(new Font("SansSerif", Font.PLAIN, 14));
        descArea.setAlignmentX(Component.CENTER_ALIGNMENT);
        // Word wrapping re-breaks the long lines at word boundaries when the area is narrower than
        // the text.
        descArea.setLineWrap(true);
        descArea.setWrapStyleWord(true);

        panel.add(titleLabel);
        panel.add(Box.createVerticalStrut(15));
        panel.add(descArea);

        return panel;
    }

    private JPanel createFeaturesPanel() {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.setBackground(Color.WHITE);
        panel.setBorder(BorderFactory.createTitledBorder(
            BorderFactory.createEtchedBorder(), 
            "Özellikler", 
            TitledBorder.DEFAULT_JUSTIFICATION, 
            TitledBorder.DEFAULT_POSITION,
            new Font("SansSerif", Font.BOLD, 16)
        ));

        // Each entry starts with an emoji, which shows only if the chosen SansSerif font or its
        // fallback has the glyph.
        String[] features = {
            "📄 PDF, XML ve JSON belgelerini dijital olarak imzalama",
            "🔒 PAdES, XAdES, CAdES imza formatları desteği",
            "🃏 Akıllı kart ve USB token desteği",
            "✅ İmza doğrulama ve sertifika kontrolü",
            "🔐 Güvenli şifreleme teknolojileri",
            "📊 Detaylı log ve raporlama sistemi",
            "🌐 Bulut tabanlı ve yerel sunucu desteği",
            "⚡ Hızlı ve kullanıcı dostu arayüz"
        };

        // Each feature gets its own label with 5-pixel vertical padding, so every row adds 10
        // pixels on top of its text height.
        for (String feature : features) {
            JLabel featureLabel = new JLabel(feature);
            featureLabel.setFont(new Font("SansSerif", Font.PLAIN, 12));
            featureLabel.setBorder(BorderFactory.createEmptyBorder(5, 10, 5, 10));
            panel.add(featureLabel);
        }

        return panel;
    }

    private JPanel createContactPanel() {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.setBackground(Color.WHITE);
        panel.setBorder(BorderFactory.createTitledBorder(
            BorderFactory.createEtchedBorder(), 
            "İletişim", 
            TitledBorder.DEFAULT_JUSTIFICATION, 
            TitledBorder.DEFAULT_POSITION,
            new Font("SansSerif", Font.BOLD, 16)
        ));

        JLabel emailLabel = new JLabel("📧 Email: info@support.example");
        emailLabel.setFont(new Font("SansSerif", Font.PLAIN, 12));
        emailLabel.setForeground(PRIMARY_COLOR);
        emailLabel.setCursor(new Cursor(Cursor.HAND_CURSOR));
        // The listener keeps its own reference to the label so it can swap the label text on
        // hover.
        emailLabel.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                openEmail();
            }
            
            @Override
            public void mouseEntered(MouseEvent e) {
                // Wrapping the same text in HTML underline tags gives the link-style hover effect,
                // because a plain JLabel has no underline font setting.
                emailLabel.setText("<html><u>📧 Email: info@support.example</u></html>");
            }
            
            @Override
            public void mouseExited(MouseEvent e) {
                // Restoring the exact plain string on exit removes the underline. If the visible
                // text changes, the strings in the constructor call, mouseEntered and mouseExited
                // must all change together.
                emailLabel.setText("📧 Email: info@support.example");
            }
        });

        JLabel websiteLabel = new JLabel("🌐 Website: www.support.example");
        websiteLabel.setFont(new Font("SansSerif", Font.PLAIN, 12));
        websiteLabel.setForeground(PRIMARY_COLOR);
        websiteLabel.setCursor(new Cursor(Cursor.HAND_CURSOR));
        websiteLabel.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                openWebsite();
            }
            
            @Override
            public void mouseEntered(MouseEvent e) {
                websiteLabel.setText("<html><u>🌐 Website: www.support.example</u></html>");
            }
            
            @Override
            public void mouseExited(MouseEvent e) {
                websiteLabel.setText("🌐 Website: www.support.example");
            }
        });

        // This label has no listener or hand cursor, so it is informational only.
        JLabel supportLabel = new JLabel("🆘 Teknik Destek: 7/24 Online Destek");
        supportLabel.setFont(new Font("SansSerif", Font.PLAIN, 12));

        // Struts of 10 pixels at the ends and 8 pixels between items set the vertical rhythm
        // inside the titled border.
        panel.add(Box.createVerticalStrut(10));
        panel.add(emailLabel);
        panel.add(Box.createVerticalStrut(8));
        panel.add(websiteLabel);
        panel.add(Box.createVerticalStrut(8));
        panel.add(supportLabel);
        panel.add(Box.createVerticalStrut(10));

        return panel;
    }

    private JPanel createCopyrightPanel() {
        JPanel panel = new JPanel(new FlowLayout(FlowLayout.CENTER));
        panel.setBackground(Color.WHITE);

        JLabel copyrightLabel = new JLabel("© 2025 PD. Tüm hakları saklıdır.");
        copyrightLabel.setFont(new Font("SansSerif", Font.ITALIC, 11));
        copyrightLabel.setForeground(Color.GRAY);

        panel.add(copyrightLabel);
        return panel;
    }

    /**
     * Opens the mail client with a URI whose subject is pre-filled. Spaces in the subject are
     * percent-encoded as %20 because the URI constructor rejects raw spaces.
     */
    private void openEmail() {
        try {
            // Without desktop support the address is shown in an information dialog instead, so
            // the user can still read it.
            if (Desktop.isDesktopSupported()) {
                Desktop.getDesktop().mail(new URI("mailto:info@support.example?subject=PD%20Signer%20Client%20-%20Destek%20Talebi"));
            } else {
                JOptionPane.showMessageDialog(this, 
                    "Email: info@support.example", 
                    "İletişim", JOptionPane.INFORMATION_MESSAGE);
            }
        } catch (Exception ex) {
            // Any failure is caught here, including a URI syntax error, no mail handler, or an I/O
            // or security exception from the desktop call, and the address is shown along with a
            // failure note.
            JOptionPane.showMessageDialog(this, 
                "Email uygulaması açılamadı.\nEmail: info@support.example", 
                "İletişim", JOptionPane.INFORMATION_MESSAGE);
        }
    }

    /**
     * Mirrors openEmail, but hands the URI to the default browser and uses the same two dialog
     * fallbacks.
     */
    private void openWebsite() {
        try {
            if (Desktop.isDesktopSupported()) {
                // The browse call needs an absolute URI with a scheme, which is why this one
                // carries the https prefix while the label text leaves it out.
                Desktop.getDesktop().browse(new URI("https://www.support.example"));
            } else {
                JOptionPane.showMessageDialog(this, 
                    "Website: www.support.example", 
                    "Website", JOptionPane.INFORMATION_MESSAGE);
            }
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(this, 
                "Web sitesi açılamadı.\nWebsite: www.support.example", 
                "Website", JOptionPane.INFORMATION_MESSAGE);
        }
    }
}
