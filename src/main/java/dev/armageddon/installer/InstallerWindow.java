package dev.armageddon.installer;

import java.awt.Desktop;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Path;
import java.util.List;
import java.util.prefs.Preferences;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;

/** The installer's window: every job starts here. */
public final class InstallerWindow {

    private static final Preferences PREFS = Preferences.userNodeForPackage(InstallerWindow.class);

    private final JFrame frame = new JFrame("Armageddon Installer");
    private final JTextField link = new JTextField(PREFS.get("link", ""), 36);
    // In the order of Installer.Target, so the selected index picks the target.
    private final JComboBox<String> target =
        new JComboBox<>(new String[] {"Prism Launcher", "Minecraft Launcher", "Just files"});
    private final JTextField gameDir = new JTextField(Installer.defaultGameDir().toString());
    private final JButton browse = new JButton("Browse...");
    private final JSpinner ram = new JSpinner(new SpinnerNumberModel(4, 1, 64, 1));
    private final JComboBox<String> account = new JComboBox<>();
    private final JTextArea info = textLine();
    private final JProgressBar bar = new JProgressBar(0, 1000);
    private final JTextArea status = textLine();
    private final JButton install = new JButton("Install");
    private final JButton play = new JButton("Play");

    // The installer calls these from its worker thread.
    private final Installer installer = new Installer(new Installer.Progress() {
        @Override public void status(String what) {
            SwingUtilities.invokeLater(() -> status.setText(what));
        }
        @Override public void progress(double fraction) {
            SwingUtilities.invokeLater(() -> bar.setValue((int) Math.round(fraction * 1000)));
        }
    });

    public static void main(String[] args) {
        SwingUtilities.invokeLater(() -> new InstallerWindow().show());
    }

    private void show() {
        var panel = new JPanel(new GridBagLayout());
        panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        row(panel, 0, "Update link", link, null);
        row(panel, 1, "Install for", target, null);
        row(panel, 2, "Game folder", gameDir, browse);
        row(panel, 3, "Memory (GB)", ram, null);
        row(panel, 4, "Account", account, null);
        row(panel, 5, null, info, null);
        row(panel, 6, null, bar, null);
        row(panel, 7, null, status, null);
        var buttons = new JPanel();
        buttons.add(install);
        buttons.add(play);
        row(panel, 8, null, buttons, null);

        fillAccounts(Prism.accounts());
        link.addActionListener(e -> refreshInfo());
        target.addActionListener(e -> targetChanged());
        browse.addActionListener(e -> browse());
        install.addActionListener(e -> install());
        play.addActionListener(e -> play());
        targetChanged();
        refreshInfo();

        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.setContentPane(panel);
        frame.pack();
        frame.setLocationRelativeTo(null);
        frame.setVisible(true);
    }

    private static void row(JPanel panel, int y, String label, JComponent field, JComponent extra) {
        var c = new GridBagConstraints();
        c.gridy = y;
        c.insets = new Insets(3, 3, 3, 3);
        c.anchor = GridBagConstraints.WEST;
        if (label != null) panel.add(new JLabel(label), c);
        c.gridx = 1;
        c.gridwidth = extra == null ? 2 : 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1;
        panel.add(field, c);
        if (extra != null) {
            c.gridx = 2;
            c.weightx = 0;
            panel.add(extra, c);
        }
    }

    /** Read-only text that wraps over two lines, so long news and messages stay readable. */
    private static JTextArea textLine() {
        var area = new JTextArea(2, 36);
        area.setEditable(false);
        area.setLineWrap(true);
        area.setWrapStyleWord(true);
        area.setOpaque(false);
        area.setFont(new JLabel().getFont());
        return area;
    }

    private Installer.Target target() {
        return Installer.Target.values()[target.getSelectedIndex()];
    }

    private void targetChanged() {
        boolean prism = target() == Installer.Target.PRISM;
        gameDir.setEnabled(!prism); // Prism's instance decides the folder
        browse.setEnabled(!prism);
        account.setEnabled(prism);
        play.setEnabled(target() != Installer.Target.FOLDER);
    }

    private void fillAccounts(List<Prism.Account> accounts) {
        account.removeAllItems();
        for (Prism.Account a : accounts) {
            account.addItem(a.name());
            if (a.active()) account.setSelectedItem(a.name());
        }
    }

    private void browse() {
        var chooser = new JFileChooser(gameDir.getText());
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        if (chooser.showOpenDialog(frame) == JFileChooser.APPROVE_OPTION) {
            gameDir.setText(chooser.getSelectedFile().toString());
        }
    }

    private void refreshInfo() {
        String source = link.getText().trim();
        PREFS.put("link", source);
        new Thread(() -> {
            Installer.Info i = installer.fetchInfo(source);
            String text = i == null ? "" : "Version " + i.version()
                + (i.released().isEmpty() ? "" : " (" + i.released() + ")")
                + (i.build().equals(PREFS.get("build", null)) ? ": installed" : ": update available")
                + (i.news().isEmpty() ? "" : ". " + i.news());
            SwingUtilities.invokeLater(() -> info.setText(text));
        }).start();
    }

    private void install() {
        Installer.Target t = target();
        String source = link.getText().trim();
        String folder = gameDir.getText().trim();
        int ramGb = (Integer) ram.getValue();
        PREFS.put("link", source);
        install.setEnabled(false);
        play.setEnabled(false);
        new Thread(() -> {
            try {
                Path dir = switch (t) {
                    case PRISM -> Prism.gameDir();
                    case LAUNCHER -> Path.of(folder);
                    case FOLDER -> {
                        Path found = Installer.gameFolderIn(Path.of(folder));
                        yield found != null ? found : Path.of(folder);
                    }
                };
                var result = installer.run(
                    new Installer.Options(t, Installer.defaultMinecraftDir(), dir, source, ramGb));
                PREFS.put("build", result.build());
                String summary = result.summary()
                    + (t == Installer.Target.LAUNCHER && !result.launcherFound()
                        ? "\nThe Minecraft Launcher has not been run on this computer yet: install it and start it once."
                        : "");
                SwingUtilities.invokeLater(() -> {
                    status.setText(summary);
                    JOptionPane.showMessageDialog(frame, summary);
                });
            } catch (Exception e) {
                String error = e.getMessage() != null ? e.getMessage() : e.toString();
                SwingUtilities.invokeLater(() -> status.setText(error));
            }
            SwingUtilities.invokeLater(() -> {
                install.setEnabled(true);
                targetChanged();
                refreshInfo();
            });
        }).start();
    }

    private void play() {
        try {
            if (target() == Installer.Target.LAUNCHER) {
                if (!Installer.openLauncher()) status.setText("The Minecraft Launcher wasn't found.");
                return;
            }
            Path exe = Prism.exe(PREFS.get("prismExe", null));
            if (exe == null) {
                String[] choices = {"Install Prism", "Locate...", "Cancel"};
                int choice = JOptionPane.showOptionDialog(frame, "Prism Launcher wasn't found on this computer.",
                    "Play", JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE, null, choices, choices[0]);
                if (choice == 0) installPrism();
                if (choice != 1) return;
                var chooser = new JFileChooser();
                if (chooser.showOpenDialog(frame) != JFileChooser.APPROVE_OPTION) return;
                String located = chooser.getSelectedFile().toString();
                PREFS.put("prismExe", located);
                exe = Prism.exe(located);
                if (exe == null) return;
            }
            List<Prism.Account> accounts = Prism.accounts();
            if (accounts.isEmpty()) {
                Prism.open(exe);
                status.setText("Add your Minecraft account in Prism Launcher, then press Play again.");
                return;
            }
            // Accounts added in Prism since the window opened show up here.
            if (account.getItemCount() == 0) fillAccounts(accounts);
            Prism.launch(exe, (String) account.getSelectedItem());
        } catch (IOException e) {
            status.setText(e.getMessage());
        }
    }

    private void installPrism() {
        status.setText("Downloading Prism Launcher...");
        new Thread(() -> {
            Path setup = Prism.downloadSetup();
            SwingUtilities.invokeLater(() -> {
                String page = Prism.downloadPage();
                try {
                    if (setup != null) {
                        new ProcessBuilder(setup.toString()).start();
                        status.setText("Prism Launcher's setup has started. Press Play when it is done.");
                    } else if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                        Desktop.getDesktop().browse(URI.create(page));
                        status.setText("Install Prism Launcher from its download page, then press Play.");
                    } else {
                        status.setText("Install Prism Launcher from " + page + ", then press Play.");
                    }
                } catch (IOException e) {
                    status.setText("Install Prism Launcher from " + page + ", then press Play.");
                }
            });
        }).start();
    }
}
